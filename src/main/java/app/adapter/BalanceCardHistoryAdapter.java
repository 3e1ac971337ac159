package app.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import fendaRia.v4.nbcash.R;

/**
 * Paged rows of BalanceCardItem (row_history_balance_card); null entries are the loading row.
 */
public class BalanceCardHistoryAdapter extends RowAdapter {

    public BalanceCardHistoryAdapter(Context context, ArrayList items, RecyclerView recyclerView) {
        super(context, items, R.layout.row_history_balance_card, recyclerView);
    }

    @Override
    protected void bind(RowHolder row, Object item) {
        BalanceCardItem card = (BalanceCardItem) item;
        row.show(R.id.item_title, card.getRecipientPhone());
        row.show(R.id.item_amount, card.getAmount());
        row.show(R.id.item_subtitle, join(card.getSerial(), card.getPin()));
        row.show(R.id.item_status, card.getStatus().equals("1") ? "Used" : "Unused");
        row.show(R.id.item_time, card.getUsedDate().isEmpty() ? card.getCreateDate() : card.getCreateDate() + " / " + card.getUsedDate());
        row.show(R.id.item_detail, "Cost: " + card.getCost() + "  By: " + card.getCreatedBy());
    }
}
