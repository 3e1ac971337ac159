package app.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import fendaRia.v4.nbcash.R;

/**
 * Rows of AccessLog (row_access_log).
 */
public class AccessLogAdapter extends RowAdapter {

    public AccessLogAdapter(Context context, ArrayList items, RecyclerView recyclerView) {
        // The log comes in one reply, so the list does not page.
        super(context, items, R.layout.row_access_log, null);
    }

    @Override
    protected void bind(RowHolder row, Object item) {
        AccessLog log = (AccessLog) item;
        row.show(R.id.item_time, log.getDate());
        row.show(R.id.item_title, log.getEvent());
        row.show(R.id.item_subtitle, log.getIp());
        row.show(R.id.item_detail, log.getLog());
    }
}
