package unnamed;

/**
 * Result of one payment, delivered on the main thread.
 */
public interface PayCallback {
    void onSuccess();

    /**
     * The payment did not complete; reason says why.
     */
    void onFailure(String reason);
}
