/*
 * Stand-in for AdWhirl's AdWhirlLayout (an ad mediation service, not rebuilt here). It rotates
 * through its manager's custom events, calling each by name on the AdWhirlInterface, as the
 * service's custom events do; an interface without that method gets adWhirlGeneric. The rotation
 * stops when the list is used up.
 */
package com.adwhirl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.reflect.InvocationTargetException;

public class AdWhirlLayout extends RelativeLayout {
    private static final String TAG = AdWhirlLayout.class.getSimpleName();
    /** The delay before the next rotation after an ad was shown. */
    private static final long ROTATION_DELAY = 30000;

    public interface AdWhirlInterface {
        void adWhirlGeneric();
    }

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AdWhirlManager adWhirlManager = new AdWhirlManager();
    private AdWhirlInterface adWhirlInterface;
    private int maxHeight;
    private final Runnable rotation = new Runnable() {
        public void run() {
            rollover();
        }
    };

    /**
     * keyAdWhirl is ignored in this stub, which rotates through a fixed list of events; AdWhirl
     * itself uses the key to fetch the rotation's configuration from its servers.
     */
    public AdWhirlLayout(Activity context, String keyAdWhirl) {
        super(context);
        // The first rotation runs once the creator has set the interface.
        handler.post(rotation);
    }

    public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
        this.adWhirlInterface = adWhirlInterface;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Calls the next custom event of the rotation. */
    public void rollover() {
        String event = adWhirlManager.getRollover();
        if (event == null || adWhirlInterface == null) {
            return;
        }
        try {
            adWhirlInterface.getClass().getMethod(event).invoke(adWhirlInterface);
        } catch (NoSuchMethodException e) {
            adWhirlInterface.adWhirlGeneric();
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.e(TAG, "Custom event " + event + " failed: " + e);
        }
    }

    /** Schedules the next rotation. */
    public void rotateThreadedDelayed() {
        handler.removeCallbacks(rotation);
        handler.postDelayed(rotation, ROTATION_DELAY);
    }

    /** Shows an ad view in the layout in place of the one before. */
    public static class ViewAdRunnable implements Runnable {
        private final AdWhirlLayout layout;
        private final View view;

        public ViewAdRunnable(AdWhirlLayout layout, View view) {
            this.layout = layout;
            this.view = view;
        }

        public void run() {
            layout.removeAllViews();
            layout.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
