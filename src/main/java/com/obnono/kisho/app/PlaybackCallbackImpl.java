/*
 * Playback callback bound to one audio item. A loaded track is passed, together with that item, to
 * the activity's postTrackInfo, and certain error codes record the failing URL.
 */
package com.obnono.kisho.app;

final class PlaybackCallbackImpl
    implements PlaybackCallback
{

    PlaybackCallbackImpl(Audio95846 audio95846, AudioItem audioitem)
    {
        activity = audio95846;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackLoaded(PlaybackTrack track)
    {
        activity.postTrackInfo(audioItem, track);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 store the string in lastBadUri; all other codes change nothing.
        switch(code)
        {
        case -3:
        case -1:
            // lastBadUri holds only the latest such URL, and a later error overwrites it.
            activity.lastBadUri = url;
            break;

        default:
            break;
        }
    }

    final Audio95846 activity;
    final AudioItem audioItem;
}
