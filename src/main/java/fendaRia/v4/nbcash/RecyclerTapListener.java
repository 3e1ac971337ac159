/*
 * Turns taps on RecyclerView items into item-click callbacks. A GestureDetector sees every touch
 * the RecyclerView offers for interception, and when it reports a finished single tap over a child
 * view, the listener gets that child and its adapter position.
 */
package fendaRia.v4.nbcash;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTapListener implements RecyclerView.OnItemTouchListener {

    private final OnItemClickListener listener;
    GestureDetector gestureDetector;


    public RecyclerTapListener(Context context, final OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

        });
    }


    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        // GestureDetector returns true here only on the finger-up of a single tap, since
        // onSingleTapUp returns true, so a drag fires no click. Returning false below leaves
        // scrolling and child touch handling to the RecyclerView.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(childView, view.getChildAdapterPosition(childView));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
