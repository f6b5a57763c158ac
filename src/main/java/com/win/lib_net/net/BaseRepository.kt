package com.win.lib_net.net

import com.win.lib_net.model.BaseModel
import com.win.lib_net.model.NetResult
import com.win.lib_net.model.ResultException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class BaseRepository {

    /**
     * Runs the request on the IO dispatcher. Anything thrown becomes NetResult.Error with the
     * exception's message.
     */
    suspend fun <T> callRequest(block: suspend () -> NetResult<T>): NetResult<T> =
        withContext(Dispatchers.IO) {
            try {
                block()
            } catch (e: Exception) {
                NetResult.Error(ResultException(e.message))
            }
        }

    /**
     * code 200 is success; any other code, or no body, is an Error carrying the server's msg.
     */
    fun <T> handleResponse(model: BaseModel<T>?): NetResult<T> =
        if (model != null && model.code == 200) {
            NetResult.Success(model.data, model.msg, model.count)
        } else {
            NetResult.Error(ResultException(model?.msg))
        }
}
