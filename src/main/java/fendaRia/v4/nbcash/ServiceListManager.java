/*
 * Loads the stored service list into parallel arrays, shows it as a horizontal list, and turns a
 * tap on an entry into the launch of a request screen. The constructor does all of this in one
 * pass. It reads every cursor row into seven lists and copies them into arrays. It then builds the
 * adapter items from those arrays and attaches a tap handler that reads the same arrays by list
 * position. On a tap, the handler checks the stored connectivity flag and the row's status. It
 * then picks the target screen from the category, and for some categories also from the country or
 * provider type, and passes the user key and the service fields as extras.
 */
package fendaRia.v4.nbcash;

import app.adapter.DatabaseHelper;
import app.adapter.NetworkChecker;
import app.adapter.ServiceAdapter;
import app.adapter.ServiceItem;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ServiceListManager {

    public Activity activity;
    private final String userKey;
    /**
     * Connectivity is sampled once in the constructor, and later taps read this stored value
     * instead of checking again.
     */
    private Boolean connected = false;

    private final RecyclerView recyclerView;
    private final ServiceAdapter adapter;
    /**
     * These are parallel arrays: index i in each one describes the same cursor row, and the tap
     * handler uses the list position as that index. All of them stay null when the query returns
     * no rows.
     */
    private String[] serviceNames;
    private String[] serviceDetails;
    private Integer[] serviceIds;
    private Integer[] statuses;
    private Integer[] countryIds;
    private Integer[] categoryIds;
    private Integer[] providerTypes;
    /**
     * Raw lists that each collect one column while the cursor is walked; they exist only to size
     * and fill the arrays above.
     */
    private final List serviceNameList = new ArrayList<>();
    private final List serviceDetailList = new ArrayList<>();
    private final List serviceIdList = new ArrayList<>();
    private final List statusList = new ArrayList<>();
    private final List countryIdList = new ArrayList<>();
    private final List categoryIdList = new ArrayList<>();
    private final List providerTypeList = new ArrayList<>();
    private final DatabaseHelper database;
    private final NetworkChecker networkChecker;

    public ServiceListManager(Activity hostActivity, String key) {
        activity = hostActivity;
        userKey = key;
        database = new DatabaseHelper(activity);
        networkChecker = new NetworkChecker(activity);
        connected = networkChecker.isConnected();
        // Column mapping used below: 0 name, 1 id, 2 status, 3 country, 4 category, 5 provider
        // type, 6 detail.
        Cursor res = database.getServices();
        // With no rows the arrays are left null and only a toast is shown; buildItems then returns
        // an empty list.
        if (res.getCount() > 0) {
            while (res.moveToNext()) {
                String sName = res.getString(0);
                String sDetail = res.getString(6);
                int sId = res.getInt(1);
                int status = res.getInt(2);
                int countryId = res.getInt(3);
                int categoryId = res.getInt(4);
                int providerType = res.getInt(5);
                serviceNameList.add(sName);
                serviceDetailList.add(sDetail);
                serviceIdList.add(sId);
                statusList.add(status);
                countryIdList.add(countryId);
                categoryIdList.add(categoryId);
                providerTypeList.add(providerType);
            }
            //List ----> String[]
            serviceNames = (String[]) serviceNameList.toArray(new String[serviceNameList.size()]);
            serviceDetails = (String[]) serviceDetailList.toArray(new String[serviceDetailList.size()]);
            //List ----> Integer[]
            serviceIds = (Integer[]) serviceIdList.toArray(new Integer[serviceIdList.size()]);
            statuses = (Integer[]) statusList.toArray(new Integer[statusList.size()]);
            countryIds = (Integer[]) countryIdList.toArray(new Integer[countryIdList.size()]);
            categoryIds = (Integer[]) categoryIdList.toArray(new Integer[categoryIdList.size()]);
            providerTypes = (Integer[]) providerTypeList.toArray(new Integer[providerTypeList.size()]);
        } else {
            Toast.makeText(activity, "Service Not Available.", Toast.LENGTH_SHORT).show();
        }
        // The cursor is closed in both branches, after every value has been copied out of it.
        res.close();
        recyclerView = (RecyclerView) activity.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // Horizontal and not reversed, so items run left to right in cursor order.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // The adapter receives items in the same order as the arrays, which is what lets a tap
        // position double as an array index.
        adapter = new ServiceAdapter(activity, buildItems());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // The handler acts only when the stored connectivity flag is true and the row's status is
        // above zero; a status of 0 or below shows a disabled toast instead.
        recyclerView.addOnItemTouchListener(new RecyclerTapListener(activity, new RecyclerTapListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                if (connected) {
                    if (statuses[position] > 0) {
                        String sName = serviceNames[position];
                        int sId = serviceIds[position];
                        int catId = categoryIds[position];
                        int countryId = countryIds[position];
                        int provType = providerTypes[position];
                        // Category selects the screen: 1 SMS, 2 card, 5 by country, 3 and 6 the
                        // same MBank screen, 8 and 9 by provider type, and any other category does
                        // nothing on tap. Every branch passes the user key, service id and name,
                        // category id, and the country id converted to a String.
                        if (catId == 1) {
                            Intent intent = new Intent(activity, ac_N_Req_SMS.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", sId);
                            intent.putExtra("KEY_serviceName", sName);
                            intent.putExtra("KEY_countryId", String.valueOf(countryId));
                            intent.putExtra("KEY_catId", catId);
                            activity.startActivity(intent);
                        } else if (catId == 2) {
                            Intent intent = new Intent(activity, ac_N_Req_Card_1.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", sId);
                            intent.putExtra("KEY_serviceName", sName);
                            intent.putExtra("KEY_countryId", String.valueOf(countryId));
                            intent.putExtra("KEY_catId", catId);
                            activity.startActivity(intent);
                        } else if (catId == 5) {
                            Intent intent;
                            // -1 opens RCG_1, any positive id opens RCG_2, and 0 or any other
                            // negative opens MBank_0.
                            if (countryId == -1) {
                                intent = new Intent(activity, ac_N_Req_RCG_1.class);
                            } else if (countryId > 0) {
                                intent = new Intent(activity, ac_N_Req_RCG_2.class);
                            } else {
                                intent = new Intent(activity, ac_N_Req_MBank_0.class);
                                // Every branch that opens the MBank screen also passes empty
                                // number and amount extras.
                                intent.putExtra("KEY_number", "");
                                intent.putExtra("KEY_amount", "");
                            }
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", sId);
                            intent.putExtra("KEY_serviceName", sName);
                            intent.putExtra("KEY_countryId", String.valueOf(countryId));
                            intent.putExtra("KEY_catId", catId);
                            activity.startActivity(intent);
                        } else if (catId == 6) {
                            Intent intent = new Intent(activity, ac_N_Req_MBank_0.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", sId);
                            intent.putExtra("KEY_serviceName", sName);
                            intent.putExtra("KEY_countryId", String.valueOf(countryId));
                            intent.putExtra("KEY_catId", catId);
                            intent.putExtra("KEY_number", "");
                            intent.putExtra("KEY_amount", "");
                            activity.startActivity(intent);
                        } else if (catId == 3) {
                            Intent intent = new Intent(activity, ac_N_Req_MBank_0.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", sId);
                            intent.putExtra("KEY_serviceName", sName);
                            intent.putExtra("KEY_countryId", String.valueOf(countryId));
                            intent.putExtra("KEY_catId", catId);
                            intent.putExtra("KEY_number", "");
                            intent.putExtra("KEY_amount", "");
                            activity.startActivity(intent);
                        } else if (catId == 8) {//BLP.
                            Intent intent;
                            // Provider type 1 opens the first BLP screen with the literal "no" as
                            // provider id and name; any other value, including 0, opens the second
                            // one.
                            if (provType == 1) {
                                intent = new Intent(activity, ac_N_Req_BLP_0.class);
                                intent.putExtra("KEY_providerId", "no");
                                intent.putExtra("KEY_providerName", "no");
                            } else {
                                intent = new Intent(activity, ac_N_Req_BLP_1.class);
                            }
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", sId);
                            intent.putExtra("KEY_serviceName", sName);
                            intent.putExtra("KEY_countryId", String.valueOf(countryId));
                            intent.putExtra("KEY_catId", catId);
                            activity.startActivity(intent);
                        } else if (catId == 9) {//TKT.
                            Intent intent;
                            // This is the same split as the BLP branch: type 1 goes to TKT_0 with
                            // "no" provider extras, and anything else goes to TKT_1.
                            if (provType == 1) {
                                intent = new Intent(activity, ac_N_Req_TKT_0.class);
                                intent.putExtra("KEY_providerId", "no");
                                intent.putExtra("KEY_providerName", "no");
                            } else {
                                intent = new Intent(activity, ac_N_Req_TKT_1.class);
                            }
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", sId);
                            intent.putExtra("KEY_serviceName", sName);
                            intent.putExtra("KEY_countryId", String.valueOf(countryId));
                            intent.putExtra("KEY_catId", catId);
                            activity.startActivity(intent);
                        }
                    } else {
                        Toast.makeText(activity, serviceNames[position] + " is disabled.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    /**
     * Builds one adapter item per array index from name, id, category and detail; status, country
     * and provider type stay only in the arrays, for the tap handler.
     */
    private ArrayList buildItems() {
        ArrayList items = new ArrayList<>();
        // nothing was loaded from the database
        if (serviceIds == null) {
            return items;
        }
        for (int i = 0; i < serviceIds.length; i++) {
            // intValue unboxes entries that were filled from primitive getInt results, so none of
            // them is null.
            items.add(new ServiceItem(serviceNames[i], serviceIds[i].intValue(), categoryIds[i].intValue(), serviceDetails[i]));
        }
        return items;
    }
}
