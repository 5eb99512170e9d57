/*
 * Wraps a SoundPool of at most four streams. initSounds must run before loadSfx or play, and
 * loadSfx maps the caller's own id to the pool's sound id so that play can look it up.
 */
package com.gs;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Short sound effects (the button click), loaded once under the caller's own ids.
 */
public class SoundPlay {

	private SoundPool mSoundPool = null;
	private final SparseIntArray mSounds = new SparseIntArray();

	public void initSounds(Context context) {
		AudioAttributes attributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
		mSoundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build();
	}

	public void loadSfx(Context context, int resId, int id) {
		// SoundPool loads asynchronously, so a play right after this may stay silent. Loading
		// again under the same id replaces the earlier mapping.
		mSounds.put(id, mSoundPool.load(context, resId, 1));
	}

	/** loop: 0 plays once, -1 repeats. */
	public void play(int id, int loop) {
		// 0 is the default for an id that was never loaded, so unknown ids play nothing.
		int soundId = mSounds.get(id, 0);
		if (soundId != 0) {
			mSoundPool.play(soundId, 1.0f, 1.0f, 1, loop, 1.0f);
		}
	}
}
