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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists where balance can be bought: the distributors of /findDistributor, one row each with
 * name, mobile and email.
 */
public class FindDistributorsActivity_Afer_Login extends AppCompatActivity {
    //internet
    private Boolean connected = false;
    private NetworkChecker networkChecker;
    //progress dialog
    private ProgressDialog progressDialog;
    //server
    private String encryptedData;
    private String url;
    //device
    private String deviceId;
    private String brand;
    private int lockState;
    //user
    private String userName;
    private int userType;
    private String userKey;
    //tool bar
    private Toolbar toolbar;
    //list: one {name, mobile, email} per distributor
    private RecyclerView recyclerView;
    private RowAdapter adapter;
    private final ArrayList distributors = new ArrayList();

    private void loadDistributors() {
        Map data = new HashMap();
        data.put("KEY_USERNAME", userName);
        data.put("KEY_USERLEVEL", String.valueOf(userType));
        try {
            encryptedData = AesCipher.toHex(new AesCipher().encrypt(data.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
        progressDialog.show();
        Request strReq = new StringRequest(Request.Method.POST, url + "/findDistributor", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject res = new JSONObject(new String(new AesCipher().decrypt(response)));
                    int success = res.getInt("success");

                    if (success == 1) {
                        JSONArray list = res.getJSONArray("distributor");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject d = list.getJSONObject(i);
                            distributors.add(new String[]{d.getString("name"), d.getString("mobile"), d.getString("email")});
                        }
                        adapter.notifyDataSetChanged();
                    } else if (success == 0) {
                        findViewById(R.id.distributor_empty).setVisibility(View.VISIBLE);
                        Toast.makeText(getApplicationContext(), res.getString("error"), Toast.LENGTH_LONG).show();
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(FindDistributorsActivity_Afer_Login.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        // 2 and any unknown code: the session is over.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(FindDistributorsActivity_Afer_Login.this, FakeActivity.class);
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
        strReq.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1f));
        requestQueue.add(strReq);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_distributor);
        //progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        //tab host
        TabHost host = (TabHost) findViewById(R.id.tabHost);
        host.setup();
        TabHost.TabSpec spec = host.newTabSpec("Distributors");
        spec.setContent(R.id.tab_page);
        spec.setIndicator("Distributors");
        host.addTab(spec);
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab_menu);
        spec.setIndicator("Reports");
        host.addTab(spec);

        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        userName = prefs.getString("KEY_userName", null);
        userType = prefs.getInt("KEY_type", 0);
        deviceId = prefs.getString("KEY_deviceId", null);
        brand = prefs.getString("KEY_brand", null);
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
                Intent intent = new Intent(FindDistributorsActivity_Afer_Login.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        //internet check
        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isConnected();
        //report
        new ReportMenu(this, userKey);
        new ServiceListManager(this, userKey);
        //distributor list
        recyclerView = (RecyclerView) findViewById(R.id.distributor_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new RowAdapter(this, distributors, R.layout.row_distributor, null) {
            @Override
            protected void bind(RowHolder row, Object item) {
                String[] distributor = (String[]) item;
                row.show(R.id.distributor_name, distributor[0]);
                row.show(R.id.distributor_mobile, distributor[1]);
                row.show(R.id.distributor_email, distributor[2]);
            }
        };
        recyclerView.setAdapter(adapter);

        if (connected) {
            loadDistributors();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }
}
