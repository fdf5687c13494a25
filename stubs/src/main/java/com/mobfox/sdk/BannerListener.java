/* Stand-in for MobFox's BannerListener (an ad network, not rebuilt here). */
package com.mobfox.sdk;

public interface BannerListener {
    void noAdFound();

    void bannerLoadSucceeded();

    void bannerLoadFailed(RequestException cause);
}
