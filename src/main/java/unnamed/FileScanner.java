package unnamed;

import android.os.Environment;

import com.dalnonia.search.model.AudioFile;
import com.dalnonia.search.model.BaseFile;
import com.dalnonia.search.model.DocFile;
import com.dalnonia.search.model.PhotoFile;
import com.dalnonia.search.model.VideoFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Walks folders of the shared storage for one kind of file (1 photo, 2 video, 3 audio, 4 document,
 * told by the extension) on a worker thread. One instance per scan: set the file type, the
 * listener and the folders, then start.
 */
public class FileScanner {

    /** WeChat's folders, relative to the storage root. */
    public static final String[] WECHAT_DIRS = {"tencent/MicroMsg", "Android/data/com.tencent.mm",
            "Pictures/WeiXin", "DCIM/WeiXin", "Download/WeiXin"};
    /** QQ's folders, relative to the storage root. */
    public static final String[] QQ_DIRS = {"tencent/MobileQQ", "tencent/QQ_Images", "tencent/QQfile_recv",
            "Android/data/com.tencent.mobileqq", "Pictures/QQ", "DCIM/QQ"};

    private static final List<String> PHOTO_EXTS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic");
    private static final List<String> VIDEO_EXTS = Arrays.asList("mp4", "3gp", "mkv", "avi", "mov", "wmv", "flv",
            "rmvb", "m4v", "webm", "ts");
    private static final List<String> AUDIO_EXTS = Arrays.asList("mp3", "wav", "amr", "aac", "m4a", "ogg", "flac",
            "wma", "silk", "slk");
    private static final List<String> DOC_EXTS = Arrays.asList("doc", "docx", "pdf", "txt", "xls", "xlsx", "ppt",
            "pptx", "wps", "rtf", "csv", "odt", "ods", "odp");

    /** Least time between two progress reports. */
    private static final long PROGRESS_INTERVAL = 300;

    private int fileType;
    private ScanListener<BaseFile> listener;
    private final List<File> roots = new ArrayList<>();
    private final List<BaseFile> found = new ArrayList<>();
    private volatile boolean cancelled;
    private long lastReport;

    /** 1 photo, 2 video, 3 audio, 4 document. */
    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    @SuppressWarnings("unchecked")
    public void setScanListener(ScanListener<? extends BaseFile> listener) {
        this.listener = (ScanListener<BaseFile>) listener;
    }

    /** Scans WeChat's folders. */
    public void useWeChatPaths() {
        useFolders(WECHAT_DIRS);
    }

    /** Scans QQ's folders. */
    public void useQQPaths() {
        useFolders(QQ_DIRS);
    }

    /** Scans everything under the given folder. */
    public void setScanPath(String path) {
        roots.add(new File(path));
    }

    public void start() {
        cancelled = false;
        TaskExecutor.getInstance().execute(this::scan);
    }

    /** Stops the walk; the files found so far still come through onFinish. */
    public void cancel() {
        cancelled = true;
    }

    /**
     * True when the path lies under one of the folders (relative to the storage root, as in
     * {@link #WECHAT_DIRS}).
     */
    public static boolean isInFolders(String path, String[] folders) {
        if (path == null) {
            return false;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath().toLowerCase(Locale.ROOT);
        for (String folder : folders) {
            if (lower.startsWith(root + "/" + folder.toLowerCase(Locale.ROOT) + "/")) {
                return true;
            }
        }
        return false;
    }

    private void scan() {
        listener.onStart();
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            listener.onFail();
            return;
        }
        try {
            for (File root : roots) {
                walk(root);
            }
        } catch (RuntimeException e) {
            listener.onFail();
            return;
        }
        listener.onFinish(new ArrayList<>(found));
    }

    private void useFolders(String[] folders) {
        File storage = Environment.getExternalStorageDirectory();
        for (String folder : folders) {
            roots.add(new File(storage, folder));
        }
    }

    private void walk(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (cancelled) {
                return;
            }
            if (child.isDirectory()) {
                walk(child);
            } else if (accepts(child.getName())) {
                found.add(toModel(child));
                reportProgress();
            }
        }
    }

    private boolean accepts(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (fileType) {
            case 1:
                return PHOTO_EXTS.contains(ext);
            case 2:
                return VIDEO_EXTS.contains(ext);
            case 3:
                return AUDIO_EXTS.contains(ext);
            case 4:
                return DOC_EXTS.contains(ext);
            default:
                return false;
        }
    }

    private BaseFile toModel(File file) {
        BaseFile model = fileType == 1 ? new PhotoFile() : fileType == 2 ? new VideoFile() : fileType == 3 ? new AudioFile() : new DocFile();
        model.setSize(file.length());
        model.setDateModified(file.lastModified());
        model.setPath(file.getAbsolutePath());
        model.setName(file.getName());
        return model;
    }

    private void reportProgress() {
        long now = System.currentTimeMillis();
        // The first file is reported at once, later ones at most every PROGRESS_INTERVAL.
        if (lastReport == 0 || now - lastReport >= PROGRESS_INTERVAL) {
            lastReport = now;
            listener.onProgress(new ArrayList<>(found));
        }
    }
}
