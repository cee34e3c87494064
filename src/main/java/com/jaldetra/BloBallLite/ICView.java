/*
 * Runs an OpenGL game view that collects touch, key and orientation input on the UI thread and
 * hands it to the native ICLib layer on the render thread. Touch and key events are queued in
 * shared static lists, locked on the list itself, and drained by Renderer.onDrawFrame before each
 * ICLib.step call. Orientation readings are posted straight to the render thread with queueEvent.
 * Each frame is paced to at least FPSTick milliseconds. On the first surface change the library is
 * initialised and raw resources are copied into the files directory. Every fifth frame, a pool of
 * 30 MediaPlayers is driven as a state machine for looping and one-shot sounds.
 */
package com.jaldetra.BloBallLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ICView extends GLSurfaceView {
	/**
	 * Most recently constructed view; the static OutputAssetFiles reaches resources and the
	 * package name through it.
	 */
	static ICView me;	
	/**
	 * Filled on the UI thread and drained then cleared in onDrawFrame on the GL thread; every
	 * access is synchronized on the list itself.
	 */
	static ArrayList<ICGLTouchEvent> touchEvents = new ArrayList<ICGLTouchEvent>();
	static ArrayList<ICGLKeyEvent> keyEvents = new ArrayList<ICGLKeyEvent>();
    /**
     * Static so that onPause can reset the renderer's sound players.
     */
    static Renderer theRenderer;
    
	/**
	 * which is 1 for down, 2 for up, 3 for move and 4 for cancel, as dispatchTouchEvent sets it;
	 * prevx and prevy are the pointer's last recorded position, and are zero for down events.
	 */
	private class ICGLTouchEvent {
		int which, ptid;
		float x, y, prevx, prevy;
		public ICGLTouchEvent(int iwhich, int iptid, float ix, float iy, float iprevx, float iprevy) {
			which = iwhich; ptid = iptid; x = ix; y = iy; prevx = iprevx; prevy = iprevy;
		}
	}
	
	/**
	 * onoff is 1 for a press and 0 for a release; c is a translated key code or the event's
	 * Unicode character.
	 */
	private class ICGLKeyEvent {
		int c, onoff;
		public ICGLKeyEvent(int ic, int ionoff) {
			c = ic; onoff = ionoff;
		}
	}
	
    /**
     * The static fields path, scale, lang and cached_context are assigned before setRenderer
     * starts the render thread, because onSurfaceChanged reads them there.
     */
    public ICView(Context context) {
    	super(context);
    	
        cached_context = context;
        
        // Indexed by pointer id, so pointer ids must stay below 256.
        priorX = new float[256];
        priorY = new float[256];
        
        // Created here but only enabled in onResume and disabled in onPause.
        theAccel = new Accel(context, SensorManager.SENSOR_DELAY_UI);
        
        me = this;
        
        setFocusable(true);
     	setFocusableInTouchMode(true);
     	
     	path = context.getFilesDir().getAbsolutePath();
     	
     	scale = context.getResources().getDisplayMetrics().density;
     	
     	lang = Locale.getDefault().toString();
		
		if (lang == null) lang = "";
     	
     	// Seeding both ticks makes the first frame's pacing and the first move throttle measure
     	// from construction.
     	lastTick = SystemClock.uptimeMillis();
     	
		lastMoveTick = lastTick;
		
		buildVersion = Build.VERSION.SDK_INT;
		// Audio focus is only requested from API level 8 (FROYO) up; onPause and onResume repeat
		// the same check.
		if (buildVersion >= Build.VERSION_CODES.FROYO) {
			Android22API.getInstance().requestAudioFocus(cached_context);
		}        
        
		// true asks GLSurfaceView for a config with a depth buffer.
		setEGLConfigChooser(true);
        
        theRenderer = new Renderer();
        setRenderer(theRenderer);
        
    }
    
    public void onPause() 
    {
        super.onPause();
        
        // Resets every sound slot so that no player keeps sounding while the game is paused.
        theRenderer.onPause();
        
        if (buildVersion >= Build.VERSION_CODES.FROYO) {
			Android22API.getInstance().abandonAudioFocus(cached_context);
        }
    	
        theAccel.disable();
        
        // Native pause flag: 1 here, 0 in onResume.
        ICLib.doPause(1);
    }
    
    public void onResume() 
    {
        super.onResume();
        
        if (buildVersion >= Build.VERSION_CODES.FROYO) {
			Android22API.getInstance().requestAudioFocus(cached_context);
        }
        
        theAccel.enable();
        
        setFocusable(true);
    	setFocusableInTouchMode(true);
    	// Focus is requested again so that onKeyDown and onKeyUp keep receiving keys after a
    	// resume.
    	requestFocus();
    	
    	ICLib.doPause(0);
    }

    
    /**
     * Only appends under the lock; ICLib.handleTouch sees the event on the next rendered frame.
     */
    public void HandleThreadedTouchEvents(int which, int ptid, float x, float y, float prevx, float prevy) {
    	synchronized (touchEvents) {
    		touchEvents.add(new ICGLTouchEvent(which, ptid, x, y, prevx, prevy));
    	}
    }
    
    public void HandleThreadedKeyEvents(final int c, final int onoff) {
    	synchronized (keyEvents) {
    		keyEvents.add(new ICGLKeyEvent(c, onoff));
    	}
    }

    static long lastTick;
    static long lastMoveTick;
    static long FPSTick = 33;
    static ICView.Accel theAccel;
    /**
     * Turns the device rotation in degrees into a unit vector that is passed to the native layer
     * as an accelerometer reading.
     */
    public class Accel extends OrientationEventListener {
    	
    	Display display;
    	public Accel(Context context, int rate) {
    		super(context, rate);
    		
    	    WindowManager window = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	    display = window.getDefaultDisplay();  		
    	}
    	
		public void onOrientationChanged(int orientation) {
			
			// Readings of an unknown orientation are ignored.
			if (orientation != ORIENTATION_UNKNOWN) {
				
				if (buildVersion >= Build.VERSION_CODES.FROYO) {
					// The display term minus 90 is added to the reading; if that term is 90, the
					// reading passes through unchanged.
					orientation += Android22API.getInstance().getOrientation(display) - 90;
				}
				
				double x, y;
				
				// Example: an adjusted angle of 60 gives x = 0.5 and y ≈ 0.866; z is always 0.
				x = Math.cos(Math.toRadians(orientation));
				y = Math.sin(Math.toRadians(orientation));
				
				HandleThreadedOrientationEvents((float)x, (float)y, 0);
			}
			
		}
    	
    }
    
    /**
     * Unlike touches and keys, these are not listed; queueEvent runs ICLib.updateAccel on the GL
     * thread between frames.
     */
    public void HandleThreadedOrientationEvents(final float x, final float y, final float z) {
    	queueEvent(new Runnable() {
    		public void run() {
    			ICLib.updateAccel(x, y, z);
    		}
    	});
	}

    /**
     * Last reported position for each pointer id, used as the previous coordinates for up, move
     * and cancel events.
     */
    float priorX[], priorY[];
    static int buildVersion;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// Moves are throttled to one report per FPSTick (33 ms) measured against lastMoveTick.
    	long newTick = SystemClock.uptimeMillis();
	    
	    // Multitouch introduced to Android in 2.0
	    if (buildVersion <= Build.VERSION_CODES.DONUT) {
		    // Single-pointer path: every event is sent with pointer id 0.
		    switch(ev.getAction()) 
		    {
			    case MotionEvent.ACTION_DOWN: 
			    	HandleThreadedTouchEvents(1, 0, ev.getX(), ev.getY(), 0, 0);
			    	priorX[0] = ev.getX();
			    	priorY[0] = ev.getY();
			    	break;
			    case MotionEvent.ACTION_UP: 
			    	HandleThreadedTouchEvents(2, 0, ev.getX(), ev.getY(), priorX[0], priorY[0]);
			    	break;
			    case MotionEvent.ACTION_MOVE: 
			    	// Dropped moves leave prior untouched, so the next reported move spans them; a
			    	// move 10 ms after the last report is dropped, and one at 40 ms is sent with
			    	// the position from 0 ms.
			    	if (newTick - lastMoveTick >= FPSTick) {
			    		HandleThreadedTouchEvents(3, 0, ev.getX(), ev.getY(), priorX[0], priorY[0]);
			    		priorX[0] = ev.getX();
			    		priorY[0] = ev.getY();
			    		lastMoveTick = newTick;
			    	}
			    	break;
			    case MotionEvent.ACTION_CANCEL:
			    	// A cancel carries zero coordinates and the last known position.
			    	HandleThreadedTouchEvents(4, 0, 0, 0, priorX[0], priorY[0]);
			    	break;
		    
		    }
		} 
		else {
			final Android2API api = Android2API.getInstance();			
			
			int pointerCount = api.getPointerCount(ev);
	        int maskedAction = api.getActionMasked(ev);
	        // Decided once per event, so a move reports every pointer, not only the first.
	        boolean moveDue = newTick - lastMoveTick >= FPSTick;
	        
	        // For plain down, up, move and cancel, every pointer in the event is reported with its
	        // own id.
	        for (int cnt = 0; cnt < pointerCount; cnt++) {
	        	int pointerId = api.getPointerId(ev, cnt);
	        	switch(maskedAction) 
	        	{
	        	case MotionEvent.ACTION_DOWN: 
	        		HandleThreadedTouchEvents(1, pointerId, api.getX(ev, cnt), api.getY(ev, cnt), 0, 0);
	        		priorX[pointerId] = api.getX(ev, cnt);
	        		priorY[pointerId] = api.getY(ev, cnt);
	        		break;
	        	case MotionEvent.ACTION_UP: 
	        		HandleThreadedTouchEvents(2, pointerId, api.getX(ev, cnt), api.getY(ev, cnt), priorX[pointerId], priorY[pointerId]);
	        		break;
	        	case MotionEvent.ACTION_MOVE: 
	        		if (moveDue) {
	        			HandleThreadedTouchEvents(3, pointerId, api.getX(ev, cnt), api.getY(ev, cnt), priorX[pointerId], priorY[pointerId]);
	        			priorX[pointerId] = api.getX(ev, cnt);
	        			priorY[pointerId] = api.getY(ev, cnt);
	        			// moveDue was fixed before the loop, so updating lastMoveTick here does
	        			// not suppress later pointers in this event.
	        			lastMoveTick = newTick;
	        		}
	        		break;
	        	case MotionEvent.ACTION_CANCEL:
	        		HandleThreadedTouchEvents(4, pointerId, 0, 0, priorX[pointerId], priorY[pointerId]);
	        		break;
	        	default: // theoretically ACTION_POINTER_UP or ACTION_POINTER_DOWN
	        		// Only handle the masked pointer.
	        		if (maskedAction == api.getActionPointerUp()) {
		        		// Other pointers still down in this event are skipped; only the pointer
		        		// that went up is sent as an up.
		        		if (pointerId == api.getMaskedPointerId(ev)) {
		        			HandleThreadedTouchEvents(2, pointerId, api.getX(ev, cnt), api.getY(ev, cnt), priorX[pointerId], priorY[pointerId]);
		        		}
	        		}
	        		else if (maskedAction == api.getActionPointerDown()) {
	        			if (pointerId == api.getMaskedPointerId(ev)) {
		        			HandleThreadedTouchEvents(1, pointerId, api.getX(ev, cnt), api.getY(ev, cnt), 0, 0);
		        			priorX[pointerId] = api.getX(ev, cnt);
		        			priorY[pointerId] = api.getY(ev, cnt);
	        			}
	        		}
	        	}
	        }
			
		}
	    
	    // Every touch is consumed, so no other view receives it.
	    return true;
    }
    
	/**
	 * Name shown in the failure dialog: the resource base name, or the full marker path if writing
	 * the marker failed.
	 */
	static String failedfile = "";
	/**
	 * Runs on the GL thread from the first onSurfaceChanged and copies each file that
	 * ICLib.getPackageFile lists from raw resources into the files directory.
	 */
	public static void OutputAssetFiles() {
		int cnt=0;
		  byte[] buff = new byte[4096];
		  int failed = 0;
		  
		  boolean overwriteFiles = false;
		  
		  // With app version 3 the marker is path/v3.txt; if it is missing, this is taken as a new
		  // version and every file is rewritten.
		  String pathname = path + "/" + "v" + ICLib.getAppVersion() + ".txt";
            File marker = new File(pathname);
            
            // Overwrite the files if we have version change - an "update".
            if (!marker.isFile()) {
            	overwriteFiles = true;
            }
		  
		  // Ends at the first empty name or the first failed copy.
		  while(failed == 0) {
              	// cnt is incremented before any continue, so skipped files do not repeat.
              	String fname = ICLib.getPackageFile(cnt++);
              	if (fname.length() == 0) break;
              	pathname = path + "/" + fname;
              	File target = new File(pathname);
                if (target.isFile()) {
                	if (overwriteFiles == false) {
                		continue;
                	}
                }
              	InputStream is = null;
              	FileOutputStream os = null;
              	try {
              		// The resource is looked up by the name before its first dot, so "level1.dat"
              		// becomes raw "level1"; an unknown name gives id 0, and openRawResource then
              		// throws, which the general catch handles.
              		int id = me.getResources().getIdentifier(fname.split("[.]")[0], "raw", me.getClass().getPackage().getName());
              		is = me.getResources().openRawResource(id);
              		
              		os = new FileOutputStream(target);
              		
              		// Copied in 4096-byte chunks until read returns -1.
              		while(true) {
              			int numRead = is.read(buff, 0, buff.length);
              			if (numRead == -1) break;
              			os.write(buff, 0, numRead);
              		}
              		is.close();
              		os.close();
              	} catch (FileNotFoundException e) {
              		e.printStackTrace();
              		failed = 1; failedfile = fname.split("[.]")[0];
              		// failed is now 1, so the while test ends the loop.
              		continue;
              	} catch (IOException e) {
              		failed = 1; failedfile = fname.split("[.]")[0];
              		e.printStackTrace();
              		continue;
              	} catch (Exception e) {
              		failed = 1; failedfile = fname.split("[.]")[0];
              		e.printStackTrace();
              		continue;
              	} finally {
              		// A failure leaves the streams open; closing them again after a copy does nothing.
              		try { if (is != null) is.close(); } catch (IOException e) { }
              		try { if (os != null) os.close(); } catch (IOException e) { }
              	}
              	
        	  }
		  
		  // The marker is written only when every copy succeeded, so a failed run copies
		  // everything again on the next launch.
		  if (failed != 1) {
			  if (overwriteFiles == true) {
			      // Update record.
		      	  pathname = path + "/" + "v" + ICLib.getAppVersion() + ".txt";
		          try {
		        	  FileOutputStream os = new FileOutputStream(pathname);
		        	  try {
		        		  // Only the marker's existence is checked later, so one byte of any
		        		  // content is enough.
		        		  os.write(buff, 0, 1);	
		        	  } finally {
		        		  os.close();	  
		        	  }
		          } catch (FileNotFoundException e) {
		        	  e.printStackTrace();
		        	  failed = 1; failedfile = pathname;
		          } catch (IOException e) {
		        	  failed = 1; failedfile = pathname;
		        	  e.printStackTrace();
		          }                                
			  }
		  }
		  
		  // The dialog has to be built on the UI thread; it cannot be cancelled, and Quit finishes
		  // the activity.
		  if (failed == 1) {
			  // Need to bring up a dialog box.
			  ((Activity)cached_context).runOnUiThread(new Runnable() {
		    	  public void run() {
		    		  AlertDialog.Builder builder = new AlertDialog.Builder(cached_context);
		    		  builder.setMessage("Failed to load file - " + failedfile)
		    		  .setCancelable(false)
		    		  .setPositiveButton("Quit", new DialogInterface.OnClickListener() {
		    			  public void onClick(DialogInterface dialog, int id) {
		    				  ((Activity)cached_context).finish();
		    			  }
		    		  });
		    		  builder.show();  		 
		    	  }
		      } );		    

		  }
		
	}
	
	   /**
	    * Also listens for its own players finishing asynchronous preparation.
	    */
	   public static class Renderer implements GLSurfaceView.Renderer, MediaPlayer.OnPreparedListener {
	
		/**
		 * 0 until the first frame builds the player pool.
		 */
		static int ambientSet = 0;
		static final int maxAmbients = 30;
		static String[] allAmbients;
		/**
		 * Slot states: -1 free, 4 looping being prepared, 5 one-shot being prepared, 1 looping and
		 * playing, 3 one-shot playing, 2 looping but not requested this pass.
		 */
		static int allAmbientsOn[];
		static MediaPlayer[] allAmbientPlayers; 
		static int alreadyInitialised = 0;
		/**
		 * One past the highest slot in use; the per-pass scans only go this far. It is 30 until
		 * the pool exists.
		 */
		static int maxAmbientsSoFar = maxAmbients;
		
		public void onPause() {
			// Zero, so the next sound pass starts with no slots in use.
			maxAmbientsSoFar = 0;
			// Before the first frame has built the pool there is no player to reset.
			if (ambientSet == 0) return;
			int cnt = 0;
			while(cnt < maxAmbients) {
				if (allAmbientsOn[cnt] == -1) {
					cnt++; continue;
				}
				allAmbientPlayers[cnt].reset();
				allAmbientsOn[cnt] = -1;
				allAmbients[cnt] = "";
				cnt++;
			}
		}
	   
		/**
		 * Synchronized on the renderer like onDrawFrame, so state changes never interleave with a
		 * frame.
		 */
		@Override
		public synchronized void onPrepared(MediaPlayer mp) {
			
			mp.start();
			
			// Finds the slot that owns mp and promotes it: a prepared loop becomes 1, and anything
			// else becomes 3.
			int cnt = 0;
			while(cnt < maxAmbients) {
				if (mp == allAmbientPlayers[cnt]) {
					
					if (allAmbientsOn[cnt] == 4) {
						allAmbientsOn[cnt] = 1;
					}
					else {
						allAmbientsOn[cnt] = 3;
					}
					break;
				}
				cnt++;
			}
		}
		
		
		@Override
		public synchronized void onDrawFrame(GL10 gl) {
			int cnt = 0;
			int num = 0;
			
			// The pool is built once, on the first frame; every player gets this renderer as its
			// prepared listener.
			if (ambientSet == 0) {
				allAmbients = new String[maxAmbients];
				allAmbientsOn = new int[maxAmbients];
				allAmbientPlayers = new MediaPlayer[maxAmbients];
				ambientSet = 1;
				maxAmbientsSoFar = 0;
				while(cnt < maxAmbients) {
					allAmbients[cnt] = "";
					allAmbientsOn[cnt] = -1;
					allAmbientPlayers[cnt] = new MediaPlayer();
					allAmbientPlayers[cnt].reset();
					allAmbientPlayers[cnt].setOnPreparedListener(this);
					cnt++;
				}
				cnt = 0;
			}
    		long newTick = SystemClock.uptimeMillis();
    		long diff = newTick - lastTick;
    		lastTick = newTick;
    		// If the last frame began 20 ms ago, this waits 13 ms; wait releases the renderer's
    		// lock, so onPrepared can run meanwhile.
    		if (diff < ICView.FPSTick) {
    			try {
					wait(ICView.FPSTick - diff);
				} catch (InterruptedException e) {
					// won't be interrupted - nothing will have a handle to this wait.
				}
    			// Re-read after waiting, so the next difference is measured from the end of the
    			// wait.
    			lastTick = SystemClock.uptimeMillis();
    		}
   		
    		// Drained under the lock so the UI thread cannot append while the list is being read.
    		synchronized (touchEvents) {
	    		for (int tcnt = 0; tcnt < touchEvents.size(); tcnt++) {
	    			ICView.ICGLTouchEvent e = touchEvents.get(tcnt);
	    			ICLib.handleTouch(e.which, e.ptid, e.x, e.y, e.prevx, e.prevy);
	    		}
	    		touchEvents.clear();
    		}
    		
    		synchronized (keyEvents) {
	    		for (int kcnt = 0; kcnt < keyEvents.size(); kcnt++) {
	    			ICView.ICGLKeyEvent e = keyEvents.get(kcnt);
	    			ICLib.updateKey(e.c, e.onoff);
	    		}
	    		keyEvents.clear();
    		}
    		
    		// A result of 1 finishes the activity and 2 opens a web page; either one skips sound
    		// work for that frame.
    		int retval = ICLib.step();
        	if (retval == 1) {
        		((Activity) ICView.cached_context).finish();
        	}
        	else if (retval == 2) {
        		Intent intent = new Intent(Intent.ACTION_VIEW);
            	try {
            		// If no app can view the address, the exception is ignored and the game
            		// continues.
            		intent.setData(Uri.parse(ICLib.getWebPage()));
            		((Activity) ICView.cached_context).startActivity(intent);        		
            	} catch (ActivityNotFoundException ex) {
            	}  
        	}
        	else {
        	
        	// Sound work runs on one frame in five, so at least five paced frames apart.
        	soundFrame++;
        	if (soundFrame < 5) return;
        	soundFrame = 0;
    	
        	cnt = 0;
        	// Every playing loop is marked as a stop candidate; loops requested again below get
        	// state 1 back, and the rest are reset after the queue is read.
        	while(cnt < maxAmbientsSoFar) {
            	if (allAmbientsOn[cnt] == 1) { // Playing
            		allAmbientsOn[cnt] = 2; // Will stop playing
            	}
        		cnt++;
        	}

        	// Reads queued sounds by index until getSoundsAmbient returns -1; ambient 1 means a
        	// looping sound, and any other value a one-shot.
        	while(true) {
        		int ambient = ICLib.getSoundsAmbient(num);
        		if (ambient == -1) {
        			break;
        		}
        		String fname = ICLib.getSounds(num++);
        		if (ambient == 1) {
        			int match = -1;
        			// A looping request matches a slot with the same file in state 2, 1 or 4, so a
        			// loop still being prepared is not started twice.
        			for (int mcnt = 0; mcnt < maxAmbientsSoFar; ++mcnt) {
        				if (allAmbients[mcnt].equals(fname)
        						&& (allAmbientsOn[mcnt] == 2 || allAmbientsOn[mcnt] == 1 || allAmbientsOn[mcnt] == 4)) {
        					match = mcnt;
        					break;
        				}
        			}
        			if (match >= 0) {
        				// It's ambient and already on. Leave it alone
        				if (allAmbientsOn[match] == 2) {
        					allAmbientsOn[match] = 1;
        				}
        				continue;
        			}
        		}
            	// Takes the first free slot; if all 30 are busy, the sound is dropped.
            	cnt = 0;
            	while(cnt < maxAmbients) {
            		if (allAmbientsOn[cnt] == -1) break;
            		cnt++;
            	}
            	if (cnt == maxAmbients) {
            		// No free player.
            		continue;
            	}
            	if (cnt+1 > maxAmbientsSoFar) {
            		maxAmbientsSoFar = cnt+1;
            	}
            	
            	try {
               		// Reset first so the player can take a new data source whatever state it was
               		// in.
               		allAmbientPlayers[cnt].reset();
               		if (ambient == 1) {
           				allAmbientPlayers[cnt].setLooping(true);
               		}
           			else {
           				allAmbientPlayers[cnt].setLooping(false);
           			}
           			
            		File file = new File(path + "/" + fname);
					FileInputStream fis = new FileInputStream(file);
           			try {
           				allAmbientPlayers[cnt].setDataSource(fis.getFD());
           			} finally {
           				// MediaPlayer allows the descriptor to be closed once setDataSource
           				// returns.
           				fis.close();
           			}
           			allAmbientPlayers[cnt].setAudioStreamType(AudioManager.STREAM_MUSIC);
            		allAmbientPlayers[cnt].setVolume(1.0f, 1.0f);
					allAmbients[cnt] = fname;
            		if (ambient == 1) {
            			allAmbientsOn[cnt] = 4; // 1 will play in onPrepared
            		}
            		else {
            			allAmbientsOn[cnt] = 5; // Will play in onPrepared
            		}
           			// The state is set before prepareAsync, so onPrepared always finds 4 or 5.
           			allAmbientPlayers[cnt].prepareAsync();
            	} catch (IllegalStateException e) {
               		allAmbientPlayers[cnt].reset();
            		allAmbientsOn[cnt] = -1;
            		allAmbients[cnt] = "";
            		// Frees the slot and lowers the high-water mark past trailing free slots: with
            		// slots 0 to 3 in use, a mark of 4 and slot 2 already free, losing slot 3
            		// gives 2.
            		int ci = maxAmbientsSoFar-1;
            		while (ci >= 0 && allAmbientsOn[ci] == -1) ci--;
            		maxAmbientsSoFar = ci + 1;
           			
           		} catch (IOException e) {
               		allAmbientPlayers[cnt].reset();
            		allAmbientsOn[cnt] = -1;
            		allAmbients[cnt] = "";
            		int ci = maxAmbientsSoFar - 1;
            		while (ci >= 0 && allAmbientsOn[ci] == -1) ci--;
            		maxAmbientsSoFar = ci + 1;
				}
        		
        	}
        	
        	ICLib.getSounds(num); // To clear the queue
        	
        	// Now check for stopped sounds
        	
        	cnt = 0;
        	// Looping slots that are not playing are sought back to 0; unrequested loops and
        	// finished one-shots free their slots.
        	while(cnt < maxAmbientsSoFar) {
        		if (allAmbientsOn[cnt] == 1) {
            		if (allAmbientPlayers[cnt].isPlaying() == false) {
            			try {
							allAmbientPlayers[cnt].seekTo(0);
						} catch (IllegalStateException e) {
				    		allAmbientPlayers[cnt].reset();
		            		allAmbientsOn[cnt] = -1;
		            		allAmbients[cnt] = "";
		            		int ci = maxAmbientsSoFar - 1;
		            		while (ci >= 0 && allAmbientsOn[ci] == -1) ci--;
		            		maxAmbientsSoFar = ci + 1;
						}
            		}
        		}
        		else if ((allAmbientsOn[cnt] == 2) || (allAmbientsOn[cnt] == 3 && allAmbientPlayers[cnt].isPlaying() == false)) { // reset your own
            		allAmbientPlayers[cnt].reset();
            		allAmbientsOn[cnt] = -1;
            		allAmbients[cnt] = "";
            		int ci = maxAmbientsSoFar - 1;
            		while (ci >= 0 && allAmbientsOn[ci] == -1) ci--;
            		maxAmbientsSoFar = ci + 1;
        		}
        		cnt++;
        	}       
           
        	}
    	}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// The first call initialises the library and copies assets; later calls only pass the
			// new size and reset textures.
			if (alreadyInitialised == 0) {
				ICLib.init(width, height, path, scale, lang);
		    	// asset output
		    	OutputAssetFiles();
		        alreadyInitialised = 1;
		    	Log.v("ICLib", gl.glGetString(GL10.GL_RENDERER));
			}
			else {
				ICLib.screenSize(width, height);
				ICLib.resetTextures();
			}
			gl.glViewport(0, 0, width, height);
			// Drawing is 2D, so depth testing stays off even though a depth buffer was requested.
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		}

		/**
		 * All GL setup is done in onSurfaceChanged.
		 */
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			
		}
    }
    
	/**
	 * Counts frames since the last sound pass; onDrawFrame resets it at 5.
	 */
	static int soundFrame = 0;
	static Context cached_context;
	static String path;
	static float scale;
	static String lang;

	/**
	 * Returns 0 for keys with no mapping, and callers then fall back to the key's Unicode
	 * character; Back and Menu both map to 27.
	 */
	public int translateKey(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_MENU:
				return 27;
			// arrow key codes expected by the native layer
			case KeyEvent.KEYCODE_DPAD_UP:
				return 63232;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return 63233;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return 63234;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return 63235;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				return 13;
		}
		return 0;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Returning false leaves the volume keys to the system.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return false;
		}
		else {			
			int tKey = translateKey(keyCode);
			if (tKey == 0) {
				// getUnicodeChar gives 0 for keys that produce no character, so such keys are
				// queued as 0.
				HandleThreadedKeyEvents(event.getUnicodeChar(), 1);
			}
			else {
				HandleThreadedKeyEvents(tKey, 1);
			}

		}
		
		return true;
		
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Mirrors onKeyDown with onoff 0, so each press has a matching release.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return false;
		}
		else {
			int tKey = translateKey(keyCode);
			if (tKey == 0) {
				HandleThreadedKeyEvents(event.getUnicodeChar(), 0);
			}
			else {
				HandleThreadedKeyEvents(tKey, 0);
			}		
			
		}
		return true;
	}
	
}
