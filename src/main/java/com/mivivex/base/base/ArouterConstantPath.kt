/*
 * Holds route path strings shared across modules, so callers name screens and services by
 * constant.
 */
package com.mivivex.base.base

object ArouterConstantPath {

    /**
     * 视频上传界面Arouter路径
     */
    const val ACTIVITY_URL_PUBLISH_RECORD = "/camera/RecordCameraActivity"

    // 登录模块相关
    const val LOGIN_SERVICE_PATH = "/login/login_service"
    const val LOGIN_PROTOCOL_PATH = "/login/protocol"
    const val LOGIN_UPDATE_PATH = "/login/update"

}
