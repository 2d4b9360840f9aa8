package com.obnono.kisho.app;

import android.os.AsyncTask;

/**
 * The running track-info task a screen keeps while the progress dialog is up; cancel(true) drops
 * its result, so no callback runs after the dialog is gone.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
