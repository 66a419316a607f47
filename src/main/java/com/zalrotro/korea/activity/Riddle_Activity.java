/*
 * Runs a timed Korean riddle game in which each round reads a fixed-size record from a riddle
 * file, shows the riddle, and mixes the answer's syllables among filler syllables on 14 choice
 * cells that the player taps in order. Taps fill the letter cells, and once the typed length
 * equals the answer length the answer is checked. The end of a feedback animation starts the next
 * round after a correct answer or a reveal. A countdown timer drives a progress bar, and relay
 * points stored in preferences pay for consonant hints and full reveals. The fields typedText,
 * selectedStack, selectedCount, answerWord and wordLength hold the shared round state and must
 * stay in step, and the riddle position is saved so that a restart can resume.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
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
import com.zalrotro.korea.network.SpeechUtils;
import com.zalrotro.korea.network.ViewRecycler;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.prefs.RelayPointPrefs;
import com.zalrotro.korea.speedrelay.R;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Riddle game activity.
 * Loads riddles from file and manages game logic, timer, and UI.
 */
public class Riddle_Activity extends Activity {

	// ==================== Static Data ====================

	// Korean initial consonants (19개)
    private static final char[] consonants = {
            0x3131, 0x3132, 0x3134, 0x3137, 0x3138, 0x3139, 0x3141, 0x3142,
            0x3143, 0x3145, 0x3146, 0x3147, 0x3148, 0x3149, 0x314a, 0x314b,
            0x314c, 0x314d, 0x314e };

	// ==================== Member Fields ====================

	// UI references
	private AdView adView;
	private TextView hintText, answerText, scoreText;
	private ImageButton hintButton, clearButton, soundButton, okButton, backButton, restartButton, finishButton;
	private ImageView answerImage;
	private ProgressBar timeProgress;
	private LinearLayout keyboardLayout, miniButtonLayout;

	// Word/riddle state
	private String answerWord = "";
	private String riddleText = "";
	/**
	 * Number of syllables in answerWord for the current round; prepareRound only accepts values up
	 * to 9, matching the nine letter cells wired in initViews.
	 */
	private int wordLength = 0;
	/**
	 * Syllables tapped so far; its length is both the index of the next letter cell to fill and
	 * the count compared with wordLength to trigger a check.
	 */
	private String typedText = "";

	// Grid/button references — TextView 고정 배열
	private TextView[] letterViews = new TextView[10];  // 정답 글자 셀 (최대 9)
	/**
	 * The 14 tappable choice cells, indexed like choiceIds and choiceWords; the letterViews array
	 * above has 10 slots, but initViews wires only indexes 0 to 8.
	 */
	private TextView[] choiceViews = new TextView[14];  // 선택지 셀 (14)

	// Game state
	private int correctCount = 0;
	/**
	 * Seconds for the countdown and the progress bar maximum; initViews raises it to 100 in timed
	 * mode before onCreate builds the timer from it.
	 */
	private int timeLimit = 60;
	private int elapsedTime = 0;
	/**
	 * Spendable points read from RelayPointPrefs: a hint costs 1, a reveal costs 2, and every
	 * change is written back at once.
	 */
	private int relayPoints = 0;
	private int selectedCount = 0;
	/**
	 * 1 while sound effects and speech are on, 0 otherwise; the sound button flips it with a
	 * modulo, so it never leaves that range.
	 */
	private int soundOn = 0;
	/**
	 * Record number in the riddle file; in timed mode it is also the number shown as the score.
	 */
	private int riddleIndex = 0;
	/**
	 * Set when OK starts a check and cleared at the end of the feedback animation or by the next
	 * choice tap, so OK cannot start a second check while one is showing.
	 */
	private boolean answerPending = false;
	/**
	 * Outcome of the last check or reveal; the feedback animation reads it to decide whether to
	 * show the riddle text and move on to the next round.
	 */
	private boolean answerCorrect = false;
	private boolean fileLoaded = false;
	/**
	 * Record count of the riddle file; the start value is replaced on the first successful load by
	 * the file length divided by the 107-byte record size.
	 */
	private int riddleCount = 515;

