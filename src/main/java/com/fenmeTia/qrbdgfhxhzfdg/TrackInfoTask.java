/*
 * Base class for background metadata fetches. A subclass's doInBackground does the work and, on
 * failure, returns fail(source, code). fail records the source and code in fields that
 * onPostExecute reads back on the UI thread. The listener is fixed at construction and is used
 * once, after the task ends.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's metadata in the background and hands it to a TrackInfoListener on the UI
 * thread. A cancelled task calls nothing. Its parameters are Objects, so that a task held in a
 * TrackInfoTask field runs with whatever array the caller hands to execute.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, TrackMetadata> {
	private final TrackInfoListener listener;
	private String failedSource;
	/**
	 * Stays 0 unless fail ran, and onPostExecute tests exactly that. A call of fail with code 0
	 * would therefore report no error.
	 */
	private int failure;

	protected TrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	/** Notes a failed fetch for onError (see TrackInfoListener) and returns empty metadata. */
	protected final TrackMetadata fail(String source, int code) {
		failedSource = source;
		failure = code;
		return TrackMetadata.empty();
	}

	/**
	 * Lets callers free a retriever in one call with no try block of their own.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		}
		catch (IOException ignored) {
			// Nothing is left to free.
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata result) {
		// onError runs before onTrackInfo, so a listener can note the failed source before it
		// fills its dialog from the empty result.
		if (failure != 0) {
			listener.onError(failedSource, failure);
		}
		listener.onTrackInfo(result);
	}
}
