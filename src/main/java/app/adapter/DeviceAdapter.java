package app.adapter;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import fendaRia.v4.nbcash.R;

/**
 * Rows of DeviceItem (row_device). A tap makes the device the default printer: its address as
 * "printer_id" and its name as "printer_name" in MyPref, where ac_N_Req_Card_3 looks them up.
 */
public class DeviceAdapter extends RowAdapter {

    public DeviceAdapter(Context context, ArrayList items) {
        super(context, items, R.layout.row_device, null);
    }

    @Override
    protected void bind(RowHolder row, Object item) {
        final DeviceItem device = (DeviceItem) item;
        row.show(R.id.item_title, device.getName());
        row.show(R.id.item_subtitle, device.getAddress());
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                        .putString("printer_id", device.getAddress())
                        .putString("printer_name", device.getName())
                        .apply();
            }
        });
    }
}
