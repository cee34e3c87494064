/*
 * Hosts the game in one ICView that fills the activity, and passes the activity's pause and resume
 * on to that view.
 */
package com.jaldetra.BloBallLite;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity: the game runs in one ICView.
 */
public class ICActivity extends Activity {
	ICView view;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = new ICView(this);
		setContentView(view);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		view.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		view.onResume();
	}
}
