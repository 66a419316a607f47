// Stand-in for the Google Mobile Ads library: no network, no ads shown.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;

/** Loads at once; show() reports opened, the reward earned and closed. */
public class RewardedAd {
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {}
    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        loaded = true;
        callback.onRewardedAdLoaded();
    }
    public boolean isLoaded() { return loaded; }
    public void show(Activity activity, RewardedAdCallback callback) {
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(new RewardItem());
        callback.onRewardedAdClosed();
    }
}
