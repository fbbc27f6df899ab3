/*
 * Replacement for the ExFilePicker library's picker screen, which is not served: written from the
 * app's callers. It lists a real folder, starting at external storage. A tap opens a folder or
 * checks a file, a long press checks a folder, "Up" goes to the parent and "OK" returns RESULT_OK
 * with an ExFilePickerParcelObject under its canonical class name. Closed without OK, it returns
 * no data.
 * Extras: "OnlyOneItem" (at most one checked item), "FilterListed" (extensions: only files ending
 * in one are listed, folders always) and "ViewType" 2 (folders only).
 */
package ru.bartwell.exfilepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExFilePickerActivity extends Activity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener {
    private final List<String> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView list;
    private TextView pathView;
    private Button upButton;
    private File dir;
    private String[] filter;
    private boolean foldersOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        filter = intent.getStringArrayExtra("FilterListed");
        foldersOnly = intent.getIntExtra("ViewType", 0) == 2;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        upButton = new Button(this);
        upButton.setText("Up");
        upButton.setOnClickListener(this);
        Button okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(this);
        list = new ListView(this);
        list.setChoiceMode(intent.getBooleanExtra("OnlyOneItem", false)
                ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        root.addView(pathView);
        root.addView(upButton);
        root.addView(okButton);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        open(Environment.getExternalStorageDirectory());
    }

    private void open(File folder) {
        dir = folder;
        items.clear();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() || (!foldersOnly && listed(f.getName()))) {
                    items.add(f.getName());
                }
            }
        }
        Collections.sort(items);
        list.clearChoices();
        adapter.notifyDataSetChanged();
        pathView.setText(folder.getPath());
    }

    private boolean listed(String name) {
        if (filter == null) {
            return true;
        }
        for (String extension : filter) {
            if (name.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File f = new File(dir, items.get(position));
        if (f.isDirectory()) {
            open(f);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        list.setItemChecked(position, !list.isItemChecked(position));
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == upButton) {
            if (dir.getParentFile() != null) {
                open(dir.getParentFile());
            }
            return;
        }
        ArrayList<String> names = new ArrayList<>();
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                names.add(items.get(checked.keyAt(i)));
            }
        }
        String path = dir.getPath().endsWith("/") ? dir.getPath() : dir.getPath() + "/";
        Intent data = new Intent();
        data.putExtra(ExFilePickerParcelObject.class.getCanonicalName(), new ExFilePickerParcelObject(path, names));
        setResult(RESULT_OK, data);
        finish();
    }
}
