package adapter;

import android.content.Context;

import java.util.ArrayList;

import app.adapter.RowAdapter;
import fendaRia.v4.nbcash.R;

/**
 * Rows of AccountItem (row_account). Taps are handled by the screen.
 */
public class AccountAdapter extends RowAdapter {

    public AccountAdapter(Context context, ArrayList items) {
        super(context, items, R.layout.row_account, null);
    }

    @Override
    protected void bind(RowHolder row, Object item) {
        AccountItem account = (AccountItem) item;
        row.show(R.id.item_title, account.getAccountName());
        row.show(R.id.item_subtitle, account.getAccountNumber());
        row.show(R.id.item_detail, account.getBankName());
    }
}
