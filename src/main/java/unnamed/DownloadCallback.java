package unnamed;

import android.util.Log;

import java.io.File;

/**
 * Steps of ApiClient.download, called on the network thread: onStart, onProgress while bytes
 * arrive (only when the size is known), then onSuccess or onError, and onFinish last. The file
 * goes to getSaveDir()/getFileName(). The base steps log what happened.
 */
public abstract class DownloadCallback {
    private static final String TAG = "Download";

    public abstract String getSaveDir();

    public abstract String getFileName();

    public void onStart() {
        Log.d(TAG, "start " + getFileName());
    }

    public void onProgress(long current, long total) {
        Log.v(TAG, current + "/" + total);
    }

    public void onSuccess(NetResponse<File> response) {
        Log.d(TAG, "saved " + response.body);
    }

    public void onError(NetResponse<File> response) {
        Log.w(TAG, "failed " + response.code + " " + response.message);
    }

    public void onFinish() {
        Log.d(TAG, "finished " + getFileName());
    }
}
