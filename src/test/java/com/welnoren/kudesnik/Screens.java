/*
 * Static helpers that act for a user in Robolectric tests. Most steps end by draining the main
 * looper, so posted results such as a finished task or an activity result reach the screen before
 * the test asserts. Robolectric never launches started activities itself, so pick takes the next
 * intent started for a result, builds the picker from it, checks rows, taps OK and hands the
 * result back; each pick consumes one such intent, in order. Dialog helpers act on the latest
 * dialog shown, and the zip helper builds test archives with zip4j.
 */
package com.welnoren.kudesnik;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import ru.bartwell.exfilepicker.ExFilePickerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives the screens the way a person does: the picker, dialogs and the main looper. */
final class Screens {
    private Screens() {
    }

    /** Runs AsyncTasks in place; their results reach the screen on the next idle(). */
    static File storage() {
        // Runnable::run makes doInBackground run on the calling thread during execute(); the root
        // folder is also created, since it may not exist yet.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        return root;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picker that {@code from} started: checks {@code names} in its first folder, taps OK. */
    static void pick(Activity from, String... names) {
        // The next started-for-result intent is consumed here; if the screen started none, this
        // throws before the picker check.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(ExFilePickerActivity.class.getName(), request.getComponent().getClassName());
        ExFilePickerActivity picker = Robolectric.buildActivity(ExFilePickerActivity.class, request).setup().get();
        ListView list = find(picker.getWindow().getDecorView(), ListView.class);
        for (String name : names) {
            // A long press is used because a tap in the picker opens a folder instead of checking
            // it, while a long press toggles the row for files and folders alike.
            int position = ((ArrayAdapter<String>) list.getAdapter()).getPosition(name);
            list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        }
        withText(picker.getWindow().getDecorView(), "OK").performClick();
        // Feeding the picker's code and data back runs the caller's onActivityResult, as the
        // system would once the picker finishes.
        shadowOf(from).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** Taps a button of the latest dialog, an AppCompat or a framework one. */
    static void tap(int which) {
        Dialog dialog = dialog();
        // AppCompat's AlertDialog does not extend the framework one, so the cast must follow the
        // dialog's actual type.
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    /** Types the password into the latest password dialog and taps OK. */
    static void password(String password) {
        find(dialog().getWindow().getDecorView(), EditText.class).setText(password);
        tap(DialogInterface.BUTTON_POSITIVE);
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Gives null when no view matches, since casting null is allowed.
        return type.cast(find(root, type::isInstance));
    }

    /** The first view under {@code root} that shows {@code text}. */
    static TextView withText(View root, String text) {
        return (TextView) find(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    /**
     * Depth-first pre-order search: the view itself is tested first, then each child subtree in
     * index order, so the first match in layout order wins.
     */
    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Writes a zip of {@code entries}, each holding its own name, AES-256 encrypted with a password. */
    static File zip(File file, String password, String... entries) throws ZipException {
        ZipParameters parameters = new ZipParameters();
        // External-stream mode lets addStream take fileNameInZip as the entry name. A new ZipFile
        // per entry on the same file appends to what the previous call wrote, so entries keep the
        // given order; without a password they stay unencrypted.
        parameters.setSourceExternalStream(true);
        if (password != null) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword(password);
        }
        for (String entry : entries) {
            parameters.setFileNameInZip(entry);
            new ZipFile(file).addStream(new ByteArrayInputStream(entry.getBytes(StandardCharsets.UTF_8)), parameters);
        }
        return file;
    }
}
