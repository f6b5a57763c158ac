/*
 * ButterKnife binding for CustomDialogFragment. The constructor finds each bound id in the
 * inflated view and assigns the typed fields, and unbind nulls those fields and drops the target
 * so a second unbind fails.
 */
package com.velneren.chat.ui.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velneren.chat.R;

public class CustomDialogFragment_ViewBinding implements Unbinder {
    private CustomDialogFragment target;

    public CustomDialogFragment_ViewBinding(CustomDialogFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is absent or has a different view type; the
        // quoted field name only appears in that error message.
        target.etComment = Utils.findRequiredViewAsType(source, R.id.et_comment, "field 'etComment'", EditText.class);
        target.card_send = Utils.findRequiredViewAsType(source, R.id.card_send, "field 'card_send'", TextView.class);
        target.rl_content = Utils.findRequiredViewAsType(source, R.id.rl_content, "field 'rl_content'", RelativeLayout.class);
        target.cons_root = Utils.findRequiredViewAsType(source, R.id.cons_root, "field 'cons_root'", ConstraintLayout.class);
    }

    @Override
    public void unbind() {
        CustomDialogFragment target = this.target;
        // Clearing target before nulling the fields makes unbind a one-shot call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etComment = null;
        target.card_send = null;
        target.rl_content = null;
        target.cons_root = null;
    }
}
