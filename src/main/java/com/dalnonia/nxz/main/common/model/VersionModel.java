/*
 * Carries app version data such as the numeric code, audit flag, download URL, size and remark
 * lines; there are no setters, so the public fields are written directly.
 */
package com.dalnonia.nxz.main.common.model;

import java.util.List;

public class VersionModel {
    public int pid;
    public int version_code;
    public int auditing;
    public String url;
    public List<String> remark;
    public String size;
    public String version;


    public int getAuditing() {
        return auditing;
    }

    public List<String> getRemark() {
        return remark;
    }

    public String getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Exposes the snake_case field version_code under a camel-case getter name.
     */
    public int getVersionCode() {
        return version_code;
    }
}
