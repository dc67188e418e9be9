package unnamed;

import java.util.List;

/** Result of a FileProcessor filter. */
public interface FileResultCallback<T> {

    void onSuccess(List<T> result);

    void onError(String error);
}
