package com.zalrotro.korea.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.prefs.RelayPointPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared helpers, and the word dictionary: files/Zalrotro/korData/words.dat (UTF-8), where line n
 * is word id n as kind|reading|hanja|note. Kind 0 is the anagram's four-letter words (ids 1 to
 * 2408), 1 the relay dictionary, 3 its alternative list and 2 the nation quiz; the relay lists are
 * sorted by reading, so each first letter heads one span.
 */
public class AppUtils {

    private static String[][] words;

    public static Toast makeToast(String msg, int duration) {
        return Toast.makeText(AppContext.getContext(), msg, duration);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String padLeft(String s, int width) {
        while (s.length() < width) {
            s = "0" + s;
        }
        return s;
    }

    public static String toDigitString(int n) {
        return String.valueOf(n);
    }

    /**
     * True once a day count has passed since the last refresh, which is then restarted.
     */
    public static boolean isRefreshDue(int days) {
        long now = System.currentTimeMillis();
        if (now - AppPrefs.getServerAccess() < days * 86400000L) {
            return false;
        }
        AppPrefs.setServerAccess(now);
        return true;
    }

    /**
     * Adds the bonus coins and stores the start time, so Start gives it only once.
     */
    public static void grantStartBonus(int bonus) {
        RelayPointPrefs.setRelayPoint(RelayPointPrefs.getRelayPoint() + bonus);
        AppPrefs.setStartDate(System.currentTimeMillis());
    }

    public static boolean canUseHint() {
        return RelayPointPrefs.getRelayPoint() > 0;
    }

    /**
     * Parses "name--score--..." and places the new score before the first lower one; the top five
     * rows are returned.
     */
    public static String[][] buildRanking(String list, String name, int score) {
        String[] items = list.split("--");
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i + 1 < items.length; i += 2) {
            rows.add(new String[]{items[i], items[i + 1]});
        }
        int at = 0;
        while (at < rows.size() && Integer.parseInt(rows.get(at)[1]) >= score) {
            at++;
        }
        rows.add(at, new String[]{name, String.valueOf(score)});
        return rows.subList(0, 5).toArray(new String[5][]);
    }

    public static String readText(byte[] buf, int from, int to) {
        return new String(buf, from, to - from + 1, Charset.forName("KSC5601"));
    }

    private static String[][] words() {
        if (words == null) {
            List<String[]> lines = new ArrayList<>();
            lines.add(new String[0]);
            try {
                String path = AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/korData/words.dat";
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line.split("\\|"));
                }
                reader.close();
            } catch (IOException e) {
                // Not cached, so the data is read once it has been copied.
                e.printStackTrace();
                return new String[0][];
            }
            words = lines.toArray(new String[0][]);
        }
        return words;
    }

    private static String field(int id, int n) {
        String[][] all = words();
        return id > 0 && id < all.length && n < all[id].length ? all[id][n] : "";
    }

    /**
     * The whole word for the anagram's words, the first letter (the span head) for the others.
     */
    public static String getWord(int id) {
        String reading = field(id, 1);
        return "0".equals(field(id, 0)) || reading.isEmpty() ? reading : reading.substring(0, 1);
    }

    /**
     * Field n of a word: 1 the reading (or quiz answer), 2 the hanja, 3 the note (or quiz hint).
     */
    public static String getReading(int id, int n) {
        return field(id, n);
    }

    /**
     * Field n read as a number, 0 when it is not one.
     */
    public static int getWordTypeCode(int id, int n) {
        try {
            return Integer.parseInt(field(id, n));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The bracket text and the note of a relay row, by explanation language (explain_lang): the
     * hanja for the 漢字 settings (1, 7, 8, 9), the note for 분류 (2, 3), and the hanja and the note
     * for 한국어 and 中文 (4, 5), which speak the note. The data holds no English, so English (0, 6)
     * shows the word, as does any setting whose field is empty.
     */
    public static String[] getWordRow(int id, int languageIndex, String word) {
        String hanja = field(id, 2).isEmpty() ? word : field(id, 2);
        String note = field(id, 3).isEmpty() ? word : field(id, 3);
        switch (languageIndex) {
            case 0:
            case 6:
                return new String[]{"(" + word + ")", ""};
            case 2:
            case 3:
                return new String[]{"(" + note + ")", ""};
            case 4:
            case 5:
                return new String[]{"(" + hanja + ")", note};
            default:
                return new String[]{"(" + hanja + ")", ""};
        }
    }

    /**
     * The id in lo .. hi - 1 whose reading is word, or -1.
     */
    public static int exactRangeScore(String word, int lo, int hi) {
        for (int id = lo; id < hi; id++) {
            if (word.equals(field(id, 1))) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Binary search over a sorted span; hi is one past the next span's start, which is left out.
     */
    public static int rangeScore(String word, int lo, int hi) {
        hi--;
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            int c = field(mid, 1).compareTo(word);
            if (c == 0) {
                return mid;
            }
            if (c < 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return -1;
    }

    private static int[] toArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Ids of one kind, second senses (a reading ending in "1") left out.
     */
    private static List<Integer> ids(String kind) {
        List<Integer> ids = new ArrayList<>();
        for (int id = 1; id < words().length; id++) {
            if (kind.equals(field(id, 0)) && !field(id, 1).endsWith("1")) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * The id where each head's span of one kind starts, and one more closing the last span.
     */
    private static int[] spanStarts(String kind) {
        List<Integer> starts = new ArrayList<>();
        int last = 0;
        for (int id = 1; id < words().length; id++) {
            if (kind.equals(field(id, 0))) {
                if (starts.isEmpty() || !getWord(id).equals(getWord(starts.get(starts.size() - 1)))) {
                    starts.add(id);
                }
                last = id;
            }
        }
        starts.add(last + 1);
        return toArray(starts);
    }

    private static String[] spanHeads(String kind) {
        int[] starts = spanStarts(kind);
        String[] heads = new String[starts.length - 1];
        for (int i = 0; i < heads.length; i++) {
            heads[i] = getWord(starts[i]);
        }
        return heads;
    }

    public static String[] loadWords() {
        return spanHeads("1");
    }

    public static String[] loadAltWords() {
        return spanHeads("3");
    }

    public static int[] loadAltWordStarts() {
        return spanStarts("3");
    }

    /**
     * Table 0 is the ids the computer may open with (slot 0 unused); any other, the relay spans'
     * starts.
     */
    public static int[] loadIndexes(int table) {
        if (table != 0) {
            return spanStarts("1");
        }
        List<Integer> ids = ids("1");
        ids.add(0, 0);
        return toArray(ids);
    }

    public static int[] getWordIndices(int kind) {
        return toArray(ids(String.valueOf(kind)));
    }

    /**
     * Picture key of each anagram slot: slot k pairs with word k + 1.
     */
    public static int[] getWordOrder() {
        int[] order = new int[ids("0").size() + 1];
        for (int i = 0; i < order.length; i++) {
            order[i] = i + 1;
        }
        return order;
    }

    /**
     * Pictures are named by word id.
     */
    public static String getImageName(int id, int set) {
        return String.valueOf(id);
    }

    /**
     * Path of a word picture of one set, or "-1" when there is none (the data ships none).
     */
    public static String getImagePath(String name, int set) {
        File file = new File(AppContext.getContext().getFilesDir().getPath() + "/Zalrotro/wordDir/" + set + "_" + name + ".png");
        return file.exists() ? file.getPath() : "-1";
    }

    public static String getImagePath(int key, int set) {
        return getImagePath(String.valueOf(key), set);
    }
}
