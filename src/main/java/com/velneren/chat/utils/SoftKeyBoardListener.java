/*
 * Static helpers that show or hide the keyboard for a given view and scroll a root view so a
 * chosen input stays above the keyboard. softKeyFlag records the last show or hide request made
 * through these helpers, not the keyboard's actual state.
 */
package com.velneren.chat.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyBoardListener {
    public static boolean softKeyFlag = false;

    /**
     * 关闭键盘
     *
     * @param context 上下文
     * @param view    获取焦点的view
     */
    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mInputMethodManager != null) {
            // Passing the view's window token with flags 0 closes the keyboard; the flag changes
            // only when the manager was found.
            mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            softKeyFlag = false;
        }
    }

    /**
     * 打开键盘
     *
     * @param context 上下文
     * @param view    获取焦点的view
     */
    public static void showSoftKeyboard(Context context, View view) {
        InputMethodManager mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mInputMethodManager != null) {
            // Focus is requested first because the input method shows only for the focused view.
            view.requestFocus();
            mInputMethodManager.showSoftInput(view, 0);
            softKeyFlag = true;
        }
    }

    /**
     * layout监听软件盘的开启时布局滚动
     *
     * @param scrollView 根布局
     * @param inputView  被点击的输入框布局
     */
    public static void layoutSlideListener(final View scrollView, final View inputView) {
        // Fires on every global layout pass, so it reacts whenever the keyboard opens or closes
        // and shrinks the visible frame.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                scrollView.getWindowVisibleDisplayFrame(r);

                // 根布局高度与可见区域底部的差值
                int heightDiff = scrollView.getRootView().getHeight() - r.bottom;
                // A gap of more than 150 px between the root height and the visible bottom counts
                // as the keyboard being open; for example, a root of 2000 and a visible bottom of
                // 1200 give 800.
                if (heightDiff > 150) { //可以根据这个高度判断键盘是显示还是隐藏
                    int scrollHeight;
                    int[] location = new int[2];
                    inputView.getLocationInWindow(location); //获取当前输入框的绝对位置坐标
                    // This is the input's bottom edge minus the visible bottom, plus a 40 px
                    // margin. For example, top 1100, height 120 and r.bottom 1200 give 60, so the
                    // root scrolls 60 px. An input already more than 40 px above the visible
                    // bottom gives a value of 0 or less and no scroll, and a closed keyboard
                    // resets the scroll to 0.
                    scrollHeight = location[1] + inputView.getHeight() - r.bottom + 40;//40是自己额外加上的高度，确可以看的清楚
                    if (scrollHeight > 0) {
                        scrollView.scrollTo(0, scrollHeight);  // 滚动的高度，y轴也就是上下滚动的偏移量
                    }
                } else
                    scrollView.scrollTo(0, 0);  // 滚动的高度，y轴也就是上下滚动的偏移量

            }
        });
    }
}
