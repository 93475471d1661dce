package jp.ac.cyroto.s1113099.android.throwsmartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.ac.cyroto.s1113099.android.throwsmartphone.RankingManager.RankingData;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import rankingserver.RankingServer;

/** The online jobs, against the ranking server stand-in at the address in ranking.address. */
@RunWith(RobolectricTestRunner.class)
public class RankingJobsTest {
	static final int PORT = URI.create(System.getProperty("ranking.address")).getPort();
	private static HttpServer server;
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@BeforeClass
	public static void startTheStandIn() throws IOException {
		try {
			server = RankingServer.start(PORT, RankingServer.SALT);
		} catch (BindException e) {
			// a stand-in started from the command line answers there
		}
	}

	@AfterClass
	public static void stopTheStandIn() {
		if (server != null) server.stop(0);
	}

	/** Lets the main thread handle the server's answers until done, for 10 s at most. */
	static void await(BooleanSupplier done) {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Types the name into RegistUserActivity and presses register, as the player does. */
	static RegistUserActivity register(String name) {
		RegistUserActivity activity = Robolectric.setupActivity(RegistUserActivity.class);
		((EditText) activity.findViewById(R.id.nameEdit)).setText(name);
		activity.findViewById(R.id.registButton).performClick();
		await(() -> !activity.dialog.isShowing());
		return activity;
	}

	/** Plays one throw in MainActivity and waits until the upload it starts has its answer. */
	static MainActivity playAndSend(float peak, long flightMillis) {
		Sensor accelerometer = MainActivityTest.addAccelerometer();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		MainActivityTest.throwPhone(activity, accelerometer, peak, flightMillis);
		String sending = activity.getString(R.string.hiscore_sending);
		assertEquals(sending, activity.connectionState.getText().toString());
		await(() -> !sending.equals(activity.connectionState.getText().toString()));
		return activity;
	}

	static List<RankingData> ranking() {
		List<List<RankingData>> received = new ArrayList<>();
		RankingManager.getRanking(new RankingManager.OnReceiveRankingListener() {
			public void onReceiveRanking(int id, List<RankingData> ranking) {
				received.add(ranking);
			}
			public void onFailure(int id, int resultCode) {
				fail("ranking failed: " + resultCode);
			}
		});
		await(() -> !received.isEmpty());
		return received.get(0);
	}

	static RankingData find(List<RankingData> ranking, String name) {
		for (RankingData data : ranking) {
			if (data.getUserName().equals(name)) return data;
		}
		return null;
	}

	@Test
	public void registeringStoresTheAccountAndCloses() {
		RegistUserActivity activity = register("Ichiro");
		assertTrue(pref.getBoolean(Pref.REGIST_USER, false));
		assertEquals("Ichiro", pref.getString(Pref.USER_NAME, ""));
		assertTrue(pref.getLong(Pref.USER_ID, -1) > 0);
		assertFalse(pref.getString(Pref.USER_KEY, "").isEmpty());
		assertEquals(activity.getString(R.string.regist_success), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aNewHighScoreIsSentAndStandsInTheRanking() {
		register("Uploader");
		MainActivity activity = playAndSend(13.5f, 1000);
		assertEquals(activity.getString(R.string.hiscore_send_success), activity.connectionState.getText().toString());
		assertFalse(pref.getBoolean(Pref.NEXT_SEND, true));
		RankingData sent = find(ranking(), "Uploader");
		assertEquals(9296, (int) sent.getGameScore());
		assertEquals(1000f, sent.getFlightDuration(), 0f);
		assertEquals(1.47f, sent.getFlightHeight(), 0.001f);
		assertEquals(4f, sent.getThrowPower(), 0.001f);
		assertEquals(Build.MODEL, sent.getModelName());
	}

	@Test
	public void aFailedUploadIsSentAgainAfterTheNextGame() {
		register("Retrier");
		String key = pref.getString(Pref.USER_KEY, "");
		pref.edit().putString(Pref.USER_KEY, "wrong").commit();
		MainActivity first = playAndSend(13.5f, 1000);
		assertEquals(first.getString(R.string.server_error), first.connectionState.getText().toString());
		assertTrue(pref.getBoolean(Pref.NEXT_SEND, false));

		pref.edit().putString(Pref.USER_KEY, key).commit();
		MainActivity next = playAndSend(13.5f, 500);
		assertEquals(next.getString(R.string.hiscore_send_success), next.connectionState.getText().toString());
		assertEquals(9296, (int) find(ranking(), "Retrier").getGameScore());
	}

	@Test
	public void theRankingListsThePlayersBestFirstAndATapShowsTheDetail() {
		register("Low");
		playAndSend(13.5f, 500);
		// a multibyte name longer than the 1024-byte read buffer
		String highName = "高".repeat(400);
		register(highName);
		playAndSend(13.5f, 1200);

		RankingViewActivity activity = Robolectric.setupActivity(RankingViewActivity.class);
		await(() -> !activity.dialog.isShowing());
		ListView list = activity.getListView();
		int high = -1, low = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			assertEquals((i + 1) + ".", ((TextView) row.findViewById(R.id.rankView)).getText().toString());
			String name = ((TextView) row.findViewById(R.id.nameView)).getText().toString();
			int score = Integer.parseInt(((TextView) row.findViewById(R.id.scoreView)).getText().toString());
			if (i > 0) assertTrue(score <= ((RankingData) list.getAdapter().getItem(i - 1)).getGameScore());
			if (name.equals(highName)) high = i;
			if (name.equals("Low")) low = i;
		}
		assertTrue(high >= 0 && high < low);

		shadowOf(list).performItemClick(low);
		AlertDialog detail = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// 500 ms: 0.3675 m, sent as 367 mm
		assertTrue(shadowOf(detail).getMessage().toString().startsWith(
				"Name: Low\nHeight: 36.7 cm\nScore: 2324\nModel: " + Build.MODEL + "\nDate: "));
	}

	@Test
	public void unregisteringRemovesThePlayerAndClearsTheAccount() {
		register("Leaver");
		playAndSend(13.5f, 1000);
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		assertEquals("Leaver", activity.registName.getText().toString());
		assertEquals(activity.getString(R.string.unregist_user), activity.registButton.getText().toString());

		activity.registButton.performClick();
		MainActivityTest.press(DialogInterface.BUTTON_POSITIVE);
		await(() -> !activity.dialog.isShowing());
		assertEquals(activity.getString(R.string.unregist_success), ShadowToast.getTextOfLatestToast());
		assertFalse(pref.getBoolean(Pref.REGIST_USER, true));
		assertEquals(-1, pref.getLong(Pref.USER_ID, 0));
		assertEquals("", pref.getString(Pref.USER_KEY, null));
		assertEquals("", pref.getString(Pref.USER_NAME, null));
		assertEquals(activity.getString(R.string.not_regist), activity.registName.getText().toString());
		assertEquals(activity.getString(R.string.regist_user), activity.registButton.getText().toString());
		assertNull(find(ranking(), "Leaver"));
	}

	@Test
	public void resettingClearsTheScoreAtTheServerThenLocally() {
		register("Resetter");
		playAndSend(13.5f, 1000);
		InformationActivity activity = Robolectric.setupActivity(InformationActivity.class);
		activity.resetHiscoreButton.performClick();
		MainActivityTest.press(DialogInterface.BUTTON_POSITIVE);
		await(() -> !activity.dialog.isShowing());
		assertEquals(activity.getString(R.string.reset_hiscore_success), ShadowToast.getTextOfLatestToast());
		assertEquals(0, pref.getInt(Pref.HISCORE_SCORE, -1));
		assertTrue(activity.isFinishing());
		assertEquals(0, (int) find(ranking(), "Resetter").getGameScore());
	}

	@Test
	public void aRefusedResetKeepsTheLocalHighScore() {
		register("Stubborn");
		playAndSend(13.5f, 1000);
		pref.edit().putString(Pref.USER_KEY, "wrong").commit();
		InformationActivity activity = Robolectric.setupActivity(InformationActivity.class);
		activity.resetHiscoreButton.performClick();
		MainActivityTest.press(DialogInterface.BUTTON_POSITIVE);
		await(() -> !activity.dialog.isShowing());
		assertEquals(activity.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
		assertEquals(9296, pref.getInt(Pref.HISCORE_SCORE, 0));
		assertFalse(activity.isFinishing());
		assertEquals(9296, (int) find(ranking(), "Stubborn").getGameScore());
	}
}
