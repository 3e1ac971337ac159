package app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import fendaRia.v4.nbcash.R;
import util.StringUtils;

/**
 * Service tiles: the downloaded logo named by the slug when it exists, otherwise the first three
 * letters of the name drawn as a bitmap, and the name below.
 */
public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ServiceViewHolder> {

    private final ArrayList<ServiceItem> items;
    private final String iconDir;

    public ServiceAdapter(Context context, ArrayList<ServiceItem> items) {
        this.items = items;
        // The same folder EPinActivity looks in for service logos.
        String brand = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("KEY_brand", null);
        this.iconDir = Environment.getExternalStoragePublicDirectory("Download") + "/" + brand;
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_item, parent, false);
        return new ServiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder holder, int position) {
        ServiceItem item = items.get(position);
        holder.labelView.setText(item.getName());
        File icon = new File(iconDir, item.getSlug());
        if (icon.isFile()) {
            holder.logoView.setImageBitmap(BitmapFactory.decodeFile(icon.getPath()));
        } else {
            String letters = item.getName().toUpperCase().replaceAll(" ", "");
            holder.logoView.setImageBitmap(StringUtils.textToBitmap(letters.substring(0, Math.min(3, letters.length())), 24.0f));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ServiceViewHolder extends RecyclerView.ViewHolder {

        public ImageView logoView;
        public TextView labelView;

        public ServiceViewHolder(View view) {
            super(view);
            logoView = view.findViewById(R.id.service_logo);
            labelView = view.findViewById(R.id.service_label);
        }
    }
}
