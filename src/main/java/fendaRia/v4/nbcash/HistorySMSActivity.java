/*
 * Shows a user's SMS history as a paged, scrollable list on the first of two tabs. Settings come
 * from shared preferences. Each load sends an AES-encrypted, hex-encoded request with a row limit
 * to baseUrl + "/history" through Volley, then decrypts the JSON reply into HistoryItem rows. The
 * first load, pull-to-refresh and scroll-to-load-more all go through loadHistory and share the
 * pageNumber, pageLimit and refresh fields. The response handler reads those fields to decide
 * whether to show the dialog, remove a trailing null progress row, or clear the list before adding
 * rows. sharedPref must run before the toolbar setup and any load, because both use the values it
 * reads.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.DatabaseHelper;
import adapter.HistoryAdapter;
import adapter.HistoryItem;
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

public class HistorySMSActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private Toolbar toolbar;
    private TabHost host;
    private String brand, userName, deviceId, baseUrl, requestData;
    /**
     * lock only picks the toolbar icon; userLevel is sent with every history request as
     * KEY_USERLEVEL.
     */
    private int lock, userLevel;
    /**
     * Static, so every instance shares one value, and each onCreate overwrites it from the
     * launching intent.
     */
    public static String userKey;
    private ProgressDialog progressDialog;
    /**
     * Set once in onCreate; later refreshes and scroll loads reuse this value and do not check the
     * network again.
     */
    private Boolean connected = false;
    private NetworkChecker networkChecker;
    /**
     * pageLimit is sent as KEY_LIMIT. pageNumber is 1 for the first load and goes up by one per
     * scroll load; many branches treat pageNumber < 2 as "first screen".
     */
    private int pageLimit = 20, pageNumber = 0;
    /**
     * True from a pull-to-refresh until the next scroll load. While true, a response clears the
     * list before adding rows and no blocking dialog is shown.
     */
    private Boolean refresh = false;
    // Fields of the loaded history entries
    private String [] senders, senderIds, senderNames, ids, receivers, messages, costs, balances, sendTimes, times, ips, services;
    private int [] statuses, serviceIds;

    private DatabaseHelper database;

    // History list
    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    /**
     * Raw list shared with HistoryAdapter. It holds HistoryItem rows, plus a trailing null while a
     * scroll load is pending, which the handlers look for and remove.
     */
    private ArrayList items;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Used only to delay scroll loads by 2000 ms.
     */
    protected Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_sms);

        // Database reference
        database = new DatabaseHelper(this);

        // Initialize Handler
        handler = new Handler();

        // Initialize Arraylist
        items = new ArrayList<>();

        // Starting at 1 makes the first loadHistory show the progress dialog and skip the
        // progress-row removal, which only applies when pageNumber > 1.
        pageNumber = 1;

        // Presets
        setupTab();
        // Fills brand, userName, userLevel, deviceId, baseUrl and lock, which the toolbar and
        // loadHistory read below.
        sharedPref();

        // User key passed by the calling screen
        Intent intent = getIntent();
        // May be null if the caller gave no extra; it is sent as KEY_USERKEY and passed on to
        // ReportMenu and the back navigation.
        userKey =  intent.getStringExtra("KEY_userKey");

        // Toolbar UI configuration
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageView = toolbar.findViewById(R.id.image_lock);

        // Only the value 1 shows the locked icon; 0, the preference default, or any other value
        // shows the unlocked one.
        if (lock == 1){
            imageView.setImageResource(R.drawable.lock2);
        }else {
            imageView.setImageResource(R.drawable.unlock);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);

        // Go back
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HistorySMSActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // NEW_TASK with CLEAR_TASK drops this activity and the rest of the back stack, so
                // SecondActivity becomes the only screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // Dialog Progress UI configuration
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        // Check internet connection
        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isConnected();

        // Reports
        new ReportMenu(HistorySMSActivity.this, userKey);

        // This section is for Pulling History
        // UI RecyclerView
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        adapter = new HistoryAdapter(this, items, recyclerView);
        recyclerView.setAdapter(adapter);
        // Swipe refresh layout
        refreshLayout = findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(this);

        // Load initial part of the history
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the RecyclerView, so this runs after the view is attached. pageNumber
                // is 1 and refresh is false here, so this load shows the blocking dialog.
                if (connected){
                    loadHistory();
                }else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Load more when scroll
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The null entry stands for a progress row. The response handler and the error
                // listener remove it, looking for a null at the end of the list.
                items.add(null);
                adapter.notifyItemInserted(items.size() - 1);
                //Load more data for recyclerView
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Example: the first scroll moves pageNumber from 1 to 2 and pageLimit
                        // from 20 to 40.
                        pageNumber = pageNumber + 1;
                        // Each scroll load raises the limit by 20: 20 at first, then 40 on page 2
                        // and 60 on page 3; the backend answers with the 20 rows that end at it.
                        pageLimit = pageLimit + 20;
                        // Clearing refresh here makes the response append to the list instead of
                        // clearing it.
                        refresh = false;
                        if (connected){
                            loadHistory();
                        }else {
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Resets only the limit. pageNumber keeps its last value, so after any scroll load the
        // response still takes the pageNumber > 1 branches.
        pageLimit = 20;
        refresh = true;
        refreshLayout.setRefreshing(true);
        if (connected){
            loadHistory();
        }else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.",Toast.LENGTH_SHORT).show();
        }
        // loadHistory only queues the request, so the spinner is turned off right after sending,
        // not when the reply arrives.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Builds the request from the current pageLimit, pageNumber and refresh fields, and sends it
     * on a fresh Volley queue. Results arrive later on the main thread in handleResponse or
     * onErrorResponse; the method itself returns at once.
     */
    private void loadHistory(){
        // Cipher
        Map<String, String> map = new HashMap<>();
        map.put("KEY_USERNAME", userName);
        map.put("KEY_USERLEVEL", String.valueOf(userLevel));
        map.put("KEY_LIMIT", String.valueOf(pageLimit));
        map.put("KEY_CAT", "1");
        // Encrypted request data
        try {
            AesCipher aes = new AesCipher();
            // The plaintext is HashMap.toString() output, of the form {KEY_LIMIT=20, ...}, not
            // JSON, and its key order is not fixed.
            requestData = AesCipher.toHex(aes.encrypt(map.toString()));
        } catch (Exception e) {
            // On failure requestData keeps its previous value, null on the first call, and the
            // request below is still sent.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        // String Request initialized
        if (pageNumber < 2 && !refresh){
            // Progress Dialog
            progressDialog.show();
        }
        // The listener is raw-typed, so the reply arrives as Object and is cast to String.
        StringRequest request = new StringRequest(Request.Method.POST, baseUrl + "/history", new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            private void handleResponse(String response) {
                // The dialog is shown only for the first, non-refresh load, but it is dismissed
                // whenever pageNumber < 2, which includes a refresh before any scroll.
                if (pageNumber < 2){
                    progressDialog.dismiss();
                }
                try {
                    AesCipher aesCipher = new AesCipher();
                    String jsonHistoryData = new String(aesCipher.decrypt(response));
                    JSONObject jsonObject = new JSONObject(jsonHistoryData);
                    // success decides the path: 1 means rows may follow (see data), 0 means
                    // nothing to show, and 2, 3 or any other value sends the user to FakeActivity.
                    int status = jsonObject.getInt("success");
                    if (status == 1) { // Status is true or 1
                        int dataCheck = jsonObject.getInt("data");
                        if (dataCheck == 1){
                            // Data does exist
                            // Retrieve JsonArray
                            JSONArray jsonArray = jsonObject.getJSONArray("history");
                            // Embed data into respective arrays
                            senders = new String[jsonArray.length()];
                            // All the arrays are reallocated for each reply and hold only this
                            // reply's rows; the running list lives in items.
                            senderNames = new String[jsonArray.length()];
                            senderIds = new String[jsonArray.length()];
                            ids = new String[jsonArray.length()];
                            receivers = new String[jsonArray.length()];
                            messages = new String[jsonArray.length()];
                            costs = new String[jsonArray.length()];
                            balances = new String[jsonArray.length()];
                            sendTimes = new String[jsonArray.length()];
                            times = new String[jsonArray.length()];
                            ips = new String[jsonArray.length()];
                            statuses = new int[jsonArray.length()];
                            services = new String[jsonArray.length()];
                            serviceIds = new int[jsonArray.length()];
                            // Drops the trailing null progress row added by onLoadMore before new
                            // rows are appended.
                            if (pageNumber > 1){
                                // Remove progress item
                                items.remove(items.size() - 1);
                                adapter.notifyItemRemoved(items.size());
                            }
                            // A refresh replaces the list: with limit 20, it ends up holding only
                            // the rows from this reply.
                            if (refresh){
                                if (items.size() > 0){
                                    items.clear();
                                }
                            }
                            for (int i=0; i< jsonArray.length(); i++){
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                senders[i] = jsonObject1.getString("sender");
                                senderNames[i] = jsonObject1.getString("sender_name");
                                senderIds[i] = jsonObject1.getString("sender_id");
                                ids[i] = jsonObject1.getString("id");
                                receivers[i] = jsonObject1.getString("receiver");
                                messages[i] = jsonObject1.getString("sms");
                                statuses[i] = jsonObject1.getInt("status");
                                sendTimes[i] = jsonObject1.getString("send_time");
                                costs[i] = jsonObject1.getString("mycost");
                                balances[i] = jsonObject1.getString("bal");
                                times[i] = jsonObject1.getString("time");
                                ips[i] = jsonObject1.getString("ip");
                                services[i] = jsonObject1.getString("service");
                                serviceIds[i] = jsonObject1.getInt("service_id");
                                // Fill arrayList
                                items.add(new HistoryItem(senders[i], senderNames[i], receivers[i], senderIds[i], messages[i],
                                        costs[i], times[i], sendTimes[i], ips[i], statuses[i], services[i], serviceIds[i]));
                                if (pageNumber > 1){
                                    adapter.notifyItemInserted(items.size());
                                }
                            }
                            // A full rebind follows the per-row insert notices, so the view
                            // matches items even if those notices were off.
                            adapter.notifyDataSetChanged();
                            if (pageNumber > 1){
                                // Lets the adapter fire onLoadMore again; without it, further
                                // scrolling would request nothing.
                                adapter.setLoaded();
                            }
                        }else if (dataCheck == 0){ // No data available
                            // Remove progress item
                            if (items.size() > 0 && items.get(items.size() - 1) == null){
                                items.remove(items.size() - 1);
                            }
                            // With no rows, the pending progress row is removed so the list ends
                            // at the last real entry.
                            adapter.notifyItemRemoved(items.size());
                        }
                    }else if (status == 0){ // Success equals 0
                        // Same cleanup as "no data": only a trailing null is removed, and real
                        // rows stay.
                        if (items.size() > 0 && items.get(items.size() - 1) == null){
                            items.remove(items.size() - 1);
                        }
                        adapter.notifyItemRemoved(items.size());
                    } else if (status == 2){
                        // Time out
                        Toast.makeText(getApplicationContext(), " Time Out. ",Toast.LENGTH_SHORT).show();
                        // CLEAR_TASK empties the back stack, so the user cannot return here with
                        // Back.
                        Intent intent = new Intent(HistorySMSActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if (status == 3){
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistorySMSActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else {
                        // time out
                        Toast.makeText(getApplicationContext(), " Time Out. ",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistorySMSActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // A decryption, JSON parse or missing-key failure lands here; the dialog is
                    // closed for first-screen loads and the error text is shown as a toast.
                    if (pageNumber < 2) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pageNumber < 2){
                    progressDialog.dismiss();
                }
                // A failed scroll load removes its progress item and lets the next scroll ask for
                // the same rows again.
                if (items.size() > 0 && items.get(items.size() - 1) == null){
                    items.remove(items.size() - 1);
                    adapter.notifyItemRemoved(items.size());
                    adapter.setLoaded();
                    // Example: a failed load at limit 40 drops it back to 20, so the next scroll
                    // raises it to 40 again.
                    pageLimit = pageLimit - 20;
                }
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map getParams() {
                // Sent as a form body: the plain user key and device id, plus the hex-encoded
                // encrypted payload built above.
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", requestData);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Each call makes its own queue, so it is stopped after its single request finishes, and
        // its worker threads do not stay around.
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        // Gives a 120,000 ms (100 × 1200) initial timeout and one retry; with Volley's backoff of
        // 1.0, the retry waits 240,000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(100 * 1200, 1,1.0f));
        requestQueue.add(request);
    }

    private void sharedPref(){
        // Get Shared preference
        SharedPreferences sharedPref = getSharedPreferences("MyPref",MODE_PRIVATE);
        // Missing keys give null strings and 0 ints, so a fresh install sends null user and device
        // values and builds the URL as "null/history".
        brand = sharedPref.getString("KEY_brand", null);
        userName = sharedPref.getString("KEY_userName", null);
        userLevel = sharedPref.getInt("KEY_type", 0);
        deviceId = sharedPref.getString("KEY_deviceId", null);
        baseUrl = sharedPref.getString("KEY_url", null);
        lock = sharedPref.getInt("KEY_lock", 0);
    }

    private void setupTab(){
        host = findViewById(R.id.tabHost);
        // setup() must come before addTab when the TabHost is found by id, or adding tabs fails at
        // runtime.
        host.setup();
        // Tab one
        TabHost.TabSpec spec = host.newTabSpec("SMS History");
        spec.setContent(R.id.tab1);
        spec.setIndicator("SMS History");
        host.addTab(spec);
        // Tab two
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);
    }
}
