/*
 * Lists the entries of the zip archive whose path arrives in the "data" extra and lets the user
 * check several of them. Every click rebuilds filesList from the list's checked positions, and
 * that list, kept across recreation through the saved state, drives both menu actions. Delete
 * removes each selected entry from the archive and closes the screen; extract first asks for a
 * password when the archive is encrypted, then opens the folder picker, and the chosen folder
 * starts unZipTask, which extracts the selected entries in the background with a progress bar and
 * skips any whose path would leave that folder.
 */
package com.welnoren.kudesnik;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.welnoren.kudesnik.Tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import ru.bartwell.exfilepicker.ExFilePickerActivity;

public class FileListInsideArchive extends AppCompatActivity {
    /**
     * Entry names currently checked, in list order; read by the delete loop and by unZipTask from
     * its background thread.
     */
    private List<String> filesList;
    /**
     * Opened once in onCreate and shared by the menu actions, the password dialog and the
     * extraction task.
     */
    private ZipFile zip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list_inside_archive);

        final ListView listView = (ListView) findViewById(R.id.files_inside_listview);

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        setTitle("");

        filesList = new ArrayList<String>();
        // After a recreation the checked entries come back, as the list's checks do.
        if (savedInstanceState != null) {
            filesList.addAll(savedInstanceState.getStringArrayList("filesList"));
        }

        Intent i = getIntent();
        String arch = i.getStringExtra("data");

        final List<String> files = new ArrayList<>();
        // A failure opening the archive or reading its headers is only printed, leaving the list
        // empty or holding the names read so far.
        try {

            zip = new ZipFile(arch);

            List fileHeaderList = zip.getFileHeaders();

            for (int j = 0; j < fileHeaderList.size(); j++) {
                FileHeader fileHeader = (FileHeader) fileHeaderList.get(j);
                files.add(fileHeader.getFileName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.list_item_multiple_choice, files);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Rebuilt from scratch on every click; getCheckedItemPositions can hold false
                // values for unchecked positions, so only true ones are added, mapped through
                // files to entry names: checking positions 0 and 2 of [a.txt, b.txt, c.txt] gives
                // [a.txt, c.txt].
                filesList.clear();
                SparseBooleanArray checked = ((ListView) parent).getCheckedItemPositions();

                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        filesList.add(files.get(checked.keyAt(i)));
                    }
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putStringArrayList needs an ArrayList, so the list is copied into one.
        outState.putStringArrayList("filesList", new ArrayList<>(filesList));
    }

    private void extractZipFiles() {


        try {

            // An encrypted archive needs its password set before extraction, so in that case the
            // picker opens only from the password dialog's OK button.
            if (zip.isEncrypted()) {
                dialogForPassword();
            } else {
                chooseDestinationForArchive();
            }
        } catch (ZipException e) {
            e.printStackTrace();
            Log.e("unzip", e.toString());
        }

    }

    private void dialogForPassword() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        alert.setTitle(getResources().getString(R.string.password));
        // Set an EditText view to get user input
        final TextInputLayout input = new TextInputLayout(this);
        // The EditText is wrapped in a TextInputLayout for the floating hint and is read back
        // through getEditText.
        input.addView(new EditText(this));
        input.setHint(getString(R.string.enter_pass));
        alert.setView(input);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    // A failure to set the password is only printed, and the folder picker opens
                    // anyway.
                    zip.setPassword(input.getEditText().getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                chooseDestinationForArchive();
            }
        });

        alert.show();
    }

    private void chooseDestinationForArchive() {
        Intent i = new Intent(this, ExFilePickerActivity.class);
        i.putExtra("ViewType", 2);
        i.putExtra("OnlyOneItem", true);
        startActivityForResult(i, MainActivity.EX_FILE_PICKER_CHOOSE_DIR_RESULT);
    }

    private void deleteFilesFromZip() {

        // Each entry is removed on its own, so one that fails is logged and the rest are still
        // tried; with nothing selected the screen just closes.
        for (int i = 0; i < filesList.size(); i++) {
            try {
                zip.removeFile(filesList.get(i));
            } catch (ZipException e) {
                e.printStackTrace();
                Log.e("deleting", e.toString());
            }
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.unzip_inside_button:
                extractZipFiles();
                result = true;
                break;
            case R.id.delete_inside_button:
                deleteFilesFromZip();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file_list_inside_archive, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MainActivity.EX_FILE_PICKER_CHOOSE_DIR_RESULT: {
                // The picker closed without a choice gives no data, and none checked gives an empty
                // list; neither starts an extraction.
                if (resultCode != RESULT_OK || data == null) {
                    break;
                }
                // The picker result, turned into a string by Utils.getFileList, becomes the
                // destination directory for every selected entry.
                StringBuffer fileList = Utils.getFileList(data);
                if (fileList.length() == 0) {
                    break;
                }
                // The current selection count becomes the progress bar's maximum.
                unZipTask task = new unZipTask(FileListInsideArchive.this, fileList.toString(), filesList.size());
                task.execute(zip);
                break;
            }
            default:
                break;
        }
    }

    class unZipTask extends AsyncTask<ZipFile, Integer, Void> {
        private ProgressDialog dialog;


        private String dir = "";
        private boolean isSucceeded;

        public unZipTask(Context context, String dir, int listSize) {
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The maximum is the count of selected entries, and progress advances once per
            // selected entry, so the bar is full when the last one is done.
            dialog.setMax(listSize);
            dialog.setProgress(0);
            this.dir = dir;
        }

        @Override
        protected Void doInBackground(ZipFile... zipFiles) {
            try {

                for (ZipFile z : zipFiles) {
                    // The count is read once per archive, and the loop indexes filesList by
                    // position.
                    int size = filesList.size();
                    for (int i = 0; i < size; i++) {
                        String entryName = filesList.get(i);
                        // Entries whose resolved path would fall outside the destination are
                        // logged and skipped instead of extracted.
                        if (isInsideFolder(dir, entryName)) {
                            z.extractFile(entryName, dir);
                        } else {
                            Log.e("unzip", "Skipping entry outside destination: " + entryName);
                        }
                        // Progress counts skipped entries too, so with three selected entries the
                        // bar reaches 3 whatever was skipped.
                        publishProgress(i + 1);

                        // A cancel is noticed only after the current entry finishes, and it leaves
                        // the inner loop.
                        if (isCancelled()) {
                            break;
                        }
                    }
                }
                isSucceeded = true;

            } catch (ZipException e) {
                // A ZipException stops the remaining entries, and onPostExecute reports an error.
                e.printStackTrace();
                Log.e("unzip", e.toString());
            }
            return null;
        }

        /**
         * Canonical paths resolve ".." segments and symbolic links before comparing. With base
         * /sdcard/out, entry "docs/a.txt" gives /sdcard/out/docs/a.txt and passes, while
         * "../a.txt" gives /sdcard/a.txt and fails; the trailing separator on the prefix keeps
         * /sdcard/outside from matching /sdcard/out. Any IOException while resolving counts as
         * outside.
         */
        private boolean isInsideFolder(String base, String entryName) {
            try {
                String basePath = new File(base).getCanonicalPath();
                String target = new File(basePath, entryName).getCanonicalPath();
                String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                return target.equals(basePath) || target.startsWith(prefix);
            } catch (IOException e) {
                return false;
            }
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
            if (dialog.isShowing())
                dialog.dismiss();
            // The snackbar is shown after every run, with "Error!" for a run that stopped on an
            // error.
            Snackbar.make(findViewById(android.R.id.content), isSucceeded ? getString(R.string.done) : "Error!", Snackbar.LENGTH_LONG).show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the count of handled entries passed to publishProgress, at most the
            // maximum set in the constructor.
            dialog.setProgress(values[0]);
        }
    }

}
