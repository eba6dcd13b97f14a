/*
 * Starts the app under Robolectric the way a launcher does. After HostSetup.install(), it asks the
 * package manager for the launcher activity of the app's own package and drives that activity
 * through Robolectric's setup(). It then prints which Application and activity ran, followed by
 * every visible non-empty text in the window's view tree.
 */
package com.lorrinor.bluguardcloud16.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, as a phone starts it: the Application that the manifest
 * names, then the manifest's launcher activity. Prints the texts its first screen shows.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        HostSetup.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first launcher match. If none is declared, get(0) throws and the test fails.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> activity =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(activity, launcher).setup().get();
        System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getName()
                + ", then " + activity.getName());
        print(screen.getWindow().getDecorView());
    }

    /**
     * Walks the views depth-first in child order. A view that is not VISIBLE ends the walk at that
     * point, so texts inside an invisible or gone container are never printed. Buttons and other
     * TextView subclasses print under their own simple class name.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
