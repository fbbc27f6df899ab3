/*
 * Robolectric tests that reach the CreateZip screen the way a user does, through the main screen's
 * create button and the file picker, then open what it wrote with zip4j. Before each test the
 * external storage root gets a.txt ("alpha"), b.txt ("beta") and an empty out folder, which the
 * picker lists in its first folder. Each test builds the screen from the intent the main screen
 * started, types a name, picks out as destination, taps create and drains the main looper, so the
 * archive exists before any assertion. Password encryption, appending to an existing archive,
 * blank input and spinner positions are checked.
 */
package com.welnoren.kudesnik;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.Deflater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateZipTest {
    private File root;
    private File out;

    @Before
    public void files() throws IOException {
        // storage() also makes AsyncTasks run on the calling thread, so create() needs only one
        // looper drain to see the result.
        root = Screens.storage();
        out = new File(root, "out");
        out.mkdir();
        write(new File(root, "a.txt"), "alpha");
        write(new File(root, "b.txt"), "beta");
    }

    /**
     * FileOutputStream truncates, so calling this again on a.txt replaces its text, as the spinner
     * test does.
     */
    static void write(File file, String text) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Main screen's create button, the picker with {@code names} checked: the CreateZip screen. */
    private CreateZip openCreateZip(String... names) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.create_button).performClick();
        Screens.pick(main, names);
        // Robolectric does not launch started activities itself, so CreateZip is built here from
        // the intent the picker result made the main screen start.
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(CreateZip.class, started).setup().get();
    }

    /**
     * An empty name or false leaves one required input unset, which
     * createDoesNothingWithoutNameOrFolder uses to check that nothing is written.
     */
    private void create(CreateZip screen, String name, boolean chooseFolder) {
        ((EditText) screen.findViewById(R.id.name_editText)).setText(name);
        if (chooseFolder) {
            screen.findViewById(R.id.choose_folder_button).performClick();
            Screens.pick(screen, "out");
        }
        screen.findViewById(R.id.create_zip_file_button).performClick();
        Screens.idle();
    }

    /** Sets the password "secret", creates out/arch.zip and sees the screen close. */
    private ZipFile createWithPassword(CreateZip screen) throws Exception {
        screen.findViewById(R.id.set_pass_button).performClick();
        Screens.password("secret");
        create(screen, "arch", true);
        assertTrue(screen.isFinishing());
        return new ZipFile(new File(out, "arch.zip"));
    }

    @Test
    public void createsPasswordProtectedZipOfPickedFilesAndCloses() throws Exception {
        CreateZip screen = openCreateZip("a.txt", "b.txt");
        ZipFile zip = createWithPassword(screen);
        assertEquals(2, zip.getFileHeaders().size());
        FileHeader header = (FileHeader) zip.getFileHeaders().get(0);
        assertEquals(Zip4jConstants.ENC_METHOD_AES, header.getEncryptionMethod());
        assertEquals(Zip4jConstants.AES_STRENGTH_256, header.getAesExtraDataRecord().getAesStrength());
        zip.setPassword("secret");
        // Reading b.txt back as "beta" after extracting with the password shows that the entries
        // really decrypt, beyond their headers naming AES.
        zip.extractAll(new File(root, "check").getPath());
        assertEquals("beta", new String(Files.readAllBytes(new File(root, "check/b.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void addsFilesToExistingZipEncryptedWithPasswordAndKeepsItsEntries() throws Exception {
        // The first archive has no password, so a.txt is stored unencrypted; the second run picks
        // the same out/arch.zip, which must gain an encrypted b.txt after a.txt rather than be
        // replaced.
        create(openCreateZip("a.txt"), "arch", true);
        CreateZip screen = openCreateZip("b.txt");
        ZipFile zip = createWithPassword(screen);
        assertEquals(2, zip.getFileHeaders().size());
        assertEquals("a.txt", ((FileHeader) zip.getFileHeaders().get(0)).getFileName());
        assertFalse(((FileHeader) zip.getFileHeaders().get(0)).isEncrypted());
        assertTrue(((FileHeader) zip.getFileHeaders().get(1)).isEncrypted());
    }

    @Test
    public void createDoesNothingWithoutNameOrFolder() {
        CreateZip screen = openCreateZip("a.txt");
        // Both calls use one screen, first with no folder, then with a folder but an empty name;
        // neither may close it or put a file in out.
        create(screen, "arch", false);
        create(screen, "", true);
        assertFalse(screen.isFinishing());
        assertEquals(0, out.list().length);
    }

    @Test
    public void spinnerPositionPicksLevelInOrderOfCompressionLevelArray() throws Exception {
        StringBuilder text = new StringBuilder();
        // A fixed seed gives the same text on every run: numbers 0 to 99 in base 36 (99 gives
        // "2r") joined by spaces until at least 4000 characters.
        Random random = new Random(16);
        while (text.length() < 4000) {
            text.append(Integer.toString(random.nextInt(100), 36)).append(' ');
        }
        write(new File(root, "a.txt"), text.toString());
        byte[] data = text.toString().getBytes(StandardCharsets.UTF_8);
        // The index is the spinner position, so this array states the order the screen's level
        // list is expected to have.
        int[] levels = {Zip4jConstants.DEFLATE_LEVEL_NORMAL, Zip4jConstants.DEFLATE_LEVEL_FAST,
                Zip4jConstants.DEFLATE_LEVEL_FASTEST, Zip4jConstants.DEFLATE_LEVEL_MAXIMUM};
        for (int position = 0; position < levels.length; position++) {
            CreateZip screen = openCreateZip("a.txt");
            ((Spinner) screen.findViewById(R.id.spinner)).setSelection(position);
            create(screen, "level" + position, true);
            FileHeader header = (FileHeader) new ZipFile(new File(out, "level" + position + ".zip")).getFileHeaders().get(0);
            // Equality with raw deflate holds because no password is set, so the entry holds only
            // deflated bytes with no encryption overhead.
            assertEquals(deflatedSize(data, levels[position]), header.getCompressedSize());
        }
    }

    /**
     * Raw deflate (nowrap true) leaves out the zlib header and checksum, as zip entries store it;
     * output passes through an 8192-byte buffer that is discarded while the counts are summed
     * until finished().
     */
    private static long deflatedSize(byte[] data, int level) {
        Deflater deflater = new Deflater(level, true);
        deflater.setInput(data);
        deflater.finish();
        byte[] buffer = new byte[8192];
        long size = 0;
        while (!deflater.finished()) {
            size += deflater.deflate(buffer);
        }
        return size;
    }
}
