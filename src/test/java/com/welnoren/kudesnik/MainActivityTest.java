/*
 * Robolectric tests that the launcher intent opens the main screen with its create and unzip
 * buttons, that a notice naming the supported formats shows only on the first launch, and that the
 * About menu item opens a screen of credits.
 */
package com.welnoren.kudesnik;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensMainScreenAndFormatsNoticeShowsOnlyOnFirstLaunch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welnoren.kudesnik");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(main.findViewById(R.id.create_button));
        assertNotNull(main.findViewById(R.id.unzip_button));
        // The notice must be an AppCompat AlertDialog, or this cast fails.
        AlertDialog notice = (AlertDialog) Screens.dialog();
        assertTrue(notice.isShowing());
        CharSequence text = ((TextView) notice.findViewById(android.R.id.message)).getText();
        assertTrue(text.toString().contains("zip, rar, 7z, jar"));

        // A second launch must not show the notice again, so the count of dialogs shown during the
        // test stays at one.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aboutMenuOpensCredits() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.about_menu_button));
        Intent started = shadowOf(main).getNextStartedActivity();
        About about = Robolectric.buildActivity(About.class, started).setup().get();
        String credits = ((TextView) about.findViewById(R.id.about_textview)).getText().toString();
        assertTrue(credits.contains("Zip4j"));
        assertTrue(((TextView) about.findViewById(R.id.about_textview2)).getText().toString().contains("Source"));
    }
}
