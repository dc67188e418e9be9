package unnamed;

/** Events of a document recovery ({@link FileTaskManager}), called on a worker thread. */
public interface FileTaskListener {

    void onStart();

    /** The number of documents to recover. */
    void onTotal(int size);

    /** finished of total documents handled; the last one is fileName at filePath. */
    void onProgress(int total, int finished, String fileName, String filePath);

    void onFinish();

    void onCancel();

    /** The storage ran out before the document at this index (0-based); onFinish follows. */
    void onStorageOverflow(int index);
}
