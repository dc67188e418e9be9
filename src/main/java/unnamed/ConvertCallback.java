package unnamed;

/** Outcome of JNI.convertFile, the SILK voice conversion. */
public interface ConvertCallback {

    /** The file was converted; realPath is the playable result. */
    void onSuccess(String realPath);

    /** The file is SILK but the conversion failed. */
    void onFailure();

    /** The file is not SILK or could not be read. */
    void onInvalidFormat();
}
