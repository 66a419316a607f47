package com.zalrotro.korea.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.prefs.RelayPointPrefs;
import com.zalrotro.korea.network.CategoryApiRequester;
import com.zalrotro.korea.network.AppUtils;
import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.speedrelay.R;

import java.util.Random;

public class WordGame_Activity extends Activity {
	private InterstitialAd interstitialAd;
	private int[] wordIndexes = new int[4];
	private int[] lifeImages = { R.drawable.n_img_common_life_01, R.drawable.n_img_common_life_02, R.drawable.n_img_common_life_03, R.drawable.n_img_common_life_04 };
	private boolean autoSolved;
	private boolean finished;
	public boolean started;
	private ImageView[] cellViews = new ImageView[4];
	private Button levelButton;
	private CountDownTimer timer;
	private boolean gameActive;
	private boolean soundOn;

	// UI views
	private GridView puzzleGrid;
	private ImageView lifeImage;
	private ImageButton hintButton, nextButton, playButton;
	private Button coinButton, soundButton;
	private TextView bonusText, scoreText, movesText;

	// Game state variables
	private int mistakes, coins, best, progress, streak, tickCount, bonusScore, level, chances = 10, wordCount;
	private int totalScore, stage, replayCount;
	private int selectedCell;
	private int blankCellRes = R.drawable.cell_image;
	Animation pointAnimation;

	int gameCount;

	RelativeLayout bodyLayout;
	private LinearLayout infoLayout;
	RelativeLayout gridBox;
	SoundPool soundPool;

	private int[] cellBackgrounds = { R.drawable.cell_main, R.drawable.test_white_back, R.drawable.test_white_back, 
			R.drawable.cell_main, 
			R.drawable.cell_main, R.drawable.cell_blank };

	private int[] levelImages = { R.drawable.level0, R.drawable.level1, R.drawable.level2, R.drawable.level3, R.drawable.level4 };

	private int[] cellTextColors = { Color.BLACK, Color.rgb(73, 51, 53), Color.WHITE, Color.YELLOW, Color.WHITE,
			Color.WHITE, Color.BLACK };
	// Number of columns (size x size grid)
	private int gridSize = 4;
	// 2D grid of characters shown on board
	private String[][] letterGrid = new String[5][5];
	// 2D grid of letters in their solved positions
	private String[][] answerGrid = new String[5][5];
	// Array to store answer words for current puzzle
	private String[] words = new String[5];
	// Image keys for each word
	private String[] wordIds = new String[5];

	private int sequenceIndex;
	private int[] wordOrder;
	private int[] savedWordOrder;

	private int selectedRow, selectedCol;
	private String selectedLetter;
	/** 셀영역 */
	private int[] cellStates = new int[25];

	// Track how many rows/columns have been solved
	private int solvedCount;
	// Number of words found in place when the board is checked
	private int correctCount;
	// To track each row completion state
	private int[] rowSolved = new int[15];
	// To track selection state for swapping
	private int selectionState;

	private int selectedIndex = -1, previousIndex = -1;
	private boolean resultShown;

	private int timeLimit;
	// Score multiplier for time bonus calculation
	private int speedFactor = 10;

