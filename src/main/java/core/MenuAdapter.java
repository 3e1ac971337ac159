package core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import fendaRia.v4.nbcash.R;

/**
 * Fills the dashboard's menu GridView: one cell of the given layout per entry, its name in
 * menu_name.
 */
public class MenuAdapter extends ArrayAdapter<MenuEntry> {

    private final int layoutResourceId;

    public MenuAdapter(Context context, int layoutResourceId, ArrayList<MenuEntry> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            cell = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        TextView nameView = cell.findViewById(R.id.menu_name);
        nameView.setText(getItem(position).getName());
        return cell;
    }
}