	// Resource IDs
	private int[] cellDrawables = { R.drawable.null_null,
			R.drawable.n_img_puzzle_cell01, R.drawable.n_img_cell_blue01 };
	/**
	 * Category names from the riddle_type array, indexed by the single digit stored at the end of
	 * each record.
	 */
	private String[] riddleTypes = new String[5];

	// Arrays
    private int[] choiceIds = { R.id.g_ib_keyboard_key_0, R.id.g_ib_keyboard_key_1,
            R.id.g_ib_keyboard_key_2, R.id.g_ib_keyboard_key_3, R.id.g_ib_keyboard_key_4,
            R.id.g_ib_keyboard_key_5, R.id.g_ib_keyboard_key_6, R.id.g_ib_keyboard_key_7,
            R.id.g_ib_keyboard_key_8, R.id.g_ib_keyboard_key_9, R.id.g_ib_keyboard_key_10,
            R.id.g_ib_keyboard_key_11, R.id.g_ib_keyboard_key_12, R.id.g_ib_keyboard_key_13 };
	/**
	 * Text of each choice cell; prepareRound fills it with shuffled fillers, overwrites the front
	 * with the answer syllables and sorts it.
	 */
	private String[] choiceWords = new String[14];
	/**
	 * Stack of selected choice indexes: selecting pre-increments selectedCount, so entries live at
	 * 1 to selectedCount, the top is selectedStack[selectedCount] and slot 0 stays 0.
	 */
	private int[] selectedStack = new int[14];
	/**
	 * Initial consonant of each answer syllable, shown in the letter cells when a hint is bought
	 * and restored after a wrong answer.
	 */
	private char[] consonantHints = new char[10];

	// Timer
	private CountDownTimer timer;

	// Sound
	private MediaPlayer soundPlayer;

	// Feature flags
	private boolean timedMode = false;
	private boolean hintUsed = false;
	private boolean clearUsed = false;

	// Ad
	private InterstitialAd interstitialAd;

	/**
	 * Number of non-empty answer checks in this activity; an interstitial is only offered on exit
	 * once this exceeds 2.
	 */
	int checkCount = 0;

	// ==================== Helper Methods ====================

	/**
	 * Converts a Korean syllable to its initial consonant (초성)
	 */
	private static char toConsonant(char c) {
		// Precomposed Hangul syllables start at U+AC00 (44032) and are ordered by initial, then 21
		// vowels, then 28 finals, so the offset divided by 588 is the initial's index; for example
		// '나' is 45208, offset 1176, index 2. Characters far outside that block give an index
		// outside the 19-entry table and throw.
		return consonants[(c - 44032) / (21 * 28)];
	}

	/**
	 * Reveals the answer and finishes the round
	 */
	private void revealAnswer() {
		// Fills every answer cell with its syllable and then takes the same bookkeeping path as a
		// correct answer, except that correctCount is not raised and no result image is set, so
		// the animation ends by starting the next round.
		for (int i = 0; i < wordLength; i++) {
			letterViews[i].setText(answerWord.substring(i, i + 1).trim());
		}
		answerCorrect = true;
		typedText = "";
		selectedCount = 0;
		// Both paid-help flags are cleared so the next riddle can buy a hint or a reveal again.
		hintUsed = false;
		clearUsed = false;
		scoreText.setText(String.valueOf(timedMode ? riddleIndex : correctCount));
		answerImage.setImageBitmap(null);
		showAnswerFeedback();
	}

