/*
 * Robolectric tests that extract zip, password-protected zip, rar, 7z and jar archives into the
 * out folder of external storage. An archive is reached either from the main screen's unzip button
 * and picker or from an ACTION_VIEW intent as a file manager sends it; a zip first shows a dialog
 * whose positive button goes on to unzip, while the other types go straight to the destination
 * picker. Helpers write archives whose entries hold their own names, so an extracted file's text
 * equals its path. Outcomes are judged by files under out and by the latest toast, the done string
 * or "Error!".
 */
package com.welnoren.kudesnik;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welnoren.kudesnik.Tools.RarDecompressionUtil;
import com.welnoren.kudesnik.Tools.ZipDecompressionUtil;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExtractTest {
    private File root;
    private File out;

    @Before
    public void storage() {
        // Besides making the root folder, storage() makes AsyncTasks run inline, so each
        // extraction ends before the next looper drain.
        root = Screens.storage();
        out = new File(root, "out");
        out.mkdir();
    }

    private File zip(String name, String password, String entry) throws Exception {
        return Screens.zip(new File(root, name), password, entry);
    }

    /** Each entry holds its own name; a name ending in "/" is a folder entry. */
    private File sevenZ(String name, String... entries) throws Exception {
        File file = new File(root, name);
        try (SevenZOutputFile archive = new SevenZOutputFile(file)) {
            for (String entry : entries) {
                SevenZArchiveEntry archiveEntry = new SevenZArchiveEntry();
                archiveEntry.setName(entry);
                archiveEntry.setDirectory(entry.endsWith("/"));
                archive.putArchiveEntry(archiveEntry);
                if (!archiveEntry.isDirectory()) {
                    archive.write(entry.getBytes(StandardCharsets.UTF_8));
                }
                archive.closeArchiveEntry();
            }
        }
        return file;
    }

    /**
     * Entries ending in "/" get no bytes; putNextEntry closes the previous entry itself, and
     * try-with-resources finishes the file.
     */
    private File jar(String name, String... entries) throws Exception {
        File file = new File(root, name);
        try (JarOutputStream archive = new JarOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                archive.putNextEntry(new JarEntry(entry));
                if (!entry.endsWith("/")) {
                    archive.write(entry.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return file;
    }

    /**
     * Rar archives are copied from a test resource of the same name at the classpath root;
     * Files.copy refuses an existing target, so each resource is copied at most once per test.
     */
    private File rar(String resource) throws Exception {
        File file = new File(root, resource);
        try (InputStream data = getClass().getResourceAsStream("/" + resource)) {
            Files.copy(data, file.toPath());
        }
        return file;
    }

    private String extracted(String name) throws Exception {
        return new String(Files.readAllBytes(new File(out, name).toPath()), StandardCharsets.UTF_8);
    }

    /** A file manager opens {@code archive} with the app; a zip is unzipped from the dialog. */
    private MainActivity openFromFileManager(File archive) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive))).setup().get();
        if (main.type == MainActivity.Type.zip) {
            Screens.tap(DialogInterface.BUTTON_POSITIVE);
        }
        return main;
    }

    /** The extract button, the picker with the archive checked, a rotation, then the destination picker. */
    private MainActivity extractFromMainScreen(String archive) {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().findViewById(R.id.unzip_button).performClick();
        Screens.pick(screen.get(), archive);
        if (screen.get().type == MainActivity.Type.zip) {
            Screens.tap(DialogInterface.BUTTON_POSITIVE);
        }
        // recreate() acts as a rotation between the archive picker and the destination picker, so
        // the chosen archive must survive into the new instance that receives the destination.
        MainActivity main = screen.recreate().get();
        Screens.pick(main, "out");
        return main;
    }

    @Test
    public void extractsZipFromMainScreen() throws Exception {
        zip("plain.zip", null, "z.txt");
        MainActivity main = extractFromMainScreen("plain.zip");
        assertEquals("z.txt", extracted("z.txt"));
        assertEquals(main.getString(R.string.done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void encryptedZipAsksPasswordAndWrongOneEndsInError() throws Exception {
        zip("locked.zip", "secret", "z.txt");
        // A fresh main screen is used per try; "wrong" runs first and must toast "Error!", then
        // "secret" must succeed and leave z.txt holding its own name.
        for (String password : new String[] {"wrong", "secret"}) {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            main.findViewById(R.id.unzip_button).performClick();
            Screens.pick(main, "locked.zip");
            // For an encrypted zip the Unzip dialog comes first, then the password dialog, then
            // the destination picker.
            Screens.tap(DialogInterface.BUTTON_POSITIVE);
            Screens.password(password);
            Screens.pick(main, "out");
            assertEquals(password.equals("secret") ? main.getString(R.string.done) : "Error!",
                    ShadowToast.getTextOfLatestToast());
        }
        assertEquals("z.txt", extracted("z.txt"));
    }

    @Test
    public void extractsRar() throws Exception {
        rar("stored.rar");
        MainActivity main = extractFromMainScreen("stored.rar");
        // The resource's entry sits in folder d, so this also shows that parent folders are
        // created.
        assertEquals("from rar", extracted("d/r.txt"));
        assertEquals(main.getString(R.string.done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void extracts7z() throws Exception {
        // Only d/ has a folder entry and d/e/ has none, so extraction must create e from the
        // file's own path.
        sevenZ("seven.7z", "d/", "d/e/s.txt");
        extractFromMainScreen("seven.7z");
        assertEquals("d/e/s.txt", extracted("d/e/s.txt"));
    }

    @Test
    public void extractsJar() throws Exception {
        jar("lib.jar", "d/", "d/e/j.txt");
        extractFromMainScreen("lib.jar");
        assertEquals("d/e/j.txt", extracted("d/e/j.txt"));
    }

    @Test
    public void fileManagerOpensArchiveWithTheApp() throws Exception {
        File archive = zip("opened.zip", null, "f.txt");
        // Resolving a zip view intent through the package manager checks that the manifest offers
        // MainActivity to file managers.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(archive), "application/zip");
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(view, 0).get(0).activityInfo.name);

        MainActivity main = openFromFileManager(archive);
        Screens.pick(main, "out");
        assertEquals("f.txt", extracted("f.txt"));
        assertEquals(main.getString(R.string.done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typeComesFromLastThreeCharactersCaseSensitively() {
        // The file need not exist, since the name alone sets type; "ZIP" differs in case from
        // "zip", so type stays null and no picker is started.
        MainActivity main = openFromFileManager(new File(root, "UPPER.ZIP"));
        assertNull(main.type);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void entryOutsideDestinationIsRefusedForEveryType() throws Exception {
        // Each archive is expected to hold an entry that would land in root as evil.txt; the
        // message argument names the archive that failed.
        File[] archives = {zip("evil.zip", null, "../evil.txt"), sevenZ("evil.7z", "../evil.txt"),
                jar("evil.jar", "../evil.txt"), rar("outside.rar")};
        for (File archive : archives) {
            Screens.pick(openFromFileManager(archive), "out");
            assertEquals(archive.getName(), "Error!", ShadowToast.getTextOfLatestToast());
            assertFalse(archive.getName(), new File(root, "evil.txt").exists());
        }
    }

    @Test
    public void blankArgumentsFailRarAnd7zJarTasks() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        String archive = rar("stored.rar").getPath();
        // An empty destination for the rar task and an empty archive path for the 7z/jar task must
        // each end in the error toast.
        new RarDecompressionUtil.UnRarTask(main, archive, "").execute();
        Screens.idle();
        assertEquals("Error!", ShadowToast.getTextOfLatestToast());
        // Resetting the toasts keeps the second assertion from passing on the first task's toast.
        ShadowToast.reset();
        new ZipDecompressionUtil.un7ZipUnJarTask(main, "", out.getPath(), MainActivity.Type.jar).execute();
        Screens.idle();
        assertEquals("Error!", ShadowToast.getTextOfLatestToast());
        assertTrue(out.list().length == 0);
    }
}
