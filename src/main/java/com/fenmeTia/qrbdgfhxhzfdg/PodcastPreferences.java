/*
 * Maps the stored name back to a PlayerType by exact, case-sensitive comparison with each
 * constant's name, so a stored name that matches no constant reads as STREAM.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings, read from the app's default preferences.
 */
public class PodcastPreferences {
	/** Preference key of the player type, a PlayerType name. */
	public static final String PLAYER_TYPE = "podcast_player_type";

	/** The chosen PlayerType; STREAM when none is set or the stored name is unknown. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return PlayerType.STREAM;
	}
}
