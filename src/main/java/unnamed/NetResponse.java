package unnamed;

/**
 * Outcome of a download: the saved file, or the HTTP status (-1 without one) and message of the
 * failure.
 */
public class NetResponse<T> {
    public final T body;
    public final int code;
    public final String message;

    public NetResponse(T body, int code, String message) {
        this.body = body;
        this.code = code;
        this.message = message;
    }
}
