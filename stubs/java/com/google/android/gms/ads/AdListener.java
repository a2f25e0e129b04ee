// Stand-in for Google Mobile Ads' AdListener (ads are not rebuilt).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
