// Stand-in for BGAQRCode (cn.bingoogolapple.qrcode.core.ScanBoxView): the scan frame's tip text.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.view.View;

/**
 * Draws no scan frame or tip text, unlike the library's view.
 */
public class ScanBoxView extends View {
    private String mTipText;

    public ScanBoxView(Context context) {
        super(context);
    }

    public String getTipText() {
        return mTipText;
    }

    public void setTipText(String tipText) {
        mTipText = tipText;
        invalidate();
    }
}
