package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.BalanceCardItem;
import app.adapter.DatabaseHelper;
import app.adapter.BalanceCardHistoryAdapter;
import app.adapter.NetworkChecker;
import app.adapter.OnLoadMoreListener;
import app.adapter.ReportMenu;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists balance cards, with pull-to-refresh and a load-more row driven by the adapter.
 */
public class HistoryBalanceCardActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static, so it is shared by every instance; each onCreate overwrites it.
     */
    public static String userKey;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * limit starts at 20 and grows by 20 on each load-more. pageIndex is set to 1 in onCreate.
     */
    private int lock, limit = 20, userType, pageIndex = 0;
    private String url, userName, deviceId, brand, requestData;
    private String[] createBy, recipientPhone, amount, cost, serial, pin, createDate, usedDate, status;
    private Toolbar toolbar;
    private DatabaseHelper helper;
    private ProgressDialog progressDialog;
    private Boolean isOnline = false, refreshing = false;
    private NetworkChecker networkChecker;
    private RecyclerView recyclerView;
    private BalanceCardHistoryAdapter adapter;
    private ArrayList items;
    protected Handler handler;

    /**
     * Sends user name, level and limit inside one encrypted field. The decrypted reply fills or
     * trims the items list.
     */
    private void loadBalanceCards() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userType));
        params.put("KEY_LIMIT", String.valueOf(limit));
        try {
            AesCipher aesCipher = new AesCipher();
            // Map.toString gives a form such as {KEY_LIMIT=20, KEY_USERNAME=..., KEY_USERLEVEL=0},
            // with entry order set by HashMap.
            String plainText = params.toString();
            // The cipher bytes are hex-encoded. If encryption throws, requestData keeps its
            // previous value (null on the first call) and the request is still sent.
            this.requestData = AesCipher.toHex(aesCipher.encrypt(plainText));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        // The blocking dialog appears only for the first page outside a refresh. Refresh uses the
        // swipe indicator, and later pages use the trailing loading row.
        if (pageIndex < 2 && !refreshing) {
            progressDialog.show();
        }
        StringRequest request = new StringRequest(Request.Method.POST, url + "/balanceCards", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (pageIndex < 2) {
                    progressDialog.dismiss();
                }
                try {
                    AesCipher aesCipher = new AesCipher();
                    String decrypted = new String(aesCipher.decrypt(response));
                    JSONObject jsonObject = new JSONObject(decrypted);
                    int success = jsonObject.getInt("success");
                    if (success == 1) {
                        int data = jsonObject.getInt("data");
                        if (data == 1) {
                            JSONArray cardArray = jsonObject.getJSONArray("bCards");
                            // The arrays are sized to this reply only and are rebuilt on every
                            // response.
                            createBy = new String[cardArray.length()];
                            recipientPhone = new String[cardArray.length()];
                            amount = new String[cardArray.length()];
                            cost = new String[cardArray.length()];
                            serial = new String[cardArray.length()];
                            pin = new String[cardArray.length()];
                            createDate = new String[cardArray.length()];
                            usedDate = new String[cardArray.length()];
                            status = new String[cardArray.length()];

                            // For a later page, the null loading row added in onLoadMore is the
                            // last item and is removed before new rows are appended.
                            if (pageIndex > 1) {
                                //remove loading item
                                items.remove(items.size() - 1);
                                adapter.notifyItemRemoved(items.size());
                            }
                            // A refresh clears the list, so the reply replaces the old rows
                            // instead of adding to them.
                            if (refreshing) {
                                items.clear();
                            }

                            for (int i = 0; i < cardArray.length(); i++) {
                                JSONObject jo = cardArray.getJSONObject(i);
                                createBy[i] = jo.getString("create_by");
                                recipientPhone[i] = jo.getString("recipient_ph");
                                amount[i] = jo.getString("amount");
                                cost[i] = jo.getString("cost");
                                serial[i] = jo.getString("serial");
                                pin[i] = jo.getString("pin");
                                createDate[i] = jo.getString("createdate");
                                usedDate[i] = jo.getString("useddate");
                                status[i] = jo.getString("status");
                                items.add(new BalanceCardItem(createBy[i], recipientPhone[i], amount[i], cost[i], serial[i], pin[i], createDate[i], usedDate[i], status[i]));
                                // Per-row insert notices go out only for later pages. The full
                                // change notice below covers every case.
                                if (pageIndex > 1) {
                                    adapter.notifyItemInserted(items.size());
                                }

                            }
                            adapter.notifyDataSetChanged();
                            if (pageIndex > 1) {
                                // Called only after a later page has loaded.
                                adapter.setLoaded();
                            }

                        } else if (data == 0) {
                            // The size check keeps an empty list from throwing on remove.
                            if (items.size() > 0) {
                                items.remove(items.size() - 1);
                            }
                            adapter.notifyItemRemoved(items.size());
                        }
                    } else if (success == 0) {
                        if (items.size() > 0) {
                            items.remove(items.size() - 1);
                        }
                        adapter.notifyItemRemoved(items.size());


                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryBalanceCardActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryBalanceCardActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryBalanceCardActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }
                } catch (Exception e) {
                    if (pageIndex < 2) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Dismissing the progress dialog
                if (pageIndex < 2) {
                    progressDialog.dismiss();
                }

                //Showing toast
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("KEY_USERKEY", userKey);
                map.put("KEY_DEVICE", deviceId);
                // User name, level and limit travel only inside this hex field, not as separate
                // form fields.
                map.put("KEY_DATA", requestData);
                return map;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(HistoryBalanceCardActivity.this);
        // The first attempt waits 120000 ms and the one retry waits 240000 ms, since the backoff
        // multiplier of 1.0 adds the current timeout again.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        queue.add(request);

    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.history_bc);
        helper = new DatabaseHelper(this);

        // Created on the main thread, so delayed load-more work runs on the UI thread.
        handler = new Handler();
        // Initialize list view item
        items = new ArrayList<>();
        // Start at the first page
        pageIndex = 1;


        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec spec = tabHost.newTabSpec("Balance Card History");
        spec.setContent(R.id.rechargeTab);
        spec.setIndicator("Balance Card History");
        tabHost.addTab(spec);
        TabHost.TabSpec spec1 = tabHost.newTabSpec("Reports");
        spec1.setContent(R.id.reportsTab);
        spec1.setIndicator("Reports");
        tabHost.addTab(spec1);
        SharedPreferences prefs = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        brand = prefs.getString("KEY_brand", null);
        userName = prefs.getString("KEY_userName", null);
        userType = prefs.getInt("KEY_type", 0);
        deviceId = prefs.getString("KEY_deviceId", null);
        url = prefs.getString("KEY_url", null);
        lock = prefs.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        toolbar = (Toolbar) findViewById(R.id.tb);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView lockView = (ImageView) toolbar.findViewById(R.id.lockView);
        if (lock == 1) {
            lockView.setImageResource(R.drawable.ic_lock_open_black_24dp);
        } else {
            lockView.setImageResource(R.drawable.ic_lock_black_24dp);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_btn);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryBalanceCardActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        networkChecker = new NetworkChecker(getApplicationContext());
        isOnline = networkChecker.isConnected();
        ReportMenu rm = new ReportMenu(this, userKey);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        //use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        //specify an adapter
        adapter = new BalanceCardHistoryAdapter(this, items, recyclerView);
        recyclerView.setAdapter(adapter);

        // Pull to refresh
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(this);

        // Load data
        recyclerView.post(new Runnable() {
            public void run() {
                if (isOnline) {
                    loadBalanceCards();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load more data for recyclerview
                //Add null object and notify adapter
                items.add(null);
                adapter.notifyItemInserted(items.size() - 1);
                // After a 2000 ms delay, each load-more bumps both counters. For example, the
                // second one gives pageIndex 3 and limit 60.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        pageIndex++;
                        limit = limit + 20;
                        //Load more data
                        refreshing = false;
                        if (isOnline) {
                            loadBalanceCards();
                        } else {
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }
        });


    }

    @Override
    public void onRefresh() {
        // Get new data
        limit = 20;
        refreshing = true;
        swipeRefresh.setRefreshing(true);
        if (isOnline) {
            loadBalanceCards();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        // The request is asynchronous, so the spinner is hidden right after queuing, before any
        // reply arrives.
        swipeRefresh.setRefreshing(false);
    }

}