	/**
	 * Plays a sound effect if sound is enabled
	 * @param soundType 1=nosound, 2=ding, 3=bomb
	 */
	private void playSound(int soundType) {
		// Sound effects obey the same on/off flag as speech.
		if (soundOn != 1) return;

		int soundRes;
		switch(soundType) {
			case 1: soundRes = R.raw.nosound; break;
			case 2: soundRes = R.raw.ding; break;
			case 3: soundRes = R.raw.bomb; break;
			default: soundRes = R.raw.nosound; break;
		}
		try {
			// A new sound is dropped while the previous one is still playing. The player is
			// released and replaced by a freshly created one for each sound.
			if (!soundPlayer.isPlaying()) {
				soundPlayer.release();
				soundPlayer = MediaPlayer.create(this, soundRes);
				soundPlayer.setLooping(false);
				soundPlayer.start();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles a choice button tap: selects or deselects a letter choice
	 * @param choiceIndex The choice index (0-13)
	 * @param action 0=deselect, 1=select
	 */
	private void toggleChoice(int choiceIndex, int action) {
		// Deselect is only called from the back button with the stack top, so choiceIndex and
		// selectedStack[selectedCount] name the same cell; the count is clamped at 0, so backing
		// out with nothing selected leaves the stack empty.
		if(action == 0) {  // Deselect
			choiceViews[choiceIndex].setBackgroundResource(cellDrawables[1]);
			int selectedIndex = selectedStack[selectedCount];
			choiceViews[selectedIndex].setClickable(true);
			selectedStack[selectedCount] = 0;
			selectedCount--;
			if(selectedCount < 0) selectedCount = 0;
		} else {  // Select
			// Pushes the cell and locks it, so the same syllable cell cannot be tapped twice until
			// it is deselected or the cells are reset.
			selectedCount++;
			selectedStack[selectedCount] = choiceIndex;
			choiceViews[choiceIndex].setBackgroundResource(cellDrawables[2]);
			choiceViews[choiceIndex].setClickable(false);
		}
	}

	/**
	 * Checks if the given answer is correct
	 * @param answer The answer string to check
	 */
	private void checkAnswer(String answer) {
		// Blank input returns before anything is counted, so an empty OK tap neither raises
		// checkCount nor plays the feedback animation.
		answer = answer.trim();
		if(answer.length() < 1) return;
		checkCount++;
		int resultDrawable = 0;
		// The typed text and selection count are cleared for both outcomes; the wrong branch also
		// unlocks all 14 cells and empties the stack.
		typedText = "";
		selectedCount = 0;
		// An exact match against answerWord, which loadRiddle has already trimmed and cut at the
		// first ';'.
		if(answer.equals(answerWord)) {
			// 정답
			answerCorrect = true;
			answerText.setText(riddleText);
			resultDrawable = R.drawable.word_true;
			correctCount++;
			// In timed mode the score label shows the riddle position, not the number solved.
			scoreText.setText(String.valueOf(timedMode ? riddleIndex : correctCount));
			hintUsed = false;
			clearUsed = false;
		} else {
			// 오답
			answerCorrect = false;
			resultDrawable = R.drawable.word_false;
			playSound(3);
			for(int i = 0; i < 14; i++) {
				choiceViews[i].setBackgroundResource(cellDrawables[1]);
				choiceViews[i].setClickable(true);
				selectedStack[i] = 0;
			}
			// After a wrong answer the cells go back to the consonant hints if a hint was bought
			// this round, and otherwise to blank.
			if(hintUsed) {
				for(int i = 0; i < wordLength; i++) {
					letterViews[i].setText(String.valueOf(consonantHints[i]));
				}
			} else {
				for(int i = 0; i < wordLength; i++) {
					letterViews[i].setText("");
				}
			}
		}
		// Clears any leftover bitmap before setting the true or false image; the animation then
		// handles visibility and the next round.
		answerImage.setImageBitmap(null);
		answerImage.setImageResource(resultDrawable);
		showAnswerFeedback();
	}

	/**
	 * Called once per timer tick; it advances the elapsed seconds and the bar up to timeLimit and
	 * plays the warning sound when 10 seconds remain, for example at 90 with a limit of 100.
	 */
	private void advanceTimer() {
		if(elapsedTime < timeLimit) {
			timeProgress.setProgress(++elapsedTime);
			if(elapsedTime == (timeLimit - 10)) {
				playSound(2);
			}
		}
	}

	/**
	 * Performs one-time initialization
	 */
	private void initViews() {
		soundButton = (ImageButton) findViewById(R.id.g_dic_sound);
		// Sound state comes from stored preferences, so it carries over between sessions.
		if(AppPrefs.getUseSound()) {
			soundOn = 1;
			soundButton.setBackgroundResource(R.drawable.n_sound_on);
		} else {
			soundOn = 0;
			soundButton.setBackgroundResource(R.drawable.n_sound_off);
		}
		adView = (AdView) findViewById(R.id.adView);

		hintText = (TextView) findViewById(R.id.g_ib_hint);
		// Points are shared with the rest of the app through RelayPointPrefs and shown on the hint
		// label.
		relayPoints = RelayPointPrefs.getRelayPoint();
		hintText.setText(String.valueOf(relayPoints));
		riddleTypes = getResources().getStringArray(R.array.riddle_type);

		RelativeLayout problem_Layout = (RelativeLayout) findViewById(R.id.g_rl_problem);
		LinearLayout keyboard_Layout = (LinearLayout) findViewById(R.id.g_dic_bottom);

		// The stored start colour is wrapped by the length of buttonIds and then used to index
		// colorIds for both background panels.
		int bgIndex = AppPrefs.getStartColor() % ResourceIds.buttonIds.length;
		problem_Layout.setBackgroundResource(ResourceIds.colorIds[bgIndex]);
		keyboard_Layout.setBackgroundResource(ResourceIds.colorIds[bgIndex]);

		backButton = (ImageButton) findViewById(R.id.g_ib_keyboard_key_back);
		hintButton = (ImageButton) findViewById(R.id.g_ib_keyboard_key_hint);
		clearButton = (ImageButton) findViewById(R.id.g_ib_keyboard_key_clear);
		answerImage = (ImageView) findViewById(R.id.answercheck);
		answerText = (TextView) findViewById(R.id.g_tv_keyboard_input);
		scoreText = (TextView) findViewById(R.id.score);

		// Timed mode is set on here, so the branch below takes the timed-game riddle position and
		// a 100-second limit.
		timedMode = true;

		if(timedMode) {
			timeLimit = 100;
			riddleIndex = AppPrefs.getRiddleGameAddr();
			scoreText.setText(String.valueOf(riddleIndex));
		} else {
			riddleIndex = AppPrefs.getRiddleAddr();
			scoreText.setText(String.valueOf(correctCount));
		}

		// Loads the record at the saved position; prepareRound later moves on by at least one
		// record before anything is shown.
		loadRiddle();

		// Choice cells are wired in the same order as choiceIds, so the click listener's index
		// lookup matches choiceViews and choiceWords.
		choiceViews[0]  = (TextView) findViewById(R.id.g_ib_keyboard_key_0);
		choiceViews[1]  = (TextView) findViewById(R.id.g_ib_keyboard_key_1);
		choiceViews[2]  = (TextView) findViewById(R.id.g_ib_keyboard_key_2);
		choiceViews[3]  = (TextView) findViewById(R.id.g_ib_keyboard_key_3);
		choiceViews[4]  = (TextView) findViewById(R.id.g_ib_keyboard_key_4);
		choiceViews[5]  = (TextView) findViewById(R.id.g_ib_keyboard_key_5);
		choiceViews[6]  = (TextView) findViewById(R.id.g_ib_keyboard_key_6);
		choiceViews[7]  = (TextView) findViewById(R.id.g_ib_keyboard_key_7);
		choiceViews[8]  = (TextView) findViewById(R.id.g_ib_keyboard_key_8);
		choiceViews[9]  = (TextView) findViewById(R.id.g_ib_keyboard_key_9);
		choiceViews[10] = (TextView) findViewById(R.id.g_ib_keyboard_key_10);
		choiceViews[11] = (TextView) findViewById(R.id.g_ib_keyboard_key_11);
		choiceViews[12] = (TextView) findViewById(R.id.g_ib_keyboard_key_12);
		choiceViews[13] = (TextView) findViewById(R.id.g_ib_keyboard_key_13);
		// Only nine letter cells are wired, which is why prepareRound skips answers longer than 9.
		letterViews[0] = (TextView) findViewById(R.id.keyboard0);
		letterViews[1] = (TextView) findViewById(R.id.keyboard1);
		letterViews[2] = (TextView) findViewById(R.id.keyboard2);
		letterViews[3] = (TextView) findViewById(R.id.keyboard3);
		letterViews[4] = (TextView) findViewById(R.id.keyboard4);
		letterViews[5] = (TextView) findViewById(R.id.keyboard5);
		letterViews[6] = (TextView) findViewById(R.id.keyboard6);
		letterViews[7] = (TextView) findViewById(R.id.keyboard7);
		letterViews[8] = (TextView) findViewById(R.id.keyboard8);
		okButton = (ImageButton) findViewById(R.id.g_ib_ok);
		miniButtonLayout = (LinearLayout) findViewById(R.id.mini_button);

		keyboardLayout = (LinearLayout) findViewById(R.id.g_ib_keyboard);

		finishButton = (ImageButton) findViewById(R.id.ib_finish);
		restartButton = (ImageButton) findViewById(R.id.ib_restart);
		timeProgress = (ProgressBar) findViewById(R.id.g_pb_keyboard_limited_time);
		// The bar's maximum equals the countdown length in seconds, so each one-second tick moves
		// it one step.
		timeProgress.setMax(timeLimit);
	}

	/**
	 * Prepares the game for the next round: resets UI, loads new problem
	 */
	private void prepareRound() {
		// Filler syllables for the choice buttons
		String[] fillerSyllables = {"각","나","대","론","물","바","수","이","자","차","통","포","화","가","농","도","마","비","상","아","지","정"};
		answerText.setVisibility(View.VISIBLE);

		// Build a temporary list from the first 21 filler syllables
		ArrayList<String> fillerList = new ArrayList<String>();
		// The first 21 fillers go into the pool, and 14 of them are kept after shuffling.
		for(int i = 0; i < 21; i++) {
			fillerList.add(fillerSyllables[i]);
		}

		// Shuffle and assign to keyboard
		Collections.shuffle(fillerList);
		// Each round starts with an empty selection stack and 14 random fillers.
		for(int i = 0; i < 14; i++) {
			choiceWords[i] = fillerList.get(i);
			selectedStack[i] = 0;
		}
		typedText = "";
		selectedCount = 0;

		// Reset grid visibility
		for(int i = 0; i < 9; i++) letterViews[i].setVisibility(View.GONE);

		// Find a riddle that fits within 9 characters
		wordLength = 10;
		// Starting wordLength at 10 forces at least one pass, so every round moves to a later
		// record, and answers longer than 9 are skipped. The position saved is the one before the
		// increment: if record 7 is on screen, 6 is stored, so a restart that reloads 6 lands on 7
		// again.
		while(wordLength > 9) {
			// Persist current riddle address
			if(timedMode) {
				AppPrefs.setRiddleGameAddr(riddleIndex);
			} else {
				AppPrefs.setRiddleAddr(riddleIndex);
			}
			riddleIndex++;
			loadRiddle();
			wordLength = answerWord.length();
		}

		// Display the riddle text
		answerText.setText(riddleText);

		// 정답 글자를 선택지에 넣고 초성 힌트 준비
		try {
			// The answer syllables overwrite the first wordLength fillers, and sorting then mixes
			// them among the rest, so they sit at no fixed cells. A filler equal to an answer
			// syllable shows up as a second identical cell.
			for(int i = 0; i < wordLength; i++) {
				choiceWords[i] = answerWord.substring(i, i + 1).trim();
				// A character that is not a syllable throws here; the catch below shows a toast
				// and the round goes on with whatever cells were already set.
				consonantHints[i] = toConsonant(choiceWords[i].charAt(0));
				letterViews[i].setVisibility(View.VISIBLE);
				letterViews[i].setText("");
			}
			Arrays.sort(choiceWords);
			// 선택지 셀 텍스트 설정
			for(int i = 0; i < 14; i++) {
				choiceViews[i].setText(choiceWords[i]);
				choiceViews[i].setClickable(true);
				choiceViews[i].setBackgroundResource(cellDrawables[1]);
			}
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "-411-", Toast.LENGTH_LONG).show();
		}

		// Keyboard appear animation
		LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(Riddle_Activity.this, R.anim.grid_random_start_fade);
		// The layout animation replays the appearance of the choice cells each round; its listener
		// does nothing.
		keyboardLayout.setLayoutAnimation(controller);
		Animation.AnimationListener animationListener = new Animation.AnimationListener() {
			@Override public void onAnimationEnd(Animation anim) {}
			@Override public void onAnimationRepeat(Animation anim) {}
			@Override public void onAnimationStart(Animation anim) {}
		};
		keyboardLayout.setLayoutAnimationListener(animationListener);
	}

	/**
	 * Shows the answer-check feedback animation
	 */
	private void showAnswerFeedback() {
		// The appear animation on the result image closes each check: its start shows the image
		// and, after a correct answer, the riddle text; its end clears answerPending, hides the
		// image and calls prepareRound only after a correct answer or a reveal.
		Animation appearAnim = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.appear);
		appearAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationEnd(Animation anim) {
				answerPending = false;
				answerImage.setVisibility(View.INVISIBLE);
				answerText.setSelected(false);

				if(answerCorrect) {
					prepareRound();
				}
			}
			@Override public void onAnimationRepeat(Animation anim) {}
			@Override public void onAnimationStart(Animation anim) {
				try {
					answerImage.setVisibility(View.VISIBLE);
					if(answerCorrect) {
						answerText.setText(riddleText);
						answerText.setSelected(true);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		answerImage.startAnimation(appearAnim);
	}

	/**
	 * Loads a riddle record from the binary riddle file
	 */
	private void loadRiddle() {
		// The riddle file lives in the app's private files directory and is reopened for each
		// record read.
		String filename = AppContext.getContext().getFilesDir().getPath() + "/" + "Zalrotro" + "/wordDir/" + "riddle.dat";
		RandomAccessFile riddleFile;
		// Records are fixed at 107 bytes; the riddle text, the answer and a one-digit category are
		// read from byte ranges 0 to 79, 80 to 99 and 106 through AppUtils.readText.
		byte[] buf = new byte[107];
		try {
			riddleFile = new RandomAccessFile(filename, "r");

			// Get file size only once
			if(fileLoaded != true) {
				fileLoaded = true;
				// With 515 records, positions 0 to 514 are valid, and a position of 515 or more
				// wraps to 1, not to 0.
				riddleCount = (int) riddleFile.length() / 107;
			}

			// If index exceeds range, start from beginning
			if(riddleIndex > riddleCount - 1) riddleIndex = 1;

			// Read the record at the current index
			riddleFile.seek(107 * riddleIndex);   // Move read position
			riddleFile.read(buf, 0, 107);         // Read the record

			// Extract riddle, answer, and category fields
			riddleText = "  " + AppUtils.readText(buf, 0, 79).trim() + "  ";
			answerWord = AppUtils.readText(buf, 80, 99).trim();
			// Only the text before the first ';' is kept, so checkAnswer compares against the
			// first listed form.
			answerWord = answerWord.split(";")[0];
			String riddleTypeStr = AppUtils.readText(buf, 106, 106);
			// Speech reads the riddle before the category label is appended below.
			if(soundOn == 1) {
				SpeechUtils.speak(riddleText, 1.0f, 1);
			}

			// If the category byte does not parse or has no matching name, the exception is caught
			// and riddleText keeps its padding without the label.
			int index = Integer.parseInt(riddleTypeStr);

			riddleText = "  " + riddleText + "  [" + riddleTypes[index] + "]  ";
			riddleFile.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads an ad (AdMob)
	 */
	private void loadAd() {
		Bundle extras = new Bundle();
		// Caps ad content at the PG rating through the AdMob network extras.
		extras.putString("max_ad_content_rating", "PG");

		AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

		adView.loadAd(adRequest);

		adView.setAdListener(new AdListener() {
			@Override public void a() {}
			@Override public void onAdFailedToLoad(LoadAdError error) {
				// Only network failures are reported to the player; other load errors are ignored.
				switch(error.getCode()) {
					case AdRequest.ERROR_CODE_NETWORK_ERROR:
						Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
						break;
					default :
						break;
				}
			}
			@Override public void b() {}
			@Override public void onAdClosed()	{
				super.onAdClosed();
			}
			@Override public void d() {}
		});
	}

	// ==================== Activity Lifecycle ====================

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Every exit path shares one rule: the interstitial is shown only after more than two checks
	 * and only if one has loaded, and then the activity finishes with the slide transition.
	 */
	@Override
	public void onBackPressed() {
		if (checkCount > 2 && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
		finish();
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature has to be requested before setContentView adds content; the window is
		// also set to dim what lies behind it by half.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		layoutParams.dimAmount = 0.5f;
		getWindow().setAttributes(layoutParams);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.riddle_activity);
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);

		// One-time initialization
		initViews();

		// Ad loading
		interstitialAd = new InterstitialAd(getApplicationContext());
		// The interstitial is requested at start so that it can be ready by the time the player
		// leaves.
		interstitialAd.setAdUnitId(getResources().getString(R.string.admob_page_id));
		interstitialAd.loadAd(new AdRequest.Builder().build());

		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				interstitialAd.loadAd(new AdRequest.Builder().build());
			}
		});
		// Starts with an empty player so that playSound can call isPlaying before the first real
		// sound is created.
		soundPlayer = new MediaPlayer();

		// Set progressbar's range
		timeProgress.setMax(timeLimit);

		// Roll up the first word
		loadAd();
		// prepareRound relies on initViews having run, since it uses the wired cells and the
		// record loaded there.
		prepareRound();

		// Create and start the timer
		timer =
				new CountDownTimer(timeLimit * 1000, 1000L) {
					// This method is called periodically
					@Override public void onTick(long millisUntilFinished) {
						advanceTimer();
					}
					@Override public void onFinish() {
						// When time runs out in timed mode, the choice keyboard and OK are hidden
						// and the mini button row is shown instead of leaving the screen.
						if(timedMode) {
							keyboardLayout.setVisibility(View.INVISIBLE);
							okButton.setVisibility(View.GONE);
							miniButtonLayout.setVisibility(View.VISIBLE);
						} else {
							finish();
							overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
						}
					}
				}.start();

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Deselection
				toggleChoice(selectedStack[selectedCount], 0);
				try {
					// Removes the last typed syllable from both its letter cell and typedText,
					// after the matching choice cell was unlocked above.
					if(typedText.length() > 0) {
						// Remove one character at a time
						letterViews[typedText.length() - 1].setText("");
						typedText = typedText.substring(0, typedText.length() - 1);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if(answerPending) return;
				checkAnswer(typedText);
				answerPending = true;
			}
		});

		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkCount > 2 && interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
				finish();
				overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
			}
		});

		restartButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Reset keyboard grid to show
				okButton.setVisibility(View.VISIBLE);
				keyboardLayout.setVisibility(View.VISIBLE);
				miniButtonLayout.setVisibility(View.GONE);
				// Elapsed time is reset before the countdown restarts, so advanceTimer counts the
				// bar up from 1 again.
				elapsedTime = 0;
				if(timer != null) timer.start();
				correctCount = 0;
				if(timedMode) {
					// Reloads the saved position, and prepareRound then moves on from it.
					riddleIndex = AppPrefs.getRiddleGameAddr();
					scoreText.setText(String.valueOf(riddleIndex));
				} else {
					riddleIndex = AppPrefs.getRiddleAddr();
					scoreText.setText(String.valueOf(correctCount));
				}
				prepareRound();
			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if(!clearUsed) {
					if(relayPoints < 2) {  // 릴레이 포인트가 2 미만인 경우
						AppUtils.makeToast(getString(R.string.needpause), Toast.LENGTH_SHORT).show();
					} else {
						// Paying 2 points reveals the whole answer; revealAnswer then resets both
						// flags for the next round.
						hintUsed = true;
						clearUsed = true;
						relayPoints = relayPoints - 2;
						RelayPointPrefs.setRelayPoint(relayPoints);
						hintText.setText(String.valueOf(relayPoints));
						AppUtils.makeToast(getString(R.string.usetwopoint), Toast.LENGTH_SHORT).show();

						// Reveal the answer
						revealAnswer();
					}
				}
			}
		});

		hintButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// A hint can be bought once per riddle for 1 point and fills every answer cell
				// with its initial consonant.
				if(!hintUsed) {
					if(relayPoints < 1) {
						// Not enough points for a hint
						AppUtils.makeToast(getString(R.string.needpause), Toast.LENGTH_SHORT).show();
					} else {
						hintUsed = true;
						relayPoints--;
						RelayPointPrefs.setRelayPoint(relayPoints);
						hintText.setText(String.valueOf(relayPoints));
						for(int i = 0; i < wordLength; i++) {
							letterViews[i].setText(String.valueOf(consonantHints[i]));
						}
					}
				}
			}
		});

		soundButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Toggles between 0 and 1 and stores the choice; it only affects later sounds and
				// speech.
				soundOn = (soundOn + 1) % 2;
				if(soundOn == 1) {
					soundButton.setBackgroundResource(R.drawable.n_sound_on);
					AppPrefs.setUseSound(true);
				}
				else {
					soundButton.setBackgroundResource(R.drawable.n_sound_off);
					AppPrefs.setUseSound(false);
				}
			}
		});

		View.OnClickListener gridClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answerText.setVisibility(View.VISIBLE);
				// Taps are ignored once more than nine cells are selected, which is the maximum
				// answer length.
				if(selectedCount > 9) return;
				// A new tap re-arms OK, which also covers an empty OK press that set answerPending
				// without starting an animation.
				answerPending = false;

				int selected = 0;
				// The tapped cell is found by comparing its view id with choiceIds; the default
				// index 0 is used only if no id matches.
				for(int i = 0; i < 14; i++) {
					if(v.getId() == choiceIds[i]) {
						toggleChoice(i, 1);
						selected = i;
					}
				}
				// The syllable goes into the next empty letter cell, whose index is the current
				// typed length.
				letterViews[typedText.length()].setText(choiceWords[selected]);
				typedText += choiceWords[selected];

				// If it equals the answer length, perform the check
				if(wordLength == typedText.length()) {
					checkAnswer(typedText);
				}
			}
		};
		for(int i = 0; i < 14; i++) {
			choiceViews[i].setOnClickListener(gridClickListener);
		}

		// This listener replaces the one set just after loading, and it likewise loads a fresh
		// interstitial whenever one is closed, so a later exit can show another.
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
		// The timer is cancelled so that no tick touches views after destruction, and the sound
		// player is released.
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		if(soundPlayer != null) { soundPlayer.release(); soundPlayer = null; }
		if(adView != null) adView.a();
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key follows the same rule as onBackPressed, and the event is still passed on to
		// the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if (checkCount > 2 && interstitialAd.isLoaded()) {
				interstitialAd.show();
			}
			finish();
			overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		if(adView != null) adView.a();
		super.onPause();
	}

	@Override
	protected void onResume() {
		if(adView != null) adView.a();
		super.onResume();
	}
}
