package com.obnono.kisho.app;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tracks of a podcast feed (RSS 2.0) as a tree of TrackInfoHolder nodes: the root is the channel
 * (its title and author), its children are the items (title, author, description, the
 * enclosure URL as path, and the channel title as album).
 */
final class TrackTree
{

    final TrackInfoHolder root = new TrackInfoHolder(this);

    static TrackTree parseFeed(InputStream in) throws XmlPullParserException, IOException
    {
        TrackTree tree = new TrackTree();
        TrackInfoHolder node = tree.root;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
            if (event != XmlPullParser.START_TAG)
                continue;
            String tag = parser.getName();
            if ("item".equals(tag))
            {
                node = new TrackInfoHolder(tree);
                node.artist = tree.root.artist;
                node.album = tree.root.title;
                tree.root.children.add(node);
            }
            // Only the channel's or the item's own tags count (rss/channel/x, rss/channel/item/x),
            // not those of nested elements such as the channel image's title.
            else if (parser.getDepth() != (node == tree.root ? 3 : 4))
                continue;
            else if ("title".equals(tag))
                node.title = parser.nextText();
            else if ("author".equals(tag) && "http://www.itunes.com/dtds/podcast-1.0.dtd".equals(parser.getNamespace()))
                node.artist = parser.nextText();
            else if ("description".equals(tag))
                node.description = parser.nextText();
            else if ("enclosure".equals(tag))
                node.path = parser.getAttributeValue(null, "url");
        }
        return tree;
    }
}
