package com.jaldetra.BloBallLite;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the game on Robolectric, its host here: `mvn -q test -Dtest=Play`. It does the
 * device's part only: the GL thread's calls, with the GL stand-in, and the media decoder's
 * (each sound lasts half a second). It prints what reached the engine and which sounds play.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	@Test
	public void play() {
		// Every data source gets half a second of media, so the players can prepare and finish.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Robolectric.buildActivity(ICActivity.class).setup();
		GL10 gl = GLStandIn.create();
		// The host has no GL surface, so the GL thread's calls are made by hand here.
		ICView.theRenderer.onSurfaceCreated(gl, null);
		ICView.theRenderer.onSurfaceChanged(gl, 800, 480);
		// Thirty frames run the sound pass, which starts sounds every fifth frame, six times.
		for (int frame = 0; frame < 30; frame++) {
			ICView.theRenderer.onDrawFrame(gl);
			// This runs what the frames posted to the main looper and moves the clock that gates
			// touch moves.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ICView.FPSTick));
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ICLib")) {
			System.out.println("engine: " + item.msg);
		}
		for (int cnt = 0; cnt < ICView.Renderer.maxAmbients; cnt++) {
			if (ICView.Renderer.allAmbientPlayers[cnt].isPlaying()) {
				System.out.println("playing: " + ICView.Renderer.allAmbients[cnt]);
			}
		}
	}
}
