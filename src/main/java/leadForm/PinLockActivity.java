/*
 * Asks for the four-digit PIN saved in "userPrefs" before leaving lead-form mode. onCreate reads
 * the stored PIN and auth token, sets up the PinLockView and records itself for getInstance. When
 * a full PIN is entered, the listener compares it with the stored one. A mismatch resets the
 * entry. A match removes leadFormMode, then either runs AutoLogin with the saved token when online
 * or opens the offline screen.
 */
package leadForm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.lorrotia.erezmobile.AutoLogin;
import com.lorrotia.erezmobile.Connectivity;
import com.lorrotia.erezmobile.OfflineActivity;
import com.lorrotia.erezmobile.R;

public class PinLockActivity extends AppCompatActivity {

    public static final String TAG = "PinLockView";

    private PinLockView mPinLockView;
    private IndicatorDots mIndicatorDots;
    Connectivity connectivity;
    /** The SharedPreferences and Editor for user information */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Holds the most recently created instance. getInstance returns null until onCreate has run,
     * and the reference is not cleared when the activity finishes.
     */
    public static PinLockActivity pinLockActivity;
    String leadFormPin;
    private String authToken;

    public static PinLockActivity getInstance() {
        return pinLockActivity;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_lock);
        overridePendingTransition(0, 0);
        ActionBar ab = getSupportActionBar();
        ab.hide();

        TextView cancel = findViewById(R.id.cancel_action);
        prefs           = this.getSharedPreferences("userPrefs", MODE_PRIVATE);
        // When no PIN is saved this is null, and a typed PIN never equals null, so no entry can
        // match.
        leadFormPin     = prefs.getString("leadFormPin", null);
        authToken       = prefs.getString("AuthToken", null);

        connectivity = new Connectivity(this);
        mPinLockView = findViewById(R.id.pin_lock_view);
        mIndicatorDots = findViewById(R.id.indicator_dots);
        mPinLockView.attachIndicatorDots(mIndicatorDots);
        mPinLockView.setPinLockListener(mPinLockListener);
        // With the length set to four, onComplete fires as soon as the fourth digit is entered.
        mPinLockView.setPinLength(4);
        mPinLockView.setTextColor(ContextCompat.getColor(this, R.color.white));
        mIndicatorDots.setIndicatorType(IndicatorDots.IndicatorType.FILL_WITH_ANIMATION);
        pinLockActivity = PinLockActivity.this;

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void finish(){
        super.finish();

    }

    private PinLockListener mPinLockListener = new PinLockListener() {
        @Override public void onComplete(String pin) {
            // If the stored PIN is 4821, typing 4821 calls returnToCPMaxx, while typing 4812
            // clears the dots for another try.
            if (pin.equals(leadFormPin)) {
                //Go back to CP Maxx
                returnToCPMaxx();
            }else {
                mPinLockView.resetPinLockView();
            }
        }

        @Override public void onEmpty() {
            Log.d(TAG, "Pin empty");
        }

        @Override public void onPinChange(int pinLength, String intermediatePin) { }
    };

    private void returnToCPMaxx(){
        editor = prefs.edit();
        // leadFormMode is removed before either route below is taken.
        editor.remove("leadFormMode");
        editor.apply();

        if(connectivity.amOnline()){
            AutoLogin autoLogin = new AutoLogin();
            // fromSplashScreen is set before autoLogin runs with the token read in onCreate, which
            // is null if no token was saved.
            autoLogin.fromSplashScreen = true;
            autoLogin.autoLogin(authToken);
        }else {
            //start offline
            Intent intent = new Intent(this, OfflineActivity.class);
            // NEW_TASK with CLEAR_TASK replaces the whole task with the offline screen, so Back
            // cannot return to the PIN screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            // The editor from the earlier prefs.edit() is reused after its first apply; the second
            // apply below saves these two keys.
            editor.putString("formExit", "");
            editor.putString("whichActivity", "home");
            editor.apply();
            // Only the offline route finishes here; the online route leaves this activity open.
            finish();
        }
    }
}
