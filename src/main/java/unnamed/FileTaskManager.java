/*
 * Copies a list of documents into one folder on a TaskExecutor pool thread and reports each step
 * to a FileTaskListener. execute takes a copy of the list, clears the cancel flag and hands
 * copyAll to the pool. cancel sets the volatile flag, which copyAll checks before each document.
 */
package unnamed;

import com.dalnonia.search.model.DocFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Recovers the chosen documents: copies them into a folder on a worker thread. */
public class FileTaskManager {

    private static final FileTaskManager INSTANCE = new FileTaskManager();

    private volatile boolean cancelled;

    public static FileTaskManager getInstance() {
        return INSTANCE;
    }

    public void execute(List<DocFile> docs, final String dir, final FileTaskListener listener) {
        // This is a copy of the caller's list, so the caller changing its own list cannot affect
        // the running loop.
        final List<DocFile> chosen = new ArrayList<>(docs);
        cancelled = false;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                copyAll(chosen, new File(dir), listener);
            }
        });
    }

    /** Cancels a running recovery after the document in hand. */
    public void cancel() {
        cancelled = true;
    }

    private void copyAll(List<DocFile> docs, File dir, FileTaskListener listener) {
        listener.onStart();
        listener.onTotal(docs.size());
        dir.mkdirs();
        for (int i = 0; i < docs.size(); i++) {
            if (cancelled) {
                listener.onCancel();
                return;
            }
            File source = new File(docs.get(i).getPath());
            // A file as large as the usable space or larger ends the loop. For example, a 5 MB
            // file with 5 MB free stops it, and onFinish still follows the break.
            if (source.length() >= dir.getUsableSpace()) {
                listener.onStorageOverflow(i);
                break;
            }
            try {
                FileHelper.copyToFolder(source, dir, source.getName());
            } catch (IOException e) {
                // A failed copy is only logged, and the progress call below still counts it.
                LogUtil.debug("FileTaskManager", "copy failed: " + source + " " + e);
            }
            listener.onProgress(docs.size(), i + 1, source.getName(), source.getPath());
        }
        listener.onFinish();
    }
}
