package adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.adapter.RowAdapter;
import fendaRia.v4.nbcash.R;

/**
 * Paged rows of SMS records (row_history_sms); null entries are the loading row.
 */
public class HistoryAdapter extends RowAdapter {

    public HistoryAdapter(Context context, ArrayList items, RecyclerView recyclerView) {
        super(context, items, R.layout.row_history_sms, recyclerView);
    }

    @Override
    protected void bind(RowHolder row, Object item) {
        HistoryItem sms = (HistoryItem) item;
        row.show(R.id.item_title, sms.getReceiver());
        row.show(R.id.item_subtitle, sms.getSenderName());
        row.show(R.id.item_detail, sms.getMessage());
        row.show(R.id.item_amount, sms.getCost());
        row.show(R.id.item_status, statusText(sms.getStatus()));
        row.show(R.id.item_time, sms.getSendTime());
    }
}
