package com.brilatix.mortalkombat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

public class Splash extends Activity implements OnClickListener{
    
	private static final String TAG = "Splash";
    protected boolean _active = true;
    protected int _splashTime = 2500;
    private Intent i;
    // The running wait; leaving the screen clears it
    private volatile Thread splashTread;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
    	super.onCreate(savedInstanceState);    	    	
    	// Full screen, no title bar
    	getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);   
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.splash); 	    
	    splash();
    }
    public void splash() {	    	
    	// Data is loaded on the UI thread before the timer starts, so MortalKombat finds it ready.
    	MortalKombat.setUpData(true);
    	splashTread = new Thread() {
    		@Override
    		public void run() {
    			try {
    				int waited = 0;
    				// Waits up to 2500 ms in 100 ms steps (25 sleeps); clearing _active ends the
    				// wait early.
    				while (_active && waited < _splashTime) {
    					sleep(100);
    					if (_active) {
    						waited += 100;
    					}
    				}
    			} catch (InterruptedException e) {
    				// Do nothing
    			} finally {
    				// In finally, so an interrupt still moves on to MortalKombat, unless the user
    				// left this screen and onStop let this wait go.
    				if (splashTread == this) {
    					finish();
    					i = new Intent(Splash.this, MortalKombat.class);
    					startActivity(i);
    				}
    			}
    		}
    	};
    	splashTread.start();
    }

	@Override
	protected void onStop() {
		super.onStop();
		// The user left during the wait, so MortalKombat doesn't open after them
		Thread wait = splashTread;
		splashTread = null;
		wait.interrupt();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back on the splash screen: the wait starts over
		splash();
	}

	@Override
	public void onClick(View v) {
	}
	
}
