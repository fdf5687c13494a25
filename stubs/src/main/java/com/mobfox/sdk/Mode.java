/* Stand-in for MobFox's request mode (an ad network, not rebuilt here). */
package com.mobfox.sdk;

/**
 * MobFox's Mode also has TEST; this stub has only LIVE.
 */
public enum Mode { LIVE }
