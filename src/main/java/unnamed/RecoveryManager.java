/*
 * Copies a snapshot of the chosen files into one folder on a pool thread and reports each step to
 * a RecoveryListener. A volatile flag, set by cancel, is checked before each file. recover clears
 * that flag, so calling cancel before recover has no effect.
 */
package unnamed;

import com.dalnonia.search.model.BaseFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Recovers chosen video and audio files: copies them, under their listed names, into a folder on
 * a worker thread, reporting each step to a RecoveryListener.
 */
public class RecoveryManager {
    private static final RecoveryManager INSTANCE = new RecoveryManager();

    private volatile boolean cancelled;

    public static RecoveryManager getInstance() {
        return INSTANCE;
    }

    public void recover(List<? extends BaseFile> files, final String dir, final RecoveryListener listener) {
        // Copying the list keeps the caller's later changes out of the running loop.
        final List<BaseFile> chosen = new ArrayList<BaseFile>(files);
        cancelled = false;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                copyAll(chosen, new File(dir), listener);
            }
        });
    }

    /** Cancels a running recovery after the file in hand. */
    public void cancel() {
        cancelled = true;
    }

    private void copyAll(List<BaseFile> files, File dir, RecoveryListener listener) {
        listener.onScanStart();
        dir.mkdirs();
        listener.onRecoveryStart();
        int copied = 0;
        for (int i = 0; i < files.size(); i++) {
            // A cancel returns at once, so onFinish is not sent after onCancel.
            if (cancelled) {
                listener.onCancel();
                return;
            }
            File source = new File(files.get(i).getPath());
            // A file as large as the free space, or larger, stops the run. onStorageOverflow gets
            // its index and the loop breaks, so onFinish still follows with the count so far.
            if (source.length() >= dir.getUsableSpace()) {
                listener.onStorageOverflow(i);
                break;
            }
            String target = "";
            try {
                target = FileHelper.copyToFolder(source, dir, files.get(i).getName()).getPath();
                copied++;
            } catch (IOException e) {
                LogUtil.debug("RecoveryManager", "copy failed: " + source + " " + e);
            }
            // A failed copy is logged and still reported here with an empty target, but it is not
            // counted. An empty list gives only the two start events and onFinish(0).
            listener.onProgress(files.size(), i + 1, target, source.getPath());
        }
        listener.onFinish(copied);
    }
}
