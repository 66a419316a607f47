/*
 * Sends scores and queries through the app's request classes to GameServer over https, then checks
 * what the server keeps and what AppPrefs holds. Each helper queues a task and blocks until its
 * callback writes a value. Fresh names keep the tests apart, because the server holds best scores
 * in memory.
 */
package com.zalrotro.korea.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalrotro.korea.AppTestBase;
import com.zalrotro.korea.prefs.AppPrefs;

import gameserver.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.net.URLEncoder;

/**
 * The request classes against the server's stand-in. AsyncTask runs requests one at a time, so a request
 * queued last answers after the ones before it have been handled.
 */
public class RequesterTest extends AppTestBase {

    private static final String HOST = "https://www.relay-api.example:46436";

    private static String get(String path) throws Exception {
        // The "-" marker tells "not answered yet" apart from real results: a missing file gives ""
        // and a stopped server gives null.
        String[] body = {"-"};
        new HttpGetTask(data -> body[0] = data).execute(HOST + path);
        waitUntil(() -> !"-".equals(body[0]));
        return body[0];
    }

    /** The best the stand-in keeps for name in group g: its ranking ends with the asker's own entry. */
    private static int best(String name, String g) throws Exception {
        String[] body = {null};
        // The name is URL-encoded so that & and + reach the server whole; t=1 asks for the
        // ranking.
        new JsonApiTask(r -> body[0] = r).execute(HOST + "/api/v2/q-00r", "n=" + URLEncoder.encode(name, "UTF-8") + "&g=" + g + "&t=1");
        waitUntil(() -> body[0] != null);
        // result holds the array as a JSON string, so it is parsed a second time.
        JSONArray list = new JSONArray(new JSONObject(body[0]).getString("result"));
        return list.getJSONObject(list.length() - 1).getInt("count");
    }

    private static String uniqueName() {
        // A remainder of 12345 gives 별빛22345; the suffix keeps names from other tests and runs
        // from sharing a stored best.
        return "별빛" + (10000 + System.nanoTime() % 90000);
    }

    @Test
    public void relayScoreSubmittedThenQueryStoresLastPoint() throws Exception {
        String name = uniqueName();
        // A higher score under another name goes first, so the check shows that the stored point
        // is the asker's own.
        new ApiRequester(uniqueName(), "1", "900", 1);
        new ApiRequester(name, "1", "777", 1);
        new ApiRequester(name, "1", "", 0);
        get("/appVersion/speedversion.url.txt");
        // The GET is queued after the query, so once it returns, the query's answer has been
        // stored.
        assertEquals(777, AppPrefs.getLastPoint());
    }

    @Test
    public void wordGameScoreGoesToItsOwnGroup() throws Exception {
        String name = uniqueName();
        new CategoryApiRequester(name, "4", "350", 1);
        new CategoryApiRequester(name, "1", "", 0);
        assertEquals(350, best(name, "4"));
        // The server answers 0 for a name with no score in that group.
        assertEquals(0, best(name, "1"));
    }

    @Test
    public void namesWithFormCharactersArriveWhole() throws Exception {
        String name = "R&B+" + uniqueName();
        new ApiRequester(name, "1", "640", 1);
        new CategoryApiRequester(name, "4", "530", 1);
        assertEquals(640, best(name, "1"));
        assertEquals(530, best(name, "4"));
    }

    @Test
    public void httpGetTaskBodies() throws Exception {
        String version = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/gameserver/files/speedversion.url.txt")), "UTF-8");
        assertEquals(version.trim() + "\n", get("/appVersion/speedversion.url.txt"));
        assertEquals("", get("/appVersion/missing.txt"));
    }

    @Test
    public void serverDownLeavesStateAndDoesNotCrash() throws Exception {
        AppPrefs.setLastPoint(5);
        // With the server down every request fails, so get yields null and the stored point must
        // stay 5.
        GameServer.stop();
        try {
            new ApiRequester("별빛12345", "1", "", 0);
            new ApiRequester("별빛12345", "1", "10", 1);
            new CategoryApiRequester("별빛12345", "1", "", 0);
            new CategoryApiRequester("별빛12345", "4", "10", 1);
            assertNull(get("/appVersion/speedversion.url.txt"));
            assertEquals(5, AppPrefs.getLastPoint());
        } finally {
            // The server restarts even if an assertion fails, so later tests still have one.
            GameServer.start();
        }
    }
}
