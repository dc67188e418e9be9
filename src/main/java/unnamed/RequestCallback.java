package unnamed;

/**
 * Reply of an HttpApi or BillApi call. parse and onSuccess run on the network thread with the
 * reply body; onFailure gets the HTTP status (or "-1") and a message when no reply arrived.
 */
public interface RequestCallback<T> {
    T parse(String body);

    void onSuccess(T data);

    void onFailure(String status, String message);
}
