// Stand-in for the Google Mobile Ads library: no network, no ads shown.
package com.google.android.gms.ads;

/** The obfuscated AdListener; a(l) is the failed load. */
public abstract class c_2 extends AdListener {
    public void a(l error) {}
}
