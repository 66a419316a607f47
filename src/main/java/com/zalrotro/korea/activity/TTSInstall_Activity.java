/*
 * Dialog-like screen over a dimmed background that offers a text-to-speech engine. OK registers
 * the application's package receiver, opens the engine's store listing and finishes; Cancel only
 * finishes.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.zalrotro.korea.ZalrotroApplication;
import com.zalrotro.korea.speedrelay.R;

public class TTSInstall_Activity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Window settings are applied before super.onCreate and setContentView, which
		// requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();  
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;      
        // Dims the content behind this window by half.
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);
        
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ttsinstall_activity);
		
		ImageButton cancelButton = (ImageButton)findViewById(R.id.ib_cancel);
		ImageButton okButton = (ImageButton)findViewById(R.id.ib_ok);
		
		okButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				((ZalrotroApplication) ZalrotroApplication.getInstance()).registerPackageReceiver();
				
				Intent intent = new Intent(); 
	    		intent.setAction(Intent.ACTION_VIEW); 
	    		// Needed because the store page opens in its own task.
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	    		intent.setData(Uri.parse("market://details?id=com.google.android.tts"));
	    		try {
	    			startActivity(intent);
	    		} catch (ActivityNotFoundException e) {
	    			// Without an app handling market links, the web store page opens instead.
	    			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts"));
	    			startActivity(intent);
	    		}
	    		// Runs after either store launch, closing the dialog.
	    		finish();
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
	}
}
