/*
 * Pairs a non-null media path with a non-null cover image address for an upload.
 */
package com.velneren.chat.entity

data class UploadVideoInfo(
    val path: String,   //视频或者手机相册的地址：path转File，用于上传视频
    val cover_img: String   //视频或者图片 封面地址：转String直接用于现场图片展示
)
