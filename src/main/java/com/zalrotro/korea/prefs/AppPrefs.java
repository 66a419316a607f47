/*
 * Gives the rest of the app typed static get and set pairs over the one shared PrefsStore, with
 * one fixed key string per setting. Each getter passes its own default, which is returned while
 * the key has never been stored. Each setter writes through PrefsStore.put, which commits before
 * returning. A getter and its setter must use the identical key and the same value type. Several
 * score strings default to five names alternating with five numbers, joined by double dashes.
 */
package com.zalrotro.korea.prefs;

public class AppPrefs {
  /**
   * Captured when AppPrefs is first touched. PrefsStore builds its instance in a static
   * initializer from AppContext.getContext(), so these accessors must not run before the
   * application's onCreate has set that context.
   */
  private static PrefsStore store = PrefsStore.getInstance();

  /**
   * Uses key totalmonth_score with an empty default, a key separate from monthtotal_score behind
   * getMonthTotalScore, so a value set through one is not seen by the other.
   */
  public static String getTotalMonthScore() {
	return store.getString("totalmonth_score", "");
  }
  /**
   * name_password and user_namecheck are separate int keys, and both default to 0.
   */
  public static int getNamePassword() {
	return store.getInt("name_password", 0);
  }
  public static String getServerMessage() {
	return store.getString("server_message", "no");
  }
  /**
   * Default is the six-character string 000000 until setUsingAd stores a value under using_ad.
   */
  public static String getUsingAd() {
	return store.getString("using_ad", "000000");
  }
  public static boolean getListData() {
	return store.getBoolean("list_data", false);
  }
  public static String getSaveGame() {
	// Splitting this default on -- yields ten fields: ALPHA, 1000, EAGLE, 800 and so on down to
	// BEAR, 200.
	return store.getString("save_game", "ALPHA--1000--EAGLE--800--LION--600--TIGER--400--BEAR--200");
  }
  public static int getHintType() {
	return store.getInt("hint_type", 0);
  }
  public static int getBestWordScore() {
	return store.getInt("bestword_score", 100);
  }
  public static int getStartGameAddr() {
	return store.getInt("start_game_addr", 0);
  }
  /**
   * game_level starts at 1 when it has never been set.
   */
  public static int getGameLevel() {
	return store.getInt("game_level", 1);
  }
  public static boolean getTopStage() {
	return store.getBoolean("top_stage", false);
  }
  public static boolean getWordRateApp() {
	return store.getBoolean("wordrate_app", false);
  }
  public static boolean getWordGameHelpGuide() {
	return store.getBoolean("wordgame_helpguide", false);
  }
  public static int getRiddleGameAddr() {
	return store.getInt("riddle_game_addr", 0);
  }
  public static int getRiddleAddr() {
	return store.getInt("riddle_addr", 0);
  }
  /**
   * Date text under today_date, with default 00 until setTodayDate stores a value.
   */
  public static String getTodayDate() {
	return store.getString("today_date", "00");
  }
  public static int getTodayAddress() {
	return store.getInt("today_address", 0);
  }
  public static int getMyCurrentPoint() {
	return store.getInt("mycurrent_point", 0);
  }
  /**
   * newhigh_score stays false until setNewHighScore(true), and nothing in this class resets it
   * automatically.
   */
  public static boolean getNewHighScore() {
	return store.getBoolean("newhigh_score", false);
  }
  public static boolean getListRealyData() {
	return store.getBoolean("list_realydata", false);
  }
  /**
   * nick_name falls back to Eagle, while getWordNickName falls back to 0; the two names live under
   * different keys.
   */
  public static String getNickName() {
	return store.getString("nick_name", "Eagle");
  }
  public static void setWordLevel(int wordLevel) {
	store.put("word_level", wordLevel);
  }
  /**
   * The long is boxed to Long, so put takes its putLong branch. It must be read back with getLong,
   * as getStartDate does, because SharedPreferences throws ClassCastException when a key holds
   * another type.
   */
  public static void setStartDate(long startDate) {
	store.put("start_date", startDate);
  }
  public static void setNickName(String mName) {
	store.put("nick_name", mName);
  }
  /**
   * Boxed to Boolean and stored with putBoolean; getUseSound returns false until this is first
   * called.
   */
  public static void setUseSound(boolean mUseSound) {
	store.put("use_sound", mUseSound);
  }
  public static String getWordNickName() {
	return store.getString("wordnick_name", "0");
  }
  public static void setUseLanguage(int useLanguage) {
	store.put("use_language", useLanguage);
  }
  /**
   * Follows the same Long path as setStartDate; getServerAccess reads it with getLong and a
   * default of 0.
   */
  public static void setServerAccess(long serverAccess) {
	store.put("server_access", serverAccess);
  }
  public static void setWordNickName(String wordNickName) {
	store.put("wordnick_name", wordNickName);
  }
  public static void setListData(boolean listData) {
	store.put("list_data", listData);
  }
  /**
   * Default level is 4 when word_level has never been written by setWordLevel.
   */
  public static int getWordLevel() {
	return store.getInt("word_level", 4);
  }
  public static void setRelayBalloon(int relayBalloon) {
	store.put("relay_balloon", relayBalloon);
  }
  public static void setGameRule(String gameRule) {
	store.put("game_rule", gameRule);
  }
  public static void setTopStage(boolean topStage) {
	store.put("top_stage", topStage);
  }
  public static void setDataVersion(int dataVersion) {
	store.put("data_version", dataVersion);
  }
  public static void setTotalScore(String totalScore) {
	store.put("total_score", totalScore);
  }
  public static void setWordRateApp(boolean wordRateApp) {
	store.put("wordrate_app", wordRateApp);
  }
  public static boolean getUseSound() {
	return store.getBoolean("use_sound", false);
  }
  public static long getStartDate() {
	return store.getLong("start_date", 0);
  }
  public static void setBackColor(int backColor) {
	store.put("back_color", backColor);
  }
  public static void setWordTotalScore(String wordTotalScore) {
	store.put("wordtotal_score", wordTotalScore);
  }
  public static void setWordGameHelpGuide(boolean wordGameHelpGuide) {
	store.put("wordgame_helpguide", wordGameHelpGuide);
  }
  /**
   * relay_balloon defaults to 1 rather than 0.
   */
  public static int getRelayBalloon() {
	return store.getInt("relay_balloon", 1);
  }
  public static void setBestScore(int bestScore) {
	store.put("best_score", bestScore);
  }
  public static void setInstallApp(String installApp) {
	store.put("install_app", installApp);
  }
  public static void setNewHighScore(boolean newHighScore) {
	store.put("newhigh_score", newHighScore);
  }

