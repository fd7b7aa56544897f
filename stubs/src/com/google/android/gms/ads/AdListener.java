// Stand-in for Google Mobile Ads (not served by any registry); see README.md.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
