/*
 * Recorder callback for devices below Android M that reacts to a finished recording only by
 * toasting its file path and length.
 */
package com.velneren.chat.ui.chat

import com.blankj.utilcode.util.ToastUtils
import com.velneren.chat.view.voicerecordview.EaseVoiceRecorderView

internal object VoiceRecordToastCallback : EaseVoiceRecorderView.EaseVoiceRecorderCallback {
    override fun onVoiceRecordComplete(voiceFilePath: String?, voiceTimeLength: Int) {
        ToastUtils.showShort("语音发送成功: voiceFilePath->${voiceFilePath}\n voiceTimeLength${voiceTimeLength}");
    }

}
