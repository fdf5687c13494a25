/*
 * Fetches an ad from the ad server on a background task and shows it as HTML in this WebView,
 * fetching again on a timer while the window is visible. Both configured constructors read
 * settings, show loading text, set up the WebView and post the first run of getAdTask. setupTask
 * builds that task: setupAndGetAd fills a parameter map through the setup* methods, and
 * getDranedorAd sends it as a GET request, turns the JSON reply into _adContent and collects
 * beacon URLs. The result is posted to the UI thread, which loads the HTML, tells the listener and
 * calls the beacons. DranedorHandler drives the refresh cycle, window visibility starts and stops
 * it, and DranedorWebViewClient routes clicks by _destType. The demographic fields are static, so
 * every view in the process shares them.
 */
package com.dranedor.android;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad display view. Encapsulates the logic to interact with the ad server API and use the returned
 * data to display text and image ads and use the ad to launch the external or internal activity specified in the ad.
 * <p>
 * <b>Important:</b> Your application must have Internet permission in order to fetch ads. Open AndroidManifest.xml
 * as a text file and add the following line:
 * <p>
 * <pre>
 * &lt;uses-permission android:name="android.permission.INTERNET" /&gt;
 * </pre>
 * <p>
 * You may react to ad events, such as when ads are loaded, by registering
 * your own DranedorAdListener.
 *
 * @see DranedorAdListener
 */
public class DranedorAdView extends WebView implements DranedorAdListener {

	// The ad API server; the system property dranedor.api.url points it elsewhere
	private static final String API_URL_PROPERTY = "dranedor.api.url";
	private static final String API_PROD_URL = "https://adserver.example/ad/";
	private static final String API_TEST_URL = "https://test.adserver.example/ad/";
	/**
	 * Chooses between the base URL that a system property can override and the fixed test URL in
	 * getDranedorAd; as a constant true, the test URL branch is never taken.
	 */
	private static final boolean PRODUCTION_API = true;
	private static final boolean TEST_IP = false;
	/**
	 * Floor in milliseconds for _refreshTime in both configured constructors, and the XML default:
	 * a configured 5000 becomes 20000, so refreshes come at most every 20 seconds.
	 */
	private static final int MIN_REFRESH_TIME = 20000;
	/**
	 * Connect timeout of 10 s and read timeout of 30 s, shared by the ad request and every beacon
	 * request.
	 */
	private static final int API_CONNECTION_TIMEOUT = 1000 * 10;
	private static final int API_READ_TIMEOUT = 1000 * 30;
	private static final String API_METHOD_TYPE = "GET";
	private static final char QUERY_STRING_START = '?';
	private static final char AMPERSAND = '&';
	/**
	 * Splits a clicked media link: the text before the first '#' is the media URL, the next
	 * segment is passed on as afterMediaUrl.
	 */
	private static final String URL_SEPARATOR = "#";
	private static final String SDK_VERSION = "AdServer/Android/1.1.1";
	private static final String TAG = DranedorAdView.class.getSimpleName();
	private static final String ENCODING = "utf-8";
	private static final String MIME_TYPE = "text/html";
	/**
	 * Query parameter key under which the device user agent is sent, giving "h.user-agent".
	 */
	private static final String USER_AGENT_HEAD_NAME = "h." + "user-agent";
	
	// API JSON parsing constants 
	private static final String BEACON_TYPE = "metadata"; // metadata
	/**
	 * The parser expects a reply shaped as format, destination{type,url}, components{text{content}
	 * or image{url}, beacons{numBeacons, beacon1..beaconN}}, plus error when no ad is given.
	 */
	private static final String JSON_FORMAT = "format";
	private static final String JSON_FORMAT_TEXT = "text";
	private static final String JSON_FORMAT_BANNER = "banner";
	private static final String JSON_FORMAT_MPU = "iab300x250";
	private static final String JSON_DESTINATION = "destination";
	private static final String JSON_URL = "url";
	private static final String JSON_TYPE = "type";
	private static final String JSON_TYPE_VIDEO = "video";
	private static final String JSON_TYPE_AUDIO = "audio";
	private static final String JSON_TYPE_CALL = "call";
	private static final String JSON_TYPE_EXTERNAL_URL = "external_url";
	private static final String JSON_TYPE_URL = "url";
	/**
	 * For this type and external_url, onPostExecute removes the custom WebViewClient so links get
	 * the WebView's default handling.
	 */
	private static final String JSON_TYPE_MARKET = "android";

	
	/**
	 * getJSONObject and getString throw JSONException on a missing key, so any absent required key
	 * sends parsing straight to the catch block.
	 */
	private static final String JSON_COMPONENTS = "components";
	private static final String JSON_CONTENT = "content";
	private static final String JSON_IMAGE = "image";
	private static final String JSON_ERROR = "error";
	private static final String JSON_BEACONS = "beacons";
	private static final String JSON_BEACON = "beacon";
	private static final String JSON_NUM_BEACONS = "numBeacons";
	
	// Mapkeys
	public static final String MAP_KEY_SLOT_ID = "dranedor_adslot_id";
	/**
	 * With MAP_KEY_SLOT_ID, these keys are read by the map constructor; all values are strings,
	 * and booleans and numbers are parsed from them there.
	 */
	public static final String MAP_KEY_BACKGROUND_COLOUR = "background_colour";
	public static final String MAP_KEY_TEXT_COLOUR = "text_colour";
	public static final String MAP_KEY_AD_TEXT = "ad_text";
	public static final String MAP_KEY_REFRESH_AD = "refresh_ad";
	public static final String MAP_KEY_REFRESH_TIME = "refresh_time";
	public static final String MAP_KEY_AD_WIDTH = "ad_width";
	public static final String MAP_KEY_AD_HEIGHT = "ad_height";
	public static final String MAP_KEY_LANGUAGE = "language";
	public static final String MAP_KEY_TEST_MODE = "test_mode";
	public static final String MAP_KEY_ALLOW_LOCATION = "allow_location";
	public static final String MAP_KEY_LOADING_TEXT = "loading_text";
	public static final String MAP_KEY_SHOW_PROGRESS = "show_progress_dialog";
	public static final String MAP_KEY_PROGRESS_TITLE = "progress_title";
	public static final String MAP_KEY_PROGRESS_TEXT = "progress_text";
	
