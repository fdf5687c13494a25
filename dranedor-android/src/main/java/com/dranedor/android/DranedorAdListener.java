package com.dranedor.android;

/**
 * Told by DranedorAdView whether an ad request gave an ad.
 */
public interface DranedorAdListener {
	/** An ad was loaded and is shown. */
	void DranedorAdReturned();

	/** The server gave no ad, an error or no answer. */
	void DranedorAdFailed();
}
