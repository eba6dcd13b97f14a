/*
 * Drives the system tab of BluGuardProto2Activity under Robolectric against a loopback panel. That
 * panel is either a StandInPanel set up by option strings or a FakePanel that answers only logins.
 * Each test opens the tabs through TabsTestCase, which waits for the first poll to fill the static
 * SystemActivity.zoneList. It then clicks views and dialogs and lets HostSetup.waitFor run the
 * main looper until the result is painted. Assertions read the shared zoneList rows, the partition
 * labels, the resource ids behind button backgrounds, the toolbar title and the latest dialog or
 * toast.
 */
package com.lorrinor.bluguardcloud16;

import static com.lorrinor.bluguardcloud16.host.HostSetup.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lorrinor.bluguardcloud16.core.AlarmStatus;
import com.lorrinor.bluguardcloud16.core.BluguardProtocol;
import com.lorrinor.bluguardcloud16.core.BluguardProtocolTest;
import com.lorrinor.bluguardcloud16.host.FakePanel;
import com.lorrinor.bluguardcloud16.host.StandInPanel;
import com.lorrinor.bluguardcloud16.models.ZoneDatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SystemTabTest extends TabsTestCase {

    /**
     * Reads the most recently shown alert dialog, so it must be called right after the action that
     * opens the dialog being checked.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Joins the name and status of one row of the static zone list, where row 0 is zone 1; for
     * example, row 15 gives "Zone 16 Bypassed" in the first test.
     */
    private static String zoneRow(int row) {
        return SystemActivity.zoneList.get(row).get("zonename") + " " + SystemActivity.zoneList.get(row).get("zonestatus");
    }

    private static String text(SystemActivity system, int id) {
        return ((TextView) system.findViewById(id)).getText().toString();
    }

    @Test
    public void aPollPaintsBothPartitionsAndTheZones() throws Exception {
        // Each of the 16 zone digits sets one zone, in order: 0 shows Close, 1 Open, 2 Alarm and 3
        // Bypassed, as the rows below check. The partition digits 1 and 2 show Armed and
        // Emergency.
        SystemActivity system = openOnStandIn("--code", "1234", "--partitioned", "--zones", "0120000000000003", "--partitions", "12");

        assertEquals("Connected", title());
        assertEquals("Zone 1 Close", zoneRow(0));
        assertEquals("Zone 2 Open", zoneRow(1));
        assertEquals("Zone 3 Alarm", zoneRow(2));
        assertEquals("Zone 16 Bypassed", zoneRow(15));
        assertEquals(16, SystemActivity.zoneList.size());
        assertEquals("Armed", text(system, R.id.tvZoneStatus1));
        assertEquals("Emergency", text(system, R.id.tvZoneStatus2));
        // art gives the drawable resource the background was created from, so the button art is
        // compared by resource id, not by pixels.
        assertEquals(R.drawable.ic_btn_zone_armed, art(system.findViewById(R.id.btnZoneStatus1).getBackground()));
        assertEquals(R.drawable.ic_btn_zone_alert, art(system.findViewById(R.id.btnZoneStatus2).getBackground()));
    }

    @Test
    public void armingShowsThePartitionArmedAndRefusesPartitionTwoWhenUnpartitioned() throws Exception {
        SystemActivity system = openOnStandIn("--code", "1234");
        // Without --partitioned, the second partition button only opens a "Partitioning Disabled"
        // dialog.
        system.findViewById(R.id.btnZoneStatus2).performClick();
        assertEquals("Partitioning Disabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        system.findViewById(R.id.btnZoneStatus1).performClick();
        // Arming asks for no code here, and the label changes asynchronously, so the test waits
        // instead of asserting at once.
        waitFor(() -> text(system, R.id.tvZoneStatus1).equals("Armed"));
        assertEquals(R.drawable.ic_btn_zone_armed, art(system.findViewById(R.id.btnZoneStatus1).getBackground()));
    }

    @Test
    public void disarmingRefusesAWrongCodeAndTakesTheRightOne() throws Exception {
        // The partition digit 1 starts partition 1 armed, which the next line checks before
        // disarming.
        SystemActivity system = openOnStandIn("--code", "1234", "--partitions", "10");
        assertEquals("Armed", text(system, R.id.tvZoneStatus1));
        system.findViewById(R.id.btnZoneStatus1).performClick();
        // A code other than the account's 1234 is refused with a dialog, and the button can be
        // clicked again afterwards.
        enterCode("4321");
        assertEquals("Invalid password.", dialogMessage());

        system.findViewById(R.id.btnZoneStatus1).performClick();
        enterCode("1234");
        waitFor(() -> text(system, R.id.tvZoneStatus1).equals("Disarmed"));
    }

    @Test
    public void sosPutsBothPartitionsInEmergency() throws Exception {
        SystemActivity system = openOnStandIn("--code", "1234", "--partitioned");
        system.findViewById(R.id.btnSOS).performClick();
        waitFor(() -> text(system, R.id.tvZoneStatus1).equals("Emergency")
                && text(system, R.id.tvZoneStatus2).equals("Emergency"));
        assertEquals(R.drawable.ic_btn_zone_alert, art(system.findViewById(R.id.btnZoneStatus2).getBackground()));
    }

    @Test
    public void aBypassedZoneShowsInThePollThatReportsIt() throws Exception {
        SystemActivity system = openOnStandIn("--code", "1234");
        ((ListView) system.findViewById(R.id.zoneList)).performItemClick(null, 10, 10);
        enterCode("1234");
        // Zone 11 is index 2 of partition 2, and status 3 is Bypassed. Waiting on the activity's
        // private latestStatus ensures the poll that reports the bypass has been handled before
        // the rows are checked.
        waitFor(() -> ((AlarmStatus) ReflectionHelpers.getField(system, "latestStatus"))
                .partition2ZoneStatus[2].status == 3);
        assertEquals("Zone 11 Bypassed", zoneRow(10));
        // The neighbouring zone 10 stays Close, so only the clicked row changed.
        assertEquals("Zone 10 Close", zoneRow(9));
    }

    @Test
    public void renamingZonesRefusesAnEmptyNameThenSavesAndShowsTheNames() throws Exception {
        SystemActivity system = openOnStandIn("--code", "1234");
        // By index, the toolbar's children are the Back button, the title and the Edit button, as
        // the assertions here show.
        Button edit = (Button) toolbar.getChildAt(2);
        assertEquals("Edit", edit.getText().toString());
        edit.performClick();
        assertEquals("Edit Zones", title());
        assertEquals(View.GONE, tabs.getTabWidget().getVisibility());

        // etZone_1_3 is the field for partition 1, zone 3, prefilled with the zone's current name.
        EditText field = (EditText) system.findViewById(R.id.etZone_1_3);
        assertEquals("Zone 3", field.getText().toString());
        field.setText("");
        Button back = (Button) toolbar.getChildAt(0);
        assertEquals("Back", back.getText().toString());
        // An empty field keeps the editor open: only a toast appears, and the switcher still shows
        // editSystemView.
        back.performClick();
        assertEquals("Please fill up all the fields", ShadowToast.getTextOfLatestToast());
        assertEquals(system.findViewById(R.id.editSystemView), ((ViewSwitcher) system.findViewById(R.id.switcher)).getCurrentView());

        field.setText("Garage");
        back.performClick();
        assertEquals("Zone details are updated successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("Connected", title());
        assertEquals(View.VISIBLE, tabs.getTabWidget().getVisibility());
        // The new name reaches the zone list later, so the test waits; row 1 keeps its old name.
        waitFor(() -> zoneRow(2).equals("Garage Close"));
        assertEquals("Zone 2 Close", zoneRow(1));
    }

    @Test
    public void zoneNamesAreSavedBeforeAnyPoll() throws Exception {
        // Nothing listens on this port, so no poll ever fills the zones, yet the editor must still
        // save the names.
        SystemActivity system = openTabs(unreachablePort(), "1234");
        waitFor(() -> title().equals("Unable to connect"));
        toolbar.getChildAt(2).performClick();
        ((EditText) system.findViewById(R.id.etZone_2_8)).setText("Attic");
        toolbar.getChildAt(0).performClick();
        assertEquals("Zone details are updated successfully.", ShadowToast.getTextOfLatestToast());
        // etZone_2_8 is partition 2, zone 8, which is zone 16 and is stored at index 15 of the
        // database's zone list.
        assertEquals("Attic", new ZoneDatabaseHandler(RuntimeEnvironment.getApplication()).getZone().get(15).getZoneName());
    }

    @Test
    public void aRequestWithoutReplyTimesOut() throws Exception {
        // FakePanel repeats this disarmed status every 100 ms and answers only logins, so the arm
        // request below gets no reply.
        FakePanel fake = new FakePanel(BluguardProtocolTest.status(">A", "0000000000000000", 0x55, "00", 0, 0, 0), "1234");
        panel = fake;
        SystemActivity system = openTabs(fake.port(), "1234");
        waitFor(() -> !SystemActivity.zoneList.isEmpty());
        system.findViewById(R.id.btnZoneStatus1).performClick();
        // Byte 4 of a frame is its command letter. Waiting for a Q frame makes sure the arm
        // request was sent before the clock is advanced.
        waitFor(() -> fake.received().stream().anyMatch(frame -> frame[4] == 'Q'));

        // Advances the main looper's clock by 11 seconds, past the timeout of 10 that openTabs
        // stores in the account, so the pending arm request expires and the label stays Disarmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("Timed out while arming alarm, please try again.", dialogMessage());
        assertEquals("Disarmed", text(system, R.id.tvZoneStatus1));
    }

    @Test
    public void aRefusedPanelCodeShowsInTheToolbar() throws Exception {
        StandInPanel standIn = new StandInPanel("--code", "1234");
        panel = standIn;
        // The panel expects 1234 but the account sends 9999, so the login is refused and the title
        // reports it.
        openTabs(standIn.port, "9999");
        waitFor(() -> title().equals("Login refused"));
        assertFalse(BluguardProtocol.getInstance().isLoggedInAndConnected());
    }

    @Test
    public void backTwiceClosesTheConnection() throws Exception {
        SystemActivity system = openOnStandIn("--code", "1234");
        BluguardProtocol bluguard = BluguardProtocol.getInstance();
        // The first back press only warns with a toast and keeps the connection open; the second
        // press closes it.
        system.onBackPressed();
        assertEquals("Press back again to close this connection.", ShadowToast.getTextOfLatestToast());
        assertTrue(bluguard.isLoggedInAndConnected());

        system.onBackPressed();
        assertFalse(bluguard.isLoggedInAndConnected());
    }
}
