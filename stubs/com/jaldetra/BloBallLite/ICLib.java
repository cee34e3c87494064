package com.jaldetra.BloBallLite;

import android.util.Log;

/**
 * Stand-in for ICLib, the JNI face of the game's native engine (rendering, rules, menus), which
 * this project does not hold. It logs each call that hands the engine something under the tag
 * "ICLib", lists the sound files it plays, asks for the crowd loop from init on while not paused
 * and for one ball kick for each touch released, and answers step() from the keys released:
 * 1 after Back/Menu (27), 2 after Enter (13). It has no game and draws nothing.
 */
public class ICLib {
	static final String TAG = "ICLib";
	static final String[] packageFiles = { "ambient_crowd.wav", "ball_kick.wav" };
	static boolean initialised = false;
	static boolean paused = false;
	static int queuedKicks = 0;
	static boolean quitAsked = false;
	static int webPagesAsked = 0;
	
	public static void init(int width, int height, String path, float scale, String lang) {
		Log.v(TAG, "init " + width + " " + height + " " + path + " " + scale + " " + lang);
		initialised = true;
	}
	
	public static void screenSize(int width, int height) {
		Log.v(TAG, "screenSize " + width + " " + height);
	}
	
	public static void resetTextures() {
		Log.v(TAG, "resetTextures");
	}
	
	// The manifest's versionCode.
	public static int getAppVersion() {
		return 1;
	}
	
	public static String getPackageFile(int index) {
		return index < packageFiles.length ? packageFiles[index] : "";
	}
	
	public static void doPause(int onoff) {
		Log.v(TAG, "doPause " + onoff);
		paused = onoff == 1;
	}
	
	public static void updateAccel(float x, float y, float z) {
		Log.v(TAG, "updateAccel " + x + " " + y + " " + z);
	}
	
	public static void handleTouch(int which, int ptid, float x, float y, float prevx, float prevy) {
		Log.v(TAG, "handleTouch " + which + " " + ptid + " " + x + " " + y + " " + prevx + " " + prevy);
		if (which == 2) queuedKicks++;
	}
	
	public static void updateKey(int c, int onoff) {
		Log.v(TAG, "updateKey " + c + " " + onoff);
		if (onoff == 0 && c == 27) quitAsked = true;
		if (onoff == 0 && c == 13) webPagesAsked++;
	}
	
	public static int step() {
		if (quitAsked) {
			quitAsked = false;
			return 1;
		}
		if (webPagesAsked > 0) {
			webPagesAsked--;
			return 2;
		}
		return 0;
	}
	
	public static String getWebPage() {
		return "market://details?id=com.jaldetra.BloBallLite";
	}
	
	// The sound list: the crowd loop first while it plays, then the queued kicks.
	static boolean crowdOn() {
		return initialised && !paused;
	}
	
	public static int getSoundsAmbient(int index) {
		int loops = crowdOn() ? 1 : 0;
		if (index < loops) return 1;
		return index < loops + queuedKicks ? 0 : -1;
	}
	
	// Reading past the end clears the queued one-shots.
	public static String getSounds(int index) {
		int loops = crowdOn() ? 1 : 0;
		if (index < loops) return "ambient_crowd.wav";
		if (index < loops + queuedKicks) return "ball_kick.wav";
		queuedKicks = 0;
		return "";
	}
}
