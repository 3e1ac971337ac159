package app.adapter;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import fendaRia.v4.nbcash.R;

/**
 * Rows of BankPaymentItem (row_bank_report), the status coloured as in the details dialog. Taps are
 * handled by the screen.
 */
public class BankPaymentAdapter extends RowAdapter {

    public BankPaymentAdapter(Context context, ArrayList items) {
        super(context, items, R.layout.row_bank_report, null);
    }

    @Override
    protected void bind(RowHolder row, Object item) {
        BankPaymentItem report = (BankPaymentItem) item;
        int status = report.getStatus();
        row.show(R.id.item_title, report.getShortName());
        row.show(R.id.item_amount, report.getAmount());
        row.show(R.id.item_subtitle, "Charge: " + report.getCharge());
        row.show(R.id.item_time, report.getCreated());
        row.show(R.id.item_detail, report.getNote());
        row.show(R.id.item_status, statusText(status)).setTextColor(ContextCompat.getColor(context,
                status == 0 ? R.color.yellow : status == 4 ? R.color.green : R.color.red));
    }
}
