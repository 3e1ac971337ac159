package app.adapter;

import android.content.Context;

import java.util.ArrayList;

import fendaRia.v4.nbcash.R;

/**
 * Rows of DriveItem (row_drive). Taps are handled by the screen.
 */
public class DriveAdapter extends RowAdapter {

    public DriveAdapter(Context context, ArrayList items) {
        super(context, items, R.layout.row_drive, null);
    }

    @Override
    protected void bind(RowHolder row, Object item) {
        DriveItem drive = (DriveItem) item;
        row.show(R.id.item_amount, drive.getAmount());
        row.show(R.id.item_title, drive.getDescription());
        row.show(R.id.item_detail, "Price: " + drive.getPrice());
        row.show(R.id.item_subtitle, "Discount: " + drive.getDiscount());
        row.show(R.id.item_time, drive.getStartDate() + " – " + drive.getEndDate());
    }
}
