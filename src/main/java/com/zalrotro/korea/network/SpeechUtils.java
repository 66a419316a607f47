/*
 * Static helpers around the application's one TextToSpeech. isTtsInstalled asks the package
 * manager whether the Google engine exists. isTtsReady and speak read the shared engine, and speak
 * returns silently while it is still null. shutdown releases the engine when one exists.
 */
package com.zalrotro.korea.network;

import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;

import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.ZalrotroApplication;

import java.util.Locale;

/**
 * Speech over ZalrotroApplication's TextToSpeech. Language codes: 0 English, 1 Korean, 2 Chinese,
 * 3 Japanese; any other code keeps the engine's current language.
 */
public class SpeechUtils {
    private static final String ENGINE = "com.google.android.tts";
    /**
     * Indexed directly by the language code passed to speak, so the order of this array defines
     * the codes.
     */
    private static final Locale[] LOCALES = { Locale.US, Locale.KOREA, Locale.CHINA, Locale.JAPAN };

    public static boolean isTtsInstalled() {
        try {
            AppContext.getContext().getPackageManager().getPackageInfo(ENGINE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isTtsReady() {
        return ZalrotroApplication.getTts() != null;
    }

    public static void speak(String text, float rate, int language) {
        TextToSpeech tts = ZalrotroApplication.getTts();
        if (tts == null) {
            return;
        }
        // A negative code or a code of 4 or more skips setLanguage, so the previous language stays
        // in effect.
        if (language >= 0 && language < LOCALES.length) {
            tts.setLanguage(LOCALES[language]);
        }
        tts.setSpeechRate(rate);
        // QUEUE_FLUSH drops anything still being spoken, so each call replaces the previous
        // utterance instead of queuing behind it.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    public static void shutdown() {
        if (ZalrotroApplication.getTts() != null) {
            ZalrotroApplication.getTts().shutdown();
        }
    }
}
