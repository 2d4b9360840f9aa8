package com.obnono.kisho.app;

/**
 * Hands a loaded track, together with its audio item, to the activity.
 */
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
    public final void onError(String s, int i)
    {
        String message = (new StringBuilder()).append("onError: ").append(i).append(" for: ").append(s).toString();
        // Only codes -3 and -1 store the string in lastHtml; all other codes change nothing.
        switch(i)
        {
        case -3:
        case -1:
            activity.lastHtml = s;
            break;

        default:
            break;
        }
    }

    final Audio95846 activity;
    final AudioItem audioItem;
}
