package unnamed;

import java.util.List;

/**
 * Events of one {@link FileScanner} run, called on the scanner's worker thread.
 */
public interface ScanListener<T> {

    void onStart();

    /** The files found so far (a fresh list each time). */
    void onProgress(List<T> currentList);

    /** The storage could not be read. */
    void onFail();

    /** Every file found (a fresh list the listener may change); also sent after a cancel. */
    void onFinish(List<T> totalList);
}
