/*
 * A full-width comment box anchored to the bottom of the screen. A factory picks the mode:
 * newInstance sets id, and newInstance2 sets user_id and comment_id. onSaveInstanceState and
 * onCreate carry these values across recreation. onCreateView inflates and binds the layout, opens
 * the keyboard on the input and wires the send button, which picks a submit method by which ids
 * are non-zero. onStart restyles the dialog window, and onDestroyView hides the keyboard and
 * releases the bindings.
 */
package com.velneren.chat.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.blankj.utilcode.util.ToastUtils;
import com.velneren.chat.R;
import com.velneren.chat.utils.SoftKeyBoardListener;

import java.util.HashMap;
import java.util.Map;

public class CustomDialogFragment extends DialogFragment {
    @BindView(R.id.et_comment)
    EditText etComment;
    @BindView(R.id.card_send)
    TextView card_send;
    @BindView(R.id.cons_root)
    ConstraintLayout cons_root;
    @BindView(R.id.rl_content)
    RelativeLayout rl_content;
    Unbinder unbinder;
    /**
     * Zero means "not set"; the send handler tells the two modes apart only by which of these
     * three fields are zero.
     */
    private int id = 0;
    private int user_id = 0;
    private int comment_id = 0;

    private int type;

    private OnSureSelListener listener;

    public void setListener(OnSureSelListener listener) {
        this.listener = listener;
    }

    public interface OnSureSelListener{
        void onSure();
    }

    /**
     * The factories write the fields directly rather than through an arguments Bundle. When the
     * system recreates the fragment it uses the no-arg constructor, so without the save and
     * restore below the ids would come back as zero and the send button would do nothing.
     */
    public static CustomDialogFragment newInstance(int type, int id) {
        CustomDialogFragment customDialogFragment = new CustomDialogFragment();
        customDialogFragment.id = id;
        customDialogFragment.type = type;
        return customDialogFragment;
    }

    public static CustomDialogFragment newInstance2(int type, int user_id, int comment_id) {
        CustomDialogFragment customDialogFragment = new CustomDialogFragment();
        customDialogFragment.user_id = user_id;
        customDialogFragment.type = type;
        customDialogFragment.comment_id = comment_id;
        return customDialogFragment;
    }

    InputMethodManager imm;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-null only on recreation; the keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            id = savedInstanceState.getInt("id");
            user_id = savedInstanceState.getInt("user_id");
            comment_id = savedInstanceState.getInt("comment_id");
            type = savedInstanceState.getInt("type");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("id", id);
        outState.putInt("user_id", user_id);
        outState.putInt("comment_id", comment_id);
        outState.putInt("type", type);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A transparent background removes the default dialog frame so only the layout's own
        // drawing shows. BOTTOM gravity with MATCH_PARENT width turns the dialog into a full-width
        // bottom sheet, and SOFT_INPUT_STATE_ALWAYS_VISIBLE asks for the keyboard when the window
        // gains focus.
        Window window = getDialog().getWindow();
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);

        window.setBackgroundDrawable(dw);
        //此处可以设置dialog显示的位置为底部
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // requestWindowFeature must run before the dialog's content is set, which is why it comes
        // first in onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题
        View view = inflater.inflate(R.layout.layout_submit_content, container, false);
        // The returned Unbinder is kept so onDestroyView can null the bound view fields.
        unbinder = ButterKnife.bind(this, view);
        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        SoftKeyBoardListener.showSoftKeyboard(getContext(), etComment);
        card_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only id set (newInstance(1, 42) gives id=42, user_id=0, comment_id=0) calls
                // submitComment. Id zero with both user_id and comment_id set calls
                // submitComment2. Any other mix, such as all zero or only one of user_id and
                // comment_id, makes the click do nothing.
                if(id != 0&&user_id==0&&comment_id==0){
                    submitComment();
                }else if(id == 0&&user_id!=0&&comment_id!=0){
                    submitComment2();
                }

            }
        });
        return view;
    }

    private void submitComment() {
        // Trimmed first, so whitespace-only input counts as empty and shows the toast. Otherwise
        // the text is packed with the post id under the circle_id and comment keys.
        String s = etComment.getText().toString().trim();
        if (TextUtils.isEmpty(s)) {
            ToastUtils.showShort("请先填写内容");
            return;
        }
        Map<String, Object> param = new HashMap<>(3);
        param.put("circle_id", id);
        param.put("comment", s);
    }

    private void submitComment2() {
        // Same blank check as submitComment; here the parameters are keyed comment_id, user_id and
        // content.
        String s = etComment.getText().toString().trim();
        if (TextUtils.isEmpty(s)) {
            ToastUtils.showShort("请先填写内容");
            return;
        }
        Map<String, Object> param = new HashMap<>(3);
        param.put("comment_id", comment_id);
        param.put("user_id", user_id);
        param.put("content", s);
    }
    protected void showSoftInput(View view) {
        // Making the view focusable in touch mode lets requestFocus succeed on touch devices. The
        // input method only opens for the focused view.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        //调用show方法打开输入法
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 隐藏 当前页面的键盘
     */
    protected void hideSoftKeyboard() {
        // Skipped when the activity window's soft input mode equals SOFT_INPUT_STATE_HIDDEN.
        // hideSoftInputFromWindow needs a window token, which is taken from the activity's focused
        // view; with no focused view nothing happens.
        if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getActivity().getCurrentFocus() != null) {//这里就是获取当前窗体的View,然后拿到token
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideSoftKeyboard();
        // Sets the four bound views to null; calling it a second time throws
        // IllegalStateException.
        unbinder.unbind();

    }

}
