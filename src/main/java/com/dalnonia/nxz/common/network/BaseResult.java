/*
 * Holds a server reply's message, status code and payload; isSuccess treats only status 200 as
 * success.
 */
package com.dalnonia.nxz.common.network;

public class BaseResult<T> {
    public String msg;
    public int status;
    public T data;

    public T getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public int getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status == 200;
    }
}
