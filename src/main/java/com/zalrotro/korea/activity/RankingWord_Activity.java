/*
 * Shows a dimmed popup with the player's current score above a word-mode ranking list, with OK and
 * cancel buttons that stay disabled for the first second. onCreate fills the header and calls
 * loadRanking. Online, loadRanking sends a request whose JSON reply reaches apiCallback; offline,
 * it parses the "--"-joined pairs stored in AppPrefs. Both paths call resetList first, which
 * replaces the ListView reference, the words list and the adapter, and only then add WordItem rows
 * and notify the adapter, so rows must never be added before the reset. The adapter highlights the
 * row matching the saved nickname and formats each score with grouping separators.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotro.korea.network.AppUtils;
import com.zalrotro.korea.network.JsonApiTask;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.speedrelay.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog-style screen listing the word-mode ranking. Rows come from the server when online,
 * otherwise from the "--"-joined list stored in AppPrefs.getWordTotalScore().
 */
public class RankingWord_Activity extends Activity {

	/**
	 * One ranking row. rank is the zero-based position in the source list, and week is text shown
	 * only for ranks of 200 or more; every caller here passes an empty string for it.
	 */
	private static class WordItem {
		private int rank;
		private String name;
		private String count;
		private String week;

		private WordItem(int rank, String name, String count, String week) {
			this.rank = rank;
			this.name = name;
			this.count = count;
			this.week = week;
		}

		private int getRank() {
			return rank;
		}

		private String getName() {
			return name;
		}

		private String getCount() {
			return count;
		}

		private String getWeek() {
			return week;
		}
	}

	/**
	 * Reads straight from the list it is given, so callers change words and then call
	 * notifyDataSetChanged.
	 */
	private class RankingWordAdapter extends ArrayAdapter {
		private int layoutRes;
		private ArrayList<WordItem> items;
		private LayoutInflater inflater;

