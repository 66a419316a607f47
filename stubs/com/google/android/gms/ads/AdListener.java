// Stand-in for the Google Mobile Ads library: no network, no ads shown.
package com.google.android.gms.ads;

/** a(), b(), d() and e() are the ad's other events (d() loaded); onAdClosed() is the one the screens reload on. */
public abstract class AdListener {
    public void a() {}
    public void b() {}
    public void onAdClosed() {}
    public void d() {}
    public void e() {}
    public void onAdFailedToLoad(LoadAdError error) {}
}
