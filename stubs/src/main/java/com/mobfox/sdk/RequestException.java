/* Stand-in for MobFox's RequestException (an ad network, not rebuilt here). */
package com.mobfox.sdk;

public class RequestException extends Exception {
    private static final long serialVersionUID = 1L;
}
