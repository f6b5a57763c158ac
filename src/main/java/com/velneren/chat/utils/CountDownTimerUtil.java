/*
 * One lazily created shared countdown wrapper. Call setTimer to build the CountDownTimer, then
 * startTime; startTime before any setTimer throws NullPointerException. Each tick reports whole
 * seconds left to the single listener, and cancel stops both the timer and any pending zero
 * callback.
 */
package com.velneren.chat.utils;

import android.os.CountDownTimer;
import android.os.Handler;

public class CountDownTimerUtil {
    private static CountDownTimerUtil util;
    private CountDownTimer timer;//倒计时工具类对象
    private Handler handler;

    public CountDownTimerUtil.onTimingClickListener onTimingClickListener;

    //封装的计时点击事件串检测接口
    public void setOnTimingClickListener(CountDownTimerUtil.onTimingClickListener onTimingClickListener) {
        this.onTimingClickListener = onTimingClickListener;
    }

    //在应用首次调用的时候生成对象
    public static synchronized CountDownTimerUtil getInstance() {
        if (util == null) {
            util = new CountDownTimerUtil();
        }
        return util;
    }

    //设置计时事件和间隔时间
    public CountDownTimerUtil setTimer(long startTime, long intervalTime) {
        initTimer(startTime, intervalTime);
        // Returns the shared instance so calls can chain, as in getInstance().setTimer(60000,
        // 1000).startTime().
        return util;
    }

    private void initTimer(long startTime, long intervalTime) {
        // Cancelling first stops an earlier timer and its queued zero callback from still reaching
        // the same listener.
        cancel();
        timer = new CountDownTimer(startTime, intervalTime) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 2999 ms reports 2 and 999 ms reports 0.
                long num = millisUntilFinished / 1000;
                if (onTimingClickListener != null) {
                    onTimingClickListener.onTiming(num);
                }
                if (num == 1) {
                    // The Handler is kept in a field so cancel can remove the delayed zero
                    // callback. It is bound to the looper of the thread running onTick.
                    handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            //一秒后补发计时为0的回调
                            if (onTimingClickListener != null) {
                                onTimingClickListener.onTiming(0);
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            }


            @Override
            public void onFinish() {
                if (onTimingClickListener != null) {
                    onTimingClickListener.onFinish();
                }

            }

        };
    }

    //启动计时器
    public CountDownTimerUtil startTime() {
        timer.start();
        return util;
    }


    //外部取消计时器
    public void cancel() {
        // Both fields are null before the first setTimer, in which case this does nothing.
        if (timer != null) {
            timer.cancel();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

    }

    //必要计时方法接口
    public interface onTimingClickListener {
        void onFinish();

        void onTiming(long time);
    }
}
