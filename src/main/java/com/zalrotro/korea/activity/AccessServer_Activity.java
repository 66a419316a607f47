/*
 * Shows a dimmed pop-up with three ranking tabs over one ListView and a banner ad. onCreate starts
 * two JSON requests (fetchRankings) and one plain text request (fetchTotalRanking). Their
 * callbacks store the results in defaultRankingData, rankingCache and savedScores, each a string
 * of records joined by "--". Each tab click, the 500 ms timer and a late ranking reply call
 * showRanking, which rebuilds the list through resetRankingList and fills it by parsing one of
 * those strings. Tabs 1 and 2 read name--score pairs and tab 3 reads tag--name--score triples,
 * while RankingAdapter draws each RankingItem with an icon, a rank number or a tag chosen from its
 * rank.
 */
package com.zalrotro.korea.activity;

import android.app.Activity;
import android.content.Context;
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

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.zalrotro.korea.network.AppUtils;
import com.zalrotro.korea.network.HttpGetTask;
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

public class AccessServer_Activity extends Activity {


    /**
     * Draws RankingItem rows for the ListView. It holds the same list object that showRanking
     * fills, so adding to rankingItems and then calling notifyDataSetChanged is what updates the
     * rows.
     */
    private class RankingAdapter extends ArrayAdapter {
        private int layoutResId = 0;
        private ArrayList<RankingItem> items = null;
        private LayoutInflater inflater = null;


