package unnamed;

/** Steps of one RecoveryManager.recover run, called on its worker thread. */
public interface RecoveryListener {

    /** The run began: the chosen files are being checked. */
    void onScanStart();

    /** Copying begins. */
    void onRecoveryStart();

    /** current of total files are done; path is the copy, note the original. */
    void onProgress(int total, int current, String path, String note);

    void onCancel();

    /** count files were copied. */
    void onFinish(int count);

    /** The file at index (0-based) did not fit on the storage; the run stops there. */
    void onStorageOverflow(int index);
}
