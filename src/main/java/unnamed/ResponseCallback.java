package unnamed;

/**
 * Reply of an ApiClient call. parse and onSuccess run on the network thread with the reply body;
 * onError gets the HTTP status (or "-1") and a message when no reply arrived.
 */
public interface ResponseCallback<T> {
    T parse(String body);

    void onSuccess(T data);

    void onError(String code, String message);
}
