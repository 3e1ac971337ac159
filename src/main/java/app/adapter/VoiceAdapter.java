package app.adapter;

import android.content.Context;

import java.util.ArrayList;

import fendaRia.v4.nbcash.R;

/**
 * Rows of VoiceItem (row_package). Taps are handled by the screen.
 */
public class VoiceAdapter extends RowAdapter {

    public VoiceAdapter(Context context, ArrayList items) {
        super(context, items, R.layout.row_package, null);
    }

    @Override
    protected void bind(RowHolder row, Object item) {
        VoiceItem offer = (VoiceItem) item;
        row.show(R.id.item_amount, offer.getAmount());
        row.show(R.id.item_title, offer.getDescription());
        row.show(R.id.item_detail, "Price: " + offer.getPrice());
    }
}
