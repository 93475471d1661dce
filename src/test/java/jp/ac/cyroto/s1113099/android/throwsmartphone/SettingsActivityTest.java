package jp.ac.cyroto.s1113099.android.throwsmartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void theSoundBoxShowsAndStoresTheSoundSetting() {
		pref.edit().putBoolean(Pref.SOUND_MODE, false).commit();
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		CheckBox box = (CheckBox) activity.findViewById(R.id.playSoundCheckBox);
		assertFalse(box.isChecked());
		box.performClick();
		assertTrue(pref.getBoolean(Pref.SOUND_MODE, false));
		box.performClick();
		assertFalse(pref.getBoolean(Pref.SOUND_MODE, true));
	}

	@Test
	public void unregisteredTheButtonOpensRegistrationAndBackCloses() {
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity activity = controller.get();
		assertEquals(activity.getString(R.string.not_regist), activity.registName.getText().toString());
		assertEquals(activity.getString(R.string.regist_user), activity.registButton.getText().toString());
		activity.registButton.performClick();
		assertEquals(RegistUserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		ViewGroup banner = (ViewGroup) activity.findViewById(R.id.adView);
		assertTrue(banner.getChildAt(0) instanceof AdView);
		activity.findViewById(R.id.backButton).performClick();
		assertTrue(activity.isFinishing());
		controller.destroy();
		assertEquals(0, banner.getChildCount());
	}
}
