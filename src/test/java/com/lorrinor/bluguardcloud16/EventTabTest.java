/*
 * Robolectric tests of the event tab, run on the tabs and toolbar fields of TabsTestCase.
 * openAfterArming arms zone 1 from the system tab and waits for its label to read Armed before
 * switching to tab 2, so the panel's log holds an arming entry. row flattens a table row into its
 * cell texts, each followed by '|', and rowEndingWith searches the data rows for a row whose last
 * cell is a given event. The checks poll with waitFor because the table fills only as the panel
 * answers.
 */
package com.lorrinor.bluguardcloud16;

import static com.lorrinor.bluguardcloud16.host.HostSetup.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lorrinor.bluguardcloud16.core.BluguardProtocol;
import com.lorrinor.bluguardcloud16.core.BluguardProtocolTest;
import com.lorrinor.bluguardcloud16.host.FakePanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class EventTabTest extends TabsTestCase {

    private EventActivity openAfterArming() throws Exception {
        SystemActivity system = openOnStandIn("--code", "1234");
        system.findViewById(R.id.btnZoneStatus1).performClick();
        // Waiting for the label ensures the arming reached the panel before the log is read.
        waitFor(() -> ((TextView) system.findViewById(R.id.tvZoneStatus1)).getText().toString().equals("Armed"));
        tabs.getTabHost().setCurrentTab(2);
        return (EventActivity) tabs.getCurrentActivity();
    }

    /**
     * A header row with cells No, Date, Time and Event gives "No|Date|Time|Event|".
     */
    private static String row(TableLayout table, int index) {
        TableRow row = (TableRow) table.getChildAt(index);
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++)
            cells.append(((TextView) row.getChildAt(i)).getText().toString().trim()).append('|');
        return cells.toString();
    }

    private static String rowEndingWith(TableLayout table, String event) {
        // Starts at 1 to skip the header and returns the first match, or null, which the waitFor
        // loops treat as not yet shown. The leading "|" forces a whole-cell match, so "n/a" cannot
        // match inside a longer cell.
        for (int i = 1; i < table.getChildCount(); i++)
            if (row(table, i).endsWith("|" + event + "|")) return row(table, i);
        return null;
    }

    @Test
    public void theLogListsThePanelsEntries() throws Exception {
        EventActivity event = openAfterArming();
        TableLayout table = (TableLayout) event.findViewById(R.id.eventlist_table);
        // The panel serves its 20 slots in turn, the arming first, the empty ones after it.
        waitFor(() -> rowEndingWith(table, "P1 Armed by User 1") != null && rowEndingWith(table, "n/a") != null);

        assertEquals("No|Date|Time|Event|", row(table, 0));
        // A date of 5 March gives "05/03", the form the log uses for a real entry.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM"));
        String armed = rowEndingWith(table, "P1 Armed by User 1");
        // Expects a row such as "1.|05/03|14:07|P1 Armed by User 1|". The row text is the
        // assertion message, so a failure shows what was listed.
        assertTrue(armed, armed.matches("\\d+\\.\\|" + today + "\\|\\d\\d:\\d\\d\\|P1 Armed by User 1\\|"));
        // Empty slots show a zeroed date and time.
        assertTrue(rowEndingWith(table, "n/a").matches("\\d+\\.\\|00/00/00\\|00:00\\|n/a\\|"));
    }

    @Test
    public void backLeavesTheAboutPageThenTwiceClosesTheConnection() throws Exception {
        EventActivity event = openAfterArming();
        BluguardProtocol bluguard = BluguardProtocol.getInstance();
        // Child 2 is the right button, because the ToolBar constructor adds the left button, the
        // title and then the right button.
        toolbar.getChildAt(2).performClick();
        assertEquals("About", title());
        // This is getAppNameVersion: the app name, a space, then the version name.
        assertEquals("Alarm Panel Control 1.0", ((TextView) event.findViewById(R.id.appName)).getText().toString());
        assertEquals(View.GONE, tabs.getTabWidget().getVisibility());

        // Resetting means the count below covers only the first back press.
        ShadowToast.reset();
        // The first back press only leaves the About page, with no toast.
        event.onBackPressed();
        ViewSwitcher switcher = (ViewSwitcher) event.findViewById(R.id.switcher);
        assertEquals(event.findViewById(R.id.eventView), switcher.getCurrentView());
        assertEquals("Connected", title());
        assertEquals(View.VISIBLE, tabs.getTabWidget().getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());

        // On the event view, one back press only warns, and the connection stays up until a second
        // one.
        event.onBackPressed();
        assertEquals("Press back again to close this connection.", ShadowToast.getTextOfLatestToast());
        assertTrue(bluguard.isLoggedInAndConnected());
        event.onBackPressed();
        assertFalse(bluguard.isLoggedInAndConnected());
    }

    @Test
    public void theLoadingDialogClosesWhenThePanelDropsTheConnection() throws Exception {
        // The panel is kept here as well as in panel, so this test can close it itself.
        FakePanel fake = new FakePanel(BluguardProtocolTest.status(">A", "0000000000000000", 0x55, "00", 0, 0, 0), "1234");
        panel = fake;
        openTabs(fake.port(), "1234");
        // Waits until the system tab has zones, so the event tab opens on a working connection.
        waitFor(() -> !SystemActivity.zoneList.isEmpty());
        tabs.getTabHost().setCurrentTab(2);
        // The loading dialog the event tab shows while it asks for entries.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // When the panel closes, ToolBar's drop handler sets the title to Disconnected and passes
        // the drop and the disconnect on to the tab.
        fake.close();
        waitFor(() -> !loading.isShowing());
        assertEquals("Disconnected", title());
    }
}
