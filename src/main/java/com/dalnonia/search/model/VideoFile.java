package com.dalnonia.search.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video file found by the scanner: dateModified is the date (ms), size the byte count.
 */
public class VideoFile extends BaseFile implements Parcelable {

    public static final Creator<VideoFile> CREATOR = new Creator<VideoFile>() {
        @Override
        public VideoFile createFromParcel(Parcel in) {
            return new VideoFile(in);
        }

        @Override
        public VideoFile[] newArray(int size) {
            return new VideoFile[size];
        }
    };

    public VideoFile() {
    }

    protected VideoFile(Parcel in) {
        super(in);
    }
}
