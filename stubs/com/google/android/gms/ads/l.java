// Stand-in for the Google Mobile Ads library: no network, no ads shown.
package com.google.android.gms.ads;

/** The obfuscated LoadAdError. */
public class l extends LoadAdError {
}
