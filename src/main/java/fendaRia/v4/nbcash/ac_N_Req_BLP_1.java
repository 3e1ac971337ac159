/*
 * Lists the bill-pay providers for one service in a three-column grid and opens the next request
 * step for the provider tapped. onCreate reads the session from "MyPref" and the service id and
 * name from the intent. It then sets up the tabs, toolbar and grid, and calls fetchBillProviders
 * only when the device reports a connection. That method posts an AES-encrypted, hex-encoded
 * parameter string to the server's billProviders endpoint. On success it fills three parallel
 * arrays and the adapter's provider list in the same order, and the tap listener reads those
 * arrays by grid position.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.DatabaseHelper;
import app.adapter.NetworkChecker;
import app.adapter.ProviderAdapter;
import app.adapter.ProviderItem;
import app.adapter.ReportMenu;

import app.util.OperatorKeys;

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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ac_N_Req_BLP_1 extends AppCompatActivity {

    /**
     * Session values come from preferences. url is the server base for the billProviders request,
     * and serviceId and serviceName come from the launching intent.
     */
    private String url,userName, brand,balance,userKey,deviceId,serviceName, domain, baseUrl;
    private int userLevel, userId, serviceId, lockStatus;
    private Boolean connected = false;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private ProviderAdapter adapter;
    /**
     * Adapter data, created empty in onCreate before any fetch; each ProviderItem is appended in
     * the same order as the arrays below.
     */
    private ArrayList providers;
    /**
     * Parallel arrays sized to the server's billPay array, so grid position i maps to entry i in
     * each. They stay null until a fetch succeeds.
     */
    private String[] providerIds;
    private String[] providerNames;
    private String[] requiredFields;
    private String encryptedData = "";
    private DatabaseHelper dbHelper;

    /**
     * Builds the parameter map and encrypts its toString form into encryptedData. It then shows
     * the progress dialog and queues one POST on a queue made for this call only.
     */
    private void fetchBillProviders(){
        //HashMap to hold all our parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("KEY_USERID", String.valueOf(userId));
        params.put("KEY_USERNAME",userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_SERVICE", String.valueOf(serviceId));
        
        try {
            AesCipher  cipher = new AesCipher();
            encryptedData = AesCipher.toHex(cipher.encrypt(params.toString()));
        }
        catch (Exception ex){Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();}

        progressDialog.show();

        StringRequest billProviderRequest = new StringRequest(Request.Method.POST, url + "/billProviders", new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    AesCipher  cipher = new AesCipher();
                    response = new String(cipher.decrypt(response));
                    JSONObject obj = new JSONObject(response);

                    int success = obj.getInt("success");
                    if (success ==1 ){
                        // A success reply must carry the billPay array. A missing array, or a
                        // missing comCode, operator or req_fields key, throws into the catch
                        // below, which toasts the message without attaching an adapter.
                        JSONArray arrayOperators = obj.getJSONArray("billPay");
                        providerIds = new String[arrayOperators.length()];
                        providerNames = new String[arrayOperators.length()];
                        requiredFields = new String[arrayOperators.length()];
                        for(int a=0;a<arrayOperators.length();a++){
                            JSONObject billPay = arrayOperators.getJSONObject(a);
                            providerIds[a]      = billPay.getString("comCode");
                            providerNames[a]    = billPay.getString("operator");
                            requiredFields[a]   = billPay.getString("req_fields");

                            //compress operator name to obtain key
                            String compressName = providerNames[a].toLowerCase().replaceAll(" ", "");
                            OperatorKeys.resolve(compressName);

                            providers.add(new ProviderItem(providerIds[a], providerNames[a]));
                        }
                        // The adapter is attached only after the loop, so the grid shows the whole
                        // list at once. The label switches to the provider prompt only on this
                        // path.
                        adapter = new ProviderAdapter(ac_N_Req_BLP_1.this, providers);
                        recyclerView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        //Update label title
                        TextView txtLabel = findViewById(R.id.textUtility);
                        txtLabel.setText("Choose Provider:");
                    }
                    else if (success ==0 ){
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                    }
                    else if (success ==2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent in = new Intent(ac_N_Req_BLP_1.this, FakeActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(in);
                    } else if (success==3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent in = new Intent(ac_N_Req_BLP_1.this, FakeActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(in);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent in = new Intent(ac_N_Req_BLP_1.this, FakeActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(in);
                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    //displaying the error in toast if occurrs
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                //displaying the error in toast if occurrs
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley reads these POST fields when it sends the request; encryptedData was set
            // before queuing.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String >();
                //adding the parameters to the request
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Stops this per-call queue once its request finishes, so the queue's worker threads do
        // not outlive the request.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        // Same policy as the rate sync: a two-minute initial timeout and one retry.
        billProviderRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(billProviderRequest);
    }

    /**
     * providers must exist before fetchBillProviders appends to it. The intent extras must be read
     * before the tabs are built, because the first tab is titled with serviceName.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billpay_2_layout);
        dbHelper = new DatabaseHelper(this);
        providers = new ArrayList<>();
        SharedPreferences preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = preferences.getInt("KEY_id",0);
        userName = preferences.getString("KEY_userName", null);
        userLevel = preferences.getInt("KEY_type",0);
        deviceId = preferences.getString("KEY_deviceId",null);
        brand=preferences.getString("KEY_brand",null);
        balance=preferences.getString("KEY_balance",null);
        url   =preferences.getString("KEY_url",null);
        lockStatus=preferences.getInt("KEY_lock",0);
        domain=preferences.getString("domain", "");
        baseUrl = domain+getResources().getString(R.string.baseUrl);

        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId",0);
        serviceName = intent.getStringExtra("KEY_serviceName");

        TabHost tabs = findViewById(R.id.tab_host);
        tabs.setup();
        TabHost.TabSpec spec = tabs.newTabSpec(serviceName);
        spec.setContent(R.id.tab1);
        spec.setIndicator(serviceName);
        tabs.addTab(spec);
        spec = tabs.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabs.addTab(spec);

        toolbar      = findViewById(R.id.newactionBar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView lockImage = toolbar.findViewById(R.id.appLock);
        if (lockStatus==1) lockImage.setImageResource(R.drawable.unlocked);
        else lockImage.setImageResource(R.drawable.locklocker);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.navleft);
        // Up navigation returns to SecondActivity with the user key and clears the task, so this
        // screen leaves the back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(ac_N_Req_BLP_1.this, SecondActivity.class);
                in.putExtra("KEY_userKey",userKey);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(in);

            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        //check internet connection
        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isConnected();

        //toolbar menu
        new ReportMenu(ac_N_Req_BLP_1.this, userKey);
        new ServiceListManager(ac_N_Req_BLP_1.this, userKey);

        // prep recycler view for menu options
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView = findViewById(R.id.recyclerViewId);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // compile data on the recycler view
        if(connected) fetchBillProviders();
        else{
            Toast.makeText(getApplicationContext(),"No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

        // start new activity on user input
        recyclerView.addOnItemTouchListener(new RecyclerTapListener(this, new RecyclerTapListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position)
            {
                Intent in = new Intent(ac_N_Req_BLP_1.this, ac_N_Req_BLP_0.class);
                in.putExtra("KEY_userKey", userKey);
                in.putExtra("KEY_serviceId",serviceId);
                in.putExtra("KEY_serviceName", serviceName);
                in.putExtra("KEY_providerId", providerIds[position]);
                in.putExtra("KEY_providerName", providerNames[position]);
                in.putExtra("KEY_reqFields", requiredFields[position]);
                startActivity(in);
            }
        }));
    }
}
