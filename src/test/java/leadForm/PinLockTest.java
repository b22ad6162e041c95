/*
 * Robolectric test of the PIN gate on leaving lead-form mode. It logs in, opens a lead form from
 * the list, and drives the exit button, the 'AGENTS ONLY' confirmation and the PIN keypad.
 * exitToPin must be given a form that is in front, and type needs the PinLockActivity that
 * exitToPin returns. The outcome is read from the 'userPrefs' shared preferences, where the
 * leadFormMode flag stays true until the right PIN is entered.
 */
package leadForm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import com.lorrotia.erezmobile.Home;
import com.lorrotia.erezmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import testsupport.Flows;
import testsupport.Host;

import static leadForm.LeadFormListTest.click;
import static leadForm.LeadFormListTest.dialog;
import static leadForm.LeadFormListTest.openForm;
import static leadForm.LeadFormListTest.openList;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Leaving lead-form mode takes the agent's PIN (PinLockActivity). */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    @Test
    public void wrongPinKeepsTheFormRightPinLeaves() {
        Home home = Flows.loginAndSync(Flows.JOHN);
        ClientLeadForms form = openForm(openList(home), "Cruise Interest");
        // Mode 0 is Context.MODE_PRIVATE, and this is the same preferences file that holds the
        // leadFormMode flag checked below.
        SharedPreferences prefs = Host.app().getSharedPreferences("userPrefs", 0);

        // Cancel on the PIN screen returns to the form.
        exitToPin(form).findViewById(R.id.cancel_action).performClick();
        // assertSame proves that the existing form instance comes back, not a newly created
        // ClientLeadForms.
        assertSame(form, Host.runUntilFront(ClientLeadForms.class, 2000));

        PinLockActivity pin = exitToPin(form);
        type(pin, "1111");
        Host.settle(300);
        // After a wrong PIN such as 1111, the PIN screen must still be in front and the mode flag
        // must still be true.
        assertSame(pin, Host.front());
        assertTrue(prefs.getBoolean("leadFormMode", false));

        // The keypad was cleared: the right PIN now leaves lead-form mode and logs in again.
        type(pin, "1234");
        Host.runUntilFront(Home.class, 15000);
        // Leaving removes the key entirely rather than setting it false, so contains() is what is
        // checked.
        assertFalse(prefs.contains("leadFormMode"));
    }

    // ---- shared with ClientLeadFormsTest

    static PinLockActivity exitToPin(ClientLeadForms form) {
        // Exit first shows a confirmation dialog titled 'AGENTS ONLY', and its positive button is
        // what opens the PIN screen.
        form.findViewById(R.id.exitButton).performClick();
        click(dialog("AGENTS ONLY"), DialogInterface.BUTTON_POSITIVE);
        return Host.runUntilFront(PinLockActivity.class, 5000);
    }

    /** Exit, the PIN, and the screen it leads to. */
    static <T extends Activity> T leave(ClientLeadForms form, String pin, Class<T> next) {
        // next names the screen expected after this PIN, e.g. Home.class after the right one,
        // which logs in again.
        type(exitToPin(form), pin);
        return Host.runUntilFront(next, 15000);
    }

    static void type(PinLockActivity pin, String digits) {
        for (char d : digits.toCharArray()) {
            ArrayList<View> key = new ArrayList<>();
            // Each digit's key is found by its visible text inside pin_lock_view. get(0) takes the
            // first match, so a character with no key throws IndexOutOfBoundsException. "1234"
            // gives four clicks, in order.
            pin.findViewById(R.id.pin_lock_view).findViewsWithText(key, String.valueOf(d), View.FIND_VIEWS_WITH_TEXT);
            key.get(0).performClick();
        }
    }
}
