/*
 * Plain data holder for one recovery event. A sender fills it through setters, and screens read
 * back the state and counts. filePath, fileName, note and source have setters only, so nothing
 * here reads them back.
 */
package unnamed;

/**
 * One recovery event posted to the screens. State: 1 started, 2 progress (finishedCount of
 * total), 3 cancelled, 4 finished, 5 copying started, 6 storage full at file overflowIndex
 * (0-based).
 */
public class RecoveryProgress {

    private int state;
    private int total;
    /**
     * During state 2 events this rises toward total.
     */
    private int finishedCount;
    /**
     * Has meaning only with state 6. It is the index of the file that did not fit.
     */
    private int overflowIndex;
    private String filePath;
    private String fileName;
    private String note;
    private String source;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFinishedCount() {
        return finishedCount;
    }

    public void setFinishedCount(int finishedCount) {
        this.finishedCount = finishedCount;
    }

    public int getOverflowIndex() {
        return overflowIndex;
    }

    public void setOverflowIndex(int overflowIndex) {
        this.overflowIndex = overflowIndex;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
