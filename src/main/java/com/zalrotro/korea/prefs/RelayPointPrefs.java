/*
 * Stores the relay point count under relay_point; the getter returns 20 while it is unset.
 */
package com.zalrotro.korea.prefs;

public class RelayPointPrefs {
    private static PrefsStore store = PrefsStore.getInstance();

    public static int getRelayPoint() {
		return store.getInt("relay_point", 20);
	}
	public static void setRelayPoint(int mRelayPoint) {
		store.put("relay_point", mRelayPoint);
	}

}
