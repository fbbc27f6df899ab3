/*
 * Unpacks 7z, ZIP and JAR archives on a background task behind a progress dialog. unZipping7Zip
 * streams each 7z entry into a file under the output folder. unZipTask walks a ZIP file's headers,
 * lets the library extract each one and reports progress. un7ZipUnJarTask chooses between the 7z
 * and JAR routines by archive type. Every entry name passes through entryFile before anything is
 * written, and each task ends by dismissing its dialog, showing a result toast and asking the
 * activity for an interstitial.
 */
package com.welnoren.kudesnik.Tools;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.welnoren.kudesnik.MainActivity;
import com.welnoren.kudesnik.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.utils.IOUtils;

public class ZipDecompressionUtil {

    /**
     * Returns true only when every entry has been written. Any IOException, including an entry
     * name that entryFile rejects, stops the loop and gives false, with earlier entries left on
     * disk.
     */
    public static boolean unZipping7Zip(String path, String output_dir) {
        boolean out = false;
        SevenZFile zis = null;
        FileOutputStream fos = null;
        try  {
            zis = new SevenZFile(new File(path));
            // getNextEntry both advances to the entry and makes read() below return that entry's
            // bytes, so entries are copied strictly in archive order.
            SevenZArchiveEntry ze = zis.getNextEntry();
            while (ze != null) {
                // The slash appended here is dropped again when entryFile canonicalizes the path.
                File target = entryFile(output_dir + "/", ze.getName());
                // A directory entry only makes its folder; a file entry gets its parent folders first.
                if (ze.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    fos = new FileOutputStream(target);
                    // copy until the end of the entry; read() may return fewer bytes than requested
                    byte[] buf = new byte[8192];
                    int read;
                    while ((read = zis.read(buf, 0, buf.length)) != -1) {
                        fos.write(buf, 0, read);
                    }
                    fos.close();
                }
                ze = zis.getNextEntry();
            }
            zis.close();
            out = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the archive and the stream left open when extraction fails; on the normal
            // path they are already closed.
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(zis);
        }
        return out;
    }

    /**
     * Canonicalizes the folder and the entry path and throws when the entry would land outside the
     * folder. For example, base /out with name ../x resolves to /x and is refused, while a/b gives
     * /out/a/b. Comparing against the folder plus a separator stops /outside from passing for
     * /out.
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

    /**
     * Takes the ZipFile objects as execute() parameters and extracts them all into the one output
     * folder given to the constructor.
     */
    public static class unZipTask extends AsyncTask<ZipFile,Integer,Void> {
        private boolean isSucceeded = false;
        private String dir = "";
        private ProgressDialog dialog;
        private MainActivity mainActivity;

        public unZipTask(MainActivity context, String output_dir, int count_files) {
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // count_files sets the bar's maximum; the task itself does not count headers for it.
            dialog.setMax(count_files);
            dialog.setProgress(0);
            dir = output_dir;
            mainActivity = context;

        }
        @Override
        protected Void doInBackground(ZipFile... zipFiles) {
            try {
                for(ZipFile f : zipFiles) {
                    // The raw List holds the library's FileHeader objects, hence the cast below.
                    List fileHeaderList = f.getFileHeaders();
                    int count = fileHeaderList.size();
                    for (int i = 0; i < count; i++) {
                        FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
                        try {
                            // The resolved file is unused; the call only refuses names outside
                            // dir, and the refusal is wrapped as a ZipException so the catch below
                            // fails the whole task.
                            entryFile(dir + File.separator, fileHeader.getFileName());
                        } catch (IOException e) {
                            throw new ZipException(e.getMessage());
                        }
                        f.extractFile(fileHeader, dir);
                        // Progress is the count of entries done within the current archive, so
                        // it restarts for each archive.
                        publishProgress(i + 1);
                        // Cancellation is checked after each entry, so the current entry always
                        // finishes; break leaves only the loop over this archive's headers.
                        if (isCancelled()) {
                            break;
                        }
                    }
                }
                // Reached only when no ZipException was thrown for any archive.
                isSucceeded =true;
            }
            catch (ZipException e)
            {
                e.printStackTrace();
                Log.e("unzip", e.toString());
                isSucceeded = false;
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(mainActivity.getResources().getString(R.string.unzipping));
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread with the value passed to publishProgress.
            dialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            String text = mainActivity.getString(R.string.done);
            if (!isSucceeded) {
                text = "Error!";
            }
            final Toast t = Toast.makeText(mainActivity, text, Toast.LENGTH_LONG);
            t.show();
            mainActivity.displayInterstitial();
        }
    }

    public static class un7ZipUnJarTask extends AsyncTask<Void,Void,Void> {
        private MainActivity mainActivity;
        private ProgressDialog dialog;
        private boolean isSucceeded = false;
        private String archive;
        private String destination;
        /**
         * Selects the routine in doInBackground; a type other than sevenZ or jar leaves
         * isSucceeded false and reports an error.
         */
        private MainActivity.Type type;
        public un7ZipUnJarTask(MainActivity mainActivity_, String archive_, String destination_, MainActivity.Type t) {
            archive = archive_;
            destination = destination_;
            type = t;
            mainActivity = mainActivity_;
            dialog = new ProgressDialog(mainActivity_);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // Empty or missing paths fail before any extraction. Both routines catch their own
            // IOException and return false, so no try block is needed here.
            if (archive == null || destination == null || destination.isEmpty() || archive.isEmpty()) {
                isSucceeded = false;
                return null;
            }
            switch (type) {
                case sevenZ:
                    isSucceeded = unZipping7Zip(archive, destination);
                    break;
                case jar:
                    isSucceeded = JarDecompressionUtil.unZippingJar(archive, destination);
                    break;
                default:
                    break;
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
            if (!isSucceeded) {
                text = "Error!";
            }
            final Toast t = Toast.makeText(mainActivity, text, Toast.LENGTH_LONG);
            t.show();
            mainActivity.displayInterstitial();
        }
    }


}
