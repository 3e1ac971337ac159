// Stand-in for com.google.android.material (TextInputLayout), an outside library that no reachable
// registry serves. Only the members the app calls: a vertical layout that shows its hint above the
// EditText it holds and its error text below it.
package com.google.android.material.textfield;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputLayout extends LinearLayout {

    private final TextView hintView;
    private final TextView errorView;
    private EditText editText;

    public TextInputLayout(Context context) {
        this(context, null);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        hintView = new TextView(context);
        hintView.setTextSize(12);
        errorView = new TextView(context);
        errorView.setTextSize(12);
        errorView.setTextColor(Color.RED);
        errorView.setVisibility(GONE);
        addView(hintView);
        addView(errorView);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.hint});
        setHint(a.getText(0));
        a.recycle();
    }

    /** Children go between the hint and the error; an EditText's own hint moves to the label. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (index < 0 && errorView != null && errorView.getParent() == this) index = getChildCount() - 1;
        if (child instanceof EditText && editText == null) {
            editText = (EditText) child;
            if (TextUtils.isEmpty(hintView.getText())) setHint(editText.getHint());
            editText.setHint(null);
        }
        super.addView(child, index, params);
    }

    public void setHint(CharSequence hint) {
        hintView.setText(hint);
        hintView.setVisibility(TextUtils.isEmpty(hint) ? GONE : VISIBLE);
    }

    /** Shows the error under the field; null or empty text hides it. */
    public void setError(CharSequence error) {
        errorView.setText(error);
        errorView.setVisibility(TextUtils.isEmpty(error) ? GONE : VISIBLE);
    }

    public void setErrorEnabled(boolean enabled) {
        if (!enabled) setError(null);
    }
}