	private ProgressBar spinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_MainA);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The layout must be set before bindViews looks up views, and loadSettings writes into
		// those views.
		setContentView(R.layout.anagram_activity);

		/** 참조변수 생성한다. **/
		bindViews();
		/** 초기값을 불러온다. **/
		loadSettings();

		// 광고객체 초기화
		interstitialAd = new InterstitialAd(getApplicationContext());
		interstitialAd.setAdUnitId(getResources().getString(R.string.admob_page_id));
		interstitialAd.loadAd(new AdRequest.Builder().build());
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				interstitialAd.loadAd(new AdRequest.Builder().build());
			}
		});

		pointAnimation = AnimationUtils.loadAnimation(WordGame_Activity.this, R.anim.point_ani);

		try {
			soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 저장된 게임정보가 있을 경우에만 로딩하도록 한다.
		if (AppPrefs.getListData()) { // 파일에 저장되었을 경우
			showMessage(3);
			// The field order must match the string written by the play button. A missing or
			// non-numeric field throws here.
			String[] results = AppPrefs.getSaveGame().split("--");
			stage = Integer.parseInt(results[0]);
			replayCount = Integer.parseInt(results[1]);
			mistakes = Integer.parseInt(results[2]);
			// mistakes must be loaded before this call, which uses it as an index into lifeImages.
			updateLifeImage();
			level = Integer.parseInt(results[3]);
			totalScore = Integer.parseInt(results[4]);
		}

		resetBoard();
		// Set GridView adapter
		adapter = new GridAdapter(getApplicationContext());
		puzzleGrid.setAdapter(adapter);
		restartRound();

		// Play each sound once it has been loaded
		soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// load() in playSound is asynchronous, so the immediate play() there can miss the
				// sample; this listener plays each sample when loading completes.
				soundPool.play(sampleId, 100, 100, 1, 0, 1f);
			}
		});

		/** 게임 저장 후 종료 버튼의 클릭 이벤트 리스너 **/
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving is refused once three saves were made. The counter is stored in the save
				// and restored on load, so it keeps counting after a resume.
				if (replayCount > 2) {
					showMessage(4);
				} else {
					AppPrefs.setListData(true);
					replayCount++;
					// Save format is stage--saves--mistakes--level--score. onCreate reads the
					// fields back in this order.
					AppPrefs.setSaveGame(stage + "--" + replayCount + "--" + mistakes + "--" + level + "--"
							+ totalScore);
					playButton.setBackgroundResource(R.drawable.n_btn_study_play);
					showMessage(1);
					if (interstitialAd.isLoaded()) {
						interstitialAd.show();
					}
					finish();
				}
			}
		});

		// 새로운 정답조합에 대한 요청 이벤트 처리
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only active after an auto-solve, which sets autoSolved.
				if (autoSolved) {
					autoSolved = false;
					hintButton.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.GONE);
					restartRound();
				}
			}
		});

		// 사용자 요청을 처리한다.
		hintButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!gameActive) {
					playSound(0);
				} else {
					// With no coins the free-coin screen opens instead of the hint dialog; its
					// return is handled under request code 2345.
					if (coins < 1) {
						startActivityForResult(new Intent(WordGame_Activity.this, FreeCoin_Activity.class), 2345);
					} else {
						showExitDialog(2);
					}
				}
			}
		});

		puzzleGrid.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long itemId) {
				// Any tap ends the hint state. This stops the hint animation in getView and makes
				// the next hint cost a coin again.
				if (started) {
					started = false;
				}

				if (!gameActive) {
					playSound(0);
				} else if (cellStates[position] == 2) {
					return;
				} else {

					// Cells are stored one column per word: position p holds letter p % gridSize
					// of word p / gridSize. With 4 columns, position 6 is letter 2 of word 1, and
					// each word fills one displayed row of the GridView.
					int row = position % gridSize;
					int col = position / gridSize;

					switch (selectionState) {
					case 0:
						selectedLetter = letterGrid[row][col];
						selectedRow = row;
						selectedCol = col;
						selectedCell = position;
						selectionState = 1;
						cellStates[position] = 1;
						ImageView image_back = (ImageView) v.findViewById(R.id.char_back);
						TextView tvLetter = (TextView) v.findViewById(R.id.charbutton);
						image_back.setBackgroundResource(cellBackgrounds[1]);
						tvLetter.setTextColor(cellTextColors[1]);
						break;
					case 1:
						cellStates[position] = 0;
						playSound(2);
						// A move is charged only when two different cells with different letters
						// are swapped. Tapping the same cell twice, or swapping equal letters, is
						// free.
						if (selectedCell != position && !letterGrid[row][col].equals(selectedLetter))
							movesLeft--;
						// Running out of moves costs a life, and the third one ends the game.
						// Otherwise moves are refilled and chances drops from 10 to 1, which
						// shrinks the round bonus in startScoreTimer roughly tenfold.
						if (movesLeft < 0)
							mistakes++;

						if (mistakes > 2) {
							finishGame();
						} else {
							if (movesLeft < 0) {
								movesLeft = computeLevelMoves();
								chances = 1;
								AppUtils.makeToast(getString(R.string.usechance), Toast.LENGTH_LONG).show();
								updateLifeImage();
							}
							String tempLetter = letterGrid[row][col];
							letterGrid[row][col] = selectedLetter;
							letterGrid[selectedRow][selectedCol] = tempLetter;
							selectionState = 0;
							cellStates[selectedCell] = 0;
							// Both touched columns are rechecked, since the swap may complete a
							// word in either one.
							checkRow(col);

							if (col != selectedCol) {
								checkRow(selectedCol);
							}
						}
						// After finishGame the ranking screen is starting, so the board is not
						// redrawn.
						if (mistakes < 3)
							adapter.notifyDataSetChanged();
					}
					if (movesLeft > -1) {
						movesText.setText(String.valueOf(movesLeft));
					}
				}
			}
		});

		interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdFailedToLoad(LoadAdError error) {
			}

			@Override
			public void a() {
			}

			@Override
			public void b() {
			}

			@Override
			public void onAdClosed() {
			};

			@Override
			public void d() {
			}

			@Override
			public void e() {
			}
		});
	}/* onCreate 함수 종료 */

	private void bindViews() {
		bodyLayout = (RelativeLayout) findViewById(R.id.start_body);
		gridBox = (RelativeLayout) findViewById(R.id.grid_box);

		bodyLayout.setBackgroundResource(R.drawable.background0);

		/** Look up views from layout **/
		infoLayout = (LinearLayout) findViewById(R.id.g_lv_info_image);
		cellViews[0] = (ImageView) findViewById(R.id.g_image0);
		cellViews[1] = (ImageView) findViewById(R.id.g_image1);
		cellViews[2] = (ImageView) findViewById(R.id.g_image2);
		cellViews[3] = (ImageView) findViewById(R.id.g_image3);
		cellViews[0].setOnClickListener(cellClickListener);
		cellViews[1].setOnClickListener(cellClickListener);
		cellViews[2].setOnClickListener(cellClickListener);
		cellViews[3].setOnClickListener(cellClickListener);
		spinner = (ProgressBar) findViewById(R.id.progcircle);
		spinner.setVisibility(View.GONE);
		movesText = (TextView) findViewById(R.id.totalnumber);
		scoreText = (TextView) findViewById(R.id.solvednumber);
		bonusText = (TextView) findViewById(R.id.tv_score_circle);
		nextButton = (ImageButton) findViewById(R.id.g_ib_keyboard_key_next);
		hintButton = (ImageButton) findViewById(R.id.g_ib_keyboard_key_hint);
		soundButton = (Button) findViewById(R.id.select_explain);
		soundButton.setOnClickListener(soundToggleListener);
		lifeImage = (ImageView) findViewById(R.id.iv_title_game_img);
		levelButton = (Button) findViewById(R.id.current_level);
		puzzleGrid = (GridView) findViewById(R.id.g_gv_puzzle);
		coinButton = (Button) findViewById(R.id.g_ib_coin);
		spinner = (ProgressBar) findViewById(R.id.progcircle);
		playButton = (ImageButton) findViewById(R.id.g_tb_game_play);
	}

	// Set up basic game parameters and GridView
	private void loadSettings() {
		coins = RelayPointPrefs.getRelayPoint();
		coinButton.setText(String.valueOf(coins)); // 코인 갯수 View 출력
		soundOn = AppPrefs.getUseSound();
		if (!soundOn) { // 사운드가 Off 되어 있음
			soundButton.setBackgroundResource(R.drawable.n_sound_off);
		} else { // 사운드가 On 되어 있음
			soundButton.setBackgroundResource(R.drawable.n_sound_on);
		}

		// Fetch saved best score from preferences
		best = AppPrefs.getBestWordScore();
		sequenceIndex = AppPrefs.getStartGameAddr();
		progress = AppPrefs.getGameLevel();
		level = 1;

		wordOrder = AppUtils.getWordOrder();
		savedWordOrder = AppUtils.getWordOrder();
		wordCount = wordOrder.length - 1;

		if (sequenceIndex < 1) {
			sequenceIndex = 1;
		}
		stage = 1;
		// Apply column count to GridView
		puzzleGrid.setNumColumns(gridSize);

		updateLifeImage();

	}

	private void assignWord(int i) {
		try {
			// Index 0 is skipped as a starting entry.
			if (sequenceIndex < 1) {
				sequenceIndex++;
			}
			int key = wordOrder[sequenceIndex];
			wordIds[i] = String.valueOf(key); // key를 문자열로 변화해서 이동.
			// Word numbers are one ahead of the wordOrder slot they pair with.
			words[i] = AppUtils.getWord(wordIndexes[i] + 1);

			// Increment sequence index to move to next entry

			sequenceIndex++;
		} catch (Exception e) {
			// On failure the slot keeps what was set before, normally empty strings, and the round
			// goes on.
			Toast.makeText(getApplicationContext(), "-504-", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	private void updateLifeImage() {
		// mistakes from 0 to 3 index lifeImages; larger values are ignored to stay in bounds.
		if (mistakes > 3)
			return;
		lifeImage.setImageBitmap(null);
		lifeImage.setImageResource(lifeImages[mistakes]);

	}

	/**
	 * Reads column col from its first letter down to the first blank and compares it with every
	 * unsolved word, not only word col. The first match locks those cells (state 2) and marks that
	 * word solved.
	 */
	private void checkRow(int col) {
		// finding first non empty char
		int start = 0;
		for (; start < gridSize; start++)
			if (!letterGrid[start][col].equals(" "))
				break;
		// no letter found: start from the top
		if (start == gridSize)
			start = 0;

		String formedWord = "";
		int end = 0;
		for (int i = start; i < gridSize; i++) {
			if (!letterGrid[i][col].equals(" ")) {
				formedWord += letterGrid[i][col];
				end = i;
			} else {
				break;
			}
		}

		formedWord = formedWord.trim();

		boolean matchFound = false;
		for (int i = 0; i < gridSize; i++) {

			if (rowSolved[i] == 0 && words[i].equalsIgnoreCase(formedWord)) {
				for (int s = start; s <= end; s++) {
					cellStates[s + gridSize * col] = 2;
				}
				solvedCount++;
				selectedIndex = -1;
				previousIndex = -1;
				started = false;
				matchFound = true;
				rowSolved[i] = 1;
				showCellImage(wordIds[i], cellViews[i], rowSolved[i]);

				// Every word but the last earns the short bonus; the last one starts the round-end
				// score timer instead.
				if (solvedCount < gridSize)
					startBonusTimer();
				break;
			}
		}

		// On round completion the save address and level are stored right away, before the score
		// animation ends.
		if (matchFound && solvedCount == gridSize) {
			playSound(0);
			streak++;
			stage++;
			progress++;
			level++;
			AppPrefs.setStartGameAddr(sequenceIndex);
			AppPrefs.setGameLevel(progress);

			startScoreTimer();
		}
	}

	// Compute allowed moves per level based on completed levels
	private int computeLevelMoves() {

		int[] moveSlots = new int[] { 10, 9, 8, 7 };

		// Every 10 stages raise the tier. Stage 25 gives index 2, 8 moves and speedFactor 11 - 8 +
		// 4 = 7. From stage 30 on, moves stay at 7 and speedFactor at 10.
		int index = stage / 10;

		// This uses the uncapped index, so the level badge cycles through the five images every 50
		// stages.
		levelButton.setBackgroundResource(levelImages[index % 5]);

		if (index > 3) {
			index = 3;
		}
		int movesLeft = moveSlots[index];
		speedFactor = 11 - movesLeft + (index * 2);

		return movesLeft;
	}

	// Hint actions: 1 = highlight the letters of one word, otherwise solve the whole board
	private void applyHint(int type) {
		// Highlight the letters of one word
		if (type == 1) {
			updateHints();
		}
		// Show all the words (auto solved)
		else {
			// Auto-solve spends 5 coins and locks every cell with its answer letter. From then on,
			// taps only play a sound, and the next button starts a new round.
			gameActive = false;
			solvedCount = 0;
			playSound(3);
			spendCoins(5);
			for (int r = 0; r < gridSize; r++) {
				rowSolved[r] = 1;
				cellViews[r].setBackgroundResource(R.drawable.test_complete);
				for (int c = 0; c < gridSize; c++) {
					letterGrid[c][r] = answerGrid[c][r];
					cellStates[r * gridSize + c] = 2;
				}
			}
			refreshGrid();
		}
	}

	// Clear the words, word images and both letter grids
	private void resetBoard() {
		Animation appear = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.appear);
		for (int i = 0; i < gridSize; i++) {
			wordIds[i] = "";
			words[i] = "";
			cellViews[i].setBackgroundResource(blankCellRes);
			cellViews[i].startAnimation(appear);
		}
		// Prepare letter grids
		for (int r = 0; r < gridSize; r++)
			for (int c = 0; c < gridSize; c++) {
				letterGrid[r][c] = " ";
				answerGrid[c][r] = " ";
			}
	}

	/** 사운드 On/Off 버튼 클릭 처리 **/
	OnClickListener soundToggleListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!soundOn) {
				soundOn = true;
				soundButton.setBackgroundResource(R.drawable.n_sound_on);
			} else {
				soundOn = false;
				soundButton.setBackgroundResource(R.drawable.n_sound_off);
			}
			AppPrefs.setUseSound(soundOn);
		}
	};

	/**
	 * 클릭한 단어 이미지를 선택한다.
	 */
	OnClickListener cellClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.g_image0:
				selectedIndex = 0;
				break;
			case R.id.g_image1:
				selectedIndex = 1;
				break;
			case R.id.g_image2:
				selectedIndex = 2;
				break;
			case R.id.g_image3:
				selectedIndex = 3;
				break;
			default:
			}

			// A solved word cannot be picked as the hint target. Otherwise the previous target's
			// highlight is cleared.
			if (rowSolved[selectedIndex] == 1) {
				return;
			}

			if (previousIndex > -1) {
				cellViews[previousIndex].setBackgroundResource(blankCellRes);
			}

			cellViews[selectedIndex].setBackgroundResource(R.drawable.null_1);
			previousIndex = selectedIndex;
		}
	};

	// 코인을 사용한다.
	private void spendCoins(int useCoin) {
		// A zero or negative amount only refreshes the label.
		if (useCoin > 0) {
			Animation disappear = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.point_disappear);
			coins -= useCoin;
			RelayPointPrefs.setRelayPoint(coins);
			coinButton.setText(String.valueOf(coins)); // 코인 갯수 View 출력
			coinButton.startAnimation(disappear);
		}
		coinButton.setText(String.valueOf(coins)); // 코인 갯수 View 출력
	}

	// Show the image of a word in the given view
	private void showCellImage(String imageCode, ImageView iv, int rowSolved) {
		try {
			int iImageCode = Integer.parseInt(imageCode);

			if (iImageCode > 0) {
				String imagePath = AppUtils.getImagePath(iImageCode, 2);
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

				// 단어에 해당하는 비트맵 이미지 출력
				iv.setImageBitmap(null);

				if (imagePath.equals("-1")) {
					iv.setBackgroundResource(blankCellRes);
				} else {
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					iv.setImageBitmap(bitmap);
				}

			}

			if (rowSolved == 1) { // 해당 줄이 모두 맞춰진 상태
				ObjectAnimator anim = ObjectAnimator.ofFloat(iv, "rotationY", 0, 360);
				anim.setDuration(1000).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Show dialogs: 1=exit, 2=hint choice, 3=restart
	private void showExitDialog(int type) {
		Intent exitIntent = new Intent();
		exitIntent.setClass(AppContext.getContext(), ExitWord_Activity.class);
		int dialog;

		switch (type) {
		case 1:
			try {
				dialog = 3;
				exitIntent.putExtra("extras_dialog_type", dialog);
				startActivityForResult(exitIntent, dialog);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			dialog = 6;
			exitIntent.putExtra("extras_dialog_type", dialog);
			startActivityForResult(exitIntent, dialog);
			break;
		case 3:
			dialog = 7;
			exitIntent.putExtra("extras_dialog_type", dialog);
			startActivityForResult(exitIntent, dialog);
			break;
		default:

			break;
		}
	}

	// Refresh GridView with animation and listener
	private void refreshGrid() {
		LayoutAnimationController mGridAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.grid_random_fade);
		puzzleGrid.setLayoutAnimation(mGridAnimation);
		puzzleGrid.setLayoutAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				animateCells();
			}
		});

		puzzleGrid.setAdapter(adapter);
	}

	// Begin score countdown timer with tick updates
	private void startScoreTimer() {
		tickCount = 0;
		if (streak > 10) {
			streak = 10;
		}

		// movesLeft here is whatever remains, refills included. Example: stage 1 with all 10 moves
		// left gives ((1 + 10) * 10) * 25 + 1 = 2751 points, while the count-up is capped at 60
		// ticks of 50 ms, i.e. 3 seconds.
		bonusScore = ((speedFactor + movesLeft) * chances) * 25 + speedFactor;
		timeLimit = bonusScore;
		if (timeLimit > 60) {
			timeLimit = 60;
		}

		spinner.setVisibility(View.VISIBLE);
		bonusText.setVisibility(View.VISIBLE);

		// The ticks only animate the display. The real bonusScore is added once in onFinish, so
		// the shown number jumps at the end.
		timer = new CountDownTimer(timeLimit * 50, 50) {
			public void onFinish() {
				totalScore += bonusScore;
				scoreText.setText(String.valueOf(totalScore));
				bonusText.setText(String.valueOf(bonusScore)); // 보너스 포인트

				bonusText.setVisibility(View.GONE);
				spinner.setVisibility(View.INVISIBLE);
				// 모두 완성했으므로 결과를 확인하고 다음 판으로 진행
				checkCompletion();
			}

			public void onTick(long millisUntilFinished) {
				tickCount++;
				scoreText.setText(String.valueOf(totalScore + tickCount));
				bonusText.setText(String.valueOf(tickCount));

				if (tickCount == 5) {
					for (int i = 0; i < gridSize; i++) {
						cellViews[i].setBackgroundResource(R.drawable.test_complete);
					}
				}
			}
		}.start();
	}

	// Play a sound effect
	private void playSound(int which) {
		if (soundOn == false)
			return;

		int soundId = 0;
		switch (which) {
		case 0:
			soundId = soundPool.load(this, R.raw.dingdongdang, 1);
			break;
		case 1:
			break;
		case 2:
			soundId = soundPool.load(this, R.raw.click, 1);
			break;
		case 3:
			soundId = soundPool.load(this, R.raw.ding, 1);
			break;
		default:
			break;
		}
		soundPool.play(soundId, 0.5f, 0.5f, 0, 0, 2f);
	}

	private void startBonusTimer() {
		tickCount = 0;
		// Awards speedFactor * 15 for each solved word except the last, e.g. 15 points at
		// speedFactor 1, with a one-second count-up of about 20 ticks.
		timer = new CountDownTimer(1000, 50) {
			public void onFinish() {
				totalScore += speedFactor * 15;
				scoreText.setText(String.valueOf(totalScore));

				for (int i = 0; i < gridSize; i++) {
					if (rowSolved[i] == 1) {
						cellViews[i].setBackgroundResource(R.drawable.test_complete);
					} else {
						cellViews[i].setBackgroundResource(blankCellRes);
					}
				}
			}

			public void onTick(long millisUntilFinished) {
				tickCount++;
				scoreText.setText(String.valueOf(totalScore + tickCount));
			}
		}.start();
	}

	private void showMessage(int type) {
		String msg = "";
		playSound(3);

		switch (type) {
		case 1: // 게임이 성공적으로 저장되었습니다.
			msg = getString(R.string.save_game);
			break;
		case 2: // 코인의 잔량이 부족합니다.
			msg = getString(R.string.useupcoin);
			break;
		case 3: // 저장한 게임이 로딩되었습니다.
			msg = getString(R.string.loadsavedgame);
			break;
		case 4: // 저장의 최대 갯수를 초과했습니다.
			msg = getString(R.string.checksavernumber);
			break;
		}

		AppUtils.makeToast(msg, Toast.LENGTH_SHORT).show();
	}

	// Initialize new round: clear state, shuffle grid, animate
	private void restartRound() {
		started = false;
		gameActive = true;
		for (int i = 0; i < gridSize * gridSize; i++)
			cellStates[i] = 0;

		selectionState = 0;
		correctCount = 0;
		solvedCount = 0;

		shuffleBoard();
		spinner.setVisibility(View.INVISIBLE);
		animateCells();
		refreshGrid();
	}

	private void shuffleBoard() {
		resetBoard();

		setupLevel();

		selectedIndex = -1;
		previousIndex = -1; // 선택된 셀 키값
		resultShown = false;

		for (int i = 0; i < 15; i++) {
			rowSolved[i] = 0;
		}

		// 레벨에서 분리된 단어를 board 상태로 초기화
		for (int r = 0; r < gridSize; r++)
			for (int letter = 0; letter < words[r].length(); letter++) {
				// Word r is written down column r, one letter per row. A word longer than five
				// letters would overrun the 5x5 arrays, and only the first gridSize rows are shown
				// or checked.
				letterGrid[letter][r] = words[r].substring(letter, letter + 1);
				answerGrid[letter][r] = letterGrid[letter][r];
			}

		// 알파벳 게임판 새로 만들기
		Random rnd = new Random();
		// Random pair swaps use the same p % gridSize and p / gridSize layout as the adapter.
		for (int r = 0; r < gridSize * gridSize - 1; r++) {
			int a = rnd.nextInt(gridSize * gridSize);
			int ax = a % gridSize;
			int ay = a / gridSize;
			int b = rnd.nextInt(gridSize * gridSize);
			int bx = b % gridSize;
			int by = b / gridSize;
			String temp;
			temp = letterGrid[ax][ay];
			letterGrid[ax][ay] = letterGrid[bx][by];
			letterGrid[bx][by] = temp;

		}

		/** 추출된 단어가 수직으로 노출되지 않도록 한다. */

		for (int i = 0; i < gridSize; i++) {
			String t = "";
			for (int j = 0; j < gridSize; j++) {
				t += letterGrid[j][i];
			}

			t = t.trim();
			for (int a = 0; a < gridSize; a++) {
				if (words[a].equals(t)) {
					String temp = letterGrid[0][i];
					letterGrid[0][i] = letterGrid[1][i];
					letterGrid[1][i] = temp;
					t = letterGrid[2][i];
					letterGrid[2][i] = letterGrid[3][i];
					letterGrid[3][i] = t;
				}
			}
		}
	}

	private void setupLevel() {
		Random r = new Random();

		// Past the end of the word order, the index jumps to a random start between 2400 and 2403.
		// The start plus 3 must stay inside wordOrder for the swaps and reads below.
		if (sequenceIndex > (wordCount - gridSize)) {
			sequenceIndex = r.nextInt(4) + 2400;
		}

		movesLeft = computeLevelMoves();
		chances = 10;

		movesText.setText(String.valueOf(movesLeft));
		scoreText.setText(String.valueOf(totalScore));

		// 어댑터 초기화 처리
		puzzleGrid.setAdapter(null);
		for (int i = 0; i < gridSize; i++) {
			words[i] = "";
			wordIndexes[i] = sequenceIndex + i;
		}

		// Slot 0 is swapped with slot swapWith0, and slot 1 with swapWith1, the slot after it. The
		// same swaps are applied to wordOrder, so each slot still pairs image key wordOrder[k] with
		// word k + 1. If swapWith0 is 0, the first swap does nothing.
		int swapWith0 = r.nextInt(4);
		int swapWith1 = (swapWith0 + 1) % 4;

		int temp = wordIndexes[0];
		wordIndexes[0] = wordIndexes[swapWith0];
		wordIndexes[swapWith0] = temp;

		// These swaps write into wordOrder itself. A new game started after the ranking screen
		// copies savedWordOrder back over it.
		temp = wordOrder[sequenceIndex];
		wordOrder[sequenceIndex] = wordOrder[sequenceIndex + swapWith0];
		wordOrder[swapWith0 + sequenceIndex] = temp;

		temp = wordIndexes[1];
		wordIndexes[1] = wordIndexes[swapWith1];
		wordIndexes[swapWith1] = temp;

		temp = wordOrder[sequenceIndex + 1];
		wordOrder[sequenceIndex + 1] = wordOrder[sequenceIndex + swapWith1];
		wordOrder[sequenceIndex + swapWith1] = temp;

		// assignWord advances sequenceIndex once per word, so each round consumes gridSize
		// entries.
		for (int i = 0; i < gridSize; i++) {
			assignWord(i);
			rowSolved[i] = 0;
		}

		levelButton.setText(String.valueOf(level));
	}

	// Show the word images with a flip animation
	private void animateCells() {
		infoLayout.setVisibility(View.VISIBLE);
		for (int i = 0; i < gridSize; i++) {
			showCellImage(wordIds[i], cellViews[i], rowSolved[i]);
			ObjectAnimator anim = ObjectAnimator.ofFloat(cellViews[i], "rotationY", 0, 1440); // 4*360
			anim.setDuration(900).start();
		}
	}

	// Check full board completion and set cell states, advance round or limit
	private void checkCompletion() {
		// The flag is cleared again in shuffleBoard, so a repeat call within the same round does
		// nothing.
		if (resultShown)
			return;
		resultShown = true;

		for (int i = 0; i < gridSize; i++) {
			String word = "";
			for (int j = 0; j < gridSize; j++)
				word += letterGrid[j][i];
			word = word.trim();
			if (words[i].equalsIgnoreCase(word))
				correctCount++;
		}

		if (correctCount == gridSize) {
			for (int i = 0; i < gridSize * gridSize; i++)
				cellStates[i] = 2;
		}

		// The restart prompt appears only once, because the top-stage flag is stored before the
		// dialog opens.
		if (progress > 1000 && !AppPrefs.getTopStage()) { // 일정 급수 이상이면 재시작 대화상자를 띄운다.
			AppPrefs.setTopStage(true);
			showExitDialog(3);
		} else {
			// Otherwise the next round starts after a 500 ms pause.
			timer = new CountDownTimer(500, 200) {

				@Override
				public void onFinish() {
					spinner.setVisibility(View.GONE);
					restartRound();
				}

				@Override
				public void onTick(long millisUntilFinished) {
				}
			}.start();
		}

	}

	// Highlight the letters of the selected word that are not yet in place
	private void updateHints() {

		// 1. Track uncompleted selected cell
		if (!started) {
			// One coin is spent per hint session. started stays true until a grid tap or a solved
			// word, so repeating the hint in between is free.
			spendCoins(1);
			started = true;
		}

		// With no word picked, the first unsolved word becomes the hint target and is highlighted.
		if (selectedIndex < 0) {
			for (int wordRow = 0; wordRow < gridSize; wordRow++) {
				if (rowSolved[wordRow] != 1) {
					selectedIndex = wordRow;
					break;
				}
			}

			if (rowSolved[selectedIndex] != 1) {
				if (previousIndex > -1) {
					cellViews[previousIndex].setBackgroundResource(blankCellRes);
				}
				cellViews[selectedIndex].setBackgroundResource(R.drawable.null_1);
				previousIndex = selectedIndex;
			}
		}

		// 2. Identify incomplete columns and words
		byte[][] columnProcessed = new byte[15][15];
		String columnWords[] = new String[15];

		for (int col = 0; col < gridSize; col++) {
			columnWords[col] = "";
			for (int letter = 0; letter < gridSize; letter++) {
				columnWords[col] += letterGrid[letter][col];
				columnProcessed[col][letter] = 0;
			}
		}

		// Columns that already spell an unsolved word are marked as processed, so the hint does
		// not pull letters out of them.
		for (int wordRow = 0; wordRow < gridSize; wordRow++) {
			if (rowSolved[wordRow] == 0) {
				for (int col = 0; col < gridSize; col++) {
					if (words[wordRow].equalsIgnoreCase(columnWords[col])) {
						for (int letter = 0; letter < gridSize; letter++) {
							columnProcessed[letter][col] = 1;
						}
					}
				}
			}
		}

		// 3. Display hint image for selected cell
		String selectedWord = words[selectedIndex];
		// From here on, columnWords is reused to hold the single letters of the selected word.
		for (int idx = 0; idx < selectedWord.length(); idx++) {
			columnWords[idx] = selectedWord.substring(idx, idx + 1);
		}

		showCellImage(wordIds[selectedIndex], cellViews[selectedIndex], 1);

		// 4. reset lastly unsolved cells letters.
		for (int wordRow = 0; wordRow < gridSize; wordRow++)
			for (int col = 0; col < gridSize; col++) {
				if (cellStates[wordRow * gridSize + col] == 3) {
					cellStates[wordRow * gridSize + col] = 0;
					columnProcessed[wordRow][col] = 0;
				}
			}

		// 5. mark the cells holding the letters of the selected word
		for (int alpha = 0; alpha < gridSize; alpha++) {
			String s = columnWords[alpha];
			for (int wordRow = 0; wordRow < gridSize; wordRow++) {
				for (int j = 0; j < gridSize; j++) {
					// Each letter of the word marks the first free, unlocked cell holding it.
					// Setting both counters to gridSize leaves the inner loops, and
					// columnProcessed keeps a repeated letter from marking the same cell twice.
					if (letterGrid[j][wordRow].equalsIgnoreCase(s) && columnProcessed[j][wordRow] == 0) {
						if (cellStates[wordRow * gridSize + j] != 2) {
							cellStates[wordRow * gridSize + j] = 3;
							columnProcessed[j][wordRow] = 1;
							wordRow = gridSize;
							j = gridSize;
						}
					}
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	// Handle end-of-game: save score, lock controls, display ranking, prompt
	// nickname
	private void finishGame() {
		// A second call in the same game does nothing. The flag is cleared when a new game starts
		// from the ranking screen.
		if (finished)
			return;
		AppPrefs.setListData(false);
		finished = true;

		lifeImage.setImageResource(lifeImages[3]);

		// A score becomes the new best, and is submitted online, only if it beats both the stored
		// best and 999.
		if (totalScore > best && totalScore > 999) {
			best = totalScore;
			String sBest = String.valueOf(best).trim();

			// 최고 기록을 저장한다.
			AppPrefs.setBestWordScore(best);

			// 닉네임 비교하기.
			String nickName = AppPrefs.getNickName();
			// The nickname "Guest" is not submitted; instead the player is asked to change it.
			if (nickName.equalsIgnoreCase("Guest")) {
				AppUtils.makeToast(getString(R.string.changenickname), Toast.LENGTH_LONG).show();
			} else {
				// 인터넷 연결 상태 가져오기.
				if (AppUtils.isNetworkAvailable()) { // 인터넷에 연결되어 있음
					nickName = AppPrefs.getWordNickName().trim();

					/** 순위 데이터 등록 요청 객체를 생성한다. */
					new CategoryApiRequester(nickName, "4", sBest, 1);

					AppUtils.makeToast(getString(R.string.joinrecord), Toast.LENGTH_LONG).show();
				}
			}
		}


		AppPrefs.setMyCurrentPoint(totalScore);

		Intent intent = new Intent();
		intent.setClass(AppContext.getContext(), RankingWord_Activity.class);
		startActivityForResult(intent, 33);

		// The stored ranking is five two-field entries joined by "--", ten fields in all, so
		// buildRanking must return at least five rows.
		StringBuilder ranking = new StringBuilder();

		/** ----- 최종 랭킹 정보 (상위 5위 점수의 값들) ----- **/
		String[][] record = AppUtils.buildRanking(AppPrefs.getWordTotalScore(), AppPrefs.getNickName(), totalScore);
		for (int i = 0; i < 4; i++) {
			ranking.append(record[i][0]);
			ranking.append("--");
			ranking.append(record[i][1]);
			ranking.append("--");
		}

		ranking.append(record[4][0]);
		ranking.append("--");
		ranking.append(record[4][1]);

		AppPrefs.setWordTotalScore(ranking.toString());
	}

	// Moves left in the current round
	private int movesLeft;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// This is handled before the result code is checked, so the coin count is refreshed even
		// if the coin screen was cancelled.
		if (requestCode == 2345) { // 무료 코인 화면에서 돌아온 경우
			coins = RelayPointPrefs.getRelayPoint();
			coinButton.setText(String.valueOf(coins)); // 코인 갯수 View 출력
			return;
		}

		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case 3: // 게임을 종료하는 처리
				AppPrefs.setListData(false);
				/** 한판 이상 했거나 500점을 넘은 경우에만 광고를 보여준다. **/
				if (gameCount > 0 || totalScore > 500) {
					if (interstitialAd.isLoaded()) {
						interstitialAd.show();
					}
				}
				finish();
				break;
			case 6:
				// The hint type chosen in the dialog is read from AppPrefs: 1 marks one word's
				// letters, 2 solves the board.
				switch (AppPrefs.getHintType()) {
				case 1: // 한 단어의 힌트를 보여준다.
					applyHint(1);
					break;
				case 2: // 5코인을 사용해서 모두 맞춘다.
					autoSolved = true;
					hintButton.setVisibility(View.GONE);
					nextButton.setVisibility(View.VISIBLE);
					applyHint(2); // 2값은 아예 5코인을 소모하는 상태임
					break;
				default:
					break;
				}
				break;

			case 7: // 게임을 다시 시작하는 처리
				restartRound();
				break;
			case 33: // 랭킹 화면 이후 새 게임을 시작하는 처리
				coins = RelayPointPrefs.getRelayPoint();
				coinButton.setText(String.valueOf(coins));

				sequenceIndex = AppPrefs.getStartGameAddr();
				progress = AppPrefs.getGameLevel();

				// setupLevel swaps wordOrder entries in place, so a fresh game restores the order
				// from savedWordOrder.
				System.arraycopy(savedWordOrder, 0, wordOrder, 0, wordOrder.length);
				level = 1;
				levelButton.setText(String.valueOf(level));
				movesLeft = computeLevelMoves();
				chances = 10;
				selectedIndex = -1;
				previousIndex = -1;
				streak = 0;
				finished = false;
				resultShown = false;
				mistakes = 0;
				gameCount++;

				totalScore = 0;
				stage = 1;

				updateLifeImage();
				restartRound();
				break;
			default:
				break;
			}
			break;
		case RESULT_CANCELED: // 랭킹 화면에서 취소한 경우 처리
			// Back on the last-stage dialog still starts the next round.
			if (requestCode == 7)
				restartRound();
			// Cancelling the ranking screen closes the game.
			if (requestCode == 33) {
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
				finish();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (adapter != null)
			adapter = null;
		if (timer != null){
			timer.cancel();
			timer = null;
		}

		soundPool.release();
		soundPool = null;

		puzzleGrid.setAdapter(null);
		System.gc();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog(1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private GridAdapter adapter;

	// Custom adapter to display grid cells with letters and colors
	private class GridAdapter extends BaseAdapter {
		LayoutInflater inflater;

		private GridAdapter(Context context) {
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return gridSize * gridSize;
		}

		@Override
		public Object getItem(int position) {
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int p, View v, ViewGroup parent) {
			int r = p % gridSize;
			int c = p / gridSize;

			if (v == null) {
				v = inflater.inflate(R.layout.grid_view, parent, false);
			}
			ImageView image_back = (ImageView) v.findViewById(R.id.char_back);
			TextView tvLetter = (TextView) v.findViewById(R.id.charbutton);

			tvLetter.setText(letterGrid[r][c]);

			// cellStates values are 0 plain, 1 picked for a swap, 2 locked in a solved word and 3
			// hint mark. They index cellBackgrounds and cellTextColors directly, and the modulo
			// leaves these small values unchanged.
			int cell = cellStates[p] % cellStates.length;
			image_back.setBackgroundResource(cellBackgrounds[cell]);
			tvLetter.setTextColor(cellTextColors[cell]);
			if (cell == 3 && started) {
				tvLetter.startAnimation(pointAnimation);
			}

			return v;
		}
	}// GridAdapter end
}// WordGame_Activity end
