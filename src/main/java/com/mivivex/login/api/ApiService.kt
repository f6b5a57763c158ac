/*
 * Retrofit suspend endpoints for the login module, with paths taken from ConstantApi relative to
 * the Retrofit base URL. Every call is a POST that returns a nullable BaseModel. The two protocol
 * calls send no body; the rest send form fields. getCode sends its type argument as the field
 * "modular". updatePhone also puts token in the query string, and Retrofit leaves that parameter
 * out when token is null.
 */
package com.mivivex.login.api

import com.mivivex.base.model.LoginInfo
import com.win.lib_net.model.BaseModel
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    @POST(ConstantApi.USER_PROTOCOL)
    suspend fun getUserProtocol(): BaseModel<String>?

    @POST(ConstantApi.USER_PRIVATE_PROTOCOL)
    suspend fun getPrivateProtocol(): BaseModel<String>?

    @POST(ConstantApi.LOGIN)
    @FormUrlEncoded
    suspend fun login(@Field("phone") phone: String, @Field("type") type: String, @Field("password") password: String, @Field("code") code: String, @Field("device_token") device_token: String): BaseModel<LoginInfo>?

    @POST(ConstantApi.GET_CODE)
    @FormUrlEncoded
    suspend fun getCode(@Field("phone") phone: String, @Field("modular") type: String): BaseModel<Any>?

    @POST(ConstantApi.REGISTER)
    @FormUrlEncoded
    suspend fun register(@Field("phone") phone: String, @Field("password") password: String, @Field("code") code: String): BaseModel<Any>?

    @POST(ConstantApi.FORGET_PASSWORD)
    @FormUrlEncoded
    suspend fun forgetPassword(@Field("phone") phone: String, @Field("password") password: String, @Field("code") code: String): BaseModel<Any>?

    @POST(ConstantApi.UPDATE_PHONE)
    @FormUrlEncoded
    suspend fun updatePhone(@Field("phone") phone: String, @Field("code") code: String, @Query("token") token: String?): BaseModel<Any>?
}
