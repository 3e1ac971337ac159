/*
 * Shows a three-column grid of recharge operators for the country and service passed in by the
 * calling screen, and hands the tapped operator on to ac_N_Req_RCG_3. onCreate reads session
 * values from the "MyPref" preferences and the intent extras, builds two tabs, the toolbar and the
 * progress dialog, then calls loadOperators once if the device is online. loadOperators posts an
 * AES-encrypted, hex-encoded payload, decrypts the reply, and fills three parallel arrays of
 * operator id, name and pid alongside the adapter's item list. The tap listener reads those arrays
 * by grid position, so they must be filled, in the same order as the items, before a tap can be
 * served.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.DatabaseHelper;
import app.adapter.NetworkChecker;
import app.adapter.OperatorAdapter;
import app.adapter.OperatorItem;
import app.adapter.ReportMenu;

import util.StringUtils;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ac_N_Req_RCG_2 extends AppCompatActivity {

    private ProgressDialog progressDialog;

    private NetworkChecker networkChecker;


    private DatabaseHelper localDb;

    private Toolbar toolbar;
    private String baseUrl = "";
    private String domain = "";

    /**
     * Hex text of the encrypted payload; loadOperators sets it before queueing the request, and
     * getParams reads it later when Volley builds the POST body.
     */
    private String encryptedData;


    private int userId;
    private String userKey;
    private String countryId;
    private String countryName;
    private String serviceName;
    private String balance;
    private String deviceId;
    private String brand;
    private String userName;
    private String url;
    /**
     * A value of 1 selects the lock toolbar icon; any other value, including the default 0,
     * selects the service icon.
     */
    private int lockFlag;


    private int serviceId;
    private int userType;



    private final List pendingItems = new ArrayList ();
    private final List historyItems = new ArrayList ();
    private final List reportItems = new ArrayList ();


    /**
     * Parallel arrays: index i in each describes the same operator from the server reply. They
     * stay null until a status 1 reply arrives.
     */
    private String[] operatorIds;
    private String[] operatorNames;
    private String[] operatorPids;

    private Boolean isConnected = false; // Internet Connection

