package com.galranor.galranor.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports the back key as the keyboard being hidden, which a plain EditText gives no
 * event for.
 */
public class EditTextHideKeyboardEvent extends EditText {

    private OnKeyboardHiddenListener onKeyboardHiddenListener;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EditTextHideKeyboardEvent(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public EditTextHideKeyboardEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditTextHideKeyboardEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextHideKeyboardEvent(Context context) {
        super(context);
    }

    public OnKeyboardHiddenListener getOnKeyboardHiddenListener() {
        return onKeyboardHiddenListener;
    }

    public void setOnKeyboardHiddenListener(OnKeyboardHiddenListener onKeyboardHiddenListener) {
        this.onKeyboardHiddenListener = onKeyboardHiddenListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean ret;
        // Back is caught before the IME handles it; returning true consumes the key, so with a
        // listener set the field no longer gets its normal back handling.
        // Both the down and the up event are consumed; the listener hears only the up.
        if (keyCode == KeyEvent.KEYCODE_BACK && onKeyboardHiddenListener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP)
                onKeyboardHiddenListener.onKeyboardHidden(this);
            ret = true;
        } else
            ret = super.onKeyPreIme(keyCode, event);

        return ret;
    }

    public interface OnKeyboardHiddenListener {
        void onKeyboardHidden(EditTextHideKeyboardEvent editText);
    }
}
