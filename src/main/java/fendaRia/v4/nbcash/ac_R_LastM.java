/*
 * Shows a last-month summary for the logged-in reseller: a table with one row per service record,
 * plus totals for cost, balance, transfer and return. onCreate reads the stored preferences and
 * the user key, binds the summary labels, and calls buildTableHeader before fetchLastMonthReport,
 * because the response handler appends rows to the table field that buildTableHeader assigns.
 * fetchLastMonthReport encrypts the user name and level into KEY_DATA and POSTs it. It then
 * decodes the reply and looks up each service id's name through DatabaseHelper. Finally it writes
 * the derived totals into the labels.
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

public class ac_R_LastM extends AppCompatActivity {
    /**
     * encryptedData is set inside fetchLastMonthReport before the request is built; serviceName is
     * scratch space that each record overwrites.
     */
    private String userKey,brand,url,userName,deviceId,encryptedData,serviceName;
    /**
     * totalCost is only ever added to, starting from the field default of 0; total and net are
     * computed from the other figures after the record loop.
     */
    private int userLevel,transfer,returned,balance,totalCost,total,net;
    private Boolean connected = false;
    private int lock;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private DatabaseHelper dbHelper;
    private NetworkChecker networkChecker;
    /**
     * Bound in onCreate before the fetch starts, so the response handler can write to them.
     */
    private TextView resellerL,totalCostL,balanceL,totalL,transferL,returnL,netL;
    private TableLayout table;

    /**
     * Parallel arrays with one slot per record of the latest report.
     */
    private int[] serviceIds,amounts,costs;

    /**
     * Assigns the table field and adds a bold header row with the columns Service Name, Amount and
     * Cost.
     */
    public void buildTableHeader(){
        table = findViewById(R.id.table);
        // The table background gives the header the same light gray that odd-numbered data rows
        // use.
        table.setBackgroundColor(getResources().getColor(R.color.gray_extralight));

        final TableRow row = new TableRow(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(lp);

        TextView serviceNameL = new TextView(this);
        serviceNameL.setText("Service Name");
        serviceNameL.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        serviceNameL.setTypeface(null, Typeface.BOLD);
        serviceNameL.setPadding(10, 5, 10, 5);

        row.addView(serviceNameL);

        TextView amountL = new TextView(this);
        amountL.setText("Amount");
        amountL.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        amountL.setTypeface(null, Typeface.BOLD);
        // Right-aligned to line up with the right-aligned amount cells below it.
        amountL.setGravity(Gravity.RIGHT);
        amountL.setPadding(10, 5, 10, 5);
        row.addView(amountL);

        TextView costL = new TextView(this);
        costL.setText("Cost");
        costL.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        costL.setTypeface(null, Typeface.BOLD);
        costL.setPadding(20, 5, 10, 5);
        row.addView(costL);

        // The LayoutParams passed here replace the ones set on the row earlier.
        table.addView(row, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
    }

    private void fetchLastMonthReport() {
        final Map<String, String> data = new HashMap<>();
        // userLevel comes from the "KEY_type" preference and defaults to 0 when it is absent.
        data.put("KEY_USERNAME",userName);
        data.put("KEY_USERLEVEL",String.valueOf(userLevel));
        try {
            AesCipher aesCipher = new AesCipher();
            // data.toString() gives HashMap text such as {KEY_USERNAME=..., KEY_USERLEVEL=...},
            // with the entry order chosen by the HashMap; that text is encrypted and hex-encoded
            // for KEY_DATA.
            byte[] dataEncrypted = aesCipher.encrypt(data.toString());
            encryptedData = AesCipher.toHex(dataEncrypted);
        }
        catch(Exception e)
        {
            // After this toast the request is still sent, with encryptedData as it stood before.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, url + "/lastMonth",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response){
                        handleResponse(response);
                    }
                    public void handleResponse(String response) {
                        // Dismissed first so that every outcome below clears the loading dialog.
                        progressDialog.dismiss();

                        try{
                            AesCipher aesCipher = new AesCipher();
                            // The reply is decoded by AesCipher and parsed as JSON; any failure in
                            // decoding, parsing or a missing key goes to the catch below.
                            String jsonString = new String(aesCipher.decrypt(response));
                            JSONObject jsonObject = new JSONObject(jsonString);
                            // 1 carries the report, 0 is ignored silently, and 2, 3 or any other
                            // value leaves this screen.
                            int success = jsonObject.getInt("success");
                            if(success==1){

                                transfer = jsonObject.getInt("transfer");
                                returned = jsonObject.getInt("return");
                                balance = jsonObject.getInt("balance");

                                JSONArray bRecords = jsonObject.getJSONArray("report");

                                if(!bRecords.equals(null)) {

                                    // Sized to the record count, so an empty report adds no rows
                                    // and totalCost gains nothing.
                                    serviceIds = new int[bRecords.length()];
                                    amounts = new int[bRecords.length()];
                                    costs = new int[bRecords.length()];

                                    for (int a = 0; a < bRecords.length(); a++) {

                                        JSONObject jsonObj = bRecords.getJSONObject(a);
                                        serviceIds[a] = jsonObj.getInt("service_id");
                                        amounts[a] = jsonObj.getInt("amount");
                                        costs[a] = jsonObj.getInt("cost");

                                        // For costs 100 and 250, and a totalCost starting at 0,
                                        // the sum after the loop is 350.
                                        totalCost = totalCost + costs[a];

                                        // If several rows match, the last one wins. If none match,
                                        // serviceName is empty.
                                        Cursor cursorL = dbHelper.getServiceName(String.valueOf(serviceIds[a]));
                                        serviceName = "";
                                        if (cursorL.getCount() > 0) {
                                            while (cursorL.moveToNext()) {
                                                serviceName = cursorL.getString(0);
                                            }
                                        }
                                        cursorL.close();
                                        //Create table row
                                        final TableRow row = new TableRow(ac_R_LastM.this);
                                        //Set row layout height=wrap_content and width=match_parent
                                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                                        row.setLayoutParams(lp);

                                        // Odd indexes get light gray and even ones white, so
                                        // records 0, 1 and 2 show white, gray and white.
                                        if (a % 2 != 0) {
                                            row.setBackgroundColor(getResources().getColor(R.color.gray_extralight));
                                        } else {
                                            row.setBackgroundColor(Color.WHITE);
                                        }

                                        //Create service name cell
                                        TextView serviceT = new TextView(ac_R_LastM.this);
                                        //set string value
                                        serviceT.setText(String.valueOf(serviceName));
                                        //set text size
                                        serviceT.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        //set padding (left,top,right,bottom)
                                        serviceT.setPadding(10, 5, 10, 5);
                                        //add the textview to table row
                                        row.addView(serviceT);
                                        //repeat with amount and cost
                                        TextView amountT = new TextView(ac_R_LastM.this);
                                        amountT.setText(String.valueOf(amounts[a]));
                                        amountT.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        amountT.setPadding(10, 5, 10, 5);
                                        amountT.setGravity(Gravity.RIGHT);
                                        row.addView(amountT);

                                        TextView costT = new TextView(ac_R_LastM.this);
                                        costT.setText(String.valueOf(costs[a]));
                                        costT.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        costT.setPadding(10, 5, 10, 5);
                                        costT.setGravity(Gravity.RIGHT);
                                        row.addView(costT);


                                        // Each row is appended below the header row and any
                                        // earlier rows.
                                        table.addView(row, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                                    }
                                }

                                // For a totalCost of 350 and a balance of 1000, total is 1350.
                                total = totalCost+balance;
                                // For a transfer of 5000 and a return of 1200, net is 3800.
                                net = transfer-returned;

                                totalCostL.setText(String.valueOf(totalCost));
                                balanceL.setText(String.valueOf(balance));
                                totalL.setText(String.valueOf(total));

                                transferL.setText(String.valueOf(transfer));
                                returnL.setText(String.valueOf(returned));
                                netL.setText(String.valueOf(net));

                            }
                            else if(success==0){
                                //do nothing
                            }
                            else{
                                // Code 2 and the final fallback show the same Time Out toast, and
                                // code 3 differs only in its message. Each starts FakeActivity
                                // with NEW_TASK and CLEAR_TASK, which removes this activity's
                                // task, so Back cannot return here.
                                if (success==2){
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent i = new Intent(ac_R_LastM.this, FakeActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                }
                                else {
                                    if (success==3){
                                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                        Intent i = new Intent(ac_R_LastM.this, FakeActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                    }
                                    else{
                                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                        Intent i = new Intent(ac_R_LastM.this, FakeActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                    }
                                }
                            }
                        }
                        catch (Exception e){
                            progressDialog.dismiss();
                            // Shows the exception text itself; rows added before the failure stay
                            // in the table, and the summary labels are not updated.
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // Network errors and timeouts that remain after the retry arrive here, and
                        // the labels keep their layout text.
                        Toast.makeText(getApplicationContext(), error.toString(),Toast.LENGTH_SHORT).show();
                    }
                })
        {
            @Override
            protected Map<String,String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                // The user name and level travel only inside KEY_DATA, while the key and device id
                // are plain form fields.
                params.put("KEY_DATA",encryptedData);
                return params;
            }
        };
        // A new request queue is created on each call rather than shared.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // The first attempt times out after 120000 ms and one retry is allowed; with a multiplier
        // of 1.0, Volley adds the current timeout to itself, so the retry waits up to 240000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(request);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_lastm);

        dbHelper = new DatabaseHelper(this);

        TabHost host = findViewById(R.id.tabhost);
        // setup() must run before tabs are added when the TabHost is found by id.
        host.setup();
        //TAB 1
        TabHost.TabSpec spec = host.newTabSpec("Last Month Report");
        spec.setContent(R.id.browse);
        spec.setIndicator("Last Month Report");
        host.addTab(spec);
        //TAB 2
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.reports);
        spec.setIndicator("Reports");
        host.addTab(spec);

        SharedPreferences pref = getSharedPreferences("MyPref",MODE_PRIVATE);
        brand = pref.getString("KEY_brand", null);
        userName = pref.getString("KEY_userName", null);
        userLevel = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId", null);
        url = pref.getString("KEY_url", null);
        lock = pref.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");

        //Toolbar as action bar
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        //Show the lock state icon in the toolbar
        ImageView imageViewL = toolbar.findViewById(R.id.lockViewId);
        // A value of 1 shows the unlock icon; any other value, including the default 0, shows the
        // lock icon.
        if(lock==1){
            imageViewL.setImageResource(R.drawable.ic_unlock);
        }
        else{
            imageViewL.setImageResource(R.drawable.ic_lock);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ac_R_LastM.this,SecondActivity.class);
                i.putExtra("KEY_userKey",userKey);
                // Returns to SecondActivity with the user key and clears the task, so this screen
                // is not left behind it.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

        resellerL = findViewById(R.id.resellerId);
        totalCostL = findViewById(R.id.totalcostId);
        balanceL = findViewById(R.id.balanceId);
        totalL = findViewById(R.id.totalId);

        transferL = findViewById(R.id.transferId);
        returnL = findViewById(R.id.returnId);
        netL = findViewById(R.id.netId);

        // Shows the stored name followed by the level in parentheses; a level of 3 ends the text
        // in "(3)".
        resellerL.setText("Reseller: "+userName+"("+userLevel+")");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        networkChecker = new NetworkChecker(getApplicationContext());
        // Sampled once here; the fetch below depends on this single check.
        connected = networkChecker.isConnected();

        // Constructed with this activity and the user key; the returned instance is not kept.
        new ReportMenu(ac_R_LastM.this, userKey);

        // Must run before the fetch, since the response handler adds rows to the table that this
        // call assigns.
        buildTableHeader();
        if(connected) {
            // Called directly from onCreate, and its response arrives later on the main thread.
            fetchLastMonthReport();
        }
        else{
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

    }

}
