/*
 * Binds notices to RecyclerView rows, showing each notice's title, sender, message and read state,
 * and uses a null list entry as a spinner row. Tapping a row opens a dialog with the notice.
 * Closing that dialog on an unread notice, or tapping the mark-as-read area on any notice, calls
 * DatabaseHelper.markAsRead. It then starts a new AllNoticeActivity and finishes the current one.
 * A scroll listener on a LinearLayoutManager calls a load-more listener near the end of the list,
 * guarded by a loading flag.
 */
package app.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import fendaRia.v4.nbcash.AllNoticeActivity;
import fendaRia.v4.nbcash.R;

/**
 * The context must be an Activity, because the click handlers cast it in order to finish it after
 * starting AllNoticeActivity.
 */
public class NoticeAdapter extends RecyclerView.Adapter {

    private final int viewTypeItem = 1;
    private final int viewTypeLoading = 0;

    /**
     * The constructor replaces this with the caller's list, so changes the caller makes appear
     * after a notify call.
     */
    private ArrayList items = new ArrayList();

    private final Context context;

    // Access to database
    private final DatabaseHelper store;

    private int lastVisibleItem, totalItemCount;
    /**
     * Once the scroll listener sets this, nothing in this class sets it back to false. The
     * load-more check therefore passes at most once per adapter.
     */
    private boolean loading;

    private final int visibleThreshold = 5;

    private OnLoadMoreListener loadMoreListener;

    public NoticeAdapter(Context context, ArrayList items1, RecyclerView recyclerView) {
        this.context = context;
        this.items = items1;
        // One DatabaseHelper per adapter, shared by every row's click handlers.
        store = new DatabaseHelper(context);

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // Example: with 12 items and the last visible row at position 7, 12 <= 12, so
                    // the callback fires and the flag is set.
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

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry in the list is shown as the spinner row.
        return items.get(position) != null ? viewTypeItem : viewTypeLoading;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NoticeViewHolder) {
            // Non-null entries are cast to NoticeItem, so any other type throws here.
            NoticeItem item = (NoticeItem) items.get(position);
            String title = item.getTitle(), sender = item.getSender(), message = item.getMessage(), status = item.getStatus();


            NoticeViewHolder noticeViewHolder = (NoticeViewHolder) holder;
            noticeViewHolder.titleView.setText(title);
            noticeViewHolder.senderView.setText(sender);
            noticeViewHolder.messageView.setText(message);
            // Status "0" (as stored by SecondActivity) shows "Unread" and any other value shows
            // "Read". A null status throws here.
            if (status.equals("0")) {
                noticeViewHolder.statusView.setText("Unread");
            } else {
                noticeViewHolder.statusView.setText("Read");
            }
            // Kept so the click handlers act on the notice this reused row currently shows.
            noticeViewHolder.item = item;

        } else {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == viewTypeItem) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_notice, parent, false);
            vh = new NoticeViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_loading, parent, false);
            vh = new LoadingViewHolder(v);
        }
        return vh;
    }

    public class NoticeViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView, senderView, messageView, statusView;
        public NoticeItem item;
        /**
         * Tapping itemLayout opens the detail dialog. Tapping markReadLayout marks the notice read
         * without a dialog.
         */
        public LinearLayout itemLayout, markReadLayout;


        public NoticeViewHolder(View view) {
            super(view);

            titleView = view.findViewById(R.id.tv_header);
            senderView = view.findViewById(R.id.textViewMr);
            messageView = view.findViewById(R.id.tv_amount);
            statusView = view.findViewById(R.id.tv_trx);
            itemLayout = view.findViewById(R.id.ll_item);
            markReadLayout = view.findViewById(R.id.ll_markasread);

            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The notice title is shown under the "Time:" label in the dialog.
                    String time = item.getTitle();
                    String sender = item.getSender(), message = item.getMessage();
                    // Declared final so the OK button's listener can read them after this handler
                    // returns.
                    final String reference = item.getReference(), status = item.getStatus();


                    final Dialog dialog = new Dialog(context);
                    //setting custom layout to dialog
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_commission);
                    // After show(), the attributes set below override this size, keeping full
                    // width but wrapping the height.
                    dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    // Not cancelable, so only the OK button closes it.
                    dialog.setCancelable(false);
                    dialog.show();

                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = dialog.getWindow();
                    lp.copyFrom(window.getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);

                    TextView textViewTitle = dialog.findViewById(R.id.tv_header);
                    TextView textViewsender = dialog.findViewById(R.id.textViewMr);
                    TextView textViewMessage = dialog.findViewById(R.id.tv_amount);
                    Button ok = dialog.findViewById(R.id.btn_ok);

                    textViewTitle.setText("Time: " + time);
                    textViewsender.setText("Sender: " + sender);
                    textViewMessage.setText("Message: " + message);

                    //adding click listener to button
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            // Only an unread notice ("0") triggers the database update and the
                            // restart. For a read notice, OK just closes the dialog.
                            if (status.equals("0")) {
                                store.markAsRead(reference, status);
                                // A new AllNoticeActivity is started with that activity's static
                                // user key, and the current activity is finished.
                                Intent intent = new Intent(context, AllNoticeActivity.class);
                                intent.putExtra("KEY_userKey", AllNoticeActivity.userKey);
                                context.startActivity(intent);
                                ((Activity) context).finish();
                            }

                        }
                    });
                }
            });

            markReadLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String reference = item.getReference(), status = item.getStatus();
                    // Unlike the dialog path, this runs for read notices too, passing the current
                    // status to markAsRead.
                    store.markAsRead(reference, status);
                    Intent intent = new Intent(context, AllNoticeActivity.class);
                    intent.putExtra("KEY_userKey", AllNoticeActivity.userKey);
                    context.startActivity(intent);
                    ((Activity) context).finish();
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
