/*
 * Entry screen of the app, which also holds static state the other screens read: listJsog, the
 * parsed menu tree, and jsogPath, the keys walked into it, along with colour tables, the image
 * base URL and ad keys. setUpData must run before anything reads these. It parses menu.json from
 * the class path once, or again when reload is set, and always starts a new empty path. A tap on
 * the main layout calls setUpData, then opens PickElement or ExpandableList depending on whether
 * the first entry is already the last menu level.
 */
package com.brilatix.mortalkombat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen, and the menu data and settings that all screens share. A tap on the screen
 * opens the first level of the menu.
 */
public class MortalKombat extends Activity implements OnClickListener {

	private static final String TAG = "MortalKombat";
	// The bundled menu tree, a class path resource beside this class
	private static final String MENU_DATA = "menu.json";

	public static JSONObject listJsog;
	public static List<String> jsogPath;
	// Colours by slot: 0 title, 1 prompt and body, 2 to 5 the items in turn
	public static int[] bcolors = {0xFF8B0000, 0xFF000000, 0xFF1A237E, 0xFF1B5E20, 0xFFFFC107, 0xFFB0BEC5};
	/**
	 * Index for index with bcolors: slot i pairs bcolors[i] as background with tcolors[i] as text.
	 */
	public static int[] tcolors = {0xFFFFFFFF, 0xFFFFD54F, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000, 0xFF000000};
	public static String myPackage = "com.brilatix.mortalkombat";
	// Where the images that aren't bundled are fetched from; the system property mortalkombat.imageDir sets it
	public static String imageDir = System.getProperty("mortalkombat.imageDir", "http://images.example/mortalkombat/");
	public static boolean servingAds = true;
	public static String adWhirlKey = "mortalkombat-adwhirl";
	public static String dranedorKey = "mortalkombat";
	public static String mobFoxKey = "mortalkombat-mobfox";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full screen, no title bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before setContentView, which throws if the order is
		// reversed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		findViewById(R.id.mainLayout).setOnClickListener(this);
	}

	/**
	 * Starts an empty path, and reads the bundled menu data when asked to or when none is loaded
	 * yet.
	 */
	public static void setUpData(boolean reload) {
		if (reload || listJsog == null) {
			// The "\\A" delimiter matches only the start of input, so next() returns the whole
			// stream as one token.
			Scanner data = new Scanner(MortalKombat.class.getResourceAsStream(MENU_DATA), "UTF-8");
			try {
				listJsog = new JSONObject(data.useDelimiter("\\A").next());
			} catch (JSONException e) {
				// On unreadable JSON, listJsog keeps its previous value, which is null on a first
				// load.
				Log.e(TAG, "Menu data unreadable: " + e);
			} finally {
				data.close();
			}
		}
		// A new empty path is made even when the data is not reloaded, so every call restarts
		// navigation from the root.
		jsogPath = new ArrayList<String>();
	}

	@Override
	public void onClick(View v) {
		// Open the first level, as Reset does
		setUpData(false);
		// The first screen is chosen from the entry PickElement yields at index 0.
		JSONObject firstJsog = PickElement.pickElementFallThrough(listJsog, 0);
		if (!PickElement.isLastMenu(firstJsog)) {
			startActivity(new Intent(this, PickElement.class));
		} else {
			startActivity(new Intent(this, ExpandableList.class));
		}
	}
}
