package com.win.lib_net.model

sealed class NetResult<out T> {
    class Success<out T>(val data: T, val msg: String?, val count: Int) : NetResult<T>()

    class Error(val exception: ResultException) : NetResult<Nothing>()
}
