package jp.ac.cyroto.s1113099.android.throwsmartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import rankingserver.RankingServer;

/** The online jobs when no server answers at ranking.address, or one that refuses the app's requests. */
@RunWith(RobolectricTestRunner.class)
public class RankingErrorsTest {
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void anEmptyNameIsNotSent() {
		RegistUserActivity activity = Robolectric.setupActivity(RegistUserActivity.class);
		activity.findViewById(R.id.registButton).performClick();
		assertEquals(activity.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void registeringWithoutAServerShowsAConnectionErrorAndStays() {
		RegistUserActivity activity = RankingJobsTest.register("Nobody");
		assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertFalse(pref.getBoolean(Pref.REGIST_USER, false));
	}

	@Test
	public void registeringAtAServerThatRefusesShowsAServerError() throws Exception {
		HttpServer server = RankingServer.start(RankingJobsTest.PORT, "another salt");
		try {
			RegistUserActivity activity = RankingJobsTest.register("Refused");
			assertEquals(activity.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
			assertFalse(activity.isFinishing());
			assertFalse(pref.getBoolean(Pref.REGIST_USER, false));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void theRankingWithoutAServerShowsAConnectionError() {
		RankingViewActivity activity = Robolectric.setupActivity(RankingViewActivity.class);
		RankingJobsTest.await(() -> !activity.dialog.isShowing());
		assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUploadWithoutAServerShowsAConnectionErrorAndStaysDue() {
		pref.edit().putBoolean(Pref.REGIST_USER, true).putLong(Pref.USER_ID, 1).putString(Pref.USER_KEY, "key").commit();
		MainActivity activity = RankingJobsTest.playAndSend(13.5f, 1000);
		assertEquals(activity.getString(R.string.connection_error), activity.connectionState.getText().toString());
		assertTrue(pref.getBoolean(Pref.NEXT_SEND, false));
	}
}
