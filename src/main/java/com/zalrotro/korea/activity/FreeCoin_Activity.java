/*
 * Offers two ways to earn relay points in a dimmed dialog: watching a rewarded ad for 50 or
 * installing a promoted app from the store for 20. onCreate starts loading the ad and wires three
 * buttons. OK hides the prompt and calls setupFiles, which rebuilds the install flags from
 * AppPrefs and the PackageManager, then shows the ad tile and up to two uninstalled app tiles. A
 * store tile opens the store with request code 9999, and onActivityResult checks whether that
 * package is now launchable, credits coins, saves the flag string and finishes. coinCount is read
 * once in initViews, and each reward adds to that cached value before writing it back.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.prefs.RelayPointPrefs;
import com.zalrotro.korea.speedrelay.R;

import java.util.Locale;

public class FreeCoin_Activity extends Activity
{
    /**
     * Created in onCreate; replaced by loadRewardAd when a tap on the ad tile finds it not yet
     * loaded.
     */
    private RewardedAd rewardAd;

    /**
     * Sized ten, but only slots 0 to 3 are bound in initViews and used anywhere in this class.
     */
    private final ImageView[] fileImages = new ImageView[10];
    private LinearLayout freePointLayout;
    private TextView messageView;
    private ImageButton cancelButton, okButton, oneOkButton;

    /**
     * Parallel to fileImages and installedFlags by index. Index 0 is the rewarded-ad tile: the
     * loops start at 1, so packageNames[0] is never looked up, and tile 0's image is picked by
     * locale in setupFiles.
     */
    public int[] adImageIds = { R.drawable.ad_kor_normal0, R.drawable.ad_fivequiz, R.drawable.ad_hanjarelay, R.drawable.ad_zigzag };
    public String[] packageNames = {"adimage1", "com.zalrotro.korea.fivequiz.inapp", "com.zalrotro.korea.hajarelay.inap", "com.zalrotro.korea.phone.zigzagia"};
    /**
     * One digit per entry, 1 meaning installed. All seven are saved in onActivityResult, but only
     * indices 1 to 3 are read back or checked; for example {1,0,1,0,1,1,1} is saved as "1010111".
     */
    private int[] installedFlags = {1, 0, 0, 0, 1, 1, 1};
    /**
     * Store tile last tapped. It stays -1 until one is tapped, and onActivityResult's range check
     * rejects that value.
     */
    private int selectedIndex = -1;

    /**
     * Upper bound for the tile loops, so indices 1 to 3 are the app tiles.
     */
    private int maxFileCount = 4;
    private int coinCount = 0;
    /**
     * Counts ad reloads started by taps; after three, a tap on an unloaded ad does nothing.
     */
    private int adRetryCount = 0;



    private void initViews()
    {
        // Cached balance; every reward adds to this copy and writes it back.
        coinCount = RelayPointPrefs.getRelayPoint();

        freePointLayout = (LinearLayout)findViewById(R.id.ll_freepoint);
        messageView = (TextView)findViewById(R.id.tv_message);
        fileImages[0] = (ImageView)findViewById(R.id.file0);
        fileImages[1] = (ImageView)findViewById(R.id.file1);
        fileImages[2] = (ImageView)findViewById(R.id.file2);
        fileImages[3] = (ImageView)findViewById(R.id.file3);

        cancelButton = (ImageButton)findViewById(R.id.ib_cancel);
        okButton = (ImageButton)findViewById(R.id.ib_ok);
        oneOkButton = (ImageButton)findViewById(R.id.ib_oneok);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
    }


    @Override
    protected void onDestroy()
    {
        if (null != rewardAd) rewardAd = null;

        super.onDestroy();
    }


    @Override
    public void finish()
    {
        super.finish();
    }


    private void setupFiles() 
    {
        // One digit per flag, in the format written by onActivityResult.
        String strInstallApps = AppPrefs.getInstallApp();

        try
        {
            // Restore the saved flags, then mark the apps that are installed now
            for (int i = 1; i < maxFileCount; i++)
            {
                // Character i sets flag i, so "1010111" gives flags 1 to 3 the values 0, 1, 0. A
                // null or too-short string, or a non-digit character, throws; the catch then shows
                // a toast, and the remaining flags and all launch checks are skipped for this
                // call.
                installedFlags[i] = Integer.parseInt(strInstallApps.substring(i, i + 1));
            }

            PackageManager pm = getPackageManager();

            for (int i = 1; i < maxFileCount; i++)
            {
                // A non-null launch intent means the package is installed now, which overrides a
                // saved 0; a saved 1 is never cleared here.
                Intent intent = pm.getLaunchIntentForPackage(packageNames[i]);

                if (null != intent) {
                    installedFlags[i] = 1;
                }
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "network error", Toast.LENGTH_LONG).show();
        }


        // Tile 0 is the rewarded-ad tile. It is always shown, with a Korean or English image
        // chosen by the default locale.
        fileImages[0].setVisibility(View.VISIBLE);

        if (Locale.getDefault().equals(Locale.KOREA))
            fileImages[0].setBackgroundResource(R.drawable.ad_kor_normal0);
        else fileImages[0].setBackgroundResource(R.drawable.ad_eng_normal0);

        int displayCount = 0;

        // Show at most two apps that are not installed yet
        for (int i = 1; i < maxFileCount; i++)
        {
            // Example: with flags 1, 2 and 3 all 0, tiles 1 and 2 show and tile 3 is hidden; with
            // only flag 1 set, tiles 2 and 3 show.
            if (displayCount < 2)
            {
                if (0 == installedFlags[i])
                {
                    fileImages[i].setBackgroundResource(adImageIds[i]);
                    fileImages[i].setVisibility(View.VISIBLE);
                    displayCount++;
                } else fileImages[i].setVisibility(View.GONE);
            } else fileImages[i].setVisibility(View.GONE);
        }


        fileImages[0].setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Shows the ad only once it has loaded; otherwise it starts a new load, at most
                // three times per activity instance.
                if (rewardAd.isLoaded())
                {
                    FreeCoin_Activity activityContext = FreeCoin_Activity.this;
                    RewardedAdCallback adCallback = new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {
                        }

                        @Override
                        public void onRewardedAdClosed() {
                        }

                        @Override
                        public void onUserEarnedReward(RewardItem reward) {
                            // User earned reward.
                            coinCount += 50;
                            // Persists the balance after the 50-coin credit, for example 100
                            // becoming 150, then the activity closes.
                            RelayPointPrefs.setRelayPoint(coinCount);
                            Toast.makeText(getApplicationContext(), getString(R.string.getcoin), Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        @Override
                        public void onRewardedAdFailedToShow(AdError adError) {
                        }
                    };

                    rewardAd.show(activityContext, adCallback);
                } else
                {
                    if (adRetryCount < 3)
                    {
                        adRetryCount++;
                        // Replaces the ad object with a fresh load; the user must tap again once
                        // that load completes.
                        rewardAd = loadRewardAd();
                        Toast.makeText(getApplicationContext(), getString(R.string.waitad), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        fileImages[1].setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Remembered so that onActivityResult checks this package after the store returns.
                selectedIndex = 1;
                Uri uri;

                try
                {
                    // Tries the market scheme first and falls back to the web store page if no
                    // activity handles it; both paths use request code 9999.
                    uri = Uri.parse("market://details?id=" + packageNames[selectedIndex]);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivityForResult(goToMarket, 9999);
                } catch (android.content.ActivityNotFoundException anfe)
                {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageNames[selectedIndex]));
                    startActivityForResult(goToMarket, 9999);
                }
            }
        });


        fileImages[2].setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same flow as tile 1, for package index 2.
                selectedIndex = 2;
                Uri uri;

                try
                {
                    uri = Uri.parse("market://details?id=" + packageNames[selectedIndex]);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivityForResult(goToMarket, 9999);

                } catch (android.content.ActivityNotFoundException anfe) {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageNames[selectedIndex]));
                    startActivityForResult(goToMarket, 9999);
                }
            }
        });


        fileImages[3].setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same flow as tile 1, for package index 3.
                selectedIndex = 3;
                Uri uri;

                try
                {
                    uri = Uri.parse("market://details?id=" + packageNames[selectedIndex]);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivityForResult(goToMarket, 9999);

                } catch (android.content.ActivityNotFoundException anfe) {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageNames[selectedIndex]));
                    startActivityForResult(goToMarket, 9999);
                }
            }
        });
    }


    public RewardedAd loadRewardAd()
    {
        // The ad unit id comes from the admob_reward_id string resource. Loading runs
        // asynchronously and both callbacks are empty, so callers learn the state only by polling
        // isLoaded.
        RewardedAd ad = new RewardedAd(FreeCoin_Activity.this, getResources().getString(R.string.admob_reward_id));

        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                // Ad failed to load.
            }
        };

        ad.loadAd(new AdRequest.Builder().build(), adLoadCallback);

        return ad;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 9999:
            {
                // Skips the credit when a result arrives with no tile chosen.
                if (selectedIndex > -1 && selectedIndex < maxFileCount) {

                    PackageManager pm = getPackageManager();
                    // Credits only if the package is now launchable; returning from the store
                    // without installing earns nothing.
                    Intent intent = pm.getLaunchIntentForPackage(packageNames[selectedIndex]);

                    if (null != intent) {
                        installedFlags[selectedIndex] = 1;
                        // 20 coins per install, for example 150 becoming 170.
                        coinCount += 20;
                        RelayPointPrefs.setRelayPoint(coinCount);

                        Toast.makeText(getApplicationContext(), getString(R.string.getcoin), Toast.LENGTH_SHORT).show();

                        StringBuilder sb = new StringBuilder();
                        // Writes every flag as one digit in order, the positional format that
                        // setupFiles parses back.
                        for (int flag : installedFlags)
                            sb.append(String.valueOf(flag).trim());

                        AppPrefs.setInstallApp(sb.toString());
                    }
                }

                // Closes after any return from the store, whether or not coins were credited.
                finish();
            }
            break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The title feature must be requested before setContentView. Window dimming at half
        // strength is set before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.5f;
		getWindow().setAttributes(lpWindow);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.freecoin_activity);

        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);

        initViews();

        // Starts loading as soon as the activity is created, so the ad may be ready by the time
        // the user reaches the ad tile.
        rewardAd = loadRewardAd();

        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback()
        {
            @Override
            public void onRewardedAdLoaded()
            {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError loadAdError)
            {
                // Ad failed to load.
            }
        };

        rewardAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);


        // Cancel returns RESULT_CANCELED without ever showing the tiles.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(Activity.RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
            }
        });


        // Switches from the prompt to the tile panel. okButton hides itself here, so setupFiles
        // runs once per visit.
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                messageView.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
                oneOkButton.setVisibility(View.VISIBLE);

                freePointLayout.setVisibility(View.VISIBLE);

                setupFiles();
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
            }
        });


        // Closes with RESULT_OK whether or not any coins were earned.
        oneOkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(Activity.RESULT_OK);
                finish();
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
            }
        });
    }
}
