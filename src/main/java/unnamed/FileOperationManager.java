package unnamed;

import com.dalnonia.search.model.AudioFile;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio screen's filters. Source: WeChat voice, QQ voice or recordings. Time: the last 7
 * days, 7 to 30 days ago, over 30 days ago, or a picked range.
 */
public class FileOperationManager {
    private static final int WECHAT = 1;
    private static final int QQ = 2;
    private static final int RECORD = 3;
    private static final FileOperationManager INSTANCE = new FileOperationManager();

    public static FileOperationManager getInstance() {
        return INSTANCE;
    }

    public void fromWeChat(List<AudioFile> files, FileActionCallback<AudioFile> callback) {
        bySource(files, WECHAT, callback);
    }

    public void fromQQ(List<AudioFile> files, FileActionCallback<AudioFile> callback) {
        bySource(files, QQ, callback);
    }

    public void recordings(List<AudioFile> files, FileActionCallback<AudioFile> callback) {
        bySource(files, RECORD, callback);
    }

    public void lastSevenDays(List<AudioFile> files, FileActionCallback<AudioFile> callback) {
        filterFiles(files, System.currentTimeMillis() - 7 * FileProcessor.DAY, Long.MAX_VALUE, callback);
    }

    public void sevenToThirtyDays(List<AudioFile> files, FileActionCallback<AudioFile> callback) {
        long now = System.currentTimeMillis();
        filterFiles(files, now - 30 * FileProcessor.DAY, now - 7 * FileProcessor.DAY, callback);
    }

    public void overThirtyDays(List<AudioFile> files, FileActionCallback<AudioFile> callback) {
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
