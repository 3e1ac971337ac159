package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import fendaRia.v4.nbcash.R;
import util.StringUtils;

/**
 * Base of the list adapters: one row layout per non-null entry, bound by the subclass, and a
 * loading row (list_row_loading) for each null entry. Built with a RecyclerView that already has a
 * LinearLayoutManager, it pages the way ResellerAdapter does.
 */
public abstract class RowAdapter extends RecyclerView.Adapter {

    private final int viewTypeItem = 1;
    private final int viewTypeLoading = 0;
    private final int visibleThreshold = 5;

    protected final Context context;
    private final ArrayList items;
    private final int layout;

    private boolean loading;
    private OnLoadMoreListener loadMoreListener;

    /**
     * recyclerView may be null for lists that do not page.
     */
    protected RowAdapter(Context context, ArrayList items, int layout, RecyclerView recyclerView) {
        this.context = context;
        this.items = items;
        this.layout = layout;

        if (recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Near the end of the list: ask once, until setLoaded() is called.
                    if (!loading && layoutManager.getItemCount() <= layoutManager.findLastVisibleItemPosition() + visibleThreshold) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        loading = true;
                    }
                }
            });
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /**
     * Call after a page has arrived so that scrolling can ask for the next one.
     */
    public void setLoaded() {
        loading = false;
    }

    /**
     * Fills one row from its (non-null) entry.
     */
    protected abstract void bind(RowHolder row, Object item);

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) != null ? viewTypeItem : viewTypeLoading;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == viewTypeItem) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }
        return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_loading, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RowHolder) {
            bind((RowHolder) holder, items.get(position));
        } else {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * Status of a history record: 0 pending, 4 complete, 5 cancelled.
     */
    protected static String statusText(int status) {
        if (status == 0) return "Pending";
        if (status == 4) return "Complete";
        if (status == 5) return "Cancel";
        return String.valueOf(status);
    }

    /**
     * The non-empty parts, separated by " · ".
     */
    protected static String join(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                text.append(text.length() > 0 ? " · " : "").append(part);
            }
        }
        return text.toString();
    }

    public static class RowHolder extends RecyclerView.ViewHolder {

        public RowHolder(View view) {
            super(view);
        }

        /**
         * Sets the text of the row's TextView with this id and returns it.
         */
        public TextView show(int id, String text) {
            TextView view = itemView.findViewById(id);
            view.setText(text);
            return view;
        }

        /**
         * Draws the first three letters of name into the row's ImageView with this id, the logo
         * the app shows where it has no icon.
         */
        public void showLetters(int id, String name) {
            String letters = name.toUpperCase().replaceAll(" ", "");
            ImageView view = itemView.findViewById(id);
            view.setImageBitmap(StringUtils.textToBitmap(letters.substring(0, Math.min(3, letters.length())), 14.0f));
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar1);
        }
    }
}
