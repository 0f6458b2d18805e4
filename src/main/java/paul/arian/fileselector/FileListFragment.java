package paul.arian.fileselector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import box.media.audiator.audio.mp3.video.convert.R;
import box.media.audiator.audio.mp3.video.convert._INDEX_APPLICATION;
import box.media.audiator.tools.IntentHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shared part of the file selector pages: a checkable list of files, and the confirmation that
 * returns the checked paths to the calling activity
 */
abstract class FileListFragment extends Fragment {
    /**
     * Audio file extensions, lower case and without the dot
     */
    static final String[] AUDIO_EXTENSIONS = {"mp3", "wav", "m4a", "aac", "ogg", "flac", "amr", "wma", "opus"};
    /**
     * Video file extensions, lower case and without the dot
     */
    static final String[] VIDEO_EXTENSIONS = {"3gp", "mp4", "mkv", "avi", "webm", "mov", "flv"};

    /**
     * Name order, ignoring case
     */
    private static final Comparator<File> BY_NAME = new Comparator<File>() {
        @Override
        public int compare(File first, File second) {
            return first.getName().compareToIgnoreCase(second.getName());
        }
    };

    /**
     * List showing the rows
     */
    public ListView listView;
    /**
     * Set by the activity when its select-all button has checked every file row
     */
    public boolean allSelected = false;
    /**
     * True for multiple choice, false for single choice. Read when the view is created.
     */
    public boolean multiSelect = false;

    /**
     * Rows of the list, in display order
     */
    final ArrayList<File> rows = new ArrayList<>();

    private RowAdapter adapter;

    /**
     * Fills the rows in display order
     * @param rows the empty list to fill
     */
    abstract void fillRows(List<File> rows);

    /**
     * Number of leading rows that are folders. Folder rows are shown with a trailing "/" and are
     * never returned by confirmSelection.
     * @return the number of folder rows
     */
    int folderCount() {
        return 0;
    }

    /**
     * Called after a row is tapped, once the list has updated its checks
     * @param position the tapped row
     */
    void onRowClick(int position) {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_fragment_list, container, false);
        this.listView = view.findViewById(R.id.file_list);
        this.listView.setChoiceMode(multiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        this.adapter = new RowAdapter(inflater.getContext());
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                onRowClick(position);
            }
        });
        reload();
        return view;
    }

    /**
     * Rebuilds the rows, clears every check and scrolls back to the first row
     */
    void reload() {
        this.rows.clear();
        fillRows(this.rows);
        if (this.listView != null) {
            this.listView.clearChoices();
            this.adapter.notifyDataSetChanged();
            this.listView.setSelection(0);
        }
    }

    /**
     * Returns the checked files to the activity as the "upload" string list and finishes it, or
     * shows a message when no file is checked
     */
    public void confirmSelection() {
        ArrayList<String> paths = new ArrayList<>();
        if (this.listView != null) {
            int count = Math.min(this.listView.getCount(), this.rows.size());
            for (int i = folderCount(); i < count; i++) {
                if (this.listView.isItemChecked(i)) {
                    paths.add(this.rows.get(i).getAbsolutePath());
                }
            }
        }
        if (paths.isEmpty()) {
            IntentHelper.showMessage(_INDEX_APPLICATION.appContext.getString(R.string.no_file_selected));
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra("upload", paths);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Tells whether a file name ends with one of the given extensions, ignoring case
     * @param file the file to test
     * @param extensions lower case extensions without the dot
     * @return true if the extension is one of them
     */
    static boolean hasExtension(File file, String[] extensions) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (String candidate : extensions) {
            if (candidate.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts files by name, ignoring case
     * @param files the list to sort
     */
    static void sortByName(List<File> files) {
        Collections.sort(files, BY_NAME);
    }

    /**
     * Adds every non-hidden file under a folder, at any depth, whose extension is one of the given
     * ones. Each folder is read once, so linked folders cannot loop.
     * @param root the folder to search
     * @param extensions lower case extensions without the dot
     * @param found the list receiving the files
     */
    static void collectFiles(File root, String[] extensions, List<File> found) {
        collectFiles(root, extensions, found, new HashSet<String>());
    }

    private static void collectFiles(File folder, String[] extensions, List<File> found, Set<String> visited) {
        String key;
        try {
            key = folder.getCanonicalPath();
        } catch (IOException e) {
            key = folder.getAbsolutePath();
        }
        if (!visited.add(key)) {
            return;
        }
        File[] entries = folder.listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            if (entry.isHidden()) {
                continue;
            }
            if (entry.isDirectory()) {
                collectFiles(entry, extensions, found, visited);
            } else if (hasExtension(entry, extensions)) {
                found.add(entry);
            }
        }
    }

    /**
     * Shows each row as its name in a checkable text row
     */
    private class RowAdapter extends ArrayAdapter<File> {
        private final LayoutInflater inflater;

        RowAdapter(Context context) {
            super(context, R.layout.file_list_row, rows);
            this.inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            CheckedTextView row = (CheckedTextView) convertView;
            if (row == null) {
                row = (CheckedTextView) this.inflater.inflate(R.layout.file_list_row, parent, false);
            }
            String name = rows.get(position).getName();
            row.setText(position < folderCount() ? name + "/" : name);
            return row;
        }
    }
}
