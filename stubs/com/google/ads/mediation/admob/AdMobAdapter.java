// Stand-in for the Google Mobile Ads library: no network, no ads shown.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
