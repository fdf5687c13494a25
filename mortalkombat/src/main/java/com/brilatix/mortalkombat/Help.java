/*
 * Shows a full-screen help page and closes on the back button. The title takes the first entry of
 * the shared MortalKombat color arrays; the body text and layout take the second.
 */
package com.brilatix.mortalkombat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Help extends Activity implements OnClickListener { 	
	
	private static final String TAG = "Help";
	private Button buttonBack;
	private TextView help;
	private TextView helpTitle;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	// Full screen, no title bar
    	getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);   
    	// The no-title request has to come before setContentView, or Android throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.help);
		// assign the view from the xml to a class variable
		buttonBack = (Button) findViewById(R.id.backButton);
		help = (TextView) findViewById(R.id.help);
		helpTitle = (TextView) findViewById(R.id.helpTitle);
		// Runs after both TextViews are found, since setupHeader calls methods on them.
		setupHeader();
		LinearLayout helpLayout = (LinearLayout) findViewById(R.id.helpLayout);
		helpLayout.setBackgroundColor(MortalKombat.bcolors[1]);
		// onclick listener
		buttonBack.setOnClickListener(this);

    }
	
	public void setupHeader() {
		// helpTitle
		helpTitle.setBackgroundColor(MortalKombat.bcolors[0]);
		helpTitle.setTextColor(MortalKombat.tcolors[0]);
		// help
		help.setBackgroundColor(MortalKombat.bcolors[1]);
		help.setTextColor(MortalKombat.tcolors[1]);
	}

	@Override
	public void onClick(View v) {		
		// handle clicks from button resources
		switch (v.getId()) {
			// Only the back button has this listener, so any other id does nothing.
			case R.id.backButton:
				// Returns to the activity that started this one, such as PickElement's help
				// button.
				finish();
				break;
		}
	}
		
}
