/*
 * Shows a dimmed result popup with the current score and the top five entries of the locally
 * stored ranking; its finish and restart buttons are disabled for the first 1.5 seconds. When the
 * stored mode value is 2, the popup uses the monthly list and title. In that mode a score above
 * the saved last-place point that also beats the device best is submitted, and the server ranking
 * is re-requested; rankCallback then stores the last entry's score as the new last-place point. In
 * other modes, a new-high-score flag only triggers a toast and the rate button.
 */
package com.zalrotro.korea.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotro.korea.network.ApiRequester;
import com.zalrotro.korea.network.AppUtils;
import com.zalrotro.korea.network.JsonApiTask;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.speedrelay.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ranking_Activity extends Activity {

	private Button meritButton;
	private ImageButton finishButton, restartButton;
	/**
	 * onCreate replaces this with the wrong_name string array before any check reads it.
	 */
	private String[] wrongNames = new String[4];
	
	// 서버 랭킹의 마지막 항목 점수를 라스트 포인트에 저장
	JsonApiTask.CallBack rankCallback = new JsonApiTask.CallBack() {
		@Override
		public void onResponse(String strJson) {
			// Only the final entry of an array with at least two entries is saved, and a one-entry
			// array leaves the stored point unchanged. For counts 900, 700 and 500, the last point
			// becomes 500.
			try {
				if(strJson==null) {
					Toast.makeText(getApplicationContext(), "Network error!", Toast.LENGTH_SHORT).show();
					return;
				}
				
				JSONObject rootObject = new JSONObject(strJson);
				String resultValue = rootObject.getString("result");

				if(resultValue.compareToIgnoreCase("ERROR")==0) {
					System.out.println("[TRACE], JsonApiTask.CallBack.onResponse2(strJson) : " + strJson);
					return;
				}
				
				JSONArray jsonArray = new JSONArray(resultValue);
				
				for(int i = 0; i < jsonArray.length(); ++i) {
					JSONObject entry = jsonArray.getJSONObject(i);
					String score = entry.getString("count");
					if (i != 0) {
						if (i == jsonArray.length()-1 ) {
							AppPrefs.setLastPoint(Integer.parseInt(score));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * The value under getUserNameCheck serves as the device best. Only a strictly higher score
	 * replaces it and returns true, so a tie triggers no submission.
	 */
	private boolean updateBestScore(int score) {
		boolean newRecord = false;
		if (score > AppPrefs.getUserNameCheck()) {
			AppPrefs.setUserNameCheck(score);
			newRecord = true;
		}
		return newRecord;
	}
	
	/**
	 * Does nothing offline. The identity is the trimmed nickname followed by the trimmed password,
	 * URL-encoded, with g=1 where the word screen uses g=4.
	 */
	private void loadRankingFromServer() {
		if(!AppUtils.isNetworkAvailable()) {
			return;
		}

		String name = AppPrefs.getNickName().trim() + String.valueOf(AppPrefs.getNamePassword()).trim();
		String param = "";
		
		try {
			param = "n=" + URLEncoder.encode(name, "UTF-8") + "&g=1&t=1";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		
		try {
			new JsonApiTask(rankCallback).execute("https://ranking.example:46436/api/v2/q-00r", param);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * If the lowercased nickname contains any wrongNames entry, the change-nickname toast is shown
	 * and nothing is sent. Otherwise an offline device returns without a toast, and an online one
	 * passes the identity and score to ApiRequester before the joined-record toast.
	 */
	@SuppressLint("DefaultLocale")
	public void submitRecord(String score) {
		String uName = AppPrefs.getNickName().toLowerCase();
		boolean bFound = false;
		int resId;
		
		for(String s : wrongNames) {
			if(uName.contains(s)) {
				bFound = true;
			}
		}
		
		if(bFound) {
			resId = R.string.changenickname;
		} else {
			if(!AppUtils.isNetworkAvailable()) {
				return;
			}
			// The same trimmed identity that loadRankingFromServer asks for.
			String name = AppPrefs.getNickName().trim() + String.valueOf(AppPrefs.getNamePassword()).trim();
			new ApiRequester(name, "1", score, 1);
			resId = R.string.joinrecord;
		}
		
		AppUtils.makeToast(getString(resId), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Matches one fixed name exactly, ignoring case. The toast is a side effect of the check, so
	 * each call that matches shows it again.
	 */
	public boolean isBannedNickname() {
		boolean bBanned = false;
		String strNickname = AppPrefs.getNickName().toLowerCase();
		
		if("marino".equals(strNickname)) {
			bBanned = true;
			AppUtils.makeToast(getString(R.string.changenickname), Toast.LENGTH_LONG).show();
		}
		
		return bBanned;
	}
	
	@Override
	public void onBackPressed() {
		// Back gives the same result as the finish button, canceled with relay_finish set to 0;
		// restart returns RESULT_OK with no extra.
		Intent intent = new Intent();
		intent.putExtra("relay_finish", 0);
		setResult(RESULT_CANCELED, intent);
		finish();
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	    params.dimAmount = 0.5f;
	    getWindow().setAttributes(params);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking_activity);
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
        
    	wrongNames = getResources().getStringArray(R.array.wrong_name);
    	
		TextView titleView = (TextView) this.findViewById(R.id.tv_score_title);
		TextView scoreView = (TextView) this.findViewById(R.id.tv_game_score);
		int currentScore = AppPrefs.getMyCurrentPoint();
		scoreView.setText(String.valueOf(currentScore));

		meritButton = (Button) this.findViewById(R.id.merit);
		finishButton = (ImageButton) this.findViewById(R.id.ib_finish);
		restartButton = (ImageButton) this.findViewById(R.id.ib_restart);
		
		meritButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
				try {
					startActivity(intent);
					meritButton.setVisibility(View.INVISIBLE);
					AppPrefs.setWordRateApp(true);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		
		String modeTitle = getString(R.string.myranking);
		// Mode value 2 selects the monthly title and monthly stored list; any other value uses the
		// general list.
		boolean bMonth = AppPrefs.getStartMan() == 2;
		
		if(bMonth) {
			modeTitle = getString(R.string.myweekranking);
		}

		String sTotalScore = bMonth ? AppPrefs.getMonthTotalScore() : AppPrefs.getTotalScore();
		
		titleView.setText(modeTitle);
		
		String[] items = sTotalScore.split("--");
		int count = 5;

		try {
			RelativeLayout[] rows = new RelativeLayout[count];
			TextView[] nameViews = new TextView[count];
			TextView[] scoreViews = new TextView[count];
			
			// Views are found by composed id names such as rl_ranking_2. Row i reads fields 2i and
			// 2i+1, so row 2 takes items[4] and items[5]. With fewer than five stored pairs the
			// indexing throws, and the empty catch ends the block, skipping the record checks
			// below.
			for(int i = 0; i < count; ++i) {
				String rowIdName = "rl_ranking_" + i;
				String nameIdName = "tv_ranking_name_" + i;
				String scoreIdName = "tv_ranking_score_" + i;
				int rowId = getResources().getIdentifier(rowIdName, "id", getPackageName());
				int nameId = getResources().getIdentifier(nameIdName, "id", getPackageName());
				int scoreId = getResources().getIdentifier(scoreIdName, "id", getPackageName());
				
				rows[i] = (RelativeLayout) findViewById(rowId);
				rows[i].setVisibility(View.VISIBLE);
				
				nameViews[i] = (TextView) findViewById(nameId);
				scoreViews[i] = (TextView) findViewById(scoreId);
				
				nameViews[i].setText(items[i * 2]);
				scoreViews[i].setText(items[i * 2 + 1]);
			}

			// 현재기기에서 최고기록을 갱신했는지를 말한다.
			boolean newMyRecord = AppPrefs.getNewHighScore();
			if(!isBannedNickname()) {
				// 주간 랭킹 모드
				if(AppPrefs.getStartMan() == 2) {
					// Only a score above the saved last-place point goes further. Submission also
					// needs a new device best, while the monthly best is raised on its own.
					if(currentScore > AppPrefs.getLastPoint()) {
						if(updateBestScore(currentScore)) {	// 기기에 최종기록을 갱신 및 저장
							// 이름, 비번, 새기록을 서버에 보낸 후 랭킹을 다시 받는다
							submitRecord(String.valueOf(currentScore).trim());
							loadRankingFromServer();
						}

						if(currentScore > AppPrefs.getMyMonthBestScore()) {
							AppPrefs.setMyMonthBestScore(currentScore);
							
						}
					}
					
				} else {
					if(newMyRecord) {
						AppUtils.makeToast(getString(R.string.mynewrecord), Toast.LENGTH_LONG).show();
						
						if(!AppPrefs.getWordRateApp()) {
							meritButton.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		} catch (Exception e) {}

		finishButton.setEnabled(false);
		restartButton.setEnabled(false);

		new CountDownTimer(1500, 500) {

			@Override
			public void onTick(long millisUntilFinished) {}

			@Override
			public void onFinish() {
				finishButton.setEnabled(true);
				restartButton.setEnabled(true);
			}
		}.start();

		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("relay_finish", 0);
				setResult(RESULT_CANCELED, intent);
				finish();
				overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
			}
		});

		restartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
			}
		});
	}
}
