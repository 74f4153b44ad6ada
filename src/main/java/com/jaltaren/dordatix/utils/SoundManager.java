package com.jaltaren.dordatix.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Loads raw sound clips into a SoundPool and plays them by the id load returned.
 */
public class SoundManager {

	private final Context context;
	private final SoundPool pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

	public SoundManager(Context context) {
		this.context = context;
	}

	public int load(int rawResId) {
		return pool.load(context, rawResId, 1);
	}

	public void play(int soundId) {
		pool.play(soundId, 1, 1, 1, 0, 1);
	}
}
