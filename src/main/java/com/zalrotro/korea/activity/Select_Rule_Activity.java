/*
 * Lets the player toggle six game rules in a dimmed list and saves the choice as a digit string in
 * AppPrefs. loadRules parses the first six characters of the stored string into ruleStates and
 * builds one RuleItem per rule from the gamerule_list names. Each tap flips one state and rebuilds
 * the items from ruleStates, which the saved string is taken from. OK writes the six states
 * followed by "00" and closes.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.speedrelay.R;

import java.util.ArrayList;

public class Select_Rule_Activity extends Activity {

	/**
	 * Reads directly from the list passed in, so the activity clears and refills items and then
	 * calls notifyDataSetChanged.
	 */
	public static class RuleAdapter extends ArrayAdapter {
		private int layoutRes;
		private ArrayList<RuleItem> items;
		private LayoutInflater inflater;

		RuleAdapter(Context context, int textViewResourceId, ArrayList<RuleItem> objects) {
			super(context, textViewResourceId, objects);

			layoutRes = textViewResourceId;
			items = objects;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int indexOfItem(RuleItem item) {
			return items.lastIndexOf(item);
		}

		public RuleItem getItemAt(int location) {
			return items.get(location);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return getItemAt(position);
		}

		public int getPosition(Object item) {
			return indexOfItem((RuleItem) item);
		}

		/**
		 * Both the text and the check mark are set on every call, so a recycled row shows only
		 * this item's state.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			if(view==null) {
				view = inflater.inflate(layoutRes, null);
			}

			RuleItem it = getItemAt(position);

			if(it != null) {
				TextView name = (TextView) view.findViewById(R.id.rule);
				CheckBox check = (CheckBox) view.findViewById(R.id.rule_check);

				name.setText(it.getName());
				check.setChecked(it.isChecked());
			}

			return view;
		}
	}

	public static class RuleItem {
		private String name;
		private boolean checked;

		RuleItem(String name, boolean checked) {
			this.name = name;
			this.checked = checked;
		}

		boolean isChecked() {
			return checked;
		}

		public String getName() {
			return name;
		}
	}

	private ListView ruleList;
	private String[] ruleNames = new String[6];
	private int[] ruleStates = new int[6];
	private int ruleCount = 6;
	private RuleAdapter adapter;
	private ArrayList<RuleItem> items;

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
			// Only a stored 1 counts as on: a 1 becomes 0, and any other value, such as 0 or 2,
			// becomes 1. The clicked checkbox updates at once, and the item list is then rebuilt
			// from ruleStates so later redraws agree.
			int state = ruleStates[index];
			CheckBox check = (CheckBox) itemView.findViewById(R.id.rule_check);
			
			if(state == 1) {
				check.setChecked(false);
				ruleStates[index] = 0;
			} else {
				check.setChecked(true);
				ruleStates[index] = 1;
			}
			
			ruleList = null;
			items.clear();
			
			for(int i = 0; i < ruleCount; ++i) {
				items.add(new RuleItem(ruleNames[i], ruleStates[i]==1));
			}
			
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Parsing stops at the first missing or non-digit character, keeps the states already parsed
	 * and forces rule 0 on. A stored "10" fails at the third character, leaving rule 0 on and the
	 * rest 0.
	 */
	private void loadRules() {
		String gameRule = AppPrefs.getGameRule();

		try {
			for (int i = 0; i < ruleCount; ++i) {
				String oneRule = gameRule.substring(i, i + 1);
				ruleStates[i] = Integer.parseInt(oneRule);
			}

		} catch (Exception e) {
			e.printStackTrace();
			ruleStates[0] = 1;
		}
		
		// gamerule_list must hold at least ruleCount names.
		ruleNames = getResources().getStringArray(R.array.gamerule_list);
		
		for(int i = 0; i < ruleCount; ++i) {
			items.add(new RuleItem(ruleNames[i], (ruleStates[i]==1)));
		}
		
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
		setContentView(R.layout.select_rule_activity);
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);

    	ruleList = (ListView) this.findViewById(R.id.lv_dicionary);
    	items = new ArrayList<RuleItem>();
    	adapter = new RuleAdapter(getApplicationContext(), R.layout.select_rule_item, items);

    	ruleList.setAdapter(adapter);
    	ruleList.setOnItemClickListener(itemClickListener);
    	loadRules();

    	ImageButton okButton = (ImageButton) this.findViewById(R.id.ib_ok);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				// Six states plus two fixed zeros give eight digits, so states 1,0,1,0,0,0 are
				// saved as "10100000".
				String gameRule = "";
				for(int i = 0; i < ruleCount; ++i) {
					 gameRule += String.valueOf(ruleStates[i]).trim();
				}
				gameRule += "00";	// 맨 뒤 두 자리는 기본값

				AppPrefs.setGameRule(gameRule);
				finish();
				overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
