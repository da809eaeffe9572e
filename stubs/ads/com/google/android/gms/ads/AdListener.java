// Stand-in for the ads SDK's listener (see AdView): the app overrides these callbacks.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() { }

    public void onAdFailedToLoad(int errorCode) { }
}
