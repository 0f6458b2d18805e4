package paul.arian.fileselector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SD card page: the folders of the current directory, then its audio and video files
 */
public class AudioFileFragment extends FileListFragment {
    /**
     * Folders of the current directory, shown first in the list
     */
    public ArrayList<File> directories = new ArrayList<>();

    /**
     * Reads FileSelectionActivityTabbed.currentDir again into the list, clearing every check
     */
    public void loadDirectory() {
        reload();
    }

    @Override
    void fillRows(List<File> rows) {
        this.directories.clear();
        ArrayList<File> files = new ArrayList<>();
        File directory = FileSelectionActivityTabbed.currentDir;
        File[] entries = directory == null ? null : directory.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (entry.isHidden()) {
                    continue;
                }
                if (entry.isDirectory()) {
                    this.directories.add(entry);
                } else if (hasExtension(entry, AUDIO_EXTENSIONS) || hasExtension(entry, VIDEO_EXTENSIONS)) {
                    files.add(entry);
                }
            }
        }
        sortByName(this.directories);
        sortByName(files);
        rows.addAll(this.directories);
        rows.addAll(files);
    }

    @Override
    int folderCount() {
        return this.directories.size();
    }

    /**
     * A tapped folder is opened; a tapped file keeps the check the list gave it
     * @param position the tapped row
     */
    @Override
    void onRowClick(int position) {
        if (position < this.directories.size()) {
            this.listView.setItemChecked(position, false);
            FileSelectionActivityTabbed.currentDir = this.directories.get(position);
            loadDirectory();
        }
    }
}
