/*
 * Unpacks RAR archives into a folder and runs that unpacking off the UI thread behind a progress
 * dialog. The String overload checks that the archive exists and picks the folder. The File
 * overload then walks the archive's headers one by one, checks each name with entryFile and
 * streams each entry into its file. UnRarTask wraps the String overload: onPreExecute shows the
 * dialog, doInBackground extracts, and onPostExecute closes the dialog, shows a result toast and
 * asks the activity for an interstitial.
 */
package com.welnoren.kudesnik.Tools;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.welnoren.kudesnik.MainActivity;
import com.welnoren.kudesnik.R;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.exception.RarException;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.utils.IOUtils;

public class RarDecompressionUtil {
    /**
     * A missing archive gives false rather than an exception. A null or empty output_dir extracts
     * beside the archive, e.g. /sdcard/a.rar unpacks into /sdcard.
     */
    public static  boolean unrar(String path, String output_dir) throws IOException {
        File f = new File(path);
        if (!f.exists()) {
            return false;
        }
        if (output_dir == null || output_dir.length() == 0) {
            return unrar(f, f.getParent());
        } else {
            return unrar(f, output_dir);
        }
    }

    public static final String SEPARATOR = File.separator;

    /**
     * Unpack *.rar archive
     *
     * @param archive    archive path
     * @param output_dir output directory path
     * @return success or not
     * @throws IOException if the archive is missing or a file can't be written
     */
    public static boolean unrar(File archive, String output_dir) throws IOException {
        Archive a = null;
        FileOutputStream os = null;
        if (archive == null || !archive.exists()) {
            throw new IOException(".");
        }
        if (!output_dir.endsWith(SEPARATOR)) {
            output_dir += SEPARATOR;
        }
        try {
            a = new Archive(archive);
            FileHeader fh = a.nextFileHeader();
            while (fh != null) {
                // Directory headers are skipped; the folders they name are still made from the
                // parents of the files inside them.
                if (!fh.isDirectory()) {
                    // prefer the Unicode file name, fall back to the plain one
                    String name = fh.getFileNameW();
                    if (fh.getFileNameW().isEmpty()) {
                        name = fh.getFileNameString();
                    }
                    // The name is checked before the stream opens, so a rejected name throws
                    // IOException out of the method rather than returning false. The entry's
                    // parent folders are made first.
                    File target = entryFile(output_dir, name);
                    target.getParentFile().mkdirs();
                    os = new FileOutputStream(target);
                    a.extractFile(fh, os);
                    os.flush();
                    os.close();
                }
                fh = a.nextFileHeader();
            }
            a.close();
            return true;
        } catch (RarException e1) {
            e1.printStackTrace();
        } finally {
            // Closes the stream and the archive left open when extraction fails; on the normal
            // path they are already closed.
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(a);
        }
        return false;
    }

    /**
     * Resolves an entry name against the output folder and rejects it when the canonical result,
     * with ".." and links resolved, lies outside that folder. The separator is added to the prefix
     * so that a sibling such as /out2/x is not accepted for base /out. A name that resolves to the
     * folder itself is allowed.
     */
    private static File entryFile(String baseDir, String name) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
        if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return target;
    }

    public static class UnRarTask extends AsyncTask<Void,Void,Void> {
        private MainActivity mainActivity;
        private ProgressDialog dialog;
        /**
         * Starts true, but doInBackground sets it on every path before onPostExecute reads it.
         */
        private boolean isSucceeded = true;
        private String archive;
        private String destination;
        public UnRarTask(MainActivity mainActivity_, String archive_, String destination_) {
            archive = archive_;
            destination = destination_;
            mainActivity = mainActivity_;
            dialog = new ProgressDialog(mainActivity_);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // A missing archive or destination fails without touching the disk. Any exception from
            // unrar, not only IOException, is caught below, so the task still reaches
            // onPostExecute.
            if (archive == null || destination == null || destination.isEmpty() || archive.isEmpty()) {
                isSucceeded = false;
                return null;
            }
            try {
                isSucceeded = unrar(archive, destination);
            } catch (Exception e) {
                isSucceeded = false;
                Log.e("err", e.toString());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(mainActivity.getResources().getString(R.string.unzipping));
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            String text = mainActivity.getString(R.string.done);
            // On failure the localized done message is replaced by a fixed text.
            if (!isSucceeded) {
                text = "Error!";
            }
            final Toast t = Toast.makeText(mainActivity, text, Toast.LENGTH_LONG);
            t.show();
            mainActivity.displayInterstitial();
        }
    }
}
