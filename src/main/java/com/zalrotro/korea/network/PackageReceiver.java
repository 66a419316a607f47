package com.zalrotro.korea.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrotro.korea.ZalrotroApplication;

/**
 * Registered by ZalrotroApplication.registerPackageReceiver for PACKAGE_ADDED. When the speech engine
 * arrives it starts TTS and unregisters itself.
 */
public class PackageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() != null && "com.google.android.tts".equals(intent.getData().getSchemeSpecificPart())) {
            ZalrotroApplication app = (ZalrotroApplication) ZalrotroApplication.getInstance();
            app.initTts();
            app.unregisterPackageReceiver();
        }
    }
}
