/*
 * Robolectric tests of the lighting tab: switching a light, renaming lights on the edit page, and
 * saving names when an account has fewer than sixteen light rows. open switches to tab 1 and waits
 * until the tab's private latestStatus field, read by reflection, holds a status. A light's state
 * is read from its top compound drawable and compared with the on and off art. toolbar children 0
 * and 2 are the left and right buttons, in the order the ToolBar constructor adds them.
 */
package com.lorrinor.bluguardcloud16;

import static com.lorrinor.bluguardcloud16.host.HostSetup.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorrinor.bluguardcloud16.models.LightDatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LightingTabTest extends TabsTestCase {

    /** Opens the lighting tab on a stand-in panel once its first poll has arrived there. */
    private LightingControlActivity open() throws Exception {
        openOnStandIn("--code", "1234");
        tabs.getTabHost().setCurrentTab(1);
        LightingControlActivity lighting = (LightingControlActivity) tabs.getCurrentActivity();
        // latestStatus stays null until the first poll reaches this tab, and the buttons are not
        // drawn from a status before then.
        waitFor(() -> ReflectionHelpers.getField(lighting, "latestStatus") != null);
        return lighting;
    }

    @Test
    public void aLightButtonTurnsItsLightOn() throws Exception {
        LightingControlActivity lighting = open();
        Button light3 = (Button) lighting.findViewById(R.id.btnLight3);
        // An unrenamed light shows its default label.
        assertEquals("Light 3", light3.getText().toString());
        light3.performClick();
        // getCompoundDrawables returns left, top, right and bottom in that order, so index 1 is
        // the art above the text.
        waitFor(() -> art(light3.getCompoundDrawables()[1]) == R.drawable.ic_btn_light_on);
        // Light 4 still shows off, which proves the click changed only light 3.
        assertEquals(R.drawable.ic_btn_light_off,
                art(((Button) lighting.findViewById(R.id.btnLight4)).getCompoundDrawables()[1]));
    }

    @Test
    public void renamingLightsRefusesAnEmptyNameThenLabelsTheButtons() throws Exception {
        LightingControlActivity lighting = open();
        // The right button opens the edit page and hides the tab row.
        toolbar.getChildAt(2).performClick();
        assertEquals("Edit Lights", title());
        assertEquals(View.GONE, tabs.getTabWidget().getVisibility());

        EditText field = (EditText) lighting.findViewById(R.id.etLight_1);
        field.setText("");
        // Back with an empty name is refused, and the title shows the page is still open.
        lighting.onBackPressed();
        assertEquals("Please fill up all the fields", ShadowToast.getTextOfLatestToast());
        assertEquals("Edit Lights", title());

        field.setText("Porch");
        // The left button saves the names and returns to the buttons.
        toolbar.getChildAt(0).performClick();
        assertEquals("Light details are updated successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("Porch", ((Button) lighting.findViewById(R.id.btnLight1)).getText().toString());
        // A light that was not edited keeps its default label after the save.
        assertEquals("Light 2", ((Button) lighting.findViewById(R.id.btnLight2)).getText().toString());
        assertEquals("Connected", title());
        assertEquals(View.VISIBLE, tabs.getTabWidget().getVisibility());
    }

    @Test
    public void renamingSavesAnAccountThatHasFewerThanSixteenLights() throws Exception {
        // An unreachable port lets the edit page open with no live connection.
        openTabs(unreachablePort(), "1234");
        LightDatabaseHandler lights = new LightDatabaseHandler(RuntimeEnvironment.getApplication());
        // Removes the row at index 15 of getLight's list, the sixteenth, so one light row is
        // missing.
        lights.removeLight(lights.getLight().get(15).getLightId());
        tabs.getTabHost().setCurrentTab(1);
        LightingControlActivity lighting = (LightingControlActivity) tabs.getCurrentActivity();
        toolbar.getChildAt(2).performClick();
        ((EditText) lighting.findViewById(R.id.etLight_1)).setText("Porch");
        ((EditText) lighting.findViewById(R.id.etLight_16)).setText("Attic");
        // The save must still succeed with a name typed into etLight_16, which now has no row
        // behind it.
        toolbar.getChildAt(0).performClick();
        assertEquals("Light details are updated successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("Porch", ((Button) lighting.findViewById(R.id.btnLight1)).getText().toString());
    }
}
