package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.NetworkChecker;
import app.adapter.OnLoadMoreListener;
import app.adapter.ReportMenu;
import app.adapter.ResellerAdapter;
import app.adapter.ResellerItem;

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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's sub-resellers, 20 per page from /rsListReport: the next page loads when the list is
 * scrolled near its end, pull-to-refresh reloads the first. A tap on a row opens ResellerAdapter's
 * reseller menu, which reads the session key from userKey.
 */
public class ac_RSR_list extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    public static String userKey;

    private RecyclerView resellerList;
    private ResellerAdapter resellerAdapter;
    private final ArrayList resellers = new ArrayList();
    private SwipeRefreshLayout refreshLayout;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;

    private String brand, userName, deviceId, serverUrl, encryptedData;
    private int userType, lockState;
    private int offset = 20;
    private Boolean isOnline = false, isRefreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rsr_list);

        TabHost host = findViewById(R.id.tabHost);
        host.setup();
        TabHost.TabSpec spec = host.newTabSpec("Resellers");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Resellers");
        host.addTab(spec);
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);

        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = prefs.getString("KEY_brand", null);
        userName = prefs.getString("KEY_userName", null);
        userType = prefs.getInt("KEY_type", 0);
        deviceId = prefs.getString("KEY_deviceId", null);
        serverUrl = prefs.getString("KEY_url", null);
        lockState = prefs.getInt("KEY_lock", 0);
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = findViewById(R.id.ResellerToolbar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView lockIcon = toolbar.findViewById(R.id.toolbarLock);
        if (lockState == 1) {
            lockIcon.setImageResource(R.drawable.up_lock);
        } else {
            lockIcon.setImageResource(R.drawable.lock);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ac_RSR_list.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        isOnline = networkChecker.isConnected();

        new ReportMenu(this, userKey);
        new ServiceListManager(this, userKey);

        // The layout manager must be set before the adapter is built: the adapter wires its
        // paging from it.
        resellerList = findViewById(R.id.rsr_list);
        resellerList.setHasFixedSize(true);
        resellerList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        resellerAdapter = new ResellerAdapter(this, resellers, resellerList);
        resellerList.setAdapter(resellerAdapter);

        refreshLayout = findViewById(R.id.rsr_refresh);
        refreshLayout.setOnRefreshListener(this);

        resellerAdapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A null row is the loading footer; the reply removes it again.
                resellers.add(null);
                resellerAdapter.notifyItemInserted(resellers.size() - 1);
                offset = offset + 20;
                isRefreshing = false;
                loadResellers();
            }
        });

        loadResellers();
    }

    @Override
    public void onRefresh() {
        offset = 20;
        isRefreshing = true;
        loadResellers();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Drops the loading footer, if the list ends with one.
     */
    private void removeLoadingRow() {
        if (resellers.size() > 0 && resellers.get(resellers.size() - 1) == null) {
            resellers.remove(resellers.size() - 1);
            resellerAdapter.notifyItemRemoved(resellers.size());
        }
    }

    private void loadResellers() {
        if (!isOnline) {
            removeLoadingRow();
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> data = new HashMap<>();
        data.put("KEY_USERNAME", userName);
        data.put("KEY_USERLEVEL", String.valueOf(userType));
        data.put("OFFSET", String.valueOf(offset));
        try {
            encryptedData = AesCipher.toHex(new AesCipher().encrypt(data.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The blocking dialog only for the first page, not while scrolling or refreshing.
        if (offset == 20 && !isRefreshing) {
            progressDialog.show();
        }

        StringRequest strReq = new StringRequest(Request.Method.POST, serverUrl + "/rsListReport", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(new String(new AesCipher().decrypt(response)));
                    int success = json.getInt("success");
                    if (success == 1) {
                        if (json.getInt("data") == 1) {
                            JSONArray list = json.getJSONArray("list");
                            // A refresh replaces the list; a later page replaces the footer.
                            if (isRefreshing) {
                                resellers.clear();
                                isRefreshing = false;
                            } else {
                                removeLoadingRow();
                            }
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject rs = list.getJSONObject(i);
                                resellers.add(new ResellerItem(rs.getString("id"), rs.getString("username"), rs.getString("balance"),
                                        rs.getString("mobile"), rs.getString("email"), rs.getInt("status"), resellers.size()));
                            }
                            resellerAdapter.notifyDataSetChanged();
                            resellerAdapter.resetLoading();
                        } else {
                            removeLoadingRow();
                        }
                    } else if (success == 0) {
                        removeLoadingRow();
                        if (resellers.isEmpty()) {
                            Toast.makeText(getApplicationContext(), "No Reseller.", Toast.LENGTH_SHORT).show();
                        }
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_RSR_list.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        // 2 and any unknown code: the session is over.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_RSR_list.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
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

        RequestQueue queue = Volley.newRequestQueue(ac_RSR_list.this);
        strReq.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        queue.add(strReq);
    }
}
