package unnamed;

import com.dalnonia.search.model.AudioFile;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio screen's filters, under the names the screen calls them by. Source: loadFileInfo
 * WeChat, exportFiles QQ, compressFiles recordings. Time: restoreFiles the last 7 days,
 * removeFiles 7 to 30 days ago, shredFiles over 30 days ago, filterFiles a picked range.
 */
public class FileOperationManager {
    private static final int WECHAT = 1;
    private static final int QQ = 2;
    private static final int RECORD = 3;
    private static final FileOperationManager INSTANCE = new FileOperationManager();

    public static FileOperationManager getInstance() {
        return INSTANCE;
    }

    public void loadFileInfo(List<AudioFile> files, FileActionCallback<AudioFile> callback) {
        bySource(files, WECHAT, callback);
    }

    public void exportFiles(List<AudioFile> files, FileActionCallback<AudioFile> callback) {
        bySource(files, QQ, callback);
    }

    public void compressFiles(List<AudioFile> files, FileActionCallback<AudioFile> callback) {
        bySource(files, RECORD, callback);
    }

    public void restoreFiles(List<AudioFile> files, FileActionCallback<AudioFile> callback) {
        filterFiles(files, System.currentTimeMillis() - 7 * FileProcessor.DAY, Long.MAX_VALUE, callback);
    }

    public void removeFiles(List<AudioFile> files, FileActionCallback<AudioFile> callback) {
        long now = System.currentTimeMillis();
        filterFiles(files, now - 30 * FileProcessor.DAY, now - 7 * FileProcessor.DAY, callback);
    }

    public void shredFiles(List<AudioFile> files, FileActionCallback<AudioFile> callback) {
        filterFiles(files, Long.MIN_VALUE, System.currentTimeMillis() - 30 * FileProcessor.DAY, callback);
    }

    /** The files dated from start (inclusive) to end (exclusive). */
    public void filterFiles(List<AudioFile> files, long start, long end, FileActionCallback<AudioFile> callback) {
        if (files == null) {
            callback.onFailure("no files");
            return;
        }
        callback.onSuccess(FileProcessor.inRange(files, start, end));
    }

    private void bySource(List<AudioFile> files, int source, FileActionCallback<AudioFile> callback) {
        if (files == null) {
            callback.onFailure("no files");
            return;
        }
        List<AudioFile> result = new ArrayList<>();
        for (AudioFile file : files) {
            if (source == WECHAT ? AudioTypeChecker.isWechatAudio(file)
                    : source == QQ ? AudioTypeChecker.isQqAudio(file) : AudioTypeChecker.isRecordAudio(file)) {
                result.add(file);
            }
        }
        callback.onSuccess(result);
    }
}
