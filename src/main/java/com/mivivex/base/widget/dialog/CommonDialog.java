package com.mivivex.base.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mivivex.base.R;

/**
 * A dialog built from a layout. The Builder inflates the layout, binds click listeners by view id
 * and sets width, gravity and window animation.
 */
public class CommonDialog extends Dialog {
    private final View view;

    private CommonDialog(Builder builder) {
        super(builder.context, R.style.dialog);
        view = builder.view;
        setContentView(view);
        setCancelable(builder.cancelable);
        Window window = getWindow();
        window.setGravity(builder.gravity);
        if (builder.animation != 0) {
            window.setWindowAnimations(builder.animation);
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = builder.width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    public <T extends View> T getView(int id) {
        return view.findViewById(id);
    }

    public static class Builder {
        private final Context context;
        private View view;
        private boolean cancelable = true;
        private int width = WindowManager.LayoutParams.WRAP_CONTENT;
        private int gravity = Gravity.CENTER;
        private int animation;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Must come before setOnClickListener, which looks its view up in this layout.
         */
        public Builder setView(int layoutId) {
            view = LayoutInflater.from(context).inflate(layoutId, null);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        /**
         * Sits at the bottom of the screen and slides in from there.
         */
        public Builder fromBottom() {
            gravity = Gravity.BOTTOM;
            animation = android.R.style.Animation_InputMethod;
            return this;
        }

        public Builder center() {
            gravity = Gravity.CENTER;
            return this;
        }

        /**
         * Fades and zooms in like a platform dialog.
         */
        public Builder loadAniamtion() {
            animation = android.R.style.Animation_Dialog;
            return this;
        }

        public Builder setOnClickListener(int id, View.OnClickListener listener) {
            view.findViewById(id).setOnClickListener(listener);
            return this;
        }

        public CommonDialog create() {
            return new CommonDialog(this);
        }
    }
}
