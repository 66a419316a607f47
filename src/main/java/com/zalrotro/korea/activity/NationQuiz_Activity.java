/*
 * A Korean word quiz screen. Each question takes the next word from a shuffled list and shows
 * either its image or a sentence with the word blanked out. It also lays out 14 syllable keys: the
 * answer's syllables mixed with random filler syllables, then sorted. Key taps push onto the
 * selected/selectedCount stack and append to input; back pops one and clear empties both. OK runs
 * checkAnswer, which plays the mark animation in appear(), and a correct answer makes the
 * animation's end call nextQuestion. Hints cost one coin each, saved through RelayPointPrefs, and
 * an interstitial ad may show on leaving once more than two answers have been checked.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.ResourceIds;
import com.zalrotro.korea.network.AppUtils;
import com.zalrotro.korea.network.ViewRecycler;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.prefs.RelayPointPrefs;
import com.zalrotro.korea.speedrelay.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class NationQuiz_Activity extends Activity {

    /**
     * Lookup indexed by the quotient computed in toInitialConsonant; its 19 entries cover
     * quotients 0 to 18.
     */
    private static final char[] consonantTable =
            {0x3131, 0x3132, 0x3134, 0x3137, 0x3138, 0x3139, 0x3141, 0x3142, 0X3143, 0x3145, 0x3146,
                    0x3147, 0x3148, 0x3149, 0x314a, 0x314b, 0x314c, 0x314d, 0x314e};

    // initial consonant of a Hangul syllable
    private static char toInitialConsonant(char ch) {
        // Subtracts 0xAC00 and divides by 588 (21*28) to get the table index. For example, ch =
        // 0xAC00 + 2*588 + 5 gives 1181 / 588 = 2, so entry 2. A char below 0xAC00 gives a
        // negative index, and one whose quotient is above 18 runs past the table; both throw, and
        // the try in nextQuestion catches that.
        return consonantTable[(ch - 0xAC00) / (21 * 28)];
    }

    /**
     * Called from checkAnswer only for an exact match; also moves the progress bar, whose maximum
     * is levelLimit.
     */
    private void advanceLevel() {
        // level is capped at levelLimit, which initViews sets to the word count and uses as the
        // progress bar maximum.
        if (level < levelLimit) {
            level++;
            timeProgress.setProgress(level);
            levelButton.setText(String.valueOf(level));
        }
    }

    private void showWordImage(int wordIndex) {
        // An image name built from wordIndex and 0 is resolved through AppUtils; the path "-1" is
        // handled below as no image.
        String filepath = AppUtils.getImagePath(AppUtils.getImageName(wordIndex, 0), 1);
        try {
            // Either the word image or the text input is visible, never both; with no image the
            // blanked sentence in inputView stands in as the clue.
            if ("-1".equals(filepath)) {
                wordimage.setVisibility(View.INVISIBLE);
                inputView.setVisibility(View.VISIBLE);
            } else {
                inputView.setVisibility(View.INVISIBLE);
                wordimage.setVisibility(View.VISIBLE);
                Bitmap bitmap = BitmapFactory.decodeFile(filepath);
                wordimage.setScaleType(ImageView.ScaleType.FIT_XY);
                wordimage.setImageBitmap(null);
                wordimage.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            wordimage.setVisibility(View.INVISIBLE);
            inputView.setVisibility(View.VISIBLE);
        }
    }

    // single tap
    private void toggleKey(int i, int mode) {
        // Mode 0 pops the top of the 1-based selected stack: key i gets its normal background and
        // the key at selected[selectedCount] becomes tappable again. Callers pass i ==
        // selected[selectedCount].
        if (mode == 0) {
            keyViews[i].setBackgroundResource(cellBackgrounds[1]);
            keyViews[selected[selectedCount]].setClickable(true);
            selected[selectedCount] = 0;
            selectedCount--;
            if (selectedCount < 0) selectedCount = 0;
        } else {
            // Mode 1 pre-increments, so slot 0 is never used. Selecting keys 4 then 7 gives
            // selected[1]=4, selected[2]=7 and selectedCount 2; a back press then calls
            // toggleKey(7, 0) and leaves selectedCount 1.
            selectedCount++;
            selected[selectedCount] = i;
            keyViews[i].setBackgroundResource(cellBackgrounds[2]);
            keyViews[i].setClickable(false);
        }

    }

    private void checkAnswer(String str) {
        // Each key adds one syllable, so a valid input has at least two; a shorter one returns
        // without counting, animating or resetting anything.
        str = str.trim();

        // too short
        if (str.length() < 2) {
            return;
        }

        // Counts every checked answer, right or wrong; the interstitial on leaving depends on this
        // count exceeding 2.
        problemCount++;
        selectedCount = 0;
        int resultDrawable = R.drawable.word_true;
        // An exact match advances the level; another same-length word from the list is accepted
        // but does not tick it. A wrong answer leaves is_continue false, so the same question
        // stays after the animation, and clears the keys and input as Clear does.
        if (str.equals(answer)) {
            is_continue = true;
            inputView.setText(hint);
            advanceLevel();
        } else if (matchWord(str)) {
            is_continue = true;
            inputView.setText(hint);
        } else {
            is_continue = false;
            resultDrawable = R.drawable.word_false;
            clearBtn.callOnClick();
        }

        // Clearing first makes the new drawable replace any bitmap left from the previous result.
        answercheck.setImageBitmap(null);
        answercheck.setImageResource(resultDrawable);

        appear();
    }

    private void initViews() {
        // Words are fetched with argument 2, copied into a list and shuffled, then written back in
        // place, so question order differs each time the screen is created.
        wordIndexes = AppUtils.getWordIndices(2);
        List<Integer> serialList = new ArrayList<Integer>();
        for (int i = 0; i < wordIndexes.length; i++) {
            serialList.add(wordIndexes[i]);
        }
        Collections.shuffle(serialList);
        for (int i = 0; i < wordIndexes.length; i++) {
            wordIndexes[i] = serialList.get(i);
        }

        // One level per word, so the level and progress bar can reach the word count but not
        // exceed it.
        levelLimit = wordIndexes.length;

        adView = (AdView) findViewById(R.id.adView);
        // nextQuestion advances index before reading a word, so the first question shown is
        // wordIndexes[1], not wordIndexes[0].
        index = 0;
        backBtn = (ImageButton) findViewById(R.id.g_ib_keyboard_key_back);

        hintBtn = (ImageButton) findViewById(R.id.g_ib_keyboard_key_hint);
        clearBtn = (ImageButton) findViewById(R.id.g_ib_keyboard_key_clear);

        passBtn = (ImageButton) findViewById(R.id.g_ib_keyboard_key_pass);

        answercheck = (ImageView) findViewById(R.id.answercheck);
        wordimage = (ImageView) findViewById(R.id.g_tv_word_image);

        inputView = (TextView) findViewById(R.id.g_tv_keyboard_input);

        levelButton = (Button) findViewById(R.id.currentlevel);
        levelButton.setText(String.valueOf(level));
        keyViews[0] = (TextView) findViewById(R.id.g_ib_keyboard_key_0);
        keyViews[1] = (TextView) findViewById(R.id.g_ib_keyboard_key_1);
        keyViews[2] = (TextView) findViewById(R.id.g_ib_keyboard_key_2);
        keyViews[3] = (TextView) findViewById(R.id.g_ib_keyboard_key_3);
        keyViews[4] = (TextView) findViewById(R.id.g_ib_keyboard_key_4);
        keyViews[5] = (TextView) findViewById(R.id.g_ib_keyboard_key_5);
        keyViews[6] = (TextView) findViewById(R.id.g_ib_keyboard_key_6);
        keyViews[7] = (TextView) findViewById(R.id.g_ib_keyboard_key_7);
        keyViews[8] = (TextView) findViewById(R.id.g_ib_keyboard_key_8);
        keyViews[9] = (TextView) findViewById(R.id.g_ib_keyboard_key_9);
        keyViews[10] = (TextView) findViewById(R.id.g_ib_keyboard_key_10);
        keyViews[11] = (TextView) findViewById(R.id.g_ib_keyboard_key_11);
        keyViews[12] = (TextView) findViewById(R.id.g_ib_keyboard_key_12);
        keyViews[13] = (TextView) findViewById(R.id.g_ib_keyboard_key_13);


        // Only nine slot views are bound although the array holds ten; this is why nextQuestion
        // skips any word longer than nine syllables.
        keyInputview[0] = (TextView) findViewById(R.id.keyboard0);
        keyInputview[1] = (TextView) findViewById(R.id.keyboard1);
        keyInputview[2] = (TextView) findViewById(R.id.keyboard2);
        keyInputview[3] = (TextView) findViewById(R.id.keyboard3);
        keyInputview[4] = (TextView) findViewById(R.id.keyboard4);
        keyInputview[5] = (TextView) findViewById(R.id.keyboard5);
        keyInputview[6] = (TextView) findViewById(R.id.keyboard6);
        keyInputview[7] = (TextView) findViewById(R.id.keyboard7);
        keyInputview[8] = (TextView) findViewById(R.id.keyboard8);

        coinButton = (Button) findViewById(R.id.currentcoin);
        // The coin balance is read once here and written back after each paid hint.
        coins = RelayPointPrefs.getRelayPoint();
        coinButton.setText(String.valueOf(coins));

        g_ib_ok = (ImageButton) findViewById(R.id.g_ib_ok);
        mini_button = (LinearLayout) findViewById(R.id.mini_button);
        g_ib_keyboard = (LinearLayout) findViewById(R.id.g_ib_keyboard);

        ib_finish = (ImageButton) findViewById(R.id.ib_finish);
        ib_restart = (ImageButton) findViewById(R.id.ib_restart);

        timeProgress = (ProgressBar) findViewById(R.id.g_pb_keyboard_limited_time);
        timeProgress.setMax(levelLimit);

        RelativeLayout head = (RelativeLayout) findViewById(R.id.g_rl_problem);
        LinearLayout bottom = (LinearLayout) findViewById(R.id.g_dic_bottom);

        // The stored start color is reduced modulo ResourceIds.buttonIds.length and the result
        // indexes colorIds; the header and bottom bar share the same color.
        int i = AppPrefs.getStartColor() % ResourceIds.buttonIds.length;
        int colorId = ResourceIds.colorIds[i];
        head.setBackgroundResource(colorId);
        bottom.setBackgroundResource(colorId);
    }

    private boolean matchWord(String str) {
        // Only words with the same length as the current answer can count as an alternative
        // correct answer.
        if (str.length() != answer_len) {
            return false;
        } else {
            // Scans the whole shuffled list, including the current word itself, and stops at the
            // first word whose reading 1 equals str.
            for (int i = 0; i < wordIndexes.length; i++) {
                if (str.compareTo(AppUtils.getReading(wordIndexes[i], 1)) == 0) {
                    hint = "  " + AppUtils.getReading(wordIndexes[i], 3) + "  ";
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * answer is reading 1 of the current word, and answer_len is its syllable count, kept at nine
     * or less by nextQuestion.
     */
    private String answer = "";
    private int answer_len = 0;
    /**
     * input is the text built from tapped keys, one syllable per tap. hint is the full sentence,
     * padded with two spaces on each side, shown after a correct answer.
     */
    private String input = "";
    private String hint = "";

    private TextView[] keyInputview = new TextView[10];

    private void nextQuestion(){
        // Only the first 21 entries are copied into the filler pool, and 14 of them fill the keys
        // before the answer syllables overwrite the front.
        String fillerSyllables[] = new String[]{"각", "나","대","론","물","바","수","이","자","차","통","포","화","가","농","도","마","비","상","아","지","정"};

        wordimage.setVisibility(View.INVISIBLE);
        inputView.setVisibility(View.VISIBLE);
        // initialize
        ArrayList<String> fillerList = new ArrayList<String>();
        for (int i = 0; i < 21; i++) {
            fillerList.add(fillerSyllables[i]);
        }
        Collections.shuffle(fillerList);
        for (int i = 0; i < 14; i++) {
            keyLabels[i] = fillerList.get(i);
            selected[i] = 0;
        }
        // The slot views start hidden (GONE) and are made INVISIBLE only for the answer's length
        // below, so the first hint reveals exactly answer_len slots.
        for(int i=0; i < 9; i++) {
            keyInputview[i].setVisibility(View.GONE);
        }
        // Starting at 10 forces at least one pass, so every call moves to a new word. Words longer
        // than nine syllables are skipped, wrapping to the start of the list.
        answer_len = 10;
        while (answer_len > 9) {
            index = (index + 1) % wordIndexes.length;
            answer = AppUtils.getReading(wordIndexes[index], 1);
            hint = "  " + AppUtils.getReading(wordIndexes[index], 3) + "  ";
            answer_len = answer.length();
        }
        showWordImage(wordIndexes[index]);

        // The clue sentence has the answer replaced by "(   )" and is set as the TextView hint,
        // which shows while the input text is empty.
        String blankedHint = AppUtils.getReading(wordIndexes[index], 3);
        if (blankedHint.contains(answer)) {
            blankedHint = blankedHint.replace(answer, "(   )");
        }
        blankedHint = "  " + blankedHint + "  ";
        inputView.setHint(blankedHint);
        input = "";
        inputView.setText(input);
        try {
            // The answer syllables overwrite keyLabels[0..answer_len-1]. For a 3-syllable answer,
            // keys 0 to 2 hold the answer and keys 3 to 13 keep shuffled fillers, and all 14 are
            // then sorted together.
            for (int j = 0; j < answer_len; j++) {
                keyLabels[j] = answer.substring(j, j + 1).trim();
                keyAnswers[j]= keyLabels[j];
            }
            for(int k =0; k<answer_len;k++) {
                // Must run before the sort below, while keyLabels[k] still holds the k-th answer
                // syllable.
                consonantChars[k] = toInitialConsonant(keyLabels[k].charAt(0));
                keyInputview[k].setVisibility(View.INVISIBLE);
                keyInputview[k].setText(String.valueOf(consonantChars[k]));
            }
            // Sorting must come after the answer syllables are copied into keyAnswers and after
            // the consonants are read, because it reorders keyLabels; from here on
            // keyLabels[i] is the label of keyViews[i], which the key click handler relies on.
            Arrays.sort(keyLabels);
            // All 14 keys are re-enabled with the normal background; this undoes selections left
            // from the previous question, since checkAnswer resets only selectedCount on success.
            for (int i = 0; i < 14; i++) {
                keyViews[i].setText(keyLabels[i]);

                keyViews[i].setClickable(true);
                keyViews[i].setBackgroundResource(cellBackgrounds[1]);
            }
            // Clearing the reveal flags and hint count gives each question a fresh hint sequence.
            for (int i = 0; i < 10; i++) {
                revealedSlots[i] = 0;
            }
            hintsGiven = 0;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "-411-", Toast.LENGTH_LONG).show();
        }
        // set animation
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.grid_random_start_fade);
        g_ib_keyboard.setLayoutAnimation(controller);
        g_ib_keyboard.setLayoutAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation anim) {
            }

            public void onAnimationRepeat(Animation anim) {
            }

            public void onAnimationEnd(Animation anim) {
            }
        });
    }
    private void appear() {
        // Both outcomes use the same animation on the result mark, and the next question is only
        // set up when it ends.
        Animation anim = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.appear);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                try {
                    answercheck.setVisibility(View.VISIBLE);
                    // After a correct answer the full sentence replaces the input while the mark
                    // is on screen.
                    if (is_continue) {
                        inputView.setText(hint);
                        inputView.setSelected(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                // Re-enables OK, which its handler blocks from the check until here.
                is_touch = false;
                answercheck.setVisibility(View.INVISIBLE);
                inputView.setSelected(false);
                // A wrong answer stays on the same question, with keys and input already cleared
                // by checkAnswer.
                if (is_continue) {
                    nextQuestion();
                }
            }
        });
        answercheck.startAnimation(anim);
    }
    private ImageButton backBtn;
    private ImageButton hintBtn;
    private ImageButton clearBtn;
    private ImageButton passBtn;


    private TextView inputView;
    /**
     * keyViews, keyIds and keyLabels share positions 0 to 13; keyLabels is rewritten in sorted
     * order each question.
     */
    private TextView[] keyViews = new TextView[14];
    private int[] keyIds = {R.id.g_ib_keyboard_key_0, R.id.g_ib_keyboard_key_1,
            R.id.g_ib_keyboard_key_2, R.id.g_ib_keyboard_key_3, R.id.g_ib_keyboard_key_4,
            R.id.g_ib_keyboard_key_5, R.id.g_ib_keyboard_key_6, R.id.g_ib_keyboard_key_7,
            R.id.g_ib_keyboard_key_8, R.id.g_ib_keyboard_key_9, R.id.g_ib_keyboard_key_10,
            R.id.g_ib_keyboard_key_11, R.id.g_ib_keyboard_key_12, R.id.g_ib_keyboard_key_13};
    private String keyLabels[] = new String[14];;
    private InterstitialAd interstitialAd;

    private int hintsGiven;
    /**
     * Stack of selected key positions; slot 0 is never used because selectedCount is
     * pre-incremented before each write.
     */
    private int selected[] = new int[14];;
    /**
     * Initial consonant of each answer syllable, in answer order, shown in the slot views after
     * the first hint.
     */
    private char consonantChars[] = new char[10];;
    /**
     * Keeps the answer syllables in order, since keyLabels is sorted afterwards.
     */
    private String keyAnswers[] = new String[10];
    /**
     * One flag per answer slot; 1 means the hint button has already shown that syllable.
     */
    private int revealedSlots[] = new int[10];;

    /**
     * Set after OK is pressed and cleared when the result animation ends or a key is tapped; while
     * set, OK does nothing.
     */
    private boolean is_touch;
    /**
     * Result of the last check; the animation callbacks in appear() read it to decide whether to
     * show the sentence and move on.
     */
    private boolean is_continue;

    // for total problemCount
    private int problemCount;

    // AdMob
    private AdView adView;

    /**
     * Replaced by the word count in initViews before any level is awarded.
     */
    private int levelLimit = 120;
    private int level = 0;
    private int coins = 0;

    /**
     * Number of selected keys, and also the top index of the selected stack.
     */
    private int selectedCount = 0;
    /**
     * Position in wordIndexes of the current question; nextQuestion advances it cyclically.
     */
    private int index;

    /**
     * Replaced by the array from AppUtils in initViews.
     */
    private int[] wordIndexes = new int[5000];
    private LinearLayout mini_button;
    private LinearLayout g_ib_keyboard;
    private ImageButton ib_finish;
    private ImageButton ib_restart;
    private ImageButton g_ib_ok;
    private Button coinButton;
    private Button levelButton;
    private ImageView answercheck;
    private ImageView wordimage;
    private ProgressBar timeProgress;

    /**
     * Index 1 is the normal key background and index 2 the selected one.
     */
    private int[] cellBackgrounds = {R.drawable.null_null
            , R.drawable.n_img_puzzle_cell01
            , R.drawable.n_img_cell_blue01 };

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // The interstitial shows only after more than two checked answers and only if one has
        // finished loading; the screen closes either way.
        if (problemCount > 2) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
        finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView. The window dims what lies behind
        // it by half.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = .5f;
        getWindow().setAttributes(params);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.choseng_activity);
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);

        // initialize
        initViews();
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_page_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Reloading after each close keeps an ad ready for the next time the screen is
                // left.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

        });
        loadAd();

        nextQuestion();

        backBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // With nothing selected, back only brings the word image back.
                if (selectedCount < 1) {
                    showWordImage(wordIndexes[index]);
                    return;
                }
                // Removing the last selected key empties the input, so the image returns as the
                // clue.
                if (selectedCount == 1) {
                    showWordImage(wordIndexes[index]);
                }
                toggleKey(selected[selectedCount], 0);

                try {
                    // Each key adds one syllable, so dropping the last character undoes exactly
                    // one tap.
                    if (input.length() > 1)
                        input = input.substring(0, input.length() - 1);
                    else
                        input = "";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                inputView.setText(input);
            }
        });

        g_ib_ok.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // Blocks repeated checks while the result animation runs. A too-short
                        // input still sets is_touch, so OK stays blocked until a key is tapped.
                        if (is_touch)
                            return;
                        checkAnswer(input);
                        is_touch = true;
                    }
                }
        );


        ib_finish.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // Same leave rule as the back button: an interstitial after more than two
                        // checked answers, if loaded.
                        if (problemCount > 2) {
                            if (interstitialAd.isLoaded()) {
                                interstitialAd.show();
                            }
                        }
                        finish();
                        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
                    }
                }
        );

        ib_restart.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        g_ib_ok.setVisibility(View.VISIBLE);
                        g_ib_keyboard.setVisibility(View.VISIBLE);
                        mini_button.setVisibility(View.GONE);
                        // Only the level display is reset here; problemCount, coins and the word
                        // order carry over.
                        level = 0;
                        levelButton.setText(String.valueOf(level));
                        nextQuestion();
                    }
                }
        );

        clearBtn.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // Unlike back, this resets every key and empties the whole stack at once.
                        for (int i = 0; i < 14; i++) {
                            keyViews[i].setBackgroundResource(cellBackgrounds[1]);
                            keyViews[i].setClickable(true);
                            selected[i] = 0;
                        }
                        selectedCount = 0;

                        showWordImage(wordIndexes[index]);
                        input = "";
                        inputView.setText(input);
                    }

                }

        );

        hintBtn.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // hintsGiven counts the consonant hint too, so at most answer_len - 1
                        // syllables are ever revealed. With answer_len 3: the first hint shows the
                        // consonants (hintsGiven 1), two more reveal two syllables (hintsGiven 3), then
                        // hints stop with one syllable still hidden. That leaves an unrevealed
                        // slot, so the probe below always ends.
                        if(hintsGiven <answer_len){
                            // With no coins a toast is shown and neither the hint count nor the
                            // coins change.
                            if (coins < 1) {
                                AppUtils.makeToast(getString(R.string.useupcoin), Toast.LENGTH_LONG).show();
                            } else {
                                if (hintsGiven < 1) {
                                    // first hint: show all initial consonants
                                    for(int m=0; m<answer_len;m++) {
                                        keyInputview[m].setVisibility(View.VISIBLE);
                                    }
                                    hintsGiven++;
                                } else {
                                    // reveal a random syllable not yet shown
                                    Random rand = new Random();
                                    int slot = rand.nextInt(answer_len);
                                    while (true) {
                                        if (revealedSlots[slot] == 0)
                                            break;
                                        else {
                                            slot++;
                                            slot = slot % answer_len;
                                        }
                                    }
                                    hintsGiven++;
                                    revealedSlots[slot] = 1;
                                    keyInputview[slot].setText(keyAnswers[slot]);
                                }
                                // Each hint, consonants or syllable, costs one coin, and the new
                                // balance is saved at once.
                                coins--;
                                coinButton.setText(String.valueOf(coins));
                                RelayPointPrefs.setRelayPoint(coins);
                            }
                        }
                    }
                }
        );

        passBtn.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // Passing moves on without changing level or problemCount; nextQuestion
                        // then resets the slot views for the new word.
                        keyInputview[0].setText(keyAnswers[0]);
                        selectedCount = 0;
                        nextQuestion();
                    }
                }
        );

        for (int i = 0; i < 14; i++) {
            keyViews[i].setOnClickListener(
                    new OnClickListener() {
                        public void onClick(View v) {
                            wordimage.setVisibility(View.INVISIBLE);
                            inputView.setVisibility(View.VISIBLE);
                            // Allows at most ten selections: selectedCount reaches 10, so selected never
                            // goes past index 10 of its 14 slots.
                            if (selectedCount > 9) {
                                return;
                            }
                            int touchedView = 0;
                            // A key tap re-enables OK, including after a short input was rejected.
                            is_touch = false;
                            for (int i = 0; i < 14; i++) {
                                // keyIds must list ids in the same order as keyViews, because the
                                // matched position is used for keyViews, selected and keyLabels
                                // alike.
                                if (v.getId() == keyIds[i]) {
                                    toggleKey(i, 1);
                                    touchedView = i;
                                }
                            }
                            // keyLabels[touchedView] holds the same text shown on the tapped key,
                            // since both come from the sorted array.
                            input += keyLabels[touchedView];
                            inputView.setText(input);
                        }
                    }
            );
        }

        // Installs a second listener on the interstitial; its onAdClosed also reloads an ad.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void a() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
            }

            @Override
            public void b() {
            }

            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void d() {
            }

            @Override
            public void e() {
            }
        });
    }

    @Override
    protected void onDestroy() {
        ViewRecycler.recycle(getWindow().getDecorView());
        // Runs after ViewRecycler has processed the decor view, asking the VM to collect what it
        // released.
        System.gc();

        if (adView != null) {
            adView.a();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here with the same ad-then-finish steps as onBackPressed, and the event
        // is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (problemCount > 2) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
            finish();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.a();
        }
        super.onPause();
    }


    @Override
    protected void onResume() {
        if (adView != null) {
            adView.a();
        }
        super.onResume();
    }

    /* Load Ad on Banner */
    private void loadAd() {
        Bundle extras = new Bundle();
        // The network extras bundle is passed through AdMobAdapter and asks for ads rated no
        // higher than PG.
        extras.putString("max_ad_content_rating", "PG");
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        adView.loadAd(adRequest);

        // set AdMob Listener
        adView.setAdListener(new AdListener() {

            @Override
            public void a() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // Only a network failure produces a visible message; every other load failure is
                // ignored.
                switch (error.getCode()) {
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        // Unable to get network
                        Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
                        return;
                    default:
                        return;
                }
            }

            @Override
            public void b() {

            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void d() {

            }
        });
    }


}
