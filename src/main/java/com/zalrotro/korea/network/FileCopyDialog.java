/*
 * Shows a modal, non-cancelable dialog on a translucent theme, with the screen behind dimmed by
 * half. Its title and message text come from the type given at construction: 0 for the install
 * strings, 1 for the search strings.
 */
package com.zalrotro.korea.network;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalrotro.korea.speedrelay.R;

public class FileCopyDialog extends Dialog {

    private int type;

    public FileCopyDialog(Context context, int type) {
        super(context, android.R.style.Theme_Translucent);
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before setContentView, because window features cannot
        // be requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // A dimAmount of 0.5 darkens what lies behind the dialog by half, and it takes effect only
        // with FLAG_DIM_BEHIND set.
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_copy_dialog);
        setCancelable(false);

        TextView title = (TextView) findViewById(R.id.progress_title);
        TextView msg = (TextView) findViewById(R.id.progress_msg);
        // Any type other than 0 or 1 leaves the layout's own texts in place.
        switch(type) {
            case 0:
                title.setText(R.string.dialog_install_title);
                msg.setText(R.string.dialog_install_msg);
                break;
            case 1:
                title.setText(R.string.dialog_search_title);
                msg.setText(R.string.dialog_search_msg);
                break;
        }

    }

}
