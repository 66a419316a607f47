// Stand-in for the Google Mobile Ads library: no network, no ads shown.
package com.google.android.gms.ads;

/** a() to e() are the ad's events: c() closed (the screens reload on it), d() loaded. */
public abstract class AdListener {
    public void a() {}
    public void b() {}
    public void c() {}
    public void d() {}
    public void e() {}
    public void onAdFailedToLoad(LoadAdError error) {}
}
