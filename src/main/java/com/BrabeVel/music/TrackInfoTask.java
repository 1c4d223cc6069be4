package com.BrabeVel.music;

import android.os.AsyncTask;

/**
 * Skeleton: completed by the track info issue.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
}
