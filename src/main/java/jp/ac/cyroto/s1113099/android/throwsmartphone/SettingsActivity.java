/*
 * Shows and edits the settings kept in the default shared preferences, namely the user
 * registration and the throwing-sound switch, and shows an ad banner. The register button reads
 * the REGIST_USER flag at click time. When the flag is set, it asks for confirmation and calls
 * RankingManager.unregistUser with the stored id and key; otherwise it opens RegistUserActivity,
 * which writes the same keys. onResume redraws the name label and button text from those keys, so
 * they are current after returning from registration. The unregister listener clears the keys and
 * updates the views itself.
 */
package jp.ac.cyroto.s1113099.android.throwsmartphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import jp.ac.cyroto.s1113099.android.throwsmartphone.Pref.Default;

/**
 * Activity of setting screen.
 *
 */
public class SettingsActivity extends Activity {

    SharedPreferences pref;
    AdView adView;
    Button registButton;
    TextView registName;
    CheckBox playSoundCheckBox;
    /**
     * Set in the confirmation handler and dismissed in unregistConnectionListener, so it must be
     * shown before that listener is called.
     */
    ProgressDialog dialog;
    
    /**
     * Construct Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        // button to regist / unregist
        registButton= (Button)findViewById(R.id.registButton);
        registButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The flag is checked on every click rather than once, so the same button serves
                // both registering and unregistering as the stored flag changes.
                if (pref.getBoolean(Pref.REGIST_USER, Default.REGIST_USER)) {
                    
                    // Call unregist dialog
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle(R.string.confirm)
                            .setMessage(R.string.unregist_user_summary)
                            .setPositiveButton(
                                    R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        // The parameter named dialog hides the field, so the field
                                        // is reached below as SettingsActivity.this.dialog.
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            
                                            // Call unregist
                                            SettingsActivity.this.dialog = 
                                                    ProgressDialog.show(
                                                    SettingsActivity.this,
                                                    getText(R.string.
                                                            connection_wait), 
                                                    getText(R.string.
                                                            unregist_user_progress
                                                            ), false, true);
                                            // The id and key saved at registration identify the
                                            // user; when they are absent, the Pref.Default values
                                            // are sent instead.
                                            RankingManager.unregistUser(
                                                    pref.getLong(Pref.USER_ID, Default.USER_ID), 
                                                    pref.getString(Pref.USER_KEY, Default.USER_KEY),
                                                    unregistConnectionListener);
                                        }
                                    })
                            .setNegativeButton(R.string.cancel, null)
                            .setCancelable(true)
                            .create()
                            .show();
                } else {
                    // Call regist activity
                    startActivity(new Intent(SettingsActivity.this, 
                            RegistUserActivity.class));
                }
            }
        });
        
        registName= (TextView)findViewById(R.id.registName);
        
        // check box to make throwing sound
        playSoundCheckBox= (CheckBox)findViewById(R.id.playSoundCheckBox);
        // The initial state comes from SOUND_MODE and is set before the listener is attached, so
        // this setChecked call does not cause a write.
        playSoundCheckBox.setChecked(pref.getBoolean(Pref.SOUND_MODE, Default.SOUND_MODE));
        playSoundCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Each toggle is saved at once with commit, so no save step is needed when the
                // screen closes.
                pref.edit().putBoolean(Pref.SOUND_MODE, isChecked).commit();
            }
        });
        
        findViewById(R.id.backButton).
                setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // set ad view
        adView = AdManager.getView(this);
        ((ViewGroup)findViewById(R.id.adView)).addView(adView);
    }
    
    /**
     * Listener for communication with server (unregist user)
     */
    RankingManager.ConnectionResultListener unregistConnectionListener =
            new RankingManager.ConnectionResultListener() {

        @Override
        public void onSuccess(int eventId, String result) {

            // All four registration keys are reset to their defaults, so the register button takes
            // the registration branch on its next click.
            dialog.dismiss();

            // Clear registration data
            pref.edit()
                    .putLong(Pref.USER_ID, Default.USER_ID)
                    .putString(Pref.USER_KEY, Default.USER_KEY)
                    .putString(Pref.USER_NAME, Default.USER_NAME)
                    .putBoolean(Pref.REGIST_USER, Default.REGIST_USER)
                    .commit();

            Toast.makeText(SettingsActivity.this, R.string.unregist_success,
                    Toast.LENGTH_SHORT).show();
            
            // The views are set here because onResume only redraws them when the activity resumes,
            // not after this callback.
            registName.setText(R.string.not_regist);
            registButton.setText(R.string.regist_user);
        }

        @Override
        public void onFailure(int eventId, int reason) {
            dialog.dismiss();
            // A reason of 0 means a connection error and any other value means a server error, the
            // same rule used when registering.
            if (reason == 0) {
                Toast.makeText(SettingsActivity.this, 
                        R.string.connection_error, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SettingsActivity.this, 
                        R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    /**
     * Called when Activity restored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // Change view depenging on whether user is registed or not
        if (pref.getBoolean(Pref.REGIST_USER, Default.REGIST_USER)) {
            registName.setText(pref.getString(Pref.USER_NAME, Default.USER_NAME));
            registButton.setText(R.string.unregist_user);
        } else {
            registName.setText(R.string.not_regist);
            registButton.setText(R.string.regist_user);
        }
    }
    
    /**
     * Called when Activity was ended.
     */
    @Override
    protected void onDestroy() {
        // The banner obtained from AdManager is destroyed before super.onDestroy so that it is
        // released together with the activity.
        adView.destroy();
        super.onDestroy();
    }
}
