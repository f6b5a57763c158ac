package com.win.lib_net.model

/**
 * The server's reply envelope {code, msg, data, count}, filled by Gson. code 200 means success;
 * count is the total number of rows for paged lists.
 */
class BaseModel<out T>(val code: Int, val msg: String?, val data: T, val count: Int)
