/*
 * Shows a reseller's sales report on a two-tab screen. onCreate reads the signed-in user from the
 * "MyPref" preferences and the reseller's key and sub-user name from the launching intent. It then
 * builds the toolbar and the table header, and calls fetchReport only when the network check
 * passes. fetchReport encrypts a request map with AesCipher, posts it with Volley to the
 * "/totalReport" path of the stored base URL, and decrypts the reply into JSON. A successful reply
 * fills per-service rows in reportTable and a summary that compares the reseller's funds against
 * recorded sales, while other status codes open FakeActivity with the task cleared.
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
import com.android.volley.RetryPolicy;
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
import android.widget.LinearLayout;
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

import util.StringUtils;

public class ac_R_RSR extends AppCompatActivity {

    // Member data
    private String brand, userName, userKey, deviceId, baseUrl, subUserName, serviceName;
    /**
     * Hex form of the encrypted request map. It is set in fetchReport before the request is
     * queued, because getParams reads it when Volley builds the POST body.
     */
    private String encryptedData;
    private ProgressDialog progressDialog;
    /**
     * userType comes from preferences and userLevel is derived from it in onCreate. lockState
     * picks the toolbar lock icon.
     */
    private int userType, userLevel, lockState;
    private DatabaseHelper dbHelper;
    private NetworkChecker networkChecker;
    private Boolean isConnected = false;
    private Toolbar toolbar;

    /**
     * Money totals parsed from the reply. fetchReport sets these seven reply-driven fields to 0.00
     * before parsing, so a field that fails the numeric check stays zero.
     */
    private double pcommAmount, resellerCommission, bSellAmount, transferTotal, returnTotal, returnBalance;
    /**
     * reportTotal sums the row costs, and totalSales and netTotal are computed from the parsed
     * fields. Their difference drives the summary colours.
     */
    private double reportTotal, totalSales, netTotal, balance;
    /**
     * Parallel arrays sized to the reply's "report" array length, where index i in each refers to
     * the same row.
     */
    private int[] serviceIds, serviceAmounts, serviceCosts;

    // Views
    private TextView resellerLabel, reportTotalText, balanceText, totalSalesText;
    private TextView transferText, returnText, bSellText, pcommText, rcommText;
    private TableLayout reportTable;
    private LinearLayout summaryLayout;
    private TextView netTotalText, differenceText;
    /**
     * Optional summary rows. fetchReport makes each one visible only when its amount is above
     * zero; otherwise it keeps its layout visibility.
     */
    private TableRow bSellRow, rcommRow, pcommRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reseller_report);

        // Used in onResponse to look up each service name by id, so it must exist before any reply
        // arrives.
        dbHelper = new DatabaseHelper(this);

        // Setup tabs
        TabHost tabHost = findViewById(R.id.tabhost);
        // setup() must run before tabs are added, because this TabHost is found by id rather than
        // hosted by a TabActivity.
        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec("Reseller Report");
        spec.setContent(R.id.status);
        spec.setIndicator("Reseller Report");
        tabHost.addTab(spec);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("Reports");
        spec2.setContent(R.id.reports);
        spec2.setIndicator("Reports");
        tabHost.addTab(spec2);

        // Shared preferences
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        // Missing keys give null for the strings and 0 for type and lock.
        brand = prefs.getString("KEY_brand", null);
        userName = prefs.getString("KEY_userName", null);
        userType = prefs.getInt("KEY_type", 0);
        deviceId = prefs.getString("KEY_deviceId", null);
        baseUrl = prefs.getString("KEY_url", null);
        lockState = prefs.getInt("KEY_lock", 0);

        Intent i = getIntent();
        userKey = i.getStringExtra("KEY_userKey");
        subUserName = i.getStringExtra("KEY_subUserName");

        // Toolbar
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView lockBtn = toolbar.findViewById(R.id.lockbtn);
        // Only lockState 1 shows the closed lock; any other value, including the default 0, shows
        // the padlock.
        if (lockState == 1) lockBtn.setImageResource(R.drawable.lockclose);
        else lockBtn.setImageResource(R.drawable.padlock);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        // The up arrow opens SecondActivity with the same user key and clears the task, so the
        // back stack is replaced rather than this screen simply finishing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ac_R_RSR.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // Bind views
        resellerLabel = findViewById(R.id.selectedReseller);
        reportTotalText = findViewById(R.id.repotTotal);
        balanceText = findViewById(R.id.balance);
        totalSalesText = findViewById(R.id.neTotal);
        transferText = findViewById(R.id.loTotal);
        returnText = findViewById(R.id.loBack);
        pcommText = findViewById(R.id.pcom);
        rcommText = findViewById(R.id.rcom);
        bSellText = findViewById(R.id.bSell);
        netTotalText = findViewById(R.id.netTotal);
        differenceText = findViewById(R.id.differenceAmount);
        summaryLayout = findViewById(R.id.calculateLayout);
        bSellRow = findViewById(R.id.bSellRow);
        rcommRow = findViewById(R.id.rcomRow);
        pcommRow = findViewById(R.id.pcomRow);

        // The reseller sits one level below the signed-in user type. For example, type 3 gives
        // level 2, which is shown in the label and sent to the server as KEY_USERLEVEL.
        userLevel = userType - 1;
        resellerLabel.setText("Reseller: " + subUserName + "(" + userLevel + ")");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so the dialog stays up until a response or error listener dismisses it.
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once here. Without a connection only a toast is shown, and no
        // request or retry follows.
        isConnected = networkChecker.isConnected();

        new ReportMenu(this, userKey);
        // addHeaderRow assigns reportTable, so it must run before fetchReport; the response
        // listener adds data rows to that table beneath the header.
        addHeaderRow();

        if (isConnected) fetchReport();
        else Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds and queues one encrypted POST request. The listeners below handle the reply and fill
     * the table and summary.
     */
    private void fetchReport() {
        Map<String, String> map = new HashMap<>();
        map.put("KEY_USERNAME", userName);
        map.put("KEY_USERLEVEL", String.valueOf(userLevel));
        map.put("RS_USERNAME", subUserName);

        try {
            AesCipher aesCipher = new AesCipher();
            // The plaintext is the map's toString form, with key=value pairs joined by commas
            // inside braces in HashMap order; it is encrypted and hex-encoded. If encryption
            // throws, the exception text is shown as a toast.
            encryptedData = AesCipher.toHex(aesCipher.encrypt(map.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }

        // Every exit from the listeners below dismisses this dialog: success, exception and
        // network error alike.
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/totalReport",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            AesCipher aesCipher = new AesCipher();
                            // The whole response body is passed to decrypt as it stands. The bytes
                            // are read with the platform default charset before JSON parsing.
                            byte[] decrypted = aesCipher.decrypt(response);
                            String decryptedData = new String(decrypted);

                            JSONObject mainObj = new JSONObject(decryptedData);
                            // A status of 1 fills the report, 0 leaves the screen unchanged, and
                            // any other value redirects to FakeActivity.
                            int success = mainObj.getInt("success");

                            if (success == 1) {//if success
                                // Reset before parsing so that a field failing the numeric check
                                // shows 0.00 instead of an earlier value.
                                pcommAmount = 0.00;
                                resellerCommission = 0.00;
                                transferTotal = 0.00;
                                returnTotal = 0.00;
                                returnBalance = 0.00;
                                balance = 0.00;
                                bSellAmount = 0.00;

                                // Thousands separators are stripped only from these four fields,
                                // so "1,250.50" becomes "1250.50". Transfer, return and balance
                                // are checked as received.
                                String pcomStr = mainObj.getString("pcomm").replaceAll(",", "");
                                String bSellStr = mainObj.getString("bSell").replaceAll(",", "");
                                String returnBalanceStr = mainObj.getString("rBalance").replaceAll(",", "");
                                String rcomStr = mainObj.getString("rcomm").replaceAll(",", "");
                                String transStr = mainObj.getString("transfer");
                                String returnStr = mainObj.getString("return");
                                String balaStr = mainObj.getString("balance");

                                // Each value is parsed only when StringUtils.isNumeric accepts it;
                                // otherwise the 0.00 set above stands.
                                if (StringUtils.isNumeric(returnBalanceStr)) returnBalance = Double.parseDouble(returnBalanceStr);
                                if (StringUtils.isNumeric(bSellStr)) bSellAmount = Double.parseDouble(bSellStr);
                                if (StringUtils.isNumeric(transStr)) transferTotal = Double.parseDouble(transStr);
                                if (StringUtils.isNumeric(returnStr)) returnTotal = Double.parseDouble(returnStr);
                                if (StringUtils.isNumeric(balaStr)) balance = Double.parseDouble(balaStr);
                                if (StringUtils.isNumeric(pcomStr)) pcommAmount = Double.parseDouble(pcomStr);
                                if (StringUtils.isNumeric(rcomStr)) resellerCommission = Double.parseDouble(rcomStr);

                                // getJSONArray throws if "report" is missing or is not an array.
                                // Control then goes to the catch below and the summary is skipped.
                                JSONArray jsonArray = mainObj.getJSONArray("report");
                                if (!jsonArray.equals(null)) {
                                    serviceIds = new int[jsonArray.length()];
                                    serviceAmounts = new int[jsonArray.length()];
                                    serviceCosts = new int[jsonArray.length()];
                                    for (int i = 0; i < jsonArray.length(); i++) { // Loop in array.
                                        JSONObject repObj = jsonArray.getJSONObject(i);
                                        serviceIds[i] = repObj.getInt("service_id");
                                        serviceAmounts[i] = repObj.getInt("amount");
                                        serviceCosts[i] = repObj.getInt("cost");
                                        // Costs are summed into reportTotal, which feeds
                                        // totalSales below; the amounts are only displayed.
                                        reportTotal = reportTotal + serviceCosts[i];

                                        // If the lookup returns several rows, the last one wins.
                                        // With no row, serviceName is empty.
                                        Cursor cursor = dbHelper.getServiceName(String.valueOf(serviceIds[i]));
                                        serviceName = "";
                                        if (cursor.getCount() > 0) {
                                            while (cursor.moveToNext()) {
                                                serviceName = cursor.getString(0);
                                            }
                                        }
                                        cursor.close();
                                        TableRow tr = new TableRow(ac_R_RSR.this);
                                        tr.setLayoutParams(new FrameLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        // Rows alternate colour by index: i = 0 is white, i = 1
                                        // uses red_light, i = 2 is white again, and so on.
                                        if (i % 2 != 0) {
                                            tr.setBackgroundColor(getResources().getColor(R.color.red_light));
                                        } else {
                                            tr.setBackgroundColor(Color.WHITE);
                                        }

                                        TextView tv1 = new TextView(ac_R_RSR.this);
                                        tv1.setText(String.valueOf(serviceName));
                                        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        tv1.setPadding(10, 5, 10, 5);
                                        tr.addView(tv1);

                                        TextView tv2 = new TextView(ac_R_RSR.this);
                                        tv2.setText(String.valueOf(serviceAmounts[i]));
                                        tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        tv2.setPadding(10, 5, 10, 5);
                                        tv2.setGravity(Gravity.RIGHT);
                                        tr.addView(tv2);

                                        TextView tv3 = new TextView(ac_R_RSR.this);
                                        tv3.setText(String.valueOf(serviceCosts[i]));
                                        tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        tv3.setPadding(10, 5, 10, 5);
                                        tv3.setGravity(Gravity.RIGHT);
                                        tr.addView(tv3);

                                        // Rows are appended after the header row in the order of
                                        // the reply's array.
                                        reportTable.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT));
                                    }
                                }

                                System.out.println("returnBalance ----->>> " + returnBalance);
                                // The returned balance is subtracted from the sale amount. For
                                // example, bSell 150 and rBalance 50 give bSellAmount 100.
                                bSellAmount = bSellAmount - returnBalance;
                                System.out.println("bSell ----->>> " + bSellAmount);
                                // Continuing the example, reportTotal 500 and balance 200 with
                                // bSellAmount 100 give totalSales 800.
                                totalSales = reportTotal + balance + bSellAmount;
                                // Transfer 1000, pcomm 20, rcomm 30 and return 100 give netTotal
                                // 950.
                                netTotal = transferTotal + pcommAmount + resellerCommission - returnTotal;
                                // With the numbers above, difference is 950 - 800 = 150, which is
                                // positive.
                                double difference = netTotal - totalSales;

                                // This check uses bSellAmount after rBalance was subtracted, so a
                                // return balance equal to or above the sale keeps the row hidden.
                                if (bSellAmount > 0) {
                                    bSellRow.setVisibility(View.VISIBLE);
                                    bSellText.setText(String.valueOf(bSellAmount));
                                }
                                if (resellerCommission > 0) {
                                    rcommRow.setVisibility(View.VISIBLE);
                                    rcommText.setText(String.valueOf(resellerCommission));
                                }
                                if (pcommAmount > 0) {
                                    pcommRow.setVisibility(View.VISIBLE);
                                    pcommText.setText(String.valueOf(pcommAmount));
                                }
                                // Only reportTotal, totalSales and difference are formatted to two
                                // decimals. The rest use Double.toString, so 1000 shows as
                                // "1000.0".
                                reportTotalText.setText(String.format("%.2f", reportTotal));
                                balanceText.setText(String.valueOf(balance));
                                totalSalesText.setText(String.format("%.2f", totalSales));
                                transferText.setText(String.valueOf(transferTotal));
                                returnText.setText(String.valueOf(returnTotal));
                                netTotalText.setText(String.valueOf(netTotal));
                                differenceText.setText(String.format("%.2f", difference));

                                // Positive and negative differences get separate colour pairs. A
                                // difference of exactly 0 keeps the layout's defaults.
                                if (difference > 0) {
                                    summaryLayout.setBackgroundColor(Color.parseColor("#B3E5FC"));
                                    differenceText.setTextColor(Color.parseColor("#01579B"));
                                }
                                if (difference < 0) {
                                    summaryLayout.setBackgroundColor(Color.parseColor("#FFCDD2"));
                                    differenceText.setTextColor(Color.parseColor("#B71C1C"));
                                }
                            } else if (success != 0) {//if failed
                                // Status 2 and any other non-zero status except 3 show "Time Out",
                                // while status 3 shows the blocked-IP message. All of them clear
                                // the task and open FakeActivity.
                                if (success == 2) {
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent in = new Intent(ac_R_RSR.this, FakeActivity.class);
                                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(in);
                                } else if (success == 3) {
                                    Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                    Intent in = new Intent(ac_R_RSR.this, FakeActivity.class);
                                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(in);
                                } else {
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent in = new Intent(ac_R_RSR.this, FakeActivity.class);
                                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(in);
                                }
                            }
                        } catch (Exception exception) {
                            // Decryption, JSON and view errors all end here. Any rows added before
                            // the failure stay in the table.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), exception.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and HTTP error statuses arrive here after the retry policy is
                // used up.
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

        // A new request queue is created on every call.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // 2000 * 60 = 120000 ms per attempt, with Volley's default retry count and backoff
        // multiplier.
        int socketTimeout = 2000 * 60;// 2 minutes
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    /**
     * Builds the bold three-column header row and assigns reportTable, which the response listener
     * later appends to. onCreate calls it before fetchReport.
     */
    public void addHeaderRow() {
        reportTable = findViewById(R.id.reportTable);
        // The header row sets no background of its own, so it shows this table colour.
        reportTable.setBackgroundColor(getResources().getColor(R.color.red_light));

        TableRow tr = new TableRow(this);
        tr.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView tv1 = new TextView(this);
        tv1.setText("Service Name");
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv1.setTypeface(null, Typeface.BOLD);
        tv1.setPadding(10, 5, 10, 5);
        tr.addView(tv1);

        TextView tv2 = new TextView(this);
        tv2.setText("Amount");
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv2.setTypeface(null, Typeface.BOLD);
        tv2.setGravity(Gravity.RIGHT);
        tv2.setPadding(10, 5, 10, 5);
        tr.addView(tv2);

        TextView tv3 = new TextView(this);
        tv3.setText("Cost");
        tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv3.setTypeface(null, Typeface.BOLD);
        // The Cost header uses 20 px left padding where data cells use 10. Unlike the Amount
        // header, it is not right-aligned.
        tv3.setPadding(20, 5, 10, 5);
        tr.addView(tv3);

        reportTable.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
