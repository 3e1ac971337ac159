/*
 * Shows the user's bank accounts in a list and opens a payment request screen for the one tapped.
 * onCreate reads the server URL, device id, user name and display settings from the "MyPref"
 * preferences and takes the user key from the launching intent. It then builds two tabs and the
 * toolbar and, if a network was found at start, calls loadAccounts once the list is attached.
 * loadAccounts posts the credentials, decrypts the reply and fills five parallel arrays and the
 * adapter's list in the same order, so a tapped position indexes all of them. Other server status
 * codes show a message or send the user to FakeActivity with the task cleared.
 */
package fendaRia.v4.nbcash;

import adapter.AccountAdapter;
import adapter.AccountItem;
import app.adapter.AesCipher;
import app.adapter.DatabaseHelper;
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

public class AccountInfoActivity extends AppCompatActivity {

    //Internet
    private Boolean connected = false;
    /**
     * Queried once in onCreate. connected is not refreshed afterwards, so the choice to load
     * accounts reflects connectivity at creation time only.
     */
    private NetworkChecker networkChecker;
    //Server
    private String url;
    //device
    private String deviceId;
    private String brand;
    /**
     * A value of 1 shows the lock icon in the toolbar. Any other value, including the default 0
     * when the key is absent, shows the unlock icon.
     */
    private int lockState;
    //user
    private String userKey;
    private String userName;
    //tool bar
    private Toolbar toolbar;
    //recycler view
    private RecyclerView recyclerView;
    private AccountAdapter adapter;
    /**
     * This list is handed to AccountAdapter in onCreate, and loadAccounts appends to this same
     * object before notifying the adapter. It must therefore not be replaced once the adapter is
     * built.
     */
    private ArrayList accounts;
    /**
     * These arrays run parallel to accounts: index i of ids, accountNames, accountNumbers,
     * bankNames and shortNames describes list position i, which the tap listener relies on. They
     * stay null until a reply with status 1 arrives.
     */
    private String[] ids;
    private String[] accountNames;
    private String[] accountNumbers;
    private String[] bankNames;
    private String[] shortNames;
    //sqlitedatabase
    private DatabaseHelper database;
    //laoding dialog
    private ProgressDialog progressDialog;

