/*
 * Shows the signed-in user's access-log history in the first of two tabs, fetched from the server
 * when the screen opens. onCreate reads the brand, name, level, device id, base URL and lock state
 * from the MyPref preferences, and the user key from the launching intent. It then builds the
 * toolbar, tabs, loader and list, and posts loadAccessLogs if the device was online at creation.
 * loadAccessLogs sends an AES-encrypted, hex-encoded parameter string by Volley POST and decrypts
 * the reply. It then fills the list, shows a message, or moves the user to FakeActivity with a
 * cleared task.
 */
package fendaRia.v4.nbcash;

import app.adapter.AccessLog;
import app.adapter.AccessLogAdapter;
import app.adapter.AesCipher;
import app.adapter.NetworkChecker;
import app.adapter.ReportMenu;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessLogsActivity extends AppCompatActivity {

    /**
     * Set in onCreate from preferences and the intent. loadAccessLogs and its getParams read them
     * later.
     */
    private String brand, userName, userKey, deviceId, url;

    // Parameters
    private String encryptedData;
    // User Data
    private int userLevel, lockType;
    private Toolbar toolbar;
    protected Handler handler;

    // Loader
    private ProgressDialog progressDialog;

    // Checking internet
    private NetworkChecker networkChecker;
    /**
     * Checked only once, in onCreate. The posted load uses this value as it was then.
     */
    private Boolean online = false;

    /**
     * Rebuilt on each successful response with one slot per log entry. They only hold values until
     * each AccessLog is created.
     */
    private String[] dates, ips, events, logs;

    // Access log list
    private RecyclerView recyclerView;
    private AccessLogAdapter adapter;
    /**
     * Shared with the adapter by reference, so adding to it and calling notifyDataSetChanged
     * updates the list on screen.
     */
    private ArrayList accessLogList;

    /**
     * Always false, so only dialogMode decides whether the loader appears.
     */
    private final Boolean suppressLoader = false;

    // The loader is shown only while this is below 2
    private int dialogMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_logs);


        accessLogList = new ArrayList();

        handler = new Handler();
        // With value 1, loadAccessLogs both shows and dismisses the loader.
        dialogMode = 1;


        //create tab
        TabHost tabs=(TabHost)findViewById(R.id.tbh_accessLogs);
        // setup() must run before tabs are added when a TabHost is found by id in a plain
        // activity.
        tabs.setup();

        TabHost.TabSpec spec = tabs.newTabSpec("Access Logs");
        spec.setContent(R.id.ll_tab1);
        spec.setIndicator("Access Logs");
        tabs.addTab(spec);

        spec = tabs.newTabSpec("Reports");
        spec.setContent(R.id.ll_tab2);
        spec.setIndicator("Reports");
        tabs.addTab(spec);


        // Get user info from memory
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        // Missing keys give null strings and 0 for the ints. A null url turns the request address
        // below into "null/accessLogs".
        brand = pref.getString("KEY_brand", null);
        userName = pref.getString("KEY_userName", null);
        userLevel = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId", null);
        url = pref.getString("KEY_url", null);
        lockType = pref.getInt("KEY_lock", 0);

        // Get user key from the starting intent
        Intent i = getIntent();
        // May be null if the launcher sent no extra. It is passed on unchanged to the back
        // navigation and to the request.
        userKey = i.getStringExtra("KEY_userKey");

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        /** this code work for lock image change **/
        ImageView imageView = toolbar.findViewById(R.id.iv_lock);
        // Lock state 1 shows the closed lock. Any other value, including the default 0, shows the
        // open one.
        if(lockType == 1 ){
            imageView.setImageResource(R.drawable.ic_lock_close);
        }else{
            imageView.setImageResource(R.drawable.ic_lock_open);
        }


        // getSupportActionBar returns the toolbar here, because it was just set as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AccessLogsActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // Clearing the task means pressing back from SecondActivity does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });



        // Loader
        progressDialog = new ProgressDialog(AccessLogsActivity.this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so the user cannot dismiss it while the request runs.
        progressDialog.setCancelable(false);

        // Online/offline indication
        networkChecker = new NetworkChecker(getApplicationContext());
        online = networkChecker.isConnected();
        // The ReportMenu instance is not kept. It receives this activity and the user key.
        new ReportMenu(AccessLogsActivity.this, userKey);

        // Access log list
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        // To show list in linear way. Otherwise, it shows as a grid.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(AccessLogsActivity.this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the same list object that the response handler fills.
        adapter = new AccessLogAdapter(AccessLogsActivity.this, accessLogList, recyclerView);
        recyclerView.setAdapter(adapter);

        // Posting runs the load after onCreate has returned, when the main thread's message queue
        // reaches it.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (online) {
                    loadAccessLogs();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });



    }

    // Loading logs
    private void loadAccessLogs() {

        // Sending values
        Map<String, String> param = new HashMap<String, String>();
        // The map's toString, of the form {KEY=value, KEY=value} in HashMap order, is the
        // plaintext that gets encrypted.
        param.put("KEY_USERNAME", userName);
        param.put("KEY_USERLEVEL", String.valueOf(userLevel));


        // Encrypting data
        try {
            AesCipher aesCipher = new AesCipher();
            // The ciphertext is hex-encoded and stored in the field that getParams reads when
            // Volley builds the request body.
            encryptedData = AesCipher.toHex(aesCipher.encrypt(param.toString()));

        } catch (Exception e) {
            // On failure the request below is still sent, with encryptedData holding whatever it
            // held before, which is null on the first call.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        if (dialogMode < 2 && !suppressLoader) {
            progressDialog.show();
        }


        StringRequest myReq = new StringRequest(Request.Method.POST,

                // Link
                url + "/accessLogs",

                // Response
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String encryptedResponse) {


                        // Dismissed before decrypting, so the loader also closes when decryption
                        // or parsing throws.
                        if (dialogMode < 2) {
                            progressDialog.dismiss();
                        }
                        // Decrypting data from the server
                        try {
                            AesCipher aesCipher = new AesCipher();

                            // The reply body itself is the ciphertext. decrypt returns bytes,
                            // which are turned into a String with the platform default charset.
                            String response = new String(aesCipher.decrypt(encryptedResponse));

                            JSONObject object = new JSONObject(response); // Response

                            // 1 means data, 0 means no entries, and 2, 3 or any other code leaves
                            // for FakeActivity with a toast that depends on the code.
                            int success = object.getInt("success");
                            if (success == 1) {

                                // Each element needs date, ip, event and log strings. A missing
                                // key throws into the catch, and rows added before it stay in the
                                // list.
                                JSONArray data = object.getJSONArray("access");

                                dates = new String[data.length()];
                                ips = new String[data.length()];
                                events = new String[data.length()];
                                logs = new String[data.length()];

                                for (int i = 0; i < data.length(); i++) {


                                    JSONObject data1 = data.getJSONObject(i);
                                    dates[i] = data1.getString("date");
                                    ips[i] = data1.getString("ip");
                                    events[i] = data1.getString("event");
                                    logs[i] = data1.getString("log");

                                    // Filling the adapter
                                    AccessLog item = new AccessLog(ips[i], dates[i], events[i], logs[i]);

                                    // Rows are appended, and accessLogList is never cleared in
                                    // this class, so another call would add to the earlier rows.
                                    accessLogList.add(item);
                                }

                                // A single full refresh after the loop instead of one notification
                                // per row.
                                adapter.notifyDataSetChanged();

                            } else if (success == 0) {

                                Toast.makeText(getApplicationContext(), " No Access Logs", Toast.LENGTH_SHORT).show();

                            } else if (success == 2) {

                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                // Leave for FakeActivity on invalid access
                                Intent i = new Intent(AccessLogsActivity.this, FakeActivity.class);
                                // Clearing the task removes this screen and every activity beneath
                                // it.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);

                            } else if (success == 3) {

                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                // Leave for FakeActivity on invalid access
                                Intent i = new Intent(AccessLogsActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);

                            } else {

                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                // Leave for FakeActivity on invalid access
                                Intent i = new Intent(AccessLogsActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);

                            }

                        } catch (Exception e) {
                            if (dialogMode < 2) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },


                // Error
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {

                        if (dialogMode < 2) {
                            progressDialog.dismiss();
                        }

                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {

            // Sending parameters
            @Override
            protected Map<String, String> getParams() {

                // Posting params
                Map<String, String> params = new HashMap<String, String>();

                // Only these three fields go in the form body. The user name and level travel
                // inside KEY_DATA.
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }

        };

        // A new queue is created for each call, and the listener stops it once its single request
        // finishes.
        RequestQueue rQueue = Volley.newRequestQueue(AccessLogsActivity.this);
        rQueue.addRequestFinishedListener(request -> rQueue.stop());

        // Retry policy for time out
        int socketTimeout = 120000; // 120 seconds
        // One retry is allowed. With backoff 1.0, Volley doubles the timeout for the retry, so the
        // two attempts wait up to 120 s and then 240 s.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);

        myReq.setRetryPolicy(policy);

        // Sending values to the url
        rQueue.add(myReq);
    }

}