	// HTML formating for ads
	private String _divTagOpen = "<div align=\"center\" style=\"color:%s\">";
	/**
	 * Used when the text colour is exactly "#000000", and always for image ads.
	 */
	private static final String DIV_TAG_NO_STYLE = "<div align=\"center\">";
	private static final String DIV_TAG_CLOSE = "</div>";
	/**
	 * The first %s takes the HTML-escaped destination URL, the second the link colour.
	 */
	private static final String A_TAG_OPEN = "<a href=\"%s\" style=\"color:%s\">";
	private static final String A_TAG_OPEN_NO_STYLE = "<a href=\"%s\">";
	private static final String A_TAG_CLOSE = "</a>";
	private static final String IMG_TAG = "<img border=\"0\" src=\"%s\" alt=\"adserver ad\"/>";
	private static final String WHITE = "#FFFFFF";
	private static final String BLACK = "#000000";
	
	/**
	 * Replaces the WebView's user agent string when that string contains "Dev Phone".
	 */
	private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 1.5; en-us; T-Mobile G1 Build/CRB43) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1";
	
	/**
	 * Holds the styled attributes only during the XML constructor; it is recycled after the last
	 * read and must not be used afterwards.
	 */
	private TypedArray _config;
    private String _androidDeviceId;
	private String _adSpaceId;
	/**
	 * Set through setTagList and joined into "p.tags" by setupTags on each request.
	 */
	private ArrayList<String> tagList;
	private String _bgColour;
	private String _textColour;
	private String _adText;
	private String _adFormat;
	/**
	 * In the map constructor this stays false unless MAP_KEY_REFRESH_AD is given, so that view
	 * never refreshes; the XML constructor defaults it to true.
	 */
	private boolean _refreshAd;
	/**
	 * Milliseconds between refreshes; in the map constructor it starts at 0 when no value is given
	 * and is then raised to MIN_REFRESH_TIME.
	 */
	private int _refreshTime;
	private int _width;
	private int _height;
	private String _language;
	/**
	 * HTML of the latest ad. getDranedorAd sets it to null at the start of each request, and null
	 * means no ad, so the UI runnable hides the view.
	 */
	private String _adContent;
	private String _userAgent;
	/**
	 * Destination type from the latest reply, compared in lower case. It decides click handling in
	 * DranedorWebViewClient and which client onPostExecute installs.
	 */
	private String _destType;
	private boolean _testMode = false;
	private boolean _allowLocation = true;
	/**
	 * Non-null while GPS updates are registered. setupLocation creates it once, and stopLocation
	 * unregisters it and sets it to null so the next request registers again.
	 */
	private LocationListener locationListener;
	
	// Loading text
	private String loadingText;
	
	// Threading support
	private DranedorHandler dranedorHandler;

	// Type of media player being launched
	private final String MEDIA_PLAYER = "MEDIA_PLAYER";

	/**
	 * Constructor without configuration; no ad is requested.
	 * @param context
	 */
	public DranedorAdView(Context context) {
		// Only the WebView is built here: dranedorHandler stays null, so startRefresh and
		// stopRefresh do nothing and no ad is ever fetched.
		super(context);
	}

	/**
	 * Constructor for dranedor using XML layout
	 * @param context
	 * @param attrs
	 */
	public DranedorAdView(Context context, AttributeSet attrs) {
		// Reads every attribute before _config is recycled, shows the loading text, and posts the
		// first ad request.
		super(context, attrs);
		
		// Initialise handler
		dranedorHandler = new DranedorHandler();
		
        // Obtain config values from XML
		_config = context.obtainStyledAttributes(attrs, R.styleable.DranedorAdView);

		// Get Device Id
		_androidDeviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// The slot id has no default; without it no request is started, and the view only shows
		// the loading text.
		_adSpaceId = _config.getString(R.styleable.DranedorAdView_dranedor_adslot_id);
		_bgColour = _config.getString(R.styleable.DranedorAdView_background_colour);
		_textColour = _config.getString(R.styleable.DranedorAdView_text_colour);
		_adText = _config.getString(R.styleable.DranedorAdView_ad_text);
		_refreshAd = _config.getBoolean(R.styleable.DranedorAdView_refresh_ad, true);
		_refreshTime = _config.getInt(R.styleable.DranedorAdView_refresh_time, MIN_REFRESH_TIME);
		_testMode = _config.getBoolean(R.styleable.DranedorAdView_test_mode, false);
		_allowLocation = _config.getBoolean(R.styleable.DranedorAdView_allow_location, true);
		// Clamps a too-short interval, for example refresh_time="5000" becomes 20000.
		if (_refreshTime < MIN_REFRESH_TIME) {
			_refreshTime = MIN_REFRESH_TIME;
		}
		// Defaults of 300 by 50 apply when the layout gives no size.
		_width = _config.getInt(R.styleable.DranedorAdView_ad_width, 300);
		_height = _config.getInt(R.styleable.DranedorAdView_ad_height, 50);
		_language = _config.getString(R.styleable.DranedorAdView_language);

		// A non-empty colour other than exactly "#000000" is formatted into the div style,
		// "#000000" gives the unstyled div, and a null or empty colour gives white text.
		if ((_textColour != null) && !("".equals(_textColour))) {
			if (!(_textColour.equals(BLACK))){
				_divTagOpen = String.format(_divTagOpen, _textColour);
			} else {
				_divTagOpen = DIV_TAG_NO_STYLE;
			}
		} else {
			_divTagOpen = String.format(_divTagOpen, WHITE); // Default is white text
		}

		// Get loading text to show while we load the ad
		if (_config.getString(R.styleable.DranedorAdView_loading_text) != null) {
			loadingText = _config.getString(R.styleable.DranedorAdView_loading_text);
		} else {
			loadingText = "Loading..."; // Default text
		}
		// Releases the TypedArray; every value needed later has already been copied into fields.
		_config.recycle();
		
		// Set background colour
		if ((_bgColour != null) && !("".equals(_bgColour))) {			
			// Color.parseColor throws IllegalArgumentException on a string it cannot parse, which
			// fails the constructor.
			setBackgroundColor(Color.parseColor(_bgColour));
		} else {
			// Default to no background
			setBackgroundColor(Color.argb(0, 0, 0, 0)); 
		}
		
		// Load loading text
        loadData(_divTagOpen + loadingText + DIV_TAG_CLOSE, MIME_TYPE, ENCODING);

        // Setup WebView Settings
		WebSettings s = getSettings();
		s.setJavaScriptEnabled(true);
		s.setJavaScriptCanOpenWindowsAutomatically(true);
		s.setPluginsEnabled(true);
		s.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// This value is sent as "h.user-agent"; setupUserAgent aborts the request when it is null
		// or empty.
		_userAgent = s.getUserAgentString();
		// if is developer phone alter user agent
		if ((_userAgent != null) && _userAgent.contains("Dev Phone")) {
			_userAgent = DEFAULT_USER_AGENT;
		}
		
		// Begin getting ad if identifiers aren't null
		if (_androidDeviceId != null && _adSpaceId != null) {
			// Clear cache
			clearCache(true);
			// Remove any potentially pending handler calls
			dranedorHandler.removeMessages(0);
			// An AsyncTask can run only once, so a fresh task must be built before every execute.
			setupTask();
			// Start once the code creating this view has returned, so the first request carries what it sets;
			// on a handler of its own, as the refresh cycle's removeMessages(0) drops dranedorHandler's posts
			new Handler().post(new Runnable() {
				public void run() {
					getAdTask.execute();
				}
			});
		}
	}

	/**
	 * Constructor for dranedor when setting programmatically
	 * @param context
	 * @param dranedorParams
	 */
	public DranedorAdView(Context context, HashMap<String, String> dranedorParams) {
		// All configuration sits inside the null check, so a null map gives a bare WebView with no
		// settings, no loading text and no request.
		super(context);

		// Initialise handler
		dranedorHandler = new DranedorHandler();
		
		// Get Device Id
		_androidDeviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

		if (dranedorParams != null) {
			_adSpaceId = dranedorParams.get(MAP_KEY_SLOT_ID);
			_bgColour = dranedorParams.get(MAP_KEY_BACKGROUND_COLOUR);
			_textColour = dranedorParams.get(MAP_KEY_TEXT_COLOUR);
			_adText =  dranedorParams.get(MAP_KEY_AD_TEXT);

			if(dranedorParams.get(MAP_KEY_REFRESH_AD) != null) {
				// Boolean.valueOf gives true only for "true" in any case; any other string turns
				// refreshing off.
				_refreshAd = Boolean.valueOf(dranedorParams.get(MAP_KEY_REFRESH_AD));
			}
			if(dranedorParams.get(MAP_KEY_REFRESH_TIME) != null) {
				// Integer.valueOf throws NumberFormatException on non-numeric text, which fails
				// the constructor.
				_refreshTime = Integer.valueOf(dranedorParams.get(MAP_KEY_REFRESH_TIME));
			}
			// Also covers a missing refresh time: the field's 0 becomes 20000.
			if (_refreshTime < MIN_REFRESH_TIME) {
				_refreshTime = MIN_REFRESH_TIME;
			}
			if(dranedorParams.get(MAP_KEY_AD_WIDTH) != null) {
				_width = Integer.valueOf(dranedorParams.get(MAP_KEY_AD_WIDTH));
			}
			if(dranedorParams.get(MAP_KEY_AD_HEIGHT) != null) {
				_height = Integer.valueOf(dranedorParams.get(MAP_KEY_AD_HEIGHT));
			}
			if (dranedorParams.get(MAP_KEY_LANGUAGE) != null) {
				_language = dranedorParams.get(MAP_KEY_LANGUAGE);
			}
			if (dranedorParams.get(MAP_KEY_TEST_MODE) != null) {
				_testMode = Boolean.valueOf(dranedorParams.get(MAP_KEY_TEST_MODE));
			}
			if (dranedorParams.get(MAP_KEY_ALLOW_LOCATION) != null) {
				_allowLocation = Boolean.valueOf(dranedorParams.get(MAP_KEY_ALLOW_LOCATION));
			}

			if ((_textColour != null) && !("".equals(_textColour))) {
				if (!(_textColour.equals(BLACK))){
					_divTagOpen = String.format(_divTagOpen, _textColour);
				} else {
					_divTagOpen = DIV_TAG_NO_STYLE;
				}
			} else {
				_divTagOpen = String.format(_divTagOpen, WHITE); // Default is white text
			}

			// Get loading text to show while we load the ad
			if (dranedorParams.get(MAP_KEY_LOADING_TEXT) != null) {
				loadingText = dranedorParams.get(MAP_KEY_LOADING_TEXT);
			} else {
				loadingText = "Loading..."; // Default text
			}
	
			// Set background colour
			if ((_bgColour != null) && !("".equals(_bgColour))) {			
				setBackgroundColor(Color.parseColor(_bgColour));
			} else {
				// Default to no background
				setBackgroundColor(Color.argb(0, 0, 0, 0)); 
			}
			
			// Load loading text
	        loadData(_divTagOpen + loadingText + DIV_TAG_CLOSE, MIME_TYPE, ENCODING);
	
	        // Setup WebView Settings
			WebSettings s = getSettings();
			s.setJavaScriptEnabled(true);
			s.setJavaScriptCanOpenWindowsAutomatically(true);
			s.setPluginsEnabled(true);
			s.setRenderPriority(WebSettings.RenderPriority.HIGH);
			_userAgent = s.getUserAgentString();
			// if is developer phone alter user agent
			if ((_userAgent != null) && _userAgent.contains("Dev Phone")) {
				_userAgent = DEFAULT_USER_AGENT;
			}
	
			// Begin getting ad if identifiers aren't null
			if (_androidDeviceId != null && _adSpaceId != null) {
				// Clear cache
				clearCache(true);
				// Remove any potentially pending handler calls
				dranedorHandler.removeMessages(0);
				setupTask();
				// Start once the code creating this view has returned, so the first request carries what it sets;
				// on a handler of its own, as the refresh cycle's removeMessages(0) drops dranedorHandler's posts
				new Handler().post(new Runnable() {
					public void run() {
						getAdTask.execute();
					}
				});
			}
		}
	}

	/**
	 * Handler to handle refresh cycle.
	 */
	private class DranedorHandler extends Handler {
		/**
		 * Queues the next tick before anything else, so the cycle keeps going even when a fetch is
		 * still running. A new task starts only when the previous one has finished or its
		 * reference has been cleared. With 20000 ms a fetch starts every 20 s, and a tick that
		 * comes while one is running is skipped.
		 */
		@Override
		public void handleMessage(Message msg) {
			startRefresh();
			if (_refreshAd && (getAdTask == null || getAdTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
				setupTask();
				getAdTask.execute();
			}
		}

		/**
		 * Removing pending what-0 messages first leaves one refresh queued at most. When
		 * _refreshAd is false nothing is queued, so startRefresh does nothing.
		 */
		public void sleep(long delayMillis) {
			if (_refreshAd) {
				removeMessages(0);
				sendMessageDelayed(obtainMessage(0), delayMillis);
			}
		}
	}
	
	/**
	 * Starts refresh cycle. 
	 */
	private void startRefresh() {
		// The first tick comes after a full _refreshTime; the initial ad comes from the
		// constructor's post, not from here.
		if (dranedorHandler != null) {
			dranedorHandler.sleep(_refreshTime);
		}
	}
	
	/**
	 * Stops the refresh cycle.
	 */
	private void stopRefresh() {
		// Removes the queued tick, so no new task starts until startRefresh runs again.
		if (dranedorHandler != null) {
			dranedorHandler.removeMessages(0);
		}
	}
	
	/**
	 * Calls all the beacons in beaconsList
	 * 
	 */
	private void callBeacons(final List<String> beaconList) {
		// A null or empty list only logs. When a beacon task is still running, this list is
		// dropped and not queued.
		if (beaconList != null && !beaconList.isEmpty()) {
			if (beaconsTask == null || beaconsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				// Make beacon call
				beaconsTask = new AsyncTask<Void, Void, Void>(){

					@Override
					protected Void doInBackground(Void... params) {
						// URLs are called one after another; each has its own try, so one failure
						// does not stop the rest.
						for (String beacon : beaconList) {
							HttpURLConnection beaconConnection = null;
							boolean beaconsSuccess = false; // Assume false...
							try {
								// A malformed beacon URL throws MalformedURLException, an
								// IOException, so it is logged by the catch below.
								beaconConnection = (HttpURLConnection) new URL(beacon).openConnection();
								beaconConnection.setConnectTimeout(API_CONNECTION_TIMEOUT);
								beaconConnection.setReadTimeout(API_READ_TIMEOUT);
								beaconConnection.setAllowUserInteraction(false);
								beaconConnection.setRequestMethod(API_METHOD_TYPE);
								beaconConnection.setDoInput(true);
								beaconConnection.setDoOutput(false);
								beaconConnection.setUseCaches(false);
								// Redirects are not followed, so a 3xx reply counts as a failed
								// call and is logged.
								beaconConnection.setInstanceFollowRedirects(false);
								if (beaconConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
									beaconsSuccess = true;
								}
								
								if (!beaconsSuccess) {
									Log.e(TAG, "<!-- Could not call beacon " + beacon + "-->");
								}
							} catch (java.io.IOException e) {
								Log.e(TAG, "<!-- Could not call beacon, exception caught: " + e.getClass().getName() + ": " + e.getMessage() + " -->");
							} finally {
								// Disconnect from the URL
								if (beaconConnection != null) {
									beaconConnection.disconnect();
								}
							}

						}
						return null;
					}
					
					// Clears the reference on the UI thread so the next callBeacons can start a
					// new task.
					@Override
					protected void onPostExecute(Void result) {
						// Beacon task now completed, release reference
						beaconsTask = null;
					}
				};
				beaconsTask.execute();
			}
		} else {
			Log.e(TAG, "<!-- Could not call beacon, none found. -->");
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		// Hiding the window in either way stops both the refresh timer and the GPS updates.
		if (View.GONE == visibility) {
			stopRefresh();
			stopLocation();
		} else if (View.INVISIBLE == visibility){
			stopRefresh();
			stopLocation();
		} else if (visibility == View.VISIBLE) {
			// Only the timer restarts here; GPS updates come back when the next request calls
			// setupLocation.
			startRefresh();	
		}
	}
	
	/**
	 * WebViewClient specifying how links inside of page should be handled
	 *
	 */
	private class DranedorWebViewClient extends WebViewClient {
		/**
		 * Checked in order: a '#' media link, a "tel:" link with call type, a link with url type
		 * opened in a dialog, and anything else loaded in this view.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// If it is a media url, grab the media url and after media ad url
			if ((url != null) && url.contains(URL_SEPARATOR)) {
				// With limit -1 trailing empty parts are kept, so a URL that contains '#' always
				// gives at least two parts; "a#b#c" gives mediaUrl "a", afterMediaUrl "b", and "c"
				// is ignored.
				String[] urls = url.split(URL_SEPARATOR, -1);
				String mediaUrl = urls[0];
				String afterMediaUrl = urls[1];
				
				Context context = view.getContext();
				
	            // Media player
				if (JSON_TYPE_VIDEO.equals(_destType.toLowerCase())) {

					// Launch video player
					Intent adActivityIntent = new Intent(context, AdActivity.class);
					// AdActivity receives both URLs, the media kind and the start type as string
					// extras.
					adActivityIntent.putExtra("afterMediaUrl", afterMediaUrl);
					adActivityIntent.putExtra("mediaUrl", mediaUrl);
					adActivityIntent.putExtra("mediaType", "video");
					adActivityIntent.putExtra("activityStartType", MEDIA_PLAYER);
					try {
						context.startActivity(adActivityIntent);
					} catch (ActivityNotFoundException e) {
						// AdActivity not available, hand the video to the default player
						Intent vidIntent = new Intent(Intent.ACTION_VIEW);  
				        vidIntent.setDataAndType(Uri.parse(mediaUrl), "video/*");
				        try {
				        	context.startActivity(vidIntent);
				        } catch (ActivityNotFoundException ex) {
				            Log.e("Error starting video", ex.getMessage());
				        }
				        mediaUrl = "";
					}
					// Returning true stops the ad view from loading the media URL itself.
					return true;
				} else if (JSON_TYPE_AUDIO.equals(_destType.toLowerCase())) {

					// Launch audio player
					Intent adActivityIntent = new Intent(context, AdActivity.class);
					adActivityIntent.putExtra("afterMediaUrl", afterMediaUrl);
					adActivityIntent.putExtra("mediaUrl", mediaUrl);
					adActivityIntent.putExtra("mediaType", "audio");
					adActivityIntent.putExtra("activityStartType", MEDIA_PLAYER);
					try {
						context.startActivity(adActivityIntent);
					} catch (ActivityNotFoundException e) {
						// AdActivity not available, hand the audio to the default player
				        Intent audIntent = new Intent();  
				        audIntent.setAction(android.content.Intent.ACTION_VIEW);     
				        audIntent.setDataAndType(Uri.parse(mediaUrl), "audio/*");  
				        try {
				        	context.startActivity(audIntent);
				        } catch (ActivityNotFoundException ex) {
				            Log.e("Error starting audio", ex.getMessage());
				        }
					}
					mediaUrl = "";
					return true;
				}
			} else if ((url != null) && (url.startsWith("tel:")) && JSON_TYPE_CALL.equals(_destType.toLowerCase())){
				// Phone call
				view.getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				// ACTION_DIAL opens the dialer with the number filled in, without placing the
				// call.
				return true;
			} else {
				// Url clicked is valid
				if (url != null) {
		            // URL
					if (_destType != null && JSON_TYPE_URL.equals(_destType.toLowerCase())) {
						// Open the url in a full screen WebView dialog
						WebView navigateView = new WebView(view.getContext());
						navigateView.setInitialScale(1);
						// Setup WebView Settings
						WebSettings s = navigateView.getSettings();
						s.setJavaScriptEnabled(true);
						s.setJavaScriptCanOpenWindowsAutomatically(true);
						s.setPluginsEnabled(true);
						s.setBuiltInZoomControls(true);
						// Setup client
						navigateView.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								// Links clicked inside the dialog load in the dialog's own
								// WebView, not in the ad view.
								view.loadUrl(url);
								return true;
							}
						});
						// Load url
						navigateView.loadUrl(url);

						// Pop up full screen dialog view
						Dialog d = new Dialog(view.getContext(),
							android.R.style.Theme_Translucent_NoTitleBar);
						// Setup layout params
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						// The dialog holds the page at full size over a translucent theme without
						// a title bar.
						d.addContentView(navigateView, params);
						// Show dialog
						d.show();
						return true;
					} else {
						// For other destination types the ad view itself navigates to the link,
						// and the ad stays replaced until the next refresh loads new HTML.
						view.loadUrl(url);
					}
				}
			}
			// Also reached by a '#' link whose type is neither video nor audio, so the WebView
			// then loads that URL itself.
			return false;
		}
	}
	
	/**
	 * Thrown when a required ad parameter is missing and the
	 * ad request should be aborted.
	 */
	private static final class SetupException extends Exception {
		private static final long serialVersionUID = 1L;

		public SetupException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Runs on the task's background thread. Only setupUserId and setupUserAgent throw, before any
	 * network call, so a failure leaves _adContent holding the previous ad and the posted runnable
	 * hides the view.
	 */
	public void setupAndGetAd(List<String> beaconsList) throws SetupException {
		// setupTask always passes a new list, so only outside callers can reach this.
		if (beaconsList == null) {
			throw new SetupException("You must pass in a list to receive beacon URLs");
		}
		// Ad request parameters
		Map<String, String> dranedorParams = new HashMap<String, String>();
		
		// Setup each parameter from DranedorAdview
		// If any throw a SetupException, the submission of the request should be aborted.
		setupUserId(dranedorParams);
		// Each setup call puts keys into the same map; HashMap does not keep insertion order, so
		// the query string order differs from this call order.
		setupUserAgent(dranedorParams);
		setupIpAddress(dranedorParams);
		setupNetworkInfo(dranedorParams);
		setupGender(dranedorParams);
		setupDOB(dranedorParams);
		setupAge(dranedorParams);
		setupAgeRange(dranedorParams);
		setupLanguage(dranedorParams);
		setupTags(dranedorParams);
		setupAdSize(dranedorParams);
		setupTest(dranedorParams);
		setupLocation(dranedorParams);
		setupStatic(dranedorParams);
		
		// Make call, passing in beaconsList so it gets populated
		// with beacons.
		getDranedorAd(_adSpaceId, dranedorParams, beaconsList);
	}
	
	/**
	 * Gets ad from the ad server. List beaconsList will be filled with the
	 * urls of the beacons found in the JSON response.
	 * 
	 * @param adSpaceID
	 * @param paramsMap
	 * @param beaconsList
	 */
	private void getDranedorAd(String adSpaceID, Map<String, String> paramsMap, List<String> beaconsList) {
		
		// No ad until this response gives one
		_adContent = null;

		// Build URL
		StringBuilder urlSb = new StringBuilder();
		// The URL is the base, then the ad space id, then '?', then the pairs. For example id
		// "123" with {"u.lang":"en","s.test":"1"} gives base + "123?u.lang=en&s.test=1", in
		// HashMap iteration order.
		urlSb.append(PRODUCTION_API ? System.getProperty(API_URL_PROPERTY, API_PROD_URL) : API_TEST_URL);
        urlSb.append(adSpaceID);
        urlSb.append(QUERY_STRING_START); // Start of query string
		// True until the first pair is written; every later pair gets an '&' before it.
		boolean firstPairAdded = true; // First key value pair?
		for (Iterator<?> iter = paramsMap.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
			final String key = entry.getKey();
			final String value = entry.getValue();
			if (firstPairAdded) {
				firstPairAdded = false;
			} else {
				urlSb.append(AMPERSAND); // Separator for pairs
			}
			// Keys are fixed constants and go in unencoded. Values are form-encoded: "Mozilla/5.0
			// (Linux" becomes "Mozilla%2F5.0+%28Linux", while "-33.8" is unchanged.
			urlSb.append(key).append('=');
			// URL-encode everything after the '=' even if it is already encoded
			try {
				// A value that cannot be encoded, a null one for instance, is logged, and the key
				// and '=' stay with no value.
				urlSb.append(URLEncoder.encode(value, ENCODING));
			} catch (Exception e) {
				Log.e(TAG, "<!-- No ad available, exception caught: " + e.getClass().getName() + ": " + e.getMessage() + " -->");
				continue;
			}
		}
		
		// Convert URL to string
		String adReqStr = urlSb.toString();

		Log.d(TAG, "Ad request : " + adReqStr);

		// Ad server response
        HttpURLConnection connection = null;
        InputStream response = null;
		try {
			// A plain GET with no caching and no redirect following; timeouts come from the shared
			// constants.
			connection = (HttpURLConnection) new URL(adReqStr).openConnection();
			connection.setConnectTimeout(API_CONNECTION_TIMEOUT);
			connection.setReadTimeout(API_READ_TIMEOUT);
			connection.setAllowUserInteraction(false);
			connection.setRequestMethod(API_METHOD_TYPE);
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(false);
			// Any status other than 200 counts as no ad and goes to the failure path.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				response = connection.getInputStream();

				String draneDorRespStr = convertStreamToString(response);

				// At this point we have the ad
				Log.d(TAG, "Full adserver response: " + draneDorRespStr);
				
				// Attempt to parse JSON
				JSONObject jObj = null;
				try {
					// A reply missing format, destination, its type or url, or components throws
					// here, which also skips the beacon parsing.
					jObj = new JSONObject(draneDorRespStr);
					_adFormat = jObj.getString(JSON_FORMAT);
					JSONObject destDetails = jObj.getJSONObject(JSON_DESTINATION);
					_destType = destDetails.getString(JSON_TYPE);
					String destUrl = destDetails.getString(JSON_URL);
					JSONObject jsonComponents = jObj.getJSONObject(JSON_COMPONENTS);
					
					if (JSON_FORMAT_TEXT.equals(_adFormat)) {
						// Text ad
						JSONObject jsonText = null;
						if (null != jsonComponents) {
							jsonText = jsonComponents.getJSONObject(JSON_FORMAT_TEXT);
						}
						
						String adText = null;
						if (null != jsonText) {
							adText = jsonText.getString(JSON_CONTENT);
						}
							
						// Sets text for ad
						if (adText != null && destUrl != null) {
				            StringBuilder sbAdContent = new StringBuilder(_divTagOpen);
				            if (_adText != null) {
				            	sbAdContent.append(_adText);
				            }
				            // When the text colour is "#000000" the div has no style, but the link
				            // is still given that colour.
				            sbAdContent.append(String.format(A_TAG_OPEN, TextUtils.htmlEncode(destUrl), TextUtils.isEmpty(_textColour) ? WHITE : _textColour))
					            .append(TextUtils.htmlEncode(adText))
					            .append(A_TAG_CLOSE)
					            .append(DIV_TAG_CLOSE);
				            _adContent = sbAdContent.toString();
						}
						
					} else if (JSON_FORMAT_BANNER.equals(_adFormat) || JSON_FORMAT_MPU.equals(_adFormat)) {
						// Banner ad
						JSONObject jsonImage = null;
						if (null != jsonComponents) {
							jsonImage = jsonComponents.getJSONObject(JSON_IMAGE);
						}
						String adImageUrl = null;
						if (null != jsonImage) {
							adImageUrl = jsonImage.getString(JSON_URL);
						}
						
						// Sets image for ad
						if (adImageUrl != null && destUrl != null) {
				            // Image ads ignore the text colour and _adText; the destination and
				            // image URLs are both HTML-escaped. Any format other than text, banner
				            // or iab300x250 leaves _adContent null.
				            StringBuilder sbAdContent = new StringBuilder(DIV_TAG_NO_STYLE);
				            
				            // Image, add it in
				            sbAdContent.append(String.format(A_TAG_OPEN_NO_STYLE, TextUtils.htmlEncode(destUrl)))
				            	// Value is where the image is stored
						        .append(String.format(IMG_TAG, TextUtils.htmlEncode(adImageUrl)))
						        .append(A_TAG_CLOSE)
				            	.append(DIV_TAG_CLOSE);
				            _adContent = sbAdContent.toString();
						}
					}
					
					// Navigate through beacons JSON object
					String numBeaconsStr = null;
					// -1 stands for no beacons object, so the loop below runs zero times.
					int numBeacons = -1;
					JSONObject jsonComponentsBeacons = null;
					if (null != jsonComponents) {
						jsonComponentsBeacons = jsonComponents.getJSONObject(JSON_BEACONS);
					}
					if (null != jsonComponentsBeacons) {
						numBeaconsStr = jsonComponentsBeacons.getString(JSON_NUM_BEACONS);
						numBeacons = Integer.valueOf(numBeaconsStr);
					} else {
						Log.d(TAG, "Beacons null");
					}
					
					// Iterate through beacons if there are any
					for (int num = 1; num <= numBeacons; num++) {
						String currentBeacon = jsonComponentsBeacons.getString(JSON_BEACON + String.valueOf(num));
						beaconsList.add(currentBeacon);
					}
					
					// If there was no ad, parse the error
					if (_adContent == null) {
						// The error key is read only when no ad was built. If it is missing, the
						// throw reaches the catch, which reports the failure, so it is reported
						// once on either path.
						String dranedorError = jObj.getString(JSON_ERROR);
						// No ad available, ad server error returned.
						callAdFailed(); // inform observers no ad found
						Log.e(TAG, "<!-- No ad available, AdServer error: " + dranedorError + "-->");
					}
					
				} catch (JSONException e) {
					// JSON exception
					Log.e(TAG, "JSONException: " + e);
					// An ad already built, for example before a beacon key was found missing,
					// still counts as a success, and the listener is not told of a failure.
					if (_adContent == null) {
						callAdFailed(); // inform observers no ad found
					}
				}
            } else {
            	// No ad available, HTTP error
            	callAdFailed(); // inform observers no ad found
            	Log.e(TAG, "<!-- No ad available, HTTP response code: " + connection.getResponseCode() + " -->");
            }
		} catch (java.io.IOException e) {
        	// No ad available, Exception
        	callAdFailed(); // inform observers no ad found
        	// Covers connect and read timeouts and a malformed request URL; all are reported as no
        	// ad.
        	Log.e(TAG, "<!-- No ad available, exception caught: " + e.getClass().getName() + ": " + e.getMessage() + " -->");
		} finally {				
			// Close response stream after usage
			if (response != null) {
				// The stream and the connection are released in finally on every path: success,
				// HTTP error, parse error or IOException.
				try {
					response.close();
				} catch (java.io.IOException e) {
					Log.e(TAG, "IOException: " + e);
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		
	}

	/**
	 * Converts an InputStream to a string representation
	 */
    private String convertStreamToString(InputStream is) {
    	// The caller owns the stream and closes it; this only reads it in 8 KB chunks until read
    	// returns -1.
    	final int BUFFER_SIZE = 8192;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte buffer[] = new byte[BUFFER_SIZE];
		int count;
		try {
			while ((count = is.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} catch (java.io.IOException e) {
			Log.d(TAG, "Error reading stream: " + e);
		}
		
		// Bytes are decoded with the platform default charset. After a read error the text read so
		// far is returned and usually fails JSON parsing.
		return out.toString();
	}
    
    /**
     * Task that sets up and fetches the ad
     */
	private AsyncTask<Void, Void, Void> getAdTask = null;
	
	/**
	 * Replaces getAdTask with a new task that has not started; the caller must then call execute
	 * on the UI thread. handleMessage checks the old task's status before calling this.
	 */
	public void setupTask() {
        getAdTask = new AsyncTask<Void, Void, Void>(){
        		
            @Override
            protected Void doInBackground(Void... params) {
            	// Setup and get ad here, off the UI thread
	            final List<String> listBeacons = new ArrayList<String>();
	            // getDranedorAd fills the beacon list on the background thread; the UI runnable
	            // reads it only after this post, when filling is done.
	            String setupError = null;
	            try {
	            	setupAndGetAd(listBeacons);
	            } catch (SetupException e) {
	            	setupError = e.getMessage();
	            }
	            final String failedSetup = setupError;
            	// View changes and the listener callback must run on the UI thread, so the result
            	// is posted through the handler created there.
            	dranedorHandler.post(new Runnable(){
					@Override
					public void run() {
		            	// A view hidden after an earlier failure is shown again before this result
		            	// is handled, so a successful refresh makes it visible.
		            	if (getVisibility() == View.INVISIBLE) {
		            		// If we were invisible before, come out of hiding...
		            		setVisibility(View.VISIBLE);
		            	}
		            	// When setup failed, the view is hidden first, so the visibility check
		            	// below skips loading even if _adContent still holds an older ad.
		            	if (failedSetup != null) {
			            	// Setup failed. set view to invisible
			            	Log.d(TAG, "Setup failed: " + failedSetup);
			            	setVisibility(View.INVISIBLE);
			            }
			            // The HTML is loaded with a fixed base URL; the listener is told, and only
			            // then are the beacons called for the ad now on screen.
			            if ((_adContent != null) && getVisibility() == View.VISIBLE) {
			            	// Should return a populated ad
							loadDataWithBaseURL("http://adserver.example/", _adContent, MIME_TYPE, ENCODING, null);
		                    callAdReturned(); // inform observers the ad was loaded
		                    callBeacons(listBeacons);
		                } else if (_adContent == null) {
		                	// No ad from this request hides the view; callAdFailed has already
		                	// posted its own notice.
		                	setVisibility(View.INVISIBLE);
		                }
					}
	            });
            	return null;
            }
            // Its message goes to the main thread's queue after the result runnable, so it runs
            // once the ad has been handled; clearing getAdTask lets the next tick start a new
            // task.
            @Override
            protected void onPostExecute(Void result) {            	
            	// Setup task now completed, release reference
            	getAdTask = null;
            	// Set webclient for handling links in the ad
            	if (_destType != null && !JSON_TYPE_EXTERNAL_URL.equals(_destType.toLowerCase()) && !JSON_TYPE_MARKET.equals(_destType.toLowerCase()) ) {
            		setWebViewClient(new DranedorWebViewClient());
            	} else {
            		// Use default link handling
            		setWebViewClient(null);
            	}
            }
        };
	}
	
	/**
	 * Non-null while a beacon task runs; callBeacons starts no second task while it is set.
	 */
	private AsyncTask<Void, Void, Void> beaconsTask; // handles calling beacons asynchronously
	

	/*****************
	 * Local Methods *
	 *****************/

	private void setupUserAgent(Map<String, String> dranedorParams) throws SetupException {
        // An empty or missing user agent aborts the whole request with SetupException.
        if (!(_userAgent == null || _userAgent.equals(""))) {
    		dranedorParams.put(USER_AGENT_HEAD_NAME, _userAgent);
        } else {
        	throw new SetupException("Cannot get device user-agent.");
        }
	}

	private void setupUserId(Map<String, String> dranedorParams) throws SetupException {
        // The constructors only check for null, so an empty device id gets this far and aborts the
        // request here.
        if (!(_androidDeviceId == null || _androidDeviceId.equals(""))) {
    		dranedorParams.put("r.id", _androidDeviceId);
        } else {
        	throw new SetupException("Android device Id cannot be found.");
        }
	}
	
	private void setupIpAddress(Map<String, String> dranedorParams)
			throws SetupException {
	}
	
	/**
	 * Sends the operator code from getNetworkOperator as "r.mccmnc" and the active network type.
	 * With no active network, or a type other than mobile or wifi, no "r.nettype" is sent.
	 */
	private void setupNetworkInfo(Map<String, String> dranedorParams) {
		TelephonyManager tm = (TelephonyManager) getContext().getSystemService(android.content.Context.TELEPHONY_SERVICE);
		if (tm != null) {
			String operator = tm.getNetworkOperator();
			if (operator != null) {
				dranedorParams.put("r.mccmnc", operator);
			}
		}
		
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo mActiveNetwork = cm.getActiveNetworkInfo();
			if (mActiveNetwork != null) {
				switch(mActiveNetwork.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					dranedorParams.put("r.nettype", "mobile");
					break;
				case ConnectivityManager.TYPE_WIFI:
					dranedorParams.put("r.nettype", "wifi");
					break;
				}
			}
		}
	}
	
	/**
	 * When test mode is off no "s.test" key is sent at all.
	 */
	private void setupTest(Map<String, String> dranedorParams) {
		// Request test ads only when test mode is on
		if (_testMode) {
			dranedorParams.put("s.test", "1");
		}
	}

	/**
	 * Adds the last known GPS location if location use is allowed.
	 */
	private void setupLocation(Map<String, String> dranedorParams) {
		// When location is not allowed, no location keys are sent and no GPS updates are
		// registered.
		if (_allowLocation) {
			try {
		        LocationManager lm = (LocationManager) getContext().
		        		getSystemService(android.content.Context.LOCATION_SERVICE);
		        if (locationListener == null) {
		        	// One listener until the window is hidden, called on the UI thread
		        	locationListener = new MyLocationListener();
		        	// Updates are requested every 35000 ms or 10 m on the main Looper, since the
		        	// background task thread has no Looper of its own. The listener ignores them;
		        	// the position sent comes from getLastKnownLocation below.
		        	lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
		        		35000, 
		              10, locationListener, Looper.getMainLooper());
		        }
		        // Null before any GPS fix, in which case latitude and longitude are left out. A
		        // missing location permission throws SecurityException, which is only logged.
		        Location currentLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		        if (currentLoc != null) {
			        double latitude = currentLoc.getLatitude();
		            double longitude = currentLoc.getLongitude();
		            dranedorParams.put("u.latitude",String.valueOf(latitude));
		            dranedorParams.put("u.longitude",String.valueOf(longitude));
		        }
			} catch (SecurityException sex) {
				Log.d(TAG, "Can't get location : " + sex.getMessage());
			}
		}
	}
	
	/**
	 * Stops the location updates that setupLocation asked for.
	 */
	private void stopLocation() {
		// Nulling the field lets the next setupLocation register updates again.
		if (locationListener != null) {
			((LocationManager) getContext().getSystemService(android.content.Context.LOCATION_SERVICE)).removeUpdates(locationListener);
			locationListener = null;
		}
	}

	private void setupAdSize(Map<String, String> dranedorParams) {
	}

	/**
	 * Fixed parameters added to every request: JSON format, markup flag, beacon type and client
	 * version.
	 */
	private void setupStatic(Map<String, String> dranedorParams) {
		dranedorParams.put("t.format", "json");
		dranedorParams.put("t.markup", "0");
		dranedorParams.put("t.beacons", BEACON_TYPE); // metadata
		dranedorParams.put("r.client",SDK_VERSION);
	}

	/**
	 * Static, so every view in the process sends the same demographics; -1 and null mean unset and
	 * leave the key out.
	 */
	private static Date dateOfBirth;
	private static int age = -1;
	private static int ageLow = -1;
	private static int ageHigh = -1;
	private static String gender;
	private void setupDOB(Map<String, String> dranedorParams) {
		// Sets date of birth (if we have it)
		if (dateOfBirth != null) {
			// A date of 5 March 1990 is sent as "19900305".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			try {
				dranedorParams.put("u.dob",sdf.format(dateOfBirth));
			} catch (Exception e) {
				// ignore formatting errors
			}
		}
	}

	private void setupGender(Map<String, String> dranedorParams) {
		// Sets gender (if we have it)
		if (!(gender == null || gender.equals("")))  {
			// An empty gender string is treated like null and not sent.
			dranedorParams.put("u.gender", gender);
		}
	}
	
	private void setupAge(Map<String, String> dranedorParams) {
		// Sets age (if we have it)
		if (age > -1) {
			// Age 0 is sent, since only -1 and below mean unset.
			dranedorParams.put("u.age", String.valueOf(age));
		}
	}

	private void setupAgeRange(Map<String, String> dranedorParams) {
		// Sets age range (if we have it)
		if (ageLow > -1) {
			// The low and high bounds are checked separately, so either can be sent alone.
			dranedorParams.put("u.ageLow", String.valueOf(ageLow));
		}
		if (ageHigh > -1) {
			dranedorParams.put("u.ageHigh", String.valueOf(ageHigh));
		}
	}

	private void setupLanguage(Map<String, String> dranedorParams) {
		// Sets language (if we have it)
		if (_language != null && _language.length() > 0) {
			// Every request carries "u.lang", with "en" when no language was configured.
			dranedorParams.put("u.lang", _language);
		} else {
			// Otherwise default to English
			dranedorParams.put("u.lang", "en");
		}
	}
	
	/**
	 * Null entries are skipped and the rest are lower-cased and joined with commas: ["Sport",
	 * null, "News"] gives "sport,news", and a list of only nulls sends an empty value.
	 */
	private void setupTags(Map<String, String> dranedorParams) {
		// Sets tags (if we have it)
		if (!(tagList == null || tagList.isEmpty())) {
			StringBuilder sb = new StringBuilder();
			for (Iterator<String> iter = tagList.iterator(); iter.hasNext();) {
                String tag = iter.next();
			    if (tag!=null) {
			        if (sb.length()>0) {
			            sb.append(',');
			        }
			        sb.append(tag.toLowerCase());
			    }
			}
			dranedorParams.put("p.tags", sb.toString());
		}
	}

	/****************************
	 * Getters and Setters *
	 ****************************/

	public static int getAge() {
		return age;
	}

	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	/**
	 * An instance method writing a static field, so the date applies to every view's next request.
	 */
	public void setDateOfBirth(Date dateOfBirth) {
		DranedorAdView.dateOfBirth = dateOfBirth;
	}

	public static void setAge(int age) {
		DranedorAdView.age = age;
	}

	public static String getGender() {
		return gender;
	}

	public static void setGender(String gender) {
		DranedorAdView.gender = gender;
	}

	public static int getAgeLow() {
		return ageLow;
	}

	public static void setAgeLow(int ageLow) {
		DranedorAdView.ageLow = ageLow;
	}

	public static int getAgeHigh() {
		return ageHigh;
	}

	public static void setAgeHigh(int ageHigh) {
		DranedorAdView.ageHigh = ageHigh;
	}

	public ArrayList<String> getTagList() {
		return tagList;
	}

	/**
	 * Stores the caller's list itself, so later changes to it show up in the next request.
	 */
	public void setTagList(ArrayList<String> tagList) {
		this.tagList = tagList;
	}
	/****************************************
	 * DranedorAdListener support
	 ****************************************/
	
	private DranedorAdListener dranedorAdListener;
	
    /**
     * The listener is read when each notice is delivered, so it can be set or replaced at any
     * time.
     */
    public void setDranedorAdListener(DranedorAdListener dranedorAdListener) {
        this.dranedorAdListener = dranedorAdListener;
    }

    /**
     * Called only from the UI runnable in getAdTask, so the listener hears of success on the UI
     * thread.
     */
    private void callAdReturned() {
        if (dranedorAdListener != null) {
            dranedorAdListener.DranedorAdReturned();
        }
    }
    
    /**
     * Called from getDranedorAd on the background thread; the post moves the notice to the UI
     * thread.
     */
    private void callAdFailed() {
        // Observers hear of it on the UI thread, so a listener set just after construction hears it too
        dranedorHandler.post(new Runnable() {
            public void run() {
                if (dranedorAdListener != null) {
                    dranedorAdListener.DranedorAdFailed();
                }
            }
        });
    }
    
	/**
	 * Stops the refresh timer and GPS updates before the WebView is torn down, so no queued tick
	 * starts a task for a destroyed view.
	 */
	@Override
	public void destroy() {
		stopRefresh();
		stopLocation();
		super.destroy();
	}

	/**
	 * The view's own listener methods do nothing; notices go only to the listener set through
	 * setDranedorAdListener.
	 */
	public void DranedorAdReturned() {}
	public void DranedorAdFailed() {}

	/**
	 * Every callback is empty; registering it only keeps GPS updates coming for
	 * getLastKnownLocation.
	 */
	private final class MyLocationListener implements LocationListener {
		public void onLocationChanged(Location location) {}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}	
}
