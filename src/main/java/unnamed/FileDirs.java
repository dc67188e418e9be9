package unnamed;

import android.os.Environment;

import java.io.File;

/** Folders for files the app downloads. */
public final class FileDirs {
    /** Where the update apk is saved; xml/file_paths shares it with the installer. */
    public static final String DOWNLOAD_DIR = Environment.getExternalStorageDirectory() + File.separator + "nxz"
            + File.separator + "download";

    private FileDirs() {
    }
}
