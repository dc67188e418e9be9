package unnamed;

import com.dalnonia.search.model.DocFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The document screen's filters. Source: WeChat, QQ, Weibo or the phone's own. Time: the last 7
 * days, 7 to 30 days ago, over 30 days ago, or a picked range. Type: by extension ("doc" also
 * takes docx, and so on), or every other kind.
 */
public class FileListHelper {

    /** Weibo's folders, relative to the storage root. */
    private static final String[] WEIBO_DIRS = {"sina/weibo", "Android/data/com.sina.weibo"};
    private static final String[] TYPES = {"doc", "pdf", "txt", "xls", "ppt"};
    private static final FileListHelper INSTANCE = new FileListHelper();

    public static FileListHelper getInstance() {
        return INSTANCE;
    }

    public void fromWeChat(List<DocFile> files, ResultCallback<DocFile> callback) {
        inFolders(files, FileScanner.WECHAT_DIRS, callback);
    }

    public void fromQQ(List<DocFile> files, ResultCallback<DocFile> callback) {
        inFolders(files, FileScanner.QQ_DIRS, callback);
    }

    public void fromWeibo(List<DocFile> files, ResultCallback<DocFile> callback) {
        inFolders(files, WEIBO_DIRS, callback);
    }

    /** The documents outside the WeChat, QQ and Weibo folders. */
    public void fromPhone(List<DocFile> files, ResultCallback<DocFile> callback) {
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

    public void lastSevenDays(List<DocFile> files, ResultCallback<DocFile> callback) {
        filterByDate(files, System.currentTimeMillis() - 7 * FileProcessor.DAY, Long.MAX_VALUE, callback);
    }

    public void sevenToThirtyDays(List<DocFile> files, ResultCallback<DocFile> callback) {
        long now = System.currentTimeMillis();
        filterByDate(files, now - 30 * FileProcessor.DAY, now - 7 * FileProcessor.DAY, callback);
    }

    public void overThirtyDays(List<DocFile> files, ResultCallback<DocFile> callback) {
        filterByDate(files, Long.MIN_VALUE, System.currentTimeMillis() - 30 * FileProcessor.DAY, callback);
    }

    /** The documents dated from start (inclusive) to end (exclusive). */
    public void filterByDate(List<DocFile> files, long start, long end, ResultCallback<DocFile> callback) {
        if (files == null) {
            callback.onError("no files");
            return;
        }
        callback.onSuccess(FileProcessor.inRange(files, start, end));
    }

    /** The documents whose extension starts with the type, e.g. "xls" takes .xls and .xlsx. */
    public void ofType(List<DocFile> files, String type, ResultCallback<DocFile> callback) {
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

    /** The documents of none of the types ofType is asked for. */
    public void ofOtherType(List<DocFile> files, ResultCallback<DocFile> callback) {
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
