/*
 * Copies a snapshot of the chosen photos into one folder on a pool thread, keeping each file's own
 * name, and reports to a ThumbnailCallback. A volatile flag, set by cancel, is checked before each
 * photo. The end of a run is split: onComplete only when every photo was copied, otherwise onFail
 * with the count.
 */
package unnamed;

import com.dalnonia.search.model.PhotoFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Recovers the chosen photos: copies them into a folder on a worker thread. */
public class ThumbnailGenerator {

    private static final ThumbnailGenerator INSTANCE = new ThumbnailGenerator();

    private volatile boolean cancelled;

    public static ThumbnailGenerator getInstance() {
        return INSTANCE;
    }

    public void recover(List<PhotoFile> photos, final String dir, final ThumbnailCallback callback) {
        final List<PhotoFile> chosen = new ArrayList<>(photos);
        cancelled = false;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                copyAll(chosen, new File(dir), callback);
            }
        });
    }

    /** Cancels a running recovery after the photo in hand. */
    public void cancel() {
        cancelled = true;
    }

    private void copyAll(List<PhotoFile> photos, File dir, ThumbnailCallback callback) {
        callback.onStart();
        dir.mkdirs();
        int copied = 0;
        for (int i = 0; i < photos.size(); i++) {
            if (cancelled) {
                callback.onCancel();
                return;
            }
            File source = new File(photos.get(i).getPath());
            // An overflow breaks the loop, so copied falls short and onFail follows. For example,
            // an overflow at index 3 of 5 leaves at most 3 copied.
            if (source.length() >= dir.getUsableSpace()) {
                callback.onStorageOverflow(i);
                break;
            }
            String target = "";
            try {
                target = FileHelper.copyToFolder(source, dir, source.getName()).getPath();
                copied++;
            } catch (IOException e) {
                LogUtil.debug("ThumbnailGenerator", "copy failed: " + source + " " + e);
            }
            // A failed copy still moves progress forward, with the target left empty.
            callback.onProgress(i + 1, photos.size(), source.getPath(), target);
        }
        // An empty list gives 0 == 0 and so onComplete.
        if (copied == photos.size()) {
            callback.onComplete();
        } else {
            callback.onFail(copied);
        }
    }
}
