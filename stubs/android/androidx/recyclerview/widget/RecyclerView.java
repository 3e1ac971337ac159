// Stand-in for androidx.recyclerview (RecyclerView), an outside library that no reachable registry
// serves. Only the members the app calls; it creates and binds one view per item, lays them out in a
// column, a row or a grid, scrolls them, and passes touches to its OnItemTouchListeners.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layout;
    private boolean hasFixedSize;
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private final ArrayList<OnScrollListener> scrollListeners = new ArrayList<>();
    private final ArrayList<OnItemTouchListener> touchListeners = new ArrayList<>();
    private OnItemTouchListener touchTarget;
    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean dragging, inLayout;
    // Length of all lines along the scroll axis, from the last measure.
    private int contentSize;
    private int pendingPosition = NO_POSITION;
    private int shownFirst = NO_POSITION, shownLast = NO_POSITION;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.views.remove(this);
        this.adapter = adapter;
        if (adapter != null) adapter.views.add(this);
        rebuild();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (this.layout != null) this.layout.recyclerView = null;
        this.layout = layout;
        if (layout != null) layout.recyclerView = this;
        rebuild();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        this.hasFixedSize = hasFixedSize;
    }

    public boolean hasFixedSize() {
        return hasFixedSize;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.add(listener);
    }

    /** The topmost item view under (x, y), given in this view's coordinates, or null. */
    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            float cx = x + getScrollX() - child.getTranslationX();
            float cy = y + getScrollY() - child.getTranslationY();
            if (cx >= child.getLeft() && cx <= child.getRight() && cy >= child.getTop() && cy <= child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    public int getChildAdapterPosition(View child) {
        int index = indexOfChild(child);
        return index < 0 ? NO_POSITION : holders.get(index).position;
    }

    /** Scrolls the least distance that brings the item at position fully into view. */
    public void scrollToPosition(int position) {
        if (isLaidOut() && !isLayoutRequested()) {
            scrollToChild(position);
        } else {
            pendingPosition = position;
            requestLayout();
        }
    }

    private void scrollToChild(int position) {
        if (position < 0 || position >= getChildCount()) return;
        View child = getChildAt(position);
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        boolean v = vertical();
        int start = v ? child.getTop() - lp.topMargin - getPaddingTop() : child.getLeft() - lp.leftMargin - getPaddingLeft();
        int end = v ? child.getBottom() + lp.bottomMargin + getPaddingBottom() - getHeight()
                : child.getRight() + lp.rightMargin + getPaddingRight() - getWidth();
        int scroll = v ? getScrollY() : getScrollX();
        if (start < scroll) scroll = start;
        else if (end > scroll) scroll = end;
        scrollTo(v ? 0 : scroll, v ? scroll : 0);
    }

    /** Scrolls along the layout's orientation only, within the content. */
    @Override
    public void scrollTo(int x, int y) {
        boolean v = vertical();
        int max = Math.max(0, contentSize + (v ? getPaddingTop() + getPaddingBottom() - getHeight()
                : getPaddingLeft() + getPaddingRight() - getWidth()));
        super.scrollTo(v ? 0 : Math.max(0, Math.min(x, max)), v ? Math.max(0, Math.min(y, max)) : 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        final int dx = l - oldl, dy = t - oldt;
        // Listeners may change the data; never let them do it in the middle of a layout pass.
        if (inLayout) post(() -> dispatchScrolled(dx, dy));
        else dispatchScrolled(dx, dy);
    }

    private void dispatchScrolled(int dx, int dy) {
        shownFirst = visiblePosition(false);
        shownLast = visiblePosition(true);
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrolled(this, dx, dy);
        }
    }

    /** Adapter position of the first or last item that shows on screen, or NO_POSITION. */
    int visiblePosition(boolean last) {
        boolean v = vertical();
        int start = v ? getScrollY() + getPaddingTop() : getScrollX() + getPaddingLeft();
        int end = v ? getScrollY() + getHeight() - getPaddingBottom() : getScrollX() + getWidth() - getPaddingRight();
        int found = NO_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if ((v ? child.getTop() : child.getLeft()) < end && (v ? child.getBottom() : child.getRight()) > start) {
                if (!last) return holders.get(i).position;
                found = holders.get(i).position;
            }
        }
        return found;
    }

    /** Drops the item views and creates or reuses one per adapter item, bound to its position. */
    @SuppressWarnings("unchecked")
    void rebuild() {
        ArrayList<ViewHolder> spare = new ArrayList<>(holders);
        holders.clear();
        removeAllViews();
        int count = adapter == null || layout == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            ViewHolder holder = null;
            for (int j = 0; j < spare.size() && holder == null; j++) {
                if (spare.get(j).viewType == type) holder = spare.remove(j);
            }
            if (holder == null) holder = adapter.onCreateViewHolder(this, type);
            holder.viewType = type;
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
            holders.add(holder);
            addView(holder.itemView);
        }
        for (ViewHolder holder : spare) holder.position = NO_POSITION;
    }

    private boolean vertical() {
        return layout == null || layout.orientation == VERTICAL;
    }

    private int spans() {
        return layout == null ? 1 : layout.spanCount;
    }

    private int slot(int index) {
        return layout != null && layout.reverseLayout ? getChildCount() - 1 - index : index;
    }

    private static int alongSpec(int size) {
        return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    /** Size of each line (row of a grid, or one item) along the scroll axis, margins included. */
    private int[] lines() {
        boolean v = vertical();
        int span = spans();
        int[] sizes = new int[(getChildCount() + span - 1) / span];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int size = v ? child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin
                    : child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int line = slot(i) / span;
            sizes[line] = Math.max(sizes[line], size);
        }
        return sizes;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        boolean v = vertical();
        int span = spans();
        int crossSpec = v ? widthSpec : heightSpec;
        int crossPad = v ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int mode = MeasureSpec.getMode(crossSpec);
        int cell = Math.max(0, MeasureSpec.getSize(crossSpec) - crossPad) / span;
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, mode == MeasureSpec.UNSPECIFIED ? mode : MeasureSpec.EXACTLY);
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int mw = lp.leftMargin + lp.rightMargin, mh = lp.topMargin + lp.bottomMargin;
            child.measure(v ? getChildMeasureSpec(cellSpec, mw, lp.width) : alongSpec(lp.width),
                    v ? alongSpec(lp.height) : getChildMeasureSpec(cellSpec, mh, lp.height));
            widest = Math.max(widest, v ? child.getMeasuredWidth() + mw : child.getMeasuredHeight() + mh);
        }
        contentSize = 0;
        for (int size : lines()) contentSize += size;
        int cross = widest * span + crossPad;
        int main = contentSize + (v ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight());
        setMeasuredDimension(resolveSize(v ? cross : main, widthSpec), resolveSize(v ? main : cross, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        inLayout = true;
        boolean v = vertical();
        int span = spans();
        int cell = (v ? r - l - getPaddingLeft() - getPaddingRight() : b - t - getPaddingTop() - getPaddingBottom()) / span;
        int[] sizes = lines();
        int[] starts = new int[sizes.length];
        for (int i = 1; i < sizes.length; i++) starts[i] = starts[i - 1] + sizes[i - 1];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int along = starts[slot(i) / span] + (v ? getPaddingTop() : getPaddingLeft());
            int across = (slot(i) % span) * cell + (v ? getPaddingLeft() : getPaddingTop());
            int x = (v ? across : along) + lp.leftMargin;
            int y = (v ? along : across) + lp.topMargin;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
        int pending = pendingPosition;
        pendingPosition = NO_POSITION;
        if (pending != NO_POSITION) scrollToChild(pending);
        scrollTo(getScrollX(), getScrollY());
        inLayout = false;
        // As the library does, a layout that changes which items show counts as a scroll by (0, 0).
        if (visiblePosition(false) != shownFirst || visiblePosition(true) != shownLast) {
            shownFirst = visiblePosition(false);
            shownLast = visiblePosition(true);
            post(() -> dispatchScrolled(0, 0));
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        return vertical() ? contentSize + getPaddingTop() + getPaddingBottom() : super.computeVerticalScrollRange();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return vertical() ? super.computeHorizontalScrollRange() : contentSize + getPaddingLeft() + getPaddingRight();
    }

    private boolean offerToListeners(MotionEvent e) {
        for (OnItemTouchListener listener : touchListeners) {
            if (listener.onInterceptTouchEvent(this, e)) {
                touchTarget = listener;
                return true;
            }
        }
        return false;
    }

    /** Starts a drag past the touch slop along the scroll axis, then scrolls with the finger. */
    private void drag(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        if (!dragging && Math.abs(vertical() ? y - downY : x - downX) > touchSlop) {
            dragging = true;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (dragging) scrollBy((int) (lastX - x), (int) (lastY - y));
        lastX = x;
        lastY = y;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchTarget = null;
            dragging = false;
            downX = lastX = e.getX();
            downY = lastY = e.getY();
        }
        if (offerToListeners(e)) return true;
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) drag(e);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (touchTarget != null) {
            touchTarget.onTouchEvent(this, e);
        } else if (action != MotionEvent.ACTION_DOWN && offerToListeners(e)) {
            dragging = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            drag(e);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchTarget = null;
            dragging = false;
        }
        return true;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        for (OnItemTouchListener listener : touchListeners) listener.onRequestDisallowInterceptTouchEvent(disallow);
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        final ArrayList<RecyclerView> views = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            changed();
        }

        public final void notifyItemInserted(int position) {
            changed();
        }

        public final void notifyItemRemoved(int position) {
            changed();
        }

        /** Every attached RecyclerView re-creates and re-binds its item views. */
        private void changed() {
            for (RecyclerView view : new ArrayList<>(views)) view.rebuild();
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;
        int viewType;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }
    }

    /** Places the items: orientation, span count and direction are read by RecyclerView. */
    public abstract static class LayoutManager {

        RecyclerView recyclerView;
        int orientation = VERTICAL;
        int spanCount = 1;
        boolean reverseLayout;

        public int getItemCount() {
            Adapter adapter = recyclerView == null ? null : recyclerView.getAdapter();
            return adapter == null ? 0 : adapter.getItemCount();
        }
    }

    public abstract static class OnScrollListener {

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Nothing by default: subclasses react to the scroll.
        }
    }

    public interface OnItemTouchListener {

        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }
}
