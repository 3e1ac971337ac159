package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.NetworkChecker;
import app.adapter.ReportMenu;
import app.adapter.RowAdapter;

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

import org.json.JSONObject;

/**
 * Shows the current offers: the "offer" field of /dashboard, split at "," into one row each.
 */
public class ac_Offers extends AppCompatActivity {

    //Internet
    private Boolean connected = false;
    private NetworkChecker networkChecker;
    //Server
    private String url;
    //device
    private String deviceId;
    private String brand;
    private int lockState;
    //user
    private String userKey;
    private String userName;
    //tool bar
    private Toolbar toolbar;
    //recycler view
    private RecyclerView recyclerView;
    private RowAdapter adapter;
    private final ArrayList offers = new ArrayList();
    //loading dialog
    private ProgressDialog progressDialog;

    private void loadOffers() {
        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST, url + "/dashboard", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject res = new JSONObject(new String(new AesCipher().decrypt(response)));
                    int success = res.getInt("success");
                    if (success == 1) {
                        if (res.has("offer")) {
                            for (String offer : res.getString("offer").split(",")) {
                                if (!offer.trim().isEmpty()) offers.add(offer.trim());
                            }
                        }
                        adapter.notifyDataSetChanged();
                        if (offers.isEmpty()) findViewById(R.id.offer_empty).setVisibility(View.VISIBLE);
                    } else if (success == 0) {
                        Toast.makeText(getApplicationContext(), res.getString("error"), Toast.LENGTH_LONG).show();
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(ac_Offers.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        // 2 and any unknown code: the session is over.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(ac_Offers.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {
            // /dashboard takes the user name as a plain field, no KEY_DATA.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_USERNAME", userName);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        strReq.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(strReq);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers);
        //internet check
        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isConnected();
        //progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        //Tab Host
        TabHost host = (TabHost) findViewById(R.id.tabHost);
        host.setup();
        TabHost.TabSpec spec1 = host.newTabSpec("Offers");
        spec1.setContent(R.id.tab_page);
        spec1.setIndicator("Offers");
        host.addTab(spec1);
        TabHost.TabSpec spec2 = host.newTabSpec("Reports");
        spec2.setContent(R.id.tab_menu);
        spec2.setIndicator("Reports");
        host.addTab(spec2);
        //system
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = prefs.getString("KEY_brand", null);
        userName = prefs.getString("KEY_userName", null);
        deviceId = prefs.getString("KEY_deviceId", null);
        url = prefs.getString("KEY_url", null);
        lockState = prefs.getInt("KEY_lock", 0);
        userKey = getIntent().getStringExtra("KEY_userKey");
        //tool bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView lock = (ImageView) toolbar.findViewById(R.id.lock);
        if (lockState == 1) {
            lock.setImageResource(R.drawable.ic_lock);
        } else {
            lock.setImageResource(R.drawable.ic_unlock);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ac_Offers.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        //report menu
        new ReportMenu(this, userKey);
        new ServiceListManager(this, userKey);
        //offers
        recyclerView = (RecyclerView) findViewById(R.id.offer_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new RowAdapter(this, offers, R.layout.row_offer, null) {
            @Override
            protected void bind(RowHolder row, Object item) {
                row.show(R.id.offer_text, (String) item);
            }
        };
        recyclerView.setAdapter(adapter);

        if (connected) {
            loadOffers();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }
}
