/*
 * Holds the thumbnail list that Loader parses from photo.json, each entry a path and a time
 * string.
 */
package com.dalnonia.nxz.common.model;

import android.text.TextUtils;

import java.util.List;

public class ThumbnailListModel {

    public List<Thumbnail> thumbnails;

    public List<Thumbnail> getThumbnails() {
        return thumbnails;
    }

    public static class Thumbnail {
        public String path;
        public String dateTime;

        /**
         * Returns 0 for a null, empty or non-numeric time, so "12345" gives 12345 and "abc" gives
         * 0.
         */
        public long parseDateTime() {
            if (TextUtils.isEmpty(dateTime)) {
                return 0;
            }
            try {
                return Long.parseLong(dateTime);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public String getPath() {
            return path;
        }
    }
}
