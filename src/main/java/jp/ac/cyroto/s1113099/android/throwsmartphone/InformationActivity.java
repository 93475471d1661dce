/*
 * Shows the stored best result and play count, and lets the user wipe the best result after
 * confirming. For registered users the reset is first sent to the ranking server, with a progress
 * dialog shown meanwhile. resetConnectionListener then clears the local values and closes the
 * screen on success, or reports the error. Unregistered users get the local reset at once.
 * onResume re-reads the preferences each time the screen returns, so the values match changes made
 * on other screens.
 */
package jp.ac.cyroto.s1113099.android.throwsmartphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import jp.ac.cyroto.s1113099.android.throwsmartphone.Pref.Default;
import jp.ac.cyroto.s1113099.android.throwsmartphone.RankingManager.ConnectionResultListener;

public class InformationActivity extends Activity {
	SharedPreferences pref;
	Button resetHiscoreButton;
	AdView adView;
	ProgressDialog dialog;
	/**
	 * The local best result is cleared only after the server confirms, so a failed request leaves
	 * both copies unchanged.
	 */
	ConnectionResultListener resetConnectionListener = new ConnectionResultListener() {
		@Override
		public void onSuccess(int id, String response) {
			dialog.dismiss();
			pref.edit()
				.putFloat(Pref.HISCORE_DURATION, Default.HISCORE_DURATION)
				.putFloat(Pref.HISCORE_HEIGHT, Default.HISCORE_HEIGHT)
				.putFloat(Pref.HISCORE_POWER, Default.HISCORE_POWER)
				.putInt(Pref.HISCORE_SCORE, Default.HISCORE_SCORE)
				.putString(Pref.HISCORE_RATING, Default.HISCORE_RATING)
				.commit();
			Toast.makeText(InformationActivity.this, R.string.reset_hiscore_success, Toast.LENGTH_SHORT).show();
			finish();
		}
		@Override
		public void onFailure(int id, int status_code) {
			dialog.dismiss();
			// A status code of 0 is treated as no connection; any other code is shown as a server
			// error.
			if(status_code == 0){
				Toast.makeText(InformationActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(InformationActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infomation);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		resetHiscoreButton = (Button) findViewById(R.id.resetHiscoreButton);
		resetHiscoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(InformationActivity.this)
					.setTitle(R.string.confirm)
					.setMessage(R.string.reset_hiscore_summary)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(pref.getBoolean(Pref.REGIST_USER, Default.REGIST_USER)){
								// 登録済ユーザーならサーバに送る
								InformationActivity.this.dialog = ProgressDialog.show(InformationActivity.this,
										getText(R.string.connection_wait),
										getText(R.string.reset_hiscore_progress),
										false, true);
								RankingManager.resetScore(
										pref.getLong(Pref.USER_ID, Default.USER_ID),
										pref.getString(Pref.USER_KEY, Default.USER_KEY),
										resetConnectionListener);
							}else{
								// Same local reset as the server success path, without the network
								// round trip.
								pref.edit()
									.putFloat(Pref.HISCORE_DURATION, Default.HISCORE_DURATION)
									.putFloat(Pref.HISCORE_HEIGHT, Default.HISCORE_HEIGHT)
									.putFloat(Pref.HISCORE_POWER, Default.HISCORE_POWER)
									.putInt(Pref.HISCORE_SCORE, Default.HISCORE_SCORE)
									.putString(Pref.HISCORE_RATING, Default.HISCORE_RATING)
									.commit();
								Toast.makeText(InformationActivity.this, R.string.reset_hiscore_success, Toast.LENGTH_SHORT).show();
								finish();
							}
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.setCancelable(true)
					.create()
					.show();
			}
		});
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The banner is created for this screen and released in onDestroy.
		adView = AdManager.getView(this);
		((ViewGroup) findViewById(R.id.adView)).addView(adView);
	}
	@Override
	protected void onResume() {
		// Height is stored in metres and shown in centimetres with one decimal, so 1.47 becomes
		// 147.0; power is shown with two decimals.
		super.onResume();
		((TextView) findViewById(R.id.hiscoreHeight)).setText(String.format("%.1f", pref.getFloat(Pref.HISCORE_HEIGHT, Default.HISCORE_HEIGHT)*100));
		((TextView) findViewById(R.id.hiscorePower)).setText(String.format("%.2f", pref.getFloat(Pref.HISCORE_POWER, Default.HISCORE_POWER)));
		((TextView) findViewById(R.id.hiscoreScore)).setText(String.valueOf(pref.getInt(Pref.HISCORE_SCORE, Default.HISCORE_SCORE)));
		((TextView) findViewById(R.id.hiscoreRating)).setText(pref.getString(Pref.HISCORE_RATING, Default.HISCORE_RATING));
		((TextView) findViewById(R.id.playCount)).setText(getString(R.string.play_count_templete,
				pref.getInt(Pref.PLAY_COUNT, Default.PLAY_COUNT)));
	}
	@Override
	protected void onDestroy() {
		// Releases the banner created in onCreate before the activity is torn down.
		adView.destroy();
		super.onDestroy();
	}
}
