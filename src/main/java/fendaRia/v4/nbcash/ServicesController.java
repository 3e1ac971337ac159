package fendaRia.v4.nbcash;

import app.adapter.DatabaseHelper;
import app.adapter.ServiceAdapter;
import app.adapter.ServiceItem;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Fills the login screen's eCard tab with the services stored at the last login. A tap opens the
 * eCard request for that service.
 */
public class ServicesController {

    private final ArrayList<ServiceItem> services = new ArrayList<>();

    public ServicesController(final Activity activity) {
        // Columns: 0 name, 1 id, 4 category, 6 slug.
        Cursor cursor = new DatabaseHelper(activity).getServices();
        while (cursor.moveToNext()) {
            services.add(new ServiceItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(4), cursor.getString(6)));
        }

        RecyclerView list = activity.findViewById(R.id.ecard_list);
        list.setLayoutManager(new GridLayoutManager(activity, 3));
        list.setAdapter(new ServiceAdapter(activity, services));
        list.addOnItemTouchListener(new RecyclerTapListener(activity, new RecyclerTapListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ServiceItem service = services.get(position);
                Intent intent = new Intent(activity, EPinActivity.class);
                intent.putExtra("strServiceId", String.valueOf(service.getId()));
                intent.putExtra("strServiceName", service.getName());
                activity.startActivity(intent);
            }
        }));
    }
}
