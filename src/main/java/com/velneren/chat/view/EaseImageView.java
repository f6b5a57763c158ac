/*
 * An AppCompatImageView with no behaviour of its own; its two constructors pass through, so it can
 * be built in code or inflated from XML.
 */
package com.velneren.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The image buttons of the title bars.
 */
public class EaseImageView extends AppCompatImageView {

    public EaseImageView(Context context) {
        super(context);
    }

    public EaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
