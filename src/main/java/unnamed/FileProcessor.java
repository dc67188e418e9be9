package unnamed;

import com.dalnonia.search.model.BaseFile;

import java.util.ArrayList;
import java.util.List;

/**
 * The video screens' time filters: the last 7 days, 7 to 30 days ago, over 30 days ago, or a
 * picked range.
 */
public class FileProcessor {
    static final long DAY = 24 * 60 * 60 * 1000L;
    private static final FileProcessor INSTANCE = new FileProcessor();

    public static FileProcessor getInstance() {
        return INSTANCE;
    }

    public <T extends BaseFile> void lastSevenDays(List<T> files, FileResultCallback<T> callback) {
        filterByDate(files, System.currentTimeMillis() - 7 * DAY, Long.MAX_VALUE, callback);
    }

    public <T extends BaseFile> void sevenToThirtyDays(List<T> files, FileResultCallback<T> callback) {
        long now = System.currentTimeMillis();
        filterByDate(files, now - 30 * DAY, now - 7 * DAY, callback);
    }

    public <T extends BaseFile> void overThirtyDays(List<T> files, FileResultCallback<T> callback) {
        filterByDate(files, Long.MIN_VALUE, System.currentTimeMillis() - 30 * DAY, callback);
    }

    /** The files dated from start (inclusive) to end (exclusive). */
    public <T extends BaseFile> void filterByDate(List<T> files, long start, long end, FileResultCallback<T> callback) {
        if (files == null) {
            callback.onError("no files");
            return;
        }
        callback.onSuccess(inRange(files, start, end));
    }

    static <T extends BaseFile> List<T> inRange(List<T> files, long start, long end) {
        List<T> result = new ArrayList<>();
        for (T file : files) {
            if (file.getDateModified() >= start && file.getDateModified() < end) {
                result.add(file);
            }
        }
        return result;
    }
}
