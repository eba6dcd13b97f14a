/*
 * Robolectric tests of the screens before the tabs: the landing screen, login and the account
 * list. nextStarted takes the next Intent the application recorded as started, so each test checks
 * where a screen went without running the next screen. The last test goes from an empty account
 * form through both validation messages to a saved account. It then builds the tabs from the exact
 * Intent DevicesActivity sent and waits for the toolbar title to read Connected.
 */
package com.lorrinor.bluguardcloud16;

import static com.lorrinor.bluguardcloud16.host.HostSetup.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrinor.bluguardcloud16.controls.ToolBar;
import com.lorrinor.bluguardcloud16.host.StandInPanel;
import com.lorrinor.bluguardcloud16.models.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest extends TabsTestCase {
    /**
     * These are the default preferences the app itself uses, so tests can preset or read
     * "loggedIn", "firstRun" and "final_accid" there.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static Intent nextStarted() {
        // Each call removes one Intent from Robolectric's queue, so every test reads only the
        // screens it caused.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void theFirstRunIsRecordedAndStartOpensLogin() {
        // setup runs the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default of true stands for a missing key, so false shows MainActivity wrote it.
        assertFalse(prefs.getBoolean("firstRun", true));
        main.findViewById(R.id.btnStart).performClick();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aLoggedInUserSkipsTheLanding() {
        // Set before MainActivity is built, so its first check already sees a logged-in user.
        prefs.edit().putBoolean("loggedIn", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        // MainActivity goes straight to the account list, the screen AppController.login opens.
        assertEquals(DevicesActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loginRefusesAnEmptyFieldAndRemembersTheUser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Only the user name is typed, so the empty password must stop the login.
        type(login, R.id.etUsername, "ann");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Please enter your user name and password.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A refused login stores nothing.
        assertFalse(AppController.getInstance().getLoggedIn());

        type(login, R.id.etPassword, "secret");
        login.findViewById(R.id.btnLogin).performClick();
        // Login finishes itself and then asks AppController to open the account list.
        assertTrue(login.isFinishing());
        assertTrue(AppController.getInstance().getLoggedIn());
        assertEquals(DevicesActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anAddedAccountOpensTheTabsOnItsAddress() throws Exception {
        StandInPanel standIn = new StandInPanel("--code", "1234");
        panel = standIn;
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        ListView list = (ListView) devices.findViewById(R.id.accountList);
        type(devices, R.id.etName, "Home");
        type(devices, R.id.etIp, "127.0.0.1");
        type(devices, R.id.etPort, String.valueOf(standIn.port));
        // The port and the timeout must be digits, because ToolBar.connect parses both as int.
        type(devices, R.id.etTimeout, "10");
        // The code field is still empty, so the emptiness check answers before the 4-digit check.
        devices.findViewById(R.id.btnAdd).performClick();
        assertEquals("Please fill up all the fields", ShadowToast.getTextOfLatestToast());
        // Three digits fail the [0-9]{4} pattern.
        type(devices, R.id.etCode, "123");
        devices.findViewById(R.id.btnAdd).performClick();
        assertEquals("The user code must be 4 digits.", ShadowToast.getTextOfLatestToast());
        // After both refusals, nothing has been added.
        assertEquals(0, list.getCount());

        type(devices, R.id.etCode, "1234");
        devices.findViewById(R.id.btnAdd).performClick();
        assertEquals(1, list.getCount());
        assertEquals("Home", list.getItemAtPosition(0));

        // Clicking position 0 runs the list's listener, which chooses accounts.get(0).
        list.performItemClick(null, 0, 0);
        // The expected accId comes from the database, because the form never sets one.
        int accId = new DatabaseHelper(devices).getAccount().get(0).getAccId();
        assertEquals(accId, prefs.getInt("final_accid", 0));
        Intent opened = nextStarted();
        assertEquals(BluGuardProto2Activity.class.getName(), opened.getComponent().getClassName());

        // Building from the sent Intent starts the tabs as DevicesActivity launched them, and the
        // first tab connects with the account saved under "final_accid".
        tabs = Robolectric.buildActivity(BluGuardProto2Activity.class, opened).setup().get();
        toolbar = (ToolBar) tabs.findViewById(R.id.toolbar);
        // The title reads Connected only after ToolBar receives a successful onLoginCompleted.
        waitFor(() -> title().equals("Connected"));
    }
}
