/*
 * Wraps the HTTP calls to the ranking server behind static methods that never block the caller.
 * Each public call takes the next id from a shared counter, starts a thread that builds a signed
 * query with getParameterString, sends a GET and reads the body. It then posts a Message holding
 * the listener, the id and a payload to one shared Handler, so the listener callback runs on that
 * Handler's thread. registUser, updateScore, resetScore and unregistUser report the raw response
 * text. getRanking parses the JSON into RankingData objects first, and a status of 0 marks a
 * failure that produced no HTTP status.
 */
package jp.ac.cyroto.s1113099.android.throwsmartphone;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * スマホ投げサーバ用の通信処理ライブラリ
 * アプリごとに変更すると思う部分
 * RANKING_ADDRESS ランキングサーバのアドレス
 * SALT リクエストの署名生成時に利用するsalt文字列
 */
public class RankingManager {
	//ランキングサーバのアドレス
	private static final String RANKING_ADDRESS = System.getProperty("ranking.address", "http://ranking.example/");
	//リクエストの署名生成時に利用するsalt文字列
	private static final String SALT = "SALT_PLACEHOLDER";
	//タイムアウト(ミリ秒)
	private static final int TIMEOUT = 15000;

	//各呼び出しリクエストのAPIパス情報
	private static final String ADD_API = "add";
	/**
	 * Each path name is appended directly to RANKING_ADDRESS, so the server's endpoints sit right
	 * under that base address.
	 */
	private static final String UPDATE_API = "update";
	private static final String REMOVE_API = "remove";
	private static final String GET_API = "get";

	//レスポンス成功、失敗メッセージ
	private static final int CONNECTION_SUCCESS = 0;
	/**
	 * These are the Message.what codes read by handleMessage; the two FAILURE codes carry an
	 * Integer status where the success codes carry a String or a List.
	 */
	private static final int CONNECTION_FAILURE = 1;
	private static final int RECEIVE_RANKING = 2;
	private static final int RECEIVE_FAILURE = 3;

	//通信メソッドが呼び出されたときのIDを発番するためカウンター
	private static int currentId = 0;

	// ランキング取得結果を受け取るインターフェース(リスナー)
	public interface OnReceiveRankingListener {
		/**
		 * The id is the value getRanking returned, so a caller with several requests in flight can
		 * tell which one finished.
		 */
		void onReceiveRanking(int id, List<RankingData> ranking);
		void onFailure(int id, int resultCode);
	};

	// その他プログラムを受け取るインターフェース(リスナー)
	public interface ConnectionResultListener {
		void onSuccess(int id, String result);
		/**
		 * The resultCode is the HTTP status when the server answered with something other than
		 * 200, and 0 when an exception was thrown.
		 */
		void onFailure(int id, int resultCode);
	};

	// UIスレッドで通信結果を評価するため利用
	private static final Handler handler = new Handler(){
		// Runs on the Looper that was current when this no-arg Handler was built, which is the
		// thread that first initialized RankingManager.
		@SuppressWarnings("unchecked")
		public void handleMessage(final Message message) {
			// Every sender builds obj as {listener, id, payload}, and message.what decides which
			// listener type and payload type the casts expect.
			Object[] objs = (Object[])message.obj;
			switch (message.what) {
			case CONNECTION_SUCCESS:
				((ConnectionResultListener)objs[0]).onSuccess((Integer)objs[1], (String)objs[2]);
				break;
			case CONNECTION_FAILURE:
				((ConnectionResultListener)objs[0]).onFailure((Integer)objs[1], (Integer)objs[2]);
				break;
			case RECEIVE_RANKING:
				((OnReceiveRankingListener)objs[0]).onReceiveRanking((Integer)objs[1], (List<RankingData>)objs[2]);
				break;
			case RECEIVE_FAILURE:
				((OnReceiveRankingListener)objs[0]).onFailure((Integer)objs[1], (Integer)objs[2]);
				break;
			}
		}
	};

	/**
	 * Every member is static, so instances are never needed.
	 */
	private RankingManager(){/* */}

