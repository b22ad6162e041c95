package testsupport;

import android.app.Activity;
import android.widget.EditText;

import com.lorrotia.erezmobile.Home;
import com.lorrotia.erezmobile.LoginActivity;
import com.lorrotia.erezmobile.R;
import com.lorrotia.erezmobile.Splash;

import android.content.Intent;

/** The user's way into the app: launch, log in on the login screen, wait for the sync to reach Home. */
public final class Flows {
    public static final String JOHN = "agent.one@demo-travel.example";
    public static final String PASSWORD = "TEST_PASSWORD";

    private Flows() {}

    /** Resets the stand-in server, boots the device, launches the app from the launcher. */
    public static Activity launch() {
        Host.server("https://app.example/stub/reset", "");
        Host.boot();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Host.start(Splash.class, launcher);
        return Host.runUntilFront(LoginActivity.class, 10000);
    }

    /** Types the credentials and taps the login button. */
    public static void typeAndLogin(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailTextField)).setText(email);
        ((EditText) login.findViewById(R.id.passwordTextField)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
    }

    /** A fresh install: launch, log in as the agent and wait until the full sync has opened Home. */
    public static Home loginAndSync(String email) {
        LoginActivity login = (LoginActivity) launch();
        typeAndLogin(login, email, PASSWORD);
        return Host.runUntilFront(Home.class, 90000);
    }
}