    /**
     * Posts the user key, device id and user name to url + "/getAccounts" and shows the
     * non-cancelable dialog until a reply or an error arrives. Volley delivers both listeners on
     * the main thread, so they can touch views and the adapter directly.
     */
    private void loadAccounts() {
        progressDialog.show();
        Request strReq = new StringRequest(Request.Method.POST, url + "/getAccounts", new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                parseAccountsResponse((String) response);
            }

            // The reply body is AesCipher ciphertext, and its decrypted text must be a JSON object
            // with an integer "success". Any exception from decryption or parsing, such as a
            // missing key, falls to the catch and is shown as a toast.
            public void parseAccountsResponse(String response) {
                progressDialog.dismiss();
                try {
                    AesCipher cipher = new AesCipher();

                    String decrypted = new String(cipher.decrypt(response));
                    JSONObject res = new JSONObject(decrypted);
                    int success = res.getInt("success");

                    // Each element of "account" needs id, acc_name, acc_number, bank_name and
                    // short_name strings. For a two-element array, all five arrays get length 2
                    // and two AccountItems are appended, in the same order as indexes 0 and 1.
                    if (success == 1) {

                        JSONArray account = res.getJSONArray("account");

                        ids = new String[account.length()];
                        accountNames = new String[account.length()];
                        accountNumbers = new String[account.length()];
                        bankNames = new String[account.length()];
                        shortNames = new String[account.length()];

                        for(int i=0; i < account.length(); i++) {
                            JSONObject JsonObject = account.getJSONObject(i);
                            ids[i] = JsonObject.getString("id");
                            accountNames[i] = JsonObject.getString("acc_name");
                            accountNumbers[i] = JsonObject.getString("acc_number");
                            bankNames[i] = JsonObject.getString("bank_name");
                            shortNames[i] = JsonObject.getString("short_name");
                            accounts.add(new AccountItem(accountNames[i], accountNumbers[i], bankNames[i]));
                        }

                        // One full refresh after the loop, rather than a notification per inserted
                        // item.
                        adapter.notifyDataSetChanged();
                    }else  if(success == 0){

                        // Status 0 carries a server message in "error", and the user stays on this
                        // screen.
                        String error = res.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    }else if (success == 2) {
                        // Status 2, status 3 and any unrecognized code all leave for FakeActivity.
                        // NEW_TASK with CLEAR_TASK removes every existing activity of the task, so
                        // Back cannot return here. Only the toast text differs for status 3.
                        Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(AccountInfoActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if (success == 3) {
                        Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(AccountInfoActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(AccountInfoActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures, timeouts after the retry and HTTP error statuses land here.
                // The error's text is shown.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY",userKey);
                params.put("KEY_DEVICE",deviceId);
                params.put("KEY_USERNAME",userName);
                return params;
            }
        };
        // Adding request to request queue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Each attempt waits up to 120000 ms, one retry is allowed, and the backoff multiplier is
        // 1.
        strReq.setRetryPolicy( new DefaultRetryPolicy( 120000, 1, 1f));
        requestQueue.add(strReq);
    }

    /**
     * Order matters here: accounts and progressDialog must exist before loadAccounts runs, and the
     * adapter must wrap accounts before any load adds to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);
        //database
        database = new DatabaseHelper(this);
        //array list
        accounts = new ArrayList();
        //progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        //Tab Host
        TabHost host = (TabHost) findViewById(R.id.tabHost);
        host.setup();
        //tab 1
        TabHost.TabSpec spec1 = host.newTabSpec("Payment Request");
        spec1.setContent(R.id.tab_page);
        spec1.setIndicator("Payment Request");
        host.addTab(spec1);
        //tab 2
        TabHost.TabSpec spec2 = host.newTabSpec("Reports");
        spec2.setContent(R.id.tab_menu);
        spec2.setIndicator("Reports");
        host.addTab(spec2);
        //system
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        //user
        userName = prefs.getString("KEY_userName", null);
        //device
        deviceId = prefs.getString("KEY_deviceId", null);
        //brand
        brand = prefs.getString("KEY_brand", null);
        //server
        url = prefs.getString("KEY_url", null);
        //lock
        lockState = prefs.getInt("KEY_lock", 0);
        //user key
        userKey = getIntent().getStringExtra("KEY_userKey");
        //tool bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The brand string from preferences becomes the toolbar title. It is set before
        // setSupportActionBar takes over the toolbar.
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        //lock image set
        ImageView lock = (ImageView) toolbar.findViewById(R.id.lock);
        if (lockState==1){
            lock.setImageResource(R.drawable.ic_lock);
        }else {
            lock.setImageResource(R.drawable.ic_unlock);
        }
        //back button set
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        // The back arrow returns to SecondActivity with the user key and clears the task, so this
        // screen is not left underneath.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AccountInfoActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey",userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        //internet check
        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isConnected();
        //report menu
        new ReportMenu(this,userKey);
        // Both objects are built with this activity and the user key, and neither is kept in a
        // field.
        new ServiceListManager(this,userKey);
        //accounts
        recyclerView = (RecyclerView) findViewById(R.id.cardView);
        recyclerView.setHasFixedSize(true);
        //set layout to recyclerview
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new AccountAdapter(this, accounts);
        recyclerView.setAdapter(adapter);
        // The Runnable goes onto the view's message queue and runs on the main thread after
        // onCreate returns. By then the adapter is already attached to the list.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    loadAccounts();
                }else{
                    Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
                }
            }
        });
        //tap
        RecyclerTapListener itemTouchListener = new RecyclerTapListener(this, new RecyclerTapListener.OnItemClickListener() {
            // position indexes the parallel arrays filled by loadAccounts. shortNames is not
            // passed on to ac_PayReq.
            @Override
            public void onItemClick(View view, int position) {
                String id = ids[position];
                String name = accountNames[position];
                String number = accountNumbers[position];
                String bank = bankNames[position];

                Intent intent = new Intent(AccountInfoActivity.this, ac_PayReq.class);
                intent.putExtra("KEY_userKey",userKey);
                intent.putExtra("KEY_accId",id);
                intent.putExtra("KEY_accName",name);
                intent.putExtra("KEY_accNumber",number);
                intent.putExtra("KEY_bankName",bank);
                startActivity(intent);
            }
        });
        recyclerView.addOnItemTouchListener(itemTouchListener);
    }

}
