/*
 * Runs ICActivity and its ICView on Robolectric and plays the device's part: the tests call the
 * renderer's surface and frame callbacks with a GL10 from GLStandIn, and each frame advances the
 * main looper by FPSTick. Each test reads what reached the engine from the messages logged under
 * the ICLib tag. Sounds are checked through the renderer's ambient player pool. Touch and key
 * events reach the engine only when a frame is drawn, while accelerometer readings arrive without
 * a frame, so those tests poll. setUp must clear the static state of ICView, its renderer and
 * ICLib before start() builds the activity.
 */
package com.jaldetra.BloBallLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ICViewTest {
	/**
	 * Answers glGetString with a fixed name and returns null for every other call, so the
	 * renderer's callbacks run with no GL device.
	 */
	GL10 gl = GLStandIn.create();
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/**
	 * Used to pause and resume the activity in the lifecycle tests.
	 */
	ActivityController<ICActivity> controller;
	ICActivity activity;
	
	@Before
	public void setUp() {
		// ICView and the engine stand-in keep their state in statics, which outlive a test.
		ICView.Renderer.alreadyInitialised = 0;
		ICView.Renderer.ambientSet = 0;
		ICView.Renderer.allAmbientsOn = null;
		ICView.soundFrame = 0;
		ICView.touchEvents.clear();
		ICView.keyEvents.clear();
		// Clears the quit, web page and kick requests that ICLib.step() and the sound lists would
		// otherwise replay in the next test.
		ICLib.quitAsked = false;
		ICLib.webPagesAsked = 0;
		ICLib.queuedKicks = 0;
		// The media decoder's part: every sound lasts half a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// Must be registered before start(), so the accelerometer exists when the resumed view
		// registers its single listener.
		shadowOf(sensorManager()).addSensor(accelerometer);
	}
	
	SensorManager sensorManager() {
		return (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}
	
	/**
	 * setup() creates and resumes the activity, and the surface calls then hand the engine init
	 * with 800 by 480.
	 */
	void start() {
		controller = Robolectric.buildActivity(ICActivity.class).setup();
		activity = controller.get();
		ICView.theRenderer.onSurfaceCreated(gl, null);
		ICView.theRenderer.onSurfaceChanged(gl, 800, 480);
	}
	
	void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
	
	/**
	 * After each draw, one FPSTick passes on the main looper, so work the frame posts to the main
	 * thread runs before the next check.
	 */
	void frames(int count) {
		for (int frame = 0; frame < count; frame++) {
			ICView.theRenderer.onDrawFrame(gl);
			idle(ICView.FPSTick);
		}
	}
	
	/**
	 * Keeps the call order. For example, after start() and a pause, engine("doPause") gives
	 * "doPause 0" and then "doPause 1".
	 */
	List<String> engine(String call) {
		return ShadowLog.getLogsForTag("ICLib").stream().map(item -> item.msg)
				.filter(msg -> msg.startsWith(call)).collect(Collectors.toList());
	}
	
	// Waits for the GL thread to hand the engine count calls.
	List<String> awaitEngine(String call, int count) throws InterruptedException {
		// Polls up to 200 times at 10 ms, about two seconds, then returns whatever arrived, so a
		// shortfall fails a size assertion instead of hanging.
		for (int tries = 0; tries < 200 && engine(call).size() < count; tries++) {
			Thread.sleep(10);
		}
		return engine(call);
	}
	
	/**
	 * Pointer i gets id i from the x,y pairs. For example, touch(ACTION_MOVE, 14, 24, 51, 61) puts
	 * pointer 0 at (14,24) and pointer 1 at (51,61).
	 */
	static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}
	
	/**
	 * On the next frame the up reaches ICLib.handleTouch with which 2, and that queues one ball
	 * kick.
	 */
	void tap() {
		ICView.me.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
		ICView.me.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
	}
	
	void tilt(float x, float y, float z) {
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { x, y, z }).build());
	}
	
	/**
	 * The path is relative to the working directory, so tests must run from the project root.
	 */
	static byte[] raw(String name) throws IOException {
		return Files.readAllBytes(Paths.get("src/main/res/raw", name));
	}
	
	// The players busy with the given sound.
	static List<MediaPlayer> players(String name) {
		List<MediaPlayer> found = new ArrayList<MediaPlayer>();
		for (int cnt = 0; cnt < ICView.Renderer.maxAmbients; cnt++) {
			// An allAmbientsOn entry of -1 counts as a free slot, whatever name allAmbients still
			// holds there.
			if (ICView.Renderer.allAmbientsOn[cnt] != -1 && ICView.Renderer.allAmbients[cnt].equals(name)) {
				found.add(ICView.Renderer.allAmbientPlayers[cnt]);
			}
		}
		return found;
	}
	
	/**
	 * The fr-rFR-hdpi qualifiers should give the engine scale 1.5 and language fr_FR, and a later
	 * resize must call screenSize and resetTextures without a second init.
	 */
	@Test
	@Config(qualifiers = "fr-rFR-hdpi")
	public void startInitialisesTheEngineThenResizes() {
		start();
		assertSame(ICView.me, ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0));
		String files = activity.getFilesDir().getAbsolutePath();
		assertEquals(List.of("init 800 480 " + files + " 1.5 fr_FR"), engine("init"));
		assertTrue(new File(files, "v1.txt").isFile());
		// Some message under the ICLib tag must carry the glGetString answer.
		assertEquals(List.of("GL stand-in"), engine("GL"));
		ICView.theRenderer.onSurfaceChanged(gl, 480, 800);
		assertEquals(List.of("init 800 480 " + files + " 1.5 fr_FR"), engine("init"));
		assertEquals(List.of("screenSize 480 800"), engine("screenSize"));
		assertEquals(List.of("resetTextures"), engine("resetTextures"));
	}
	
	@Test
	public void startCopiesEachListedFileFromRaw() throws IOException {
		start();
		// An empty name ends the list; here that comes after ambient_crowd.wav and ball_kick.wav.
		for (int cnt = 0; ICLib.getPackageFile(cnt).length() > 0; cnt++) {
			String name = ICLib.getPackageFile(cnt);
			assertArrayEquals(name, raw(name), Files.readAllBytes(new File(activity.getFilesDir(), name).toPath()));
		}
	}
	
	@Test
	public void copiedFilesAreKeptWhileTheMarkerStands() throws IOException {
		start();
		File kick = new File(activity.getFilesDir(), "ball_kick.wav");
		// Changes a copied file so that a second copy would be visible.
		Files.write(kick.toPath(), "kept".getBytes());
		ICView.OutputAssetFiles();
		assertEquals("kept", new String(Files.readAllBytes(kick.toPath())));
		File marker = new File(activity.getFilesDir(), "v1.txt");
		assertTrue(marker.delete());
		// Without the marker, the copy runs again, restores the raw bytes and writes the marker
		// back.
		ICView.OutputAssetFiles();
		assertArrayEquals(raw("ball_kick.wav"), Files.readAllBytes(kick.toPath()));
		assertTrue(marker.isFile());
	}
	
	@Test
	public void aFailedCopyShowsADialogWhoseQuitFinishes() {
		// A folder stands where the file must go.
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ball_kick.wav").mkdirs());
		start();
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		assertEquals("Failed to load file - ball_kick", shadowOf(dialog).getMessage().toString());
		// The copy stopped at ball_kick.wav, so no marker is written and a later start copies
		// again.
		assertFalse(new File(activity.getFilesDir(), "v1.txt").exists());
		assertFalse(activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The activity finishes only once the main looper runs the button's click.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void touchesReachTheEngineOnTheGLThreadWithThePriorPosition() {
		start();
		ICView.me.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		// Letting FPSTick pass keeps the following move from being dropped as too soon.
		idle(ICView.FPSTick);
		ICView.me.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 40));
		ICView.me.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 35, 45));
		// The cancel's expected prior point is the move's 30,40, not the up's 35,45, so an up does
		// not replace the stored position.
		ICView.me.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 35, 45));
		// Nothing reaches the engine before a frame is drawn.
		assertEquals(List.of(), engine("handleTouch"));
		frames(1);
		// which is 1 for down, 3 for move, 2 for up and 4 for cancel, followed by the pointer id,
		// the new point and the prior point (0,0 after a down).
		assertEquals(List.of("handleTouch 1 0 10.0 20.0 0.0 0.0", "handleTouch 3 0 30.0 40.0 10.0 20.0",
				"handleTouch 2 0 35.0 45.0 30.0 40.0", "handleTouch 4 0 0.0 0.0 30.0 40.0"), engine("handleTouch"));
	}
	
	@Test
	public void aMoveWithinFPSTickIsDroppedAndASecondFingerReportsAlone() {
		// The action bits above ACTION_POINTER_INDEX_SHIFT carry the pointer index, and index 1
		// names the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		start();
		ICView.me.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		idle(ICView.FPSTick);
		ICView.me.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21));
		// Within one FPSTick of the move at 11,21, this move at 12,22 is dropped, so the next move
		// reports 11,21 as its prior point.
		ICView.me.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 12, 22));
		idle(ICView.FPSTick);
		ICView.me.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 13, 23));
		// A second finger's down reports only pointer 1, as which 1, even though the event also
		// carries pointer 0.
		ICView.me.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 13, 23, 50, 60));
		idle(ICView.FPSTick);
		ICView.me.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 14, 24, 51, 61));
		// The pointer up comes straight after a move yet is not dropped, and only pointer 1 is
		// reported.
		ICView.me.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 14, 24, 52, 62));
		frames(1);
		assertEquals(List.of("handleTouch 1 0 10.0 20.0 0.0 0.0", "handleTouch 3 0 11.0 21.0 10.0 20.0",
				"handleTouch 3 0 13.0 23.0 11.0 21.0", "handleTouch 1 1 50.0 60.0 0.0 0.0",
				"handleTouch 3 0 14.0 24.0 13.0 23.0", "handleTouch 3 1 51.0 61.0 50.0 60.0",
				"handleTouch 2 1 52.0 62.0 51.0 61.0"), engine("handleTouch"));
	}
	
	@Test
	public void keysReachTheEngineTranslatedDownAndUp() {
		// Each pair gives the Android key code and the code the engine should get: Back and Menu
		// both become 27, Center and Enter both 13, and a letter its character.
		int[][] keys = { { KeyEvent.KEYCODE_BACK, 27 }, { KeyEvent.KEYCODE_MENU, 27 },
				{ KeyEvent.KEYCODE_DPAD_UP, 63232 }, { KeyEvent.KEYCODE_DPAD_DOWN, 63233 },
				{ KeyEvent.KEYCODE_DPAD_LEFT, 63234 }, { KeyEvent.KEYCODE_DPAD_RIGHT, 63235 },
				{ KeyEvent.KEYCODE_DPAD_CENTER, 13 }, { KeyEvent.KEYCODE_ENTER, 13 }, { KeyEvent.KEYCODE_A, 'a' } };
		start();
		List<String> expected = new ArrayList<String>();
		for (int[] key : keys) {
			// Each handled key must return true, and each press gives onoff 1 then 0.
			assertTrue(ICView.me.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key[0])));
			assertTrue(ICView.me.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key[0])));
			expected.add("updateKey " + key[1] + " 1");
			expected.add("updateKey " + key[1] + " 0");
		}
		frames(1);
		assertEquals(expected, engine("updateKey"));
	}
	
	@Test
	public void volumeKeysAreLeftToTheSystem() {
		start();
		// Volume keys return false, which leaves them to the system, and queue nothing for the
		// engine.
		assertFalse(ICView.me.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(ICView.me.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		frames(1);
		assertEquals(List.of(), engine("updateKey"));
	}
	
	@Test
	public void tiltBecomesAUnitVectorShiftedByTheDisplayRotation() throws InterruptedException {
		start();
		WindowManager window = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		// At ROTATION_180, Android22API.getOrientation answers 180.
		shadowOf(window.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		// Upright, a reading of 0 degrees: shifted by 180 less 90, it points along y.
		tilt(0, 9.8f, 0);
		List<String> accel = awaitEngine("updateAccel", 1);
		assertEquals(1, accel.size());
		String[] xyz = accel.get(0).split(" ");
		// x must be 0 and y 1 within 1e-6; z must be exactly 0.
		assertEquals(0, Float.parseFloat(xyz[1]), 1e-6);
		assertEquals(1, Float.parseFloat(xyz[2]), 1e-6);
		assertEquals(0, Float.parseFloat(xyz[3]), 0);
	}
	
	@Test
	public void anUnknownOrientationIsIgnored() throws InterruptedException {
		start();
		tilt(0, 9.8f, 0);
		// Lying flat the reading is unknown (-1).
		tilt(0, 0, 9.8f);
		// At rotation 0 this reading should give (-1, 0), and it must be the second of the two
		// calls.
		tilt(9.8f, 0, 0);
		// The GL thread runs its events in order, so the unknown reading's would come second.
		List<String> accel = awaitEngine("updateAccel", 2);
		// Exactly two calls: the flat reading produced none.
		assertEquals(2, accel.size());
		String[] second = accel.get(1).split(" ");
		assertEquals(-1, Float.parseFloat(second[1]), 1e-6);
		assertEquals(0, Float.parseFloat(second[2]), 1e-6);
	}
	
	@Test
	public void pauseGivesUpFocusTiltAndSoundsAndResumeTakesThemBack() {
		start();
		// Five frames reach the first sound check, which starts the crowd loop.
		frames(5);
		MediaPlayer crowd = players("ambient_crowd.wav").get(0);
		assertTrue(crowd.isPlaying());
		ShadowAudioManager audio = shadowOf((AudioManager)activity.getSystemService(Context.AUDIO_SERVICE));
		ShadowAudioManager.AudioFocusRequest taken = audio.getLastAudioFocusRequest();
		assertEquals(AudioManager.STREAM_MUSIC, taken.streamType);
		assertEquals(1, shadowOf(sensorManager()).getListeners().size());
		
		// Pausing must abandon focus with the listener that requested it, unregister the
		// accelerometer and leave every ambient player IDLE.
		controller.pause();
		assertSame(taken.listener, audio.getLastAbandonedAudioFocusListener());
		assertEquals(0, shadowOf(sensorManager()).getListeners().size());
		for (MediaPlayer player : ICView.Renderer.allAmbientPlayers) {
			assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
		}
		
		controller.resume();
		// Resuming makes a new focus request that reuses the same listener object.
		assertNotSame(taken, audio.getLastAudioFocusRequest());
		assertSame(taken.listener, audio.getLastAudioFocusRequest().listener);
		assertEquals(1, shadowOf(sensorManager()).getListeners().size());
		// doPause 0 is logged during start(), then 1 on pause and 0 again on resume.
		assertEquals(List.of("doPause 0", "doPause 1", "doPause 0"), engine("doPause"));
	}
	
	@Test
	public void aPauseBeforeTheFirstFrameStillReachesTheEngine() {
		start();
		// The pause comes with no frame drawn, yet it must still log doPause 1.
		controller.pause();
		assertEquals(List.of("doPause 0", "doPause 1"), engine("doPause"));
	}
	
	@Test
	public void aStepOfTwoOpensTheWebPageAndOfOneFinishes() {
		start();
		// On the next frame, step() answers 2, and the activity should then open
		// ICLib.getWebPage() in a VIEW intent without finishing.
		ICView.me.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		frames(1);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("market://details?id=com.jaldetra.BloBallLite"), opened.getData());
		assertFalse(activity.isFinishing());
		// On the next frame, step() answers 1 and the activity finishes.
		ICView.me.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		frames(1);
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void everyFifthFrameStartsTheSoundsAskedFor() {
		start();
		tap();
		// Four frames do not reach the sound check, so no player holds the crowd yet.
		frames(4);
		assertEquals(List.of(), players("ambient_crowd.wav"));
		// On the fifth frame, getSoundsAmbient gives 1 for the crowd, so its player loops, and 0
		// for the kick, so its player plays once.
		frames(1);
		MediaPlayer crowd = players("ambient_crowd.wav").get(0);
		MediaPlayer kick = players("ball_kick.wav").get(0);
		assertTrue(crowd.isPlaying() && crowd.isLooping());
		assertTrue(kick.isPlaying() && !kick.isLooping());
	}
	
	@Test
	public void aLoopKeepsOnePlayerUntilNoLongerAskedForAndAOneShotIsFreedOncePlayed() {
		start();
		frames(5);
		MediaPlayer crowd = players("ambient_crowd.wav").get(0);
		tap();
		frames(5);
		MediaPlayer kick = players("ball_kick.wav").get(0);
		// This relies on twenty FPSTick steps outlasting the half-second that setUp gives each
		// sound, after which the kick's slot is freed and its player is IDLE.
		frames(20);
		assertEquals(List.of(), players("ball_kick.wav"));
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(kick).getState());
		assertEquals(List.of(crowd), players("ambient_crowd.wav"));
		assertTrue(crowd.isPlaying());
		
		// The engine stops asking for the crowd.
		ICLib.doPause(1);
		// With the engine paused, ICLib no longer lists the crowd, so the next sound check frees
		// its player.
		frames(5);
		assertEquals(List.of(), players("ambient_crowd.wav"));
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(crowd).getState());
	}
	
	@Test
	public void aFullPoolDropsTheRequest() {
		start();
		// Queues maxAmbients + 5 kicks, more than the pool can hold.
		for (int taps = 0; taps < ICView.Renderer.maxAmbients + 5; taps++) {
			tap();
		}
		frames(5);
		assertEquals(1, players("ambient_crowd.wav").size());
		// The crowd is listed first and takes one slot, kicks fill the other maxAmbients - 1, and
		// the remaining requests are dropped.
		assertEquals(ICView.Renderer.maxAmbients - 1, players("ball_kick.wav").size());
	}
}
