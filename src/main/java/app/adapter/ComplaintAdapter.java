/*
 * Binds a list of complaints to RecyclerView rows. Each non-null entry becomes a complaint row and
 * each null entry becomes a spinner row. The constructor adds a scroll listener to a
 * LinearLayoutManager. That listener fires a load-more callback once the user nears the end, and a
 * loading flag blocks repeat calls until resetLoading is called. Each bound row keeps a reference
 * to its Complain, and the row's click handler uses it to open ChatActivity with the user key and
 * complaint id.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import fendaRia.v4.nbcash.ChatActivity;
import fendaRia.v4.nbcash.ComplainActivity;
import fendaRia.v4.nbcash.R;

/**
 * The view type constants 1 and 0 link getItemViewType to onCreateViewHolder. Holders are typed
 * only as RecyclerView.ViewHolder, so onBindViewHolder tells them apart with instanceof.
 */
public class ComplaintAdapter extends RecyclerView.Adapter {

    private final int viewTypeItem = 1;
    private final int viewTypeLoading = 0;

    /**
     * The constructor replaces this with the caller's list, so the adapter shows that same list
     * object. After the caller changes it, a notify call is needed before the rows update.
     */
    private ArrayList items = new ArrayList();

    private final Context context;

    /**
     * Refreshed from the layout manager on each scroll event and used only by the near-end test.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * True from the moment a load-more is triggered until resetLoading is called. While it is
     * true, scrolling triggers nothing.
     */
    private boolean loading;

    /**
     * How many rows before the end the next page is requested.
     */
    private final int visibleThreshold = 5;

    private OnLoadMoreListener loadMoreListener;

    public ComplaintAdapter(Context context, ArrayList items1, RecyclerView recyclerView) {
        this.context = context;
        this.items = items1;


        // The scroll listener is attached only for a LinearLayoutManager or a subclass such as
        // GridLayoutManager. Any other layout manager gets no paging.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // Example: with 20 items and the last visible row at position 15, 20 <= 20, so
                    // a load starts; at position 14 it does not. The flag is set even when no
                    // listener is registered, so later scrolls stay quiet until resetLoading.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // Near the end of the list
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        loading = true;
                    }
                }
            });
        }

    }

    /**
     * The owner calls this after a page has been handled, which allows the next near-end trigger.
     */
    public void resetLoading(){
        loading=false;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry in the list is shown as the spinner row rather than as a complaint.
        return items.get(position) != null ? viewTypeItem : viewTypeLoading;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ComplaintViewHolder) {
            // Non-null entries are cast to Complain, so an entry of any other type throws
            // ClassCastException here.
            Complain complain = (Complain) items.get(position);
            String cmplnId = complain.getId(),textTitle = complain.getTitle(),from = complain.getSender(), date = complain.getDate(),
                    subject = complain.getSubject();
            int status = complain.getStatus();


            ComplaintViewHolder complaintViewHolder = (ComplaintViewHolder) holder;
            // Colours and icon are set again on every bind because holders are reused for
            // different positions.
            complaintViewHolder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            complaintViewHolder.imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            complaintViewHolder.imageView.setImageResource(R.drawable.ic_nbc);
            complaintViewHolder.titleView.setText(textTitle);
            complaintViewHolder.subjectView.setText(subject);
            complaintViewHolder.dateView.setText(date);
            // Status codes 1 to 5 each pick a label, a text size and a colour. Codes 3 and 4 share
            // the progress colour, and code 5 uses size 11 instead of 10.
            if (status==1){
                complaintViewHolder.statusView.setText("Open");
                complaintViewHolder.statusView.setTextSize(10);
                complaintViewHolder.statusView.setTextColor(ContextCompat.getColor(context, R.color.open));
            }
            if (status==2){
                complaintViewHolder.statusView.setText("Answered");
                complaintViewHolder.statusView.setTextSize(10);
                complaintViewHolder.statusView.setTextColor(ContextCompat.getColor(context, R.color.answered));
            }
            if (status==3){
                complaintViewHolder.statusView.setText("n Progress");
                complaintViewHolder.statusView.setTextSize(10);
                complaintViewHolder.statusView.setTextColor(ContextCompat.getColor(context, R.color.progress));
            }
            if (status==4){
                complaintViewHolder.statusView.setText("On Hold");
                complaintViewHolder.statusView.setTextSize(10);
                complaintViewHolder.statusView.setTextColor(ContextCompat.getColor(context, R.color.progress));
            }
            if (status==5){
                complaintViewHolder.statusView.setText("Close");
                complaintViewHolder.statusView.setTextSize(11);
                complaintViewHolder.statusView.setTextColor(ContextCompat.getColor(context, R.color.close));
            }
            // Stored so the click handler acts on the complaint this reused row currently shows.
            complaintViewHolder.item = complain;
        } else {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == viewTypeItem) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_complain, parent, false);
            vh = new ComplaintViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_loading, parent, false);
            vh = new LoadingViewHolder(v);
        }
        return vh;
    }

    /**
     * Non-static so its click handler can reach the adapter's context.
     */
    public class ComplaintViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView, subjectView, dateView, statusView;
        public Complain item;
        public LinearLayout itemLayout;

        public ImageView imageView;


        public ComplaintViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.ll_campIn);
            imageView = view.findViewById(R.id.imageView);
            titleView = view.findViewById(R.id.tv_fromcpt);
            subjectView = view.findViewById(R.id.tv_Id);
            dateView = view.findViewById(R.id.tv_Time);
            statusView = view.findViewById(R.id.tv_Status);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ComplainActivity();
                    // The user key comes from a static field of ComplainActivity, not from this
                    // adapter.
                    String userKey = ComplainActivity.userKey;
                    String complainId = item.getId();
                    // Started from the adapter's context. The chat screen receives the user key
                    // and the complaint id as extras.
                    Intent intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("KEY_userKey", userKey);
                    intent.putExtra("KEY_complainId", complainId);
                    context.startActivity(intent);
                }
            });

        }
    }


    /**
     * Holds only the loading row's spinner, which onBindViewHolder sets to indeterminate.
     */
    public static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;


        public LoadingViewHolder(View view) {
            super(view);

            progressBar = view.findViewById(R.id.progressBar1);
        }
    }


}
