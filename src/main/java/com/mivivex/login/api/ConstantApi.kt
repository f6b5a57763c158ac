/*
 * Endpoint paths used by ApiService's @POST annotations. They are const so annotations can use
 * them, and editing one changes the matching request path.
 */
package com.mivivex.login.api

object ConstantApi {
    // 用户协议
    const val USER_PROTOCOL = "handle/agreement"

    // 隐私协议
    const val USER_PRIVATE_PROTOCOL = "handle/privacy"

    // 登陆
    const val LOGIN = "login/index"

    // 获取验证码
    const val GET_CODE = "login/getVerifyCode"

    // 注册
    const val REGISTER = "login/register"

    // 找回密码
    const val FORGET_PASSWORD = "login/forgetPwd"

    // 个人中心修改手机号
    const val UPDATE_PHONE = "my/editMobile"

}
