package unnamed;

import com.dalnonia.search.model.BaseFile;
import com.dalnonia.search.model.PhotoFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The photo screens' filters: the thumbnails (also for the video screens), the last 7 days, 7 to
 * 30 days ago, over 30 days ago, or a picked range.
 */
public class FileRepository {

    private static final FileRepository INSTANCE = new FileRepository();

    public static FileRepository getInstance() {
        return INSTANCE;
    }

    /** Files from a thumbnail cache: a folder named like "thumb…" or a WeChat "th_" file. */
    public <T extends BaseFile> void thumbnails(List<T> files, ResultCallback<T> callback) {
        if (files == null) {
            callback.onError("no files");
            return;
        }
        List<T> result = new ArrayList<>();
        for (T file : files) {
            File path = new File(file.getPath());
            String folder = path.getParent() == null ? "" : path.getParent().toLowerCase(Locale.ROOT);
            if (folder.contains("thumb") || path.getName().startsWith("th_")) {
                result.add(file);
            }
        }
        callback.onSuccess(result);
    }

    public void lastSevenDays(List<PhotoFile> files, ResultCallback<PhotoFile> callback) {
        range(files, System.currentTimeMillis() - 7 * FileProcessor.DAY, Long.MAX_VALUE, callback);
    }

    public void sevenToThirtyDays(List<PhotoFile> files, ResultCallback<PhotoFile> callback) {
        long now = System.currentTimeMillis();
        range(files, now - 30 * FileProcessor.DAY, now - 7 * FileProcessor.DAY, callback);
    }

    public void overThirtyDays(List<PhotoFile> files, ResultCallback<PhotoFile> callback) {
        range(files, Long.MIN_VALUE, System.currentTimeMillis() - 30 * FileProcessor.DAY, callback);
    }

    /** The photos dated from start (inclusive) to end (exclusive). */
    public void range(List<PhotoFile> files, long start, long end, ResultCallback<PhotoFile> callback) {
        if (files == null) {
            callback.onError("no files");
            return;
        }
        List<PhotoFile> result = new ArrayList<>();
        for (PhotoFile file : files) {
            if (file.getDateModified() >= start && file.getDateModified() < end) {
                result.add(file);
            }
        }
        callback.onSuccess(result);
    }
}
