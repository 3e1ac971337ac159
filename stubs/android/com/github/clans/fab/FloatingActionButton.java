// Stand-in for com.github.clans.fab (FloatingActionButton), an outside library that no reachable
// registry serves: an image button under the library's name; FloatingActionMenu shows its label.
package com.github.clans.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
