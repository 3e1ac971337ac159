/*
 * Shows a report of the last 30 days for the reseller whose details are stored on the device.
 * onCreate reads the login details from the "MyPref" preferences and the launching intent, then
 * sets up the tabs, toolbar and summary views and adds a bold header row. It calls loadReport only
 * when a connection was found at start. loadReport posts the encrypted user details to baseUrl +
 * "/last30day". When the decrypted reply carries success 1, it appends one table row per report
 * entry and fills the totals; other codes toast and start FakeActivity in a cleared task.
 */
package fendaRia.v4.nbcash;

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
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ac_R_30Day extends AppCompatActivity {
    /**
     * Used only to turn each report entry's service_id into a display name, row by row, inside the
     * response handler.
     */
    private DatabaseHelper dbHelper;
    private ProgressDialog progressDialog;
    /**
     * Set once in onCreate from NetworkChecker and read once to decide whether loadReport runs at
     * all.
     */
    private Boolean isOnline = false;
    private NetworkChecker networkHelper;
    /**
     * userName, baseUrl, deviceId and brand come from preferences and may be null if the keys are
     * missing; userKey comes from the intent extra; encryptedData is written by loadReport and
     * read later by getParams when Volley builds the request body.
     */
    private String userName, baseUrl, userKey, encryptedData,deviceId, serviceName,brand;
    /**
     * totalAmount sums every entry's cost, grandTotal is totalAmount + balance and netAmount is
     * transfer - returned, all set from one successful reply.
     */
    private int userLevel,totalAmount=0,balance=0,transfer=0,returned=0,grandTotal=0,netAmount,lockFlag;
    private TextView resellerLabel,totalView,balanceView,grandTotalView,transferView,returnView,netView;
    private TableLayout reportTable;
    private Toolbar toolbar;
    /**
     * Parallel arrays indexed like the "report" JSON array, so index i in each describes the same
     * entry; they are reallocated to that array's length on each success reply.
     */
    private int serviceIds[],amounts[],costs[];
    /**
     * Builds and queues one POST request; the result arrives later on the main thread through the
     * listeners below, which fill reportTable and the summary views that onCreate and
     * buildReportHeader must have set up first.
     */
    private void loadReport() {
        Map <String, String> mapData = new HashMap<String,String>();
        mapData.put("KEY_USERNAME", userName);
        mapData.put("KEY_USERLEVEL", String.valueOf(userLevel));
        // The user name and level are sent encrypted as KEY_DATA
        try {
            final AesCipher aesEncrypter = new AesCipher();
            // What gets encrypted is the map's toString form, braces around key=value pairs in
            // HashMap iteration order, not JSON.
            final byte[] encryption = aesEncrypter.encrypt(mapData.toString());
            encryptedData = AesCipher.toHex(encryption);
        } catch (Exception e) { Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show(); }
        // If encryption threw, only a toast is shown and the request is still sent with whatever
        // encryptedData held before, which is null on the first call.
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl+"/last30day",

                new Response.Listener<String>() {
                    // Runs once per reply; the dialog is dismissed first so it closes on every
                    // branch, including the exception path.
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try
                        {
                            final AesCipher aesDecrypter = new AesCipher();
                            // The whole body goes through AesCipher.decrypt and the returned bytes
                            // are read as JSON text in the platform default charset; a failure at
                            // any step throws into the catch below.
                            JSONObject jObj = new JSONObject(new String(aesDecrypter.decrypt(response)));
                            int success = jObj.getInt("success");

                            // 1 = report data, 2 = time out, 3 = blocked IP
                            switch(success)
                            {
                                // Code 0 leaves the screen unchanged: no rows, no toast, no
                                // navigation.
                                case 0: break;
                                case 1:
                                    // getInt and getJSONArray throw when a key is missing or not a
                                    // number, so an incomplete reply reaches the catch before any
                                    // row is drawn.
                                    transfer = jObj.getInt("transfer");
                                    returned = jObj.getInt("return");
                                    balance = jObj.getInt("balance");
                                    JSONArray reportJson = jObj.getJSONArray("report");
                                    if(!reportJson.equals(null))
                                    {
                                        serviceIds = new int[reportJson.length()];
                                        amounts = new int[reportJson.length()];
                                        costs = new int[reportJson.length()];
                                        for(int i=0;i<reportJson.length();i++)
                                        {
                                            final JSONObject entry = reportJson.getJSONObject(i);
                                            serviceIds[i] = entry.getInt("service_id");
                                            amounts[i] = entry.getInt("amount");
                                            costs[i] = entry.getInt("cost");
                                            // The total adds cost, not amount. Example: costs 50
                                            // and 30 give totalAmount 80, and with balance 200
                                            // grandTotal becomes 280.
                                            totalAmount += costs[i];
                                            // If several rows match, serviceName ends up as the
                                            // first column of the last one; with none it is empty.
                                            final Cursor cr = dbHelper.getServiceName(String.valueOf(serviceIds[i]));
                                            serviceName = "";
                                            if(cr.getCount()>0){
                                                while(cr.moveToNext()){
                                                    serviceName = cr.getString(0);
                                                }
                                            }
                                            // Each cursor is closed inside the loop before the
                                            // next lookup opens another one.
                                            cr.close();
                                            final TableRow rowReport = new TableRow(ac_R_30Day.this);
                                            rowReport.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
                                            // Index 0 is white, 1 grey, 2 white and so on; the
                                            // table's own background is also this grey.
                                            if (i % 2 != 0) rowReport.setBackgroundColor(getResources().getColor(R.color.bluegrey100));
                                            else rowReport.setBackgroundColor(Color.WHITE);

                                            final TextView txtServiceName = new TextView(ac_R_30Day.this);
                                            // An id with no matching row leaves a blank name cell
                                            // while the amount and cost still show.
                                            txtServiceName.setText(String.valueOf(serviceName));
                                            txtServiceName.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                                            txtServiceName.setPadding(10,5, 10, 5);
                                            rowReport.addView(txtServiceName);

                                            final TextView txtAmount = new TextView(ac_R_30Day.this);
                                            txtAmount.setText(String.valueOf(amounts[i]));
                                            txtAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                                            txtAmount.setPadding(10,5, 10, 5);
                                            // Numeric columns are right-aligned to line up under
                                            // the bold header labels.
                                            txtAmount.setGravity(Gravity.RIGHT);
                                            rowReport.addView(txtAmount);

                                            final TextView txtCost = new TextView(ac_R_30Day.this);
                                            txtCost.setText(String.valueOf(costs[i]));
                                            txtCost.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                                            txtCost.setPadding(10,5, 10, 5);
                                            txtCost.setGravity(Gravity.RIGHT);
                                            rowReport.addView(txtCost);
                                            // Rows are appended after the header row, in the order
                                            // the server listed the entries.
                                            reportTable.addView(rowReport,new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                                        }
                                        // Computed after the loop so every entry's cost is
                                        // included; an empty report leaves totalAmount 0, so
                                        // grandTotal equals balance.
                                        grandTotal = totalAmount + balance;
                                        // Example: transfer 500 and return 120 give a net of 380.
                                        netAmount = transfer - returned;
                                        totalView.setText(String.valueOf(totalAmount));
                                        balanceView.setText(String.valueOf(balance));
                                        grandTotalView.setText(String.valueOf(grandTotal));
                                        transferView.setText(String.valueOf(transfer));
                                        returnView.setText(String.valueOf(returned));
                                        netView.setText(String.valueOf(netAmount));
                                    }
                                    break;
                                case 2:
                                    // NEW_TASK together with CLEAR_TASK finishes this activity and
                                    // the rest of its task, so Back cannot come back to this
                                    // report.
                                    Toast.makeText( getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT ).show();
                                    Intent intent1 = new Intent(ac_R_30Day.this, FakeActivity.class);
                                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent1);
                                    break;
                                case 3:
                                    Toast.makeText( getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT ).show();
                                    Intent fakeIP = new Intent(ac_R_30Day.this, FakeActivity.class);
                                    fakeIP.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(fakeIP);
                                    break;
                                // Any other code, for example 4 or -1, is handled exactly like 2.
                                default:
                                    Toast.makeText( getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT ).show();
                                    Intent intent2 = new Intent(ac_R_30Day.this, FakeActivity.class);
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent2);
                            }
                        }
                        catch (Exception e)
                        {
                            // Reached on decryption, JSON parsing or missing-key errors; any rows
                            // added before the failure stay in the table.
                            progressDialog.dismiss();
                            Toast.makeText( getApplicationContext(), e.toString(), Toast.LENGTH_SHORT ).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Covers network failures, HTTP error statuses and the timeout once the
                        // single retry is used up.
                        progressDialog.dismiss();
                        Toast.makeText( getApplicationContext(), error.toString(), Toast.LENGTH_SHORT ).show();
                    }
                }
        )
        {

            // Volley calls this when it writes the request body, so these three values are sent as
            // form fields.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY",userKey);
                params.put("KEY_DEVICE",deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }

        };
        // A new queue is created on every call to loadReport.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Two-minute first timeout with one retry; Volley's DefaultRetryPolicy grows the timeout
        // by timeout × multiplier on retry, so the second attempt may wait four minutes.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2*60*1000 , 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Assigns reportTable and adds the three bold column labels; it must run before any reply
     * arrives because the response handler appends data rows to this table.
     */
    public void buildReportHeader(){
        reportTable = (TableLayout)findViewById(R.id.report_content);
        reportTable.setBackgroundColor(getResources().getColor(R.color.bluegrey100));
        final TableRow rowReport = new TableRow(ac_R_30Day.this);
        rowReport.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
        final TextView txtServiceName = new TextView(ac_R_30Day.this);
        txtServiceName.setText("Service Name");
        txtServiceName.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        txtServiceName.setTypeface(null, Typeface.BOLD);
        txtServiceName.setPadding(10,5, 10, 5);
        rowReport.addView(txtServiceName);

        final TextView txtAmount = new TextView(ac_R_30Day.this);
        txtAmount.setText("Amount");
        txtAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        txtAmount.setTypeface(null, Typeface.BOLD);
        txtAmount.setGravity(Gravity.RIGHT);
        txtAmount.setPadding(10,5, 10, 5);
        rowReport.addView(txtAmount);

        final TextView txtCost = new TextView(ac_R_30Day.this);
        txtCost.setText("Cost");
        txtCost.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        txtCost.setTypeface(null, Typeface.BOLD);
        // The Cost label gets 20 left padding while the data cells use 10.
        txtCost.setPadding(20,5, 10, 5);
        rowReport.addView(txtCost);

        reportTable.addView(rowReport,new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Order matters here: views and the dialog are set up and the header is built before
     * loadReport, whose callbacks use all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_report_30day);
        dbHelper = new DatabaseHelper(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        networkHelper = new NetworkChecker(getApplicationContext());
        // Connectivity is checked only here; a connection lost later is reported through the
        // request's error listener instead.
        isOnline = networkHelper.isConnected();
        TabHost host = (TabHost)findViewById(R.id.tabHost);
        host.setup();
        TabHost.TabSpec tab = host.newTabSpec("Last 30 Days Report");
        tab.setContent(R.id.tab1);
        tab.setIndicator("Last 30 Days Report");
        host.addTab(tab);
        tab = host.newTabSpec("Reports");
        tab.setContent(R.id.tab2);
        tab.setIndicator("Reports");
        host.addTab(tab);
        SharedPreferences sharedPreferences = this.getSharedPreferences("MyPref", MODE_PRIVATE);
        // Missing preference keys give null strings and 0 ints, so userLevel 0 is also what an
        // absent "KEY_type" yields.
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName",null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId",null);
        baseUrl = sharedPreferences.getString("KEY_url",null);
        lockFlag = sharedPreferences.getInt("KEY_lock", 0);
        Intent intent = getIntent();
        // The user key is only taken from the launching intent; it is passed on to ReportMenu, the
        // navigation target and the request.
        userKey = intent.getStringExtra("KEY_userKey");

        toolbar = (Toolbar)findViewById(R.id.activity_toolbar5);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView lockIcon = (ImageView)toolbar.findViewById(R.id.lockIcon);
        // Only the value 1 shows the locked icon; every other value shows the unlocked one.
        if(lockFlag == 1) lockIcon.setImageResource(R.drawable.ic_lock_black);
        else lockIcon.setImageResource(R.drawable.ic_unlock_black);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu icon leads to SecondActivity in a cleared task and passes the same user
                // key along.
                Intent intent = new Intent(ac_R_30Day.this, SecondActivity.class);
                intent.putExtra("KEY_userKey",userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        resellerLabel = (TextView)findViewById(R.id.subAgentLabel);
        totalView = (TextView)findViewById(R.id.totalAmount);
        balanceView = (TextView)findViewById(R.id.balanceAmount);
        grandTotalView = (TextView)findViewById(R.id.grandTotalAmount);
        transferView = (TextView)findViewById(R.id.transferAmount);
        returnView = (TextView)findViewById(R.id.returnAmount);
        netView = (TextView)findViewById(R.id.netAmount);
        // Example: userName "ab" with level 2 shows "Reseller: ab(2)"; with nothing stored it
        // shows "Reseller: null(0)".
        resellerLabel.setText("Reseller: "+userName+"("+userLevel+")");

        // Built with this activity and the user key; the instance is not kept in a field.
        new ReportMenu(ac_R_30Day.this, userKey);
        buildReportHeader();

        // When offline only the header row is shown and the summary views keep their layout text.
        if(isOnline) loadReport();
        else Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
    }
}
