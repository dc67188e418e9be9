package unnamed;

import android.content.Context;
import android.os.Environment;

/** The phone's shared storage. */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** The root of the primary shared storage. */
    public static String getStoragePath(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
