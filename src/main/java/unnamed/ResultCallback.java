package unnamed;

import java.util.List;

/**
 * Result of a list operation: the resulting list, or a message when it failed.
 */
public interface ResultCallback<T> {
    void onSuccess(List<T> list);

    void onError(String message);
}
