/*
 * Mutable record of one node's track info, linked to its TrackTree parent. Every string starts
 * empty and children starts as an empty list.
 */
package com.obnono.kisho.app;

import java.util.ArrayList;
import java.util.List;

final class TrackInfoHolder
{

    TrackInfoHolder(TrackTree tree)
    {
        parent = tree;
        title = "";
        artist = "";
        album = "";
        path = "";
        description = "";
        // children is a raw List, so the types of its elements are not checked.
        children = new ArrayList();
    }


    final TrackTree parent;
    String title;
    String artist;
    String album;
    String path;
    String description;
    List children;
}
