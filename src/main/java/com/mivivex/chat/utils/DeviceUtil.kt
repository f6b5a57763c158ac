package com.mivivex.chat.utils

import java.util.UUID

//随机生成的设备ID（去掉连字符的UUID）
val deviceId: String =
    UUID.randomUUID().toString().replace("-", "")
