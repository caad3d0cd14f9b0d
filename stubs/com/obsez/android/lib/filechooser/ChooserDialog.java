/*
 * A dialog that lists a folder's parent and filtered, name-sorted entries, opens folders in place
 * and hands a chosen file to the listener.
 */
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Replacement for the file chooser library, which no registry serves: a dialog that browses real
 * folders. ".." goes up, a folder opens, a file is handed to the Result and closes the dialog.
 */
public class ChooserDialog {

    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private final Context context;
    private boolean dirOnly = false, allowHidden = false;
    private String title = null, cancel = null;
    private File folder = null;
    private Result result = null;
    private DialogInterface.OnCancelListener onCancelListener = null;
    private AlertDialog dialog = null;
    private ArrayAdapter<String> adapter = null;
    private final ArrayList<File> entries = new ArrayList<>();

    public ChooserDialog(Context context) {
        this.context = context;
    }

    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden) {
        this.dirOnly = dirOnly;
        this.allowHidden = allowHidden;
        return this;
    }

    /**
     * The ok label is ignored in this stub and the dialog has no positive button.
     */
    public ChooserDialog withStringResources(String title, String ok, String cancel) {
        this.title = title;
        this.cancel = cancel;
        return this;
    }

    public ChooserDialog withStartFile(String path) {
        File start = new File(path);
        folder = start.isDirectory() ? start : start.getParentFile();
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        this.result = result;
        return this;
    }

    public ChooserDialog withOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
        return this;
    }

    public ChooserDialog build() {
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File chosen = entries.get(position);
                if (chosen.isDirectory()) {
                    open(chosen);
                } else {
                    dialog.dismiss();
                    if (result != null) {
                        result.onChoosePath(chosen.getAbsolutePath(), chosen);
                    }
                }
            }
        });

        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(list)
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(onCancelListener)
                .create();
        open(folder);
        return this;
    }

    public ChooserDialog show() {
        dialog.show();
        return this;
    }

    /**
     * Lists ".." (when the folder has a parent), then the folder's entries by name.
     */
    private void open(File folder) {
        entries.clear();
        adapter.clear();

        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            adapter.add("..");
        }

        File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if ((allowHidden || !child.isHidden()) && (!dirOnly || child.isDirectory())) {
                    entries.add(child);
                    adapter.add(child.isDirectory() ? child.getName() + "/" : child.getName());
                }
            }
        }
    }
}
