// Stand-in for the Google Mobile Ads library: no network, no ads shown.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
