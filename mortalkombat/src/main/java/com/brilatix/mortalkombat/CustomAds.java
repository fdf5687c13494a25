/*
 * Shows one third-party banner at a time inside an AdWhirl layout: requestAds builds a Dranedor
 * banner and adds it as a child, and mobfoxBanner builds a MobFox banner and hands it to the
 * layout's handler. Both banner types report back to this same layout. The ad keys come from
 * static fields on MortalKombat. The layout, its AdWhirl interface and the Dranedor listener are
 * all this one object.
 */
package com.brilatix.mortalkombat;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dranedor.android.DranedorAdListener;
import com.dranedor.android.DranedorAdView;
import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.mobfox.sdk.BannerListener;
import com.mobfox.sdk.MobFoxView;
import com.mobfox.sdk.Mode;
import com.mobfox.sdk.RequestException;

import java.util.HashMap;

/**
 * A layout that is its own AdWhirl interface and Dranedor listener. A delivered ad resets the
 * rollover and schedules the next rotation; a failure rolls over to the next network.
 */
public class CustomAds extends AdWhirlLayout implements AdWhirlLayout.AdWhirlInterface, DranedorAdListener {
    private static final String TAG = CustomAds.class.getSimpleName();
    private Activity activity;
    private Context context;
    /**
     * Always this instance, so the anonymous MobFox listener can reach rollover, rotation and the
     * handler on the enclosing layout.
     */
    private AdWhirlLayout adLayout;

	public CustomAds(Activity context, String keyAdWhirl) {
		super(context, keyAdWhirl);
		activity = context;
		// Dranedor gets the application context, and MobFox gets the activity.
		this.context = context.getApplicationContext();
		adLayout = this;
	}

    public void rollover() {
        super.rollover();
    }
    
	/**
	 * Nothing is removed first, so each call adds one more Dranedor view to the layout.
	 */
	public void requestAds() {
		Log.d(TAG,"requestAds");
		 HashMap<String, String> mapDranedorValues = new HashMap<String, String>();
         mapDranedorValues.put("dranedor_adslot_id", MortalKombat.dranedorKey);
         mapDranedorValues.put("show_progress_dialog", "false");
         mapDranedorValues.put("progress_title", "Please wait");
         mapDranedorValues.put("progress_text", "Loading...");
         mapDranedorValues.put("loading_text", "Loading...");
         mapDranedorValues.put("background_colour", "#000000");
         mapDranedorValues.put("text_colour", "#FFFFFF");
         mapDranedorValues.put("ad_text", "Ad: ");
         mapDranedorValues.put("test_mode", "false");
         mapDranedorValues.put("refresh_ad", "true");
         // Every setting is passed as a string, numbers and booleans included.
         mapDranedorValues.put("refresh_time", "20000");
         mapDranedorValues.put("ad_width", "300");
         mapDranedorValues.put("ad_height", "50");
         mapDranedorValues.put("language", "en");
         DranedorAdView adview = new DranedorAdView(context, mapDranedorValues);
         adview.setDranedorAdListener(this);

        // 1000 * 60 * 5 = 300000 ms, which is five minutes.
        AdWhirlManager.setConfigExpireTimeout(1000L * 60 * 5); // in milliseconds

        // These setters are called on the class, not on this layout, so the targeting applies to
        // every AdWhirl layout in the process.
        AdWhirlTargeting.setAge(23);
        AdWhirlTargeting.setGender(AdWhirlTargeting.Gender.MALE);
        AdWhirlTargeting.setKeywords("online games gaming");
        AdWhirlTargeting.setPostalCode("94123");
        AdWhirlTargeting.setTestMode(false);
        // After requestAds runs, generic callbacks go to this empty handler instead of this
        // class's adWhirlGeneric.
        adLayout.setAdWhirlInterface(new AdWhirlLayout.AdWhirlInterface() {
             public void adWhirlGeneric() {

             }
             
         });
        adLayout.addView(adview);
	}
	 public void mobfoxBanner() {
		 Log.d(TAG,"mobfoxBanner");
       	String publisherId = MortalKombat.mobFoxKey;
     	boolean geoLocation = true;
     	Mode mode = Mode.LIVE;
     	boolean useInternalBrowser = true;
     	// The banner uses live mode, with geolocation on and the internal browser turned on both
     	// here and again on the next line.
     	MobFoxView mBanner = new MobFoxView(activity, publisherId, mode, geoLocation,useInternalBrowser);
     	mBanner.setInternalBrowser(true);
     	mBanner.setBannerListener( new BannerListener() {
     		
     		@Override
     		public void noAdFound() {
         		Log.d(TAG, "No Ad Found.");
     			adLayout.rollover();
     		}

     		@Override
     		public void bannerLoadSucceeded() {
         		Log.d(TAG, "Ad Received.");
         		adLayout.adWhirlManager.resetRollover();
     			adLayout.rotateThreadedDelayed();
     		}

     		@Override
     		public void bannerLoadFailed(RequestException arg0) {
         		Log.d(TAG, "Ad Failed.");
     			adLayout.rollover();
     		}
     		
     	});
     	// Posting through the layout's handler runs the view swap on that handler's thread instead
     	// of inside the caller.
     	adLayout.handler.post(new AdWhirlLayout.ViewAdRunnable(adLayout, mBanner));
	 }

	/**
	 * Only logs. It receives generic callbacks while it is the registered interface, which ends
	 * once requestAds installs its own handler.
	 */
	@Override
	public void adWhirlGeneric() {
		Log.d(TAG,"adWhirlGeneric");
	}

	@Override
	public void DranedorAdFailed() {
		Log.d(TAG,"Dranedor Ad failed");
		adLayout.rollover();
	}
	
	@Override
	public void DranedorAdReturned() {
		Log.d(TAG,"Dranedor Ad returned");
		adLayout.adWhirlManager.resetRollover();
		adLayout.rotateThreadedDelayed();
	}

}
