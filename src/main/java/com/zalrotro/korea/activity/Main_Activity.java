/*
 * Runs the launch screen: it sets the theme, starts the ads SDK, sends a launch stat and drops the
 * logo in with an animation. When the animation starts, the stored data version is read and the
 * remote version request goes out. When it ends, the TTS install screen opens if no engine was
 * found, and prepareStorage either does first-run setup (folders, asset copy on a BackgroundTask,
 * language prefs) or compares the data versions and then recopies, shows the update prompt or
 * moves on to Start_Activity. The HTTP and JSON callbacks write their results into AppPrefs and
 * into s_noticeMode and i_latestDataVersion, which showOrStart and fetchRemoteConfig read later,
 * so what those two see depends on whether the replies have arrived yet.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.ZalrotroApplication;
import com.zalrotro.korea.network.AppUtils;
import com.zalrotro.korea.network.BackgroundTask;
import com.zalrotro.korea.network.FileCopyDialog;
import com.zalrotro.korea.network.HttpGetTask;
import com.zalrotro.korea.network.JsonApiTask;
import com.zalrotro.korea.network.SpeechUtils;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.prefs.RelayPointPrefs;
import com.zalrotro.korea.speedrelay.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main_Activity extends Activity {


    private int languageIndex = 0; //0 = other, 1 = korean, 2 = chinese, 3 = japanese
    /**
     * Only index 0 is used in this class, set as the logo background in onCreate.
     */
    private int logoImages[] = {
            R.drawable.img_zalrotro_logo_spring,
            R.drawable.img_zalrotro_logo_summer,
            R.drawable.img_zalrotro_logo_fall,
            R.drawable.img_zalrotro_logo_winter,
    };

    private LinearLayout contentLayout;
    private ImageButton cancelButton;
    private ImageButton okButton;

    private ImageView mainLogo;
    /**
     * Created in initViews, shown in runInitTask's onStart and dismissed in onDestroy.
     */
    private FileCopyDialog loadingDialog;

    private boolean b_ttsInstalled = false;
    /**
     * The default "0" matches neither "v" nor "n", so fetchRemoteConfig asks for no notice until
     * versionCallback has stored a mode.
     */
    private String s_noticeMode = "0";
    /**
     * Written only by versionCallback and read by showOrStart. It stays 0 when there is no
     * network, no reply or a bad reply.
     */
    private int i_latestDataVersion = 0;
    private int storedDataVersion = 0;


    /**********************************************************************************
     *
     *  HttpTask callBack
     *
     **********************************************************************************/
    HttpGetTask.ResultListener messageCallback = new HttpGetTask.ResultListener()
    {
        @Override
        public void onResult(String response) {

            // A null response is stored as "no". For fetchRemoteConfig only "yes" stops the "v"
            // mode refetch, so a failed fetch is tried again next time.
            String msg = "";

            if(response != null)
                msg = response.trim();
            else
                msg = "no";

            AppPrefs.setServerMessage(msg);
        }
    };

    HttpGetTask.ResultListener adCallback = new HttpGetTask.ResultListener()
    {
        @Override
        public void onResult(String url) {
            // The URL is stored as received. fetchRemoteConfig fetches it again while the stored
            // link is shorter than 5 characters.
            AppPrefs.setEventLink(url);
        }
    };

    HttpGetTask.ResultListener versionCallback = new HttpGetTask.ResultListener()
    {
        @Override
        public void onResult(String response) {

            // The response is read by fixed position. Char 0 is the notice mode, chars 1-6 are the
            // version name and chars 7-9 the latest data version. E.g. "v1.2.03050" gives mode
            // "v", name "1.2.03" and data version 50.
            try{
                if(response != null){
                    // The data version digits are cut first, so a response shorter than 10
                    // characters throws before the mode or name change. The catch then resets the
                    // latest version to 0 and s_noticeMode keeps its earlier value.
                    String dataVersionDigits = response.substring(7,10);

                    s_noticeMode = response.substring(0,1);
                    i_latestDataVersion = Integer.parseInt(dataVersionDigits);
                    AppPrefs.setLatestVersionName(response.substring(1,7));
                }
                else{
                    i_latestDataVersion = 0;
                }
            }catch (Exception e){
                e.printStackTrace();
                i_latestDataVersion = 0;
            }
        }
    };

    /**********************************************************************************
     *
     *      Stats API callBack
     *
     **********************************************************************************/
    JsonApiTask.CallBack jsonCallback = new JsonApiTask.CallBack(){
        @Override
        public void onResponse(String strJson) {

            try {

                if(strJson == null ){
                    Toast.makeText(getApplicationContext(), "Network error!", Toast.LENGTH_SHORT).show();
                    return;
                }

                JSONObject jsonObj = new JSONObject(strJson);
                String strResult = jsonObj.getString("result");
                if(strResult.compareToIgnoreCase("ERROR") == 0){
                    System.out.println("[TRACE], JsonApiTask.CallBack.onResponse2(strJson) : " + strJson);
                    return;
                }

                // The "result" value is itself JSON array text, parsed a second time here.
                JSONArray jsonArray = new JSONArray(strResult);
                for(int i = 0; i < jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String countStr = jsonObject.getString("count");

                    // Element 0 counts as today's user count only when the array has fewer than 5
                    // elements. The last element gives the total when there are at least two. E.g.
                    // with 3 elements, index 0 is today, index 2 is the total and index 1 is
                    // ignored. A single element sets no total.
                    if(i == 0){

                        if(jsonArray.length() < 5){
                            int todayUser = Integer.parseInt(countStr);
                            // A count that differs from the stored one triggers the reset of
                            // points, score lists and play count, and is stored.
                            if( todayUser != AppPrefs.getTodayUserCount()){
                                // Every reply to sendRequest lands here, including the launch stat
                                // and the setup request, so any of them can reset the daily
                                // values.
                                AppPrefs.setDailyPoint(300);
                                AppPrefs.setDailyBonusPoint(300);
                                AppPrefs.setPrivateScores("CHAMP--1000--MARINO--800--LION--600--TIGER--400--BEAR--200");
                                AppPrefs.setScoreList("CHAMP--1000--MARINO--800--LION--600--TIGER--400--BEAR--200");
                                AppPrefs.setPrivateRecords("CHAMP--1000--MARINO--800--LION--600--TIGER--400--BEAR--200");
                                AppPrefs.setTodayUserCount(todayUser);
                                AppPrefs.setDailyPlayCount(0);
                            }
                        }
                    }
                    else if(i == jsonArray.length() -1){
                        AppPrefs.setTotalUserCount(Integer.parseInt(countStr));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.Theme_MainA);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        initViews();
        sendLaunchStat();

        mainLogo.setBackgroundResource( logoImages[0]);
        // The rest of startup continues from the animation listener, not from onCreate.
        startLogoAnimation();


        mainLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the logo skips the wait and goes straight to Start_Activity.
                goToStart();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToStart();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store page for this app's own package, then closes this screen.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing is dismissed so it does not outlive the activity window.
        if(loadingDialog !=null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**********************************************************************************************************************
     *
     *      Custom Methods
     *
     **********************************************************************************************************************/

    // Initialize view components
    private void initViews(){

        // b_ttsInstalled is true only when a TTS engine is installed. TTS is then initialised
        // now. Otherwise the install screen opens when the logo animation ends.
        if(SpeechUtils.isTtsInstalled())
        {
            b_ttsInstalled = true;
            ((ZalrotroApplication) ZalrotroApplication.getInstance()).initTts();
        }
        else
        {
            b_ttsInstalled = false;
        }

        contentLayout = (LinearLayout)this.findViewById(R.id.ll_content);
        cancelButton = (ImageButton)this.findViewById(R.id.ib_cancel);

        TextView explainText = (TextView) this.findViewById(R.id.is_explain);
        okButton = (ImageButton)this.findViewById(R.id.ib_ok);
        mainLogo = (ImageView)this.findViewById(R.id.iv_main_zalrotro);

        explainText.setText(getString(R.string.newversion));

        // The dialog is created here but shown only in runInitTask's onStart.
        loadingDialog = new FileCopyDialog(this, 0);
    }


    // Opens the TTS install screen
    private void openTtsInstall() {

        Intent intent = new Intent();
        intent.setClass(AppContext.getContext(), TTSInstall_Activity.class);
        startActivity(intent);
    }

    /**********************************************************************************************************************
     *
     *      Animations
     *
     **********************************************************************************************************************/


    private void startLogoAnimation(){

        // The Y delta runs from -2.0 to 0 relative to the view, so the logo starts two of its own
        // heights above its place and slides down into it. Fill-after keeps it at the end
        // position.
        TranslateAnimation ta = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -2.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        ta.setFillAfter(true);
        ta.setDuration(2333);

        // The overshoot interpolator makes the logo pass its place and spring back.
        ta.setInterpolator(this,android.R.anim.overshoot_interpolator);

        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                // storedDataVersion is read here, and showOrStart later compares it with
                // i_latestDataVersion.
                storedDataVersion = AppPrefs.getDataVersion();
                // The version request starts here. i_latestDataVersion is 0 unless versionCallback
                // has run before showOrStart reads it.
                checkAppVersion();
                mainLogo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if(! b_ttsInstalled)
                {
                    // The install screen is started, but prepareStorage still runs right after it,
                    // so setup goes on under the new screen.
                    openTtsInstall();
                }

                prepareStorage();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mainLogo.startAnimation(ta);
    }

    /**
     * A name password above 10000 is kept. Otherwise nextInt(89000) + 11000 gives a new one in
     * 11000..99999.
     */
    private void ensureNamePassword() {
        if (AppPrefs.getNamePassword() > 10000) {
            return;
        }
        AppPrefs.setNamePassword(new Random().nextInt(89000) + 11000);
    }

    private void runInitTask() {
        BackgroundTask initTask = new BackgroundTask() {
            // doCopy always returns null, so onResult hands null to finishSetup. finishSetup does
            // not use its argument.
            protected Integer doCopy(Integer value) {
                copyAssetFiles();
                return null;
            }

            @Override
            protected void onStart() {
                // The dialog is never dismissed inside this task. It closes when goToStart
                // finishes the activity and onDestroy runs.
                loadingDialog.show();
                ensureNamePassword();
            }

            @Override
            protected void onResult(Object result) {
                finishSetup((Integer) result);
            }

            @Override
            protected Object process(Object value) {
                return doCopy((Integer) value);
            }

            protected void finishSetup(Integer value) {
                String savedMemberId = AppPrefs.getWordNickName();
                String playerName = AppPrefs.getNickName();
                // When no member id is saved ("0") and the player is not named Marino, a word
                // nickname is built from the player name, e.g. "Tiger" becomes "Tiger12345".
                if ("0".equals(savedMemberId) && !"Marino".equalsIgnoreCase(playerName)) {
                    AppPrefs.setWordNickName(playerName + "12345");
                }
                // 5 relay points are added each time setup finishes, that is on the first run and
                // on every recopy after a version mismatch.
                RelayPointPrefs.setRelayPoint(RelayPointPrefs.getRelayPoint() + 5);
                sendRequest("Marino", "1", "1");
                goToStart();
            }
        };
        initTask.execute(0);
    }

    private void prepareStorage() {

        String rootPath = AppContext.getContext().getFilesDir().getPath();
        String ZalrotroPath = rootPath + "/Zalrotro";
        String WORDPath = rootPath + "/Zalrotro/wordDir";
        String KorPath = rootPath + "/Zalrotro/korData";
        String SoundPath = rootPath + "/Zalrotro/sound";
        int savedVersion = 0;

        File zalrotroDir = new File(ZalrotroPath);
        File wordFileDir = new File(WORDPath);
        File korFileDir = new File(KorPath);
        File soundFileDir = new File(SoundPath);


        // First run: the Zalrotro folder is absent. The three subfolders are created in order and
        // creation stops at the first failure. The asset copy runs only when all three exist.
        if(!zalrotroDir.exists()){

            boolean b_dirsReady=false;

            if(wordFileDir.exists() || wordFileDir.mkdirs()){
                b_dirsReady = true;
            }

            if(b_dirsReady == true) {

                if (korFileDir.exists() || korFileDir.mkdirs()) {
                    b_dirsReady = true;
                } else {
                    b_dirsReady = false;
                }
            }

            if(b_dirsReady == true) {

                if (soundFileDir.exists() || soundFileDir.mkdirs()) {
                    b_dirsReady = true;
                } else {
                    b_dirsReady = false;
                }
            }

            // If any folder is missing, no task runs and nothing moves on by itself. The screen
            // stays until the logo or cancel is tapped.
            if(b_dirsReady) runInitTask();

            // check for language settings
            if(Locale.getDefault().equals(Locale.KOREA)){
                languageIndex = 1;
            }

            if(Locale.getDefault().equals(Locale.CHINA)){
                languageIndex = 2;
            }
            if(Locale.getDefault().equals(Locale.JAPAN)){
                languageIndex = 3;
            }

            // This runs on the first run whether or not the folders were created. No version reply
            // has usually arrived yet, so s_noticeMode is likely still "0".
            fetchRemoteConfig();


            // Index 0 gives foreign flag 1 and word level 0. Korean gives flag 0 and level 4.
            // Chinese and Japanese share the default of flag 1 and level 1.
            switch (languageIndex) {
                case 0:
                    AppPrefs.setForeignFlag(1);
                    AppPrefs.setWordLevel(0);
                    break;
                case 1:
                    AppPrefs.setForeignFlag(0);
                    AppPrefs.setWordLevel(4);
                    break;

                default:
                    AppPrefs.setForeignFlag(1);
                    AppPrefs.setWordLevel(1);

            }

        }else{

            File versionFile = new File(rootPath + "/Zalrotro/version.dat");

            // savedVersion stays 0 when the file is missing or nothing is read, which never equals
            // a stored data version other than 0.
            if(versionFile.exists()){

                try (InputStream is = AppContext.getContext().getAssets().open("Zalrotro/version.dat")) {
                    byte[] buffer = new byte[(int) versionFile.length()];
                    int i_ReadCount = is.read(buffer);

                    if (i_ReadCount > 0) {
                        savedVersion = Integer.parseInt(new String(buffer).trim());
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // E.g. stored data version 50 and version.dat 50 lead to showOrStart. 49 against 50
            // reruns the full copy and setup.
            if(savedVersion ==  AppPrefs.getDataVersion())
                showOrStart();
            else{
                runInitTask();
            }
        }
    }

    private void showOrStart(){

        // The update prompt is shown only while storedDataVersion is below i_latestDataVersion.
        // Otherwise the config is refreshed and the app moves on.
        if(storedDataVersion < i_latestDataVersion){
            contentLayout.setVisibility(View.VISIBLE);
        }else{
            fetchRemoteConfig();
            goToStart();
        }
    }

    private void copyAssetFiles() {

        String rootPath = AppContext.getContext().getFilesDir().getPath();
        String WORDPath = rootPath + "/Zalrotro/wordDir";
        String KorPath = rootPath + "/Zalrotro/korData";
        String SoundPath = rootPath + "/Zalrotro/sound";
        // If any copy fails, the data version from before is put back at the end, so the next start
        // copies again.
        int keptVersion = AppPrefs.getDataVersion();
        boolean copied = true;

        // Copy word files to Zalrotro/wordDir/ directory
        try {
            String[] wordFiles = AppContext.getContext().getAssets().list("Zalrotro/wordDir");

            assert wordFiles != null;
            for (String name : wordFiles) {

                // Once a data version is stored, score.dat and bookmark.idx are skipped so the
                // existing local copies are not overwritten. On the first copy (version 0) they
                // are copied like the rest. The word loop runs before version.dat is copied, so
                // this reads the version from before this copy.
                if( AppPrefs.getDataVersion() != 0 ) {
                    if (name.equals("score.dat") || name.equals("bookmark.idx"))
                        continue;
                }
                InputStream is = AppContext.getContext().getAssets().open("Zalrotro/wordDir/" + name);
                OutputStream os = new FileOutputStream( WORDPath + "/" + name );
                byte[] buffer = new byte[1024];
                int read;
                while((read = is.read(buffer)) != -1){
                    os.write(buffer, 0, read);
                }
                is.close();
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            copied = false;
        }

        // Copy version.dat to Zalrotro/ directory
        try {
            InputStream is = AppContext.getContext().getAssets().open("Zalrotro/version.dat");
            OutputStream os = new FileOutputStream(rootPath + "/Zalrotro/version.dat");
            byte[] buffer = new byte[1024];

            int read;
            while((read =  is.read(buffer)) != -1){
                os.write(buffer, 0, read);
            }
            // The buffer holds the last chunk read. For a file under 1024 bytes that is the whole
            // file, padded with zero bytes. trim drops those and the whitespace, so "50\n" gives
            // 50.
            AppPrefs.setDataVersion(Integer.parseInt(new String(buffer).trim()));

            is.close();
            os.close();
        } catch (IOException e) {
            // A failure here does not clear copied, so only the word, korData or sound copies
            // decide whether the old version is put back.
            e.printStackTrace();
        }

        // Copy korData to Zalrotro/korData/ directory
        try {
            String[] korFiles = AppContext.getContext().getAssets().list("Zalrotro/korData");

            assert korFiles != null;
            for (String name : korFiles) {
                InputStream is = AppContext.getContext().getAssets().open("Zalrotro/korData/" + name);
                OutputStream os = new FileOutputStream( KorPath + "/" + name );
                byte[] buffer = new byte[1024];
                int read;
                while((read = is.read(buffer)) != -1){
                    os.write(buffer, 0, read);
                }
                is.close();
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            copied = false;
        }


        // Copy sound to Zalrotro/sound/ directory
        try {
                String[] soundList = AppContext.getContext().getAssets().list("Zalrotro/sound");

                assert soundList != null;
                for (String name : soundList) {
                    InputStream is = AppContext.getContext().getAssets().open("Zalrotro/sound/" + name);
                    OutputStream os = new FileOutputStream(SoundPath + "/" + name);
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }
                    is.close();
                    os.close();

                }
            } catch (IOException e) {
                e.printStackTrace();
                copied = false;
            }

        if (!copied) AppPrefs.setDataVersion(keptVersion);
    }

    private void goToStart() {

        Intent intent = new Intent(Main_Activity.this, Start_Activity.class);
        // finish removes this screen, so going back from Start_Activity does not return to the
        // splash.
        Main_Activity.this.startActivityForResult(intent, 1024);
        finish();
    }

    private void checkAppVersion() {
        // Without a network no request is sent. i_latestDataVersion then stays 0 and showOrStart
        // never shows the update prompt.
        if(AppUtils.isNetworkAvailable() == false) return;

        try {
            HttpGetTask task = new HttpGetTask(versionCallback);
            String url = "https://api.wordrelay.example:46436/appVersion/speedversion.url.txt";
            task.execute(url);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchRemoteConfig(){

        String remoteMsg = AppPrefs.getServerMessage();

        // The notice is fetched when the mode is "n", or when it is "v" and the notice state is
        // not "yes".
        boolean requireMessage = ((s_noticeMode.equals("v")) && (! remoteMsg.equals("yes"))) || s_noticeMode.equals("n");

        if(requireMessage){

            // This return also skips the stats request and the ad link fetch below, but only when
            // a notice was wanted.
            if(AppUtils.isNetworkAvailable() == false) return;

            try {
                HttpGetTask task = new HttpGetTask(messageCallback);
                String url = "https://api.wordrelay.example:46436/ScoreData/messagespeed.txt";
                task.execute(url);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        String adUrl = AppPrefs.getEventLink();

        // Sends the player's nickname to the stats API. The reply goes through jsonCallback.
        sendRequest(AppPrefs.getNickName(), "1", "1");

        // The ad link is fetched when AppUtils reports a refresh is due, or when the stored link
        // is shorter than 5 characters, e.g. empty.
        if(AppUtils.isRefreshDue(1) || (adUrl.length() < 5)  ){
            try {
                HttpGetTask task = new HttpGetTask(adCallback);
                String url = "https://api.wordrelay.example:46436/adData/app.url.txt";
                task.execute(url);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendRequest(String id, String topic, String subTitle) {

        if(AppUtils.isNetworkAvailable() == false) return;

        String reqBody;
        try {
            // Only the id is URL-encoded. E.g. ("Marino", "1", "1") gives "n=Marino&g=1&t=1", and
            // an id "a b" is sent as "a+b". topic and subTitle are added as they are.
            reqBody = "n=" + URLEncoder.encode(id, "UTF-8") + "&g=" + topic + "&t=" + subTitle;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

            try {
                JsonApiTask task = new JsonApiTask(jsonCallback);
                task.execute("https://api.wordrelay.example:46436/api/v2/q-00r", reqBody);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

    }

    private void sendLaunchStat() {
        if(AppUtils.isNetworkAvailable() == false) return;

        // The fixed id with topic "2" and subtitle "9" marks a launch. Its reply also goes through
        // jsonCallback, so the daily reset check can run at every launch.
        sendRequest("iloveRelayGame", "2", "9");
    }

}
