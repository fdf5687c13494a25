package com.brilatix.mortalkombat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Walks the menu tree in MortalKombat.listJsog. The current position is the static key list
 * MortalKombat.jsogPath, and the shown object is always rebuilt by following that path from the
 * root, skipping keys that don't resolve.
 */
public class PickElement extends Activity implements OnClickListener{ 	
	
	private static final String TAG = "PickElement";
	private Button buttonHelp;
	private Button buttonReset;
	private Button buttonBack;
	private TextView prompt;
	private TextView promptTitle;
	private Intent i;
	private JSONObject pickerJsog;
	private LinearLayout adLayout;
	public static String lastTitle;
	public static String lastPrompt;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
		// Full screen, no title bar
    	getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);   
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.picker);
	    // if the data hasn't been loaded yet (ie. if we are coming from
	    // somewhere other than the Main Splash screen) load the data
	    if ((MortalKombat.listJsog == null) || (MortalKombat.jsogPath == null)){
	    	MortalKombat.setUpData(false);
	    	pickerJsog = MortalKombat.listJsog;
	    	pickerJsog = PickElement.pickElementFallThrough(MortalKombat.listJsog, 0);
	    }
	    // Set up holding variable for the current JSON object we are displaying 
	    pickerJsog = MortalKombat.listJsog;
	    for (String key : MortalKombat.jsogPath) {
	    	try {
	    		pickerJsog = pickerJsog.getJSONObject(key);
	    	} catch (JSONException e) {
	    		// Do nothing
	    		}
	    }	
		// assign the view from the xml to a class variable
		buttonHelp = (Button) findViewById(R.id.helpButton);	
		buttonReset = (Button) findViewById(R.id.resetButton);
		buttonBack = (Button) findViewById(R.id.backButton);
		prompt = (TextView) findViewById(R.id.prompt);
		promptTitle = (TextView) findViewById(R.id.promptTitle);
		// make a blank image view for the cheater
		ImageView cheat = new ImageView(buttonBack.getContext());
		cheat.setImageResource(R.drawable.icon);
		// onclick listener
		buttonHelp.setOnClickListener(this);
		buttonReset.setOnClickListener(this);
		buttonBack.setOnClickListener(this);
		setupHeader(pickerJsog);
    	setupGridview();

    }

	@Override
	protected void onResume() {
		super.onResume();
	    // Set up holding variable for the current JSON object we are displaying 
	    pickerJsog = MortalKombat.listJsog;
	    // jsogPath is static and shared, so it may have changed while another activity was on top;
	    // rebuild from it rather than keeping the stored object.
	    for (String key : MortalKombat.jsogPath) {
	    	try {
	    		pickerJsog = pickerJsog.getJSONObject(key);
	    	} catch (JSONException e) {
	    		// Do nothing
	    		}
	    }	
	}
	
	/**
	 * Overridden so Back steps up one menu level. super.finish() is never called; leaving the top
	 * level returns to MortalKombat with CLEAR_TOP instead.
	 */
	@Override
	public void finish(){
		// Fall back from submenu
		pickerJsog = PickElement.pickElementFallBack(pickerJsog);
    	if (MortalKombat.jsogPath.size() >= 1) {
    		setupHeader(pickerJsog);
    		setupGridview();	
    	} else {
    		MortalKombat.jsogPath.clear();
    		i = new Intent(this, MortalKombat.class);
    		// Does not create a new mainActivity just brings the old one into focus
    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(i);
    	}
	}
	
	/**
	 * The argument is ignored. Text comes from lastTitle and lastPrompt, so call this after
	 * fallThrough or fallBack has updated them.
	 */
	public void setupHeader(JSONObject currentJsog) {
		promptTitle.setText(lastTitle);
		promptTitle.setBackgroundColor(MortalKombat.bcolors[0]);
		promptTitle.setTextColor(MortalKombat.tcolors[0]);
		prompt.setText(lastPrompt);
    	prompt.setBackgroundColor(MortalKombat.bcolors[1]);
    	prompt.setTextColor(MortalKombat.tcolors[1]);
	}
    
    public void setupGridview() {
    	
    	if (MortalKombat.servingAds) {
    		adLayout = (LinearLayout) findViewById(R.id.pickerAdLayout);
    		CustomAds adWhirlLayout = new CustomAds(this, MortalKombat.adWhirlKey);
    		adLayout.removeAllViews();
    		adWhirlLayout.setAdWhirlInterface(adWhirlLayout);
    		adWhirlLayout.setMaxHeight(75);
    		adLayout.addView(adWhirlLayout);
    		adLayout.invalidate();
    	}
    	// Instantiate a ButtonAdapter class
    	GridView gridView;
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setGravity(Gravity.CENTER_HORIZONTAL);
        gridView.setAdapter(new ButtonAdapter(this, pickerJsog));
    	
    }
    
	@Override
	public void onClick(View v) {
		// handle clicks from button resources
		switch (v.getId()) {
			case R.id.backButton:
				finish();
				break;			
			case R.id.resetButton:
				MortalKombat.setUpData(false);
		    	pickerJsog = MortalKombat.listJsog;
		    	pickerJsog = PickElement.pickElementFallThrough(MortalKombat.listJsog, 0);
		    	setupHeader(pickerJsog);
		    	setupGridview();
				break;					
			case R.id.helpButton:
				i = new Intent(this, Help.class);
				startActivity(i);
				break;	
			// Any other id is read as an index into getSubMenues(pickerJsog), so grid buttons must
			// carry their position as id, distinct from the three button ids.
			default:
				pickerJsog = PickElement.pickElementFallThrough(pickerJsog, v.getId());
				// If there are no more submenus then display an expanded list of
				// what is in the last menu item
				if (PickElement.isLastMenu(pickerJsog)) {
					i = new Intent(this, ExpandableList.class);
					startActivity(i);
				} else {
					setupHeader(pickerJsog);
					setupGridview();
				}
				break;
			}
	}

	/**
	 * Appends the key of jsog's id-th sub-menu to jsogPath; id must be below the sub-menu count.
	 * jsog must be the object at the current path. Single-choice levels are skipped: if A holds
	 * only B, picking A leaves the path [A, B].
	 */
	public static JSONObject pickElementFallThrough(JSONObject jsog, int id) {
		List<String> keys = PickElement.getSubMenues(jsog);
		String key = keys.get(id);
		// add path 
		MortalKombat.jsogPath.add(key);
    	// Set up holding variable for the current JSON object we are displaying 
	    JSONObject listJsog = MortalKombat.listJsog;
	    for (String newkey : MortalKombat.jsogPath) {
	    	try {
	    		listJsog = listJsog.getJSONObject(newkey);
	    	} catch (JSONException e) {
	    		// Do nothing
	    		}
	    }
	    try {
	    	if (listJsog.has("Level") && (listJsog.getString("Level").length() > 0)) {
    			PickElement.lastTitle = listJsog.getString("Level");
    			// If Level is set but Prompt is missing, the title updates and the old prompt
    			// stays.
    			PickElement.lastPrompt = listJsog.getString("Prompt");
    		}
	    } catch (JSONException e) {
    		// Do nothing
    	}
	    keys = PickElement.getSubMenues(listJsog);
	    // A node with no sub-menus counts as last, so the recursion never indexes an empty list.
	    if (PickElement.isLastMenu(listJsog) || (keys.size() > 1)) {
	    	return listJsog;
	    } else {	    	
	    	return pickElementFallThrough(listJsog, 0);
	    }		
	}

	/**
	 * Pops one key, then keeps popping past single-choice levels to mirror fallThrough. With one
	 * key left it removes it and returns jsog unchanged. With none it does nothing.
	 */
	public static JSONObject pickElementFallBack(JSONObject jsog) {
    	if (MortalKombat.jsogPath.size() > 1) {
    		MortalKombat.jsogPath.remove(MortalKombat.jsogPath.size()-1);
    		// Set up holding variable for the current JSON object we are displaying 
    	    jsog = MortalKombat.listJsog;
    	    for (String newkey : MortalKombat.jsogPath) {
    	    	try {
    	    		jsog = jsog.getJSONObject(newkey);
    	    	} catch (JSONException e) {
    	    		// Do nothing
    	    		}
    	    }
    	    List<String> keys = PickElement.getSubMenues(jsog);
    	    if (keys.size() == 1) {
    	    	jsog = pickElementFallBack(jsog);
    	    }
    	} else if (MortalKombat.jsogPath.size() == 1) {
    		MortalKombat.jsogPath.remove(MortalKombat.jsogPath.size()-1);
    	} 
    	try {
    		if (jsog.has("Level") && (jsog.getString("Level").length() > 0)) {
    			PickElement.lastTitle = jsog.getString("Level");
    			PickElement.lastPrompt = jsog.getString("Prompt");
    		}
    	} catch (JSONException e) {
    		// Do nothing
    	} 	
		return jsog;
	}
	
	/**
	 * Only keys whose values are JSON objects count as menus; Level and Prompt strings are left
	 * out.
	 */
	public static List<String> getSubMenues(JSONObject results) {
		List<String> menuKeys = new ArrayList<String>();
		Object elem;
		String key;
		for (Iterator i = results.keys(); i.hasNext();) {
			key = (String) i.next();
			try {
				elem = results.get(key);
				if (elem instanceof JSONObject) {
					menuKeys.add(key);
			    }
			} catch (JSONException e) {
				// Will not happen
				}
		}		
		return menuKeys;
	}
	
	public static boolean hasSubMenues(JSONObject results) {
		List<String> menuKeys = PickElement.getSubMenues(results);
		if (menuKeys.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True when no child object has an object of its own. {A:{Moves:"x"}} is last, {A:{B:{}}} is
	 * not, and a node with no children is last.
	 */
	public static boolean isLastMenu(JSONObject results) {
		List<String> menuKeys = new ArrayList<String>();
		Object elem;
		Object elem2;
		for (String menuKey : PickElement.getSubMenues(results)){
			try {
				elem = results.get(menuKey);
				if (elem instanceof JSONObject) {
					JSONObject jsonElem = (JSONObject) elem;
					for (String keykey : PickElement.getSubMenues(jsonElem)) {
						elem2 = jsonElem.get(keykey);
						if (elem2 instanceof JSONObject) {
							// There might be some sublevels; collect the
							// keys that are JSON objects and if there are
							// none then we are at the last of the menu items
							menuKeys.add(keykey);
					    }
					}
			    }
			} catch (JSONException e) {
				// Will not happen
				}
					
		}		
		if (menuKeys.isEmpty()){
			return true;
		} else {
			return false;
		}
	}
	
}
