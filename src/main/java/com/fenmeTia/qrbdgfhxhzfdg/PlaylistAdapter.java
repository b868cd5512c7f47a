/*
 * Ties the list to the cache service through the RecyclerView's life: attaching to a RecyclerView,
 * or that view reaching a window, binds AudioCacheService. The connection stores the service in
 * cacheService and redraws every row. Each bind then asks getCacheText for the row's label, which
 * reads cacheService and gives 0 while it is null. Unbinding clears cacheService, so rows drawn
 * after detaching show no cache label. The playlist can be swapped at any time with setPlaylist,
 * and null means an empty list.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist in an activity's RecyclerView, one row a track in the activity's row layout:
 * title, description, a mark on the current track (bold, with a play or pause icon while it plays)
 * and the track's cache state. A tap goes to the ItemClickListener, a long press opens the context menu that the
 * ContextMenuListener fills. The cache state comes from AudioCacheService, bound while the list is
 * on screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Looks the four views up once per inflated row; the layout named by rowLayoutId must contain
	 * all four ids, since onBindViewHolder uses each without a null check.
	 */
	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final ImageView state;
		final TextView cache;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (ImageView) row.findViewById(R.id.row_state);
			cache = (TextView) row.findViewById(R.id.row_cache);
		}
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	private Playlist playlist;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Only a ServiceBinder is accepted. serviceRef.get() yields null once the service has
			// been collected, which getCacheText treats as unbound. The full redraw makes labels
			// appear on rows that were drawn before the connection came.
			if (binder instanceof ServiceBinder) {
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				notifyDataSetChanged();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheBound stays true here, so unbindCache still calls unbindService later.
			cacheService = null;
		}
	};
	// The cache is bound while the list is attached to a window, so it is let go with the activity.
	private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
		@Override
		public void onViewAttachedToWindow(View view) {
			bindCache();
		}

		@Override
		public void onViewDetachedFromWindow(View view) {
			unbindCache();
		}
	};

	/**
	 * The playlist may be null, giving an empty list. Either listener may be null, and then taps
	 * or long presses do nothing.
	 */
	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayoutId) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (itemClickListener != null) {
					// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a change is
					// still pending; it is passed to the listener as is.
					itemClickListener.onItemClick(holder.getAdapterPosition());
				}
			}
		});
		// Setting this listener makes the row long-clickable, so a long press builds the menu for
		// the row's current position.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				if (contextMenuListener != null) {
					contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// Only a null playlist gives a null item here, and then the holder's views are left
		// untouched.
		if (item == null) {
			return;
		}
		boolean current = playlist.isCurrentIndex(position);
		// An empty or null title falls back to the track's uri.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		// Only the current row shows the playback state; every other row counts as Stopped.
		// Example: if index 3 is current and Paused, row 3 is bold with the pause icon, and row 4
		// is normal with the icon hidden.
		AudioService.PlaybackState state = current ? playlist.playbackState : AudioService.PlaybackState.Stopped;
		if (state == AudioService.PlaybackState.Stopped) {
			// INVISIBLE keeps the icon's space, so rows with and without an icon lay out alike.
			holder.state.setVisibility(View.INVISIBLE);
		}
		else {
			holder.state.setImageResource(state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
			holder.state.setVisibility(View.VISIBLE);
		}
		int cacheText = getCacheText(item);
		if (cacheText != 0) {
			holder.cache.setText(cacheText);
			holder.cache.setVisibility(View.VISIBLE);
		}
		else {
			holder.cache.setVisibility(View.GONE);
		}
	}

	/**
	 * The string for the track's download state, 0 when there is nothing to show.
	 */
	private int getCacheText(AudioItem item) {
		if (cacheService == null || !item.isCacheable()) {
			return 0;
		}
		// The three in-progress statuses win. Any other status falls to isCached, so a finished
		// download shows "saved" and a track never fetched shows nothing.
		switch (cacheService.getStatus(item.uri)) {
			case QUEUED:
				return R.string.cache_queued;
			case DOWNLOADING:
				return R.string.cache_downloading;
			case ERROR:
				return R.string.cache_error;
			default:
				return cacheService.isCached(item.uri) ? R.string.cache_saved : 0;
		}
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		recyclerView.addOnAttachStateChangeListener(windowListener);
		// A RecyclerView that already has a window token won't fire onViewAttachedToWindow until
		// its next attach, so it binds now.
		if (recyclerView.getWindowToken() != null) {
			bindCache();
		}
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		recyclerView.removeOnAttachStateChangeListener(windowListener);
		unbindCache();
	}

	private void bindCache() {
		// The guard keeps the two attach paths from binding twice. bindService returning false
		// leaves cacheBound false, so there is nothing to unbind.
		if (!cacheBound) {
			cacheBound = context.bindService(new Intent(context, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void unbindCache() {
		if (cacheBound) {
			context.unbindService(cacheConnection);
			cacheBound = false;
			// Clearing the reference stops getCacheText from querying a service that is no longer
			// bound.
			cacheService = null;
		}
	}
}
