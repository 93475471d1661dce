/*
 * Collects a user name, sends it through RankingManager.registUser with this activity as the
 * result listener, and stores what the server returns. A click on the register button fills the
 * shared userName field and opens the progress dialog; onSuccess or onFailure later dismisses that
 * dialog, so the button handler must run before either callback. On success the returned id and
 * key, the name and a registered flag go into the default shared preferences and the activity
 * closes. On failure a toast is shown and the screen stays open for another try.
 */
package jp.ac.cyroto.s1113099.android.throwsmartphone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to regist new user.
 *
 */
public class RegistUserActivity extends Activity implements RankingManager.ConnectionResultListener {

    ProgressDialog dialog;
    SharedPreferences pref;
    String userName;
    
    /**
     * Construct and initialize Activity. 
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_user);

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        
        ((TextView)findViewById(R.id.modelNameText)).setText(Build.MODEL);
        
        findViewById(R.id.registButton).setOnClickListener(
                new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Kept in a field rather than a local because onSuccess, which runs later, saves
                // this same name to preferences.
                userName = ((TextView)findViewById(R.id.nameEdit)).
                        getText().toString();
                // Only the exact empty string is refused; a name made only of spaces passes and is
                // sent as typed.
                if (userName.equals("")) {
                    Toast.makeText(RegistUserActivity.this, R.string.
                            name_empty, Toast.LENGTH_SHORT).show();
                } else {
                    // The arguments false and true make the dialog non-indeterminate and
                    // cancelable by the user.
                    dialog = ProgressDialog.show(RegistUserActivity.this, 
                            getText(R.string.connection_wait), 
                            getText(R.string.regist_user_progress), false, true);
                    RankingManager.registUser(userName,
                            RegistUserActivity.this);
                } 
            }
        });

        findViewById(R.id.cancelButton).setOnClickListener(
                new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Called if user registration was success.
     */
    @Override
    public void onSuccess(int eventId, String result) {

        dialog.dismiss();
        
        // The result must be a JSON object with a numeric "id" and a string "key". If either is
        // missing or the text is not JSON, nothing is committed, no success toast is shown and the
        // activity stays open.
        try {
            // Get User ID from server
            JSONObject resultObj = new JSONObject(result);
            pref.edit()
                .putLong(Pref.USER_ID, resultObj.getLong("id"))
                .putString(Pref.USER_KEY, resultObj.getString("key"))
                .putString(Pref.USER_NAME, userName)
                .putBoolean(Pref.REGIST_USER, true)
                .commit();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        
        Toast.makeText(this, R.string.regist_success, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Called if connection to server was failed.
     */
    @Override
    public void onFailure(int eventId, int reason) {
        dialog.dismiss();
        // A reason of 0 is reported as a connection error; every other value is reported as a
        // server error.
        if (reason == 0) {
            Toast.makeText(this, R.string.connection_error, Toast.
                    LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.server_error, Toast.
                    LENGTH_SHORT).show();
        }
    }
}
