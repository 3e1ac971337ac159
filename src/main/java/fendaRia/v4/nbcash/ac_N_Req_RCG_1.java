/*
 * Shows a three-column grid of countries for the service named in the launching intent, loaded
 * from the server, and opens ac_N_Req_RCG_2 for the tapped country. onCreate restores the session
 * from the "MyPref" shared preferences and the intent extras, builds the tabs and toolbar, and
 * calls loadCountries only when NetworkChecker reports a connection. loadCountries sends the
 * encrypted user name and level, together with the user key and device id, to url +
 * "/intCountryList". It decrypts the reply and writes countryIds, countryNames and the adapter
 * list in one loop. The tap handler relies on that shared order to map a grid position back to a
 * country id and name.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.CountryAdapter;
import app.adapter.CountryItem;
import app.adapter.DatabaseHelper;
import app.adapter.NetworkChecker;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ac_N_Req_RCG_1 extends AppCompatActivity {
    private Toolbar mainToolbar;
    private String deviceId, userName;
    private int userId, userLevel;
    /**
     * url comes from preferences and is the base that "/intCountryList" is appended to.
     */
    private String brand, balance, url, domain = "", apiPrefix = "", userKey;
    private final List itemListN = new ArrayList();
    private final List itemListR = new ArrayList();
    private final List itemListM = new ArrayList();
    private String encryptedData;
    private DatabaseHelper localDb;
    private ProgressDialog progress;
    private String serviceName;
    private int serviceId, blockStatus;
    private NetworkChecker netCheck;
    private GridLayoutManager gridLayoutManager;
    private RecyclerView recyclerView;
    private CountryAdapter countryAdapter;
    /**
     * List behind CountryAdapter; each successful load appends the countries to it in the order
     * the server sent them.
     */
    private ArrayList itemListC;
    /**
     * Set once in onCreate from NetworkChecker; it gates the only call to loadCountries.
     */
    private Boolean isActive = false;
    /**
     * Parallel arrays: index i in both holds the country shown at grid position i.
     */
    private String[] countryIds, countryNames;

    /**
     * Posts one encrypted request for the country list and fills the grid; the dialog it shows is
     * closed by every branch of the response and error listeners.
     */
    private void loadCountries() {
        // The map's toString() form, e.g. "{KEY_USERNAME=u1, KEY_USERLEVEL=2}" with entries in no
        // fixed order, is the plain text that gets encrypted.
        Map params = new HashMap<>();
        // A null user name from preferences becomes the text "null" through String.valueOf.
        params.put("KEY_USERNAME", String.valueOf(userName));
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        // User name and level are sent encrypted as KEY_DATA
        try {
            AesCipher crypt = new AesCipher();
            encryptedData = AesCipher.toHex(crypt.encrypt(params.toString()));
        } catch (Exception e) {
            // On an encryption failure a toast is shown and the request still goes out, carrying
            // whatever encryptedData held before (null the first time).
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progress.show();
        final Request request = new StringRequest(Request.Method.POST, url + "/intCountryList", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    AesCipher ac = new AesCipher();
                    // The reply must decrypt to a JSON object. Any exception while decrypting or
                    // parsing goes to the catch below, which dismisses the dialog and toasts the
                    // exception text.
                    byte[] decrypted = ac.decrypt(response.toString());
                    String res = new String(decrypted);
                    JSONObject json = new JSONObject(res);
                    // The "success" value chooses the branch: 1 lists countries, 0 shows "No
                    // Country", 3 reports a blocked IP, and 2 or anything else is a time-out. The
                    // last three also switch to FakeActivity.
                    int rec = json.getInt("success");

                    if (rec == 1) {
                        JSONArray countries = json.getJSONArray("country");
                        // Sized per reply, e.g. 5 countries give indices 0 to 4, the same
                        // positions the loop adds to itemListC.
                        countryIds = new String[countries.length()];
                        countryNames = new String[countries.length()];
                        for (int i = 0; i < countries.length(); i++) {
                            JSONObject country = countries.getJSONObject(i);
                            countryIds[i] = country.getString("id");
                            countryNames[i] = country.getString("name");
                            // Lowercased with spaces removed, e.g. "New Zealand" becomes
                            // "newzealand".
                            String imgname = countryNames[i].toLowerCase().replaceAll(" ", "");
                            StringUtils.normalize(imgname);

                            // Added in the same iteration that writes both arrays, which keeps
                            // list and arrays in step.
                            itemListC.add(new CountryItem(countryIds[i], countryNames[i]));
                        }

                        // A new adapter wraps itemListC on each successful reply and is attached
                        // to the grid.
                        countryAdapter = new CountryAdapter(ac_N_Req_RCG_1.this, itemListC);
                        recyclerView.setAdapter(countryAdapter);
                        countryAdapter.notifyDataSetChanged();
                        progress.dismiss();

                    } else if (rec == 0) {
                        progress.dismiss();
                        Toast.makeText(ac_N_Req_RCG_1.this, "No Country", Toast.LENGTH_SHORT).show();
                    } else if (rec == 2) {
                        progress.dismiss();
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent actIntent = new Intent(ac_N_Req_RCG_1.this, FakeActivity.class);
                        // Clearing the task leaves FakeActivity as the only screen on the back
                        // stack.
                        actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(actIntent);
                    } else if (rec == 3) {
                        progress.dismiss();
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent actIntent = new Intent(ac_N_Req_RCG_1.this, FakeActivity.class);
                        actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(actIntent);
                    } else {
                        progress.dismiss();
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent actIntent = new Intent(ac_N_Req_RCG_1.this, FakeActivity.class);
                        actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(actIntent);
                    }

                } catch (Exception e) {
                    progress.dismiss();
                    Toast.makeText(ac_N_Req_RCG_1.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                Toast.makeText(ac_N_Req_RCG_1.this, error.toString(), Toast.LENGTH_SHORT).show();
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

        // A new queue is created per load. With the 120000 ms timeout, one retry and multiplier
        // 1f, the retry's timeout is 120000 + 120000 × 1 = 240000 ms.
        RequestQueue requestQueue = Volley.newRequestQueue(ac_N_Req_RCG_1.this);
        int socketTimeout = 120000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        request.setRetryPolicy(policy);
        requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_n_request_countries_1);
        localDb = new DatabaseHelper(this);
        itemListC = new ArrayList<>();

        // Preference values written elsewhere in the app; absent keys give 0 or null.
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
        // The user key is read from the intent only and is forwarded in every intent this screen
        // starts.
        userKey = in.getStringExtra("KEY_userKey");

        serviceId = in.getIntExtra("KEY_serviceId", 0);
        serviceName = in.getStringExtra("KEY_serviceName");

        TabHost tabs = (TabHost) findViewById(R.id.tabhost);
        tabs.setup();
        // The service name is both the tag and the label of the request tab; "Reports" is the
        // second tab.
        TabHost.TabSpec recgTs = tabs.newTabSpec(serviceName);
        recgTs.setContent(R.id.request_form);
        recgTs.setIndicator(serviceName);
        tabs.addTab(recgTs);
        TabHost.TabSpec statTs = tabs.newTabSpec("Reports");
        statTs.setContent(R.id.status);
        statTs.setIndicator("Reports");
        tabs.addTab(statTs);

        mainToolbar = (Toolbar) findViewById(R.id.main_page_toolbar);
        mainToolbar.setTitle(brand);
        setSupportActionBar(mainToolbar);
        ImageView imageView = (ImageView) mainToolbar.findViewById(R.id.iconNet);
        // Only a lock value of 1 selects the blocked icon; every other value shows the connected
        // icon.
        if (blockStatus == 1) {
            imageView.setImageResource(R.drawable.ic_action_blocked);
        } else {
            imageView.setImageResource(R.drawable.ic_action_cloud_done);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        // The toolbar's back arrow opens SecondActivity in a fresh task rather than returning
        // through the stack.
        mainToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ac_N_Req_RCG_1.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progress = new ProgressDialog(this);
        progress.setMessage("Loading.....");
        // Cannot be dismissed by the user; it closes only through the dismiss calls in
        // loadCountries.
        progress.setCancelable(false);

        netCheck = new NetworkChecker(getApplicationContext());
        isActive = netCheck.isConnected();
        ReportMenu reportMenu = new ReportMenu(ac_N_Req_RCG_1.this, userKey);
        ServiceListManager drawerMenu = new ServiceListManager(ac_N_Req_RCG_1.this, userKey);

        // The grid shows three countries per row.
        gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView = (RecyclerView) findViewById(R.id.gridViewCountry);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        // When there is no connection, nothing is requested and the grid remains empty.
        if (isActive) {
            loadCountries();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        recyclerView.addOnItemTouchListener(new RecyclerTapListener(this, new RecyclerTapListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The tapped position indexes the arrays written by loadCountries, and the chosen
                // country id and name go to the next step with the service details.
                String countryId = countryIds[position];
                String countryName = countryNames[position];
                Intent basicInfo = new Intent(ac_N_Req_RCG_1.this, ac_N_Req_RCG_2.class);
                basicInfo.putExtra("KEY_userKey", userKey);
                basicInfo.putExtra("KEY_serviceId", serviceId);
                basicInfo.putExtra("KEY_serviceName", serviceName);
                basicInfo.putExtra("KEY_countryId", countryId);
                basicInfo.putExtra("KEY_countryName", countryName);
                startActivity(basicInfo);
            }
        }));
    }
}
