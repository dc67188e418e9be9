package unnamed;

/** File kinds the native exporter (Loader) pulls out, with the code it takes. */
public enum ExportType {
    EXPORT_THUMBNAIL_TYPE(1);

    private final int code;

    ExportType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
