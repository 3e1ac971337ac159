// Stand-in for com.github.clans.fab (FloatingActionMenu), an outside library that no reachable
// registry serves. Only the members the app calls: a menu button that opens and closes the buttons
// declared inside it, each shown beside its label (android:contentDescription).
package com.github.clans.fab;

import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FloatingActionMenu extends LinearLayout {

    private final FloatingActionButton menuButton;
    private boolean opened, closedOnTouchOutside;
    private AnimatorSet iconToggleSet;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM | Gravity.END);
        menuButton = new FloatingActionButton(context);
        menuButton.setImageResource(android.R.drawable.ic_input_add);
        menuButton.setOnClickListener(v -> toggle());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View item = getChildAt(i);
            removeViewAt(i);
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            TextView label = new TextView(getContext());
            label.setText(item.getContentDescription());
            label.setVisibility(item.getContentDescription() == null ? GONE : VISIBLE);
            row.addView(label);
            row.addView(item);
            addView(row, i, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        addView(menuButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        showItems();
    }

    private void showItems() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != menuButton) getChildAt(i).setVisibility(opened ? VISIBLE : GONE);
        }
    }

    private void toggle() {
        opened = !opened;
        showItems();
        if (iconToggleSet != null) iconToggleSet.start();
    }

    public boolean isOpened() {
        return opened;
    }

    public ImageView getMenuIconView() {
        return menuButton;
    }

    public void setIconToggleAnimatorSet(AnimatorSet toggleAnimatorSet) {
        iconToggleSet = toggleAnimatorSet;
    }

    public void setClosedOnTouchOutside(boolean close) {
        closedOnTouchOutside = close;
    }

    /** Touches that miss the buttons close an open menu when closedOnTouchOutside is set. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (closedOnTouchOutside && opened) {
            if (e.getActionMasked() == MotionEvent.ACTION_UP) toggle();
            return true;
        }
        return super.onTouchEvent(e);
    }
}