// GRID RECYCLE VIEW

    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private OperatorAdapter operatorAdapter;
    /**
     * Items backing the grid adapter. They are appended in reply order, so adapter position i
     * matches index i of the operator arrays.
     */
    private ArrayList operatorItems;
    /* -----------------------------------------------------------------------------------------------------------------------------------------------
    *****************************************   LOAD AVAILABLE OPERATORS DATA FROM SERVER  ******************************************
    *-----------------------------------------------------------------------------------------------------------------------------------------------
    * */

    private void loadOperators() {

        // The map's toString form ("{key=value, ...}", in HashMap order rather than insertion
        // order) is what gets encrypted, so the server must parse that text.
        Map<String, String> encryptMap = new HashMap<> ();
        // String.valueOf turns a missing user name into the text "null" rather than failing.
        encryptMap.put("KEY_USERNAME", String.valueOf (userName));
        encryptMap.put("KEY_USERLEVEL", String.valueOf (userType));
        encryptMap.put("KEY_COUNTRY", countryId);
        try {
            AesCipher aesCipher = new AesCipher ();
            // If encryption throws, a toast shows the error and encryptedData keeps its earlier
            // value (null on the first call); the request below is still sent.
            encryptedData = AesCipher.toHex (aesCipher.encrypt (encryptMap.toString ()));
        } catch (Exception e) {
            Toast.makeText (getApplicationContext (), e.toString (), Toast.LENGTH_LONG).show ();
        }

        // The dialog is not cancelable. It is dismissed on status 1 and 0, on a decrypt or parse
        // exception, and in the error listener.
        progressDialog.show ();//progressDialog.show


        // The endpoint is built from the KEY_url preference, not from baseUrl.
        Request request = new StringRequest (Request.Method.POST, url + "/intOptList",
                new Response.Listener<String> () {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // ---------------------------------- DECRYPTING RESPONSE--------------------------------------
                            AesCipher aesCipher = new AesCipher ();
                            // The reply body is itself encrypted; it is decrypted first and the
                            // resulting bytes are read as a string in the platform default charset
                            // before JSON parsing.
                            String decryptedValue = new String (aesCipher.decrypt (response));
                            //----------------------------------- DECRYPT COMPLETE--------------------------------------

                            JSONObject jsonObject = new JSONObject (decryptedValue);

                            // The "success" code picks the branch: 1 fills the grid, 0 means no
                            // operators, and 2, 3 or any other value sends the user to
                            // FakeActivity.
                            int status = jsonObject.getInt ("success");
                            if (status == 1) {

                                JSONArray jsonArray = jsonObject.getJSONArray ("oparator");
                                // All three arrays are sized from the same JSON array length, so
                                // one index addresses one operator across all of them.
                                operatorIds = new String[jsonArray.length ()];
                                operatorNames = new String[jsonArray.length ()];
                                operatorPids = new String[jsonArray.length ()];

                                for (int i = 0; i < jsonArray.length (); i++) {
                                    JSONObject jsonObject1 = jsonArray.getJSONObject (i);
                                    operatorIds[i] = jsonObject1.getString ("oid");
                                    operatorNames[i] = jsonObject1.getString ("name");
                                    operatorPids[i] = jsonObject1.getString ("pid");

                                    String oName = operatorNames[i].toLowerCase ().replaceAll (" ", "");
                                    StringUtils.normalize (oName);
                                    // Only id and name go into the grid item; the pid is kept
                                    // solely in operatorPids for the tap handler.
                                    operatorItems.add (new OperatorItem (operatorIds[i], operatorNames[i]));
                                }
                                // The adapter is built once, after the loop has added every item,
                                // and then attached to the grid.
                                operatorAdapter = new OperatorAdapter (ac_N_Req_RCG_2.this, operatorItems);
                                recyclerView.setAdapter (operatorAdapter); // set the Adapter to RecyclerView
                                operatorAdapter.notifyDataSetChanged();
                                TextView operatorHeading = findViewById (R.id.recharge_text_view);
                                // With an empty or null countryName, the heading reads "Choose
                                // Operator:" and countryName is replaced by serviceName, so a
                                // later tap forwards the service name as KEY_countryName.
                                if (StringUtils.isNotEmpty (countryName)) {
                                    operatorHeading.setText (countryName + " > Choose Operator:");
                                } else {
                                    countryName = serviceName;
                                    operatorHeading.setText ("Choose Operator:");
                                }
                                progressDialog.dismiss ();

                            } else if (status == 0) {
                                progressDialog.dismiss ();
                                Toast.makeText (ac_N_Req_RCG_2.this, "No Operator", Toast.LENGTH_SHORT).show();


                            } else if (status == 2) {
                                // FAKE with NEW_TASK and CLEAR_TASK starts as the root of a fresh
                                // task, which removes this screen from the back stack.
                                Toast.makeText (getApplicationContext (), " Time Out. ", Toast.LENGTH_LONG).show ();
                                Intent Fake = new Intent (ac_N_Req_RCG_2.this, FakeActivity.class);
                                Fake.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity (Fake);
                            } else if (status == 3) {
                                Toast.makeText (getApplicationContext (), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show ();
                                Intent Fake = new Intent (ac_N_Req_RCG_2.this, FakeActivity.class);
                                Fake.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity (Fake);
                            } else {
                                Toast.makeText (getApplicationContext (), " Time Out. ", Toast.LENGTH_LONG).show ();
                                Intent Fake = new Intent (ac_N_Req_RCG_2.this, FakeActivity.class);
                                Fake.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity (Fake);
                            }
                        } catch (Exception e) {
                            // This is reached when decryption fails or the JSON lacks a required
                            // key such as "success", "oparator", "oid", "name" or "pid".
                            progressDialog.dismiss ();
                            Toast.makeText (ac_N_Req_RCG_2.this, e.toString (), Toast.LENGTH_LONG).show ();
                        }
                    }
                }, new Response.ErrorListener () {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Called for network failures, HTTP errors and timeouts once the retry below is
                // used up.
                progressDialog.dismiss ();
                Toast.makeText (ac_N_Req_RCG_2.this, error.toString (), Toast.LENGTH_LONG).show ();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Only the user key and device id travel in clear form; the other request values
                // are inside the encrypted KEY_DATA field.
                Map<String, String> params = new HashMap<String, String> ();
                params.put ("KEY_USERKEY", userKey);
                params.put ("KEY_DEVICE", deviceId);
                params.put ("KEY_DATA", encryptedData);
                return params;
            }
        };

        // A new request queue is created on each call.
        RequestQueue requestQueue = Volley.newRequestQueue (ac_N_Req_RCG_2.this);
        // Volley's policy: the first attempt waits 120000 ms, and there is one retry, whose
        // timeout grows by the 1.0 multiplier to 120000 + 120000 × 1.0 = 240000 ms.
        request.setRetryPolicy (new DefaultRetryPolicy (120000, 1, 1.0f));
        requestQueue.add (request);
    }
    /* -----------------------------------------------------------------------------------------------------------------------------------------------
    *****************************************   ON CREATE performs first onCreate(Bundle savedInstanceState)  ******************************************
    *-----------------------------------------------------------------------------------------------------------------------------------------------
*/
    /** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.ac_2_n_re_activity_main_2_service);


        localDb = new DatabaseHelper (this);

        // This list must exist before loadOperators runs, because the response handler appends to
        // it.
        operatorItems = new ArrayList<> ();// OPERATOR DATA STORAGE

// ---------------------------------------------------------------------------------------------------------------------
//*******************************   GET DATA FROM SHARED PRE AND STORE IT FOR THE USE ***********************************
// ---------------------------------------------------------------------------------------------------------------------

        SharedPreferences preferences = this.getSharedPreferences ("MyPref", MODE_PRIVATE);
        // Missing preferences fall back to 0 for ints and null for strings; url stays null if
        // KEY_url was never stored.
        userId = preferences.getInt ("KEY_id", 0);
        userName = preferences.getString ("KEY_userName", null);
        userType = preferences.getInt ("KEY_type", 0);
        deviceId = preferences.getString ("KEY_deviceId", null);
        brand = preferences.getString ("KEY_brand", null);
        balance = preferences.getString ("KEY_balance", null);
        url = preferences.getString ("KEY_url", null);
        lockFlag = preferences.getInt ("KEY_lock", 0);
        domain  = preferences.getString("domain","");
        // The base URL is the stored domain followed by a string resource.
        baseUrl = domain + getResources().getString(R.string.version_a_Recharge);

// ---------------------------------------------------------------------------------------------------------------------
//*******************************        GET DATA FROM  INTENT AND STORE IT FOR THE USE        ***********************************
// ---------------------------------------------------------------------------------------------------------------------

        Intent intent = getIntent ();
        // A missing KEY_serviceId extra falls back to 0; a missing string extra gives null.
        userKey = intent.getStringExtra ("KEY_userKey");
        serviceId = intent.getIntExtra ("KEY_serviceId", 0);
        serviceName = intent.getStringExtra ("KEY_serviceName");
        countryId = intent.getStringExtra ("KEY_countryId");
        countryName = intent.getStringExtra ("KEY_countryName");
// ---------------------------------------------------------------------------------------------------------------------
//*******************************    GET DATA FROM  INTENT AND STORE IT FOR THE USE COMPLETE ***********************************
// ---------------------------------------------------------------------------------------------------------------------


        /* -----------------------------------------------------------------------------------------------------------------------------------------------
        *-----------*********** Activity TAP responsible client programming **************--------------
        *-----------------------------------------------------------------------------------------------------------------------------------------------
        * */
        // Tab Host
        TabHost mTabHost = findViewById (R.id.tabHost);
        // setup() must come before addTab when the TabHost is not hosted by a TabActivity.
        mTabHost.setup ();
        // Service tab
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec (serviceName);
        tabSpec.setContent (R.id.rechargeOption);
        tabSpec.setIndicator (serviceName);
        mTabHost.addTab (tabSpec);
        // Reports tab
        tabSpec = mTabHost.newTabSpec ("Reports");
        tabSpec.setContent (R.id.reports);
        tabSpec.setIndicator ("Reports");
        mTabHost.addTab (tabSpec);

        // Toolbar setup
        toolbar = findViewById (R.id.toolbar);
        toolbar.setTitle (brand);
        setSupportActionBar (toolbar);

        ImageView toolBarIcon = toolbar.findViewById (R.id.toolBar_icon);
        // Only the exact value 1 shows the lock icon.
        if (lockFlag == 1) {
            toolBarIcon.setImageResource (R.drawable.toolbar_lock_black);
        } else {
            toolBarIcon.setImageResource (R.drawable.toolbar_service_black);
        }
        getSupportActionBar ().setDisplayHomeAsUpEnabled (true); // Enable Navigation Menu Back / Home
        getSupportActionBar ().setDisplayShowHomeEnabled (true); // Enable Navigation Menu Back / Home
        getSupportActionBar ().setHomeAsUpIndicator (R.drawable.ic_toolbar_home_black); // Navigation Icon
        toolbar.setNavigationOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {

                // Returns to SecondActivity as the root of a cleared task, carrying only the user
                // key.
                Intent homeIntent = new Intent (ac_N_Req_RCG_2.this, SecondActivity.class);
                homeIntent.putExtra ("KEY_userKey", userKey);
                homeIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);  // Starts the home screen as the root of a new, cleared task.
                startActivity (homeIntent);
            }
        });

        // Building process Dialog
        progressDialog = new ProgressDialog (this);

        // The dialog has to be built here, before loadOperators below, because loadOperators shows
        // it immediately.
        progressDialog.setMessage ("Loading.....");
        progressDialog.setCancelable (false);
        // Check Internet Connection
        networkChecker = new NetworkChecker (getApplicationContext ());
        // Connectivity is checked once here. When the device is offline, the screen keeps an empty
        // grid.
        isConnected = networkChecker.isConnected ();
        new ReportMenu (this, userKey);
        new ServiceListManager (ac_N_Req_RCG_2.this, userKey);


        // GRID VIEW
        layoutManager = new GridLayoutManager (this, 3);
        recyclerView = findViewById (R.id.operator_recycler);
        recyclerView.setHasFixedSize (true);
        recyclerView.setLayoutManager (layoutManager);

        if (isConnected) {
            loadOperators(); // Load operators from the server
        } else {
            Toast.makeText (getApplicationContext (), "No Internet Connection.", Toast.LENGTH_LONG).show ();
        }

        // GRID VIEW

        recyclerView.addOnItemTouchListener(new RecyclerTapListener (this, new RecyclerTapListener.OnItemClickListener () {
            @Override
            public void onItemClick(View view, int position) {

                // The position indexes the parallel arrays. For example, a tap on the fourth cell
                // (position 3) forwards operatorIds[3], operatorNames[3] and operatorPids[3],
                // together with the service and country values this screen received.
                String operatorCode = operatorIds[position];
                String operatorName = operatorNames[position];
                String operatorPId = operatorPids[position];
                Intent morInfoActivity = new Intent (ac_N_Req_RCG_2.this, ac_N_Req_RCG_3.class);
                morInfoActivity.putExtra ("KEY_userKey", userKey);
                morInfoActivity.putExtra ("KEY_serviceId", serviceId);
                morInfoActivity.putExtra ("KEY_serviceName", serviceName);
                morInfoActivity.putExtra ("KEY_countryId", countryId);
                morInfoActivity.putExtra ("KEY_countryName", countryName);
                morInfoActivity.putExtra ("KEY_operatorCode", operatorCode);
                morInfoActivity.putExtra ("KEY_operatorName", operatorName);
                morInfoActivity.putExtra ("KEY_pId", operatorPId);

                startActivity (morInfoActivity);




            }
        }));


    }

   }
