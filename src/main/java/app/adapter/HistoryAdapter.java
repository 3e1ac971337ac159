package app.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import fendaRia.v4.nbcash.R;

/**
 * GridView adapter of ReportMenu's history tiles: each HistoryItem's label in the layout's
 * history_name.
 */
public class HistoryAdapter extends ArrayAdapter<HistoryItem> {

    public HistoryAdapter(Activity activity, int layout, ArrayList<HistoryItem> items) {
        super(activity, layout, R.id.history_name, items);
    }
}
