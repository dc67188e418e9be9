/*
 * Holds a banner's resource id and URL as a plain data object with public fields plus matching
 * getters and setters.
 */
package com.dalnonia.nxz.main.common.model;

public class BannerModel {
    public int resourceId;
    public String url;

    public int getResourceId() {
        return resourceId;
    }

    public String getUrl() {
        return url;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
