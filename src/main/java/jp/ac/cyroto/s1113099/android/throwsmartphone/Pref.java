/*
 * Holds the preference keys shared by the screens. Default gives the value each read falls back to
 * when nothing is stored under a key.
 */
package jp.ac.cyroto.s1113099.android.throwsmartphone;

/**
 * SharedPreferenceのKeyを集めたクラス
 */
public final class Pref {
	public static final String HISCORE_DURATION = "hiscore_duration";
	public static final String HISCORE_HEIGHT = "hiscore_height";
	public static final String HISCORE_POWER = "hiscore_power";
	/**
	 * Changing any key string would leave values already saved under the old key unread.
	 */
	public static final String HISCORE_SCORE = "hiscore";
	public static final String HISCORE_RATING = "hiscore_rating";
	public static final String PLAY_COUNT = "count";
	public static final String SOUND_MODE = "sound";	// 効果音を鳴らすか
	public static final String FIRST_RUN = "first_run";	// 初回起動時にのみユーザー登録画面を開く
	public static final String REGIST_USER = "regist_user";
	public static final String USER_NAME = "name";
	public static final String USER_ID = "id";
	public static final String USER_KEY = "key";
	/**
	 * Set when a new best is saved, and cleared after a successful upload.
	 */
	public static final String NEXT_SEND = "next_send";
	/**
	 * Highest version code seen; MainActivity uses it to run its update patch once per version.
	 */
	public static final String VERSION = "version";
	/**
	 * Fallbacks passed to each get call; USER_ID stays -1 until an id is stored.
	 */
	public static final class Default{
		public static final float HISCORE_DURATION = 0.0f;
		public static final float HISCORE_HEIGHT = 0.0f;
		public static final float HISCORE_POWER = 0.0f;
		public static final int HISCORE_SCORE = 0;
		public static final String HISCORE_RATING = "";
		public static final int PLAY_COUNT = 0;
		public static final boolean SOUND_MODE = true;	
		public static final boolean FIRST_RUN = true;	
		public static final boolean REGIST_USER = false;
		public static final String USER_NAME = "";
		public static final long USER_ID = -1;
		public static final String USER_KEY = "";
		public static final boolean NEXT_SEND = false;
		public static final int VERSION = 0;
	}
}
