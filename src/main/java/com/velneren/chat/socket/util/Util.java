/*
 * Holds the WebSocket address with the current UserManager token appended as a query parameter.
 * The field initializer runs per instance, so the token is read when the Util is constructed, and
 * setWs replaces the whole string.
 */
package com.velneren.chat.socket.util;

import com.mivivex.login.UserManager;

public class Util {
    public String ws = "ws://203.0.113.10:9511?token="+ UserManager.getToken();

    public String getWs() {
        return ws;
    }

    public void setWs(String ws) {
        this.ws = ws;
    }
}
