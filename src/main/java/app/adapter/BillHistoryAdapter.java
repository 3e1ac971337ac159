package app.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import fendaRia.v4.nbcash.R;

/**
 * Paged rows of bill payments, BillHistoryItem (row_history_bill); null entries are the loading row.
 */
public class BillHistoryAdapter extends RowAdapter {

    public BillHistoryAdapter(Context context, ArrayList items, RecyclerView recyclerView) {
        super(context, items, R.layout.row_history_bill, recyclerView);
    }

    public void notifyLoadFinished() {
        setLoaded();
    }

    @Override
    protected void bind(RowHolder row, Object item) {
        BillHistoryItem bill = (BillHistoryItem) item;
        row.show(R.id.item_title, join(bill.getReceiver(), bill.getOperatorName()));
        row.show(R.id.item_subtitle, join(bill.getAccountTitle(), bill.getAccountArea()));
        row.show(R.id.item_amount, bill.getAmount());
        row.show(R.id.item_status, statusText(bill.getStatus()));
        row.show(R.id.item_time, bill.getTime());
        row.show(R.id.item_detail, "Cost: " + bill.getCost() + "  Balance: " + bill.getBalance() + "\nRef: " + bill.getRefNumber());
    }
}
