package com.dalnonia.search.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An audio file (voice message, recording, music) found by the scanner: dateModified is the date
 * (ms), size the byte count.
 */
public class AudioFile extends BaseFile implements Parcelable {

    public static final Creator<AudioFile> CREATOR = new Creator<AudioFile>() {
        @Override
        public AudioFile createFromParcel(Parcel in) {
            return new AudioFile(in);
        }

        @Override
        public AudioFile[] newArray(int size) {
            return new AudioFile[size];
        }
    };

    public AudioFile() {
    }

    protected AudioFile(Parcel in) {
        super(in);
    }
}
