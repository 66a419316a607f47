/*
 * Shows a dimmed pop-up whose content depends on the int extra "extras_dialog_type". Type 3 shows
 * the exit message, type 6 lets the player pick a hint kind with two toggles, and type 7 plays a
 * sound, starts the girl image animation and leaves only the hint button. Any other type keeps the
 * layout as inflated. OK and hint finish with RESULT_OK and cancel with RESULT_CANCELED, while the
 * picked hint kind goes to AppPrefs.setHintType. Each sound replaces the activity's MediaPlayer,
 * which is released in onDestroy.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalrotro.korea.network.AppUtils;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.prefs.RelayPointPrefs;
import com.zalrotro.korea.speedrelay.R;

public class ExitWord_Activity extends Activity {
    //***********************************
    //        main Initilization
    //***********************************
    private int coinCount = RelayPointPrefs.getRelayPoint();
    /**
     * Starts as an empty MediaPlayer from onCreate, so the first isPlaying check in playSound has
     * an object to ask. Each played sound replaces it.
     */
    private MediaPlayer player;

    private ToggleButton oneWordToggle, answerToggle;
    private TextView explainText, coinExplainText;
    private TextView spaceText1, spaceText2, spaceText3;
    private ImageView girlImage;
    AnimationDrawable girlAnimation;

    /**
     * Deselects both toggles and plays the click, then selects the clicked one and stores its hint
     * kind: 1 for one word, 2 for the answer. Choosing the answer with fewer than 5 coins shows a
     * toast, leaves both toggles off and stores 0.
     */
    View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            oneWordToggle.setSelected(false);
            answerToggle.setSelected(false);
            playSound(1);

            int type = 0;

            switch (v.getId()) {
                case R.id.oneWord:
                    type = 1;
                    oneWordToggle.setSelected(true);
                    break;

                case R.id.answer:
                    // coinCount is read from RelayPointPrefs when the activity is built, so coins
                    // gained or spent while the dialog is open are not seen here.
                    if (coinCount < 5) {
                        AppUtils.makeToast(getString(R.string.useupcoin), Toast.LENGTH_SHORT).show();
                    } else {
                        type = 2;
                        answerToggle.setSelected(true);
                    }
                    break;
            }

            AppPrefs.setHintType(type);
        }
    };


    /**
     * Wires the three buttons, then adapts the layout to type. Each button sets the result before
     * finish so the caller receives it, and the slide animation is applied to the closing.
     */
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
                setResult(Activity.RESULT_OK);
                finish();

                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
            }
        });

        final ImageButton btnHint = (ImageButton) findViewById(R.id.ib_hint);
        btnHint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();

                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
            }
        });


        String msg = getString(R.string.exit_msg);

        switch (type) {
            case 3:
                girlImage.setBackgroundResource(R.drawable.img_wordgame);
                coinExplainText.setVisibility(View.GONE);
                oneWordToggle.setVisibility(View.GONE);
                answerToggle.setVisibility(View.GONE);
                explainText.setText(msg);

                break;

            // Hint picker: the spacers are removed, the toggles are shown and one word is
            // preselected. Hint type 1 is stored so the stored value matches the preselected
            // toggle even if nothing is clicked.
            case 6:
                spaceText1.setVisibility(View.GONE);
                spaceText2.setVisibility(View.GONE);
                spaceText3.setVisibility(View.GONE);

                girlImage.setBackgroundResource(R.drawable.btn_tt_hint_press);

                coinExplainText.setVisibility(View.VISIBLE);
                oneWordToggle.setVisibility(View.VISIBLE);
                answerToggle.setVisibility(View.VISIBLE);

                oneWordToggle.setSelected(true);

                msg = getString(R.string.select_msg);
                explainText.setText(msg);

                AppPrefs.setHintType(1);

                break;

            case 7:
                playSound(2);
                // Requires girl_image's background in the layout to be an AnimationDrawable,
                // otherwise the cast throws.
                girlAnimation = (AnimationDrawable) girlImage.getBackground();
                if (girlAnimation != null) {
                    girlAnimation.start();
                }

                coinExplainText.setVisibility(View.GONE);
                oneWordToggle.setVisibility(View.GONE);
                answerToggle.setVisibility(View.GONE);
                coinExplainText.setVisibility(View.GONE);

                btnOK.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
                btnHint.setVisibility(View.VISIBLE);


                msg = getString(R.string.stage_last);
                explainText.setText(msg);

                break;
        }
    }

    /**
     * Type 2 picks the spain sound and any other type the click. A new sound only starts when the
     * current one has stopped, so a click during a playing sound is dropped. The old player is
     * released before a new one is created, and errors are printed with no sound played.
     */
    private void playSound(int type) {
        int resID = R.raw.click;
        if (type == 2)
            resID = R.raw.spain;

        try {
            if (!player.isPlaying()) {
                player.release();
                player = MediaPlayer.create(this, resID);
                player.setLooping(false);
                player.start();
            }
        } catch (final Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The base class finishes the activity. No result was set on this path, so the caller sees
        // RESULT_CANCELED.
        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and dim settings are applied before setContentView, and the window
        // behind the pop-up is dimmed to half.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags =

                WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.exitword_activity);

        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);

        player = new MediaPlayer();

        explainText = (TextView) findViewById(R.id.tv_explain);
        coinExplainText = (TextView) findViewById(R.id.coin_explain);

        girlImage = (ImageView) findViewById(R.id.girl_image);

        spaceText1 = (TextView) findViewById(R.id.space1);
        spaceText2 = (TextView) findViewById(R.id.space2);
        spaceText3 = (TextView) findViewById(R.id.space3);

        oneWordToggle = (ToggleButton) findViewById(R.id.oneWord);
        answerToggle = (ToggleButton) findViewById(R.id.answer);


        oneWordToggle.setOnClickListener(optionClickListener);
        answerToggle.setOnClickListener(optionClickListener);

        // Without extras the type stays 0, which matches no case in setupDialog and keeps the
        // layout as inflated.
        int dialog_type = 0;
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            dialog_type = extras.getInt("extras_dialog_type");
        }
        setupDialog(dialog_type);
    }

    /**
     * Stops the animation and releases the sound so neither outlives the dialog.
     */
    @Override
    protected void onDestroy() {
        if (girlAnimation != null) {
            girlAnimation.stop();
            girlAnimation = null;
        }

        if (player != null) {
            player.release();
            player = null;
        }

        super.onDestroy();
    }
}
