package unnamed;

import com.dalnonia.search.model.BaseFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
    public void release() {
        cancelled = true;
    }

    private void copyAll(List<BaseFile> files, File dir, RecoveryListener listener) {
        listener.onScanStart();
        dir.mkdirs();
        listener.onRecoveryStart();
        int copied = 0;
        for (int i = 0; i < files.size(); i++) {
            if (cancelled) {
                listener.onCancel();
                return;
            }
            File source = new File(files.get(i).getPath());
            if (source.length() >= dir.getUsableSpace()) {
                listener.onStorageOverflow(i);
                break;
            }
            File target = freeTarget(dir, files.get(i).getName());
            try {
                copy(source, target);
                copied++;
            } catch (IOException e) {
                LogUtil.debug("RecoveryManager", "copy failed: " + source + " " + e);
                target.delete();
            }
            listener.onProgress(files.size(), i + 1, target.getPath(), source.getPath());
        }
        listener.onFinish(copied);
    }

    /** name in dir, or name(1), name(2)… when a file of that name is there already. */
    private static File freeTarget(File dir, String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File target = new File(dir, name);
        for (int n = 1; target.exists(); n++) {
            target = new File(dir, base + "(" + n + ")" + ext);
        }
        return target;
    }

    private static void copy(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
