package app.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import fendaRia.v4.nbcash.R;

/**
 * Paged rows of RechargeHistoryItem (row_history_recharge); null entries are the loading row.
 */
public class RechargeHistoryAdapter extends RowAdapter {

    public RechargeHistoryAdapter(Context context, ArrayList items, RecyclerView recyclerView) {
        super(context, items, R.layout.row_history_recharge, recyclerView);
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        setOnLoadMoreListener(listener);
    }

    public void resetLoading() {
        setLoaded();
    }

    @Override
    protected void bind(RowHolder row, Object item) {
        RechargeHistoryItem record = (RechargeHistoryItem) item;
        row.show(R.id.item_title, record.getReceiver());
        row.show(R.id.item_subtitle, join(record.getService(), record.getOperatorName(), record.getTypeName()));
        row.show(R.id.item_amount, record.getAmount());
        row.show(R.id.item_status, statusText(record.getStatus()));
        row.show(R.id.item_time, record.getTime());
        row.show(R.id.item_detail, "Cost: " + record.getCost() + "  Balance: " + record.getBalance()
                + "\nTrx: " + record.getTransactionId() + "  By: " + record.getSender());
    }
}
