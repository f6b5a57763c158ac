/*
 * Runs a verification-code countdown on a TextView through the CountDownTimerUtil instance. It
 * sets the total time with a 1000 ms step, starts the timer, and registers a listener. On every
 * tick the listener shows the remaining count, the running color and a dimmed alpha, and makes the
 * view unclickable. onFinish restores the label, the end color, full alpha and clickability.
 */
package com.velneren.chat.help;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.velneren.chat.utils.CountDownTimerUtil;

import java.util.HashMap;
import java.util.Map;

public class CountDownTimerHelp {

    /**
     * 倒计时工具类
     * @param context
     * @param view  显示倒计时的TextView
     * @param timer  总秒数
     * @param timeingColor  进行时颜色
     * @param timendColor  结束后颜色
     * @param userAccount  验证手机号
     * @param type 验证类型
     */
    public static void countDownTimerHelp(Context context, View view, long timer,
                                          int timeingColor, int timendColor, String userAccount, int type){
        // The view must be a TextView or the cast throws ClassCastException; a null view gets
        // through the cast and is guarded against in the callbacks.
        TextView mTvView = (TextView) view;
        CountDownTimerUtil.getInstance()
                .setTimer(timer, 1000)
                .startTime()
                .setOnTimingClickListener(new CountDownTimerUtil.onTimingClickListener() {
                    @Override
                    public void onTiming(long millisUntilFinished) {
                        if (mTvView != null) {
                            mTvView.setText("剩余" + millisUntilFinished + "s");
                            // timeingColor and timendColor are color resource ids, resolved
                            // through the context's resources on each callback.
                            mTvView.setTextColor(context.getResources().getColor(timeingColor));
                            mTvView.setAlpha(0.63f);
                            // Tapping is blocked for the whole countdown; only onFinish makes the
                            // view clickable again.
                            mTvView.setClickable(false);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (mTvView != null) {
                            mTvView.setText("获取验证码");
                            mTvView.setTextColor(context.getResources().getColor(timendColor));
                            mTvView.setAlpha(1f);
                            mTvView.setClickable(true);
                        }
                    }
                });
    }

    // 组装获取验证码的请求参数
    private static void getVerCode(String userAccount,int type, Context context) {

        Map<String, Object> map = new HashMap<>();
        map.put("mobile", userAccount);
        map.put("bizType", type);
    }

}
