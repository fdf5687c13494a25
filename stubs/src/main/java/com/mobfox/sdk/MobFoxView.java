/*
 * Stand-in for MobFox's banner view (an ad network, not rebuilt here). The network can't be
 * reached from here, so a LIVE request answers noAdFound to the listener.
 */
package com.mobfox.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MobFoxView extends FrameLayout {
    private BannerListener bannerListener;

    public MobFoxView(Activity context, String publisherId, Mode mode, boolean geoLocation, boolean useInternalBrowser) {
        super(context);
        // The request is answered once the creator has set its listener.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (bannerListener != null) {
                    bannerListener.noAdFound();
                }
            }
        });
    }

    /** No ad is shown, so no link opens in any browser. */
    public void setInternalBrowser(boolean internalBrowser) {
    }

    public void setBannerListener(BannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }
}
