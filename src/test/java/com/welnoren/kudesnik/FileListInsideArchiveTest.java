/*
 * Robolectric tests for the screen that lists a zip's entries, reached from the main screen's
 * unzip button, the picker and the Open button of the zip dialog. Rows are checked by clicking
 * list positions; the menu then either extracts the checked entries, after a password dialog and
 * the destination picker, or deletes them from the archive and closes the screen. Results are read
 * from out, from the zip itself and from a view in the screen showing the done text or "Error!".
 */
package com.welnoren.kudesnik;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileListInsideArchiveTest {
    private File root;
    private File out;

    @Before
    public void storage() {
        root = Screens.storage();
        out = new File(root, "out");
        out.mkdir();
    }

    /** Extract button, the picker, then Open in the "Unzip / Open" dialog; the given positions checked. */
    private ActivityController<FileListInsideArchive> browse(String archive, int... checked) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.unzip_button).performClick();
        Screens.pick(main, archive);
        Screens.tap(DialogInterface.BUTTON_NEGATIVE);
        // Robolectric does not start the listing screen itself; it is built from the intent the
        // main screen started and brought up to resumed.
        Intent started = shadowOf(main).getNextStartedActivity();
        ActivityController<FileListInsideArchive> screen = Robolectric.buildActivity(FileListInsideArchive.class, started).setup();
        ListView list = (ListView) screen.get().findViewById(R.id.files_inside_listview);
        for (int position : checked) {
            // Each click toggles a row, so a position given twice ends up unchecked.
            list.performItemClick(null, position, position);
        }
        return screen;
    }

    @Test
    public void listsEncryptedZipAndExtractsCheckedEntries() throws Exception {
        Screens.zip(new File(root, "box.zip"), "secret", "a.txt", "b.txt", "c.txt");
        FileListInsideArchive screen = browse("box.zip", 0, 2).get();
        ListView list = (ListView) screen.findViewById(R.id.files_inside_listview);
        // Rows follow the entry order, b.txt being the second entry written.
        assertEquals("b.txt", list.getItemAtPosition(1));
        assertEquals(3, list.getCount());

        shadowOf(screen).clickMenuItem(R.id.unzip_inside_button);
        // For an encrypted zip the password dialog comes before the destination picker.
        Screens.password("secret");
        Screens.pick(screen, "out");
        String[] extracted = out.list();
        Arrays.sort(extracted);
        assertEquals(Arrays.asList("a.txt", "c.txt"), Arrays.asList(extracted));
        assertNotNull(Screens.withText(screen.getWindow().getDecorView(), screen.getString(R.string.done)));
    }

    @Test
    public void deletesCheckedEntriesAndCloses() throws Exception {
        File archive = Screens.zip(new File(root, "box.zip"), null, "a.txt", "b.txt", "c.txt");
        FileListInsideArchive screen = browse("box.zip", 0, 2).get();
        shadowOf(screen).clickMenuItem(R.id.delete_inside_button);
        assertTrue(screen.isFinishing());
        List headers = new ZipFile(archive).getFileHeaders();
        assertEquals(1, headers.size());
        // Only the unchecked middle entry is left; getFileHeaders gives a raw List, hence the
        // cast.
        assertEquals("b.txt", ((FileHeader) headers.get(0)).getFileName());
    }

    @Test
    public void closedPickerExtractsNothingAndWrongPasswordShowsError() throws Exception {
        Screens.zip(new File(root, "box.zip"), "secret", "a.txt");
        FileListInsideArchive screen = browse("box.zip", 0).get();
        shadowOf(screen).clickMenuItem(R.id.unzip_inside_button);
        Screens.password("wrong");
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Cancelling the destination picker delivers RESULT_CANCELED with no data, which must
        // extract nothing even though a password was typed.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_CANCELED, null);
        Screens.idle();
        assertEquals(0, out.list().length);

        shadowOf(screen).clickMenuItem(R.id.unzip_inside_button);
        Screens.password("wrong");
        // The same wrong password with a real destination must show "Error!" in the screen.
        Screens.pick(screen, "out");
        assertNotNull(Screens.withText(screen.getWindow().getDecorView(), "Error!"));
    }

    /** The screen is rotated while the destination picker is open. */
    @Test
    public void uncheckedAndOutsideEntriesAreNotExtracted() throws Exception {
        Screens.zip(new File(root, "box.zip"), null, "../evil.txt", "a.txt", "b.txt");
        ActivityController<FileListInsideArchive> browsing = browse("box.zip", 0, 1, 2, 2);
        shadowOf(browsing.get()).clickMenuItem(R.id.unzip_inside_button);
        // The picker's result goes to the recreated instance, so the checked entries must survive
        // the rotation.
        FileListInsideArchive screen = browsing.recreate().get();
        Screens.pick(screen, "out");
        assertEquals(Arrays.asList("a.txt"), Arrays.asList(out.list()));
        assertFalse(new File(root, "evil.txt").exists());
    }
}
