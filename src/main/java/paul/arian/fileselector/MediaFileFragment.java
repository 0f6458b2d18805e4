package paul.arian.fileselector;

import java.io.File;
import java.util.List;

/**
 * Media page: every audio file under the storage folder
 */
public class MediaFileFragment extends FileListFragment {

    @Override
    void fillRows(List<File> rows) {
        String path = FileSelectionActivityTabbed.currentPath;
        if (path != null) {
            collectFiles(new File(path), AUDIO_EXTENSIONS, rows);
        }
        sortByName(rows);
    }
}
