/*
 * Builds a zip archive from the paths a caller passes as one comma-separated string in the
 * "fileList" extra. The user names the archive, picks a destination folder through the file
 * picker, may set a password and chooses a compression level from the spinner; folder and password
 * sit in fields until the create button is pressed. That click assembles the file list and
 * ZipParameters on the UI thread, then hands them to zipTask, which creates a new split archive or
 * appends to an existing one in the background and closes the activity when done.
 */
package com.welnoren.kudesnik;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import ru.bartwell.exfilepicker.ExFilePickerActivity;
import ru.bartwell.exfilepicker.ExFilePickerParcelObject;

public class CreateZip extends AppCompatActivity implements View.OnClickListener {
    /**
     * Empty until a directory comes back from the picker; the create button does nothing while it
     * is empty.
     */
    private String folder = "";
    private String fileList;

    private EditText nameEditText;
    private TextView folderTextView;
    private Button createButton, chooseFolderButton, passButton;
    private Spinner zipLevel;
    /**
     * Empty means no encryption; it is set only from the password dialog.
     */
    private String password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_zip);

        Intent i = getIntent();

        fileList = i.getStringExtra("fileList");

        // finish() only schedules the close, so the rest of onCreate still runs and sets up the
        // views.
        if (fileList.isEmpty()) {
            finish();
        }

        nameEditText = (EditText) findViewById(R.id.name_editText);
        folderTextView = (TextView) findViewById(R.id.folder_textView);

        createButton = (Button) findViewById(R.id.create_zip_file_button);
        chooseFolderButton = (Button) findViewById(R.id.choose_folder_button);
        passButton = (Button) findViewById(R.id.set_pass_button);

        zipLevel = (Spinner) findViewById(R.id.spinner);

        // The spinner's entries come from the compression_level array; their order must match the
        // switch in onClick.
        ArrayAdapter<?> adapter =
                ArrayAdapter.createFromResource(
                        this,
                        R.array.compression_level,
                        android.R.layout.simple_spinner_item);

        // Определяем разметку для использования при выборе элемента
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Применяем адаптер к элементу spinner
        zipLevel.setAdapter(adapter);

        createButton.setOnClickListener(this);
        chooseFolderButton.setOnClickListener(this);
        passButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == chooseFolderButton) {
            chooseDestination();
        }

        // Both a name and a chosen folder are required; otherwise the click is ignored without any
        // message.
        if ((v == createButton) && (!nameEditText.getText().toString().isEmpty() && !folder.isEmpty())) {
            ZipFile zipFile = null;
            ZipParameters parameters = null;
            boolean isExist;
            File zipCheckFile;
            try {
                // Existence is checked before ZipFile is built so the task knows whether to create
                // the archive or append to it; name "backup" in folder /sdcard/out gives
                // /sdcard/out/backup.zip.
                zipCheckFile = new File(folder + "/" + nameEditText.getText() + ".zip");
                isExist = zipCheckFile.exists();
                zipFile = new ZipFile(folder + "/" + nameEditText.getText() + ".zip");
                ArrayList filesToAdd = new ArrayList();
                // Each comma-separated piece becomes one File, so a path containing a comma would
                // be split into two entries.
                String[] fileTitles = fileList.split(",");
                for (String title : fileTitles) {
                    File file = new File(title);
                    filesToAdd.add(file);
                    Log.e("file", title);
                }

                parameters = new ZipParameters();
                parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                int level = Zip4jConstants.DEFLATE_LEVEL_NORMAL;
                // ArrayAdapter uses the position as the item id, so position 0 gives normal, 1
                // fast, 2 fastest and 3 maximum; any other id keeps the normal default set above.
                switch ((int) zipLevel.getSelectedItemId()) {
                    case 0:
                        level = Zip4jConstants.DEFLATE_LEVEL_NORMAL;
                        break;
                    case 1:
                        level = Zip4jConstants.DEFLATE_LEVEL_FAST;
                        break;
                    case 2:
                        level = Zip4jConstants.DEFLATE_LEVEL_FASTEST;
                        break;
                    case 3:
                        level = Zip4jConstants.DEFLATE_LEVEL_MAXIMUM;
                        break;
                }
                parameters.setCompressionLevel(level);
                // The current password string is handed over now, so changing it later does not
                // affect this task.
                zipTask task = new zipTask(CreateZip.this, filesToAdd, parameters, isExist, password);
                task.execute(zipFile);

            } catch (ZipException e) {
                // If the ZipFile cannot be built, no task starts and the failure is only logged.
                e.printStackTrace();
                Log.e("create_zip", e.toString());
            }
        }

        if (v == passButton) {
            setPassword();
        }
    }

    private void chooseDestination() {
        Intent i = new Intent(this, ExFilePickerActivity.class);
        // Requests a single item from the picker; the request code routes the choice back to
        // onActivityResult.
        i.putExtra("ViewType", 2);
        i.putExtra("OnlyOneItem", true);
        startActivityForResult(i, MainActivity.EX_FILE_PICKER_CHOOSE_DIR_RESULT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MainActivity.EX_FILE_PICKER_CHOOSE_DIR_RESULT:
                if (data != null) {
                    ExFilePickerParcelObject object = data.getParcelableExtra(ExFilePickerParcelObject.class.getCanonicalName());
                    // With no item chosen, the previous folder stays in place.
                    if (object.count > 0) {
                        // Only the first chosen name is used, appended directly to the picker's
                        // path.
                        folder = object.path + object.names.get(0);
                        folderTextView.setText(getResources().getString(R.string.folder) + ": " + folder);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the zip work off the UI thread behind a progress dialog; the flag set in doInBackground
     * is read in onPostExecute on the UI thread.
     */
    class zipTask extends AsyncTask<ZipFile, Integer, Void> {
        private ProgressDialog dialog;
        ZipParameters parameters;
        ArrayList filesToAdd;
        boolean isExist;
        String password;
        /**
         * Stays false unless every archive passed to execute is written without a ZipException.
         */
        boolean isSucceeded;

        public zipTask(Context context, ArrayList filesToAdd, ZipParameters parameters, boolean isExist, String pass) {
            dialog = new ProgressDialog(context);
            this.filesToAdd = filesToAdd;
            this.parameters = parameters;
            this.isExist = isExist;
            this.password = pass;
        }

        @Override
        protected Void doInBackground(ZipFile... zipFiles) {
            try {
                for (ZipFile z : zipFiles) {
                    // A set password encrypts the files both of a new archive and of one they are
                    // appended to.
                    if (password != null && !password.isEmpty()) {
                        parameters.setEncryptFiles(true);
                        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                        parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                        parameters.setPassword(password);
                    }
                    if (!isExist) {
                        // A new archive is written as a split archive with parts of at most
                        // 10485760 bytes (10 MiB); an existing one has the files added to it
                        // instead.
                        z.createZipFile(filesToAdd, parameters, true, 10485760);
                    } else {
                        z.addFiles(filesToAdd, parameters);
                    }
                }
                isSucceeded = true;
            } catch (ZipException e) {
                // Any ZipException stops the remaining work; it is logged, and onPostExecute
                // reports it.
                e.printStackTrace();
                Log.e("zip", e.toString());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage(getResources().getString(R.string.zipping));
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (dialog.isShowing())
                dialog.dismiss();
            if (!isSucceeded) {
                Toast.makeText(CreateZip.this, "Error!", Toast.LENGTH_LONG).show();
            }
            // The activity closes after both success and failure, so the error toast is seen over
            // the screen underneath.
            finish();

        }


    }

    /**
     * Only OK stores the text; closing the dialog another way keeps the previous password, and
     * confirming an empty field turns encryption off for the next archive.
     */
    private void setPassword() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.password));
        alert.setMessage(getResources().getString(R.string.set_pass));
        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        alert.setView(input);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                password = input.getText().toString();
            }
        });
        alert.show();
    }

}
