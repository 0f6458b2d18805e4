// Stand-in for the ads SDK listener: no-op callbacks, never called by the stand-in AdView.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
