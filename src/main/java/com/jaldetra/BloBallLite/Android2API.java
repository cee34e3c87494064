package com.jaldetra.BloBallLite;

import android.view.MotionEvent;

/**
 * Wraps the multitouch calls that came with Android 2.0 (API 5). ICView uses it only there.
 */
public class Android2API {
	private static final Android2API instance = new Android2API();
	
	public static Android2API getInstance() {
		return instance;
	}
	
	public int getPointerCount(MotionEvent ev) {
		return ev.getPointerCount();
	}
	
	public int getActionMasked(MotionEvent ev) {
		// This drops the pointer index bits, so a POINTER_UP for any finger compares equal to
		// getActionPointerUp().
		return ev.getAction() & MotionEvent.ACTION_MASK;
	}
	
	public int getPointerId(MotionEvent ev, int index) {
		return ev.getPointerId(index);
	}
	
	public float getX(MotionEvent ev, int index) {
		return ev.getX(index);
	}
	
	public float getY(MotionEvent ev, int index) {
		return ev.getY(index);
	}
	
	public int getActionPointerUp() {
		return MotionEvent.ACTION_POINTER_UP;
	}
	
	public int getActionPointerDown() {
		return MotionEvent.ACTION_POINTER_DOWN;
	}
	
	/**
	 * The pointer id of the pointer that went up or down, named by the action's index.
	 */
	public int getMaskedPointerId(MotionEvent ev) {
		// For example, the second finger lifting gives index 1; the id it returns need not equal
		// 1.
		int index = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		return ev.getPointerId(index);
	}
}
