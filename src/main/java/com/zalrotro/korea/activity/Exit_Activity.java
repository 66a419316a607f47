/*
 * Shows a dimmed yes/no pop-up: OK finishes with RESULT_OK, cancel with RESULT_CANCELED, and back
 * finishes through the base class. The int extra "extras_dialog_type" picks the look. Type 2 swaps
 * in the relay icon and title images and shows the exit message, and any other type keeps the
 * layout as inflated.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrotro.korea.network.ViewRecycler;
import com.zalrotro.korea.speedrelay.R;

public class Exit_Activity extends Activity {
    //***********************************
    //        main Initilization
    //***********************************
    private ImageView iconView, titleView;

    private void setupDialog(int type) {
        final ImageButton btnCancel = (ImageButton) findViewById(R.id.ib_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();

                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
            }
        });

        final ImageButton btnOK = (ImageButton) findViewById(R.id.ib_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Setting the result before finish is what lets the caller tell OK from cancel.
                setResult(Activity.RESULT_OK);
                finish();

                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
            }
        });

        final TextView tvMsg = (TextView) findViewById(R.id.tv_exit_msg);
        String msg = getString(R.string.exit_msg);

        // The message view is filled and made visible only for type 2.
        if (type == 2) {
            iconView.setBackgroundResource(R.drawable.img_popup_relay_icn);
            titleView.setBackgroundResource(R.drawable.img_popup_relay_text);
            tvMsg.setVisibility(View.VISIBLE);
            tvMsg.setText(msg);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView. The window behind the pop-up is
        // dimmed to half.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.exit_activity);

        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);

        iconView = (ImageView) findViewById(R.id.iv_exit_icon);
        titleView = (ImageView) findViewById(R.id.iv_exit_title);
        final ImageView adImage = (ImageView) findViewById(R.id.ad_image);

        // Without extras the type stays 0 and setupDialog leaves the layout unchanged.
        int dialog_type = 0;
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            dialog_type = extras.getInt("extras_dialog_type");
        }

        setupDialog(dialog_type);

        // Clicks on the ad image are taken with no action.
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Passes the window's decor view to ViewRecycler.recycle and requests garbage collection
        // before the base class teardown.
        ViewRecycler.recycle(getWindow().getDecorView());
        System.gc();
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }
}
