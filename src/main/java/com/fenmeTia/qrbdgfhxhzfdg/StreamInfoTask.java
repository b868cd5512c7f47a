/*
 * Passes the url from urls[0] with an empty header map to the retriever. Any RuntimeException from
 * setDataSource or from reading the tags ends in fail with -2, and release runs in finally on
 * every path.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's tags through MediaMetadataRetriever, which fetches what it needs. */
public class StreamInfoTask extends TrackInfoTask {
	public StreamInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(Object... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource((String) urls[0], new HashMap<String, String>());
			return TrackMetadata.fromTags(retriever);
		}
		catch (RuntimeException e) {
			return fail((String) urls[0], -2);
		}
		finally {
			release(retriever);
		}
	}
}
