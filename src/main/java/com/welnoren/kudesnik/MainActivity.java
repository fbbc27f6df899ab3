/*
 * Main screen that drives archive creation and extraction through a chain of pickers and dialogs.
 * A tap on either button opens a file picker, and the chosen paths come back in onActivityResult
 * and are stored in fileList. Paths picked for zipping go to CreateZip. A picked archive goes
 * through learnType, which sets type from the path's last three characters and leads to the action
 * dialog, the password dialog or the destination picker. The destination result starts an
 * extraction task chosen by type, using the zipFile field opened earlier for zip archives.
 * fileList and type survive recreation through the saved state.
 */
package com.welnoren.kudesnik;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.welnoren.kudesnik.Tools.JarDecompressionUtil;
import com.welnoren.kudesnik.Tools.RarDecompressionUtil;
import com.welnoren.kudesnik.Tools.Utils;
import com.welnoren.kudesnik.Tools.ZipDecompressionUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import ru.bartwell.exfilepicker.ExFilePickerActivity;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes that tell onActivityResult which picker returned: the archive to extract, the
     * items to zip, or the destination directory.
     */
    public static final int EX_FILE_PICKER_UNZIP_RESULT = 0;
    public static final int EX_FILE_PICKER_ZIP_RESULT = 1;
    public static final int EX_FILE_PICKER_CHOOSE_DIR_RESULT = 2;

    private ImageButton zipButton;
    private ImageButton unzipButton;

    /**
     * Opened by chooseActionForZipFiles and possibly given a password in dialogForPassword, then
     * read again in onActivityResult when the destination arrives, so it carries state across the
     * picker round trip.
     */
    private ZipFile zipFile;
    /**
     * Text of the picked path or paths, as built by Utils.getFileList or from the launching
     * intent; learnType and every dialog read it as the archive path.
     */
    private StringBuffer fileList;

    private InterstitialAd interstitial;
    /**
     * Archive kind set by learnType and read when the destination comes back, so it must be set
     * before the directory picker returns.
     */
    public Type type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        zipButton = (ImageButton) findViewById(R.id.create_button);
        unzipButton = (ImageButton) findViewById(R.id.unzip_button);

        zipButton.setOnClickListener(this);
        unzipButton.setOnClickListener(this);

        // After a recreation the picked archive and its type come back, for a picker still open.
        if (savedInstanceState != null && savedInstanceState.getString("fileList") != null) {
            // The StringBuffer is rebuilt from the saved text because only a String goes into the
            // Bundle.
            fileList = new StringBuffer(savedInstanceState.getString("fileList"));
            type = (Type) savedInstanceState.getSerializable("type");
        }

        // Runs before the launch intent is handled, so the first-launch notice can appear together
        // with an archive opened from another app.
        dialogFirstLaunch();

        interstitial = new InterstitialAd(this, "ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest();
        // The ad starts loading here so it may be ready by the time displayInterstitial checks
        // isReady.
        interstitial.loadAd(adRequest);

        // Handles the case where the app was launched to open a file, which skips the unzip picker
        // and goes straight to learnType.
        workWithFileOpenedInExplorer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until a path has been picked; type is saved with it so the destination
        // result can still pick the right extractor after recreation.
        if (fileList != null) {
            outState.putString("fileList", fileList.toString());
            outState.putSerializable("type", type);
        }
    }

    @Override
    public void onClick(View view) {
        // The zip picker sets no item limit and no filter, so several files or folders can be
        // chosen for one new archive.
        if (view == zipButton) {
            Intent intent = new Intent(MainActivity.this, ExFilePickerActivity.class);
            intent.putExtra("DisableNewFolderButton", true);
            startActivityForResult(intent, EX_FILE_PICKER_ZIP_RESULT);
        }

        if (view == unzipButton) {
            Intent intent = new Intent(MainActivity.this, ExFilePickerActivity.class);
            intent.putExtra("DisableNewFolderButton", true);
            // Extraction works on one archive at a time, and the filter restricts the list to the
            // extensions in the archives resource array.
            intent.putExtra("OnlyOneItem", true);
            intent.putExtra("FilterListed", getResources().getStringArray(R.array.archives));
            startActivityForResult(intent, EX_FILE_PICKER_UNZIP_RESULT);
        }
    }

    /**
     * When the activity is started without data, getData returns null and the resulting exception
     * is caught, so pathToArchive stays null and nothing further happens.
     */
    private void workWithFileOpenedInExplorer() {
        String pathToArchive = null;
        try {
            pathToArchive = getIntent().getData().getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pathToArchive != null && !pathToArchive.isEmpty()) {
            fileList = new StringBuffer();
            fileList.append(pathToArchive);
            learnType();
        }
    }

    private void chooseDestinationForArchive() {
        // The ad, if loaded, is shown before the toast and the directory picker start.
        displayInterstitial();
        Toast t = Toast.makeText(MainActivity.this, getResources().getString(R.string.choose_dir), Toast.LENGTH_LONG);
        t.show();
        Intent intent = new Intent(MainActivity.this, ExFilePickerActivity.class);
        intent.putExtra("ViewType", 2);
        intent.putExtra("OnlyOneItem", true);
        // Its result arrives under EX_FILE_PICKER_CHOOSE_DIR_RESULT, where the stored type decides
        // which extractor runs.
        startActivityForResult(intent, EX_FILE_PICKER_CHOOSE_DIR_RESULT);
    }

    private void chooseActionForZipFiles(String path) {
        try {
            // The opened ZipFile is kept in the field so the same object, with any password set on
            // it, is extracted later.
            zipFile = new ZipFile(path);
            if (zipFile.isEncrypted()) {
                // An empty destination is passed because the destination is not known yet; it is
                // chosen after the password.
                dialogForPassword(path, "");
            } else {
                chooseDestinationForArchive();
            }
        } catch (ZipException e) {
            e.printStackTrace();
            // On a ZipException no dialog or picker follows, so the flow ends here with only a log
            // entry.
            Log.e("unzip", e.toString());
        }
    }

    private void dialogForPassword(String archive, String destination) {
        // A missing archive path means there is nothing to unlock, so no dialog is shown.
        if (archive == null || archive.isEmpty()) {
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this,
                R.style.AppCompatAlertDialogStyle);
        alert.setTitle(R.string.password);

        // The TextInputLayout wraps a plain EditText so the hint floats above the typed password.
        final TextInputLayout input = new TextInputLayout(this);
        input.addView(new EditText(this));
        input.setHint(getString(R.string.enter_pass));

        alert.setView(input);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    // Only the zip case sets a password and moves on to the destination picker;
                    // for other values of type, OK just closes the dialog.
                    switch (type) {
                        case zip: {
                            zipFile.setPassword(input.getEditText().getText().toString());
                            chooseDestinationForArchive();
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alert.show();
    }

    private void dialogForChoosingAction() {
        // Guards against an empty path, since both buttons read fileList.
        if (fileList == null || fileList.toString().isEmpty()) {
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this,
                R.style.AppCompatAlertDialogStyle);
        alert.setTitle(R.string.archive);
        alert.setMessage(R.string.choose_action);

        alert.setPositiveButton(R.string.to_unzip, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Extract goes through chooseActionForZipFiles, which may ask for a password
                // before the destination picker.
                chooseActionForZipFiles(fileList.toString());
            }
        });
        alert.setNegativeButton(R.string.open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                // Open hands the archive path to FileListInsideArchive under the "data" extra so
                // its contents can be browsed instead of extracted.
                Intent intent = new Intent(MainActivity.this, FileListInsideArchive.class);
                intent.putExtra("data", fileList.toString());
                startActivity(intent);
            }
        });
        alert.show();
    }

    private void dialogAskUserRarEncrypt(final String destinationForZip) {
        // Both the archive path and the destination must be present, since either choice uses
        // them.
        if (fileList == null || fileList.toString().isEmpty() ||
                destinationForZip == null || destinationForZip.isEmpty()) {
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this,
                R.style.AppCompatAlertDialogStyle);
        alert.setTitle("RAR");
        alert.setMessage(R.string.rar_with_pass);

        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Yes sends the archive and destination to the password dialog.
                dialogForPassword(fileList.toString(), destinationForZip);
            }
        });

        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // No starts extraction at once with the archive path and destination, without a
                // password.
                RarDecompressionUtil.UnRarTask unRar = new RarDecompressionUtil.UnRarTask(MainActivity.this, fileList.toString(), destinationForZip);
                unRar.execute();
            }
        });
        alert.show();
    }

    private void dialogFirstLaunch() {
        // The flag defaults to true, so a fresh install reads true on its first run.
        boolean isFirstLaunch = Utils.prefReadBool(MainActivity.this, "kudesnik", "first", true);
        if (isFirstLaunch) {
            // The flag is written false before the dialog is shown, so the notice appears once
            // even if the dialog is never confirmed.
            Utils.prefWriteBool(MainActivity.this, "kudesnik", "first", false);
            AlertDialog.Builder alert = new AlertDialog.Builder(this,
                    R.style.AppCompatAlertDialogStyle);
            alert.setTitle(R.string.app_name);
            alert.setMessage(getString(R.string.supported_formats) + ": zip, rar, 7z, jar\n\n" +
                    getResources().getString(R.string.recommend) + " zip " +
                    getResources().getString(R.string.perfect));
            alert.setPositiveButton(android.R.string.ok, null);
            alert.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picker closed without a choice returns null data, and then nothing happens.
        if (data != null) {
            switch (requestCode) {
                case EX_FILE_PICKER_UNZIP_RESULT: // файл или архив
                    // A newly picked archive replaces any earlier fileList before learnType reads
                    // it.
                    fileList = Utils.getFileList(data);
                    learnType();
                    break;
                case EX_FILE_PICKER_ZIP_RESULT: // коллекция файлов или директорий для архивации
                    fileList = Utils.getFileList(data);
                    Intent intent = new Intent(MainActivity.this, CreateZip.class);
                    // CreateZip receives the picked items as one string under "fileList".
                    intent.putExtra("fileList", fileList.toString());
                    startActivity(intent);
                    break;
                case EX_FILE_PICKER_CHOOSE_DIR_RESULT: // директория для разархивации
                    // The directory picker returns its choice in the same format as a file pick,
                    // so the same helper reads it.
                    StringBuffer destinationForZip = Utils.getFileList(data);
                    switch (type) {
                        case zip: {
                            try {
                                // The zip branch extracts the ZipFile opened in
                                // chooseActionForZipFiles, with any password already set on it.
                                // Its header count becomes the progress maximum. The other
                                // branches reopen the archive from the path in fileList, and so
                                // does this one after a recreation, without a password.
                                if (zipFile == null) {
                                    zipFile = new ZipFile(fileList.toString());
                                }
                                ZipDecompressionUtil.unZipTask task = new ZipDecompressionUtil.unZipTask(this, destinationForZip.toString(), zipFile.getFileHeaders().size());
                                task.execute(zipFile);
                            } catch (ZipException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case rar: {
                            // RAR is reopened from its path, and no password is passed on this
                            // path.
                            RarDecompressionUtil.UnRarTask unRar = new RarDecompressionUtil.UnRarTask(this, fileList.toString(), destinationForZip.toString());
                            unRar.execute();
                            break;
                        }
                        case sevenZ:
                        case jar: {
                            // 7z and jar share one task, which receives type to pick the
                            // extractor.
                            ZipDecompressionUtil.un7ZipUnJarTask task = new ZipDecompressionUtil.un7ZipUnJarTask(this, fileList.toString(),
                                    destinationForZip.toString(), type);
                            task.execute();
                            break;
                        }
                    }
                    break;
            }
        }
    }

    private void learnType() {
        try {
            // Takes the last three characters of the path: for "/sdcard/a.7z" they are ".7z" and
            // match "7z", and for "/sdcard/b.zip" they are "zip". A path shorter than three
            // characters throws, and the catch below ends the flow with no dialog. A path matching
            // none of the four leaves type unchanged and shows nothing.
            String extension = fileList.substring(fileList.length() - 3, fileList.length());
            if (extension.contains("rar")) {
                type = Type.rar;
                chooseDestinationForArchive();
            } else if (extension.contains("7z")) {
                type = Type.sevenZ;
                chooseDestinationForArchive();
            } else if (extension.contains("jar")) {
                type = Type.jar;
                chooseDestinationForArchive();
            } else if (extension.contains("zip")) {
                type = Type.zip;
                // Only zip gets the extract-or-open choice; the other three go straight to the
                // directory picker.
                dialogForChoosingAction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about_menu_button:
                startActivity(new Intent(MainActivity.this, About.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);
        return true;
    }

    /**
     * Extracts one or more ZipFile objects on a background thread, checking each entry against the
     * destination directory and updating a horizontal progress dialog after every entry.
     */
    class unZipTask extends AsyncTask<ZipFile, Integer, Void> {

        private ProgressDialog dialog;
        private String dir = "";
        private boolean isSucceeded;

        public unZipTask(Context context, String dir, int numberFiles) {
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The maximum is the entry count passed in, which matches the per-entry progress
            // published below.
            dialog.setMax(numberFiles);
            dialog.setProgress(0);
            this.dir = dir;
        }

        @Override
        protected Void doInBackground(ZipFile... zipFiles) {
            try {
                for (ZipFile zipFile : zipFiles) {
                    List fileHeaderList = zipFile.getFileHeaders();
                    int number = fileHeaderList.size();
                    for (int i = 0; i < number; i++) {
                        FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
                        // Each entry name is checked before extraction; one outside the
                        // destination aborts the whole run as a ZipException and reports an error.
                        if (!isInsideDir(dir, fileHeader.getFileName())) {
                            throw new ZipException("Invalid entry name: " + fileHeader.getFileName());
                        }
                        zipFile.extractFile(fileHeader, dir);
                        // The published value is the count of entries extracted so far.
                        publishProgress(i + 1);

                        // Cancellation is checked only after an entry finishes, so the current
                        // entry is always completed; a cancelled run still reaches isSucceeded =
                        // true.
                        if (isCancelled()) {
                            break;
                        }
                    }
                }
                isSucceeded = true;
            } catch (ZipException e) {
                e.printStackTrace();
                Log.e("unzip", e.toString());
                isSucceeded = false;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("unzip", e.toString());
                isSucceeded = false;
            }
            return null;
        }

        /**
         * Both paths are made canonical so that ".." and links are resolved first. With base
         * "/sdcard/out", entry "../x" becomes "/sdcard/x" and fails. The trailing separator keeps
         * "/sdcard/outside/x" from matching "/sdcard/out".
         */
        private boolean isInsideDir(String baseDir, String entryName) throws IOException {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(base, entryName).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getResources().getString(R.string.unzipping));
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            String text = getResources().getString(R.string.done);
            // The toast shows the done string on success, or "Error!" when extraction failed or
            // was aborted.
            if (!isSucceeded) {
                text = "Error!";
            }
            Toast t = Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG);
            t.show();
            // The ad, if loaded, is shown once the result toast is up.
            displayInterstitial();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            dialog.setProgress(values[0]);
        }

    }

    public enum Type {
        zip, rar, sevenZ, jar
    }

    // работа с 7zip, rar и jar
    class un7ZipUnRarTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private String archive;
        private String destination;
        private byte type;
        /**
         * Stays false unless the chosen extractor returns true, so an unknown code or an
         * IOException ends with the error toast.
         */
        private boolean isSucceeded;

        public un7ZipUnRarTask(Context context, String archive, String destination, byte type) {
            this.archive = archive;
            this.destination = destination;
            this.type = type;
            // This dialog has no progress bar; it only shows a message while the extractor runs.
            dialog = new ProgressDialog(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (type == 1) {
                    isSucceeded = RarDecompressionUtil.unrar(archive, destination);
                } else if (type == 2) {
                    isSucceeded = ZipDecompressionUtil.unZipping7Zip(archive, destination);
                } else if (type == 3) {
                    isSucceeded = JarDecompressionUtil.unZippingJar(archive, destination);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getResources().getString(R.string.unzipping));
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            String text = getResources().getString(R.string.done);
            if (!isSucceeded) {
                text = "Error!";
            }
            Toast t = Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG);
            t.show();
            displayInterstitial();
        }
    }

    /**
     * Ad block
     */

    public void displayInterstitial() {
        // The ad is shown only once it has finished loading; otherwise this call does nothing, so
        // it can be called from any step.
        if (interstitial.isReady()) {
            interstitial.show();
        }
    }

}
