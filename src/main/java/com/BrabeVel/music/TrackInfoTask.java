package com.BrabeVel.music;

import android.os.AsyncTask;

/**
 * A track info lookup, run off the main thread. Its result reaches its listener on the main
 * thread from onPostExecute, so a lookup cancelled through dialog 3 reports nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
}
