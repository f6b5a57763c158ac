/*
 * A serializable holder for an app id, a peer id and an async-check flag, which starts as true.
 */
package com.mivivex.chat.data

import java.io.Serializable

class LoginInfo : Serializable{
    var appId = ""
    var peerId = ""
    var isAsyncCheck = true
}
