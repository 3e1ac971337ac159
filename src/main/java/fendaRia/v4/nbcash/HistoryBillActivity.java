/*
 * Shows a paged, pull-to-refresh list of bill payment history rows fetched from an encrypted POST
 * endpoint, beside a reports tab. onCreate reads user, device and server settings from shared
 * preferences and the launching intent, builds the list, then runs loadHistory once after layout.
 * loadHistory encrypts the user name, level, row limit and category into hex text, posts it to url
 * + "/history", decrypts the reply and appends parsed BillHistoryItem rows to the shared items
 * list. The adapter's load-more callback and onRefresh both change pageLimit, pageNumber and
 * refreshing before calling loadHistory. The reply handler reads those fields to decide about the
 * progress dialog, the loading footer and clearing the list.
 */
package fendaRia.v4.nbcash;

import app.adapter.OnLoadMoreListener;
import app.adapter.AesCipher;
import app.adapter.ReportMenu;
import app.adapter.BillHistoryItem;
import app.adapter.BillHistoryAdapter;
import app.adapter.DatabaseHelper;
import app.adapter.NetworkChecker;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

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

public class HistoryBillActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Row count asked of the backend. It starts at 20, grows by 20 per load-more, drops back by 20
     * when that load fails, and is reset to 20 by a pull-to-refresh. Example: two load-mores give
     * 60, and a failed third one returns it to 60.
     */
    private int pageLimit = 20;
    /**
     * Parallel arrays indexed by position in the latest reply. Each is reallocated for every
     * successful reply, so they hold only the last batch while items keeps every row.
     */
    private String[] billIds;
    private String[] senders;
    private String[] senderNames;
    private String[] receivers;
    private String[] acTitles;
    private String[] amounts;
    private String[] acAreas;
    private String[] optNames;
    private String[] myCosts;
    private String[] balances;
    private String[] refIds;
    private String[] refNumbers;
    private String[] lastUpdates;
    private String[] times;
    private String[] ips;
    private String[] services;
    private int[] statuses;
    private int[] serviceIds;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    NetworkChecker connectivityChecker;
    /**
     * Set once in onCreate and never re-read, so every later load tests the connectivity seen at
     * start-up.
     */
    Boolean hasInternet = false;

    private RecyclerView historyList;
    private BillHistoryAdapter adapter;
    /**
     * Raw list shared with the adapter. It holds BillHistoryItem rows, plus a null entry as the
     * loading footer while a load-more is pending.
     */
    private ArrayList items;
    protected Handler handler;
    /**
     * 1 for the first screen, raised by each load-more and not reset by onRefresh. Values below 2
     * show and dismiss the progress dialog; values above 1 trigger footer removal and per-row
     * insert notices.
     */
    private int pageNumber = 0;
    private SwipeRefreshLayout swipeRefresh;
    private String url;
    private String userName;
    private int userLevel;
    private int lock;
    private String deviceId;
    private String brand;
    /**
     * True from a pull-to-refresh until the next load-more. While true, a reply replaces the list
     * instead of appending, and the progress dialog is skipped.
     */
    private Boolean refreshing = false;
    private DatabaseHelper dbHelper;
    /**
     * Static, so it is shared by every instance of this activity. It is set from the launching
     * intent, sent with each request and passed on by the back navigation.
     */
    public static String userKey;
    /**
     * Hex text built by loadHistory before queuing and read later, when Volley calls getParams.
     */
    private String requestData;

    /**
     * Builds the encrypted request, queues it and handles the reply asynchronously. The callbacks
     * run on the main thread and read pageNumber, refreshing and items as they are when the reply
     * arrives, not as they were when the request was sent.
     */
    private void loadHistory() {
        Map<String, String> map = new HashMap<>();
        map.put("KEY_USERNAME",userName);
        map.put("KEY_USERLEVEL",String.valueOf(userLevel));
        // No offset is sent. Instead each load-more raises the limit by 20 (20, 40, 60), and the
        // backend answers with the 20 rows that end at that limit.
        map.put("KEY_LIMIT",String.valueOf(pageLimit));
        map.put("KEY_CAT","8");
        try {
            // What gets encrypted is the map's toString form, such as {KEY_LIMIT=20, ...}, and
            // HashMap fixes no key order. On an encryption error only a toast is shown, and the
            // request is still queued.
            AesCipher aesCipher = new AesCipher();
            byte[] encryptedHistoryData = aesCipher.encrypt(map.toString());
            requestData = AesCipher.toHex(encryptedHistoryData);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        // The dialog serves only the first page; load-more uses the footer row instead, and
        // refresh uses the swipe indicator.
        if (pageNumber < 2 && refreshing == false) {
            progressDialog.show();
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url + "/history",
                (Response.Listener<String>) response -> {
                    // Uses the same pageNumber test as the show call, so a dialog opened for the
                    // first page is closed before parsing starts.
                    if (pageNumber < 2) {
                        progressDialog.dismiss();
                    }
                    try {
                        AesCipher aesCipher = new AesCipher();
                        // The reply string goes to decrypt, and the bytes become text in the
                        // platform charset before JSON parsing. A decrypt error, parse error or
                        // missing key falls to the catch below.
                        String dstr = new String(aesCipher.decrypt(response));
                        System.out.println("decryptedTariffValue===>>> " +dstr.length());
                        JSONObject jsonObject = new JSONObject(dstr);
                        // success picks the outcome. 1 is a valid answer and 0 means nothing to
                        // add. 2, 3 and any other value end the session by opening FakeActivity on
                        // a cleared task.
                        int success = jsonObject.getInt("success");
                        if (success == 1) {
                            // Under success 1, data 1 carries a history array and data 0 means no
                            // rows. Any other data value is ignored.
                            int data = jsonObject.getInt("data");
                            if (data == 1) {
                                JSONArray array = jsonObject.getJSONArray("history");
                                billIds = new String[array.length()];
                                senders = new String[array.length()];
                                senderNames = new String[array.length()];
                                receivers = new String[array.length()];
                                acTitles = new String[array.length()];
                                amounts = new String[array.length()];
                                acAreas = new String[array.length()];
                                optNames = new String[array.length()];
                                myCosts = new String[array.length()];
                                balances = new String[array.length()];
                                refIds = new String[array.length()];
                                refNumbers = new String[array.length()];
                                lastUpdates = new String[array.length()];
                                times = new String[array.length()];
                                ips = new String[array.length()];
                                statuses = new int[array.length()];
                                services = new String[array.length()];
                                serviceIds = new int[array.length()];
                                // Drop the loading footer added by the load-more listener
                                if (pageNumber > 1) {
                                    items.remove(items.size() - 1);
                                    adapter.notifyItemRemoved(items.size());
                                }
                                // Clearing here, after the footer removal and before the loop,
                                // makes a refresh replace every shown row with the rows just
                                // returned.
                                if (refreshing) {
                                    items.clear();
                                }
                                // Each JSON row must hold every key read here, because getString
                                // and getInt throw on a missing key. The exception stops the loop
                                // via the catch below, and rows already added stay in items.
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject historyitem = array.getJSONObject(i);
                                    billIds[i] = historyitem.getString("id");
                                    senders[i] = historyitem.getString("sender");
                                    senderNames[i] = historyitem.getString("sender_name");
                                    receivers[i] = historyitem.getString("receiver");
                                    acTitles[i] = historyitem.getString("ac_title");
                                    amounts[i] = historyitem.getString("amount");
                                    acAreas[i] = historyitem.getString("ac_area");
                                    optNames[i] = historyitem.getString("opt_name");
                                    myCosts[i] = historyitem.getString("mycost");
                                    balances[i] = historyitem.getString("bal");
                                    refIds[i] = historyitem.getString("ref_id");
                                    refNumbers[i] = historyitem.getString("ref_number");
                                    lastUpdates[i] = historyitem.getString("last_update");
                                    times[i] = historyitem.getString("time");
                                    ips[i] = historyitem.getString("ip");
                                    statuses[i] = historyitem.getInt("status");
                                    services[i] = historyitem.getString("service");
                                    serviceIds[i] = historyitem.getInt("service_id");
                                    items.add(new BillHistoryItem(billIds[i],senders[i],senderNames[i],optNames[i],amounts[i],myCosts[i],
                                            balances[i],refIds[i],times[i],receivers[i],acTitles[i],acAreas[i],refNumbers[i],lastUpdates[i],
                                            ips[i],statuses[i],services[i],serviceIds[i]));
                                    if (pageNumber > 1) {
                                        adapter.notifyItemInserted(items.size());
                                    }
                                }
                                // A full change notice after the per-row ones keeps the view in
                                // step with items in every case, including a refresh that cleared
                                // the list.
                                adapter.notifyDataSetChanged();
                                if (pageNumber > 1) {
                                    adapter.notifyLoadFinished();
                                }
                            } else if (data == 0) {
                                // "data" 0 means no rows to add. Only a trailing loading
                                // footer is removed; the rows shown stay.
                                if (items.size() > 0 && items.get(items.size()-1) == null) {
                                    items.remove(items.size()-1);
                                }
                                adapter.notifyItemRemoved(items.size());
                            }
                        } else if (success == 0) {
                            if (items.size() > 0 && items.get(items.size()-1) == null) {
                                items.remove(items.size()-1);
                            }
                            adapter.notifyItemRemoved(items.size());
                        } else if (success == 2) {
                            Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(HistoryBillActivity.this, FakeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (success == 3) {
                            Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(HistoryBillActivity.this, FakeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(HistoryBillActivity.this, FakeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        // Decrypt, parse and missing-key errors land here. The dialog is closed
                        // under the same pageNumber rule as on success.
                        if (pageNumber < 2) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (pageNumber < 2) {
                        progressDialog.dismiss();
                    }
                    // A failed load-more drops its footer and releases paging, so the next scroll
                    // asks for the same rows again.
                    if (items.size() > 0 && items.get(items.size()-1) == null) {
                        items.remove(items.size()-1);
                        adapter.notifyItemRemoved(items.size());
                        adapter.notifyLoadFinished();
                        // Undoes the +20 from onLoadMore so the limit matches the rows shown.
                        // Example: a failed first load-more raised it to 40, and it falls back to
                        // 20.
                        pageLimit = pageLimit - 20;
                    }
                    Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY",userKey);
                params.put("KEY_DEVICE",deviceId);
                params.put("KEY_DATA",requestData);
                return params;
            }
        };
        // Each call makes a new queue, and the finished listener stops it once its single request
        // completes, so its worker threads end with that request.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        // The first attempt may take 120000 ms, and the one retry gets 240000 ms because the
        // timeout grows by itself times 1.0. A silent server can therefore delay the error
        // callback by about six minutes.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_layout2);
        dbHelper = new DatabaseHelper(this);
        handler = new Handler();
        items = new ArrayList<>();
        pageNumber = 1;

        // One TabHost holds two tabs: the history list and the R.id.FinanceReports view.
        TabHost tabhost = findViewById(R.id.tabhost);
        tabhost.setup();
        TabHost.TabSpec tabSpec = tabhost.newTabSpec("BillPay History");
        tabSpec.setContent(R.id.tHistory);
        tabSpec.setIndicator("BillPay History");
        tabhost.addTab(tabSpec);

        TabHost.TabSpec tabSpec2 = tabhost.newTabSpec("Reports");
        tabSpec2.setContent(R.id.FinanceReports);
        tabSpec2.setIndicator("Reports");
        tabhost.addTab(tabSpec2);

        // Values saved under MyPref. Missing strings come back null and missing ints come back 0,
        // so url, userName or deviceId may be null here.
        SharedPreferences preferences = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        brand = preferences.getString("KEY_brand", null);
        userName = preferences.getString("KEY_userName", null);
        userLevel = preferences.getInt("KEY_type", 0);
        deviceId = preferences.getString("KEY_deviceId", null);
        url = preferences.getString("KEY_url",null);
        lock = preferences.getInt("KEY_lock", 0);
        Intent it = getIntent();
        userKey = it.getStringExtra("KEY_userKey");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView img = toolbar.findViewById(R.id.lockView);
        // A lock value of 1 shows the opened lock icon; 0 or any other value shows the closed one.
        if (lock == 1) {
            img.setImageResource(R.drawable.ic_lock_opened_light_24dp);
        } else {
            img.setImageResource(R.drawable.ic_lock_closed);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.go_back);
        // Up navigation starts SecondActivity on a fresh task and passes userKey on, since the
        // clear-task flags remove this activity.
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(HistoryBillActivity.this, SecondActivity.class);
                        intent.putExtra("KEY_userKey",userKey);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
        );
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        connectivityChecker = new NetworkChecker(getApplicationContext());
        hasInternet = connectivityChecker.isConnected();

        new ReportMenu(this,userKey);

        historyList = (RecyclerView) findViewById(R.id.rvResults);
        historyList.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        historyList.setLayoutManager(linearLayoutManager);
        // The adapter shares the same items list, so the changes made in loadHistory reach the
        // screen through the notify calls.
        adapter = new BillHistoryAdapter(this,items,historyList);
        historyList.setAdapter(adapter);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.refreshl);
        swipeRefresh.setOnRefreshListener(this);
        // Posting to the list defers the first load until the view is attached, after onCreate
        // returns.
        historyList.post(new Runnable() {
            @Override
            public void run() {
                if (hasInternet == true) {
                    loadHistory();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A null entry stands for the loading footer row
                items.add(null);
                adapter.notifyItemInserted(items.size() - 1);
                // The 2000 ms delay keeps the footer visible before the request goes out.
                // pageNumber and pageLimit rise only when the delayed run fires.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageNumber = pageNumber + 1;
                        pageLimit = pageLimit + 20;
                        // Clearing refreshing here makes this reply append rather than replace,
                        // even right after a pull-to-refresh.
                        refreshing = false;
                        if (hasInternet == true) {
                            loadHistory();
                        } else {
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                },2000);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Resetting to 20 asks again for the first 20 rows. pageNumber is left as it is, so the
        // dialog and footer checks keep their load-more values.
        pageLimit = 20;
        refreshing = true;
        swipeRefresh.setRefreshing(true);
        if (hasInternet == true) {
            loadHistory();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        // Volley is asynchronous, so this turns the spinner off right after queuing, before the
        // reply arrives, and the spinner only flashes.
        swipeRefresh.setRefreshing(false);
    }
}
