package com.zalrotro.korea;

import android.app.Application;
import android.content.IntentFilter;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.zalrotro.korea.network.PackageReceiver;
import com.zalrotro.korea.network.SpeechUtils;

import java.util.Locale;

/**
 * Application subclass that also receives the TTS engine's init callback. The static accessors
 * return null until onCreate and initTts have run.
 */
public class ZalrotroApplication extends Application implements TextToSpeech.OnInitListener {
    public static Application      instance;
    private static TextToSpeech    tts;

    private PackageReceiver        receiver;

    public static Application getInstance() {
        return instance;
    }

    public static TextToSpeech getTts() {
        return tts;
    }

    public void registerPackageReceiver() {
        // Another OK while the engine is still awaited keeps the one receiver already registered.
        if (receiver != null) return;
        receiver = new PackageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addDataScheme("package");
        registerReceiver(receiver, filter);
    }

    public void unregisterPackageReceiver() {
        // Only valid after registerPackageReceiver; the receiver is dropped so onTerminate skips it.
        unregisterReceiver(receiver);
        receiver = null;
    }

    public void initTts() {
        // Asks for the named engine rather than the system default. The result arrives later in
        // onInit on this object, so getTts() holds an engine that is not ready until then.
        tts = new TextToSpeech(AppContext.getContext(), this, "com.google.android.tts");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ZalrotroApplication.instance = this;
        // Must run before any prefs class is first used, because PrefsStore reads this context
        // once when its class loads.
        AppContext.setContext(this.getApplicationContext());
    }

    // Implements TextToSpeech.OnInitListener.
    @Override
    public void onInit(int status) {
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        int res1;
        int res2;
        if (status == TextToSpeech.SUCCESS) {
            Log.d("ZalrotroApplication", "TTS initialize success !!!!!");
            // Only checks and logs language support; no language is selected on the engine here.
            res1 = tts.isLanguageAvailable(Locale.US);
            res2 = tts.isLanguageAvailable(Locale.KOREA);
            if (res1 == TextToSpeech.LANG_MISSING_DATA || res1 == TextToSpeech.LANG_NOT_SUPPORTED) { // Note that a language may not be available, and the result will indicate this.
                Log.d("ZalrotroApplication", "English is not available !!!!!");
            }
            if (res2 == TextToSpeech.LANG_MISSING_DATA || res2 == TextToSpeech.LANG_NOT_SUPPORTED) { // Note that a language may not be available, and the result will indicate this.
                Log.d("ZalrotroApplication", "Korean is not available !!!!!");
            }
        } else {
            Log.d("ZalrotroApplication", "Could not initialize TextToSpeech !!!!!");
        }
    }

    @Override
    public void onTerminate() {
        if (receiver != null) unregisterPackageReceiver();
        SpeechUtils.shutdown();
        super.onTerminate();
    }

}
