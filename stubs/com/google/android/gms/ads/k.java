// Stand-in for the Google Mobile Ads library: no network, no ads shown.
package com.google.android.gms.ads;

import android.content.Context;

/** The obfuscated InterstitialAd: a(id), a(request) loads, a(listener). */
public class k extends InterstitialAd {
    public k(Context context) { super(context); }
    public void a(String id) { setAdUnitId(id); }
    public void a(e_2 request) { loadAd(request); }
    public void a(c_2 listener) { setAdListener(listener); }
}
