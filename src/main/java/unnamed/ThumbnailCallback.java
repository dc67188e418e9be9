package unnamed;

/** Events of a photo recovery ({@link ThumbnailGenerator}), called on a worker thread. */
public interface ThumbnailCallback {

    void onStart();

    /** The storage ran out before the photo at this index (0-based); onFail follows. */
    void onStorageOverflow(int index);

    /** current of total photos handled; originPath was copied to thumbPath. */
    void onProgress(int current, int total, String originPath, String thumbPath);

    /** Every photo was copied. */
    void onComplete();

    /** The run ended, but some photos could not be copied; total is the number copied. */
    void onFail(int total);

    void onCancel();
}
