package util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

import app.adapter.RowAdapter;
import fendaRia.v4.nbcash.R;

/**
 * Tiles of AmountItem (row_amount): the amount, and the description when there is one. Taps are
 * handled by the screen.
 */
public class AmountAdapter extends RowAdapter {

    public AmountAdapter(Context context, ArrayList items) {
        super(context, items, R.layout.row_amount, null);
    }

    @Override
    protected void bind(RowHolder row, Object item) {
        AmountItem amount = (AmountItem) item;
        row.show(R.id.amount_value, amount.getAmount());
        row.show(R.id.amount_desc, amount.getDescription())
                .setVisibility(TextUtils.isEmpty(amount.getDescription()) ? View.GONE : View.VISIBLE);
    }
}
