package unnamed;

import java.util.List;

/** Result of a FileOperationManager filter. */
public interface FileActionCallback<T> {

    void onSuccess(List<T> result);

    void onFailure(String msg);
}