  public static int getDataVersion() {
	return store.getInt("data_version", 0);
  }
  public static void setRelayMode(int relayMode) {
  	store.put("relay_mode", relayMode);
  }
  public static void setEventLink(String eventLink) {
  	store.put("event_link", eventLink);
  }
  public static void setListRealyData(boolean listRealyData) {
	store.put("list_realydata", listRealyData);
  }
  /**
   * A fresh install gets back_color 1 and, through getStartColor, start_color 2; both are plain
   * ints.
   */
  public static int getBackColor() {
	return store.getInt("back_color", 1);
  }
  public static void setStartColor(int startColor) {
	store.put("start_color", startColor);
  }
  public static void setMonthTotalScore(String monthTotalScore) {
	store.put("monthtotal_score", monthTotalScore);
  }
  /**
   * The default rule string has eight characters. setGameRule replaces it as a whole, so changing
   * one character needs a read, an edit and a full write back.
   */
  public static String getGameRule() {
	return store.getString("game_rule", "11111110");
  }
  public static void setSoundChar(int soundChar) {
	store.put("sound_char", soundChar);
  }
  public static void setPersonMonthScore(String personMonthScore) {
	store.put("personmonth_score", personMonthScore);
  }
  /**
   * best_score defaults to 1000, and bestword_score defaults to 100 through getBestWordScore.
   */
  public static int getBestScore() {
	return store.getInt("best_score", 1000);
  }
  public static void setStartMan(int mStartMan) {
	store.put("start_man", mStartMan);
  }
  public static void setTotalMonthScore(String totalMonthScore) {
	store.put("totalmonth_score", totalMonthScore);
  }
  public static int getRelayMode() {
	return store.getInt("relay_mode", 0);
  }
  public static void setCompanyBonusNum(int companyBonusNum) {
	store.put("companybonus_num", companyBonusNum);
  }
  public static void setServerMessage(String serverMessage) {
	store.put("server_message", serverMessage);
  }
  public static int getStartColor() {
	return store.getInt("start_color", 2);
  }
  public static void setUsingAd(String usingAd) {
	store.put("using_ad", usingAd);
  }
  public static void setLastPoint(int lastPoint) {
	store.put("last_point", lastPoint);
  }
  /**
   * total_score, wordtotal_score, monthtotal_score, personmonth_score and save_game all default to
   * this same five-name ranking string.
   */
  public static String getTotalScore() {
	return store.getString("total_score", "ALPHA--1000--EAGLE--800--LION--600--TIGER--400--BEAR--200");
  }
  public static void setSaveGame(String saveGame) {
	store.put("save_game", saveGame);
  }
  public static void setUserNameCheck(int userNameCheck) {
	store.put("user_namecheck", userNameCheck);	
  }
  public static String getWordTotalScore() {
	return store.getString("wordtotal_score", "ALPHA--1000--EAGLE--800--LION--600--TIGER--400--BEAR--200");
  }
  public static void setTodayDate(String todayDate) {
	store.put("today_date", todayDate);
  }
  public static void setMonthCheck(int monthCheck) {
	store.put("month_check", monthCheck);
  }
  public static int getSoundChar() {
	return store.getInt("sound_char", 0);
  }
  public static void setMyMonthBestScore(int myMonthBestScore) {
	store.put("mymonthbest_score", myMonthBestScore);
  }
  /**
   * install_app defaults to the seven-character string 0000000.
   */
  public static String getInstallApp() {
	return store.getString("install_app", "0000000");
  }
  public static void setNamePassword(int namePassword) {
	store.put("name_password", namePassword);	
  }
  public static int getStartMan() {
	return store.getInt("start_man", 2);
  }
  public static void setHintType(int hintType) {
	store.put("hint_type", hintType);
  }
  public static int getCompanyBonusNum() {
	return store.getInt("companybonus_num", 0);
  }
  public static void setBestWordScore(int bestWordScore) {
	store.put("bestword_score", bestWordScore);
  }
  /**
   * event_link defaults to the string 0 rather than to an empty string or null.
   */
  public static String getEventLink() {
	return store.getString("event_link", "0");
  }
  public static void setStartGameAddr(int startGameAddr) {
	store.put("start_game_addr", startGameAddr);
  }
  public static long getServerAccess() {
	return store.getLong("server_access", 0);
  }
  public static void setGameLevel(int mGamelevel) {
	store.put("game_level", mGamelevel);
  }
  public static int getLastPoint() {
	return store.getInt("last_point", 0);
  }
  public static void setRiddleGameAddr(int riddleGameAddr) {
	store.put("riddle_game_addr", riddleGameAddr);
  }
  public static int getUserNameCheck() {
	return store.getInt("user_namecheck", 0);
  }
  public static void setRiddleAddr(int riddleAddr) {
	store.put("riddle_addr", riddleAddr);
  }
  public static int getMonthCheck() {
	return store.getInt("month_check", 0);
  }
  public static void setTodayAddress(int todayAddress) {
	store.put("today_address", todayAddress);
  }
  public static String getMonthTotalScore() {
	return store.getString("monthtotal_score", "ALPHA--1000--EAGLE--800--LION--600--TIGER--400--BEAR--200");
  }
  public static void setMyCurrentPoint(int myCurrentPoint) {
	store.put("mycurrent_point", myCurrentPoint);
  }
  /**
   * mymonthbest_score defaults to 500.
   */
  public static int getMyMonthBestScore() {
	return store.getInt("mymonthbest_score", 500);
  }
  public static String getPersonMonthScore() {
	return store.getString("personmonth_score", "ALPHA--1000--EAGLE--800--LION--600--TIGER--400--BEAR--200");
  }
  public static void setForeignFlag(int foreignFlag) {
	store.put("foreign_flag", foreignFlag);
  }
  public static int getTodayUserCount() {
	return store.getInt("todayuser_count", 0);
  }
  public static void setTodayUserCount(int todayUserCount) {
	store.put("todayuser_count", todayUserCount);
  }
  public static void setTotalUserCount(int totalUserCount) {
	store.put("totaluser_count", totalUserCount);
  }
  public static void setDailyPoint(int dailyPoint) {
	store.put("daily_point", dailyPoint);
  }
  public static void setDailyBonusPoint(int dailyBonusPoint) {
	store.put("dailybonus_point", dailyBonusPoint);
  }
  public static void setDailyPlayCount(int dailyPlayCount) {
	store.put("dailyplay_count", dailyPlayCount);
  }
  /**
   * Scores and records are stored as whole strings with no parsing. A null argument fails every
   * instanceof test in put, so the stored value stays unchanged.
   */
  public static void setPrivateScores(String privateScores) {
	store.put("private_scores", privateScores);
  }
  public static void setScoreList(String scoreList) {
	store.put("score_list", scoreList);
  }
  public static void setPrivateRecords(String privateRecords) {
	store.put("private_records", privateRecords);
  }
  public static void setLatestVersionName(String latestVersionName) {
	// Like the other setters here, returns nothing and ignores put's boolean result.
	store.put("latestversion_name", latestVersionName);
  }

}
