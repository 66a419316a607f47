/*
 * Plays a five-step animated tutorial in a dimmed dialog, chained by timers and animation
 * listeners. startTimer runs animateStep1; the end of each step's animation starts a one-second
 * timer whose finish runs the next step, and animateStep5 ends the chain without starting another
 * timer. The animating flag is set before startTimer starts and cleared only when step 5 ends; the
 * restart button reads it to decide whether to replay from the start or only play a ding. Every
 * playSound call loads its sample into one SoundPool. onDestroy releases the pool and cancels and
 * nulls the timers.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.speedrelay.R;

public class GuideDemo_Activity extends Activity
{
	private ImageView helpImage, helpMessageImage;
	private ImageView token0Image, token1Image, token01Image, token11Image, token02Image, token22Image, token03Image, token33Image, token05Image;
	/**
	 * Created in onCreate with at most five streams; its load listener plays each sample as soon
	 * as loading completes.
	 */
	SoundPool soundPool;

	/**
	 * True from the start of the first timer until step 5 ends. Restart is refused while it is set.
	 */
	boolean animating = false;

	/**
	 * Each fires once after one second and chains to the next step; all are cancelled and nulled
	 * in onDestroy.
	 */
	private CountDownTimer startTimer, step1Timer, step2Timer, step3Timer, step4Timer;


	private void initViews() 
	{
		helpImage = (ImageView)findViewById(R.id.help_img);
		helpMessageImage = (ImageView)findViewById(R.id.help_msgimg);

		token0Image = (ImageView)findViewById(R.id.tok_img0);
		token1Image = (ImageView)findViewById(R.id.tok_img1);
		token01Image = (ImageView)findViewById(R.id.tok_img01);
		token11Image = (ImageView)findViewById(R.id.tok_img11);
		token02Image = (ImageView)findViewById(R.id.tok_img02);
		token22Image = (ImageView)findViewById(R.id.tok_img22);
		token03Image = (ImageView)findViewById(R.id.tok_img03);
		token33Image = (ImageView)findViewById(R.id.tok_img33);
		token05Image = (ImageView)findViewById(R.id.tok_img05);

		ImageButton finishButton = (ImageButton)findViewById(R.id.ib_finish);
		ImageButton restartButton = (ImageButton)findViewById(R.id.ib_restart);
		
		finishButton.setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View v)
            {
                setResult(Activity.RESULT_OK);
                // Records through AppPrefs that the guide was completed; only this button sets it,
                // and the back key does not.
                AppPrefs.setWordGameHelpGuide(true);
                finish();
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
            }
        });

		restartButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
                // While a run is active, a tap only plays the ding, so two chains never overlap.
                if (animating)
                    playSound(0);
                else  {
					// Resets the first message image and hides every token before replaying from
					// startTimer.
					helpMessageImage.setBackgroundResource(R.drawable.help_msg);
					hideTokens();
					animating = true;
				    if (null!=startTimer)
                        startTimer.start();
				}
            }
        });
	}


	private void playSound(int flag)
	{
		// Stays 0 for any flag other than 0, 2 or 3.
		int id = 0;

		switch (flag)
		{
			case 0:
				// Each call loads the sample again and gets a new id; loading finishes
				// asynchronously, and the listener set in onCreate plays each new sample when it
				// does.
				id = soundPool.load(GuideDemo_Activity.this, R.raw.ding, 1);
			break;
			case 2:
				id = soundPool.load(GuideDemo_Activity.this, R.raw.click, 1);
			break;
			case 3:
				id = soundPool.load(GuideDemo_Activity.this, R.raw.spain, 1);
			break;
		}

		// Half volume on both channels, no loop, playback rate 2.0.
		soundPool.play(id, 0.5f, 0.5f, 0, 0, 2.0f);
	}


	private void hideTokens()
	{
		// Hides all nine tokens; restart and steps 2 to 5 call this first, so only the current
		// step's token is visible.
		token0Image.setVisibility(View.INVISIBLE);
		token1Image.setVisibility(View.INVISIBLE);

		token01Image.setVisibility(View.INVISIBLE); token11Image.setVisibility(View.INVISIBLE);
		token02Image.setVisibility(View.INVISIBLE); token22Image.setVisibility(View.INVISIBLE);

		token03Image.setVisibility(View.INVISIBLE); token33Image.setVisibility(View.INVISIBLE);

		token05Image.setVisibility(View.INVISIBLE);
	}


	/**
	 * Step 1 raises token0, then swaps it for token1 and starts step1Timer. animating is already set
	 * where startTimer is started.
	 */
	private void animateStep1()
	{
		playSound(2);

		Animation animStep1 = AnimationUtils.loadAnimation(this, R.anim.help_up1);
		animStep1.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				animating = true;
				token0Image.setVisibility(View.VISIBLE);
				helpImage.setBackgroundResource(R.drawable.help0);
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				playSound(2);

				// Swaps the rising token0 for the resting token1 and the help0 background for
				// help1, then waits one second on step1Timer.
				helpImage.setBackgroundResource(R.drawable.help1);
				token0Image.setVisibility(View.INVISIBLE);
				token1Image.setVisibility(View.VISIBLE);

				// The timer is null only after onDestroy, which stops the chain from going on
				// after teardown.
				if (null != step1Timer)
					step1Timer.start();
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		token0Image.startAnimation(animStep1);
	}


	private void animateStep2()
	{
		playSound(2);
		hideTokens();

		// Step 2 uses help_up, while steps 1 and 3 share help_up1.
		Animation animStep2 = AnimationUtils.loadAnimation(this, R.anim.help_up);
		animStep2.setAnimationListener(new Animation.AnimationListener() 
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				token01Image.setVisibility(View.VISIBLE);
				helpImage.setBackgroundResource(R.drawable.help2);
			}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				playSound(2);

				helpImage.setBackgroundResource(R.drawable.help3);
				// First message change; steps 3, 4 and 5 advance it to help_msg2, help_msg3 and
				// help_msg4.
				helpMessageImage.setBackgroundResource(R.drawable.help_msg1);
				
				token01Image.setVisibility(View.INVISIBLE);
				token11Image.setVisibility(View.VISIBLE);

				if (null != step2Timer)
			        step2Timer.start();
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		token01Image.startAnimation(animStep2);
	}


	private void animateStep3()
	{
		playSound(2);
		hideTokens();

		Animation animStep3 = AnimationUtils.loadAnimation(this, R.anim.help_up1);
		animStep3.setAnimationListener(new Animation.AnimationListener() 
		{
			@Override
			public void onAnimationStart(Animation animation) 
			{
				token02Image.setVisibility(View.VISIBLE);
				helpImage.setBackgroundResource(R.drawable.help4);
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				playSound(2);

				helpImage.setBackgroundResource(R.drawable.help5);
				helpMessageImage.setBackgroundResource(R.drawable.help_msg2);
				
				token02Image.setVisibility(View.INVISIBLE);
				token22Image.setVisibility(View.VISIBLE);

                if (null != step3Timer)
                    step3Timer.start();
			}

			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}
		});
		token02Image.startAnimation(animStep3);
	}


	private void animateStep4()
	{
		playSound(2);
		hideTokens();

		Animation animStep4 = AnimationUtils.loadAnimation(this, R.anim.help_up2);
		animStep4.setAnimationListener(new Animation.AnimationListener() 
		{
			@Override
			public void onAnimationStart(Animation animation) 
			{
				token03Image.setVisibility(View.VISIBLE);
				// Starts on help5, the image that step 3 ended on.
				helpImage.setBackgroundResource(R.drawable.help5);
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				playSound(2);

				helpImage.setBackgroundResource(R.drawable.help6);
				helpMessageImage.setBackgroundResource(R.drawable.help_msg3);
				token03Image.setVisibility(View.INVISIBLE);
				token33Image.setVisibility(View.VISIBLE);

				if (null != step4Timer)
				    step4Timer.start();
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		token03Image.startAnimation(animStep4);
	}


	private void animateStep5() 
	{
		playSound(2);
		hideTokens();

		Animation animStep5 = AnimationUtils.loadAnimation(this, R.anim.help_up3);
		animStep5.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) 
			{
				token05Image.setVisibility(View.VISIBLE);
				helpImage.setBackgroundResource(R.drawable.help7);
			}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// The final step plays a different sound, flag 3, and starts no timer.
				playSound(3);

				helpImage.setBackgroundResource(R.drawable.help8);
				helpMessageImage.setBackgroundResource(R.drawable.help_msg4);
				
				token05Image.setVisibility(View.INVISIBLE);
				// The only place animating is cleared, which lets restart replay the guide again.
				animating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}
		});
		token05Image.startAnimation(animStep5);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The title must be removed before setContentView; the dim-behind flag at 0.5 darkens the
		// screen behind this dialog-style window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.5f;
		getWindow().setAttributes(lpWindow);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.guidedemo_activity);

		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);

		// At most five simultaneous streams, on the music stream.
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

		initViews();

		// Play each sound as soon as it has finished loading
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() 
		{
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,int status) 
			{
				// Plays at full volume and normal rate, on top of the play call made in playSound.
				soundPool.play(sampleId, 100, 100, 1, 0, 1f);
			}
		});

		// One second with 500 ms ticks; each tick sets the base help image, so every run starts
		// from it.
		startTimer = new CountDownTimer(1000, 500)
		{
			@Override
	        public void onTick(long millisUntilFinished)
			{
				helpImage.setBackgroundResource(R.drawable.help);
	        }
	 
	        @Override
	        public void onFinish() 
	        {
	        	animateStep1();
	        }
	     };

        // step1Timer to step4Timer only add a one-second pause between steps; their ticks do
        // nothing.
        step1Timer = new CountDownTimer(1000, 500)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
            }

            @Override
            public void onFinish()
            {
                animateStep2();
            }
        };

        step2Timer = new CountDownTimer(1000, 500)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
            }

            @Override
            public void onFinish()
            {
                animateStep3();
            }
        };

        step3Timer = new CountDownTimer(1000, 500)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
            }

            @Override
            public void onFinish()
            {
                animateStep4();
            }
        };

        step4Timer = new CountDownTimer(1000, 500)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
            }

            @Override
            public void onFinish()
            {
                animateStep5();
            }
        };

		// Set before the first start, so restart taps during the opening second only ding.
		animating = true;
		startTimer.start();
	}


    @Override
    protected void onDestroy()
    {
        // Cancelling the timers stops a pending onFinish from starting another step. Nulling them
        // makes the animation-end null checks skip starting any timer.
        super.onDestroy();
        soundPool.release();

        if (null != startTimer)
        {
            startTimer.cancel();
            startTimer = null;
        }

        if (null != step1Timer)
        {
            step1Timer.cancel();
            step1Timer = null;
        }

        if (null != step2Timer)
        {
            step2Timer.cancel();
            step2Timer = null;
        }

        if (null != step3Timer)
        {
            step3Timer.cancel();
            step3Timer = null;
        }

        if (null != step4Timer)
        {
            step4Timer.cancel();
            step4Timer = null;
        }
    }
}
