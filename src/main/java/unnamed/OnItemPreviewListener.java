package unnamed;

/** Told by a list adapter that a file row was tapped to open its preview. */
public interface OnItemPreviewListener<T> {

    void onItemPreview(int position, T item);
}
