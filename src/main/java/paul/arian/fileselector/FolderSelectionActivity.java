package paul.arian.fileselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import box.media.audiator.audio.mp3.video.convert.R;
import box.media.audiator.audio.mp3.video.convert._INDEX_APPLICATION;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Output folder chooser. The chosen folder is returned as a File in the "upload" extra.
 */
public class FolderSelectionActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Name of the row that opens the parent folder
     */
    private static final String PARENT_ROW = "..";

    /**
     * Folder being shown
     */
    private File currentFolder;
    /**
     * Readable parent of the current folder, or null at the top
     */
    private File parentFolder;

    /**
     * Folders behind the rows, in display order
     */
    private final ArrayList<File> rows = new ArrayList<>();
    /**
     * Names shown by the rows
     */
    private final ArrayList<String> names = new ArrayList<>();

    private ArrayAdapter<String> adapter;
    private ListView listView;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_activity_folder_selection);

        this.pathView = findViewById(R.id.folder_path);
        this.listView = findViewById(R.id.folder_list);
        Button chooseButton = findViewById(R.id.folder_choose);
        Button cancelButton = findViewById(R.id.folder_cancel);

        this.adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, this.names);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
        chooseButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        File start = null;
        String output = _INDEX_APPLICATION.storage.getOutputFolder();
        if (output != null) {
            start = new File(output);
        }
        if (start == null || !start.isDirectory()) {
            start = Environment.getExternalStorageDirectory();
        }
        openFolder(start);
    }

    /**
     * Shows a folder: its path, a ".." row when its parent can be read, then its sub-folders
     * @param folder the folder to show
     */
    private void openFolder(File folder) {
        this.currentFolder = folder;
        this.parentFolder = readableParent(folder);
        this.pathView.setText(folder.getAbsolutePath());

        this.rows.clear();
        this.names.clear();
        if (this.parentFolder != null) {
            this.rows.add(this.parentFolder);
            this.names.add(PARENT_ROW);
        }

        ArrayList<File> folders = new ArrayList<>();
        File[] entries = folder.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (entry.isDirectory() && !entry.isHidden()) {
                    folders.add(entry);
                }
            }
        }
        FileListFragment.sortByName(folders);
        for (File entry : folders) {
            this.rows.add(entry);
            this.names.add(entry.getName());
        }

        this.adapter.notifyDataSetChanged();
        this.listView.setSelection(0);
    }

    /**
     * @param folder a folder
     * @return its parent if that can be listed, else null
     */
    private static File readableParent(File folder) {
        File parent = folder.getAbsoluteFile().getParentFile();
        if (parent == null || parent.listFiles() == null) {
            return null;
        }
        return parent;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0 && position < this.rows.size()) {
            openFolder(this.rows.get(position));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.folder_choose:
                Intent intent = new Intent();
                intent.putExtra("upload", (Serializable) this.currentFolder);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.folder_cancel:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
        }
    }

    /**
     * Goes up one folder, or cancels at the top
     */
    @Override
    public void onBackPressed() {
        if (this.parentFolder != null) {
            openFolder(this.parentFolder);
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }
}
