/*
 * Home screen activity. initViews fills the views from stored preferences: a level from the best
 * monthly score, the background color, the sound flag, the relay points, a daily counter and a
 * grade image. onCreate then wires buttons that open the game, quiz, riddle, ranking, settings,
 * relay and free coin screens, most of them through startActivityForResult. onActivityResult uses
 * the request code to decide whether to reshuffle the grade image, reapply colors, chain from the
 * guide into the word game, or re-read points. Horizontal swipes cycle currentIndex through
 * gradeImages, and taps on the title cycle backgroundIndex. initViews must run before the
 * listeners are attached, because it assigns the button fields they use.
 */
package com.zalrotro.korea.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotro.korea.ResourceIds;
import com.zalrotro.korea.network.AppUtils;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.prefs.RelayPointPrefs;
import com.zalrotro.korea.speedrelay.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class Start_Activity extends Activity {
	
	/**
	 * Request code for the free coin screen; its return reshuffles the grade image and then
	 * reloads points.
	 */
	private static final int SET_FREE_ACTIVITY = 0x400;
	/**
	 * Request code shared by the word game, nation quiz and riddle screens; their return only
	 * reloads points.
	 */
	private static final int REQUEST_WORDGAME_CODE = 0x457;
	/**
	 * Request code for the guide screen; its return starts the word game in turn.
	 */
	private static final int REQUEST_GUIDEWORDGAME_CODE = 3333;
	/**
	 * Runs 500 ms with empty callbacks from onCreate; cancelled in onDestroy.
	 */
	private CountDownTimer idleTimer;
	/**
	 * When finished, shows the image at randomIndex; cancelled in onDestroy.
	 */
	private CountDownTimer selectTimer;
	private TextView wordExplainText;
	private ImageButton soundButton;
	private ImageView selectImage;
	private ImageView basicImage;
	private ImageView selectImageBack;
	private ImageView basicImageBack;
	private RelativeLayout stageImageLayout , stageBackLayout;
	
	private LinearLayout settingsBackgroundLayout;
	/**
	 * Every assignment reduces it modulo ResourceIds.buttonIds.length, so it stays within 0 to
	 * that length minus one.
	 */
	private int backgroundIndex;
	
	private Button wordGameButton, riddleButton, nationButton, rankingButton, freeCoinButton;
	
	private Animation translateLeftAnim,translateRightAnim, translateDisLeftAnim, translateDisRightAnim;
	
	/**
	 * Position of the last ACTION_DOWN, compared with the ACTION_UP position to detect a swipe.
	 */
	float touchDownX=0, touchDownY=0;
	/**
	 * Set to 0 to 8 in initViews and to any of the 20 indices when returning from free coin or
	 * relay.
	 */
	private int randomIndex;
	/**
	 * 20 drawables: ten grade images followed by ten back car images, all reachable by swiping.
	 */
	private int[] gradeImages = { R.drawable.grade_image1, 
			R.drawable.grade_image2, 
			R.drawable.grade_image3,
			R.drawable.grade_image4,
			R.drawable.grade_image5,
			R.drawable.grade_image6,
			R.drawable.grade_image7,
			R.drawable.grade_image8,
			R.drawable.grade_image9,
			R.drawable.grade_image10,
			
			R.drawable.back_car0,
			R.drawable.back_car1,
			R.drawable.back_car2,
			R.drawable.back_car3,
			R.drawable.back_car4,
			
			R.drawable.back_car5,
			R.drawable.back_car6,
			R.drawable.back_car7,
			R.drawable.back_car8,
			R.drawable.back_car9
	};
	/**
	 * Index of the image shown in selectImage; swipes wrap it at both ends of gradeImages.
	 */
	private int currentIndex = 0;
	private RelativeLayout startBody;
	private RelativeLayout titleLayout;
	private ImageButton messageOkButton;
	private LinearLayout messageLayout;
	private TextView explainText;
	private TextView pointText;
	private int points = 0;
	
	private boolean soundOn = false;
	
	/**
	 * The body and settings layout use colorIndex, but basicImage indexes imageIds with
	 * backgroundIndex as it is, so imageIds must be at least as long as buttonIds. colorIndex is
	 * also what gets saved.
	 */
	private void updateBackground() {
		int colorIndex = backgroundIndex % ResourceIds.buttonIds.length;
		
		startBody.setBackgroundResource(ResourceIds.buttonIds[colorIndex]);
		
		basicImage.setBackgroundResource(ResourceIds.imageIds[backgroundIndex]);
		
		settingsBackgroundLayout.setBackgroundResource(ResourceIds.colorIds[colorIndex]);
		
		AppPrefs.setBackColor(colorIndex);
	}
	
	private void showGradeImage(int index) {
		selectImage.setImageResource(gradeImages[index]);
	}

	/**
	 * The text shows the value read before any change. On a new day the counter advances once,
	 * wraps modulo 1000 and the date is saved; then it always advances again. Example: stored 998
	 * on a new day shows 998, becomes 999, then 1000 is saved, because the wrap applies only in
	 * the new-day step.
	 */
	private void updateDailyCounter() {
		int counter = AppPrefs.getTodayAddress();
		String todayDate = getTodayDay();
		
		wordExplainText.setText(AppUtils.padLeft(AppUtils.toDigitString(counter), 3));
		if (!AppPrefs.getTodayDate().equals(todayDate)) {
			counter++;
			counter = counter % 1000;
			
			AppPrefs.setTodayAddress(counter);
			AppPrefs.setTodayDate(todayDate);
		}
		counter++;
		AppPrefs.setTodayAddress(counter);
	}
	
	/**
	 * Called before a swipe so the back layer holds the outgoing image; a negative index does
	 * nothing.
	 */
	private void showStageColor(int index){
		if (index < 0) return;
		
		// The name is built with the constant 1, so every call loads the same stage_color1
		// drawable.
		int resId = getResources().getIdentifier("stage_color"+ (1), "drawable", getPackageName());
		basicImageBack.setBackgroundResource(resId); //background image
		selectImageBack.setImageResource(gradeImages[index]);
	}
	
	@SuppressLint("SimpleDateFormat")
	private String getTodayDay(){
		 
		// Uses the device's current time and default time zone.
		Date time = Calendar.getInstance().getTime();
		// The whole date, e.g. "20240107". It is compared as a string in updateDailyCounter.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		 
		return sdf.format(time);
	}
	
	private void initViews() {
		
		String[] levelList = getResources().getStringArray(R.array.level_list);
		TextView levelText = (TextView) findViewById(R.id.ib_main_level);
		
		// One level per 5000 points, capped at 9. Example: 23000 / 5000 = 4 selects levelList[4].
		int curLevel = AppPrefs.getMyMonthBestScore() / 5000;
		if(curLevel > 9 ) curLevel = 9;
		levelText.setText(String.valueOf(levelList[curLevel]));
		
		stageImageLayout = (RelativeLayout)findViewById(R.id.g_rl_stage_image);
		stageBackLayout = (RelativeLayout)findViewById(R.id.g_rl_stage_image_back);
		
		settingsBackgroundLayout = (LinearLayout)findViewById(R.id.tb_settings_start_background);
		messageLayout = (LinearLayout)findViewById(R.id.message_content);
		explainText = (TextView)findViewById(R.id.is_explain);
		messageOkButton = (ImageButton)findViewById(R.id.message_ok);
		
		basicImage = (ImageView)findViewById(R.id.g_rl_basic_image);
		basicImageBack = (ImageView)findViewById(R.id.g_rl_basic_image_back);
		selectImage = (ImageView)findViewById(R.id.select_image);
		selectImageBack = (ImageView)findViewById(R.id.select_image_back);
		startBody = (RelativeLayout) findViewById(R.id.start_body);
		titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
		
		// backgroundIndex must be set and the layouts found above before updateBackground reads
		// them.
		backgroundIndex = AppPrefs.getStartColor() % ResourceIds.buttonIds.length;
		updateBackground();
		
		wordExplainText = (TextView) findViewById(R.id.ib_word_explain);
		
		// wordExplainText must be assigned first, because updateDailyCounter writes to it.
		updateDailyCounter();
		
		ImageButton settingsButton = (ImageButton) findViewById(R.id.ib_main_setting);
		Button relayButton = (Button) findViewById(R.id.ib_main_relay);
		freeCoinButton = (Button)findViewById(R.id.freecoin);
		
		soundButton = (ImageButton)findViewById(R.id.g_dic_sound);
		
		settingsButton.setOnClickListener(settingsClickListener);
		relayButton.setOnClickListener(relayClickListener);
		
		soundButton.setOnClickListener(soundClickListener);
		
		pointText = (TextView) findViewById(R.id.point_num);
		points = RelayPointPrefs.getRelayPoint();
		pointText.setText(String.valueOf(points));
		
		// Makes the icon match the stored flag before any tap toggles it.
		soundOn = AppPrefs.getUseSound();
		if(!soundOn) soundButton.setBackgroundResource(R.drawable.n_sound_off);
		else soundButton.setBackgroundResource(R.drawable.n_sound_on);
	    
		nationButton  = (Button) findViewById(R.id.tb_settings_nation);
		rankingButton  = (Button) findViewById(R.id.tb_settings_ranking);
		wordGameButton  = (Button) findViewById(R.id.tb_wordgame);
		riddleButton = (Button) findViewById(R.id.tb_riddle);
		
		// nextInt(9) yields 0 to 8, so the first image shown is one of the first nine grade
		// images.
		randomIndex = new Random().nextInt(9);
	    currentIndex = randomIndex;
	    showGradeImage(currentIndex);
	}
	
	/**
	 * Flips soundOn, swaps the icon to match, and stores the new flag so it survives restarts.
	 */
	View.OnClickListener soundClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if(!soundOn) {
				soundOn = true;
				soundButton.setBackgroundResource(R.drawable.n_sound_on);
			}
			else {
				soundOn = false;
				soundButton.setBackgroundResource(R.drawable.n_sound_off);
			}
			
			
			AppPrefs.setUseSound(soundOn);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// resultCode and data are ignored, and only requestCode decides the action. Codes with no
		// case return without refreshing points. The relay's 1024 equals SET_FREE_ACTIVITY (0x400).
		switch (requestCode) {
		
		case SET_FREE_ACTIVITY: {
			// Unlike initViews, any of the 20 indices can be chosen here.
			randomIndex = new Random().nextInt(gradeImages.length);
			currentIndex = randomIndex;
			showGradeImage(currentIndex);
		}
		// falls through to refresh the points
		
		case REQUEST_WORDGAME_CODE: {
			
		} break;
		// The settings return reapplies the body and settings colors and returns before the points
		// refresh.
		case 2345: {
			backgroundIndex = AppPrefs.getStartColor() % ResourceIds.buttonIds.length;
			startBody.setBackgroundResource(ResourceIds.buttonIds[backgroundIndex]);
			
			settingsBackgroundLayout.setBackgroundResource(ResourceIds.colorIds[backgroundIndex]);
		} return;
		
		// Chains into the word game with REQUEST_WORDGAME_CODE, so returning from it reloads
		// points.
		case REQUEST_GUIDEWORDGAME_CODE: {
			Intent new_Intent = new Intent(getApplicationContext(), WordGame_Activity.class);
			startActivityForResult(new_Intent, REQUEST_WORDGAME_CODE);
		} return;
		default:
			return;
		}
		
		// Reached only for the free coin, relay and word game codes.
		points = RelayPointPrefs.getRelayPoint();
		pointText.setText(String.valueOf(points));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme is set before super.onCreate and setContentView, so the layout inflates with
		// it.
		setTheme(R.style.Theme_MainA);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_activity);
		initViews();
		
		translateLeftAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_left);
		translateDisLeftAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_disleftm);
		translateRightAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_right);
		translateDisRightAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_disrightm);
		
		long startDate = AppPrefs.getStartDate();
		
		String serverMessage = AppPrefs.getServerMessage();
		// Only messages longer than ten characters are shown. The OK button stores "yes", which is
		// shorter, so the message stays hidden afterwards.
		if(serverMessage.length() > 10) {
			serverMessage = AppPrefs.getServerMessage();
			if(serverMessage.length() > 10) {
				messageLayout.setVisibility(View.VISIBLE);
				explainText.setText(serverMessage);
			}
		}
		
		if(startDate < 100) {
			AppUtils.grantStartBonus(0);
		}
		
		// Lasts 1 s with ticks every 500 ms that do nothing.
		selectTimer = new CountDownTimer(1000, 500) {
			@Override
			public void onFinish() {
				showGradeImage(randomIndex);
			}
			@Override
			public void onTick(long millisUntilFinished) {
			}
		};
		
		freeCoinButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no network, a toast is shown and the free coin screen is not opened.
				if(!AppUtils.isNetworkAvailable()){
					AppUtils.makeToast(getString(R.string.internet_off), Toast.LENGTH_LONG).show();
					return;
				}
				
				Intent intent = new Intent(Start_Activity.this, FreeCoin_Activity.class);
				startActivityForResult(intent, SET_FREE_ACTIVITY);
			}
		});
		
		// A tap only plays a shake animation; it does not change the image.
		selectImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Animation clipAnim = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.image_shake);
				selectImage.startAnimation(clipAnim);
			}
		});
		
		titleLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cycles through the colors; with five colors, index 4 goes to 0.
				backgroundIndex = (backgroundIndex+1)%ResourceIds.buttonIds.length;
				updateBackground();
			}
		});
		
		messageOkButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppPrefs.setServerMessage("yes");
				messageLayout.setVisibility(View.GONE);
			}
		});
		
		rankingButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Started without a request code, so its return never reaches onActivityResult.
				Intent it = new Intent(Start_Activity.this, AccessServer_Activity.class);
				startActivity(it);
				overridePendingTransition(R.anim.translate_right, R.anim.normal_activity);
			}
		});
		
		wordGameButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent new_Intent;
				int requestCode;
				// The guide is shown until the stored help flag is set; its return arrives as
				// REQUEST_GUIDEWORDGAME_CODE.
				if (!AppPrefs.getWordGameHelpGuide()) {
					new_Intent = new Intent(getApplicationContext(), GuideDemo_Activity.class);
					requestCode = REQUEST_GUIDEWORDGAME_CODE;
				} else {
					new_Intent = new Intent(getApplicationContext(), WordGame_Activity.class);
					requestCode = REQUEST_WORDGAME_CODE;
				}
				startActivityForResult(new_Intent, requestCode);
				overridePendingTransition(R.anim.translate_right, R.anim.normal_activity);
			}
		});
		
		nationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the word game request code, so returning reloads points.
				Intent nIntent = new Intent(Start_Activity.this, NationQuiz_Activity.class);
				startActivityForResult(nIntent, REQUEST_WORDGAME_CODE);
				overridePendingTransition(R.anim.translate_right, R.anim.normal_activity);
			}
		});
		
		riddleButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent new_Intent = new Intent(Start_Activity.this, Riddle_Activity.class);
				startActivityForResult(new_Intent, REQUEST_WORDGAME_CODE);
				overridePendingTransition(R.anim.translate_right, R.anim.normal_activity);
			}
		});
		
		idleTimer = new CountDownTimer(500, 100) {
			@Override
			public void onFinish() {
			}
			@Override
			public void onTick(long millisUntilFinished) {
			}
		}.start();
	}
	
	/**
	 * Uses request code 2345, which onActivityResult handles by reapplying the colors.
	 */
	View.OnClickListener settingsClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(Start_Activity.this, Settings_Activity.class);
			startActivityForResult(intent, 2345);
			
			overridePendingTransition(R.anim.translate_left, R.anim.normal_activity);
		}
		
	};
	
	View.OnClickListener relayClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(Start_Activity.this, Relay_Activity.class);
			// 1024 equals SET_FREE_ACTIVITY, so the return from relay is handled as free coin's.
			startActivityForResult(intent, 1024);
			
			overridePendingTransition(R.anim.appear, R.anim.normal_activity);
		}
		
	};
	
	/**
	 * Cancels both timers so their callbacks do not run after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		if (selectTimer != null)	{
			selectTimer.cancel();
			selectTimer = null;
		}
		if (idleTimer != null) {
			idleTimer.cancel();
			idleTimer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * ACTION_DOWN stores the start point. ACTION_UP compares horizontal and vertical movement: a
	 * mostly horizontal move to the right shows the previous image, and one to the left shows the
	 * next. Every path returns false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

	    if(event.getAction()==MotionEvent.ACTION_DOWN)
	    {
	          touchDownX = event.getX();
	          touchDownY = event.getY();
	          return false;
	    }else if(event.getAction()==MotionEvent.ACTION_UP)
	    {
	          float currentX = event.getX();
	          float currentY = event.getY();

	          // Moves under 25 pixels are ignored; for example, down at x=100 and up at x=120
	          // moves only 20.
	          float absMoveX = Math.abs(touchDownX-currentX);
	          float absMoveY = Math.abs(touchDownY-currentY);

	          //Minimum value for flip
	          if(25>absMoveX)  return false;

	          if(absMoveX > absMoveY)
	          {
	        	  int previousIndex = currentIndex;
	                if(currentX > touchDownX)
	                {
	                	// The back layer takes the outgoing image and slides out while the front
	                	// layer slides in with the new one.
	                	showStageColor(previousIndex);
	                    stageBackLayout.setVisibility(View.VISIBLE);
	                    stageBackLayout.startAnimation(translateDisRightAnim);
	                	currentIndex --;
	                	// Wraps from the first image to the last; index 0 becomes 19.
	                	if(currentIndex <0)currentIndex = gradeImages.length-1;

	                    showGradeImage(currentIndex);
	                    stageBackLayout.setVisibility(View.VISIBLE);
	                    stageImageLayout.startAnimation(translateRightAnim);
	                    stageBackLayout.setVisibility(View.INVISIBLE);
	                }
	                else
	                {
	                	showStageColor(previousIndex);
	                    stageBackLayout.setVisibility(View.VISIBLE);
	                    stageBackLayout.startAnimation(translateDisRightAnim);
	                    currentIndex++;
	                    // Wraps from the last image to the first; index 19 becomes 0.
	                    currentIndex = currentIndex % gradeImages.length;

	                    showGradeImage(currentIndex);
	                    stageBackLayout.startAnimation(translateDisLeftAnim);
	                    stageImageLayout.startAnimation(translateLeftAnim);
	                    stageBackLayout.setVisibility(View.INVISIBLE);
	               	}
	                }
	          }
	          return false;
	}

}
