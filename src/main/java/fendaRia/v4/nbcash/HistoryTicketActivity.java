package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.DatabaseHelper;
import app.adapter.NetworkChecker;
import app.adapter.OnLoadMoreListener;
import app.adapter.ReportMenu;
import helper.TicketAdapter;
import helper.TicketItem;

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

/**
 * Shows the user's ticket history in a paged list. Each load-more raises both page and limit, and
 * pull-to-refresh replaces the list.
 */
public class HistoryTicketActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    NetworkChecker connectionHelper;
    // String Values
    private String userName, brand, deviceId, baseUrl, encryptedPayload;
    public static String userKey;
    private int userType, lockState;
    private Boolean isOnline = false;
    // Ticket History String Array
    private String[] tickets_id;
    private String[] senders;
    private String[] numbers;
    private String[] fly_from;
    private String[] fly_to;
    private String[] from_date;
    private String[] out_date;
    private String[] senderNames;
    private String[] optNames;
    private String[] notices;
    private String[] ticket_url;
    private int[] status;
    private String[] services;
    private int[] service_id;
    private String[] last_update;
    private String[] ips;
    private String[] time;

    // Recycler view object
    private RecyclerView recyclerView;

    // Adapter object
    private TicketAdapter adapter;

    // Database Helper
    private DatabaseHelper dbHelper;

    // List of tickets
    private ArrayList tickets;
    /**
     * page drives only local UI choices (progress dialog, placeholder removal); the server
     * receives limit alone. After two load-mores, page is 3 and limit is 60.
     */
    private int page = 0, limit = 20;
    protected Handler handler;
    private SwipeRefreshLayout swipeRefresh;
    private Boolean isRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_ticket);

        dbHelper = new DatabaseHelper(this);

        handler = new Handler();

        // Initializing the ticket list
        tickets = new ArrayList<>();
        // Starting at 1 makes the first load count as an initial load: the dialog is shown and the
        // placeholder removal for page > 1 is skipped.
        page = 1;

        //Tabs work
        // Get TabHost Id
        TabHost host = findViewById(R.id.tabHost);
        host.setup();

        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("Ticket History");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Ticket History");
        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);

        //Reading saved preferences
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = pref.getString("KEY_brand", null);
        userName = pref.getString("KEY_userName", null);
        userType = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId", null);
        baseUrl = pref.getString("KEY_url", null);
        lockState = pref.getInt("KEY_lock", 0);
        // Kept static and passed back when navigating to SecondActivity, so the key survives the
        // task being cleared.
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = findViewById(R.id.toolBar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView fabLock = toolbar.findViewById(R.id.fabLock);

        // A lockState of 1 shows the open-lock icon; any other value, including the default 0,
        // shows the closed one.
        if(lockState == 1){
            fabLock.setImageResource(R.drawable.ic_baseline_lock_open_24);
        }else{
            fabLock.setImageResource(R.drawable.ic_baseline_lock_24);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_before_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryTicketActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // Clearing the task means back navigation cannot return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        //Checking network connectivity
        connectionHelper = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once here, and every later load or refresh uses this same
        // snapshot.
        isOnline = connectionHelper.isConnected();

        ReportMenu menu = new ReportMenu(HistoryTicketActivity.this, userKey);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        // Defining Layout Manager
        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        adapter = new TicketAdapter(HistoryTicketActivity.this, tickets, recyclerView);

        recyclerView.setAdapter(adapter);

        swipeRefresh = findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(this);
        // Posting delays the first load until the queued UI work after setup has run.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (isOnline) {
                    loadHistory();
                } else {
                    Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
                }
            }
        });

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //add null as a placeholder at the end of the list
                tickets.add(null);
                // The null stays at the end of the list until a successful page > 1 response
                // removes it.
                adapter.notifyItemInserted(tickets.size() - 1);

                // After a 2000 ms pause, page and limit are advanced before the request. Each
                // load-more adds 20 to limit.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page = page + 1;
                        limit = limit + 20;
                        // Clearing isRefresh makes the response append to the list instead of
                        // replacing it.
                        isRefresh = false;
                        if (isOnline) {
                            loadHistory();
                        } else {
                            Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }
        });
    }

    private void loadHistory() {

        Map<String, String> params = new HashMap<>();

        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userType));
        params.put("KEY_LIMIT", String.valueOf(limit));
        params.put("KEY_CAT", "9");

        try {
            // HashMap.toString gives "{key=value, ...}" with no guaranteed key order. If
            // encryption throws, the request is still sent with the previous encryptedPayload,
            // which is null on the first call.
            encryptedPayload = AesCipher.toHex((new AesCipher()).encrypt(params.toString()));

        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
        // The blocking dialog appears only on the first page of a normal load; a refresh relies on
        // the swipe indicator.
        if(page < 2 && !isRefresh) {
            progressDialog.show();
        }
        StringRequest strReq = new StringRequest(Request.Method.POST, baseUrl + "/history", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // This also runs after a refresh at page 1, when the dialog was not shown.
                // Dismissing a dialog that is not showing has no effect.
                if(page < 2) {
                    progressDialog.dismiss();
                }
                try {
                    AesCipher cipher = new AesCipher();
                    // The history response is encrypted and decrypted before parsing. A failure in
                    // decryption or JSON parsing goes to the catch block and shows a toast.
                    String decryptedHistoryValue = new String((cipher.decrypt(response)));
                    System.out.println("decryptedHistoryValue===>>> "+decryptedHistoryValue.length());

                    JSONObject jObj = new JSONObject(decryptedHistoryValue);

                    // success 1 means data is present, 0 means nothing to show, and 2, 3 or any
                    // other value sends the user to FakeActivity with the task cleared.
                    int success = jObj.getInt("success");
                    // Check status code in json
                    if (success == 1) {

                        int data = jObj.getInt("data");

                        if (data == 1) {

                            JSONArray obj = jObj.getJSONArray("history");

                            // These arrays are rebuilt for every response and hold only the
                            // current batch. The accumulated items live in tickets.
                            tickets_id = new String[obj.length()];
                            senders = new String[obj.length()];
                            senderNames = new String[obj.length()];
                            numbers = new String[obj.length()];
                            optNames = new String[obj.length()];
                            fly_from = new String[obj.length()];
                            fly_to = new String[obj.length()];
                            from_date = new String[obj.length()];
                            out_date = new String[obj.length()];
                            notices = new String[obj.length()];
                            ticket_url = new String[obj.length()];
                            last_update = new String[obj.length()];
                            time = new String[obj.length()];
                            ips = new String[obj.length()];
                            status = new int[obj.length()];
                            services = new String[obj.length()];
                            service_id = new int[obj.length()];

                            // This removes the load-more null before appending. onRefresh does not
                            // reset page, so this also runs before a refresh clear, which discards
                            // everything anyway.
                            if(page > 1) {
                                tickets.remove(tickets.size() - 1);
                                adapter.notifyItemRemoved(tickets.size());
                            }

                            // A refresh replaces the list with this response, which was requested
                            // with limit reset to 20.
                            if(isRefresh) {
                                tickets.clear();
                            }

                            // Looping through all the elements in the json array
                            for (int i = 0; i < obj.length(); i++) {
                                // Getting json object
                                JSONObject json = obj.getJSONObject(i);

                                // Adding the values
                                tickets_id[i] = json.getString("id");
                                // getString and getInt throw on a missing key. Items already added
                                // in this loop stay in tickets, and the rest of the branch is
                                // skipped.
                                senders[i] = json.getString("sender");
                                senderNames[i] = json.getString("sender_name");
                                numbers[i] = json.getString("number");
                                fly_from[i] = json.getString("fly_from");
                                fly_to[i] = json.getString("fly_to");
                                from_date[i] = json.getString("from_date");
                                out_date[i] = json.getString("out_date");
                                optNames[i] = json.getString("opt_name");
                                notices[i] = json.getString("note");
                                ticket_url[i] = json.getString("details");
                                last_update[i] = json.getString("last_update");
                                time[i] = json.getString("time");
                                ips[i] = json.getString("ip");
                                status[i] = json.getInt("status");
                                services[i] = json.getString("service");
                                service_id[i] = json.getInt("service_id");

                                tickets.add(new TicketItem(tickets_id[i], senders[i], senderNames[i], optNames[i], numbers[i], fly_from[i], fly_to[i], from_date[i], out_date[i], notices[i], ticket_url[i], last_update[i], ips[i], status[i], services[i], service_id[i]));

                                // Only appended rows are notified one by one; the first page and
                                // refreshes rely on the call after the loop.
                                if(page > 1) {
                                    adapter.notifyItemInserted(tickets.size());
                                }
                            }
                            adapter.notifyDataSetChanged();

                            // Only a load-more is marked as finished, which lets the adapter fire
                            // its listener again.
                            if(page > 1) {
                                adapter.setLoaded();
                            }
                        }else if (data == 0){
                            // This removes the last element whenever the list is non-empty,
                            // whatever the page, so an initial load with data 0 also drops an
                            // existing item.
                            if(tickets.size() > 0) {
                                tickets.remove(tickets.size() - 1);
                            }
                            adapter.notifyItemRemoved(tickets.size());
                        }
                    } else if (success == 0){
                        // This applies the same removal as the data == 0 case when the server
                        // reports no success.
                        if(tickets.size() > 0) {
                            tickets.remove(tickets.size() - 1);
                        }
                        adapter.notifyItemRemoved(tickets.size());
                    } else if (success == 2){
                        Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryTicketActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 3){
                        Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryTicketActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else{
                        Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryTicketActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    if(page < 2) {
                        progressDialog.dismiss();
                    }
                    // JSON error
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the load-more placeholder stays at the end of the list.
                if(page < 2) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {

                @Override
                protected Map<String, String> getParams() {

                    // The POST body carries only the key, the device id and the encrypted payload;
                    // username, level and limit travel inside KEY_DATA.
                    Map<String, String> params = new HashMap<>();

                    params.put("KEY_USERKEY", userKey);
                    params.put("KEY_DEVICE",deviceId);
                    params.put("KEY_DATA",encryptedPayload);

                    return params;
                }
            };

                // Adding request to request queue
                RequestQueue requestQueue = Volley.newRequestQueue(HistoryTicketActivity.this);
                strReq.setRetryPolicy(new DefaultRetryPolicy(
                        120000,
                1,
                1.0F));

        // request queue
        requestQueue.add(strReq);

    }
    @Override
    public void onRefresh() {
        // limit goes back to 20 but page keeps its value, so after a load-more the response still
        // takes the page > 1 paths.
        limit = 20;
        isRefresh = true;
        swipeRefresh.setRefreshing(true);
        if (isOnline) {
            loadHistory();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        // The swipe indicator is switched off as soon as loadHistory returns, not when the
        // response arrives.
        swipeRefresh.setRefreshing(false);

    }
}