	/**
	 * ユーザー登録をする
	 * @param userName ユーザー名
	 * @param listener 結果受付リスナー。onSuccessで登録したアカウント情報
	 * @return 呼び出しID
	 */
	public static int registUser(final String userName, final ConnectionResultListener listener){
		// The id is taken before the thread starts, so it can be returned at once and later passed
		// back through the callback.
		final int id = currentId++;	//idは一意のインクリメンタル
		new Thread(new Runnable(){
			public void run() {
				try {
					Map<String, String> param = new HashMap<String, String>();
					param.put("name", userName);
					param.put("model", Build.MODEL);
					// The request URL has the form base + "add" + "?name=...&model=...&check=...",
					// with the device model taken from Build.MODEL.
					URL url = new URL(RANKING_ADDRESS + ADD_API + getParameterString(param));
					HttpURLConnection http = (HttpURLConnection)url.openConnection();
					http.setRequestMethod("GET");
					// Only reads are limited here, to TIMEOUT (15 seconds).
					http.setReadTimeout(TIMEOUT);
					http.connect();

					int responseCode = http.getResponseCode();
					if(responseCode == 200){
						InputStream in = http.getInputStream();
						String body = new String();
						byte[] buff = new byte[1024];
						// Reads 1 KB chunks until read returns -1 at end of stream.
						for(;;){
							int read = in.read(buff);
							if(read <= 0)
								break;
							body += new String(buff, 0, read, "UTF-8");
						}
						in.close();
						http.disconnect();

						// On success the payload is the whole response body as a String.
						handler.sendMessage(handler.obtainMessage(CONNECTION_SUCCESS,
								new Object[]{listener, id, body}));
					}else{
						http.disconnect();

						//たぶん、なにかうまくいかなかった
						handler.sendMessage(handler.obtainMessage(CONNECTION_FAILURE,
								new Object[]{listener, id, responseCode}));
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A payload of 0 tells the listener an exception occurred (bad URL, I/O,
					// encoding) rather than an HTTP error.
					handler.sendMessage(handler.obtainMessage(CONNECTION_FAILURE,
							new Object[]{listener, id, 0}));
				}
			}
		}).start();
		return id;
	}

	/**
	 * ユーザースコアを新しく登録する
	 * @param flightDuration ゲーム開始から投擲までにかかった時間(秒)
	 * @param flightHeight 投擲開始時点からボールの最高到達点までの高さ(メートル)
	 * @param throwPower 投擲中に測定した最高の速度(メートル/秒 2乗)
	 * @param gameScore 端末と係員の距離からスコアを加味して算出して得られるゲーム成績
	 * @param userId アカウント情報のuserId
	 * @param userKey アカウント情報のuserKey
	 * @param listener 結果受付リスナー
	 * @return 呼び出しID
	 */
	public static int updateScore(final float flightDuration, final float flightHeight, final float throwPower, final int gameScore,
			final Long userId, final String userKey, final ConnectionResultListener listener) {
		//idは一意のインクリメンタル
		final int id = currentId++;

		new Thread(new Runnable(){
			public void run() {
				try {
					Map<String, String> param = new HashMap<String, String>();
					param.put("id", String.valueOf(userId));
					param.put("key", userKey);
					// Sends fixed-point integers, all truncated by the int cast: duration 3.9
					// gives 3, height 1.2345 gives 1234 (millimetre units), power 9.876 gives 987
					// (hundredths); getRanking divides these back.
					param.put("duration", String.valueOf((int)(flightDuration)));
					param.put("height", String.valueOf((int)(flightHeight*1000)));
					param.put("power", String.valueOf((int)(throwPower*100)));
					param.put("score", String.valueOf(gameScore));
					URL url = new URL(RANKING_ADDRESS + UPDATE_API + getParameterString(param));
					HttpURLConnection http = (HttpURLConnection)url.openConnection();
					http.setRequestMethod("GET");
					http.setReadTimeout(TIMEOUT);
					http.connect();

					int responseCode = http.getResponseCode();
					if(responseCode == 200){
						InputStream in = http.getInputStream();
						String body = new String();
						byte[] buff = new byte[1024];
						for(;;){
							int read = in.read(buff);
							if(read <= 0)
								break;
							body += new String(buff, 0, read, "UTF-8");
						}
						in.close();
						http.disconnect();

						handler.sendMessage(handler.obtainMessage(CONNECTION_SUCCESS,
								new Object[]{listener, id, body}));
					}else{
						http.disconnect();

						//たぶん、なにかうまくいかなかった
						handler.sendMessage(handler.obtainMessage(CONNECTION_FAILURE,
								new Object[]{listener, id, responseCode}));
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(CONNECTION_FAILURE,
							new Object[]{listener, id, 0}));
				}
			}
		}).start();
		return id;
	}

	/**
	 * スコアのリセット(消去)を行う
	 * @param userId アカウント情報のuserId
	 * @param userKey アカウント情報のuserKey
	 * @param listener 結果受付リスナー
	 * @return 呼び出しID
	 */
	public static int resetScore(final Long userId, final String userKey, final ConnectionResultListener listener) {
		//idは一意のインクリメンタル
		final int id = currentId++;

		new Thread(new Runnable(){
			public void run() {
				try {
					Map<String, String> param = new HashMap<String, String>();
					param.put("id", String.valueOf(userId));
					param.put("key", userKey);
					// Uses the same update endpoint as updateScore, with every value zeroed and
					// force=1 added to the query.
					param.put("duration", String.valueOf(0));
					param.put("height", String.valueOf(0));
					param.put("power", String.valueOf(0));
					param.put("score", String.valueOf(0));
					param.put("force", "1");
					URL url = new URL(RANKING_ADDRESS + UPDATE_API + getParameterString(param));
					HttpURLConnection http = (HttpURLConnection)url.openConnection();
					http.setRequestMethod("GET");
					http.setReadTimeout(TIMEOUT);
					http.connect();

					int responseCode = http.getResponseCode();
					if(responseCode == 200){
						InputStream in = http.getInputStream();
						String body = new String();
						byte[] buff = new byte[1024];
						for(;;){
							int read = in.read(buff);
							if(read <= 0)
								break;
							body += new String(buff, 0, read, "UTF-8");
						}
						in.close();
						http.disconnect();
						handler.sendMessage(handler.obtainMessage(CONNECTION_SUCCESS,
								new Object[]{listener, id, body}));
					}else{
						http.disconnect();
						//たぶん、なにかうまくいかなかった
						handler.sendMessage(handler.obtainMessage(CONNECTION_FAILURE,
								new Object[]{listener, id, responseCode}));
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(CONNECTION_FAILURE,
							new Object[]{listener, id, 0}));
				}
			}
		}).start();
		return id;
	}

	/**
	 * ユーザーの登録を解除する
	 * @param userId アカウント情報のuserId
	 * @param userKey アカウント情報のuserKey
	 * @param listener 結果受付リスナー
	 * @return 呼び出しID
	 */
	public static int unregistUser(final Long userId, final String userKey, final ConnectionResultListener listener) {
		//idは一意のインクリメンタル
		final int id = currentId++;

		new Thread(new Runnable(){
			public void run() {
				try {
					Map<String, String> param = new HashMap<String, String>();
					param.put("id", String.valueOf(userId));
					param.put("key", userKey);
					// Only id and key are sent, to the remove endpoint.
					URL url = new URL(RANKING_ADDRESS + REMOVE_API + getParameterString(param));
					HttpURLConnection http = (HttpURLConnection)url.openConnection();
					http.setRequestMethod("GET");
					http.setReadTimeout(TIMEOUT);
					http.connect();

					int responseCode = http.getResponseCode();
					if(responseCode == 200){
						InputStream in = http.getInputStream();
						String body = new String();
						byte[] buff = new byte[1024];
						for(;;){
							int read = in.read(buff);
							if(read <= 0)
								break;
							body += new String(buff, 0, read, "UTF-8");
						}
						in.close();
						http.disconnect();

						handler.sendMessage(handler.obtainMessage(CONNECTION_SUCCESS,
								new Object[]{listener, id, body}));
					}else{
						http.disconnect();

						//たぶん、なにかうまくいかなかった
						handler.sendMessage(handler.obtainMessage(CONNECTION_FAILURE,
								new Object[]{listener, id, responseCode}));
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(CONNECTION_FAILURE,
							new Object[]{listener, id, 0}));
				}
			}
		}).start();
		return id;
	}

	/**
	 * 順位表を取得する
	 * @param listener 結果受付リスナー
	 * @return 呼び出しID
	 */
	public static int getRanking(final OnReceiveRankingListener listener){
		final int id = currentId++;	//idは一意のインクリメンタル
		new Thread(new Runnable(){
			@SuppressWarnings("deprecation")
			public void run() {
				// Declared outside the try so the finally block can disconnect even if parsing
				// throws.
				HttpURLConnection http = null;
				try {
					Map<String, String> param = new HashMap<String, String>();
					param.put("mode", "0");
					URL url = new URL(RANKING_ADDRESS + GET_API + getParameterString(param));
					http = (HttpURLConnection)url.openConnection();
					http.setRequestMethod("GET");
					http.setReadTimeout(TIMEOUT);
					http.connect();

					int responseCode = http.getResponseCode();
					if(responseCode == 200){
						InputStream in = http.getInputStream();
						// Collects the raw bytes and decodes them once as UTF-8 after the whole
						// body has arrived.
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						byte[] buff = new byte[1024];
						for(;;){
							int read = in.read(buff);
							if(read <= 0)
								break;
							body.write(buff, 0, read);
						}
						in.close();
						http.disconnect();	//なにかJSONっぽい文字列が帰ってくることを期待

						//ランキングのjsonだけ取り出して、RankingDataに取り込む
						JSONObject root = new JSONObject(body.toString("UTF-8"));
						JSONArray array = root.getJSONArray("ranking");
						List<RankingData> ranking = new ArrayList<RankingData>();
						for(int i=0; i<array.length(); ++i){
							JSONObject data = array.getJSONObject(i);
							// Reverses the scaling from updateScore: height 1234 becomes 1.234 and
							// power 987 becomes 9.87. "date" is read as epoch milliseconds, and
							// list order follows the server's array.
							ranking.add(new RankingData(
									data.getString("name"),
									(float)data.getInt("duration"),
									data.getInt("height")/1000f,
									data.getInt("power")/100f,
									data.getInt("score"),
									new Date(data.getLong("date")),
									data.getString("model")));
						}

						handler.sendMessage(handler.obtainMessage(RECEIVE_RANKING,
								new Object[]{listener, id, ranking}));
					}else{
						http.disconnect();

						//たぶん、なにかうまくいかなかった
						handler.sendMessage(handler.obtainMessage(RECEIVE_FAILURE,
								new Object[]{listener, id, responseCode}));
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(RECEIVE_FAILURE,
							new Object[]{listener, id, 0}));
				} finally {
					// Runs on every path, including the exception path where no disconnect
					// happened earlier.
					if(http != null)	http.disconnect();
				}
			}
		}).start();
		return id;
	}

	/**
	 * Lets screens open the ranking server's base address directly.
	 */
	public static String getRankingSite(){
		return RANKING_ADDRESS;
	}

	/**
	 * Builds "?k1=v1&k2=v2&" from the map and appends "check=" plus a digest. For {"mode":"0"} the
	 * result is "?mode=0&check=" followed by the hex digits.
	 */
	private static String getParameterString(Map<String, String> parameters){
		try {
			String parameter = "?";
			for(Map.Entry<String, String> entry : parameters.entrySet()){
				// Only values are URL-encoded; keys go in as given. HashMap order decides the pair
				// order, which is fine because the digest is taken over this exact string.
				parameter += entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8") + "&";
			}

			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Hashes the query text, including its trailing '&', with SALT appended, so the server
			// can recompute the digest from the same string.
			byte[] md5 = digest.digest((parameter+SALT).getBytes("US-ASCII"));
			StringBuilder check = new StringBuilder();
			// Keeps only the first 4 of MD5's 16 bytes.
			for(int i=0; i<md5.length && i<4; ++i){
				// Masking with 0xff turns each signed byte into 0..255, and toHexString gives one
				// or two digits: 0x0a gives "a", 0xc3 gives "c3".
				check.append(Integer.toHexString(md5[i] & 0xff));
			}
			parameter += "check=" + check.toString();
			return parameter;
		}catch(Exception e){
			e.printStackTrace();
			// On any exception the query becomes an empty string, so the request goes to the bare
			// API path.
			return "";
		}
	}

	/**
	 * 順位表に乗るデータをまとめるクラス
	 */
	public static class RankingData{
		/**
		 * When built by getRanking, duration is in seconds, height in metres and power in the
		 * units named for updateScore, already scaled back from the server's integers.
		 */
		private String userName;
		private Float flightDuration;
		private Float flightHeight;
		private Float throwPower;
		private Integer gameScore;
		private Date playDate;
		private String modelName;
		public RankingData(String userName, Float flightDuration, Float flightHeight, Float throwPower,
				Integer gameScore, Date playDate, String modelName) {
			this.userName = userName;
			this.flightDuration = flightDuration;
			this.flightHeight = flightHeight;
			this.throwPower = throwPower;
			this.gameScore = gameScore;
			this.playDate = playDate;
			this.modelName = modelName;
		}
		public String getUserName() {
			return userName;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public Float getFlightDuration() {
			return flightDuration;
		}
		public void setFlightDuration(Float flightDuration) {
			this.flightDuration = flightDuration;
		}
		public Float getFlightHeight() {
			return flightHeight;
		}
		public void setFlightHeight(Float flightHeight) {
			this.flightHeight = flightHeight;
		}
		public Float getThrowPower() {
			return throwPower;
		}
		public void setThrowPower(Float throwPower) {
			this.throwPower = throwPower;
		}
		public Integer getGameScore() {
			return gameScore;
		}
		public void setGameScore(Integer gameScore) {
			this.gameScore = gameScore;
		}
		public Date getPlayDate() {
			return playDate;
		}
		public void setPlayDate(Date playDate) {
			this.playDate = playDate;
		}
		public String getModelName() {
			return modelName;
		}
		public void setModelName(String modelName) {
			this.modelName = modelName;
		}
	}
}
