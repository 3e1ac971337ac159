package app;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.adapter.RowAdapter;
import fendaRia.v4.nbcash.R;

/**
 * Paged rows of PaymentHistoryItem (row_history_payment); null entries are the loading row.
 */
public class HistoryAdapter extends RowAdapter {

    public HistoryAdapter(Context context, ArrayList items, RecyclerView recyclerView) {
        super(context, items, R.layout.row_history_payment, recyclerView);
    }

    @Override
    protected void bind(RowHolder row, Object item) {
        PaymentHistoryItem payment = (PaymentHistoryItem) item;
        String type = payment.getType();
        row.show(R.id.item_title, payment.getName());
        row.show(R.id.item_amount, payment.getAmount());
        row.show(R.id.item_subtitle, "Actual: " + payment.getActual());
        row.show(R.id.item_status, type.equals("1") ? "Payment" : type.equals("2") ? "Return" : type.equals("3") ? "Balance Card" : type);
        row.show(R.id.item_time, payment.getPayTime());
        row.show(R.id.item_detail, payment.getNote());
    }
}
