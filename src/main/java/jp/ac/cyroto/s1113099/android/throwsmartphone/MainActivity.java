/*
 * Main screen that runs one throw at a time. The game button toggles between startGame and
 * endGame. On landing, Game calls finishListener, which scores the throw, picks a rating and a
 * sound, saves the play count and best result, and uploads the best result for registered users.
 * Results are revealed one by one through delayed messages to handler, which reads the last*
 * fields the listener filled in and re-enables the buttons at the end. onCreate also shows a
 * warning that must be accepted to continue, sends first-time users to registration and patches
 * preferences after an app update.
 */
package jp.ac.cyroto.s1113099.android.throwsmartphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.util.Random;

import jp.ac.cyroto.s1113099.android.throwsmartphone.Game.OnFinishListener;
import jp.ac.cyroto.s1113099.android.throwsmartphone.Pref.Default;
import jp.ac.cyroto.s1113099.android.throwsmartphone.RankingManager.ConnectionResultListener;

public class MainActivity extends Activity {
	/**
	 * Message codes for handler: the first four each reveal one result field, and ENABLE_BUTTON
	 * ends the reveal.
	 */
	private static final int RESULT_HEIGHT = 0;
	private static final int RESULT_POWER = 1;
	private static final int RESULT_SCORE = 2;
	private static final int RESULT_RATING = 3;
	private static final int ENABLE_BUTTON = 4;
	
