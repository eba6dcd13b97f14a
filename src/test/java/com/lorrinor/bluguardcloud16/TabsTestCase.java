/*
 * Base for the tab tests. Before each test it installs the host callbacks; openTabs then stores an
 * account pointing at a loopback port and builds BluGuardProto2Activity on it. After each test it
 * disconnects the protocol and closes the panel. Subclasses set panel before opening the tabs, so
 * teardown still closes the panel when an assertion fails midway.
 */
package com.lorrinor.bluguardcloud16;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrinor.bluguardcloud16.controls.ToolBar;
import com.lorrinor.bluguardcloud16.host.HostSetup;
import com.lorrinor.bluguardcloud16.host.StandInPanel;
import com.lorrinor.bluguardcloud16.models.AccountSpec;
import com.lorrinor.bluguardcloud16.models.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Opens the tabs on an account, as DevicesActivity does, and ends the connection after each test.
 */
public abstract class TabsTestCase {
    /**
     * Closed by endConnection after each test; it stays null when a test opens no panel.
     */
    protected AutoCloseable panel;
    protected BluGuardProto2Activity tabs;
    protected ToolBar toolbar;

    @Before
    public void installHost() {
        HostSetup.install();
    }

    @After
    public void endConnection() throws Exception {
        HostSetup.endConnection(panel);
    }

    protected SystemActivity openTabs(int port, String code) {
        AccountSpec account = new AccountSpec();
        account.setName("Home");
        account.setDeviceId("");
        account.setLocalIp("127.0.0.1");
        account.setPort(String.valueOf(port));
        account.setPw(code);
        account.setTimeout("10");
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.addAccount(account);
        // commit writes the preference at once, so the activity built next finds this account's id
        // under final_accid. get(0) takes the first stored account.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("final_accid", db.getAccount().get(0).getAccId()).commit();
        // zoneList is static and outlives the activity, so it is cleared here. Otherwise the wait
        // for a non-empty list would pass on the previous test's rows.
        SystemActivity.zoneList.clear();
        tabs = Robolectric.buildActivity(BluGuardProto2Activity.class).setup().get();
        toolbar = (ToolBar) tabs.findViewById(R.id.toolbar);
        return (SystemActivity) tabs.getCurrentActivity();
    }

    /** Opens the tabs on a stand-in panel, code 1234, and waits for the first poll to be painted. */
    protected SystemActivity openOnStandIn(String... panelOptions) throws Exception {
        StandInPanel standIn = new StandInPanel(panelOptions);
        panel = standIn;
        SystemActivity system = openTabs(standIn.port, "1234");
        HostSetup.waitFor(() -> !SystemActivity.zoneList.isEmpty());
        return system;
    }

    /** A port of 127.0.0.1 that nothing listens on, for an account whose panel can't be reached. */
    protected static int unreachablePort() throws IOException {
        // Port 0 takes a free port. The socket closes when the try block ends, so nothing listens
        // there afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    protected String title() {
        return ((TextView) toolbar.getChildAt(1)).getText().toString();
    }

    /** Types the code into the latest password dialog and continues. */
    protected static void enterCode(String code) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the looper's pending tasks lets the click handling finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static int art(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }
}
