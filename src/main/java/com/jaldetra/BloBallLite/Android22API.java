package com.jaldetra.BloBallLite;

import android.content.Context;
import android.media.AudioManager;
import android.view.Display;
import android.view.Surface;

/**
 * Wraps the audio focus and display rotation calls that came with Android 2.2 (API 8). ICView
 * uses it only there.
 */
public class Android22API {
	private static final Android22API instance = new Android22API();
	
	public static Android22API getInstance() {
		return instance;
	}
	
	// The same listener takes focus and gives it back.
	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		// The body is empty, so losing focus to another app changes nothing here; the listener
		// only has to stay the same object for abandonAudioFocus to match it.
		public void onAudioFocusChange(int focusChange) {
		}
	};
	
	public void requestAudioFocus(Context context) {
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// AUDIOFOCUS_GAIN asks for focus with no end set, on the music stream.
		am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}
	
	public void abandonAudioFocus(Context context) {
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(focusListener);
	}
	
	/**
	 * The display's rotation in degrees: 0, 90, 180 or 270.
	 */
	public int getOrientation(Display display) {
		switch (display.getRotation()) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
		}
		// ROTATION_0 and any other value give 0.
		return 0;
	}
}
