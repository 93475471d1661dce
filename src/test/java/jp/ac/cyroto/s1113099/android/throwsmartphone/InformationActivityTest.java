package jp.ac.cyroto.s1113099.android.throwsmartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void storeAHighScore() {
		pref.edit().putFloat(Pref.HISCORE_DURATION, 1000f).putFloat(Pref.HISCORE_HEIGHT, 1.47f)
				.putFloat(Pref.HISCORE_POWER, 4f).putInt(Pref.HISCORE_SCORE, 9296)
				.putString(Pref.HISCORE_RATING, "Good throw").putInt(Pref.PLAY_COUNT, 3).commit();
	}

	private static String text(InformationActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheHighScoreAndThePlayCount() {
		ActivityController<InformationActivity> controller = Robolectric.buildActivity(InformationActivity.class).setup();
		InformationActivity activity = controller.get();
		assertEquals("147.0", text(activity, R.id.hiscoreHeight));
		assertEquals("4.00", text(activity, R.id.hiscorePower));
		assertEquals("9296", text(activity, R.id.hiscoreScore));
		assertEquals("Good throw", text(activity, R.id.hiscoreRating));
		assertEquals("Played 3 times", text(activity, R.id.playCount));

		ViewGroup banner = (ViewGroup) activity.findViewById(R.id.adView);
		assertTrue(banner.getChildAt(0) instanceof AdView);
		controller.destroy();
		assertEquals(0, banner.getChildCount());
	}

	@Test
	public void resetConfirmedClearsTheHighScoreOfAnUnregisteredPlayer() {
		InformationActivity activity = Robolectric.setupActivity(InformationActivity.class);
		activity.resetHiscoreButton.performClick();
		MainActivityTest.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, pref.getInt(Pref.HISCORE_SCORE, -1));
		assertEquals(0f, pref.getFloat(Pref.HISCORE_HEIGHT, -1), 0f);
		assertEquals("", pref.getString(Pref.HISCORE_RATING, null));
		assertEquals(3, pref.getInt(Pref.PLAY_COUNT, 0));
		assertEquals(activity.getString(R.string.reset_hiscore_success), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void resetCancelledKeepsTheHighScore() {
		InformationActivity activity = Robolectric.setupActivity(InformationActivity.class);
		activity.resetHiscoreButton.performClick();
		MainActivityTest.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(9296, pref.getInt(Pref.HISCORE_SCORE, 0));
		assertFalse(activity.isFinishing());
	}
}
