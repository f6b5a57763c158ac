/*
 * Builds a system AlertDialog from the given title and message and shows it at once, mapping the
 * positive button to sure and the negative button to cancel.
 */
package com.velneren.chat.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Two-button confirm dialog. The buttons call back with the dialog; the callers dismiss it.
 */
public class CustomDialog {

    /**
     * listener is called without a null check when a button is pressed. Closing the dialog with
     * back or an outside touch calls neither method.
     */
    public static void showDialog(Context context, String title, String content, OnClickLinstener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton("确定", (dialog, which) -> listener.sure(dialog))
                .setNegativeButton("取消", (dialog, which) -> listener.cancel(dialog))
                .show();
    }

    public interface OnClickLinstener {
        void sure(DialogInterface dialog);

        void cancel(DialogInterface dialog);
    }
}
