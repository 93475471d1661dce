/*
 * Builds banner ad views that share one ad request. The request is prepared once, when the class
 * loads, with test devices added. Each call creates a new view and starts loading it.
 */
package jp.ac.cyroto.s1113099.android.throwsmartphone;

import android.app.Activity;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdManager {
	private static final AdRequest request = new AdRequest();
	static{
		request.addTestDevice(AdRequest.TEST_EMULATOR);
		request.addTestDevice("YOUR_TEST_DEVICE_ID");
	}
	private AdManager(){}
	public static AdView getView(Activity activity){
		final AdView adView = new AdView(activity, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		adView.loadAd(request);
		return adView;
	}
}
