package helper;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.adapter.RowAdapter;
import fendaRia.v4.nbcash.R;

/**
 * Paged rows of TicketItem (row_history_ticket); null entries are the loading row.
 */
public class TicketAdapter extends RowAdapter {

    public TicketAdapter(Context context, ArrayList items, RecyclerView recyclerView) {
        super(context, items, R.layout.row_history_ticket, recyclerView);
    }

    @Override
    protected void bind(RowHolder row, Object item) {
        TicketItem ticket = (TicketItem) item;
        row.show(R.id.item_title, join(ticket.getNumber(), ticket.getProviderName()));
        row.show(R.id.item_subtitle, ticket.getFrom() + " → " + ticket.getTo());
        row.show(R.id.item_time, ticket.getReturnDate().isEmpty() ? ticket.getJourneyDate() : ticket.getJourneyDate() + " / " + ticket.getReturnDate());
        row.show(R.id.item_status, statusText(ticket.getStatus()));
        row.show(R.id.item_detail, join(ticket.getNote(), ticket.getDetails()));
    }
}
