/*
 * Holds the fields every scanned file shares. It writes them to a Parcel in one fixed order, and
 * the Parcel constructor reads them back in that same order, so Parcelable subclasses only pass
 * the Parcel up. compareTo orders by sortTime, newest first, and subclasses may override sortTime
 * to order by another time.
 */
package com.dalnonia.search.model;

import android.os.Parcel;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * A file found by the scanner, or a day header in a list (item type 1 file row, 2 date header).
 * Check state: 1 unchecked, 2 partly checked, 3 checked. Lists sort newest first.
 */
public abstract class BaseFile implements MultiItemEntity, Comparable<BaseFile> {

    private String path;
    private String name;
    private long size;
    private long dateModified;
    /**
     * New items start unchecked (1) and as file rows (1).
     */
    private int checkState = 1;
    private int itemType = 1;

    public BaseFile() {
    }

    /**
     * The read order must match writeToParcel exactly: path, name, size, dateModified, checkState,
     * itemType. A new field has to be added at the same position in both.
     */
    protected BaseFile(Parcel in) {
        path = in.readString();
        name = in.readString();
        size = in.readLong();
        dateModified = in.readLong();
        checkState = in.readInt();
        itemType = in.readInt();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeLong(dateModified);
        dest.writeInt(checkState);
        dest.writeInt(itemType);
    }

    public int describeContents() {
        return 0;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public int getCheckState() {
        return checkState;
    }

    public void setCheckState(int checkState) {
        this.checkState = checkState;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    /** The time the lists sort and group by. */
    protected long sortTime() {
        return dateModified;
    }

    @Override
    public int compareTo(BaseFile other) {
        // The arguments are swapped so that larger times come first. For items at 200 and 100, the
        // 200 item gets Long.compare(100, 200) = -1 and sorts before. Long.compare also avoids the
        // overflow a subtraction could hit.
        return Long.compare(other.sortTime(), sortTime());
    }
}
