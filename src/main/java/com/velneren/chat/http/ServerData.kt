package com.velneren.chat.http

/**
 * One websocket message from the server. data is left as Gson parsed it (map, list or value);
 * readers turn it back into JSON to read it as their own type.
 */
class ServerData {
    var type: String = ""
    var code: Int = 0
    var msg: String = ""
    var data: Any? = null
}
