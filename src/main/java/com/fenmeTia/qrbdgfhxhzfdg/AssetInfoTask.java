package com.fenmeTia.qrbdgfhxhzfdg;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset's tags through MediaMetadataRetriever, then closes the asset. */
public class AssetInfoTask extends TrackInfoTask {
	public AssetInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(Object... assets) {
		AssetFileDescriptor asset = (AssetFileDescriptor) assets[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return TrackMetadata.fromTags(retriever);
		}
		catch (RuntimeException e) {
			return fail(null, -2);
		}
		finally {
			release(retriever);
			try {
				asset.close();
			}
			catch (IOException ignored) {
				// Already closed.
			}
		}
	}
}
