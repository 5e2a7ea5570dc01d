package com.bralevo.task;

import android.os.AsyncTask;

/**
 * AsyncTask started on the shared thread pool, so tasks run side by side and not one after another
 * on the serial executor. The pool hands work it cannot take to a backup thread instead of
 * rejecting it.
 */
public abstract class TinySafeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final void safeExecute(Params... params) {
		executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}
}
