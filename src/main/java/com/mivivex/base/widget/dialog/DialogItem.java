/*
 * Describes one dialog entry: resource id, text, icon and click listener, all publicly mutable.
 */
package com.mivivex.base.widget.dialog;

import android.graphics.drawable.Drawable;
import android.view.View;

public class DialogItem {
    public int resourceId;
    public CharSequence text;
    public Drawable drawable;
    public View.OnClickListener listener;
}
