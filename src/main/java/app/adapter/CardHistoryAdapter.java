package app.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import fendaRia.v4.nbcash.R;

/**
 * Paged rows of card purchases, CardHistoryItem (row_history_card); null entries are the loading row.
 */
public class CardHistoryAdapter extends RowAdapter {

    public CardHistoryAdapter(Context context, ArrayList items, RecyclerView recyclerView) {
        super(context, items, R.layout.row_history_card, recyclerView);
    }

    @Override
    protected void bind(RowHolder row, Object item) {
        CardHistoryItem card = (CardHistoryItem) item;
        row.show(R.id.item_title, join(card.getOperatorName(), card.getService()));
        row.show(R.id.item_amount, card.getAmount());
        row.show(R.id.item_subtitle, join(card.getSerial(), card.getPin()));
        row.show(R.id.item_time, card.getTime());
        row.show(R.id.item_detail, "Cost: " + card.getCost() + "  Balance: " + card.getBalance()
                + "\nExpires: " + card.getExpireDate() + "  " + card.getUsage());
    }
}
