/*
 * Lists the user's complaints in a RecyclerView and offers a button that opens
 * ComplainNewActivity. onCreate reads session values from the "MyPref" preferences and stores the
 * intent's user key in a static field, then sets up the tabs, the toolbar and the adapter over
 * complainItems. It posts loadComplains to the RecyclerView, and the call runs only if the
 * connectivity check made earlier in onCreate succeeded. loadComplains POSTs an AES-encrypted,
 * hex-encoded map holding the user name, the level and OFFSET set to pageSize to url +
 * "/complainList", and appends the decrypted entries to complainItems. pageNumber, set to 1 in
 * onCreate, decides whether the progress dialog is used (below 2) and whether the last list entry
 * is removed and resetLoading is called on the adapter (above 1).
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.Complain;
import app.adapter.ComplaintAdapter;
import app.adapter.NetworkChecker;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplainActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance of this class and overwritten by each onCreate.
     */
    public static String userKey;
    private String brand,url,deviceId,encryptedData;
    private int userId;
    private int userLevel,lock;

    private Toolbar toolbar;

    private ProgressDialog progressDialog;
    private NetworkChecker connectionChecker;

    private FloatingActionButton newComplainButton;

    private ComplaintAdapter complainAdapter;
    private RecyclerView recyclerView;
    private ArrayList complainItems;
    protected Handler handler;
    private String userName;
    /**
     * Parallel arrays rebuilt for each reply, where index i of each array describes the same
     * complaint.
     */
    private String [] ids,titles,messages,showDates,senders;
    private int [] statuses;

    /**
     * Sent as the OFFSET value, so each request carries "20".
     */
    private final int pageSize = 20;
    private Boolean isConnected = false;
    /**
     * Starts at 0 but is set to 1 in onCreate before any load, so the first request takes the
     * first-page branches.
     */
    private int pageNumber=0;
    private final Boolean isLoading = false;


    /**
     * Requests one batch of complaints and merges it into complainItems.
     */
    private void loadComplains() {

        Map<String, String> data = new HashMap<String, String>();
        data.put("KEY_USERNAME",userName);
        data.put("KEY_USERLEVEL", String.valueOf(userLevel));
        // HashMap.toString produces the "{key=value, ...}" text that is encrypted, with no fixed
        // entry order.
        data.put("OFFSET", String.valueOf(pageSize));
        try {
            AesCipher cipher = new AesCipher();
            // On failure only a toast is shown, and the request below still sends the previous
            // encryptedData, which is null on the first call.
            encryptedData = cipher.toHex(cipher.encrypt(data.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
        // The dialog is shown only while pageNumber is 0 or 1; the listeners dismiss it under the
        // same test, so each show is paired with a dismiss.
        if (pageNumber < 2 && !isLoading) progressDialog.show();

        Request request = new StringRequest(Request.Method.POST, (url + "/complain" + "List"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (pageNumber < 2) progressDialog.dismiss();
                        try{
                            AesCipher cipher = new AesCipher();
                            String decryptData = new String(cipher.decrypt(response));

                            JSONObject object = new JSONObject(decryptData);
                            int success = object.getInt("success");

                            if (success == 1) {

                                // data equal to 1 means a "complain" array is present; 0 means
                                // there are no entries to add.
                                int data = object.getInt("data");
                                if (data==1) {
                                    JSONArray complains = object.getJSONArray("complain");
                                    ids = new String[complains.length()];
                                    titles = new String[complains.length()];
                                    messages = new String[complains.length()];
                                    showDates= new String[complains.length()];
                                    senders= new String[complains.length()];
                                    statuses = new int[complains.length()];
                                    // For later pages the current last entry is dropped before the
                                    // new rows are appended; with 21 items it removes index 20,
                                    // and the new size of 20 is that same position.
                                    if (pageNumber > 1) {
                                        complainItems.remove(complainItems.size() - 1);
                                        complainAdapter.notifyItemRemoved(complainItems.size());
                                    }
                                    if (isLoading) complainItems.clear();
                                    for (int i = 0; i < complains.length(); i++) {
                                        JSONObject complainObject = complains.getJSONObject(i);
                                        ids[i] = complainObject.getString("id");
                                        titles[i] = complainObject.getString("title");
                                        messages[i] = complainObject.getString("message");
                                        showDates[i] = complainObject.getString("showDate");
                                        senders[i] = complainObject.getString("sender");
                                        statuses[i] = complainObject.getInt("status");
                                        // Each entry keeps the integer "status" field next to the
                                        // five string fields.
                                        complainItems.add(new Complain(ids[i], titles[i],messages[i], showDates[i],senders[i],statuses[i]));
                                        if (pageNumber > 1) complainAdapter.notifyItemInserted(complainItems.size());
                                    }
                                    // A full refresh after the loop redraws every row, whatever
                                    // the per-item notifications reported.
                                    complainAdapter.notifyDataSetChanged();
                                    if (pageNumber > 1) complainAdapter.resetLoading();
                                }else if (data == 0){
                                    // Drops the last entry only if one exists, but
                                    // notifyItemRemoved still runs with the current size; with 5
                                    // items it removes index 4 and reports position 4.
                                    if (complainItems.size()>0) complainItems.remove(complainItems.size() - 1);
                                    complainAdapter.notifyItemRemoved(complainItems.size());
                                }
                            } else if (success == 0) {
                                // A success code of 0 is handled the same way as an empty batch,
                                // and no error text is shown.
                                if (complainItems.size()>0) complainItems.remove(complainItems.size() - 1);
                                complainAdapter.notifyItemRemoved(complainItems.size());
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ComplainActivity.this, FakeActivity.class);
                                // NEW_TASK together with CLEAR_TASK clears the task, so this list
                                // cannot be reached with Back.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            }else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ComplainActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else{
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ComplainActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }catch (Exception e){
                            // Catches a failed decryption and any missing JSON key.
                            if (pageNumber < 2) progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (pageNumber < 2) progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        // Add the request to the RequestQueue.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // 120000 ms timeout, one retry, and a backoff multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(120000,1,1));
        requestQueue.add(request);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs_complain);
        handler = new Handler();
        // The adapter is built from this same list reference, and the response handler changes
        // complainItems before notifying the adapter.
        complainItems = new ArrayList ();
        pageNumber=1;

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Complain");
        tabSpec.setContent(R.id.chatTab);
        tabSpec.setIndicator("Complain");
        tabHost.addTab(tabSpec);

        TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Reports");
        tabSpec1.setContent(R.id.reportsTab);
        tabSpec1.setIndicator("Reports");
        tabHost.addTab(tabSpec1);

        // For Shared Preferences.
        SharedPreferences Pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = Pref.getInt("KEY_id", 0);
        userName = Pref.getString("KEY_userName", null);
        userLevel = Pref.getInt("KEY_type", 0);
        deviceId = Pref.getString("KEY_deviceId", null);
        brand = Pref.getString("KEY_brand", null);
        url = Pref.getString("KEY_url", null);
        lock = Pref.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");

        toolbar = findViewById(R.id.app_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView lockButton = toolbar.findViewById(R.id.lockButton);
        if (lock == 1) {
            lockButton.setImageResource(R.drawable.ic_lock);
        } else {
            lockButton.setImageResource(R.drawable.ic_unlock);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation starts SecondActivity on a cleared task instead of finishing
                // this activity.
                Intent intent = new Intent(ComplainActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionChecker = new NetworkChecker(getApplicationContext());
        isConnected = connectionChecker.isConnected();

        // Constructed for its side effects on this activity; no reference to it is kept.
        new ReportMenu(this,userKey);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(ComplainActivity.this, LinearLayoutManager.VERTICAL, false));
        // The adapter also receives the RecyclerView together with the list.
        complainAdapter = new ComplaintAdapter(ComplainActivity.this,complainItems,recyclerView);
        recyclerView.setAdapter(complainAdapter);
        // Posting delays the first load until the RecyclerView has been attached and laid out; the
        // connection state used is the one read in onCreate, not a fresh check.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (isConnected) {
                    loadComplains();
                }else{
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        newComplainButton = (FloatingActionButton) findViewById(R.id.FAB);
        newComplainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user key is passed on, and finish() removes this list from the back stack.
                Intent intent = new Intent(ComplainActivity.this, ComplainNewActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);
                finish();
            }
        });
    }
}
