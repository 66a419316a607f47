/*
 * Runs a timed word-chain relay game in which the player and the computer take turns, each new
 * word having to start with the last syllable of the previous word or with a mapped alternative of
 * that syllable. Player input goes from the edit field or the enter button into submitInput, which
 * checks the word against dictionary ranges found by findWordRange, scores it, adds a row to
 * relayEntries (shown by RelayAdapter) and starts computerTurnTimer. When that timer finishes,
 * findChainWord searches for the computer's reply. If it finds none, advanceLevel and a result
 * timer award points and nextWord supplies a fresh word. Used words are tracked in wordTagBuffer
 * for the main dictionary and in usedWordIds for the alternative list, and both are saved with the
 * row table savedRows when the game is paused. A one-second gameTimer drives the clock and calls
 * endGame, which stores scores and rankings in AppPrefs and opens the ranking screen; that
 * screen's result either restarts or closes the game.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.ZalrotroApplication;
import com.zalrotro.korea.ResourceIds;
import com.zalrotro.korea.network.AppUtils;
import com.zalrotro.korea.network.JsonApiTask;
import com.zalrotro.korea.network.SpeechUtils;
import com.zalrotro.korea.network.ViewRecycler;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.prefs.RelayPointPrefs;
import com.zalrotro.korea.speedrelay.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Relay_Activity extends Activity {
    /**
     * Number of counted turns needed before countTurn raises the level. refreshStepsLabel shows
     * stepsPerGrade minus streak, so a streak of 3 displays 7.
     */
    private static int stepsPerGrade = 10;
    /**
     * 1 when the sound preference is on, otherwise 0. playSound plays only when its second
     * argument is 1, so calls that pass this field follow the preference, while the clock warnings
     * pass 1 directly.
     */
    private int soundOn;
    private int languageIndex;
    /**
     * Set to 1 in initGame. setAttemptLimit uses cycleIndex % 3 to choose its branch, so with the
     * value 1 the limit starts at 4 and grows by level, unless armType is 3.
     */
    private int cycleIndex;
    /**
     * Score shown while a count-up animation runs. It starts from totalScore and grows by one per
     * tick, and the finishing handler then overwrites the display with the real totalScore.
     */
    private int animatedScore;
    /**
     * Points for the current word. submitInput and acceptAnswer set it, checkSpecialMission can
     * add to it, and createComputerTurnTimer and startScoreAnimation derive their timer lengths
     * from it.
     */
    private int pendingPoints;
    /**
     * animDuration and tickInterval are shared scratch values: createComputerTurnTimer and
     * startScoreAnimation each recompute both just before building their timer, so neither relies
     * on values left by the other.
     */
    private int animDuration;
    private int tickInterval;
    private CountDownTimer hintTimer;
    private CountDownTimer resultTimer;
    private CountDownTimer computerTurnTimer;
    private CountDownTimer gameTimer;
    private ProgressBar timeBar;
    private ProgressBar circleProgress;
    private String playerId;
    AnimationDrawable surpriseAnimation;
    private RelativeLayout titleLayout;
    private LinearLayout missionLayout;
    private EditText inputField;
    private InputMethodManager inputMethodManager;
    private TextView inputLabel;
    private TextView hintCountLabel;
    private TextView cycleHitLabel;
    private String wordCategory;
    private String wordTitle;
    private String wordMeaning;
    private Animation sentenceAnimation;
    private int bestScore;
    private ImageButton enterButton;
    private ImageButton hintKeyButton;
    private ImageButton playButton;
    private Button passButton;
    private Button nonPassButton;
    private TextView scoreText;
    private TextView progressPointText;
    private TextView missionText;
    private TextView surpriseMissionText;
    private ImageView backImage;
    private ImageView backAnimal;
    private ListView relayList;
    private RelayAdapter relayAdapter;
    /**
     * Backing list shared with RelayAdapter: rows are appended here and appear only after
     * notifyDataSetChanged is called.
     */
    private ArrayList<RelayEntry> relayEntries;
    /**
     * Hint and arm tickets, loaded from RelayPointPrefs and written back whenever one is spent.
     * With fewer than 1 ticket, the hint buttons open the free-coin screen instead.
     */
    private int hintTickets;
    private int backIndex;
    private RelativeLayout hintLayout;
    private ImageView timerClock;
    private TextView timerText;
    private MediaPlayer player;
    private FrameLayout armsLayout;
    private ImageButton armsButton;
    private Button armHintButton;
    private Button armExplainButton;
    private Button currentLevelButton;
    private InterstitialAd interstitialAd;
    private RelativeLayout effectContainer;
    private String readingText = " ";
    private String wordNote = " ";
    private String currentWord = " ";
    private int currentWordId;
    /**
     * Syllable the next word must start with, normally set by parseWord from the last character of
     * the latest word.
     */
    private String chainChar = "";
    /**
     * Alternative start syllable from alternativeSyllable. It is empty when the current syllable
     * has no mapping, and in that case only chainChar is accepted.
     */
    private String altChainChar = "";
    /**
     * Syllable the computer searches first. parseWord sets it to altChainChar when one exists and
     * alternatives are enabled, otherwise to chainChar.
     */
    private String chainKey = "";
    /**
     * Text shown as the input hint: the chain syllable alone, or "syllable(alternative)" when an
     * alternative applies.
     */
    private String hintLabel = "";
    /**
     * Number of rows so far, used as the 1-based position of each new row. readWord increments it
     * (the alternative-list branch of submitInput does so directly), and saveRow stores the row at
     * wordCount - 1, so the increment must come before saveRow.
     */
    private int wordCount = 0;
    private int wordIndex = 3;
    /**
     * Level cap. findChainWord locks input and advanceLevel returns false once level reaches it,
     * and endGame restores it to 31.
     */
    private int maxLevel = 31;
    private int[] gradeImages = {R.drawable.grade_image1, R.drawable.grade_image2, R.drawable.grade_image3, R.drawable.grade_image4, R.drawable.grade_image5, R.drawable.grade_image6, R.drawable.grade_image7, R.drawable.grade_image8, R.drawable.grade_image9, R.drawable.grade_image10, R.drawable.grade_image11};
    /**
     * Saved row table, one column per field (type, position, word, reading, note, level, word id)
     * for up to 1100 rows. During a save, the two rows after the last list row hold the game
     * state.
     */
    private String[][] savedRows = new String[7][1100];
    /**
     * wordList[i] is a start syllable and wordStartIndex[i] is where its words begin in the
     * dictionary, so consecutive entries bound one syllable's span. The alt arrays play the same
     * part for the alternative list.
     */
    private int[] wordStartIndex = new int[2000];
    private String[] wordList = new String[2000];
    private int[] altWordStartIndex = new int[2000];
    private String[] altWordList = new String[2000];
    private String[] missionTypes = new String[8];
    private String[] missionComments = new String[7];
    private int currentMission = 0;
    private int previousMission = 0;
    /**
     * Pool of dictionary indexes for random picks. Slot 0 is skipped by every picker, which starts
     * from slot 1.
     */
    private int[] wordIds = new int[1000];
    private int totalScore = 0;
    private int level = 0;
    private int attemptLimit = 1;
    private int streak = 0;
    private int lastMinLength = 0;
    private int gameMode = 0;
    private int inputStarted = 0;
    private int startLevel = 0;
    private int turnParity = 0;
    private int selectedPosition = -1;
    private int animPoints = 0;
    private int layoutType = 0;
    private int newWordCount = 0;
    private boolean gameOver = false;
    private boolean missionPending = false;
    private boolean gradeUpPending = false;
    private boolean inputLocked = false;
    private boolean hintRequested = false;
    private boolean hintSolved = false;
    /**
     * One flag per word length, index = length - 2 and capped at 13. applyCombo sets and clears
     * them to detect runs of different lengths.
     */
    private int[] letterFlags = new int[15];
    /**
     * Six digits parsed from the game-rule preference by loadFeatureFlags. Each 1 turns on
     * alternative syllables or one group of word types.
     */
    private int[] featureFlags = new int[6];
    private String[] wordTypeNames = new String[15];
    private int comboCount = 0;
    private String comboText = "";
    private boolean missionBonus = false;
    private boolean newBest = false;
    private boolean missionShown = false;
    private boolean altEnabled = false;
    private boolean wordTypeFourEnabled = false;
    private boolean wordTypeThreeEnabled = false;
    private boolean wordTypeElevenEnabled = false;
    private boolean wordTypeNineEnabled = false;
    private boolean wordTypeSixEnabled = false;
    private int wordTypeCode = 0;
    private boolean audioReady = false;
    /**
     * One byte per dictionary index: 8 marks the word as used this game and any other value as
     * free. Mode 2 of wordTagState clears the first 97000 bytes, and readWriteWordTags saves or
     * loads all 97001.
     */
    private byte[] wordTagBuffer = new byte[97001];
    /**
     * Ids of alternative-list words used this game. Mode 6 of wordTagState increments
     * usedWordCount before storing, so entries fill from slot 1 and slot 0 stays at its saved or
     * default value.
     */
    private int[] usedWordIds = new int[1100];
    private int usedWordCount = 0;
    private int soundChar = 0;
    private String[] missionChars = new String[20];
    private String missionTarget = "";
    private boolean surpriseShown = true;
    private int missionIndex = 0;
    private int animStep = 1;
    /**
     * Parallel lookup tables for alternativeSyllable: the key at position i maps to the value at
     * position i, so both arrays must keep the same length and order.
     */
    private String[] syllableKeys = {"\ub140", "\ub141", "\ub144", "\ub150", "\ub155", "\ub1e8", "\ub274", "\ub77c", "\ub77d",
            "\ub780", "\ub784", "\ub78c", "\ub78d", "\ub791", "\ub798", "\ub7ad", "\ub7b5", "\ub7c9", "\ub824",
            "\ub825", "\ub828", "\ub82c", "\ub834", "\ub835", "\ub839", "\ub840", "\ub85c", "\ub85d", "\ub860",
            "\ub871", "\ub8b0", "\ub8cc", "\ub8e1", "\ub8e8", "\ub958", "\ub959", "\ub95c", "\ub960", "\ub96d",
            "\ub975", "\ub984", "\ub985", "\ub989", "\ub9ac", "\ub9b0", "\ub9bc", "\ub9bd"};
    private String[] syllableValues = {"\uc5ec", "\uc5ed", "\uc5f0", "\uc5fc", "\uc601", "\uc694", "\uc720", "\ub098", "\ub099",
            "\ub09c", "\ub0a0", "\ub0a8", "\ub0a9", "\ub0ad", "\ub0b4", "\ub0c9", "\uc57d", "\uc591", "\uc5ec",
            "\uc5ed", "\uc5f0", "\uc5f4", "\uc5fc", "\uc5fd", "\uc601", "\uc608", "\ub178", "\ub179", "\ub17c",
            "\ub18d", "\ub1cc", "\uc694", "\uc6a9", "\ub204", "\uc720", "\uc721", "\uc724", "\uc728", "\uc735",
            "\ub291", "\ub2a0", "\ub2a1", "\ub2a5", "\uc774", "\uc778", "\uc784", "\uc785"};
    private int gradeImageIndex = 0;
    /**
     * Arm button images indexed by the runtype chosen in armClickListener: 0 is the empty button,
     * then 3-letter, 4-letter, saja and joker.
     */
    private int[] armImages = {R.drawable.null_button, R.drawable.arm_3_press, R.drawable.arm_4_press, R.drawable.arm_saja_press, R.drawable.arm_joker_press};
    private int armType = 0;
    private int lastArmType = 0;
    private boolean jokerArmed = false;
    private boolean armsOpen = false;
    private boolean armActive = false;
    private boolean specialWord = false;
    private int bonusPoints = 0;
    private String[] explainLabels = new String[10];
    /**
     * Length of the round timer in milliseconds: 300000 equals timeLimit 300 seconds times 1000.
     * On restore it becomes the remaining seconds times 1000.
     */
    private int gameTimeMs = 300000;
    /**
     * Seconds counted by advanceTimeBar, one per game-timer tick. It drives the progress bar and
     * the 60- and 30-second warnings.
     */
    private int timeElapsed = 0;
    private int timeLimit = 300;
    /**
     * First digit of the ad-usage preference, parsed in onCreate. When it is above 0, running out
     * of tickets clamps the count to 0 and relabels the hint button.
     */
    private int hintBonus = 0;
    private int playCount = 0;
    private int[] levelImages = {R.drawable.level0, R.drawable.level1, R.drawable.level2, R.drawable.level3, R.drawable.level4};
    private boolean paused = false;
    /**
     * Set when saveOrLoadGame throws while restoring. onCreate then starts a fresh game instead of
     * continuing the saved one.
     */
    private boolean restoreFailed = false;

    /**
     * Adapter over relayEntries that inflates the layout chosen by rowLayoutId. Each row layout
     * holds a computer side (ids ending in 0) and a player side (ids ending in 1), and getView
     * shows only the side that matches the entry type.
     */
    private class RelayAdapter extends ArrayAdapter {
        private int layoutResId;
        private ArrayList<RelayEntry> entries;
        private LayoutInflater inflater;

        private RelayAdapter(Context context, int layoutResourceId, ArrayList<RelayEntry> objects) {
            super(context, layoutResourceId, objects);
            this.layoutResId = layoutResourceId;
            this.entries = objects;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * RelayEntry does not override equals, so this finds the last occurrence of the same
         * object by identity.
         */
        public int indexOf(RelayEntry object) {
            return this.entries.lastIndexOf(object);
        }

        public RelayEntry getEntry(int index) {
            return this.entries.get(index);
        }

        @Override
        public int getCount() {
            return this.entries.size();
        }

        @Override
        public Object getItem(int index) {
            return getEntry(index);
        }

        @Override
        public int getPosition(Object item) {
            return indexOf((RelayEntry) item);
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the list supplies one, so every visibility that a
            // type sets must be set again on each call.
            View view = convertView;
            if (view == null) {
                view = this.inflater.inflate(this.layoutResId, null);
            }
            RelayEntry entry = getEntry(index);
            if (entry != null) {
                int dataType = entry.getType();
                int wordId = entry.getWordId();
                ImageView levelImage = (ImageView) view.findViewById(R.id.comimage);
                ImageView mark = (ImageView) view.findViewById(R.id.word_image);
                // The word marker starts hidden for every row and is hidden again in the computer
                // branch.
                mark.setVisibility(View.INVISIBLE);
                // Type 0 is a computer row: its 0-suffixed views are shown and the player-side
                // views are hidden. Type 1 does the reverse.
                switch (dataType) {
                case 0:
                    levelImage.setVisibility(View.VISIBLE);
                    mark.setVisibility(View.GONE);
                    ((TextView) view.findViewById(R.id.insertitem1)).setVisibility(View.INVISIBLE);
                    ((TextView) view.findViewById(R.id.sol1)).setVisibility(View.INVISIBLE);
                    ((TextView) view.findViewById(R.id.sentence1)).setVisibility(View.GONE);
                    TextView sentence = (TextView) view.findViewById(R.id.sentence0);
                    TextView wordText = (TextView) view.findViewById(R.id.insertitem0);
                    wordText.setVisibility(View.VISIBLE);
                    TextView readingText = (TextView) view.findViewById(R.id.sol0);
                    // The note line shows only when the entry has a non-empty note, which readWord
                    // or submitInput supplied.
                    if (entry.getNote().length() > 0) {
                        sentence.setVisibility(View.VISIBLE);
                        sentence.setTextColor(-16428501);
                        sentence.setText(entry.getNote());
                    } else {
                        sentence.setVisibility(View.GONE);
                    }
                    int pos = entry.getPosition();
                    readingText.setVisibility(View.VISIBLE);
                    // selectedPosition holds the 1-based position of the tapped row (see
                    // rowClickListener), so only that row's reading is marked selected.
                    if (Relay_Activity.this.selectedPosition == pos) {
                        readingText.setSelected(true);
                    } else {
                        readingText.setSelected(false);
                    }
                    if (entry.hasImage()) {
                        levelImage.setImageResource(entry.getImageResId());
                    }
                    readingText.setText(entry.getReading());
                    wordText.setText(entry.getWord());
                    int color;
                    // Word ids 1, 2 and 3 get their own fixed colours, and every other id is drawn
                    // in black.
                    switch (wordId) {
                        case 1:
                            color = -7667712;
                            break;
                        case 2:
                            color = -16777011;
                            break;
                        case 3:
                            color = -13676721;
                            break;
                        default:
                            color = Color.BLACK;
                            break;
                    }
                    wordText.setTextColor(color);
                    break;
                case 1:
                    levelImage.setVisibility(View.INVISIBLE);
                    ((TextView) view.findViewById(R.id.insertitem0)).setVisibility(View.INVISIBLE);
                    ((TextView) view.findViewById(R.id.sol0)).setVisibility(View.INVISIBLE);
                    ((TextView) view.findViewById(R.id.sentence0)).setVisibility(View.GONE);
                    TextView sentence2 = (TextView) view.findViewById(R.id.sentence1);
                    TextView wordText2 = (TextView) view.findViewById(R.id.insertitem1);
                    wordText2.setVisibility(View.VISIBLE);
                    TextView readingText2 = (TextView) view.findViewById(R.id.sol1);
                    if (entry.getNote().length() > 0) {
                        sentence2.setVisibility(View.VISIBLE);
                        sentence2.setTextColor(-16428501);
                        sentence2.setText(entry.getNote());
                    } else {
                        sentence2.setVisibility(View.GONE);
                    }
                    int pos2 = entry.getPosition();
                    readingText2.setVisibility(View.VISIBLE);
                    readingText2.setText(entry.getReading());
                    if (Relay_Activity.this.selectedPosition == pos2) {
                        readingText2.setSelected(true);
                    } else {
                        readingText2.setSelected(false);
                    }
                    // The id 100000 marks a special word saved by submitInput. Drawing such a row
                    // clears the activity's specialWord flag.
                    if (wordId > 0 && wordId == 100000) {
                        Relay_Activity.this.specialWord = false;
                    }
                    wordText2.setText(entry.getWord());
                    // Every row built in this class passes true for hasImage, so player words are
                    // drawn in black.
                    wordText2.setTextColor(entry.hasImage() ? Color.BLACK : -4144960);
                    break;
                default:
                    break;
                }
            }
            return view;
        }
    }

    /**
     * Binds views and loads string resources. It must run before initGame, which writes to
     * armHintButton and the other views bound here.
     */
    private void bindViews() {
        this.effectContainer = (RelativeLayout) findViewById(R.id.effect_container);
        this.backImage = (ImageView) findViewById(R.id.back_image);
        this.backAnimal = (ImageView) findViewById(R.id.back_animal);
        this.backIndex = AppPrefs.getBackColor();
        // The saved colour index is reduced modulo the number of backgrounds, so a stale
        // preference cannot index past the array.
        this.backIndex %= ResourceIds.buttonIds.length;
        this.backImage.setBackgroundResource(ResourceIds.buttonIds[this.backIndex]);
        // Picks a random starting background image; nextBackgroundIndex later advances from this
        // index cyclically.
        this.gradeImageIndex = new Random().nextInt(this.gradeImages.length);
        this.backAnimal.setBackgroundResource(this.gradeImages[this.gradeImageIndex]);
        this.missionTypes = getResources().getStringArray(R.array.mission_type);
        this.wordTypeNames = getResources().getStringArray(R.array.word_type);
        this.missionChars = getResources().getStringArray(R.array.mission_char);
        // Shuffles the mission characters once per screen so that showMissionText, which steps
        // through them in order, offers them in a different order each time. The loops assume the
        // resource has at least 20 entries.
        ArrayList<String> shuffledChars = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            shuffledChars.add(this.missionChars[i]);
        }
        Collections.shuffle(shuffledChars);
        for (int i = 0; i < 20; i++) {
            this.missionChars[i] = shuffledChars.get(i);
        }
        this.missionComments = getResources().getStringArray(R.array.missioncomment_kor);
        this.hintKeyButton = (ImageButton) findViewById(R.id.g_ib_keyboard_key_hint);
        this.hintKeyButton.setBackgroundResource(R.drawable.btn_keyboard_enter01);
        this.enterButton = (ImageButton) findViewById(R.id.g_ib_keyboard_key_enter);
        this.playButton = (ImageButton) findViewById(R.id.g_tb_game_play);
        this.progressPointText = (TextView) findViewById(R.id.progcircle_point);
        this.scoreText = (TextView) findViewById(R.id.g_tv_keyboard_score);
        this.scoreText.setTextColor(Color.WHITE);
        this.scoreText.setText("0");
        for (int i = 0; i < 15; i++) {
            this.letterFlags[i] = 0;
        }
        this.passButton = (Button) findViewById(R.id.pass_btn);
        this.nonPassButton = (Button) findViewById(R.id.nonpass_btn);
        this.cycleHitLabel = (TextView) findViewById(R.id.cyclehit_point);
        this.missionText = (TextView) findViewById(R.id.display_mission);
        this.missionText.setTextColor(Color.YELLOW);
        // Start mode 2 is the monthly game: it compares against the monthly best and asks the
        // server for a count. Other modes use the all-time best.
        if (AppPrefs.getStartMan() == 2) {
            this.bestScore = AppPrefs.getMyMonthBestScore();
            requestCount();
        } else {
            this.bestScore = AppPrefs.getBestScore();
        }
        this.relayList = (ListView) findViewById(R.id.g_lv_relay);
        this.inputLabel = (TextView) findViewById(R.id.g_ib_input);
        this.hintCountLabel = (TextView) findViewById(R.id.g_ib_hint);
        this.inputField = (EditText) findViewById(R.id.et_settings_input_word);
        // Asks the input method to open in Korean input mode.
        this.inputField.setPrivateImeOptions("defaultInputmode=korean;");
        // inputFilter caps the field length and also closes an open hint panel on any typing.
        this.inputField.setFilters(new InputFilter[]{this.inputFilter});
        this.inputField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        showKeyboard(this.inputField);
        this.hintLayout = (RelativeLayout) findViewById(R.id.hint_layout);
        this.titleLayout = (RelativeLayout) findViewById(R.id.g_rl_title);
        this.missionLayout = (LinearLayout) findViewById(R.id.g_rl_mission);
        this.surpriseMissionText = (TextView) findViewById(R.id.surprise_mission);
        ImageView surpriseimage = (ImageView) findViewById(R.id.surpriseimage);
        // The image's background must be an AnimationDrawable, otherwise this cast throws.
        this.surpriseAnimation = (AnimationDrawable) surpriseimage.getBackground();
        this.armsLayout = (FrameLayout) findViewById(R.id.arms_layout);
        this.armsButton = (ImageButton) findViewById(R.id.g_ib_input_arms);
        ImageButton cancelButton = (ImageButton) findViewById(R.id.g_mission_cancel);
        this.armHintButton = (Button) findViewById(R.id.g_arm_hint);
        this.armExplainButton = (Button) findViewById(R.id.g_arm_explain);
        ImageButton arm3Button = (ImageButton) findViewById(R.id.g_arm_3);
        ImageButton arm4Button = (ImageButton) findViewById(R.id.g_arm_4);
        ImageButton armSajaButton = (ImageButton) findViewById(R.id.g_arm_saja);
        ImageButton armJokerButton = (ImageButton) findViewById(R.id.g_arm_joker);
        // All arm buttons and the cancel button share armClickListener, which tells them apart by
        // view id.
        arm3Button.setOnClickListener(this.armClickListener);
        arm4Button.setOnClickListener(this.armClickListener);
        armSajaButton.setOnClickListener(this.armClickListener);
        armJokerButton.setOnClickListener(this.armClickListener);
        cancelButton.setOnClickListener(this.armClickListener);
        this.timerClock = (ImageView) findViewById(R.id.timer_clock);
        this.timerText = (TextView) findViewById(R.id.timer_time);
    }

    private void initGame() {
        this.hintTickets = RelayPointPrefs.getRelayPoint();
        int i = 0;
        // The hint button keeps the gamestart5 label unless tickets are gone and hintBonus is
        // above 0.
        if (this.hintTickets >= 1 || this.hintBonus <= 0) {
            this.armHintButton.setText(getString(R.string.gamestart5));
        } else {
            this.armHintButton.setText(getString(R.string.gamestart4));
        }
        this.hintCountLabel.setText(String.valueOf(this.hintTickets));
        if (AppPrefs.getUseSound()) {
            i = 1;
        }
        this.soundOn = i;
        this.newWordCount = AppPrefs.getRelayMode();
        this.playerId = AppPrefs.getNickName();
        this.layoutType = AppPrefs.getRelayBalloon();
        // Mode 2 (monthly) plays the same way as mode 0, where the computer opens, so it is folded
        // into 0 for game flow. The monthly distinction is read from AppPrefs again in endGame.
        this.gameMode = AppPrefs.getStartMan();
        if (this.gameMode == 2) {
            this.gameMode = 0;
        }
        this.explainLabels = getResources().getStringArray(R.array.explain1_lang);
        // languageIndex selects which explanation is shown for each word and is used to index
        // explainLabels, which must hold at least 10 entries because the explain button cycles 0
        // to 9.
        this.languageIndex = AppPrefs.getWordLevel();
        this.armExplainButton.setText(this.explainLabels[this.languageIndex]);
        // Loads the word-id pool and the main and alternative start-syllable tables that
        // findWordRange and findAltWordRange search.
        this.wordIds = AppUtils.loadIndexes(0);
        this.wordStartIndex = AppUtils.loadIndexes(10);
        this.wordList = AppUtils.loadWords();
        this.altWordStartIndex = AppUtils.loadAltWordStarts();
        this.altWordList = AppUtils.loadAltWords();
        this.cycleIndex = 1;
        // With cycleIndex 1 and no arm yet, this sets attemptLimit to 4, so the computer first
        // searches grades 2 to 5.
        setAttemptLimit(0);
        this.startLevel = 0;
        this.level = this.startLevel;
        this.currentLevelButton = (Button) findViewById(R.id.current_level);
        this.timeBar = (ProgressBar) findViewById(R.id.g_pb_keyboard_limited_time);
        this.circleProgress = (ProgressBar) findViewById(R.id.progcircle);
        this.circleProgress.setVisibility(View.GONE);
        // The time bar counts elapsed seconds, so its maximum is the 300-second limit.
        this.timeBar.setMax(this.timeLimit);
        // Called with 0, this only resets the streak when a grade-up is pending and leaves the
        // mission panel alone.
        showMission(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate for it to apply to this window.
        setTheme(R.style.Theme_MainA);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.relay_activity);
        // Speech output is used only if the speech engine reports ready, and audioReady gates
        // every SpeechUtils call in this class.
        if (SpeechUtils.isTtsReady()) {
            this.audioReady = true;
            ((ZalrotroApplication) ZalrotroApplication.getInstance()).initTts();
        } else {
            this.audioReady = false;
        }
        // Requires the ad-usage preference to begin with a digit; its first digit becomes
        // hintBonus.
        this.hintBonus = Integer.parseInt(AppPrefs.getUsingAd().substring(0, 1));
        // bindViews must precede initGame and loadFeatureFlags, because both use views and arrays
        // set there.
        bindViews();
        initGame();
        loadFeatureFlags();
        this.interstitialAd = new InterstitialAd(getApplicationContext());
        this.interstitialAd.setAdUnitId(getResources().getString(R.string.admob_page_id));
        this.interstitialAd.loadAd(new AdRequest.Builder().build());
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loads the next interstitial as soon as one is closed, so a later pause or exit
                // finds it loaded.
                Relay_Activity.this.interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        // Starts with an empty player. playSound releases it and creates a new one for each sound.
        this.player = new MediaPlayer();
        this.relayEntries = new ArrayList<>();
        // The row layout depends on layoutType, which initGame read from preferences above.
        this.relayAdapter = new RelayAdapter(getApplicationContext(), rowLayoutId(), this.relayEntries);
        this.relayList.setAdapter(this.relayAdapter);
        this.relayList.setOnItemClickListener(this.rowClickListener);
        this.sentenceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.sentence_ani);
        this.sentenceAnimation.setAnimationListener(new EmptyAnimationListener());
        // Gives the hint request a 300 ms pause, shown as "Waiting..." in the field, before
        // showHintResult runs.
        this.hintTimer = new CountDownTimer(300, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Relay_Activity.this.showHintResult();
                Relay_Activity.this.inputField.setHint(Relay_Activity.this.hintLabel);
            }
        };
        this.enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Relay_Activity.this.submitInput(Relay_Activity.this.inputField.getText().toString());
            }
        });
        // Without tickets this opens the free-coin screen with request code 2345, and
        // onActivityResult reloads the ticket count when it returns.
        this.hintKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Relay_Activity.this.hintTickets < 1) {
                    Relay_Activity.this.startActivityForResult(new Intent(Relay_Activity.this, FreeCoin_Activity.class), 2345);
                    return;
                }
                Relay_Activity.this.armsOpen = true;
                Relay_Activity.this.armsLayout.setVisibility(View.VISIBLE);
            }
        });
        // Closes the hint panel without using the hint, and re-allows a hint request.
        this.nonPassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Relay_Activity.this.hintLayout.setVisibility(View.INVISIBLE);
                Relay_Activity.this.titleLayout.setVisibility(View.VISIBLE);
                Relay_Activity.this.hintRequested = false;
            }
        });
        this.passButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Relay_Activity.this.hintLayout.setVisibility(View.INVISIBLE);
                Relay_Activity.this.titleLayout.setVisibility(View.VISIBLE);
                Relay_Activity.this.hintRequested = false;
                // A hint that found no word counts as a pass, and the computer takes the turn
                // through the computer-turn timer.
                if (!Relay_Activity.this.hintSolved) {
                    Relay_Activity.this.createComputerTurnTimer();
                    if (Relay_Activity.this.computerTurnTimer != null) {
                        Relay_Activity.this.computerTurnTimer.start();
                    }
                }
            }
        });
        // Pausing saves the game and closes the screen. The next launch finds the saved flag and
        // restores the game in onCreate. The resume branch clears that flag.
        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Relay_Activity.this.paused) {
                    Relay_Activity.this.paused = false;
                    AppPrefs.setListRealyData(false);
                    Relay_Activity.this.showFeedback(6, "");
                    Relay_Activity.this.playButton.setBackgroundResource(R.drawable.n_btn_study_pause);
                    return;
                }
                Relay_Activity.this.paused = true;
                // Saves rows, game state, used-word tags and used alternative ids, and sets the
                // saved flag only when at least one row exists.
                Relay_Activity.this.saveOrLoadGame(0);
                Relay_Activity.this.showFeedback(5, "");
                Relay_Activity.this.playButton.setBackgroundResource(R.drawable.n_btn_study_play);
                if (Relay_Activity.this.interstitialAd.isLoaded()) {
                    Relay_Activity.this.interstitialAd.show();
                }
                Relay_Activity.this.finish();
            }
        });
        this.armExplainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles through the ten explanation languages and persists the choice. New rows
                // use it, rows already shown keep theirs.
                Relay_Activity.this.languageIndex = (Relay_Activity.this.languageIndex + 1) % 10;
                AppPrefs.setWordLevel(Relay_Activity.this.languageIndex);
                Relay_Activity.this.armExplainButton.setText(Relay_Activity.this.explainLabels[Relay_Activity.this.languageIndex]);
            }
        });
        this.armHintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Relay_Activity.this.inputLocked) {
                    return;
                }
                // A second request while one is open only shows a notice. A request without
                // tickets opens the free-coin screen.
                if (Relay_Activity.this.hintRequested) {
                    AppUtils.makeToast(Relay_Activity.this.getString(R.string.alreadyclick), Toast.LENGTH_SHORT).show();
                } else if (Relay_Activity.this.hintTickets < 1) {
                    Relay_Activity.this.startActivityForResult(new Intent(Relay_Activity.this, FreeCoin_Activity.class), 2345);
                } else {
                    Relay_Activity.this.hintRequested = true;
                    // A hint is searched only when AppUtils allows it and at least one word exists
                    // to chain from.
                    if (AppUtils.canUseHint() && Relay_Activity.this.wordCount > 0) {
                        if (Relay_Activity.this.hintTickets > 0) {
                            Relay_Activity.this.inputField.setHint("Waiting...");
                            Relay_Activity.this.hintTimer.start();
                        } else {
                            AppUtils.makeToast(Relay_Activity.this.getString(R.string.nohintitem), Toast.LENGTH_SHORT).show();
                            Relay_Activity.this.hintRequested = false;
                        }
                    }
                    Relay_Activity.this.onPause();
                }
            }
        });
        this.titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title cycles the background colour and stores the new index.
                Relay_Activity.this.backIndex = (Relay_Activity.this.backIndex + 1) % ResourceIds.buttonIds.length;
                Relay_Activity.this.backImage.setBackgroundResource(ResourceIds.buttonIds[Relay_Activity.this.backIndex]);
                AppPrefs.setBackColor(Relay_Activity.this.backIndex);
            }
        });
        this.inputLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Relay_Activity.this.showKeyboard(Relay_Activity.this.inputField);
            }
        });
        this.inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enterReleased = false;
                // Accepts the IME Done action or an Enter key release.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_UP) {
                    enterReleased = true;
                }
                // Any other editor action is left to the default handling by returning false.
                if (actionId != EditorInfo.IME_ACTION_DONE && !enterReleased) {
                    return false;
                }
                Relay_Activity.this.submitInput(Relay_Activity.this.inputField.getText().toString());
                return true;
            }
        });
        // A saved game exists: restore it. If restoring threw, start a new game instead.
        if (AppPrefs.getListRealyData()) {
            saveOrLoadGame(1);
            if (this.restoreFailed) {
                this.lastMinLength = 0;
                this.wordCount = 0;
                this.selectedPosition = -1;
                wordTagState(2, 0);
                startFirstWord();
                // startFirstWord started a timer over the full time; it is cancelled because a new
                // one is built below from the restored elapsed time.
                this.gameTimer.cancel();
            } else {
                showMission(1);
            }
            rotateMission();
            // Remaining time comes from the restored elapsed seconds, for example 120 elapsed
            // gives (300 - 120) * 1000 = 180000 ms.
            this.gameTimeMs = (this.timeLimit - this.timeElapsed) * 1000;
            createGameTimer();
            if (this.gameTimer != null) {
                this.gameTimer.start();
            }
        } else {
            // A new game clears the used-word tags and counters before the first word.
            this.lastMinLength = 0;
            this.wordCount = 0;
            this.selectedPosition = -1;
            wordTagState(2, 0);
            switch (this.gameMode) {
                // Mode 0: the computer opens with a random word and startFirstWord starts the
                // clock.
                case 0:
                    startFirstWord();
                    break;
                // Mode 1: the player opens, so only the clock and a mission are set up.
                case 1:
                    createGameTimer();
                    if (this.gameTimer != null) {
                        this.gameTimer.start();
                    }
                    this.surpriseShown = false;
                    rotateMission();
                    break;
                default:
                    break;
            }
        }
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
            }

            @Override
            public void a() {
            }

            @Override
            public void b() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void d() {
            }

            @Override
            public void e() {
            }
        });
    }

    /**
     * Linear search of wordList for the start syllable target. On a match it returns {start, next
     * start + 1}, for example starts 120 and 180 give {120, 181}, and scanners treat the end as
     * inclusive. With no match the result is {0, 0}, an empty span. If the matching entry is the
     * last one, reading the next start throws, the exception is caught, and the result keeps the
     * start with an end of 0.
     */
    private int[] findWordRange(String target) {
        int[] range = {0, 0};
        int i = 0;
        try {
            for (; i < this.wordList.length; i++) {
                if (target.compareTo(this.wordList[i]) == 0) {
                    range[0] = this.wordStartIndex[i];
                    range[1] = this.wordStartIndex[i + 1] + 1;
                    return range;
                }
            }
            return range;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return range;
    }

    /**
     * Same search over the alternative list, with altWordStartIndex supplying the bounds.
     */
    private int[] findAltWordRange(String target) {
        int[] range = {0, 0};
        int i = 0;
        try {
            for (; i < this.altWordList.length; i++) {
                if (target.compareTo(this.altWordList[i]) == 0) {
                    range[0] = this.altWordStartIndex[i];
                    range[1] = this.altWordStartIndex[i + 1] + 1;
                    return range;
                }
            }
            return range;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return range;
    }

    /**
     * Several bookkeeping operations behind one entry point, selected by mode. Mode 0 reports
     * whether a dictionary index is free (1) or used (0), mode 1 marks it used, and mode 2 clears
     * all tags. Mode 5 reports whether an alternative id is unused, and mode 6 records one.
     * Negative values are treated as 0.
     */
    private byte wordTagState(int mode, int value) {
        if (value < 0) {
            value = 0;
        }
        switch (mode) {
            case 0:
                try {
                    // An index outside the buffer throws and is reported as 0, so the pickers
                    // treat it as used and move on.
                    if (this.wordTagBuffer[value] == 8) {
                        return 0;
                    }
                    return 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            case 1:
                try {
                    this.wordTagBuffer[value] = 8;
                    return 1;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return 0;
                }
            case 2:
                try {
                    for (int i = 0; i < 97000; i++) {
                        this.wordTagBuffer[i] = 0;
                    }
                    return 1;
                } catch (Exception e3) {
                    e3.printStackTrace();
                    return 0;
                }
            case 3:
            case 4:
            default:
                return 0;
            case 5:
                try {
                    // Scans slots 0 through usedWordCount, including slot 0, which mode 6 never
                    // writes.
                    for (int j = 0; j < this.usedWordCount + 1; j++) {
                        if (this.usedWordIds[j] == value) {
                            return 0;
                        }
                    }
                    return 1;
                } catch (Exception e4) {
                    e4.printStackTrace();
                    return 0;
                }
            case 6:
                try {
                    // Pre-increments the count, so the first recorded id lands in slot 1. If the
                    // array is full the store throws, 0 is returned, and the count stays raised.
                    this.usedWordCount++;
                    this.usedWordIds[this.usedWordCount] = value;
                    return 1;
                } catch (Exception e5) {
                    e5.printStackTrace();
                    return 0;
                }
        }
    }

    /**
     * Looks the word up in the alternative list under chainChar, or under altChainChar when the
     * word starts with that one. Spans under 50 entries use exactRangeScore and larger ones
     * rangeScore. It returns -2 when startsWithChain rejects the word, and submitInput treats any
     * negative result as not found.
     */
    private int lookupWordIndex(String word) {
        String prefix = this.chainChar;
        int result;
        String searchChar = word.substring(0, 1);
        if (!this.chainChar.equals(searchChar)) {
            prefix = this.altChainChar;
        }
        if (startsWithChain(word)) {
            int[] range = findAltWordRange(prefix);
            int j = range[0];
            int endIdx = range[1];
            if (endIdx - j < 50) {
                result = AppUtils.exactRangeScore(word, j, endIdx);
            } else {
                result = AppUtils.rangeScore(word, j, endIdx);
            }
        } else {
            result = -2;
        }
        return result;
    }

    /**
     * Picks the computer's next word when an arm is active. Arm 1 wants a three-letter reading,
     * arm 2 a four-letter one, and arm 3 a four-letter word of mission type 4. Arms 1 and 2 walk
     * wordIds forward from a random slot, wrapping past slot 0, and skip used words. After
     * arraySize steps without success a random free word is used instead.
     */
    private void pickRandomWord() {
        Random rand = new Random();
        // A start index from 10 to 2009. Only arm 3 searches onward from it; the other arms
        // overwrite it.
        int randomPos = rand.nextInt(2000) + 10;
        int arraySize = this.wordIds.length - 3;
        this.wordIndex = randomPos;
        int count;
        switch (this.armType) {
            case 1: {
                int candidateIndex = rand.nextInt(arraySize) + 1;
                this.wordIndex = this.wordIds[candidateIndex];
                this.currentWord = AppUtils.getReading(this.wordIndex, 1);
                count = 0;
                while (this.currentWord.length() != 3 && count < arraySize) {
                    candidateIndex = (candidateIndex + 1) % this.wordIds.length;
                    count++;
                    if (candidateIndex == 0) {
                        candidateIndex = 1;
                    }
                    this.wordIndex = this.wordIds[candidateIndex];
                    while (wordTagState(0, this.wordIndex) == 0 && count < arraySize) {
                        candidateIndex = (candidateIndex + 1) % this.wordIds.length;
                        count++;
                        if (candidateIndex == 0) {
                            candidateIndex = 1;
                        }
                        this.wordIndex = this.wordIds[candidateIndex];
                    }
                    this.currentWord = AppUtils.getReading(this.wordIndex, 1);
                }
                break;
            }
            case 2: {
                int candidateIndex = rand.nextInt(arraySize) + 1;
                this.wordIndex = this.wordIds[candidateIndex];
                this.currentWord = AppUtils.getReading(this.wordIndex, 1);
                count = 0;
                while (this.currentWord.length() != 4 && count < arraySize) {
                    candidateIndex = (candidateIndex + 1) % this.wordIds.length;
                    count++;
                    if (candidateIndex == 0) {
                        candidateIndex = 1;
                    }
                    this.wordIndex = this.wordIds[candidateIndex];
                    while (wordTagState(0, this.wordIndex) == 0 && count < arraySize) {
                        candidateIndex = (candidateIndex + 1) % this.wordIds.length;
                        count++;
                        if (candidateIndex == 0) {
                            candidateIndex = 1;
                        }
                        this.wordIndex = this.wordIds[candidateIndex];
                    }
                    this.currentWord = AppUtils.getReading(this.wordIndex, 1);
                }
                break;
            }
            case 3:
                this.currentWord = AppUtils.getReading(this.wordIndex, 1);
                // Arm 3 counts from -2000, so the fallback below applies only after more than
                // arraySize + 2000 steps.
                count = -2000;
                while (wordTagState(0, this.wordIndex) == 0) {
                    count++;
                    this.wordIndex++;
                }
                // advance to a free word of mission type 4 whose reading has four letters
                while (readMissionType(this.wordIndex) != 4) {
                    do {
                        do {
                            count++;
                            this.wordIndex++;
                        } while (wordTagState(0, this.wordIndex) == 0);
                        this.currentWord = AppUtils.getReading(this.wordIndex, 1);
                    } while (this.currentWord.length() != 4);
                }
                break;
            default:
                count = 0;
                break;
        }
        // Fallback: a random free word, which is also marked used and counted as a turn here.
        if (count >= arraySize) {
            this.wordIndex = pickRandomIndex();
            this.currentWord = AppUtils.getReading(this.wordIndex, 1);
            wordTagState(1, this.wordIndex);
            countTurn();
        }
        wordTagState(1, this.wordIndex);
    }

    /**
     * Shakes the background and, unless a mission is already showing, picks a new mission type.
     * missionModes has nine entries but nextInt(8) draws only from the first eight, and it redraws
     * until the pick differs from the current mission. If the pick still equals the previous
     * mission, the next mode is used. submitInput clears missionShown, so each word allows one
     * change.
     */
    private void rotateMission() {
        byte[] missionModes = {0, 4, 2, 1, 4, 5, 6, 7, 8};
        Random rand = new Random();
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_shake);
        this.backAnimal.startAnimation(anim);
        int index = 2;
        try {
            index = rand.nextInt(8);
            while (this.currentMission == missionModes[index]) {
                index = rand.nextInt(8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!this.missionShown) {
            this.currentMission = missionModes[index];
            if (this.previousMission == this.currentMission) {
                this.currentMission = missionModes[(index + 1) % 8];
            }
            // The mission number indexes missionTypes modulo its length, so mode 8 still names a
            // valid entry.
            String name = this.missionTypes[this.currentMission % this.missionTypes.length];
            this.missionText.setText(name);
            this.missionShown = true;
            this.previousMission = this.currentMission;
            if (this.soundOn == 1 && this.audioReady) {
                // Announces "new mission" after the first words and "check mission" at the start.
                String text = this.wordCount > 1 ? "new mission" : "check mission";
                SpeechUtils.speak(text, 0.8f, 0);
            }
        }
    }

    /**
     * Builds the delay before the computer answers, scaled by the points just scored. Above 5
     * points it waits points * 50 ms in 50 ms ticks, otherwise 1000 ms in 500 ms ticks. Long waits
     * are capped at 2000 ms with the tick shrunk in proportion: 60 points gives 3000 ms, so the
     * tick becomes 50 * 2000 / 3000 = 33 ms and the wait 2000 ms.
     */
    private void createComputerTurnTimer() {
        int points = this.pendingPoints;
        if (points > 5) {
            this.animDuration = points * 50;
            this.tickInterval = 50;
        } else {
            this.animDuration = 1000;
            this.tickInterval = 500;
        }
        if (this.animDuration > 2000) {
            this.tickInterval = (this.tickInterval * 2000) / this.animDuration;
            this.animDuration = 2000;
        }
        this.computerTurnTimer = new CountDownTimer(this.animDuration, this.tickInterval) {
            @Override
            public void onFinish() {
                // The computer answers if it can. Otherwise the player gains a level and 50 points
                // through the result timer; at the level cap, input is locked instead.
                if (Relay_Activity.this.findChainWord()) {
                    Relay_Activity.this.inputField.setHint(Relay_Activity.this.hintLabel);
                } else if (!Relay_Activity.this.advanceLevel()) {
                    Relay_Activity.this.inputLocked = true;
                } else {
                    Relay_Activity.this.createWrongTimer();
                    Relay_Activity.this.resultTimer.start();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        };
    }

    /**
     * Requires at least two characters. Before the first input of a game (inputStarted 0), the
     * word's own first character becomes chainChar, so any opening word passes.
     */
    private boolean startsWithChain(String word) {
        if (word.length() < 2) {
            return false;
        }
        if (this.inputStarted == 0) {
            this.chainChar = word.substring(0, 1);
        }
        return this.chainChar.equals(word.substring(0, 1)) || this.altChainChar.equals(word.substring(0, 1));
    }

    /**
     * Award shown when the computer cannot answer: 50 points counted up over 1500 ms in 30 ms
     * ticks, about 50 ticks, so the display climbs roughly one point per tick. onFinish adds the
     * points and lets the computer restart with nextWord.
     */
    private void createWrongTimer() {
        this.pendingPoints = 50;
        this.animPoints = 0;
        this.resultTimer = new CountDownTimer(1500, 30) {
            @Override
            public void onTick(long milliSeconds) {
                Relay_Activity.this.circleProgress.setVisibility(View.VISIBLE);
                Relay_Activity.this.progressPointText.setVisibility(View.VISIBLE);
                Relay_Activity.this.animPoints++;
                Relay_Activity.this.progressPointText.setText(String.valueOf(Relay_Activity.this.animPoints).trim());
                Relay_Activity.this.animatedScore++;
                Relay_Activity.this.scoreText.setText(String.valueOf(Relay_Activity.this.animatedScore).trim());
            }

            @Override
            public void onFinish() {
                Relay_Activity.this.totalScore += Relay_Activity.this.pendingPoints;
                Relay_Activity.this.scoreText.setText(String.valueOf(Relay_Activity.this.totalScore).trim());
                Relay_Activity.this.nextWord();
                Relay_Activity.this.circleProgress.setVisibility(View.GONE);
                Relay_Activity.this.progressPointText.setVisibility(View.GONE);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Return from the free-coin screen: reload the tickets it may have added and allow a new
        // hint request.
        if (requestCode == 2345) {
            this.hintTickets = RelayPointPrefs.getRelayPoint();
            this.hintCountLabel.setText(String.valueOf(this.hintTickets));
            this.hintRequested = false;
            return;
        }
        if (resultCode == RESULT_OK) {
            // Request 2 is the exit dialog and request 5 the ranking screen; other successful
            // results are ignored.
            if (requestCode != 2) {
                if (requestCode != 5) {
                    return;
                }
                // The ranking screen asked to open the point dialog, so the screen passes that
                // request back to its caller and closes.
                if (data.getBooleanExtra("point_dialog", false)) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("point_dialog", true);
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                }
                // Otherwise the ranking screen asked for a rematch: every per-game counter, flag
                // and display is reset before a new start.
                this.relayAdapter.clear();
                this.wordCount = 0;
                this.selectedPosition = -1;
                this.lastMinLength = 0;
                wordTagState(2, 0);
                this.inputStarted = 0;
                this.gameOver = false;
                this.playCount++;
                this.armType = 0;
                this.lastArmType = 0;
                this.comboCount = 0;
                this.turnParity = 0;
                this.newBest = false;
                this.totalScore = 0;
                this.usedWordCount = 0;
                setAttemptLimit(0);
                for (int i = 0; i < 15; i++) {
                    this.letterFlags[i] = 0;
                }
                this.comboText = "";
                this.cycleHitLabel.setText(this.comboText);
                this.backAnimal.setBackgroundResource(this.gradeImages[nextBackgroundIndex()]);
                this.timerClock.setBackgroundResource(R.drawable.img_tt_timer_90);
                String format = getString(R.string.gametime);
                this.timerText.setText(format);
                this.timerText.setTextColor(Color.BLACK);
                this.scoreText.setText("0");
                // Restores the full 300-second round before the timer is rebuilt.
                this.gameTimeMs = 300000;
                this.timeElapsed = 0;
                this.level = this.startLevel;
                this.timeBar.setProgress(this.timeElapsed);
                this.inputField.setHint(getString(R.string.inputword));
                this.streak = 0;
                refreshStepsLabel(this.streak);
                wordTagState(2, 0);
                // Restarts in the same way as a new game in onCreate: the computer opens in mode
                // 0, the player in mode 1.
                switch (this.gameMode) {
                    case 0:
                        startFirstWord();
                        return;
                    case 1:
                        createGameTimer();
                        this.gameTimer.start();
                        this.surpriseShown = false;
                        rotateMission();
                        return;
                    default:
                        return;
                }
            }
            // Confirmed exit: show a loaded interstitial only if something was played (playCount
            // is set once the score passes 100), then finish.
            if (this.playCount > 0 && this.interstitialAd.isLoaded()) {
                this.interstitialAd.show();
            }
        } else {
            // Cancelled ranking screen: show an ad and close. A cancelled exit dialog leaves the
            // game running.
            if (requestCode != 5) {
                return;
            }
            if (this.interstitialAd.isLoaded()) {
                this.interstitialAd.show();
            }
        }
        finish();
    }

    /**
     * Checks and scores a player word. The word must start with the chain character or its
     * alternative. It is looked up first in the main dictionary (index2 above 0 means found) and
     * then in the alternative list (index2 = -2, with the id in index). A found word must be
     * unused and of an enabled type. It is then scored, animated and added as a player row, and
     * the computer-turn timer hands the turn to the computer.
     */
    private void submitInput(String input) {
        String key = this.chainChar;
        boolean endsWithKnownChar = false;
        boolean matched;
        int index;
        int index2;
        this.hintSolved = false;
        // Inputs with fewer than two non-space characters are ignored without feedback.
        if (input.replaceAll(" ", "").length() < 2) {
            return;
        }
        // Submitting closes an open arm panel and resets the arm button image.
        if (this.armsOpen) {
            this.armsOpen = false;
            this.armsButton.setBackgroundResource(this.armImages[0]);
            this.armsLayout.setVisibility(View.INVISIBLE);
        }
        this.selectedPosition = -1;
        this.missionShown = false;
        this.gradeUpPending = false;
        if (this.surpriseShown) {
            this.missionLayout.setVisibility(View.INVISIBLE);
            if (this.surpriseAnimation.isRunning()) {
                this.surpriseAnimation.stop();
            }
        }
        // Removes all spaces, so "a b" is checked as "ab".
        String word = input.replaceAll(" ", "").trim().replaceAll(" ", "");
        int inputLength = word.length();
        String startChar = word.substring(0, 1);
        // A joker, or the very first word, lets the player choose the start syllable, so the chain
        // adopts the word's first character.
        if (this.jokerArmed || this.wordCount == 0) {
            this.chainChar = startChar;
            key = startChar;
        }
        // The word must start with the chain syllable or its alternative; anything else is
        // rejected with the not-found message.
        if (!this.chainChar.equals(startChar)) {
            if (!this.altChainChar.equals(startChar)) {
                showFeedback(3, word);
                this.inputField.setText("");
                return;
            }
            String altKey = this.altChainChar;
            if (!startsWithChain(word)) {
                index2 = 0;
                matched = false;
            } else {
                // Starts with the alternative syllable: its main-dictionary span is searched, and
                // any result from 0 up counts as a match.
                int[] range = findWordRange(altKey);
                int lo = range[0];
                int hi = range[1];
                if (hi - lo < 50) {
                    index2 = AppUtils.exactRangeScore(word, lo, hi);
                } else {
                    index2 = AppUtils.rangeScore(word, lo, hi);
                }
                matched = index2 >= 0;
            }
        } else if (!startsWithChain(word)) {
            index2 = 0;
            matched = false;
        } else {
            // Starts with the chain syllable: its span is searched, and here only results of 1 or
            // more count as a match.
            int[] range = findWordRange(key);
            int lo = range[0];
            int hi = range[1];
            index2 = hi - lo < 50 ? AppUtils.exactRangeScore(word, lo, hi) : AppUtils.rangeScore(word, lo, hi);
            matched = index2 >= 1;
        }
        // Not in the main dictionary: try the alternative list, and on success mark the result
        // with index2 = -2 and keep the id in index.
        if (!matched) {
            index = lookupWordIndex(word);
            if (index >= 0) {
                index2 = -2;
            } else {
                index2 = 0;
                index = 0;
            }
        } else {
            index = 0;
        }
        // From here on startsWithChain no longer adopts the first character of a word.
        this.inputStarted = 1;
        if (index2 != -2) {
            // Not found anywhere. The message depends on whether the word's last character is
            // itself a known start syllable (message 2) or not (message 4).
            if (index2 == 0) {
                String lastChar = word.substring(inputLength - 1, inputLength);
                for (int i = 0; i < this.wordList.length; i++) {
                    if (lastChar.compareTo(this.wordList[i]) == 0) {
                        endsWithKnownChar = true;
                        break;
                    }
                }
                if (endsWithKnownChar) {
                    showFeedback(2, word);
                } else {
                    showFeedback(4, word);
                }
            } else if (wordTagState(0, index2) != 1) {
                acceptAnswer(index2, word);
            } else if (loadWordType(index2, 1)) {
                this.inputField.setHint("Waiting...");
                this.currentWord = word;
                // parseWord takes the next chain syllable from this word now, before the row is
                // written.
                this.chainChar = parseWord(this.currentWord);
                wordTagState(1, index2);
                int score = calculateScore(index2, this.currentWord);
                // Length bonus: a two-letter word adds 5, longer words add (length - 1) * 5, so a
                // four-letter word with a base of 5 gets 5 + 15 = 20.
                if (inputLength < 3) {
                    this.pendingPoints = score + 5;
                } else {
                    this.pendingPoints = score + ((inputLength - 1) * 5);
                }
                if (this.surpriseShown) {
                    checkSpecialMission(this.currentWord);
                }
                startScoreAnimation();
                // readWord raises wordCount, which must happen before saveRow so this row is
                // stored at its own slot.
                this.readingText = readWord(index2);
                writeBookmark(index2);
                this.currentWordId = index2;
                saveRow(1, "");
                this.relayEntries.add(new RelayEntry(1, this.wordCount, "  " + this.currentWord + "  ", " " + this.readingText + " ", this.wordNote, levelImageId(), true, this.currentWordId));
                countTurn();
                this.currentWord = "";
                this.readingText = "";
                this.wordNote = "";
                // An arm used for this word costs one ticket. The saja arm (type 3) also sets the
                // computer's attempt limit to 9 through setAttemptLimit.
                if (this.armActive) {
                    this.armActive = false;
                    this.jokerArmed = false;
                    this.hintTickets--;
                    if (this.hintTickets < 1 && this.hintBonus > 0) {
                        this.hintTickets = 0;
                        this.armHintButton.setText(getString(R.string.gamestart4));
                    }
                    RelayPointPrefs.setRelayPoint(this.hintTickets);
                    this.hintCountLabel.setText(String.valueOf(this.hintTickets));
                    if (this.armType == 3) {
                        setAttemptLimit(3);
                    }
                }
                this.relayAdapter.notifyDataSetChanged();
                // Hands the turn to the computer after a delay scaled by the points just scored.
                createComputerTurnTimer();
                if (this.computerTurnTimer != null) {
                    this.computerTurnTimer.start();
                }
            } else {
                // Rejected type: a type-6 word whose mission character is not "6" is reported
                // under name 14 instead.
                if (this.wordTypeCode == 6 && !"6".equals(readMissionChar(index2))) {
                    this.wordTypeCode = 14;
                }
                AppUtils.makeToast(this.wordTypeNames[this.wordTypeCode], Toast.LENGTH_SHORT).show();
            }
        } else if (wordTagState(5, index) != 1) {
            showFeedback(1, "");
        } else if (loadWordType(index, 2)) {
            this.inputField.setHint("Waiting...");
            this.currentWord = word;
            this.chainChar = parseWord(this.currentWord);
            wordTagState(6, index);
            int score;
            // Missions 0, 6 and 7 depend only on word length, which scoreForWord can judge without
            // a main-dictionary index (index2 is -2 here). Other missions give the base 5 through
            // applyCombo with no combo multiplier.
            if (this.currentMission != 0 && this.currentMission != 6 && this.currentMission != 7) {
                score = applyCombo(5, this.currentWord);
            } else {
                score = calculateScore(index2, this.currentWord);
            }
            // Alternative words earn (length - 2) * 5 extra from three letters up, so a
            // four-letter word adds 10.
            if (inputLength >= 3) {
                this.pendingPoints = score + ((inputLength - 2) * 5);
            } else {
                this.pendingPoints = score;
            }
            if (this.surpriseShown) {
                checkSpecialMission(this.currentWord);
            }
            startScoreAnimation();
            // This branch does not call readWord, so the row count is raised here before saveRow.
            this.wordCount++;
            // A positive key links to a main-dictionary reading that supplies the title, meaning
            // and category texts. Without one, the category prefix set by loadWordType has the
            // word appended.
            int readingKey = AppUtils.getWordTypeCode(index, 1);
            if (readingKey > 0) {
                this.wordTitle = AppUtils.getReading(readingKey, 8);
                this.wordMeaning = AppUtils.getReading(readingKey, 5);
                this.wordCategory = AppUtils.getReading(readingKey, 6);
                this.wordNote = this.wordCategory;
            } else {
                this.wordCategory = this.wordCategory + this.currentWord;
            }
            // languageIndex chooses which of those texts appears in parentheses under the word.
            // Groups 2 to 5 and the default show the category in the reading, so the separate note
            // is dropped when a key exists.
            switch (this.languageIndex) {
                case 0:
                case 6:
                    this.readingText = "(" + this.wordTitle + ")";
                    break;
                case 1:
                case 7:
                case 8:
                case 9:
                    this.readingText = "(" + this.wordMeaning + ")";
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    this.readingText = "(" + this.wordCategory + ")";
                    if (readingKey > 0) {
                        this.wordNote = "";
                    }
                    break;
                default:
                    this.readingText = "(" + this.currentWord + ")";
                    if (readingKey > 0) {
                        this.wordNote = "";
                    }
                    break;
            }
            // loadWordType sets specialWord for type 11, and such rows are stored with the marker
            // id 100000.
            if (this.specialWord) {
                this.currentWordId = 100000;
            } else {
                this.currentWordId = 0;
            }
            saveRow(1, "");
            this.relayEntries.add(new RelayEntry(1, this.wordCount, "  " + this.currentWord + "  ", " " + this.readingText + " ", this.wordNote, levelImageId(), true, this.currentWordId));
            countTurn();
            this.wordNote = "";
            this.currentWord = "";
            this.readingText = "";
            if (this.armActive) {
                this.armActive = false;
                this.jokerArmed = false;
                this.hintTickets--;
                if (this.hintTickets < 1 && this.hintBonus > 0) {
                    this.hintTickets = 0;
                    this.armHintButton.setText(getString(R.string.gamestart4));
                }
                RelayPointPrefs.setRelayPoint(this.hintTickets);
                this.hintCountLabel.setText(String.valueOf(this.hintTickets));
                if (this.armType == 3) {
                    setAttemptLimit(3);
                }
            }
            this.relayAdapter.notifyDataSetChanged();
            createComputerTurnTimer();
            if (this.computerTurnTimer != null) {
                this.computerTurnTimer.start();
            }
        } else {
            String msg = this.wordTypeNames[this.wordTypeCode];
            // Type 6 in the alternative list is reported under name 14.
            if (this.wordTypeCode == 6) {
                msg = this.wordTypeNames[14];
            }
            AppUtils.makeToast(msg, Toast.LENGTH_SHORT).show();
        }
        this.inputField.setText("");
    }

    /**
     * Base points for a word under the current mission: 50 when it fulfils the mission, else 5.
     * Mission 0 wants at least five letters (length + 3 >= 8). Missions above 5 want length + 3 to
     * equal the mission, so 6 needs three letters and 7 needs four. Missions 1 to 5 compare the
     * word's stored mission type.
     */
    private int scoreForWord(int wordIdx, String word) {
        int mission = this.currentMission;
        if (mission == 0) {
            return word.length() + 3 < 8 ? 5 : 50;
        }
        int value = mission > 5 ? word.length() + 3 : readMissionType(wordIdx);
        return value != mission ? 5 : 50;
    }

    /**
     * Consecutive mission hits multiply the base by a combo count capped at 5, so a third hit in a
     * row gives 50 * 3 = 150, and any miss resets the combo to 0. applyCombo then adds any
     * length-run bonus.
     */
    private int calculateScore(int wordIdx, String word) {
        int scoreBase = scoreForWord(wordIdx, word);
        if (scoreBase > 5) {
            this.comboCount++;
            if (this.comboCount > 5) {
                this.comboCount = 5;
            }
            scoreBase *= this.comboCount;
        } else {
            this.comboCount = 0;
        }
        return applyCombo(scoreBase, word);
    }

    /**
     * Computer turn. It draws a minimum length of 2 or 3, redrawing once if it equals the last
     * one, and searches chainKey at grades 2 through attemptLimit + 1. If that fails with minimum
     * 3, it retries with minimum 2. If an alternative is in use and enabled, it then searches
     * chainChar. On success it adds the computer row and moves the chain on. It returns false when
     * no word is found or the level cap is reached.
     */
    private boolean findChainWord() {
        int minLength;
        Random rand = new Random();
        try {
            minLength = rand.nextInt(2) + 2;
        } catch (Exception e) {
            e.printStackTrace();
            minLength = 2;
        }
        if (this.level >= this.maxLevel) {
            this.inputLocked = true;
            return false;
        }
        try {
            if (this.lastMinLength == minLength) {
                minLength = rand.nextInt(2) + 2;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            minLength = 2;
        }
        this.lastMinLength = minLength;
        boolean searching = true;
        int attempt = 1;
        int result = 0;
        // attempt is raised before each call, so with attemptLimit 4 the grades tried are 2, 3, 4
        // and 5 in turn, stopping at the first hit.
        while (searching && attempt <= this.attemptLimit) {
            attempt++;
            result = findWordMatch(this.chainKey, attempt, minLength);
            searching = result != 1;
        }
        if (result != 1) {
            int attempt2 = 1;
            while (searching && attempt2 <= this.attemptLimit && minLength == 3) {
                attempt2++;
                result = findWordMatch(this.chainKey, attempt2, 2);
                searching = result != 1;
            }
            if (result != 1 && !this.chainChar.equals(this.chainKey) && this.altEnabled) {
                int attempt3 = 1;
                while (searching && attempt3 <= this.attemptLimit) {
                    attempt3++;
                    result = findWordMatch(this.chainChar, attempt3, 2);
                    searching = result != 1;
                }
            }
        }
        if (result != 1) {
            return false;
        }
        try {
            this.currentWordId = this.wordIndex;
            saveRow(0, "");
            // findWordMatch already set currentWord and readingText, and its readWord call raised
            // wordCount for this row.
            this.relayEntries.add(new RelayEntry(0, this.wordCount, "  " + this.currentWord + "  ", " " + this.readingText + " ", this.wordNote, levelImageId(), true, this.currentWordId));
            this.chainChar = parseWord(this.currentWord);
            if (!this.relayEntries.isEmpty()) {
                // Scrolls the list to the newest row.
                this.relayList.setSelection(this.relayEntries.size());
            }
            this.relayAdapter.notifyDataSetChanged();
            showMission(1);
            return true;
        } catch (Exception e3) {
            e3.printStackTrace();
            return false;
        }
    }

    /**
     * Scans the span for target once, starting at a random index and wrapping around. A candidate
     * must be free, graded at or below attempt, of an enabled type and headed by target. Its
     * reading must also be at least minLength letters long and satisfy the active arm. On success the
     * entry is marked used, counts as a turn, and fills wordIndex and readingText.
     */
    private int findWordMatch(String target, int attempt, int minLength) {
        Random rand = new Random();
        int[] range = findWordRange(target);
        int startIdx = range[0];
        int endIdx = range[1];
        // Number of positions to try. Because the span end is inclusive and the scan wraps only
        // past endIdx, each pass covers all but one of its positions.
        int count = endIdx - startIdx;
        if (count < 1) {
            return 0;
        }
        int candidateIndex;
        try {
            // A random start spreads the computer's choices over the span instead of always taking
            // its first word.
            candidateIndex = rand.nextInt(count) + startIdx;
        } catch (Exception e) {
            e.printStackTrace();
            candidateIndex = startIdx;
        }
        for (int j = 0; j < count; j++) {
            byte availability = wordTagState(0, candidateIndex);
            boolean visible = isWordTypeEnabled(candidateIndex);
            String gradeWord = readGradeLabel(candidateIndex, attempt);
            boolean found = availability == 1 && gradeWord.length() > 0 && visible;
            // The candidate must really belong to target. findWordRange bounds are only a starting
            // point.
            if (!AppUtils.getWord(candidateIndex).equals(target)) {
                found = false;
            }
            if (found) {
                this.currentWord = AppUtils.getReading(candidateIndex, 1);
                if (this.currentWord.length() < minLength) {
                    found = false;
                }
            }
            if (found) {
                this.currentWord = AppUtils.getReading(candidateIndex, 1);
                if (matchesArm(candidateIndex, this.currentWord)) {
                    wordTagState(1, candidateIndex);
                    countTurn();
                    this.wordIndex = candidateIndex;
                    this.readingText = readWord(candidateIndex);
                    return 1;
                }
            }
            candidateIndex++;
            if (candidateIndex > endIdx) {
                candidateIndex = startIdx;
            }
        }
        return 0;
    }

    /**
     * Arm filter for computer words: arm 1 accepts only three-letter readings, arm 2 only
     * four-letter ones, arm 3 only mission type 4, and no arm accepts anything.
     */
    private boolean matchesArm(int wordIdx, String reading) {
        int len = reading.length();
        if (this.armType != 1) {
            return this.armType == 2 ? len == 4 : this.armType != 3 || readMissionType(wordIdx) == 4;
        }
        if (len == 3) {
            return true;
        }
        return false;
    }

    /**
     * Tracks which word lengths have appeared since the last reset and pays for runs of
     * consecutive lengths starting at 2. Repeating a length restarts tracking with just that
     * length. Once lengths 2, 3 and 4 are all present, the run is counted up to length 8, capped
     * at 5, and (run - 2) * 555 is added: lengths 2 to 5 give run 4 and +1110. After a bonus the
     * flags and the combo text clear.
     */
    private int applyCombo(int points, String reading) {
        int letterCount;
        this.missionBonus = false;
        this.bonusPoints = 0;
        int index = reading.length() - 2;
        if (index > 13) {
            index = 13;
        }
        // Repeated length: only this length stays flagged and the combo text restarts from it.
        if (this.letterFlags[index] == 1) {
            for (int i = 0; i < 15; i++) {
                this.letterFlags[i] = 0;
            }
            this.letterFlags[index] = 1;
            this.comboText = String.valueOf(index + 2);
            letterCount = 0;
        } else {
            this.letterFlags[index] = 1;
            this.comboText += index + 2;
            if (this.letterFlags[0] * this.letterFlags[1] * this.letterFlags[2] == 1) {
                letterCount = this.letterFlags[0] * this.letterFlags[1] * this.letterFlags[2] * this.letterFlags[3] == 1 ? this.letterFlags[0] * this.letterFlags[1] * this.letterFlags[2] * this.letterFlags[3] * this.letterFlags[4] == 1 ? this.letterFlags[0] * this.letterFlags[1] * this.letterFlags[2] * this.letterFlags[3] * this.letterFlags[4] * this.letterFlags[5] == 1 ? this.letterFlags[0] * this.letterFlags[1] * this.letterFlags[2] * this.letterFlags[3] * this.letterFlags[4] * this.letterFlags[5] * this.letterFlags[6] == 1 ? 7 : 6 : 5 : 4 : 3;
            } else {
                letterCount = 0;
            }
            if (letterCount > 5) {
                letterCount = 5;
            }
            if (letterCount > 2) {
                this.missionBonus = true;
                points += (letterCount - 2) * 555;
                if (this.comboCount < 1) {
                    this.inputField.setHint(this.missionComments[0]);
                }
                // Clears the first ten flags after a bonus so a new run can build.
                for (int i = 0; i < 10; i++) {
                    this.letterFlags[i] = 0;
                }
                this.comboText = "";
            }
        }
        this.cycleHitLabel.setText(this.comboText);
        // While a mission combo runs, the hint shows the message for the combo count. bonusPoints
        // of 500 is added when the animation finishes, on top of the bonus already in the returned
        // points.
        if (this.comboCount > 0) {
            if (letterCount == 7) {
                showMessage(this.missionComments[this.comboCount], 4);
            } else {
                showMessage(this.missionComments[this.comboCount], 1);
            }
            if (this.missionBonus) {
                this.bonusPoints = 500;
            } else {
                this.bonusPoints = 0;
            }
        }
        return points;
    }

    /**
     * Supplies a fresh computer word after the computer could not answer: an arm-filtered pick or
     * a random free word. It adds it as a computer row and resets the streak and combo.
     */
    private void nextWord() {
        this.comboCount = 0;
        if (this.armType >= 1) {
            pickRandomWord();
        } else {
            this.wordIndex = pickRandomIndex();
            this.currentWord = AppUtils.getReading(this.wordIndex, 1);
            wordTagState(1, this.wordIndex);
            countTurn();
        }
        try {
            if (this.currentWord.length() > 1) {
                this.readingText = readWord(this.wordIndex);
                this.currentWordId = this.wordIndex;
                saveRow(0, "");
                this.relayEntries.add(new RelayEntry(0, this.wordCount, "  " + this.currentWord + "  ", " " + this.readingText + " ", this.wordNote, levelImageId(), true, this.currentWordId));
                this.chainChar = parseWord(this.currentWord);
                this.relayAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.streak = 0;
        this.inputField.setHint(this.hintLabel);
        showMission(1);
    }

    /**
     * Called once per word, with turnParity alternating between the two sides. In mode 0 the
     * computer opens, so the player's words fall on parity 1 and raise the streak. In mode 1 the
     * player opens on parity 0. When the streak reaches stepsPerGrade on a parity-1 turn below the
     * level cap, the level rises: with the computer opening, the tenth player word gives a grade
     * up.
     */
    private void countTurn() {
        if (this.turnParity == 1 && this.gameMode == 0 || this.turnParity == 0 && this.gameMode == 1) {
            this.streak++;
        }
        boolean advance = this.streak >= stepsPerGrade && this.turnParity == 1 && this.level < this.maxLevel;
        if (advance) {
            this.streak = 0;
            this.missionPending = false;
            this.level++;
            this.backAnimal.setBackgroundResource(this.gradeImages[nextBackgroundIndex()]);
            this.comboCount = 0;
            this.gradeUpPending = true;
            rotateMission();
            showMessage(getString(R.string.gradeup), 0);
        }
        refreshStepsLabel(this.streak);
        this.turnParity = this.turnParity == 0 ? 1 : 0;
    }

    private void refreshStepsLabel(int curStreak) {
        this.inputLabel.setText(String.valueOf(stepsPerGrade - curStreak));
    }

    /**
     * The computer failed to answer: the player gains a level, the computer's attempt limit is
     * recomputed for the new level, and the mission and streak reset. With cycleIndex 1, at level
     * 2 and limit 4 the limit becomes 6. It returns false at the level cap, and nothing changes
     * then.
     */
    private boolean advanceLevel() {
        if (this.level >= this.maxLevel) {
            return false;
        }
        this.missionPending = false;
        this.level++;
        this.backAnimal.setBackgroundResource(this.gradeImages[nextBackgroundIndex()]);
        setAttemptLimit(1);
        showMessage(getString(R.string.nonknow), 0);
        rotateMission();
        this.comboCount = 0;
        this.streak = 0;
        refreshStepsLabel(this.streak);
        return true;
    }

    /**
     * Steps cyclically through the background images, wrapping to 0 after the last.
     */
    private int nextBackgroundIndex() {
        this.gradeImageIndex = (this.gradeImageIndex + 1) % this.gradeImages.length;
        return this.gradeImageIndex;
    }

    /**
     * Bonus for the surprise mission. A single-character target pays (length - 1) * 123 when the
     * word contains it, for example a three-letter word gives 246. A longer target pays 333 only
     * for the exact word.
     */
    private void checkSpecialMission(String word) {
        String target = "";
        boolean wholeWord;
        if (this.missionTarget.length() < 2) {
            target = this.missionTarget;
            wholeWord = false;
        } else {
            wholeWord = true;
        }
        int messageId;
        if (!wholeWord) {
            int len = word.length();
            if (len <= 1 || !word.contains(target)) {
                return;
            }
            this.pendingPoints += (len - 1) * 123;
            messageId = R.string.surprisemission;
        } else {
            if (!this.missionTarget.equals(word)) {
                return;
            }
            this.pendingPoints += 333;
            messageId = R.string.computermission;
        }
        AppUtils.makeToast(getString(messageId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the current word's fields at slot wordCount - 1, the row just counted. It must run
     * after the count was raised for this row, and with a count of 0 it does nothing.
     */
    private void saveRow(int type, String flag) {
        if (this.wordCount > 0) {
            this.savedRows[0][this.wordCount - 1] = String.valueOf(type);
            this.savedRows[1][this.wordCount - 1] = String.valueOf(this.wordCount);
            this.savedRows[2][this.wordCount - 1] = "  " + this.currentWord + flag + "  ";
            this.savedRows[3][this.wordCount - 1] = " " + this.readingText + " ";
            this.savedRows[4][this.wordCount - 1] = this.wordNote;
            this.savedRows[5][this.wordCount - 1] = String.valueOf(this.level);
            this.savedRows[6][this.wordCount - 1] = String.valueOf(this.currentWordId);
        }
    }

    /**
     * Counts the score up while the points are awarded. Ticks are 20 ms above 5 points, else 200
     * ms, and last (points + 1) * tick in total, so 50 points run 1020 ms. Longer runs are capped
     * at 5000 ms with 100 ms ticks and a larger step: 300 points give 6020 ms, so step 2 and 5000
     * ms. onFinish adds the points, the combo bonus and a flat 100.
     */
    private void startScoreAnimation() {
        this.animPoints = 0;
        this.animStep = 1;
        this.tickInterval = this.pendingPoints > 5 ? 20 : 200;
        if (this.pendingPoints > 10) {
            this.circleProgress.setVisibility(View.VISIBLE);
            this.progressPointText.setVisibility(View.VISIBLE);
        }
        this.animatedScore = this.totalScore;
        // Once the score has passed 100, exiting counts as having played, which enables the
        // interstitial and the exit dialog.
        if (this.animatedScore > 100) {
            this.playCount = 1;
        }
        this.animDuration = (this.pendingPoints + 1) * this.tickInterval;
        if (this.animDuration > 5000) {
            this.animStep = (this.animDuration / 5000) + 1;
            this.tickInterval = 100;
            this.animDuration = 5000;
        }
        // Small awards play one chime, the longest runs music5, and the rest music1 or music3.
        // playSound skips a request while a sound plays, so the second call usually has no effect.
        if (this.pendingPoints < 11) {
            playSound(1, this.soundOn);
        } else if (this.animDuration > 4900) {
            playSound(11, this.soundOn);
        } else {
            if (this.animDuration > 3000) {
                playSound(10, this.soundOn);
            } else {
                playSound(9, this.soundOn);
            }
            playSound(10, this.soundOn);
        }
        new CountDownTimer(this.animDuration, this.tickInterval) {
            @Override
            public void onTick(long milliSeconds) {
                Relay_Activity.this.animPoints += Relay_Activity.this.animStep;
                if (Relay_Activity.this.animPoints < Relay_Activity.this.pendingPoints) {
                    Relay_Activity.this.progressPointText.setText(String.valueOf(Relay_Activity.this.animPoints).trim());
                }
                Relay_Activity.this.animatedScore++;
                Relay_Activity.this.scoreText.setText(String.valueOf(Relay_Activity.this.animatedScore).trim());
            }

            @Override
            public void onFinish() {
                Relay_Activity.this.totalScore += Relay_Activity.this.pendingPoints + Relay_Activity.this.bonusPoints + 100;
                Relay_Activity.this.scoreText.setText(String.valueOf(Relay_Activity.this.totalScore).trim());
                Relay_Activity.this.circleProgress.setVisibility(View.GONE);
                Relay_Activity.this.progressPointText.setVisibility(View.GONE);
                // Draws attention to the mission text when a grade-up has just reset the streak.
                if (Relay_Activity.this.streak == 0) {
                    Relay_Activity.this.missionText.startAnimation(Relay_Activity.this.sentenceAnimation);
                }
                if (!Relay_Activity.this.newBest && Relay_Activity.this.animatedScore > Relay_Activity.this.bestScore) {
                    Relay_Activity.this.newBest = true;
                }
            }
        }.start();
    }

    /**
     * Returns the reading text for the chosen language, stores the note in wordNote and raises
     * wordCount. Callers rely on that increment before saveRow.
     */
    private String readWord(int wordId) {
        String[] row = AppUtils.getWordRow(wordId, this.languageIndex, this.currentWord);
        this.wordNote = row[1];
        this.wordCount++;
        return row[0];
    }

    /**
     * Reads one type byte for the word, at offset wordId - 1, from the main or the alternative
     * type file. Letter codes map to numbers 10 to 15, a digit gives its value, and a failed read
     * leaves 0. It then fills the category, title and meaning strings and returns whether that
     * type is enabled by the rules. Types without a rule flag return true.
     */
    private boolean loadWordType(int wordId, int dialect) {
        String basePath = AppContext.getContext().getFilesDir().getPath();
        boolean flag = true;
        String filePath = dialect == 1 ? basePath + "/Zalrotro/korData/wordtype.dat" : basePath + "/Zalrotro/korData/koreantype.dat";
        byte[] oneBuf = new byte[1];
        this.wordTypeCode = 0;
        try {
            RandomAccessFile rtnRaf = new RandomAccessFile(filePath, "r");
            rtnRaf.seek(wordId - 1);
            rtnRaf.read(oneBuf, 0, 1);
            rtnRaf.close();
            String raw = new String(oneBuf, "KSC5601");
            String typeStr = raw.trim();
            if (dialect == 1) {
                if ("M".equals(typeStr)) {
                    this.wordTypeCode = 12;
                } else if ("W".equals(typeStr) || "Z".equals(typeStr) || "X".equals(typeStr)) {
                    this.wordTypeCode = 15;
                } else {
                    // A byte that is neither a known letter nor a digit makes parseInt throw, and
                    // the code stays 0.
                    this.wordTypeCode = Integer.parseInt(raw);
                }
            } else if ("N".equals(typeStr)) {
                this.wordTypeCode = 10;
            } else if ("S".equals(typeStr)) {
                this.wordTypeCode = 11;
            } else if ("M".equals(typeStr) || "T".equals(typeStr)) {
                this.wordTypeCode = 12;
            } else if ("C".equals(typeStr)) {
                this.wordTypeCode = 13;
            } else if ("L".equals(typeStr)) {
                this.wordTypeCode = 14;
            } else {
                this.wordTypeCode = Integer.parseInt(raw);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.specialWord = false;
        switch (this.wordTypeCode) {
            case 0:
                this.wordCategory = "";
                this.wordTitle = "Undecided Word";
                this.wordMeaning = "\u672a\u5b9a\u8a5e";
                break;
            case 3:
                flag = this.wordTypeThreeEnabled;
                this.wordCategory = ResourceIds.WordTypeNames.koreanNames[1] + " : ";
                this.wordTitle = ResourceIds.WordTypeNames.englishNames[1];
                this.wordMeaning = ResourceIds.WordTypeNames.chineseNames[1];
                break;
            case 4:
                flag = this.wordTypeFourEnabled;
                this.wordCategory = ResourceIds.WordTypeNames.koreanNames[2] + " : ";
                this.wordTitle = ResourceIds.WordTypeNames.englishNames[2];
                this.wordMeaning = ResourceIds.WordTypeNames.chineseNames[2];
                break;
            case 5:
                this.wordCategory = ResourceIds.WordTypeNames.koreanNames[3] + " : ";
                this.wordTitle = ResourceIds.WordTypeNames.englishNames[3];
                this.wordMeaning = ResourceIds.WordTypeNames.chineseNames[3];
                break;
            case 6:
                // In the main dictionary, type 6 keeps the previous labels and only checks the
                // flag.
                if (dialect != 1) {
                    this.wordCategory = ResourceIds.WordTypeNames.koreanNames[4] + " : ";
                    this.wordTitle = ResourceIds.WordTypeNames.englishNames[4];
                    this.wordMeaning = ResourceIds.WordTypeNames.chineseNames[4];
                }
                flag = this.wordTypeSixEnabled;
                break;
            case 7:
                this.wordCategory = ResourceIds.WordTypeNames.koreanNames[10] + " : ";
                this.wordTitle = ResourceIds.WordTypeNames.englishNames[10];
                this.wordMeaning = ResourceIds.WordTypeNames.chineseNames[10];
                break;
            case 9:
                flag = this.wordTypeNineEnabled;
                this.wordCategory = ResourceIds.WordTypeNames.koreanNames[6] + " : ";
                this.wordTitle = ResourceIds.WordTypeNames.englishNames[6];
                this.wordMeaning = ResourceIds.WordTypeNames.chineseNames[6];
                break;
            case 10:
                flag = this.wordTypeNineEnabled;
                this.wordCategory = ResourceIds.WordTypeNames.koreanNames[7] + " : ";
                this.wordTitle = ResourceIds.WordTypeNames.englishNames[7];
                this.wordMeaning = ResourceIds.WordTypeNames.chineseNames[7];
                break;
            case 11:
                flag = this.wordTypeElevenEnabled;
                this.wordCategory = ResourceIds.WordTypeNames.koreanNames[5] + " : ";
                this.wordTitle = ResourceIds.WordTypeNames.englishNames[5];
                this.wordMeaning = ResourceIds.WordTypeNames.chineseNames[5];
                this.specialWord = true;
                break;
            case 12:
                flag = this.wordTypeElevenEnabled;
                this.wordCategory = ResourceIds.WordTypeNames.koreanNames[9] + " : ";
                this.wordTitle = ResourceIds.WordTypeNames.englishNames[9];
                this.wordMeaning = ResourceIds.WordTypeNames.chineseNames[9];
                break;
            case 13:
                flag = this.wordTypeElevenEnabled;
                this.wordCategory = ResourceIds.WordTypeNames.koreanNames[8] + " : ";
                this.wordTitle = ResourceIds.WordTypeNames.englishNames[8];
                this.wordMeaning = ResourceIds.WordTypeNames.chineseNames[8];
                break;
            case 14:
                flag = this.wordTypeElevenEnabled;
                this.wordCategory = ResourceIds.WordTypeNames.koreanNames[11] + " : ";
                this.wordTitle = ResourceIds.WordTypeNames.englishNames[11];
                this.wordMeaning = ResourceIds.WordTypeNames.chineseNames[11];
                break;
            default:
                this.wordCategory = "";
                this.wordTitle = ResourceIds.WordTypeNames.englishNames[0];
                this.wordMeaning = ResourceIds.WordTypeNames.chineseNames[0];
                break;
        }
        return flag;
    }

    private void saveOrLoadGame(int action) {
        try {
            // Save: the two rows after the list rows hold game state. The first holds a 0 marker,
            // score, used-id count, start level, arm, level and elapsed seconds. The second holds
            // streak, combo, two fixed values, language, level cap and mission. Then the rows, the
            // tag buffer and the used ids go to their files.
            if (action == 0) {
                int rowCount = this.relayList.getCount();
                if (rowCount < 1) {
                    return;
                }
                AppPrefs.setListRealyData(true);
                this.savedRows[0][rowCount] = String.valueOf(0);
                this.savedRows[1][rowCount] = String.valueOf(this.totalScore);
                this.savedRows[2][rowCount] = String.valueOf(this.usedWordCount);
                this.savedRows[3][rowCount] = String.valueOf(this.startLevel);
                this.savedRows[4][rowCount] = String.valueOf(this.armType);
                this.savedRows[5][rowCount] = String.valueOf(this.level);
                this.savedRows[6][rowCount] = String.valueOf(this.timeElapsed);
                this.savedRows[0][rowCount + 1] = String.valueOf(this.streak);
                this.savedRows[1][rowCount + 1] = String.valueOf(this.comboCount);
                this.savedRows[2][rowCount + 1] = String.valueOf(1);
                this.savedRows[3][rowCount + 1] = String.valueOf(2);
                this.savedRows[4][rowCount + 1] = String.valueOf(this.languageIndex);
                this.savedRows[5][rowCount + 1] = String.valueOf(this.maxLevel);
                this.savedRows[6][rowCount + 1] = String.valueOf(this.currentMission);
                saveListToFile(0);
                readWriteWordTags(1);
                readWriteUsedIds(1);
            } else {
                // Load order matters: the tags come first, then the rows, which refill
                // relayEntries so getCount gives the row count N, then the state rows at N and N +
                // 1. The used ids are read only after their count is known.
                readWriteWordTags(0);
                saveListToFile(1);
                int rowCount = this.relayList.getCount();
                this.totalScore = Integer.parseInt(this.savedRows[1][rowCount]);
                this.scoreText.setText(String.valueOf(this.totalScore).trim());
                this.usedWordCount = Integer.parseInt(this.savedRows[2][rowCount]);
                readWriteUsedIds(0);
                this.startLevel = Integer.parseInt(this.savedRows[3][rowCount]);
                this.armType = Integer.parseInt(this.savedRows[4][rowCount]);
                this.lastArmType = this.armType;
                this.level = Integer.parseInt(this.savedRows[5][rowCount]);
                this.timeElapsed = Integer.parseInt(this.savedRows[6][rowCount]);
                this.playButton.setBackgroundResource(R.drawable.n_btn_study_pause);
                this.streak = Integer.parseInt(this.savedRows[0][rowCount + 1]);
                refreshStepsLabel(this.streak);
                this.comboCount = Integer.parseInt(this.savedRows[1][rowCount + 1]);
                this.currentMission = Integer.parseInt(this.savedRows[6][rowCount + 1]);
                this.languageIndex = Integer.parseInt(this.savedRows[4][rowCount + 1]);
                this.maxLevel = Integer.parseInt(this.savedRows[5][rowCount + 1]);
                // an even row count means the computer has to answer next
                if (rowCount % 2 == 0) {
                    // The computer searches from the restored chain syllable.
                    this.chainKey = this.chainChar;
                    this.currentWord = "";
                    this.readingText = "";
                    this.wordNote = "";
                    if (findChainWord()) {
                        this.inputField.setHint(this.hintLabel);
                    } else if (!advanceLevel()) {
                        this.inputLocked = true;
                    } else {
                        createWrongTimer();
                        this.resultTimer.start();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.restoreFailed = true;
        }
    }

    /**
     * Row file format: the seven fields of a row joined by "#", and rows joined by "@", with the
     * two state rows last. Words and notes must therefore not contain "#" or "@". An empty list
     * writes an empty file.
     */
    private void saveListToFile(int direction) {
        String path = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/korData/savelist.dat";
        this.relayAdapter.notifyDataSetChanged();
        if (direction == 0) {
            try {
                FileOutputStream fos = new FileOutputStream(path);
                StringBuilder resultSb = new StringBuilder();
                int itemCount = this.relayList.getCount();
                if (itemCount != 0) {
                    int i = 0;
                    while (i < itemCount) {
                        StringBuilder line = new StringBuilder(this.savedRows[0][i]);
                        for (int j = 1; j < 7; j++) {
                            line.append("#");
                            line.append(this.savedRows[j][i]);
                        }
                        // The first row starts the text, and later rows are preceded by "@".
                        if (i == 0) {
                            resultSb = new StringBuilder(String.valueOf(line));
                        } else {
                            resultSb.append("@");
                            resultSb.append(line);
                        }
                        i++;
                    }
                    for (int row = itemCount; row < itemCount + 2; row++) {
                        StringBuilder meta = new StringBuilder(this.savedRows[0][row]);
                        for (int col = 1; col < 7; col++) {
                            meta.append("#");
                            meta.append(this.savedRows[col][row]);
                        }
                        resultSb.append("@");
                        resultSb.append(meta);
                    }
                }
                fos.write(String.valueOf(resultSb).getBytes());
                fos.close();
            } catch (IOException e) {
                e.getMessage();
            }
        } else if (direction == 1) {
            AppUtils.makeToast(getString(R.string.loadsavedgame), Toast.LENGTH_SHORT).show();
            try {
                FileInputStream fs = new FileInputStream(path);
                byte[] data = new byte[fs.available()];
                while (fs.read(data) != -1) {
                }
                String allRecords = new String(data);
                fs.close();
                // All records except the last two are list rows, and those two are state rows
                // copied into savedRows only.
                String[] records = allRecords.split("@", 0);
                int itemCount = records.length - 2;
                for (int i = 0; i < itemCount + 2; i++) {
                    String[] fields = records[i].split("#", 0);
                    for (int j = 0; j < 7; j++) {
                        this.savedRows[j][i] = fields[j];
                    }
                    if (i < itemCount) {
                        int m = Integer.parseInt(fields[0]);
                        this.wordCount = Integer.parseInt(fields[1]);
                        this.currentWordId = Integer.parseInt(fields[6]);
                        this.level = Integer.parseInt(fields[5]);
                        this.relayEntries.add(new RelayEntry(m, this.wordCount, fields[2], fields[3], fields[4], levelImageId(), true, this.currentWordId));
                        // Player words accepted through acceptAnswer were saved with a trailing
                        // "*", which is removed so the next syllable comes from the word itself.
                        String tempWord = fields[2].trim();
                        int tempLen = tempWord.length();
                        if ("*".equals(tempWord.substring(tempLen - 1, tempLen))) {
                            tempWord = tempWord.substring(0, tempLen - 1);
                        }
                        this.chainChar = parseWord(tempWord);
                    }
                }
                this.relayAdapter.notifyDataSetChanged();
                this.relayList.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.list_anim_conrol));
                this.inputField.setHint(this.hintLabel);
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Writes or reads the whole 97001-byte tag buffer at offset 0 in one call.
     */
    private void readWriteWordTags(int direction) {
        String readStr = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/wordDir/savewordtag.idx";
        try {
            RandomAccessFile rtnRaf = new RandomAccessFile(readStr, "rw");
            if (direction == 0) {
                rtnRaf.seek(0);
                rtnRaf.read(this.wordTagBuffer, 0, 97001);
            } else if (direction == 1) {
                rtnRaf.seek(0);
                rtnRaf.write(this.wordTagBuffer);
            }
            rtnRaf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used alternative ids as fixed 7-byte records, slots 0 through usedWordCount. Slot 2 is at
     * offset 14. Writes pad each id to 7 characters, and reads parse the first 6 bytes.
     */
    private void readWriteUsedIds(int direction) {
        String readStr = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/korData/savedwordaddr.idx";
        byte[] bytes = new byte[7];
        try {
            RandomAccessFile rtnRaf = new RandomAccessFile(readStr, direction == 1 ? "rw" : "r");
            if (direction == 0) {
                for (int i = 0; i < this.usedWordCount + 1; i++) {
                    rtnRaf.seek(i * 7);
                    rtnRaf.read(bytes, 0, 7);
                    this.usedWordIds[i] = Integer.parseInt(AppUtils.readText(bytes, 0, 6).trim());
                }
            } else if (direction == 1) {
                for (int j = 0; j < this.usedWordCount + 1; j++) {
                    rtnRaf.seek(j * 7);
                    rtnRaf.write(AppUtils.padLeft(String.valueOf(this.usedWordIds[j]), 7).getBytes());
                }
            }
            rtnRaf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-word play counter, one byte at offset wordIdx. A counter below 1 means the word has not
     * been played before, which raises newWordCount. Capping at 100 before adding 1 keeps the
     * stored value at most 101, below the signed byte limit of 127. A counter therefore never
     * reads back as negative and never recounts the word as new.
     */
    private void writeBookmark(int wordIdx) {
        byte[] seq = new byte[1];
        String writeStr = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/wordDir/bookmark.idx";
        // Index 0 and below use byte 1.
        if (wordIdx < 1) {
            wordIdx = 1;
        }
        try {
            RandomAccessFile rtnRaf = new RandomAccessFile(writeStr, "rw");
            rtnRaf.seek(wordIdx);
            rtnRaf.read(seq, 0, 1);
            if (seq[0] > 100) {
                seq[0] = 100;
            }
            if (seq[0] < 1) {
                this.newWordCount++;
                AppPrefs.setRelayMode(this.newWordCount);
            }
            rtnRaf.seek(wordIdx);
            // write(int) stores the low byte, at most 101 here.
            rtnRaf.write(seq[0] + 1);
            rtnRaf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pulses the hint button, called when 30 seconds remain.
     */
    private void animateArmHint() {
        this.armHintButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.size_ani));
    }

    /**
     * Returns a random free word id from wordIds, drawing slots 1 to length - 5 until one is
     * unused. If drawing throws, a slot from 1 to 100 is used without checking.
     */
    private int pickRandomIndex() {
        Random rand = new Random();
        int index;
        try {
            index = rand.nextInt(this.wordIds.length - 5) + 1;
            while (wordTagState(0, this.wordIds[index]) < 1) {
                index = rand.nextInt(this.wordIds.length - 5) + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            index = rand.nextInt(100) + 1;
        }
        return this.wordIds[index];
    }

    /**
     * Parses six rule digits from the preference. On a bad or missing character it stops and
     * enables alternatives (flag 0). Flag order: alternatives, type 3, type 4, types 9 and 10,
     * types 11 to 14, type 6.
     */
    private void loadFeatureFlags() {
        int i = 0;
        String rule = AppPrefs.getGameRule();
        while (i < 6) {
            try {
                int next = i + 1;
                this.featureFlags[i] = Integer.parseInt(rule.substring(i, next));
                i = next;
            } catch (Exception e) {
                e.printStackTrace();
                this.featureFlags[0] = 1;
                break;
            }
        }
        if (this.featureFlags[0] == 1) {
            this.altEnabled = true;
        }
        if (this.featureFlags[1] == 1) {
            this.wordTypeThreeEnabled = true;
        }
        if (this.featureFlags[2] == 1) {
            this.wordTypeFourEnabled = true;
        }
        if (this.featureFlags[3] == 1) {
            this.wordTypeNineEnabled = true;
        }
        if (this.featureFlags[4] == 1) {
            this.wordTypeElevenEnabled = true;
        }
        if (this.featureFlags[5] == 1) {
            this.wordTypeSixEnabled = true;
        }
        this.soundChar = AppPrefs.getSoundChar();
        // The stored sound setting is capped at 1000 before onDestroy writes it back.
        if (this.soundChar > 1000) {
            this.soundChar = 1000;
        }
    }

    /**
     * Accepts an already-used dictionary entry by moving on to the next free entry, on condition
     * that its reading ends with "1"; otherwise the duplicate message is shown. The accepted row
     * is saved and shown with a "*" after the word.
     */
    private void acceptAnswer(int wordIdx, String input) {
        int idx = wordIdx + 1;
        try {
            // skip to the next entry that is still free
            while (wordTagState(0, idx) != 1) {
                idx++;
            }
            String probe = AppUtils.getReading(idx, 1);
            int pLen = probe.length();
            int lastPos = pLen - 1;
            if (!"1".equals(probe.substring(lastPos, pLen))) {
                showFeedback(1, "");
            } else {
                this.inputField.setHint("Waiting...");
                this.currentWord = input;
                this.chainChar = parseWord(this.currentWord);
                wordTagState(1, idx);
                int score = calculateScore(idx, this.currentWord);
                // pLen includes the trailing "1". A reading of five characters (four letters plus
                // "1") adds lastPos * 5 = 20, and shorter ones add 5.
                if (pLen < 4) {
                    this.pendingPoints = score + 5;
                } else {
                    this.pendingPoints = score + lastPos * 5;
                }
                if (this.surpriseShown) {
                    checkSpecialMission(this.currentWord);
                }
                startScoreAnimation();
                this.readingText = readWord(idx);
                writeBookmark(idx);
                this.currentWordId = idx;
                saveRow(1, "*");
                String markedWord = this.currentWord + "*";
                this.relayEntries.add(new RelayEntry(1, this.wordCount, "  " + markedWord + "  ", " " + this.readingText + " ", this.wordNote, levelImageId(), true, this.currentWordId));
                countTurn();
                this.currentWord = "";
                this.readingText = "";
                this.wordNote = "";
                if (this.armActive) {
                    this.armActive = false;
                    this.jokerArmed = false;
                    this.hintTickets--;
                    RelayPointPrefs.setRelayPoint(this.hintTickets);
                    this.hintCountLabel.setText(String.valueOf(this.hintTickets));
                    if (this.armType == 3) {
                        setAttemptLimit(3);
                    }
                }
                this.relayAdapter.notifyDataSetChanged();
                createComputerTurnTimer();
                if (this.computerTurnTimer != null) {
                    this.computerTurnTimer.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showFeedback(1, "");
        }
    }

    /**
     * Sets how many grade levels findChainWord may try. The saja arm forces 9. Otherwise
     * cycleIndex % 3 selects a start of 3, 4 or 7, used when the argument is 0. Any other argument
     * grows the limit with level: branch 0 uses level + 1 up to 8, branch 1 adds level to the
     * current limit up to 8, branch 2 does the same up to 9.
     */
    private void setAttemptLimit(int initialiseValue) {
        int mode = this.cycleIndex % 3;
        if (this.armType == 3) {
            mode = 3;
        }
        switch (mode) {
            case 0:
                if (initialiseValue == 0) {
                    this.attemptLimit = 3;
                    return;
                }
                this.attemptLimit = this.level + 1;
                if (this.level > 7) {
                    this.attemptLimit = 8;
                }
                return;
            case 1:
                if (initialiseValue == 0) {
                    this.attemptLimit = 4;
                    return;
                }
                this.attemptLimit = this.level + this.attemptLimit;
                if (this.attemptLimit > 8) {
                    this.attemptLimit = 8;
                }
                return;
            case 2:
                if (initialiseValue == 0) {
                    this.attemptLimit = 7;
                    return;
                }
                this.attemptLimit = this.level + this.attemptLimit;
                if (this.attemptLimit > 9) {
                    this.attemptLimit = 9;
                }
                return;
            default:
                this.attemptLimit = 9;
                return;
        }
    }

    /**
     * Focuses the view and asks for the soft keyboard 30 ms later, after focus has settled. If the
     * input field is still not active, it forces the keyboard open.
     */
    private void showKeyboard(View target) {
        target.requestFocus();
        target.postDelayed(new Runnable() {
            @Override
            public void run() {
                Relay_Activity.this.inputMethodManager.showSoftInput(target, 0);
                if (!Relay_Activity.this.inputMethodManager.isActive(Relay_Activity.this.inputField)) {
                    Relay_Activity.this.inputMethodManager.showSoftInput(Relay_Activity.this.inputField, InputMethodManager.SHOW_FORCED);
                }
            }
        }, 30);
    }

    /**
     * The computer's opening word: a random free word, marked used and counted as a turn, then the
     * mission, the row, the chain syllable and the round timer.
     */
    private void startFirstWord() {
        this.wordIndex = pickRandomIndex();
        this.currentWord = AppUtils.getReading(this.wordIndex, 1);
        wordTagState(1, this.wordIndex);
        countTurn();
        rotateMission();
        try {
            if (this.currentWord.length() > 1) {
                this.readingText = readWord(this.wordIndex);
                this.currentWordId = this.wordIndex;
                saveRow(0, "");
                this.relayEntries.add(new RelayEntry(0, this.wordCount, "  " + this.currentWord + "  ", " " + this.readingText + " ", this.wordNote, levelImageId(), true, this.currentWordId));
                this.chainChar = parseWord(this.currentWord);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.inputField.setHint(this.hintLabel);
        createGameTimer();
        if (this.gameTimer != null) {
            this.gameTimer.start();
        }
        showMission(1);
    }

    /**
     * With 1, called between turns, it may show a surprise mission. This needs no mission on
     * screen, a streak above 2 and a draw of 1 or 2 out of 0 to 7 (a 2-in-8 chance). Otherwise it
     * hides the panel. A mission that was showing is therefore hidden on the next call, so it
     * lasts one turn.
     */
    private void showMission(int betweenTurns) {
        if (this.gradeUpPending) {
            this.streak = 0;
            refreshStepsLabel(this.streak);
        }
        // Turns the arm button back to its empty image after each turn.
        if (betweenTurns == 1) {
            Random rand = new Random();
            int show;
            try {
                show = rand.nextInt(8);
            } catch (Exception e) {
                e.printStackTrace();
                show = 5;
            }
            if (this.surpriseShown || this.streak <= 2 || (show != 1 && show != 2)) {
                this.missionLayout.setVisibility(View.INVISIBLE);
                try {
                    if (this.surpriseAnimation.isRunning()) {
                        this.surpriseAnimation.stop();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                this.surpriseShown = false;
            } else {
                showMissionText(show);
            }
            this.armsButton.setBackgroundResource(this.armImages[0]);
        }
    }

    /**
     * Called each second with the remaining time. It shows mm:ss and advances the bar. At 60
     * seconds left it turns the text red, rings once and shows the 20 clock; at 30 seconds left it
     * shows the 10 clock and shakes it again.
     */
    public void updateTimeLabel(long timeLeft) {
        if (timeLeft < this.gameTimeMs) {
            SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.getDefault());
            this.timerText.setText(sdf.format(Long.valueOf(timeLeft)));
            advanceTimeBar();
            int shakeAnim;
            if (this.timeElapsed == this.timeLimit - 60) {
                this.timerText.setTextColor(-1568477);
                playSound(2, 1);
                this.timerClock.setBackgroundResource(R.drawable.img_tt_timer_20);
                shakeAnim = R.anim.clock_shake_20;
            } else {
                if (this.timeElapsed != this.timeLimit - 30) {
                    return;
                }
                playSound(2, 1);
                this.timerClock.clearAnimation();
                this.timerClock.setBackgroundResource(R.drawable.img_tt_timer_10);
                shakeAnim = R.anim.clock_shake_10;
            }
            Animation a = AnimationUtils.loadAnimation(this, shakeAnim);
            this.timerClock.startAnimation(a);
        }
    }

    /**
     * Adds one elapsed second up to the limit. At 30 seconds left it also pulses the hint button.
     */
    private void advanceTimeBar() {
        if (this.timeElapsed < this.timeLimit) {
            this.timeElapsed++;
            this.timeBar.setProgress(this.timeElapsed);
            if (this.timeElapsed == this.timeLimit - 30) {
                animateArmHint();
            }
        }
    }

    /**
     * gameTimeMs must be set before this is called. Each 1-second tick updates the clock, and
     * onFinish ends the game once.
     */
    private void createGameTimer() {
        this.gameTimer = new CountDownTimer(this.gameTimeMs, 1000) {
            @Override
            public void onTick(long timeLeft) {
                Relay_Activity.this.updateTimeLabel(timeLeft);
            }

            @Override
            public void onFinish() {
                String label = Relay_Activity.this.getString(R.string.gametime);
                Relay_Activity.this.timerText.setText(label);
                Relay_Activity.this.timerClock.clearAnimation();
                if (!Relay_Activity.this.gameOver) {
                    Relay_Activity.this.endGame();
                }
            }
        };
    }

    /**
     * Ends the round: stops the timer and sound, clears the saved-game flag and resets the level
     * cap. A new best counts only above the stored best and above 333. The score is merged into a
     * five-entry ranking stored as name--score pairs joined by "--". In monthly mode a personal
     * ranking is also kept, replaced only when the score reaches its fifth entry. The ranking
     * screen opens with request code 5.
     */
    private void endGame() {
        this.gameOver = true;
        int finalScore = this.totalScore;
        String nickName = this.playerId;
        String rankingStr = "";
        boolean monthScore = AppPrefs.getStartMan() == 2;
        if (this.gameTimer != null) {
            this.gameTimer.cancel();
            this.gameTimer = null;
        }
        try {
            if (this.player != null) {
                this.player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.inputField.setText("");
        this.missionLayout.setVisibility(View.INVISIBLE);
        AppPrefs.setListRealyData(false);
        this.maxLevel = 31;
        boolean newHighScore;
        if (finalScore > this.bestScore && finalScore > 333) {
            this.bestScore = finalScore;
            if (AppPrefs.getStartMan() == 2) {
                AppPrefs.setMyMonthBestScore(this.bestScore);
            } else {
                AppPrefs.setBestScore(this.bestScore);
            }
            newHighScore = true;
        } else {
            newHighScore = false;
        }
        AppPrefs.setNewHighScore(newHighScore);
        AppPrefs.setMyCurrentPoint(this.totalScore);
        String scoreList;
        if (monthScore) {
            scoreList = AppPrefs.getMonthTotalScore();
            String[][] personRanking = AppUtils.buildRanking(AppPrefs.getPersonMonthScore(), nickName, finalScore);
            if (finalScore >= Integer.parseInt(personRanking[4][1])) {
                String personStr = "";
                for (int i = 0; i < 4; i++) {
                    personStr = personStr + personRanking[i][0] + "--" + personRanking[i][1] + "--";
                }
                AppPrefs.setPersonMonthScore(personStr + personRanking[4][0] + "--" + personRanking[4][1]);
            }
        } else {
            scoreList = AppPrefs.getTotalScore();
        }
        String[][] rankings = AppUtils.buildRanking(scoreList, nickName, finalScore);
        for (int i = 0; i < 4; i++) {
            rankingStr = rankingStr + rankings[i][0] + "--" + rankings[i][1] + "--";
        }
        rankingStr = rankingStr + rankings[4][0] + "--" + rankings[4][1];
        this.inputLocked = false;
        if (monthScore) {
            AppPrefs.setMonthTotalScore(rankingStr);
        } else {
            AppPrefs.setTotalScore(rankingStr);
        }
        startActivityForResult(new Intent(this, Ranking_Activity.class), 5);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sends the nickname and stored password as form fields, URL-encoded, through JsonApiTask.
     * countCallback handles the answer, and without a network nothing is sent.
     */
    private void requestCount() {
        if (!AppUtils.isNetworkAvailable()) {
            return;
        }
        String name = AppPrefs.getNickName() + String.valueOf(AppPrefs.getNamePassword()).trim();
        String query;
        try {
            query = "n=" + URLEncoder.encode(name, "UTF-8") + "&g=1&t=9";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        try {
            new JsonApiTask(this.countCallback).execute(new String[]{"https://www.wordgame.example:46436/api/v2/q-00r", query});
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Layout preference 1 selects row type 2, 2 selects type 3, and any other value selects type
     * 1.
     */
    private int rowLayoutId() {
        if (this.layoutType == 1) {
            return R.layout.relay_row_type_2;
        }
        if (this.layoutType != 2) {
            return R.layout.relay_row_type_1;
        }
        return R.layout.relay_row_type_3;
    }

    /**
     * Builds the drawable name for the level, zero-padded to two digits (level 7 gives level07, 12
     * gives level12), and returns its id or 0 when missing. It also updates the level button,
     * whose image cycles every 5 levels.
     */
    private int levelImageId() {
        String imageStr;
        if (this.level > 9) {
            imageStr = "n_img_relay_level" + this.level;
        } else {
            imageStr = "n_img_relay_level0" + this.level;
        }
        this.currentLevelButton.setBackgroundResource(this.levelImages[this.level % 5]);
        this.currentLevelButton.setText(String.valueOf(this.level));
        return getResources().getIdentifier(imageStr, "drawable", getApplicationContext().getPackageName());
    }

    /**
     * Takes the last character, after dropping a trailing "1", as the next chain syllable, then
     * derives the alternative, the search key and the hint text. It also clears wordNote, so a
     * caller must read any note before calling it.
     */
    private String parseWord(String word) {
        int len = word.trim().length();
        try {
            if ("1".equals(word.substring(len - 1, len))) {
                len--;
                word = word.substring(0, len);
            }
            this.chainChar = word.substring(len - 1, len);
            this.altChainChar = alternativeSyllable(this.chainChar);
            if (this.altChainChar.trim().length() <= 0 || !this.altEnabled) {
                this.chainKey = this.chainChar;
                this.hintLabel = this.chainChar;
            } else {
                this.chainKey = this.altChainChar;
                this.hintLabel = this.chainChar + "(" + this.altChainChar + ")";
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.chainChar = word.substring(len - 1, len);
            this.chainKey = this.chainChar;
        }
        this.wordNote = "";
        return this.chainChar;
    }

    /**
     * Mode 1 offers the next character from the shuffled list and asks for a word containing it.
     * Other modes offer a word the chain allows, showing only its length. missionPending blocks
     * that second kind until mode 1 or a level change clears it. The target part of the sentence
     * is coloured and the panel slides in with its animation.
     */
    private void showMissionText(int mode) {
        String chkSentence;
        String sentence;
        if (mode == 1) {
            this.missionPending = false;
            this.missionIndex++;
            this.missionIndex %= this.missionChars.length;
            this.missionTarget = this.missionChars[this.missionIndex];
            chkSentence = "[ " + this.missionTarget + " ]";
            // The mission1 text holds the placeholder "xxx", which is replaced by the bracketed
            // character.
            sentence = (" " + getString(R.string.mission1) + " ").replaceAll("xxx", chkSentence);
        } else {
            if (this.missionPending) {
                return;
            }
            String hintWord = findHintWord();
            try {
                if (hintWord.trim().length() < 2) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.missionTarget = hintWord.trim();
            chkSentence = "[" + this.missionTarget.length() + getString(R.string.mission3) + "]  ";
            sentence = " " + getString(R.string.mission2) + " " + chkSentence;
            this.missionPending = true;
        }
        playSound(6, this.soundOn);
        this.missionLayout.setVisibility(View.VISIBLE);
        this.surpriseMissionText.setText(sentence);
        highlightMatch(this.surpriseMissionText, sentence, chkSentence);
        Animation anim = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.translate_left_slow);
        this.missionLayout.startAnimation(anim);
        this.surpriseShown = true;
        AnimationDrawable frame = this.surpriseAnimation;
        if (frame != null) {
            frame.start();
        }
    }

    /**
     * Colours the first occurrence of target in the sentence. A null target becomes empty, which
     * matches at index 0 with zero length.
     */
    private static void highlightMatch(TextView tv, String sentence, String target) {
        tv.setText(sentence, TextView.BufferType.SPANNABLE);
        Spannable span = (Spannable) tv.getText();
        if (target == null) {
            target = "";
        }
        int start = sentence.indexOf(target);
        if (start > -1) {
            span.setSpan(new ForegroundColorSpan(-8388480), start, start + target.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Type 0 plays the grade-up sound with a toast, type 3 shows the game-over toast, and types 1,
     * 2 and 4 only change the input hint. Type 1 prefixes the mission bonus comment when a bonus
     * was earned.
     */
    private void showMessage(String msg, int type) {
        int soundType;
        switch (type) {
            case 0:
                soundType = 5;
                break;
            case 1:
                if (this.missionBonus) {
                    msg = this.missionComments[0] + "&" + msg;
                }
                this.inputField.setHint(msg);
                return;
            case 2:
                playSound(11, this.soundOn);
                this.inputField.setHint(msg);
                return;
            case 3:
                msg = getString(R.string.gameover);
                soundType = 1;
                break;
            case 4:
                msg = this.missionComments[6];
                this.inputField.setHint(msg);
                return;
            default:
                return;
        }
        playSound(soundType, this.soundOn);
        AppUtils.makeToast(msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps a sound code to a raw resource, unknown codes giving nosound. A new sound starts only
     * if nothing is playing: the old player is released and replaced. A failed create throws, and
     * the exception is caught.
     */
    private void playSound(int soundType, int isOn) {
        if (isOn != 1) {
            return;
        }
        int raw;
        switch (soundType) {
            case 1:
                raw = R.raw.dingdongdang;
                break;
            case 2:
                raw = R.raw.ding;
                break;
            case 3:
                raw = R.raw.bomb;
                break;
            case 5:
                raw = R.raw.gradeup;
                break;
            case 6:
                raw = R.raw.bark;
                break;
            case 9:
                raw = R.raw.music1;
                break;
            case 10:
                raw = R.raw.music3;
                break;
            case 11:
                raw = R.raw.music5;
                break;
            default:
                raw = R.raw.nosound;
                break;
        }
        try {
            if (!this.player.isPlaying()) {
                this.player.release();
                this.player = MediaPlayer.create(this, raw);
                this.player.setLooping(false);
                this.player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * languageIndex decides whether the reading, the meaning or the displayed word is spoken, and
     * which mode value is passed to SpeechUtils.speak.
     */
    private void speakWord(String displayWord, String reading, String meaning) {
        try {
            if (this.audioReady) {
                switch (this.languageIndex) {
                    case 0:
                    case 6:
                        SpeechUtils.speak(reading, 1.0f, 0);
                        break;
                    case 4:
                        SpeechUtils.speak(meaning, 1.0f, 0);
                        break;
                    case 5:
                        SpeechUtils.speak(meaning, 1.0f, 2);
                        break;
                    case 7:
                    case 9:
                        SpeechUtils.speak(reading, 1.0f, 2);
                        break;
                    case 8:
                        SpeechUtils.speak(reading, 1.0f, 4);
                        break;
                    default:
                        SpeechUtils.speak(displayWord, 1.0f, 1);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a hint. If a length mission is pending, its target is shown; otherwise a word is
     * searched. "0" or a single character means nothing was found. A ticket is charged only on the
     * first success in a turn, because hintSolved is cleared only by the next submitted word.
     */
    private void showHintResult() {
        boolean readSuccess;
        String hintWord;
        if (this.surpriseShown && this.missionPending) {
            hintWord = this.missionTarget;
        } else {
            hintWord = findHintWord();
        }
        try {
            int length = hintWord.length();
            readSuccess = !hintWord.equals("0") && length > 1;
        } catch (Exception e) {
            e.printStackTrace();
            readSuccess = false;
        }
        if (readSuccess) {
            if (!this.hintSolved) {
                this.hintTickets--;
                if (this.hintTickets < 1 && this.hintBonus > 0) {
                    this.hintTickets = 0;
                    this.armHintButton.setText(getString(R.string.gamestart4));
                }
                RelayPointPrefs.setRelayPoint(this.hintTickets);
            }
            this.hintSolved = true;
            this.passButton.setText(getString(R.string.hintok));
        } else {
            this.hintSolved = false;
            this.passButton.setText(getString(R.string.hintpass));
            hintWord = "Cannot find word !";
        }
        Animation anim = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.slide_in_down);
        this.hintLayout.startAnimation(anim);
        this.missionLayout.setVisibility(View.INVISIBLE);
        this.titleLayout.setVisibility(View.INVISIBLE);
        this.nonPassButton.setVisibility(View.INVISIBLE);
        this.hintLayout.setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.hintimage)).setVisibility(View.VISIBLE);
        TextView iv_hint_num = (TextView) findViewById(R.id.iv_hint_num);
        TextView tv_hint_msg = (TextView) findViewById(R.id.tv_hint_msg);
        iv_hint_num.setText(String.valueOf(this.hintTickets));
        this.hintCountLabel.setText(String.valueOf(this.hintTickets));
        tv_hint_msg.setText(hintWord);
    }

    /**
     * First tries grades 1, 3, 5, 7 and 9 and accepts only words that fulfil the current mission,
     * then any word at grades 1 through 9. It returns "0" when none is found.
     */
    private String findHintWord() {
        String resultWord = "0";
        int attempt = 1;
        while (resultWord.equals("0") && attempt < 10) {
            resultWord = pickHint(attempt, true);
            attempt += 2;
        }
        if (resultWord.equals("0")) {
            int difficulty = 1;
            while (resultWord.equals("0") && difficulty < 10) {
                resultWord = pickHint(difficulty, false);
                difficulty++;
            }
        }
        return resultWord;
    }

    /**
     * Searches the chain syllable first and the alternative only when alternatives are enabled.
     */
    private String pickHint(int maxGrade, boolean strict) {
        String hint = pickHintWord(maxGrade, this.chainChar, strict);
        if (hint.length() > 1) {
            return hint;
        }
        if (this.altChainChar.length() >= 1 && this.altEnabled) {
            return pickHintWord(maxGrade, this.altChainChar, strict);
        }
        return hint;
    }

    /**
     * Scans the syllable's span from its start, wrapping after the inclusive end, and returns the
     * first free, enabled word of grade at most maxGrade. In strict mode the word must also score
     * above 5 under the current mission. It returns "0" when none qualifies.
     */
    private String pickHintWord(int maxGrade, String word, boolean useExactScore) {
        int[] range = findWordRange(word);
        int startIdx = range[0];
        int endIdx = range[1];
        int total = endIdx - startIdx;
        String myword = "";
        int count;
        int pos;
        if (total < 1) {
            count = total;
            pos = 0;
        } else {
            pos = startIdx;
            count = 0;
        }
        while (count < total) {
            byte availability = wordTagState(0, pos);
            boolean visible = isWordTypeEnabled(pos);
            String gradeWord = readGradeLabel(pos, maxGrade);
            boolean ok = availability == 1 && gradeWord.length() > 0 && visible;
            String dictWord = AppUtils.getWord(pos);
            if (ok) {
                if (dictWord.equals(word)) {
                    myword = AppUtils.getReading(pos, 1);
                    if (useExactScore) {
                        ok = scoreForWord(pos, myword) > 5;
                    }
                } else {
                    ok = false;
                }
            }
            if (ok) {
                return myword;
            }
            count++;
            if (++pos > endIdx) {
                pos = startIdx;
            }
        }
        return "0";
    }

    /**
     * With all five type groups enabled, no file is read. Otherwise the type byte is parsed as a
     * digit. Letter codes and read failures become 0, which counts as enabled.
     */
    private boolean isWordTypeEnabled(int wordIdx) {
        if (this.wordTypeFourEnabled && this.wordTypeThreeEnabled && this.wordTypeNineEnabled && this.wordTypeElevenEnabled && this.wordTypeSixEnabled) {
            return true;
        }
        String readStr = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/korData/wordtype.dat";
        byte[] oneBuf = new byte[1];
        boolean result = true;
        int code;
        try {
            RandomAccessFile rtnRaf = new RandomAccessFile(readStr, "r");
            rtnRaf.seek(wordIdx - 1);
            rtnRaf.read(oneBuf, 0, 1);
            rtnRaf.close();
            code = Integer.parseInt(new String(oneBuf, "KSC5601"));
        } catch (Exception e) {
            e.printStackTrace();
            code = 0;
        }
        switch (code) {
            case 3:
                result = this.wordTypeThreeEnabled;
                break;
            case 4:
                result = this.wordTypeFourEnabled;
                break;
            case 6:
                result = this.wordTypeSixEnabled;
                break;
            case 9:
            case 10:
                result = this.wordTypeNineEnabled;
                break;
            case 11:
            case 12:
                result = this.wordTypeElevenEnabled;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Mission type of a word: a digit at offset wordIdx - 1, or 0 when the byte is not a digit or
     * the read fails.
     */
    private int readMissionType(int wordIdx) {
        String readStr = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/korData/missiontype.idx";
        byte[] oneBuf = new byte[1];
        int ruleCode;
        try {
            RandomAccessFile rtnRaf = new RandomAccessFile(readStr, "r");
            rtnRaf.seek(wordIdx - 1);
            rtnRaf.read(oneBuf, 0, 1);
            ruleCode = Integer.parseInt(new String(oneBuf, "KSC5601"));
            rtnRaf.close();
        } catch (Exception e) {
            e.printStackTrace();
            ruleCode = 0;
        }
        return ruleCode;
    }

    /**
     * Raw mission character at the same offset, or "E" when the read fails.
     */
    private String readMissionChar(int wordIdx) {
        String rtnChar;
        String readStr = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/korData/missiontype.idx";
        byte[] oneBuf = new byte[1];
        try {
            RandomAccessFile rtnRaf = new RandomAccessFile(readStr, "r");
            rtnRaf.seek(wordIdx - 1);
            rtnRaf.read(oneBuf, 0, 1);
            rtnChar = new String(oneBuf, "KSC5601").trim();
            rtnRaf.close();
        } catch (Exception e) {
            e.printStackTrace();
            rtnChar = "E";
        }
        return rtnChar;
    }

    /**
     * Returns the word's syllable when its grade is at most attemptLevel, otherwise "". Letters W,
     * M, Z and X count as grade 10, so only a limit of 10 or more admits them. A failed read gives
     * grade 0, which always passes. Callers only test the result for being non-empty.
     */
    private String readGradeLabel(int wordIdx, int attemptLevel) {
        String readStr = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/korData/grade.dat";
        byte[] oneBuf = new byte[1];
        int originGrade;
        try {
            RandomAccessFile rtnRaf = new RandomAccessFile(readStr, "r");
            rtnRaf.seek(wordIdx - 1);
            rtnRaf.read(oneBuf, 0, 1);
            String gradeKey = new String(oneBuf, "KSC5601");
            String grade = gradeKey.trim();
            if ("W".equals(grade) || "M".equals(grade) || "Z".equals(grade) || "X".equals(grade)) {
                originGrade = 10;
            } else {
                originGrade = Integer.parseInt(gradeKey);
            }
            rtnRaf.close();
        } catch (Exception e) {
            e.printStackTrace();
            originGrade = 0;
        }
        if (originGrade <= attemptLevel) {
            return AppUtils.getWord(wordIdx);
        }
        return "";
    }

    /**
     * Linear lookup in the parallel syllable tables. An empty string means no alternative.
     */
    private String alternativeSyllable(String syllable) {
        for (int i = 0; i < this.syllableKeys.length; i++) {
            if (this.syllableKeys[i].equals(syllable)) {
                return this.syllableValues[i];
            }
        }
        return "";
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After the game has ended, key presses are left unhandled here.
        if (this.gameOver) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // After play, back opens the exit dialog and clears the saved-game flag instead of
            // closing. Before any play it closes directly.
            if (this.inputStarted != 0 || this.playCount >= 1) {
                if (AppPrefs.getRelayMode() < 1) {
                    AppPrefs.setRelayMode(this.newWordCount);
                }
                showExitDialog();
                AppPrefs.setListRealyData(false);
                return true;
            } else {
                finish();
                overridePendingTransition(R.anim.normal_activity, R.anim.disappear);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The exit dialog returns through onActivityResult with request code 2, and an OK result
     * finishes the screen.
     */
    private void showExitDialog() {
        try {
            Intent exitIntent = new Intent();
            exitIntent.setClass(AppContext.getContext(), Exit_Activity.class);
            exitIntent.putExtra("extras_dialog_type", 2);
            startActivityForResult(exitIntent, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 1 is the duplicate message and clears the field. Code 2 is the wrong-word message,
     * silent when the word is blank. Codes 3 and 4 show not-found and no-word toasts. Other codes
     * do nothing.
     */
    private void showFeedback(int typeCode, String word) {
        int messageId;
        switch (typeCode) {
            case 1:
                playSound(2, this.soundOn);
                AppUtils.makeToast(getString(R.string.relay_toast_duplicate), Toast.LENGTH_SHORT).show();
                this.inputField.setText("");
                return;
            case 2:
                playSound(3, this.soundOn);
                if ("".equals(word.trim())) {
                    return;
                }
                AppUtils.makeToast(getString(R.string.relay_toast_wrong), Toast.LENGTH_SHORT).show();
                if (this.hintRequested) {
                    return;
                }
                return;
            case 3:
                playSound(3, this.soundOn);
                messageId = R.string.not_found;
                break;
            case 4:
                playSound(3, this.soundOn);
                messageId = R.string.relay_toast_no;
                break;
            default:
                return;
        }
        AppUtils.makeToast(getString(messageId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the sound_char setting, cancels the game and hint timers, and releases the player.
     */
    @Override
    protected void onDestroy() {
        // Recycles the view tree's resources before the adapter and player are dropped.
        ViewRecycler.recycle(getWindow().getDecorView());
        this.relayAdapter.clear();
        AppPrefs.setSoundChar(this.soundChar);
        if (this.effectContainer != null) {
            this.effectContainer = null;
        }
        if (this.player != null) {
            this.player.pause();
            this.player.release();
            this.player = null;
        }
        if (this.gameTimer != null) {
            this.gameTimer.cancel();
            this.gameTimer = null;
        }
        if (this.hintTimer != null) {
            this.hintTimer.cancel();
            this.hintTimer = null;
        }
        if (this.surpriseAnimation != null) {
            this.surpriseAnimation.stop();
            this.surpriseAnimation = null;
        }
        System.gc();
        this.relayAdapter = null;
        super.onDestroy();
    }

    /**
     * Chooses an arm for the next word. Picking the same arm as last time sets armActive false, so
     * no ticket is charged again. The joker needs at least 2 tickets and leaves armType unchanged.
     * Cancel clears the arm. The ticket itself is spent when the next word is accepted.
     */
    private View.OnClickListener armClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Relay_Activity.this.armActive = true;
            int runtype = 0;
            switch (v.getId()) {
                case R.id.g_arm_3:
                    Relay_Activity.this.armType = 1;
                    if (Relay_Activity.this.lastArmType == Relay_Activity.this.armType) {
                        Relay_Activity.this.armActive = false;
                    }
                    runtype = 1;
                    break;
                case R.id.g_arm_4:
                    Relay_Activity.this.armType = 2;
                    if (Relay_Activity.this.lastArmType == Relay_Activity.this.armType) {
                        Relay_Activity.this.armActive = false;
                    }
                    runtype = 2;
                    break;
                case R.id.g_arm_joker:
                    if (Relay_Activity.this.hintTickets < 2) {
                        AppUtils.makeToast(Relay_Activity.this.getString(R.string.useupjoker), Toast.LENGTH_LONG).show();
                        Relay_Activity.this.armsLayout.setVisibility(View.GONE);
                        return;
                    }
                    Relay_Activity.this.jokerArmed = true;
                    runtype = 4;
                    break;
                case R.id.g_arm_saja:
                    Relay_Activity.this.armType = 3;
                    if (Relay_Activity.this.lastArmType == Relay_Activity.this.armType) {
                        Relay_Activity.this.armActive = false;
                    }
                    runtype = 3;
                    break;
                case R.id.g_mission_cancel:
                    Relay_Activity.this.armType = 0;
                    Relay_Activity.this.armsOpen = false;
                    Relay_Activity.this.armActive = false;
                    Relay_Activity.this.armsLayout.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
            // Remembers this choice so that repeating it does not charge another ticket.
            Relay_Activity.this.lastArmType = Relay_Activity.this.armType;
            Relay_Activity.this.armsButton.setBackgroundResource(Relay_Activity.this.armImages[runtype]);
            Relay_Activity.this.armsLayout.setVisibility(View.GONE);
        }
    };
    /**
     * Typing closes an open hint panel and restores the title and any mission panel. New
     * characters are dropped (empty string returned) once the field holds 14 or more characters or
     * input is locked; returning null keeps them.
     */
    private InputFilter inputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (Relay_Activity.this.hintRequested) {
                Relay_Activity.this.hintLayout.setVisibility(View.INVISIBLE);
                Relay_Activity.this.titleLayout.setVisibility(View.VISIBLE);
                if (Relay_Activity.this.surpriseShown) {
                    Relay_Activity.this.missionLayout.setVisibility(View.VISIBLE);
                }
                Relay_Activity.this.hintRequested = false;
            }
            if (Relay_Activity.this.inputField.length() < 14 && !Relay_Activity.this.inputLocked) {
                return null;
            }
            return "";
        }
    };
    /**
     * Handles the count request. A null reply shows a network error, and a result of "ERROR" is
     * only logged. Otherwise the result text is parsed as a JSON array and the count of its first
     * element is stored in AppPrefs.
     */
    JsonApiTask.CallBack countCallback = new JsonApiTask.CallBack() {
        @Override
        public void onResponse(String strJson) {
            int memberCount = 0;
            try {
                if (strJson == null) {
                    Toast.makeText(Relay_Activity.this.getApplicationContext(), "Network error!", Toast.LENGTH_SHORT).show();
                    return;
                }
                String resultString = new JSONObject(strJson).getString("result");
                if (resultString.compareToIgnoreCase("ERROR") == 0) {
                    System.out.println("[TRACE], JsonApiTask.CallBack.onResponse1(strJson) : " + strJson);
                    return;
                }
                JSONArray jsonArray = new JSONArray(resultString);
                for (int i = 0; i < 1; i++) {
                    memberCount = Integer.parseInt(jsonArray.getJSONObject(i).getString("count"));
                }
                AppPrefs.setUserNameCheck(memberCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Tapping a row speaks its word unless the word's type code is 1001. Entries store 1-based
     * positions, so position + 1 selects the tapped row in RelayAdapter. Taps are ignored while a
     * hint is open.
     */
    private AdapterView.OnItemClickListener rowClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!Relay_Activity.this.hintRequested) {
                RelayEntry entry = Relay_Activity.this.relayEntries.get(position);
                String displayWord = entry.getWord();
                String reading = entry.getReading();
                String meaning = entry.getNote();
                if (AppUtils.getWordTypeCode(entry.getWordId(), 0) != 1001) {
                    Relay_Activity.this.selectedPosition = position + 1;
                    Relay_Activity.this.speakWord(displayWord, reading, meaning);
                    Relay_Activity.this.relayAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Animation listener whose callbacks do nothing, so the sentence animation runs without
     * follow-up actions.
     */
    public static class EmptyAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * One list row. type 0 is the computer, 1 the player, and position is 1-based. wordId holds
     * the word id, or 100000 for a special word, and imageResId holds an image resource id.
     */
    private static class RelayEntry {
        private int type;
        private int position;
        private String word;
        private String reading;
        private String note;
        private int imageResId;
        /**
         * Every row built in this class passes true here.
         */
        private boolean hasImage;
        private int wordId;

        private RelayEntry(int type, int position, String word, String reading, String note, int imageResId, boolean hasImage, int wordId) {
            this.type = type;
            this.position = position;
            this.word = word;
            this.reading = reading;
            this.note = note;
            this.imageResId = imageResId;
            this.hasImage = hasImage;
            this.wordId = wordId;
        }

        int getType() {
            return this.type;
        }

        public int getPosition() {
            return this.position;
        }

        boolean hasImage() {
            return this.hasImage;
        }

        int getWordId() {
            return this.wordId;
        }

        String getWord() {
            return this.word;
        }

        String getReading() {
            return this.reading;
        }

        String getNote() {
            return this.note;
        }

        int getImageResId() {
            return this.imageResId;
        }
    }
}
