package app.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import fendaRia.v4.nbcash.R;

/**
 * GridView adapter of ReportMenu's report tiles: each ReportItem's label in the layout's
 * report_name.
 */
public class ReportAdapter extends ArrayAdapter<ReportItem> {

    public ReportAdapter(Activity activity, int layout, ArrayList<ReportItem> items) {
        super(activity, layout, R.id.report_name, items);
    }
}
