package com.win.lib_net.model;

/**
 * The failure carried by NetResult.Error. Java, so Kotlin callers can use both exception.msg and
 * exception.getMsg().
 */
public class ResultException extends Exception {
    private final String msg;

    public ResultException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
