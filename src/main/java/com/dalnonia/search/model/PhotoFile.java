package com.dalnonia.search.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo found on the storage or pulled from a thumbnail cache.
 */
public class PhotoFile extends BaseFile implements Parcelable {

    public static final Creator<PhotoFile> CREATOR = new Creator<PhotoFile>() {
        @Override
        public PhotoFile createFromParcel(Parcel in) {
            return new PhotoFile(in);
        }

        @Override
        public PhotoFile[] newArray(int size) {
            return new PhotoFile[size];
        }
    };

    public PhotoFile() {
    }

    protected PhotoFile(Parcel in) {
        super(in);
    }
}
