package paul.arian.fileselector;

import java.io.File;
import java.util.List;

/**
 * Video page: every video file under the storage folder
 */
public class VideoFileFragment extends FileListFragment {

    @Override
    void fillRows(List<File> rows) {
        String path = FileSelectionActivityTabbed.currentPath;
        if (path != null) {
            collectFiles(new File(path), VIDEO_EXTENSIONS, rows);
        }
        sortByName(rows);
    }
}