        private RankingAdapter(Context context, int textViewResourceId, ArrayList<RankingItem> objects) {
            super(context, textViewResourceId, objects);
            layoutResId = textViewResourceId;
            items = objects;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Uses lastIndexOf on the backing list. RankingItem does not override equals, so a match
         * means the same object, not an item with equal fields.
         */
        public int indexOfItem(RankingItem item) {
            return items.lastIndexOf(item);
        }

        public RankingItem getRankingItem(int position) {
            return items.get(position);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int index) {
            return getRankingItem(index);
        }

        public int getPosition(Object item) {
            return indexOfItem((RankingItem) item);
        }

        /**
         * Reuses convertView when the ListView offers one and inflates the row layout otherwise.
         * The rank cell has three widgets that share one spot. All three are hidden first because
         * a reused row may still show the widget set for an earlier item, and then exactly one is
         * made visible.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(layoutResId, null);
            }

            RankingItem item = getRankingItem(position);
            if (item != null) {
                Button rank_text = (Button) convertView.findViewById(R.id.extraimage);
                ImageView rank_icon = (ImageView) convertView.findViewById(R.id.comimage);
                TextView text_week = (TextView) convertView.findViewById(R.id.week_item);
                TextView text_name = (TextView) convertView.findViewById(R.id.name_item);
                TextView text_score = (TextView) convertView.findViewById(R.id.score_item);

                rank_text.setVisibility(View.INVISIBLE);
                rank_icon.setVisibility(View.INVISIBLE);
                text_week.setVisibility(View.INVISIBLE);


                // Ranks below 200 come from tabs 1 and 2 and hold the zero-based index into their
                // data. Ranks of 200 and above come from tab 3, which shows the tag instead. Index
                // 0 to 8 picks rankIconIds[rank], and index 9 to 199 shows rank + 1 on the button,
                // so index 12 shows 13.
                int rankno = item.getRank();
                if (rankno < 200) {
                    if (rankno < 9) {
                        rank_icon.setVisibility(View.VISIBLE);
                        rank_icon.setBackgroundResource(rankIconIds[rankno]);
                    } else {
                        rank_text.setVisibility(View.VISIBLE);
                        rank_text.setText(String.valueOf(rankno + 1));
                    }
                } else {
                    text_week.setVisibility(View.VISIBLE);
                    text_week.setText(item.getTag());
                }

                text_name.setText(item.getName());

                // Groups digits in threes with the locale's grouping sign, so score "1234567"
                // shows as 1,234,567 where that sign is a comma.
                final DecimalFormat numFormat = new DecimalFormat("###,###");

                // A score that is not an int (empty, text, or beyond int range) blanks the cell.
                try {
                    text_score.setText(numFormat.format(Integer.parseInt(item.getScore())));
                } catch (Exception e) {
                    text_score.setText("");

                    e.printStackTrace();
                }

            }
            return convertView;
        }

    }

    /**
     * Holds one row's data as given to showRanking. The score stays a string and is only parsed
     * when the row is drawn.
     */
    private static class RankingItem {
        private int rank = 0;
        private String name = null;
        private String score = null;
        private String tag = null;


        private RankingItem(int rank, String name, String score, String tag) {
            this.rank = rank;
            this.name = name;
            this.score = score;
            this.tag = tag;
        }


        private int getRank() {
            return this.rank;
        }


        private String getName() {
            return this.name;
        }


        private String getScore() {
            return this.score;
        }


        private String getTag() {
            return this.tag;
        }

    }

    //***********************************
    //        main variables
    //***********************************

    private AdView adView;

    /**
     * The tab buttons mark the current tab with their selected state. rankingCallback checks
     * rankingTab2 to decide whether to redraw.
     */
    private Button rankingTab1 = null;
    private Button rankingTab2 = null;
    private Button rankingTab3 = null;

    /**
     * resetRankingList replaces all three on every showRanking call, so a reference held from
     * before that call no longer drives the list.
     */
    private ListView rankingListView = null;
    private RankingAdapter rankingAdapter = null;
    private ArrayList<RankingItem> rankingItems = null;

    /**
     * Tab 1 data as name--score pairs. This text is shown until defaultRankingCallback replaces it
     * with server data.
     */
    private String defaultRankingData = "EAGLE--1000--MARINO--800--LION--600--TIGER--400--BEAR--200";
    /**
     * Tab 3 data as tag--name--score triples. It is read from preferences when the activity is
     * built and replaced by scoreCallback.
     */
    private String savedScores = AppPrefs.getTotalMonthScore();
    /**
     * Tab 2 data. It starts as the four-character text "null", which is too short for showRanking
     * mode 1 (more than 10 characters needed) and for the skip check in fetchRankings, so tab 2
     * stays empty until rankingCallback fills it.
     */
    private String rankingCache = "null";


    //***********************************
    //        main Initilization
    //***********************************
    int[] rankIconIds = {R.drawable.img_popup_rank_icn01,
            R.drawable.img_popup_rank_icn02,
            R.drawable.img_popup_rank_icn03,
            R.drawable.img_popup_rank_icn04,
            R.drawable.img_popup_rank_icn05,
            R.drawable.img_popup_rank_icn06,
            R.drawable.img_popup_rank_icn07,
            R.drawable.img_popup_rank_icn08,
            R.drawable.img_popup_rank_icn09,
            R.drawable.img_popup_rank_icn10
    };

    /**
     * Deselects all three tabs, then selects the clicked one and shows its data: tab 1 with mode 0
     * from defaultRankingData, tab 2 with mode 1 from rankingCache, and tab 3 with mode 2 from
     * savedScores. An unknown id leaves no tab selected.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            rankingTab1.setSelected(false);
            rankingTab2.setSelected(false);
            rankingTab3.setSelected(false);

            switch (view.getId()) {
                case R.id.bt_ranking1:
                    rankingTab1.setSelected(true);
                    showRanking(0, defaultRankingData);
                    break;
                case R.id.bt_ranking2:
                    rankingTab2.setSelected(true);
                    showRanking(1, rankingCache);
                    break;
                case R.id.bt_ranking3:
                    rankingTab3.setSelected(true);
                    showRanking(2, savedScores);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * A null or empty result (a failed fetch or a non-200 reply) keeps the previous scores. Any
     * other result replaces both the in-memory and the stored value.
     */
    HttpGetTask.ResultListener scoreCallback = new HttpGetTask.ResultListener() {
        @Override
        public void onResult(String result) {
            if (result != null && result.length() > 0) {
                savedScores = result;
                AppPrefs.setTotalMonthScore(savedScores);
            }
        }
    };

    /**
     * Fills rankingCache and redraws tab 2 when it is the selected tab; a failed request leaves the
     * shown list as it is.
     */
    JsonApiTask.CallBack rankingCallback = new JsonApiTask.CallBack() {
        @Override
        public void onResponse(String strJson) {
            try {
                if (strJson == null) {
                    Toast.makeText(getApplicationContext(), "Network error!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The reply is an object whose "result" string is either ERROR, in any letter
                // case, or the text of a JSON array of entries with "name" and "count". A missing
                // key or malformed text throws JSONException, which is caught below and leaves
                // rankingCache unchanged.
                JSONObject jsonRootObject = new JSONObject(strJson);
                String result = jsonRootObject.getString("result");
                if (result.compareToIgnoreCase("ERROR") == 0) {
                    System.out.println("[TRACE], JsonApiTask.CallBack.onResponse2(strJson) : " + strJson);
                    return;
                }

                StringBuilder sbRanking = new StringBuilder();
                JSONArray jsonArray = new JSONArray(result);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject entry = jsonArray.getJSONObject(i);

                    // Names arrive URL-encoded. After decoding, a name longer than five characters
                    // loses its last five, so a 9-character name keeps its first 4, while a name
                    // of five or fewer characters is kept whole.
                    String name = URLDecoder.decode(entry.getString("name"), "UTF-8");
                    if (name.length() > 5)
                        name = name.substring(0, name.length() - 5);

                    String count = entry.getString("count");

                    // Every entry but the last is appended as name--count--, so entries A 900, B
                    // 500 and C 100 give "A--900--B--500--". The trailing separator adds no extra
                    // part when showRanking splits the text.
                    if (i < jsonArray.length() - 1) {
                        sbRanking.append(name);
                        sbRanking.append("--");
                        sbRanking.append(count);
                        sbRanking.append("--");
                    }
                }

                rankingCache = sbRanking.toString();
                // Redraws only when tab 2 is showing, so a late reply does not replace the list of
                // another tab.
                if (rankingTab2.isSelected())
                    showRanking(1, rankingCache);

            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Replaces defaultRankingData, the tab 1 text, from the same kind of reply that
     * rankingCallback gets. It does not redraw, so the new data shows at the next tab 1 click.
     */
    JsonApiTask.CallBack defaultRankingCallback = new JsonApiTask.CallBack() {
        @Override
        public void onResponse(String strJson) {
            try {
                if (strJson == null) {
                    Toast.makeText(getApplicationContext(), "Network error!", Toast.LENGTH_SHORT).show();
                    return;
                }

                JSONObject jsonRootObject = new JSONObject(strJson);
                String result = jsonRootObject.getString("result");
                if (result.compareToIgnoreCase("ERROR") == 0) {
                    System.out.println("[TRACE], JsonApiTask.CallBack.onResponse2(strJson) : " + strJson);
                    return;
                }

                String saveData = "";
                JSONArray jsonArray = new JSONArray(result);
                // The loop stops before the last array entry. Entry length - 2 is written without
                // a trailing separator and ends the loop by setting i. With four entries, indices
                // 0 and 1 give name--count--, index 2 gives name--count, and index 3 is not used.
                // With one entry nothing is written, and tab 1 becomes empty.
                for (int i = 0; i < jsonArray.length() - 1; i++) {
                    JSONObject entry = jsonArray.getJSONObject(i);

                    // Decodes and trims names the same way as rankingCallback.
                    String name = URLDecoder.decode(entry.getString("name"), "UTF-8");
                    if (name.length() > 5)
                        name = name.substring(0, name.length() - 5);

                    String count = entry.getString("count");

                    if (i < jsonArray.length() - 2)
                        saveData += name + "--" + count + "--";
                    else {
                        saveData += name + "--" + count;
                        i = jsonArray.length();
                    }
                }
                defaultRankingData = saveData;
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Stores 2 through AppPrefs.setMonthCheck even when offline, then requests the total ranking
     * text, whose reply scoreCallback keeps. If starting the task throws, savedScores becomes
     * empty and tab 3 shows nothing.
     */
    private void fetchTotalRanking() {
        AppPrefs.setMonthCheck(2);

        if (!AppUtils.isNetworkAvailable())
            return;

        try {
            new HttpGetTask(scoreCallback).execute("https://www.rankserver.example:46436//ScoreData/totalspeedranking.txt");
        } catch (final Exception exception) {
            exception.printStackTrace();
            savedScores = "";
        }
    }

    /**
     * Always rebuilds the list first, so every call clears what was shown. Modes 0 and 1 read
     * name--score pairs, keep only scores above 300 and give each item its pair index as rank;
     * mode 1 also needs data longer than 10 characters. Mode 2 reads tag--name--score triples and
     * uses index + 200 as rank. A score that is not an int throws, and the catch stops filling at
     * that point without calling notifyDataSetChanged.
     */
    private void showRanking(final int mode, final String data) {
        String parts[] = data.split("--");
        // An odd part count drops the last part, so 11 parts give 5 pairs.
        int pairCount = parts.length / 2;

        resetRankingList();

        try {
            switch (mode) {
                case 0: {
                    // With the starting tab 1 text, EAGLE 1000, MARINO 800, LION 600 and TIGER 400
                    // become items with ranks 0 to 3, and the 300 cutoff leaves out BEAR 200.
                    // Ranks follow the position in the data, not in the list, so a dropped pair
                    // leaves a gap in the numbers.
                    for (int i = 0; i < pairCount; i++) {
                        if (Integer.parseInt(parts[i * 2 + 1]) > 300)
                            rankingItems.add(new RankingItem(i, parts[i * 2], parts[i * 2 + 1], ""));
                    }

                    rankingAdapter.notifyDataSetChanged();
                }
                break;
                case 1:
                    if (data.length() > 10) {
                        for (int i = 0; i < pairCount; i++) {
                            if (Integer.parseInt(parts[i * 2 + 1]) > 300)
                                rankingItems.add(new RankingItem(i, parts[i * 2], parts[i * 2 + 1], ""));
                        }
                        rankingAdapter.notifyDataSetChanged();
                    }
                    break;
                case 2: {
                    // Only tripleCount - 1 triples are added, so 9 parts give 3 triples, of which
                    // the first 2 are shown.
                    int tripleCount = parts.length / 3;

                    for (int i = 0; i < tripleCount - 1; i++) {
                        rankingItems.add(new RankingItem(i + 200, parts[i * 3 + 1], parts[i * 3 + 2], parts[i * 3]));
                    }
                    rankingAdapter.notifyDataSetChanged();
                }

                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Clears and drops the old list view reference, adapter and list. It then builds a new empty
     * list and adapter and sets them on the list view, found again by id. The old adapter's clear
     * empties the same list object that rankingItems held.
     */
    private void resetRankingList() {
        if (rankingListView != null) {
            rankingListView.clearChoices();
            rankingListView = null;
        }
        if (rankingAdapter != null) {
            rankingAdapter.clear();
            rankingAdapter = null;
        }
        if (rankingItems != null) {
            rankingItems.clear();
            rankingItems = null;
        }

        rankingListView = (ListView) findViewById(R.id.lv_word);
        rankingItems = new ArrayList<RankingItem>();
        rankingAdapter = new RankingAdapter(getApplicationContext(), R.layout.ranking_list, rankingItems);

        rankingListView.setAdapter(rankingAdapter);
    }


    /**
     * Returns early when rankingCache already holds more than 10 characters. Otherwise it sends
     * two requests to the same endpoint with the stored nickname URL-encoded as n and with t=1:
     * the g=4 reply goes to defaultRankingCallback and the g=1 reply goes to rankingCallback. When
     * offline, it only shows the internet_off toast.
     */
    private void fetchRankings() {
        String name = AppPrefs.getNickName();

        if (rankingCache.length() > 10) {
            return;
        }


        //***********************************
        //  default ranking data
        //***********************************
        if (AppUtils.isNetworkAvailable()) {
            String query = "";
            try {
                // If the nickname cannot be encoded, neither request is sent.
                query = "n=" + URLEncoder.encode(name, "UTF-8") + "&g=4&t=1";
            } catch (final UnsupportedEncodingException exception) {
                exception.printStackTrace();
                return;
            }

            try {
                new JsonApiTask(defaultRankingCallback).execute("https://www.rankserver.example:46436/api/v2/q-00r", query);
            } catch (final Exception exception) {
                exception.printStackTrace();
            }

            //***********************************
            //  ranking list data
            //***********************************
            try {
                query = "n=" + URLEncoder.encode(name, "UTF-8") + "&g=" + "1&t=1";
            } catch (final UnsupportedEncodingException exception) {
                exception.printStackTrace();
                return;
            }

            try {
                new JsonApiTask(rankingCallback).execute("https://www.rankserver.example:46436/api/v2/q-00r", query);
            } catch (final Exception exception) {
                exception.printStackTrace();
            }

        } else {
            AppUtils.makeToast(getResources().getString(R.string.internet_off), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests ads limited to the PG content rating by passing max_ad_content_rating in the AdMob
     * network extras bundle. The listener is set after loadAd is called, and its handlers do
     * nothing beyond the superclass call in onAdClosed.
     */
    private void setupAd() {
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "PG");

        AdRequest adRequest = new AdRequest.Builder().
                addNetworkExtrasBundle(AdMobAdapter.class, extras).
                build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void a() {
            }

            @Override
            public void onAdFailedToLoad(final LoadAdError loadAdError) {
                switch (loadAdError.getCode()) {
                    default:
                        break;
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


    /**
     * Finishes the pop-up and plays the slide animation for its closing, the same pair used by the
     * OK button.
     */
    @Override
    public void onBackPressed() {
        finish();

        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView. The window behind the pop-up is
        // dimmed to half.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.accessserver_activity);

        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);

        adView = (AdView) findViewById(R.id.adView);
        setupAd();


        // Ranking Tab
        rankingTab1 = (Button) findViewById(R.id.bt_ranking1);
        rankingTab1.setOnClickListener(tabClickListener);
        rankingTab2 = (Button) findViewById(R.id.bt_ranking2);
        rankingTab2.setOnClickListener(tabClickListener);
        rankingTab3 = (Button) findViewById(R.id.bt_ranking3);
        rankingTab3.setOnClickListener(tabClickListener);
        // second tab is selected by default
        rankingTab2.setSelected(true);

        // OK Button
        ImageButton btnOK;
        btnOK = (ImageButton) findViewById(R.id.ib_ok);


        // The tab buttons must be bound before these calls, because rankingCallback reads
        // rankingTab2 when a reply arrives. Tab 2 is only marked selected here, and its list is
        // first drawn by the timer below.
        fetchRankings();
        fetchTotalRanking();

        // After 500 ms, tab 2 is drawn from whatever rankingCache holds then. A response that
        // arrives later redraws tab 2 if it is still selected.
        new CountDownTimer(500, 100) {
            @Override
            public void onFinish() {
                showRanking(1, rankingCache);
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();

        // Closes the pop-up the same way as the back key.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Requests garbage collection, then calls adView.b() before the base class teardown.
        System.gc();

        if (adView != null) {
            adView.b();
        }

        super.onDestroy();
    }


    @Override
    protected void onPause() {
        if (adView != null)
            adView.b();

        super.onPause();
    }


    @Override
    protected void onResume() {
        if (adView != null)
            adView.b();

        super.onResume();
    }
}
