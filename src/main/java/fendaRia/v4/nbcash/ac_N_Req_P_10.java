/*
 * Shows a three-column grid of operators for the service named in the launching intent, loaded
 * from the server, and opens ac_N_Req_Pack_11 for the tapped operator. onCreate reads the session
 * from the "MyPref" shared preferences and the intent extras, then builds the two tabs and the
 * toolbar. It calls loadOperators only if NetworkChecker reports a connection at that moment.
 * loadOperators encrypts the user name and level, posts them with the user key and device id, and
 * decrypts the reply. It then fills operatorIds, operatorNames and the adapter list in one loop,
 * so the tap handler can index the arrays by grid position.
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
import com.android.volley.RetryPolicy;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ac_N_Req_P_10 extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * url is the server base read from preferences; every request path in this screen is appended
     * to it.
     */
    private String brand, balance, url, domain = "", apiPrefix = "", userKey;
    private String deviceId;
    private String userName, serviceName;
    private int userId, userLevel, serviceId;
    private String encryptedData;
    private DatabaseHelper localDb;
    /**
     * Parallel arrays: index i of operatorIds and operatorNames describes the same operator as
     * item i of itemListO and cell i of the grid.
     */
    private String[] operatorCodes, operatorIds, operatorNames;
    private ProgressDialog progress;
    /**
     * Connectivity snapshot taken once in onCreate; it decides whether the operator request is
     * sent at all.
     */
    private Boolean isActive = false;
    private NetworkChecker netCheck;
    private int blockStatus;
    private GridLayoutManager gridLayoutManager;
    private RecyclerView recyclerView;
    private OperatorAdapter adapterOperator;
    /**
     * Backing list handed to OperatorAdapter; a successful load appends to it in server order.
     */
    private ArrayList itemListO;

    /**
     * Sends one encrypted POST for the operator list and fills the grid from the decrypted reply;
     * the progress dialog shown here is dismissed on every outcome path.
     */
    private void loadOperators() {
        // HashMap.toString() turns this map into text such as "{KEY_USERNAME=u1, KEY_USERLEVEL=2}"
        // (entry order is not fixed), and that text is what gets encrypted.
        Map params = new HashMap<>();
        // String.valueOf turns a missing user name (null from preferences) into the text "null"
        // rather than throwing.
        params.put("KEY_USERNAME", String.valueOf(userName));
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        // User name and level are sent encrypted as KEY_DATA
        try {
            AesCipher crypt = new AesCipher();
            encryptedData = AesCipher.toHex(crypt.encrypt(params.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // Shown before queuing; each branch of both listeners below calls dismiss.
        progress.show();
        final Request request = new StringRequest(Request.Method.POST, url + "/pkgOptList", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    AesCipher ac = new AesCipher();
                    // The whole response body is treated as cipher text; a decryption or JSON
                    // failure lands in the catch below, which dismisses the dialog and shows the
                    // exception.
                    byte[] decrypted = ac.decrypt(response.toString());
                    String res = new String(decrypted);
                    JSONObject json = new JSONObject(res);
                    // The "success" code selects the outcome: 1 fills the grid, 0 reports no
                    // operators, 3 reports a blocked IP, and 2 or any other value is treated as a
                    // time-out. Codes 2, 3 and the rest also leave for FakeActivity.
                    int rec = json.getInt("success");


                    if (rec == 1) {
                        JSONArray oparator = json.getJSONArray("oparator");
                        // Arrays are resized to this reply, e.g. 4 entries give indices 0 to 3,
                        // matching the positions the loop appends to itemListO.
                        operatorCodes = new String[oparator.length()];
                        operatorIds = new String[oparator.length()];
                        operatorNames = new String[oparator.length()];

                        for (int i = 0; i<oparator.length(); i++) {
                            JSONObject ope = oparator.getJSONObject(i);
                            operatorIds[i] = ope.getString("id");
                            operatorNames[i] = ope.getString("name");

                            // Lowercases the name and strips spaces, e.g. "Mobile Net One" becomes
                            // "mobilenetone".
                            String imgname = operatorNames[i].toLowerCase().replaceAll(" ", "");
                            StringUtils.normalize(imgname);

                            // Appended in the same loop as the array writes, so list position and
                            // array index stay aligned.
                            itemListO.add(new OperatorItem(operatorIds[i], operatorNames[i]));
                        }

                        // A new adapter is attached for each successful reply and refreshed right
                        // away.
                        adapterOperator = new OperatorAdapter(ac_N_Req_P_10.this, itemListO);
                        recyclerView.setAdapter(adapterOperator);
                        adapterOperator.notifyDataSetChanged();
                        progress.dismiss();

                    } else if (rec == 0) {
                        progress.dismiss();
                        Toast.makeText(getApplicationContext(), "No Operator", Toast.LENGTH_SHORT).show();
                    } else if (rec == 2) {
                        progress.dismiss();
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent actIntent = new Intent(ac_N_Req_P_10.this, FakeActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return
                        // to this screen afterwards.
                        actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(actIntent);
                    } else if (rec == 3) {
                        progress.dismiss();
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent actIntent = new Intent(ac_N_Req_P_10.this, FakeActivity.class);
                        actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(actIntent);
                    } else {
                        progress.dismiss();
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent actIntent = new Intent(ac_N_Req_P_10.this, FakeActivity.class);
                        actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(actIntent);
                    }

                } catch (Exception e) {
                    progress.dismiss();
                    Toast.makeText(ac_N_Req_P_10.this, "Exception:" + e, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                Toast.makeText(ac_N_Req_P_10.this, "VolleyError:" + error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        // A fresh queue is made on each call. The 120000 ms timeout allows one retry, and with
        // backoff 1f that retry waits 120000 + 120000 × 1 = 240000 ms.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        int socketTimeout = 120000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        request.setRetryPolicy(policy);
        requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_n_request_category);

        localDb = new DatabaseHelper(this);
        itemListO = new ArrayList<>();

        // Session values saved elsewhere in the app; a missing key yields 0 for ints and null for
        // strings here.
        SharedPreferences preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = preferences.getInt("KEY_id", 0);
        userName = preferences.getString("KEY_userName", null);
        userLevel = preferences.getInt("KEY_type", 0);
        deviceId = preferences.getString("KEY_deviceId", null);
        brand = preferences.getString("KEY_brand", null);
        balance = preferences.getString("KEY_balance", null);
        url = preferences.getString("KEY_url", null);
        blockStatus = preferences.getInt("KEY_lock", 0);
        domain = preferences.getString("domain", "");
        apiPrefix = domain + getResources().getString(R.string.url_app_api);

        Intent in = getIntent();
        // The user key travels only through intents; every screen opened from here receives it
        // again.
        userKey = in.getStringExtra("KEY_userKey");

        serviceId = in.getIntExtra("KEY_serviceId", 0);
        serviceName = in.getStringExtra("KEY_serviceName");

        TabHost tabs = (TabHost) findViewById(R.id.tabhost);
        tabs.setup();
        // The first tab is labelled with the service name and shows the request form; the second
        // shows reports.
        TabHost.TabSpec recgTs = tabs.newTabSpec(serviceName);
        recgTs.setContent(R.id.request_form);
        recgTs.setIndicator(serviceName);
        tabs.addTab(recgTs);
        TabHost.TabSpec statTs = tabs.newTabSpec("Reports");
        statTs.setContent(R.id.status);
        statTs.setIndicator("Reports");
        tabs.addTab(statTs);

        toolbar = (Toolbar) findViewById(R.id.main_page_toolbar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.iconNet);
        // A lock value of exactly 1 shows the blocked icon; any other value, including the default
        // 0, shows the connected icon.
        if (blockStatus == 1) {
            imageView.setImageResource(R.drawable.ic_action_blocked);
        } else {
            imageView.setImageResource(R.drawable.ic_action_cloud_done);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        // Back navigation goes to SecondActivity in a cleared task instead of finishing this
        // activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ac_N_Req_P_10.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progress = new ProgressDialog(this);
        progress.setMessage("Loading.....");
        // Not cancelable, so only the dismiss calls in loadOperators close it.
        progress.setCancelable(false);
        netCheck = new NetworkChecker(getApplicationContext());
        isActive = netCheck.isConnected();
        ReportMenu reportMenu = new ReportMenu(ac_N_Req_P_10.this, userKey);
        ServiceListManager drawerMenu = new ServiceListManager(ac_N_Req_P_10.this, userKey);


        // Three cells per row.
        gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView = (RecyclerView) findViewById(R.id.gridViewOperator);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        // When offline, the request is skipped and the grid stays empty, so no item taps can reach
        // the arrays.
        if (isActive) {
            loadOperators();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        recyclerView.addOnItemTouchListener(new RecyclerTapListener(this, new RecyclerTapListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Grid position i reads index i of the arrays filled by loadOperators, then passes
                // the chosen operator id and name on with the service details.
                String companyId = operatorIds[position];
                String companyName = operatorNames[position];
                Intent basicInfo = new Intent(ac_N_Req_P_10.this, ac_N_Req_Pack_11.class);
                basicInfo.putExtra("KEY_userKey", userKey);
                basicInfo.putExtra("KEY_serviceId", serviceId);
                basicInfo.putExtra("KEY_serviceName", serviceName);
                basicInfo.putExtra("KEY_operatorId", companyId);
                basicInfo.putExtra("KEY_operatorName", companyName);
                startActivity(basicInfo);
            }
        }));
    }
}
