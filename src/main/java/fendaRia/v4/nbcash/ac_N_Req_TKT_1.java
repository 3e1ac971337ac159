package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.NetworkChecker;
import app.adapter.ProviderAdapter;
import app.adapter.ProviderItem;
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

/**
 * Lists the ticket providers of the service passed in the intent, in a three-column grid.
 * Tapping a provider opens ac_N_Req_TKT_0 with that provider.
 */
public class ac_N_Req_TKT_1 extends AppCompatActivity {

    private String url, userName, brand, userKey, deviceId, serviceName;
    private int userLevel, userId, serviceId, lockStatus;
    private Boolean connected = false;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private RecyclerView recyclerView;
    private final ArrayList providers = new ArrayList();
    /**
     * Parallel to providers: filled from the same "billPay" entries, so a grid position indexes
     * both.
     */
    private String[] providerIds;
    private String[] providerNames;
    private String encryptedData = "";

    /**
     * Posts the user and service, encrypted, to url + "/billProviders" and fills the grid from
     * the "billPay" array of the reply.
     */
    private void fetchTicketProviders() {
        HashMap<String, String> params = new HashMap<>();
        params.put("KEY_USERID", String.valueOf(userId));
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_SERVICE", String.valueOf(serviceId));

        try {
            encryptedData = AesCipher.toHex(new AesCipher().encrypt(params.toString()));
        }
        catch (Exception ex){Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();}

        progressDialog.show();

        StringRequest providerRequest = new StringRequest(Request.Method.POST, url + "/billProviders", new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject obj = new JSONObject(new String(new AesCipher().decrypt(response)));

                    int success = obj.getInt("success");
                    if (success == 1) {
                        JSONArray arrayProviders = obj.getJSONArray("billPay");
                        providerIds = new String[arrayProviders.length()];
                        providerNames = new String[arrayProviders.length()];
                        providers.clear();
                        for (int a = 0; a < arrayProviders.length(); a++) {
                            JSONObject provider = arrayProviders.getJSONObject(a);
                            providerIds[a] = provider.getString("comCode");
                            providerNames[a] = provider.getString("operator");
                            providers.add(new ProviderItem(providerIds[a], providerNames[a]));
                        }
                        recyclerView.setAdapter(new ProviderAdapter(ac_N_Req_TKT_1.this, providers));

                        TextView txtLabel = findViewById(R.id.textUtility);
                        txtLabel.setText("Choose Provider:");
                    }
                    else if (success == 0) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                    }
                    else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent in = new Intent(ac_N_Req_TKT_1.this, FakeActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(in);
                    } else {
                        // 2 and any unknown code: the session is over.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent in = new Intent(ac_N_Req_TKT_1.this, FakeActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(in);
                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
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
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        providerRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(providerRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_providers);
        SharedPreferences preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = preferences.getInt("KEY_id", 0);
        userName = preferences.getString("KEY_userName", null);
        userLevel = preferences.getInt("KEY_type", 0);
        deviceId = preferences.getString("KEY_deviceId", null);
        brand = preferences.getString("KEY_brand", null);
        url = preferences.getString("KEY_url", null);
        lockStatus = preferences.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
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

        toolbar = findViewById(R.id.newactionBar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView lockImage = toolbar.findViewById(R.id.appLock);
        if (lockStatus == 1) lockImage.setImageResource(R.drawable.unlocked);
        else lockImage.setImageResource(R.drawable.locklocker);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.navleft);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(ac_N_Req_TKT_1.this, SecondActivity.class);
                in.putExtra("KEY_userKey", userKey);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(in);
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isConnected();

        new ReportMenu(ac_N_Req_TKT_1.this, userKey);
        new ServiceListManager(ac_N_Req_TKT_1.this, userKey);

        recyclerView = findViewById(R.id.recyclerViewId);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        if (connected) fetchTicketProviders();
        else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

        recyclerView.addOnItemTouchListener(new RecyclerTapListener(this, new RecyclerTapListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent in = new Intent(ac_N_Req_TKT_1.this, ac_N_Req_TKT_0.class);
                in.putExtra("KEY_userKey", userKey);
                in.putExtra("KEY_serviceId", serviceId);
                in.putExtra("KEY_serviceName", serviceName);
                in.putExtra("KEY_providerId", providerIds[position]);
                in.putExtra("KEY_providerName", providerNames[position]);
                startActivity(in);
            }
        }));
    }
}
