// Stand-in for the Google Mobile Ads library: no network, no ads shown.
package com.google.android.gms.ads;

/** The obfuscated AdRequest; its builder is e_2.a, a() builds. */
public class e_2 extends AdRequest {
    public static class a {
        public e_2 a() { return new e_2(); }
    }
}
