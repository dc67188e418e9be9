package unnamed;

import android.os.Environment;

import java.io.File;

/** The app's folders on the shared storage. */
public final class AppPaths {

    private static final String ROOT = Environment.getExternalStorageDirectory() + File.separator + "nxz";

    /** Where every recovery copies the chosen files; the finish dialogs name it. */
    public static final String RECOVERY_PATH = ROOT + File.separator + "recovery";

    /** Where the thumbnail-cache exporter (Loader) writes the images it pulls out. */
    public static final String THUMBNAIL_DIR = ROOT + File.separator + ".thumbnail";

    /** Scratch files of the voice conversion. */
    public static final String CACHE_DIR = ROOT + File.separator + ".cache";

    private AppPaths() {
    }
}
