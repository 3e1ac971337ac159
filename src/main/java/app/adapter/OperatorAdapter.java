package app.adapter;

import android.content.Context;

import java.util.ArrayList;

import fendaRia.v4.nbcash.R;

/**
 * Grid of OperatorItem cells (row_grid_cell): the name under a letters logo. Taps are handled by the
 * screen.
 */
public class OperatorAdapter extends RowAdapter {

    public OperatorAdapter(Context context, ArrayList items) {
        super(context, items, R.layout.row_grid_cell, null);
    }

    @Override
    protected void bind(RowHolder row, Object item) {
        String name = ((OperatorItem) item).getName();
        row.show(R.id.cell_name, name);
        row.showLetters(R.id.cell_logo, name);
    }
}
