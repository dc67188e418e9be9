/*
 * Carries one code string, which callers set through setCode.
 */
package com.dalnonia.nxz.common.model;

public class VerifyInfo {

    public String code;

    public void setCode(String code) {
        this.code = code;
    }
}
