/*
 * Stand-in for MobFox's banner view (an ad network, not rebuilt here). The network can't be
 * reached from here, so a LIVE request, made when the view is shown, answers noAdFound.
 */
package com.mobfox.sdk;

import android.app.Activity;
import android.widget.FrameLayout;

public class MobFoxView extends FrameLayout {
    private BannerListener bannerListener;
    private boolean requested;

    /**
     * This stub ignores every argument, while MobFox uses the publisher ID to request its ads.
     */
    public MobFoxView(Activity context, String publisherId, Mode mode, boolean geoLocation, boolean useInternalBrowser) {
        super(context);
    }

    /** The request is answered once the view is first shown. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (requested) {
            return;
        }
        requested = true;
        post(new Runnable() {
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