		private RankingWordAdapter(Context context, int textViewResourceId, ArrayList<WordItem> objects) {
			super(context, textViewResourceId, objects);

			layoutRes = textViewResourceId;
			items = objects;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * WordItem does not override equals, so lastIndexOf matches by identity and finds the
		 * exact instance.
		 */
		public int indexOfItem(WordItem item) {
			return items.lastIndexOf(item);
		}

		public WordItem getItemAt(int location) {
			return items.get(location);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return getItemAt(position);
		}

		public int getPosition(Object item) {
			return indexOfItem((WordItem) item);
		}

		/**
		 * Reuses a recycled row view when one is passed in. All three rank widgets are hidden
		 * first, so a recycled row never keeps the marker of the row it last showed.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			if(view==null) {
				view = inflater.inflate(layoutRes, null);
			}

			WordItem item = getItemAt(position);

			if(item != null) {
				Button rankButton = (Button) view.findViewById(R.id.extraimage);
				ImageView bar = (ImageView)view.findViewById(R.id.back_color);
				ImageView comimage = (ImageView) view.findViewById(R.id.comimage);
				TextView weekView = (TextView) view.findViewById(R.id.week_item);
				TextView nameView = (TextView) view.findViewById(R.id.name_item);
				TextView scoreView = (TextView) view.findViewById(R.id.score_item);

				rankButton.setVisibility(View.INVISIBLE);
				comimage.setVisibility(View.INVISIBLE);
				weekView.setVisibility(View.INVISIBLE);

				int rank = item.getRank();

				// There are three bands by zero-based rank. Ranks 0 to 8 use the matching icon
				// from rankIcons, ranks 9 to 199 show a button with the one-based place (rank 9
				// shows "10"), and 200 or above show the week text.
				if(rank < 200) {
					if(rank < 9) {
						comimage.setVisibility(View.VISIBLE);
						comimage.setBackgroundResource(rankIcons[rank]);
					} else {
						rankButton.setVisibility(View.VISIBLE);
						rankButton.setText(String.valueOf(rank + 1));
					}
				} else {
					weekView.setVisibility(View.VISIBLE);
					weekView.setText(item.getWeek());
				}

				// The player's own row is found by comparing names, ignoring case, with the
				// nickname read in onCreate.
				if (nickname.equalsIgnoreCase(item.getName())) {
					bar.setBackgroundResource(R.drawable.n_img_common_blue04);
				} else {
					bar.setBackgroundResource(R.drawable.null_button);
				}

				nameView.setText(item.getName());

				// In the default locale a count of "12345" appears as "12,345". A count that is
				// not an integer leaves the cell blank rather than failing the row.
				DecimalFormat myFormatter = new DecimalFormat("###,###");

				try {
					scoreView.setText(myFormatter.format(Integer.parseInt(item.getCount())));
				} catch(Exception e) {
					scoreView.setText("");
					e.printStackTrace();
				}
			}

			return view;
		}
	}

	/**
	 * A null string means the request failed. resetList runs before any check, so a null or
	 * "ERROR" reply leaves an empty list on screen.
	 */
	JsonApiTask.CallBack apiCallback = new JsonApiTask.CallBack() {
		@Override
		public void onResponse(String strJson) {
			resetList();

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

				// The "result" field carries the ranking as a JSON array string, which is parsed a
				// second time here.
				JSONArray jsonArray = new JSONArray(resultValue);
				String strRet = "";
				for(int i = 0; i < jsonArray.length(); ++i) {
					JSONObject entry = jsonArray.getJSONObject(i);
					String name = URLDecoder.decode(entry.getString("name"), "UTF-8");
					// Names longer than five characters lose their last five; a nine-character
					// name keeps its first four, while shorter names are shown whole.
					if(name.length() > 5) {
						name = name.substring(0, name.length() - 5);
					}
					String score = entry.getString("count");
					words.add(new WordItem(i, name, score, ""));

					if (i < jsonArray.length() - 1) {
						strRet = strRet + name + "--" + score + "--";
					} else {
						strRet = strRet + name + "--" + score;
					}
				}

				adapter.notifyDataSetChanged();
			} catch (JSONException | UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	};

	RankingWordAdapter adapter;
    TextView scoreTitle;
	Button meritButton;
	String nickname;
	ListView wordListView;
	int[] rankIcons = {R.drawable.img_popup_rank_icn01,
			R.drawable.img_popup_rank_icn02,
			R.drawable.img_popup_rank_icn03,
			R.drawable.img_popup_rank_icn04,
			R.drawable.img_popup_rank_icn05,
			R.drawable.img_popup_rank_icn06,
			R.drawable.img_popup_rank_icn07,
			R.drawable.img_popup_rank_icn08,
			R.drawable.img_popup_rank_icn09,
			R.drawable.img_popup_rank_icn10};
	ArrayList<WordItem> words;
	ImageButton okButton, cancelButton;

	/**
	 * Drops the old choices, adapter and list, then finds the ListView again and attaches a new
	 * adapter bound to a new words list. Any reference to the old words list no longer reaches the
	 * screen.
	 */
	private void resetList() {
		if(wordListView!=null) {
			wordListView.clearChoices();
			wordListView = null;
		}
		if(adapter!=null) {
			adapter.clear();
			adapter = null;
		}
		if(words!=null) {
			words.clear();
			words = null;
		}

		wordListView = (ListView) this.findViewById(R.id.lv_word);
		words = new ArrayList<WordItem>();
		adapter = new RankingWordAdapter(getApplicationContext(), R.layout.wordranking_list, words);

		wordListView.setAdapter(adapter);
	}

	private void loadRanking() {
		String name = AppPrefs.getWordNickName();

		if(AppUtils.isNetworkAvailable()) {
			String param = "";
			try {
				// The word nickname is URL-encoded with g=4, and the reply arrives later in
				// apiCallback. If encoding fails, nothing is requested and the list keeps what it
				// showed.
				param = "n=" + URLEncoder.encode(name, "UTF-8") + "&g=4&t=1";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}

			try {
				new JsonApiTask(apiCallback).execute("https://ranking.example:46436/api/v2/q-00r", param);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// "a--10--b--20" gives two rows. An odd trailing field is dropped by the halving, and
			// an empty stored string yields no rows.
			String[] items = AppPrefs.getWordTotalScore().split("--");
			int count = items.length / 2;

			resetList();

			for(int i = 0; i < count; ++i) {
				words.add(new WordItem(i, items[i * 2], items[i * 2 + 1], ""));
			}

			adapter.notifyDataSetChanged();

			AppUtils.makeToast(getResources().getString(R.string.internet_off), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView. The dim flag with amount
		// 0.5 darkens the screen behind the popup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	    params.dimAmount = 0.5f;
	    getWindow().setAttributes(params);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rankingword_activity);
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);

		nickname = AppPrefs.getNickName();

		scoreTitle = (TextView) this.findViewById(R.id.tv_score_title);
		okButton = (ImageButton) this.findViewById(R.id.ib_ok);
		cancelButton = (ImageButton) this.findViewById(R.id.ib_cancel);
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);

		meritButton = (Button) this.findViewById(R.id.merit);
		TextView scoreView = (TextView) this.findViewById(R.id.tv_game_score);
		int currentScore = AppPrefs.getMyCurrentPoint();
		DecimalFormat myFormatter = new DecimalFormat("###,###");

		try {
			scoreView.setText(" " + myFormatter.format(currentScore));
			int bestScore = AppPrefs.getBestWordScore();
			// The rate button appears only when the score exceeds 500 and at least equals the best
			// word score, and only if the player has not rated yet. A formatting failure falls
			// back to the raw number and skips this check.
			if(currentScore > 500 && currentScore >= bestScore) {
				if(!AppPrefs.getWordRateApp())
					meritButton.setVisibility(View.VISIBLE);
			}
		} catch(Exception e) {
			scoreView.setText(" " + currentScore);
			e.printStackTrace();
		}

		loadRanking();

		// OK and cancel stay disabled for one second after opening, so neither can close the popup
		// during that time; the ticks do nothing.
		new CountDownTimer(1000, 500) {

			@Override
			public void onTick(long millisUntilFinished) {}

			@Override
			public void onFinish() {
				okButton.setEnabled(true);
				cancelButton.setEnabled(true);
			}
		}.start();

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
			}
		});
		meritButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(AppUtils.isNetworkAvailable()) {
					// Opens this app's store details page. The rated flag is saved and the button
					// hidden only after the page starts, so a device that cannot handle the link
					// keeps offering it.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
					try {
						startActivity(intent);
						meritButton.setVisibility(View.INVISIBLE);
						AppPrefs.setWordRateApp(true);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					AppUtils.makeToast(getResources().getString(R.string.internet_off), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
