package unnamed;

import com.dalnonia.search.model.DocFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The document screen's filters, under the names the screen calls them by.
 * Source: share WeChat, copy QQ, sort the phone's own, rename Weibo. Time: restore the last 7
 * days, delete 7 to 30 days ago, publishMove over 30 days ago, filterBySize a picked range.
 * Type: search by extension ("doc" also takes docx, and so on), move every other kind.
 */
public class FileListHelper {

    /** Weibo's folders, relative to the storage root. */
    private static final String[] WEIBO_DIRS = {"sina/weibo", "Android/data/com.sina.weibo"};
    private static final String[] TYPES = {"doc", "pdf", "txt", "xls", "ppt"};
    private static final FileListHelper INSTANCE = new FileListHelper();

    public static FileListHelper getInstance() {
        return INSTANCE;
    }

    public void share(List<DocFile> files, ResultCallback<DocFile> callback) {
        inFolders(files, FileScanner.WECHAT_DIRS, callback);
    }

    public void copy(List<DocFile> files, ResultCallback<DocFile> callback) {
        inFolders(files, FileScanner.QQ_DIRS, callback);
    }

    public void rename(List<DocFile> files, ResultCallback<DocFile> callback) {
        inFolders(files, WEIBO_DIRS, callback);
    }

    /** The documents outside the WeChat, QQ and Weibo folders. */
    public void sort(List<DocFile> files, ResultCallback<DocFile> callback) {
        if (files == null) {
            callback.onError("no files");
            return;
        }
        List<DocFile> result = new ArrayList<>();
        for (DocFile file : files) {
            if (!FileScanner.isInFolders(file.getPath(), FileScanner.WECHAT_DIRS)
                    && !FileScanner.isInFolders(file.getPath(), FileScanner.QQ_DIRS)
                    && !FileScanner.isInFolders(file.getPath(), WEIBO_DIRS)) {
                result.add(file);
            }
        }
        callback.onSuccess(result);
    }

    public void restore(List<DocFile> files, ResultCallback<DocFile> callback) {
        filterBySize(files, System.currentTimeMillis() - 7 * FileProcessor.DAY, Long.MAX_VALUE, callback);
    }

    public void delete(List<DocFile> files, ResultCallback<DocFile> callback) {
        long now = System.currentTimeMillis();
        filterBySize(files, now - 30 * FileProcessor.DAY, now - 7 * FileProcessor.DAY, callback);
    }

    public void publishMove(List<DocFile> files, ResultCallback<DocFile> callback) {
        filterBySize(files, Long.MIN_VALUE, System.currentTimeMillis() - 30 * FileProcessor.DAY, callback);
    }

    /** The documents dated from start (inclusive) to end (exclusive). */
    public void filterBySize(List<DocFile> files, long start, long end, ResultCallback<DocFile> callback) {
        if (files == null) {
            callback.onError("no files");
            return;
        }
        callback.onSuccess(FileProcessor.inRange(files, start, end));
    }

    /** The documents whose extension starts with the type, e.g. "xls" takes .xls and .xlsx. */
    public void search(List<DocFile> files, String type, ResultCallback<DocFile> callback) {
        if (files == null) {
            callback.onError("no files");
            return;
        }
        List<DocFile> result = new ArrayList<>();
        for (DocFile file : files) {
            if (extension(file).startsWith(type)) {
                result.add(file);
            }
        }
        callback.onSuccess(result);
    }

    /** The documents of none of the types search knows. */
    public void move(List<DocFile> files, ResultCallback<DocFile> callback) {
        if (files == null) {
            callback.onError("no files");
            return;
        }
        List<DocFile> result = new ArrayList<>();
        for (DocFile file : files) {
            boolean known = false;
            for (String type : TYPES) {
                known |= extension(file).startsWith(type);
            }
            if (!known) {
                result.add(file);
            }
        }
        callback.onSuccess(result);
    }

    private static void inFolders(List<DocFile> files, String[] folders, ResultCallback<DocFile> callback) {
        if (files == null) {
            callback.onError("no files");
            return;
        }
        List<DocFile> result = new ArrayList<>();
        for (DocFile file : files) {
            if (FileScanner.isInFolders(file.getPath(), folders)) {
                result.add(file);
            }
        }
        callback.onSuccess(result);
    }

    private static String extension(DocFile file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
