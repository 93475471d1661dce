package jp.ac.cyroto.s1113099.android.throwsmartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Sensor accelerometer;

	private static SensorManager sensorManager() {
		return RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
	}

	/** Gives the device an accelerometer, and its sounds media info. */
	static Sensor addAccelerometer() {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager()).addSensor(accelerometer);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
		return accelerometer;
	}

	private ActivityController<MainActivity> launch() {
		accelerometer = addAccelerometer();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private MainActivity launchWithAccelerometer() {
		return launch().get();
	}

	private static void accelerate(Sensor accelerometer, long nanos, float z) {
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setTimestamp(nanos).setValues(new float[]{0, 0, z}).build());
	}

	/** Delivers a throw: a peak, a flight of the given length, a catch. */
	private static void deliverThrow(Sensor accelerometer, float peak, long flightMillis) {
		accelerate(accelerometer, 1_000_000_000L, peak);
		accelerate(accelerometer, 1_100_000_000L, 0.5f);
		accelerate(accelerometer, 1_100_000_000L + flightMillis * 1_000_000L, 9.8f);
	}

	/** Starts a throw with the game button and delivers it. */
	static void throwPhone(MainActivity activity, Sensor accelerometer, float peak, long flightMillis) {
		activity.gameButton.performClick();
		deliverThrow(accelerometer, peak, flightMillis);
	}

	/** Throws and waits until the whole result shows. */
	private void throwAndShow(MainActivity activity, float peak, long flightMillis) {
		throwPhone(activity, accelerometer, peak, flightMillis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
	}

	private static DataSource sound(int id) {
		return DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + id);
	}

	private static String text(View view) {
		return ((android.widget.TextView) view).getText().toString();
	}

	static void press(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchShowsTheWarningAndOkOpensRegistrationOnTheFirstRunOnly() {
		MainActivity activity = launchWithAccelerometer();
		AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		assertEquals(activity.getString(R.string.warnings), shadowOf(warning).getMessage().toString());
		assertFalse(shadowOf(warning).isCancelable());
		assertEquals("Start", text(activity.findViewById(R.id.gameButton)));
		assertEquals(activity.getString(R.string.not_regist), activity.connectionState.getText().toString());

		press(DialogInterface.BUTTON_POSITIVE);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(RegistUserActivity.class.getName(), next.getComponent().getClassName());

		MainActivity later = launchWithAccelerometer();
		press(DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(later).getNextStartedActivity());
		assertFalse(later.isFinishing());
	}

	@Test
	public void cancellingTheWarningFinishesAndDestroysTheBanner() {
		ActivityController<MainActivity> controller = launch();
		ViewGroup banner = (ViewGroup) controller.get().findViewById(R.id.adView);
		assertTrue(banner.getChildAt(0) instanceof AdView);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(controller.get().isFinishing());
		controller.destroy();
		assertEquals(0, banner.getChildCount());
	}

	@Test
	public void withoutAccelerometerTheSensorErrorShowsAndTheActivityFinishes() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		assertTrue(controller.get().isFinishing());
		assertEquals(controller.get().getString(R.string.sensor_error), ShadowToast.getTextOfLatestToast());
		controller.destroy();
	}

	@Test
	public void aThrowIsMeasuredShownCountedAndKeptAsTheHighScore() {
		MainActivity activity = launchWithAccelerometer();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		activity.gameButton.performClick();
		assertEquals("End", text(activity.gameButton));
		assertEquals(View.VISIBLE, activity.imageView.getVisibility());
		assertEquals(R.drawable.throwphone, shadowOf(activity.imageView.getDrawable()).getCreatedFromResId());
		assertFalse(activity.rankingButton.isEnabled());
		assertTrue(shadowOf(sensorManager()).hasListener(activity.game, accelerometer));

		// peak 13.5 m/s^2 is power 4; a 1000 ms flight is 1.47 m; 1000 * 1.47 * 2 * 3.162 = 9296
		deliverThrow(accelerometer, 13.5f, 1000);
		assertFalse(activity.game.isRunning());
		assertFalse(shadowOf(sensorManager()).hasListener(activity.game));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals("147.0", text(activity.resultHeight));
		assertEquals("", text(activity.resultScore));
		assertFalse(activity.gameButton.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertEquals("4.00", text(activity.resultPower));
		assertEquals("9296", text(activity.resultScore));
		assertEquals(activity.getString(R.string.rating_3), text(activity.resultRating));
		assertTrue(activity.gameButton.isEnabled() && activity.rankingButton.isEnabled() && activity.shareButton.isEnabled());
		assertTrue(Arrays.asList(sound(R.raw.se01), sound(R.raw.se02), sound(R.raw.se03), sound(R.raw.se04))
				.contains(shadowOf(activity.mp).getDataSource()));
		assertTrue(activity.mp.isPlaying());

		assertEquals(1, pref.getInt(Pref.PLAY_COUNT, 0));
		assertEquals(9296, pref.getInt(Pref.HISCORE_SCORE, 0));
		assertEquals(1000f, pref.getFloat(Pref.HISCORE_DURATION, 0), 0.01f);
		assertEquals(1.47f, pref.getFloat(Pref.HISCORE_HEIGHT, 0), 0.0001f);
		assertEquals(4f, pref.getFloat(Pref.HISCORE_POWER, 0), 0.0001f);
		assertEquals(activity.getString(R.string.rating_3), pref.getString(Pref.HISCORE_RATING, ""));
		assertTrue(pref.getBoolean(Pref.NEXT_SEND, false));
	}

	@Test
	public void aLowerScoreKeepsTheHighScoreAndSoundOffPlaysNothing() {
		MainActivity activity = launchWithAccelerometer();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		throwAndShow(activity, 13.5f, 1200);
		// 2.12 m: the clap
		assertEquals(sound(R.raw.clap), shadowOf(activity.mp).getDataSource());
		int hiscore = pref.getInt(Pref.HISCORE_SCORE, 0);

		pref.edit().putBoolean(Pref.SOUND_MODE, false).commit();
		throwAndShow(activity, 13.5f, 500);
		assertNull(activity.mp);
		assertEquals(2, pref.getInt(Pref.PLAY_COUNT, 0));
		assertEquals(hiscore, pref.getInt(Pref.HISCORE_SCORE, 0));
		assertEquals(2.1168f, pref.getFloat(Pref.HISCORE_HEIGHT, 0), 0.0001f);
	}

	@Test
	public void theRatingFollowsTheHeightBandsAndAWeakThrowThatFlew() {
		MainActivity activity = launchWithAccelerometer();
		int[][] throwsAndRatings = {
				{150, R.string.rating_1},	// 3.3 cm
				{700, R.string.rating_2},	// 72 cm
				{1000, R.string.rating_3},	// 147 cm
				{1200, R.string.rating_4},	// 212 cm
				{1500, R.string.rating_5},	// 331 cm
		};
		for (int[] t : throwsAndRatings) {
			throwAndShow(activity, 13.5f, t[0]);
			assertEquals(activity.getString(t[1]), text(activity.resultRating));
		}
		// power 1 (< 1.5) with 72 cm of height
		throwAndShow(activity, 10.5f, 700);
		assertEquals(activity.getString(R.string.rating_0), text(activity.resultRating));
	}

	@Test
	public void theGameButtonLeavingOrClosingTheScreenAbortsAThrow() {
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		activity.gameButton.performClick();
		activity.gameButton.performClick();
		assertEquals("Start", text(activity.gameButton));
		assertEquals(R.drawable.title, shadowOf(activity.imageView.getDrawable()).getCreatedFromResId());
		assertTrue(activity.rankingButton.isEnabled());
		assertFalse(activity.game.isRunning() || shadowOf(sensorManager()).hasListener(activity.game));

		activity.gameButton.performClick();
		controller.userLeaving();
		assertEquals("Start", text(activity.gameButton));
		assertFalse(activity.game.isRunning() || shadowOf(sensorManager()).hasListener(activity.game));

		activity.gameButton.performClick();
		controller.pause().stop().destroy();
		assertFalse(shadowOf(sensorManager()).hasListener(activity.game));
	}

	@Test
	public void shareSendsTheLastResultAsText() {
		MainActivity activity = launchWithAccelerometer();
		throwAndShow(activity, 13.5f, 1000);
		activity.shareButton.performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("I threw my phone 147.0 cm high and scored 9296 points: "
				+ activity.getString(R.string.rating_3) + " (" + Build.MODEL + ")", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theOptionsMenuOpensSettingsAndInformationButNotDuringAThrow() {
		MainActivity activity = launchWithAccelerometer();
		assertEquals(activity.getString(R.string.settings), shadowOf(activity).getOptionsMenu().findItem(R.id.settings).getTitle().toString());
		shadowOf(activity).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.infomation);
		assertEquals(InformationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.gameButton.performClick();
		assertFalse(activity.onCreateOptionsMenu(new RoboMenu(activity)));
	}
}
