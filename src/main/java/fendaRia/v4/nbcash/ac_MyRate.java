/*
 * Shows the signed-in user's rate table, read from the local database, and lets the user ask the
 * server for a fresh copy. onCreate reads session values from the "MyPref" preferences and the
 * user key from the launching intent, then builds the toolbar, two tabs and a header row. It
 * copies each cursor row into eight parallel lists and calls buildRateTable, which adds one view
 * row per rate beneath the header. The sync menu item calls syncRates, which posts an
 * AES-encrypted, hex-encoded parameter string to the server's rateSync endpoint. When the decoded
 * reply carries a success code, the activity moves to FakeActivity as a new task.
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
import android.view.Menu;
import android.view.MenuItem;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ac_MyRate extends AppCompatActivity
{
    private Toolbar toolbar;
    /**
     * Session values read once in onCreate. url is the server base that syncRates appends
     * "/rateSync" to, and encryptedData holds the hex cipher text built by the latest syncRates
     * call for the request body.
     */
    private String url, userName, brand,deviceId, userKey, encryptedData;

    /**
     * Array snapshots of the lists below, rebuilt by buildRateTable; index i across all of them
     * describes the same rate row.
     */
    String[] rateCodes;
    String[] prefixes;
    String[] rates;
    String[] commissionRates;
    String[] chargeRates;
    String[] rateSuffixes;
    String[] operators;
    String[] rateTrends;
    /**
     * Parallel lists filled in onCreate with one element per cursor row, in cursor order, so all
     * must end up the same length. buildRateTable reads them by a shared index and throws
     * ArrayIndexOutOfBoundsException if any list is shorter than rateCodeList.
     */
    private final List rateCodeList = new ArrayList();
    private final List prefixList = new ArrayList();
    private final List rateList = new ArrayList();
    private final List commissionList = new ArrayList();
    private final List chargeList = new ArrayList();
    private final List trendList = new ArrayList();
    private final List operatorList = new ArrayList();
    private final List suffixList = new ArrayList();

    private ProgressDialog progressDialog;
    /**
     * Both tables are looked up by the same view id, so they refer to one TableLayout: the header
     * row goes in first and the data rows are appended below it.
     */
    private TableLayout headerTable, rowsTable;
    private TableRow headerRow, dataRow;

    /**
     * userLevel is sent in the sync parameters. lockStatus picks the toolbar lock icon: 1 shows
     * the unlocked image, any other value the locked one.
     */
    private int userLevel, lockStatus, userNumber;

    NetworkChecker networkChecker;
    Boolean connected = false;
    private DatabaseHelper dbHelper;

    /**
     * Turns the parallel lists into arrays and appends one TableRow per entry, in list order. It
     * must run after the lists are filled and after the header row is added, or rows appear above
     * the header. Numeric columns go through Double.parseDouble and the trend through
     * Integer.valueOf, so a null or non-numeric database value throws an exception that propagates
     * out of onCreate.
     */
    private void buildRateTable()
    {
        rateCodes = (String[]) rateCodeList.toArray(new String[rateCodeList.size()]);
        rateSuffixes = (String[]) suffixList.toArray(new  String[suffixList.size()]);
        prefixes = (String[]) prefixList.toArray(new String[prefixList.size()]);
        rates = (String[]) rateList.toArray(new String[rateList.size()]);
        commissionRates = (String[]) commissionList.toArray(new  String[commissionList.size()]);
        chargeRates = (String[]) chargeList.toArray(new  String[chargeList.size()]);
        operators = (String[]) operatorList.toArray(new  String[operatorList.size()]);
        rateTrends = (String[]) trendList.toArray(new  String[trendList.size()]);

        for (int itemId = 0; itemId < rateCodes.length; itemId++)
        {
            // The displayed code joins code and suffix with a dash: code "A1" with suffix "X"
            // shows as "A1-X", and a null suffix shows as "A1-null".
            String rateCode =rateCodes[itemId]+"-"+rateSuffixes[itemId];
            String operatorName = operators[itemId];
            String operatorPrefix = prefixes[itemId];
            String operatorRate = rates[itemId];
            String servicefee = commissionRates[itemId];
            String transferFee = chargeRates[itemId];
            // Only the sign of the trend matters later: above zero shows the up arrow, and zero or
            // below shows the down arrow.
            int trendValue = Integer.valueOf(rateTrends[itemId]);


            rowsTable = findViewById(R.id.baseId);

            rowsTable.setBackgroundColor(Color.WHITE);
            dataRow = new TableRow(this);
            dataRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Alternate striping: even indexes (0, 2, ...) get a white background, odd ones the
            // yellow colour resource.
            if (itemId % 2 != 0)
                dataRow.setBackgroundColor(getResources().getColor(R.color.colorYellow));
            else dataRow.setBackgroundColor(Color.WHITE);

            // Two fixed decimals, so a stored "3" shows as "3.00" and "2.5" as "2.50".
            DecimalFormat formatter = new DecimalFormat("0.00");

            //Code
            TextView labelCode = new TextView(this);
            labelCode.setText(rateCode);
            labelCode.setTextColor(Color.parseColor("#0D47A1"));
            labelCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            labelCode.setPadding(10, 15, 5, 15);
            dataRow.addView(labelCode);

            //Operator
            TextView labelOperator = new TextView(this);
            labelOperator.setText(operatorName);
            labelOperator.setTextColor(Color.BLACK);
            labelOperator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            labelOperator.setPadding(5, 15, 5, 15);
            labelOperator.setGravity(Gravity.LEFT);
            dataRow.addView(labelOperator);

            //Prefix
            TextView labelPrefix = new TextView(this);
            labelPrefix.setText(operatorPrefix);
            labelPrefix.setTextColor(Color.BLACK);
            labelPrefix.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            labelPrefix.setPadding(5, 15, 5, 15);
            labelPrefix.setGravity(Gravity.CENTER);
            dataRow.addView(labelPrefix);

            //Rate
            double displayRate = Double.parseDouble(operatorRate);
            TextView labelDrRate = new TextView(this);
            labelDrRate.setText(formatter.format(displayRate));
            labelDrRate.setTextColor(Color.BLACK);
            labelDrRate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            labelDrRate.setPadding(5, 15, 5, 15);
            labelDrRate.setGravity(Gravity.CENTER);
            dataRow.addView(labelDrRate);

            //ServiceFee
            double displayServiceFee = Double.parseDouble(servicefee);
            TextView labelServiceFee = new TextView(this);
            labelServiceFee.setText(formatter.format(displayServiceFee));
            labelServiceFee.setTextColor(Color.BLACK);
            labelServiceFee.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            labelServiceFee.setPadding(5, 15, 5, 15);
            labelServiceFee.setGravity(Gravity.CENTER);
            dataRow.addView(labelServiceFee);

            //TransferFee
            double displayTransferFee = Double.parseDouble(transferFee);
            TextView labelTransferFee = new TextView(this);
            labelTransferFee.setText(formatter.format(displayTransferFee));
            labelTransferFee.setTextColor(Color.BLACK);
            labelTransferFee.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            labelTransferFee.setPadding(5, 15, 5, 15);
            labelTransferFee.setGravity(Gravity.CENTER);
            dataRow.addView(labelTransferFee);

            // trend indicator
            ImageView rateImage = new ImageView(this);
            if (trendValue > 0) {
                rateImage.setImageResource(R.drawable.up);
            }else {
                rateImage.setImageResource(R.drawable.down);
            }
            rateImage.setPadding(5, 25, 15, 0);
            dataRow.addView(rateImage);

            rowsTable.addView(dataRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Order matters here. Preferences and the intent extra must be read before the toolbar title
     * and navigation listener use brand and userKey, and the header row must be added before the
     * cursor rows become views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myrate);
        dbHelper = new DatabaseHelper(this);
        TabHost tabs = findViewById(R.id.tab_host);
        tabs.setup();
        TabHost.TabSpec spec = tabs.newTabSpec("My Rates");
        spec.setContent(R.id.tab1);
        spec.setIndicator("My Rates");
        tabs.addTab(spec);
        spec           = tabs.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabs.addTab(spec);

        // Every session value comes from the private "MyPref" file; a missing key falls back to 0
        // for ints and null for strings.
        SharedPreferences preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        userNumber = preferences.getInt("KEY_id",0);
        userName = preferences.getString("KEY_userName", null);
        userLevel = preferences.getInt("KEY_type",0);
        deviceId = preferences.getString("KEY_deviceId",null);
        brand=preferences.getString("KEY_brand",null);
        url   =preferences.getString("KEY_url",null);
        lockStatus=preferences.getInt("KEY_lock",0);

        Intent intent = getIntent();
        // The user key arrives only through the launching intent. It is passed on to the
        // navigation target, the menu helpers and every sync request.
        userKey     = intent.getStringExtra("KEY_userKey");

        toolbar      =  findViewById(R.id.newactionBar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView lockImage = toolbar.findViewById(R.id.appLock);
        if (lockStatus==1) lockImage.setImageResource(R.drawable.unlocked);
        else lockImage.setImageResource(R.drawable.locklocker);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.navleft);
        // Up navigation starts SecondActivity with the user key and clears the task, so this
        // screen does not stay on the back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(ac_MyRate.this, SecondActivity.class);
                in.putExtra("KEY_userKey",userKey);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(in);

            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so the user cannot dismiss it while a sync is in flight; the response
        // and error paths dismiss it.
        progressDialog.setCancelable(false);

        //check internet connection
        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isConnected();

        //toolbar menu
        new ReportMenu(this, userKey);
        // Both helpers are constructed with this activity and the user key; no reference to either
        // is kept.
        new ServiceListManager(this, userKey);

        // set table header
        headerTable = findViewById(R.id.baseId);
        headerTable.setBackgroundColor(Color.WHITE);

        headerRow = new TableRow(this);
        headerRow.setBackgroundColor(getResources().getColor(R.color.colorTransParent));
        headerRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        //Name
        TextView headerName = new TextView(this);
        headerName.setText("Name");
        headerName.setTextColor(getResources().getColor(R.color.colorWhite));
        headerName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        headerName.setPadding(10, 15, 5, 15);
        headerName.setTypeface(null, Typeface.BOLD);
        headerRow.addView(headerName);

        //Operator
        TextView headerOperator = new TextView(this);
        headerOperator.setText("Operator");
        headerOperator.setTextColor(getResources().getColor(R.color.colorWhite));
        headerOperator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        headerOperator.setPadding(10, 15, 5, 15);
        headerOperator.setTypeface(null, Typeface.BOLD);
        headerRow.addView(headerOperator);

        //Prefix
        TextView headerPrefix = new TextView(this);
        headerPrefix.setText("Prefix");
        headerPrefix.setTextColor(getResources().getColor(R.color.colorWhite));
        headerPrefix.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        headerPrefix.setPadding(5, 15, 5, 15);
        headerPrefix.setTypeface(null, Typeface.BOLD);
        headerRow.addView(headerPrefix);

        //Rate
        TextView headerRate = new TextView(this);
        headerRate.setText("Rate");
        headerRate.setTextColor(getResources().getColor(R.color.colorWhite));
        headerRate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        headerRate.setPadding(5, 15, 5, 15);
        headerRate.setTypeface(null, Typeface.BOLD);
        headerRow.addView(headerRate);

        //Commission
        TextView headerCommission = new TextView(this);
        headerCommission.setText("Com.%");
        headerCommission.setTextColor(getResources().getColor(R.color.colorWhite));
        headerCommission.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        headerCommission.setPadding(5, 15, 5, 15);
        headerCommission.setTypeface(null, Typeface.BOLD);
        headerRow.addView(headerCommission);

        //Charge
        TextView headerCharge = new TextView(this);
        headerCharge.setText("Char.%");
        headerCharge.setTextColor(getResources().getColor(R.color.colorWhite));
        headerCharge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        headerCharge.setPadding(5, 15, 5, 15);
        headerCharge.setTypeface(null, Typeface.BOLD);
        headerRow.addView(headerCharge);

        //Trend
        TextView headerTrend = new TextView(this);
        headerTrend.setText(" ");
        headerTrend.setTextColor(getResources().getColor(R.color.colorWhite));
        headerTrend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        headerTrend.setPadding(5, 15, 10, 15);
        headerTrend.setTypeface(null, Typeface.BOLD);
        headerRow.addView(headerTrend);

        headerTable.addView(headerRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The cursor is read once. When it has no rows, no data rows are built and a toast says no
        // rate is available, leaving only the header on screen.
        Cursor cursor = dbHelper.getRateCursor();

        if (cursor.getCount()>0)
        {
            while (cursor.moveToNext())
            {
                //columns 2-9: prefix, rate, comm, charge, trend, rate_code, operator, suffix
                String prefix = cursor.getString(2);
                String rate = cursor.getString(3);
                String commission = cursor.getString(4);
                String charge = cursor.getString(5);
                String trend = cursor.getString(6);
                String rateCode = cursor.getString(7);
                String operator = cursor.getString(8);
                String suffix = cursor.getString(9);

                rateCodeList.add(rateCode);
                prefixList.add(prefix);
                rateList.add(rate);
                commissionList.add(commission);
                chargeList.add(charge);
                trendList.add(trend);
                operatorList.add(operator);
                suffixList.add(suffix);
            }
            buildRateTable();
        }
        else
            {
            Toast.makeText(getApplicationContext(),"Rate not available.", Toast.LENGTH_SHORT).show();
        }
        // Closed on both branches, after the loop has copied every value out of it.
        cursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rate, menu);
        // Returning true makes the inflated menu, including the sync item, visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Only the sync item is handled here; every selection still goes on to the superclass.
        if (id == R.id.syncRate)
        {
            syncRates();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends one sync request per call and creates a new Volley queue each time. The parameter
     * map's toString form (braces around key=value pairs in hash order) is encrypted and
     * hex-encoded into encryptedData. getParams later sends it as KEY_DATA, alongside the plain
     * user key and device id. KEY_USERNAME and KEY_RSNAME both carry userName.
     */
    private void syncRates()
    {
        //HashMap to hold all our parameters
        HashMap<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_RSNAME", userName);

        try
        {
            AesCipher  cipher = new AesCipher();
            encryptedData = AesCipher.toHex(cipher.encrypt(params.toString()));
        }
        catch (Exception ex){Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();}

        // Shown before queuing; the response and error listeners dismiss it as their first step.
        progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, url+"/rateSync", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    AesCipher  cipher = new AesCipher();
                    // The reply body is itself cipher text, so it is decrypted before JSON
                    // parsing. A failure in either step, or a missing "success" key, lands in the
                    // catch below, which toasts the exception text.
                    response = new String(cipher.decrypt(response));
                    //converting response to json object
                    JSONObject obj = new JSONObject(response);

                    // Every success code, including 1, ends by starting FakeActivity with the task
                    // cleared. Only the toast text differs: 1 reports success, 3 a blocked IP, and
                    // 2 or any other value a time out.
                    int success = obj.getInt("success");
                    if (success == 1) {

                        Toast.makeText(getApplicationContext(), "Successfully Sync Your Rate. ", Toast.LENGTH_SHORT).show();
                        Intent in = new Intent(ac_MyRate.this, FakeActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(in);

                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent in = new Intent(ac_MyRate.this, FakeActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(in);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent in = new Intent(ac_MyRate.this, FakeActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(in);
                    } else {

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent in = new Intent(ac_MyRate.this, FakeActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(in);
                    }
                }
                catch (Exception e) {
                    progressDialog.dismiss();
                    //displaying the error in toast if occurrs
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }

        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Network failures and HTTP error replies arrive here once the retry policy gives
                // up, and Volley's error text is toasted.
                progressDialog.dismiss();
                //displaying the error in toast if occurrs
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        })
        {
            // Volley calls this while building the POST body and reads the fields at that moment.
            // encryptedData is already set then, because syncRates encrypts before queuing.
            @Override
            protected Map<String, String> getParams() {
                //creating parameters
                Map<String, String> params = new HashMap<>();
                //adding parameters
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                //returning parameters
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Two-minute initial timeout and a single retry, so the progress dialog can stay up for
        // several minutes before the error listener dismisses it.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        //Adding request to the queue
        requestQueue.add(request);
    }
}
