/*
 * Builds the settings screen, where the user edits a nickname, cycles a background colour, a
 * balloon style, a word level and a language, and opens rules, help, store, invite and web pages.
 * Stored values come from AppPrefs when the screen opens, and each click writes its change
 * straight back to AppPrefs. onCreate must call initViews, which finds the views and fills them,
 * before it attaches the click handlers to those same fields. Nickname changes pass through
 * nameFilter while typing, then through checkNickname against a banned-word list before they are
 * saved. Cookie syncing is created in onCreate and paused and resumed with the activity.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotro.korea.ResourceIds;
import com.zalrotro.korea.network.AppUtils;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.speedrelay.R;

import java.util.Locale;
import java.util.regex.Pattern;

public class Settings_Activity extends Activity {
	private InputMethodManager inputMethodManager;
	private TextView langText, wordText, balloonText;
	private Button inviteButton, boardButton, userButton;
	private ImageButton ruleButton, helpButton, storeButton;
	private ImageButton balloonButton, langButton, wordButton;
	private EditText nicknameInput;
	RelativeLayout mainLayout;
	LinearLayout bottomLayout;
	/**
	 * langIndex and wordIndex are both loaded from and saved to the word-level preference. If
	 * langIndex is 7 when stored, the word row shows entry 7 % 3 = 1 after the next updateViews.
	 */
	private int langIndex, balloonIndex, wordIndex;
	int colorIndex; // 배경화면
	/**
	 * The ten-slot array is replaced by the resource array in initViews before it is first read.
	 */
	private String langNames[] = new String[10];
	/**
	 * Indexed by balloonIndex, which the balloon button keeps in 0..2.
	 */
	private String balloonNames[] = { "A", "B", "C" };
	private String levelNames[] = new String[3];
	/**
	 * Every handler except the store button and the background click returns early while this is
	 * true.
	 */
	private boolean locked = false;

	/**
	 * Returning "" rejects the whole insertion and returning null accepts it unchanged. A deletion
	 * has an empty source, which fails the pattern and returns "", so deleting still works.
	 */
	private InputFilter nameFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// The pattern must match every inserted character, so a paste with one disallowed
			// character is dropped entirely. Allowed input is ASCII letters and digits, Hangul
			// syllables and jamo, and the listed escaped characters.
			Pattern ps = Pattern.compile("^[a-zA-Z0-9가-힣ㄱ-ㅎㅏ-ㅣ\\u318D\\u119E\\u11A2\\u2022\\u2025a\\u00B7\\uFE55]+$");
			if (!ps.matcher(source).matches()) {
				return "";
			}
			// The length after the insert, the replaced range taken out, may be at most 12.
			if (dest.length() - (dend - dstart) + (end - start) > 12) {
				return "";
			}
			return null;
		}
	};

	/**
	 * Enter acts as the OK button on key down only; key up is consumed without acting.
	 */
	View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = false;
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_DOWN)
					nicknameOkListener.onClick(v);
				// Returning true for both actions keeps the EditText from handling Enter itself.
				handled = true;
			}
			return handled;
		}
	};

	View.OnClickListener nicknameOkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String inputName = nicknameInput.getText().toString();
			// Whitespace-only input is refused here, but a non-blank name is passed on untrimmed.
			if (inputName.trim().length() > 0) {
				checkNickname(inputName);
				InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(nicknameInput.getWindowToken(), 0);
			} else {
				AppUtils.makeToast(getString(R.string.prohibitname), Toast.LENGTH_SHORT).show();
			}
		}
	};

	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
			// This must follow finish() so the slide-out animation replaces the default exit
			// transition.
			overridePendingTransition(R.anim.normal_activity, R.anim.rightout_activity);

		}
	};

	private void initViews() {
		// The modulo keeps a stored index in range if the background list shrinks.
		// colorIds uses the same index, so it needs at least as many entries.
		colorIndex = AppPrefs.getStartColor() % ResourceIds.buttonIds.length; // 메인
		mainLayout = (RelativeLayout) findViewById(R.id.setting_main);
		mainLayout.setBackgroundResource(ResourceIds.buttonIds[colorIndex]);
		bottomLayout = (LinearLayout) findViewById(R.id.bt_bottom);
		bottomLayout.setBackgroundResource(ResourceIds.colorIds[colorIndex]);

		ruleButton = (ImageButton) findViewById(R.id.img_rule);
		balloonText = (TextView) findViewById(R.id.main_ballon);
		balloonButton = (ImageButton) findViewById(R.id.img_ballon);
		helpButton = (ImageButton) findViewById(R.id.img_help);
		wordText = (TextView) findViewById(R.id.main_word);
		wordButton = (ImageButton) findViewById(R.id.img_word);
		langText = (TextView) findViewById(R.id.main_time);
		langButton = (ImageButton) findViewById(R.id.img_time);
		storeButton = (ImageButton) findViewById(R.id.img_back);

		nicknameInput = (EditText) findViewById(R.id.et_settings_input_nickname);

		ImageButton setting_nickname_ok = (ImageButton) findViewById(R.id.ib_settings_nickname_ok);
		
		// This must be loaded before updateViews, which indexes it with wordIndex.
		levelNames = getResources().getStringArray(R.array.game_level);
		// The language button cycles 0..9, so explain_lang needs at least ten entries. The stored
		// language index is used without bounds.
		langNames = getResources().getStringArray(R.array.explain_lang);

		langIndex = AppPrefs.getWordLevel();
		langText.setText(langNames[langIndex]);

		ImageButton setting_title_exit = (ImageButton) findViewById(R.id.g_ib_title_exit);

		nicknameInput.setText(AppPrefs.getNickName());
		nicknameInput.setPrivateImeOptions("defaultInputmode=english;");
		nicknameInput.setFilters(new InputFilter[] { nameFilter });// keyboard filter 추가

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		focusAndShowKeyboard(nicknameInput);

		// 키보드에서 엔터키 리스너
		nicknameInput.setOnKeyListener(enterKeyListener);
		// 닉네임 확인 onclick 리스너
		setting_nickname_ok.setOnClickListener(nicknameOkListener);
		setting_title_exit.setOnClickListener(backClickListener);

		// This runs after nicknameInput, wordText, balloonText and levelNames are set, since it
		// reads all of them.
		updateViews();

		// These buttons are only looked up here, and onCreate attaches their listeners after
		// initViews returns.
		inviteButton = (Button) findViewById(R.id.bt_invite);
		boardButton = (Button) findViewById(R.id.bt_board);
		boardButton.setText(getString(R.string.board));
		userButton = (Button) findViewById(R.id.bt_user);
	}

	private void focusAndShowKeyboard(final View view) {
		view.requestFocus();
		// The posted task runs on the UI thread after at least 30 ms, so it runs after onCreate
		// has returned, not during it.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				inputMethodManager.showSoftInput(view, 0);
				// Force the keyboard if the plain request did not open it
				if (!inputMethodManager.isActive(nicknameInput)) {
					inputMethodManager.showSoftInput(nicknameInput, InputMethodManager.SHOW_FORCED);
				}
			}
		}, 30);
	}

	private void checkNickname(String inputName) {
		int index = 0;
		boolean banned = false;
		// Exclusion
		String exclusion[] = getResources().getStringArray(R.array.wrong_name);
		// Comparing in lower case means a change of letter case alone counts as the same name, and
		// the method returns with no toast and no save.
		String beforeName = AppPrefs.getNickName().toLowerCase();
		String lowerName = inputName.toLowerCase();

		if (beforeName.equals(lowerName))
			return;

		for (index = 0; index < exclusion.length; index++) {
			// Only the input is lower-cased, so a list entry with capitals never matches. The
			// first entry found inside the name stops the loop, and an empty list never bans.
			banned = lowerName.contains(exclusion[index]);
			if (banned) {
				break;
			}
		}

		Toast toast;

		if (!banned) {
			AppPrefs.setNickName(inputName);
			// The word nickname is the name plus a fixed suffix, so "Kim" is stored as "Kim12345".
			AppPrefs.setWordNickName(inputName + "12345");
			toast = AppUtils.makeToast(getString(R.string.changegrade), Toast.LENGTH_LONG);
		} else {
			// A banned name leaves both stored nicknames unchanged and replaces the field text.
			nicknameInput.setText("0");
			toast = AppUtils.makeToast(getString(R.string.prohibitname), Toast.LENGTH_SHORT);
		}
		toast.show();
	}

	private void updateViews() {
		nicknameInput.setText(AppPrefs.getNickName());
		// Moves the cursor to the end of the reloaded name.
		nicknameInput.setSelection(nicknameInput.length());

		balloonIndex = AppPrefs.getRelayBalloon();
		wordIndex = AppPrefs.getWordLevel();
		// The word-level preference can hold up to 9 from the language button, so it is folded
		// into 0..2 here. For example, 5 becomes 2.
		wordIndex %= 3;

		wordText.setText(levelNames[wordIndex]);
		// The stored balloon index is used without bounds, so it must be 0..2.
		balloonText.setText(balloonNames[balloonIndex]);
	}

	@Override
	public void onBackPressed() {
		finish();
		// This sets the same slide-out animation as the title exit button.
		overridePendingTransition(R.anim.normal_activity, R.anim.rightout_activity);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the inflated layout
		// uses it.
		setTheme(R.style.Theme_MainA);

		super.onCreate(savedInstanceState);
		// onPause and onResume call CookieSyncManager.getInstance, which needs this instance to
		// exist first.
		CookieSyncManager.createInstance(this);
		setContentView(R.layout.settings_activity);

		// initViews needs the layout from setContentView to find its views, and every listener
		// below uses a field that it sets.
		initViews();

		mainLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cycles the background with wrap-around. With four backgrounds, index 3 goes back
				// to 0, and the same index picks the bottom bar colour.
				colorIndex = (colorIndex + 1) % ResourceIds.buttonIds.length;
				mainLayout.setBackgroundResource(ResourceIds.buttonIds[colorIndex]);
				bottomLayout.setBackgroundResource(ResourceIds.colorIds[colorIndex]);
				AppPrefs.setStartColor(colorIndex);
			}
		});
		ruleButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if (locked)
					return;
				Intent intent = new Intent(Settings_Activity.this, Select_Rule_Activity.class);
				startActivity(intent);
			}
		});
		balloonButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if (locked)
					return;
				balloonIndex = ((balloonIndex + 1) % 3);
				balloonText.setText(balloonNames[balloonIndex]);
				AppPrefs.setRelayBalloon(balloonIndex);
			}
		});
		helpButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if (locked)
					return;
				// When offline, help shows a toast and returns before building the intent.
				boolean chkNet = AppUtils.isNetworkAvailable();
				String internet_off_msg = getResources().getString(R.string.internet_off);
				if (!chkNet) {
					AppUtils.makeToast(internet_off_msg, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cafe.example/board/17"));
				startActivity(intent);
			}
		});
		wordButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if (locked)
					return;
				wordIndex = ((wordIndex + 1) % 3);
				wordText.setText(levelNames[wordIndex]);
				AppPrefs.setWordLevel(wordIndex);
			}
		});
		langButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if (locked)
					return;
				// Cycles 0..9 and saves to the same preference as the word button.
				langIndex = ((langIndex + 1) % 10);
				langText.setText(langNames[langIndex]);
				AppPrefs.setWordLevel(langIndex);
			}
		});
		storeButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalrotro.korea.phone.total.ia")));
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zalrotro.korea.phone.total.ia")));
				}
			}
		});
		
		inviteButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View view) {
				if(locked) return;
				boolean chkNet = AppUtils.isNetworkAvailable();
				if (!chkNet) {
					String internet_off_msg = getResources().getString(R.string.network_off);
					AppUtils.makeToast(internet_off_msg, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent share;
				boolean installed = true, korea = false;
				try {
					getPackageManager().getPackageInfo("com.kakao.talk", PackageManager.GET_ACTIVITIES);
				} catch (PackageManager.NameNotFoundException e) {
					installed = false;
				}
				// This matches only the exact Korean language and Korea region locale, not other
				// Korean locales.
				if (Locale.getDefault().equals(Locale.KOREA)) {
					korea = true;
				}
				try {
					// The share goes straight to the checked messaging package only when that
					// package is installed and the locale matches, and otherwise the system share
					// chooser lists any text handler.
					if (korea && installed) {
						String msg = getResources().getString(R.string.invite_msg);
						String link = "https://play.google.com/store/apps/details?id=" + getPackageName();
						share = new Intent(android.content.Intent.ACTION_SEND);
						share.setPackage("com.kakao.talk");
						share.putExtra(Intent.EXTRA_SUBJECT, msg);
						share.putExtra(Intent.EXTRA_TEXT, link);
						share.setType("text/plain");
						startActivity(Intent.createChooser(share, "Invite"));
					} else {
						String msg = getResources().getString(R.string.invite_msg);
						String link = "https://play.google.com/store/apps/details?id=" + getPackageName();
						share = new Intent(android.content.Intent.ACTION_SEND);
						share.addCategory(Intent.CATEGORY_DEFAULT);
						share.putExtra(Intent.EXTRA_SUBJECT, msg);
						share.putExtra(Intent.EXTRA_TEXT, link);
						share.setType("text/plain");
						startActivity(Intent.createChooser(share, "Invite"));
					}
				} catch (Exception e) {
					String retry_msg = getResources().getString(R.string.retry_msg);
					AppUtils.makeToast(retry_msg, Toast.LENGTH_SHORT).show();
				}
			}
		});
		boardButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View view) {
				if(locked) return;
				boolean chkNet = AppUtils.isNetworkAvailable();
				// Unlike help and invite, the board and user buttons do nothing and show no toast
				// when offline.
				if (!chkNet) {
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cafe.example/board"));
				startActivity(intent);
			}
		});
		userButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View view) {
				if(locked) return;
				boolean chkNet = AppUtils.isNetworkAvailable();
				if (!chkNet) {
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cafe.example/relay/456"));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This is paired with startSync in onResume, so syncing runs only while the activity is in
		// the foreground.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}
}