	SharedPreferences pref;
	Game game;
	Button gameButton;
	Button rankingButton;
	Button shareButton;
	TextView resultHeight;
	TextView resultPower;
	TextView resultScore;
	TextView resultRating;
	TextView connectionState;
	View resultView;
	ImageView imageView;
	AdView adView;
	MediaPlayer mp;
	Random rand;
	/**
	 * Results of the latest throw, kept for the delayed reveal and the share text.
	 */
	String lastRating;
	float lastHeight;
	float lastPower;
	int lastScore;
	/**
	 * NEXT_SEND is cleared only on success, so after a failure the best result is sent again after
	 * the next game.
	 */
	ConnectionResultListener updateConnectionListener = new ConnectionResultListener() {
		@Override
		public void onSuccess(int id, String data) {
			connectionState.setText(R.string.hiscore_send_success);
			pref.edit().putBoolean(Pref.NEXT_SEND, false).commit();
		}
		@Override
		public void onFailure(int id, int status_code) {
			if(status_code == 0){
				connectionState.setText(R.string.connection_error);
			}else{
				connectionState.setText(R.string.server_error);
			}
		}
	};
	OnFinishListener finishListener = new OnFinishListener() {
		@Override
		public void onFinish(float flightDuration, float flightHeight, float throwPower) {
			// The score grows linearly with height and with the square root of power, then
			// truncates to int; for example, 1.0 m and power 4 give 1000·1·2·3.162 = 6324. Power
			// is at most 10 after clipping, and its square root is about 3.162.
			final int score = (int) (1000f * flightHeight * Math.sqrt(throwPower) * 3.162);
			// Throws under 2 m play one of four sounds chosen at random; higher throws play a
			// clap.
			if(pref.getBoolean(Pref.SOUND_MODE, Default.SOUND_MODE)){
				if(flightHeight < 2.0){
					switch(rand.nextInt(4)){
					case 0:
						mp = MediaPlayer.create(MainActivity.this, R.raw.se01);
						break;
					case 1:
						mp = MediaPlayer.create(MainActivity.this, R.raw.se02);
						break;
					case 2:
						mp = MediaPlayer.create(MainActivity.this, R.raw.se03);
						break;
					case 3:
						mp = MediaPlayer.create(MainActivity.this, R.raw.se04);
						break;
					default:
						mp = MediaPlayer.create(MainActivity.this, R.raw.se01);
						break;
					}
				}else{
					mp = MediaPlayer.create(MainActivity.this, R.raw.clap);
				}
				try{	// 再生に失敗しても無視する
					mp.start();
				}catch(Exception e){}
			}
			// The first matching check wins, so a weak throw above 10 cm gets rating_0 whatever
			// its height.
			if(throwPower < 1.5 && flightHeight > 0.1){	// 投てき力が弱いのに高さが出ている場合
				lastRating = getString(R.string.rating_0);
			}else if(flightHeight < 0.2){		// 20cm未満
				lastRating = getString(R.string.rating_1);
			}else if(flightHeight < 0.8){		// 20～80cm
				lastRating = getString(R.string.rating_2);
			}else if(flightHeight < 1.6){		// 80～160cm
				lastRating = getString(R.string.rating_3);
			}else if(flightHeight < 2.4){		// 160～240cm
				lastRating = getString(R.string.rating_4);
			}else{								// 240cm～
				lastRating = getString(R.string.rating_5);
			}
			// These fields must be set before the delayed messages below, which read them when
			// they fire.
			lastHeight = flightHeight;
			lastPower = throwPower;
			lastScore = score;
			imageView.setVisibility(View.GONE);
			shareButton.setVisibility(View.VISIBLE);
			// The share and game buttons stay disabled until ENABLE_BUTTON arrives, so no new
			// throw or share can start during the reveal.
			shareButton.setEnabled(false);
			resultView.setVisibility(View.VISIBLE);
			gameButton.setEnabled(false);
			handler.sendEmptyMessageDelayed(RESULT_HEIGHT, 400);
			handler.sendEmptyMessageDelayed(RESULT_POWER, 800);
			handler.sendEmptyMessageDelayed(RESULT_SCORE, 1200);
			handler.sendEmptyMessageDelayed(RESULT_RATING, 1800);
			handler.sendEmptyMessageDelayed(ENABLE_BUTTON, 1800);
			gameButton.setText(R.string.start);
			pref.edit().putInt(Pref.PLAY_COUNT, pref.getInt(Pref.PLAY_COUNT, Default.PLAY_COUNT)+1).commit();
			// Ties also replace the stored best and mark it for sending; with the default of 0,
			// any throw passes.
			if(score >= pref.getInt(Pref.HISCORE_SCORE, Default.HISCORE_SCORE)){
				pref.edit()
					.putFloat(Pref.HISCORE_DURATION, flightDuration)
					.putFloat(Pref.HISCORE_HEIGHT, flightHeight)
					.putFloat(Pref.HISCORE_POWER, throwPower)
					.putInt(Pref.HISCORE_SCORE, score)
					.putString(Pref.HISCORE_RATING, lastRating)
					.putBoolean(Pref.NEXT_SEND, true)
					.commit();
			}
			// Sends the stored best rather than this throw, which also covers a best result whose
			// earlier upload failed.
			if(pref.getBoolean(Pref.REGIST_USER, Default.REGIST_USER)
					&& pref.getBoolean(Pref.NEXT_SEND, Default.NEXT_SEND)){
				connectionState.setText(R.string.hiscore_sending);
				RankingManager.updateScore(
						pref.getFloat(Pref.HISCORE_DURATION, Default.HISCORE_DURATION),
						pref.getFloat(Pref.HISCORE_HEIGHT, Default.HISCORE_HEIGHT),
						pref.getFloat(Pref.HISCORE_POWER, Default.HISCORE_POWER),
						pref.getInt(Pref.HISCORE_SCORE, Default.HISCORE_SCORE),
						pref.getLong(Pref.USER_ID, Default.USER_ID),
						pref.getString(Pref.USER_KEY, Default.USER_KEY),
						updateConnectionListener);
			}
		}
	};
	/**
	 * Created along with the activity on the main thread, so its messages run there and may update
	 * views.
	 */
	private final Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case RESULT_HEIGHT:
				resultHeight.setText(String.format("%.1f", lastHeight*100));
				break;
			case RESULT_POWER:
				resultPower.setText(String.format("%.2f", lastPower));
				break;
			case RESULT_SCORE:
				resultScore.setText(String.valueOf(lastScore));
				break;
			case RESULT_RATING:
				resultRating.setText(lastRating);
				break;
			case ENABLE_BUTTON:
				gameButton.setEnabled(true);
				rankingButton.setEnabled(true);
				shareButton.setEnabled(true);
				adView.setVisibility(View.VISIBLE);
				break;
			}
		};
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		rand = new Random(System.currentTimeMillis());
		// Without an accelerometer the screen closes at once, and the early return skips all the
		// view setup below.
		try {
			game = new Game(this);
		} catch (SensorNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.sensor_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		imageView = (ImageView) findViewById(R.id.imageView);
		gameButton = (Button) findViewById(R.id.gameButton);
		gameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(game.isRunning()){
					endGame();
				}else{
					startGame();
				}
			}
		});
		rankingButton = (Button) findViewById(R.id.rankingButton);
		rankingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, RankingViewActivity.class));
			}
		});
		shareButton = (Button)findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(
						R.string.share_templete,
						lastHeight*100f, lastScore,	lastRating,
						Build.MODEL));
				startActivity(Intent.createChooser(intent, getText(R.string.share_score)));
			}
		});
		resultView = findViewById(R.id.resultView);
		resultHeight = (TextView) findViewById(R.id.resultHeight);
		resultPower = (TextView) findViewById(R.id.resultPower);
		resultScore = (TextView) findViewById(R.id.resultScore);
		resultRating = (TextView) findViewById(R.id.resultRating);
		connectionState = (TextView) findViewById(R.id.connectionState);
		adView = AdManager.getView(this);
		((ViewGroup) findViewById(R.id.adView)).addView(adView);
		// The warning cannot be dismissed except by its buttons; cancel closes the screen, and
		// registration opens only on the first acceptance.
		new AlertDialog.Builder(this)
			.setTitle(R.string.warnings_title)
			.setMessage(R.string.warnings)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(pref.getBoolean(Pref.FIRST_RUN, Default.FIRST_RUN)){
						pref.edit().putBoolean(Pref.FIRST_RUN, false).commit();
						startActivity(new Intent(MainActivity.this, RegistUserActivity.class));
					}
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setCancelable(false)
			.create()
			.show();
		try {
			// アップデート時、nameに値が入っていない場合の埋め合わせ
			int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			// Runs once per installed version, because the stored version is raised to the current
			// code inside the check.
			if(pref.getInt(Pref.VERSION, Default.VERSION) < version){
				pref.edit().putInt(Pref.VERSION, version).commit();
				if(pref.getBoolean(Pref.REGIST_USER, Default.REGIST_USER)
						&& pref.getString(Pref.USER_NAME, Default.USER_NAME).equals("")){
					// ユーザー登録しているのに名前がない場合は既定の名前を入れる
					pref.edit().putString(Pref.USER_NAME, getString(R.string.no_name)).commit();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {}
	}
	/**
	 * Clears the previous results and stops any sound still playing, so each throw starts from a
	 * blank screen; ranking stays disabled and the ad hidden until the game ends or the reveal
	 * finishes.
	 */
	private void startGame(){
		game.startGame(finishListener);
		gameButton.setText(R.string.end);
		resultView.setVisibility(View.GONE);
		imageView.setImageResource(R.drawable.throwphone);
		imageView.setVisibility(View.VISIBLE);
		shareButton.setVisibility(View.GONE);
		adView.setVisibility(View.INVISIBLE);
		connectionState.setText("");
		resultHeight.setText("");
		resultPower.setText("");
		resultScore.setText("");
		resultRating.setText("");
		rankingButton.setEnabled(false);
		if(mp != null){
			if(mp.isPlaying())	mp.stop();
			mp.release();
			mp = null;
		}
	}
	/**
	 * Manual stop, which restores the title screen without scoring, since Game then never calls
	 * finishListener.
	 */
	private void endGame(){
		game.endGame();
		gameButton.setText(R.string.start);
		imageView.setImageResource(R.drawable.title);
		rankingButton.setEnabled(true);
		adView.setVisibility(View.VISIBLE);
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(!pref.getBoolean(Pref.REGIST_USER, Default.REGIST_USER)){
			// 未登録ユーザーなら、その旨を表示させる
			connectionState.setText(R.string.not_regist);
		}else{
			// またそうでないなら空白にしておく
			connectionState.setText("");
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Released here so sound does not continue in the background; a new player is created for
		// the next throw.
		if(mp != null){
			if(mp.isPlaying())	mp.stop();
			mp.release();
			mp = null;
		}
	}
	@Override
	protected void onDestroy() {
		// game and adView can be null here because onCreate may have finished early.
		if(game != null)	game.endGame();	// a throw in progress leaves no sensor listener behind
		if(adView != null)	adView.destroy();
		super.onDestroy();
	}
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving the app mid-throw cancels the throw instead of leaving the sensor running.
		if(game.isRunning()){
			endGame();
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getKeyCode() == KeyEvent.KEYCODE_HOME){	// HOMEキーでゲームを終了する
			// Calls Game.endGame directly, so only sensing stops and the screen keeps its in-game
			// state.
			game.endGame();
		}
		return super.dispatchKeyEvent(event);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu while a throw is in progress, so settings or information cannot open mid-throw.
		if(game.isRunning()){
			return false;
		}else{
			super.onCreateOptionsMenu(menu);
			getMenuInflater().inflate(R.menu.mainmenu, menu);
			return true;
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(MainActivity.this, SettingsActivity.class));
			break;
		case R.id.infomation:
			startActivity(new Intent(MainActivity.this, InformationActivity.class));
			break;
		}
		return true;
	}
}
