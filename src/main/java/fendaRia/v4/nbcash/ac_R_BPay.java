/*
 * Lists the user's bank payment records in the first of two tabs and opens a full-screen detail
 * dialog when a row is tapped. onCreate reads the brand, user name, device id, server url and lock
 * flag from the "MyPref" preferences and the user key from the launching intent. It then builds
 * the tabs, toolbar and list, and posts a call to fetchBankReport if the network was up at start.
 * fetchBankReport sends a POST, turns the reply into JSON through AesCipher, fills parallel arrays
 * and appends items to the list the adapter shows. The tap listener reads those same parallel
 * arrays by row position, so the arrays and the item list must stay in step.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.DatabaseHelper;
import app.adapter.NetworkChecker;
import app.adapter.BankPaymentAdapter;
import app.adapter.BankPaymentItem;
import app.adapter.ReportMenu;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ac_R_BPay extends AppCompatActivity {
    /**
     * userKey comes from the launching intent; the other four are read from preferences in
     * onCreate and are null if they were never stored.
     */
    private String userKey,brand,userName,deviceId,url;
    /**
     * Sampled once in onCreate; a later change in connectivity does not start a fetch.
     */
    private Boolean connected = false;
    /**
     * A value of 1 shows the unlock icon in the toolbar; any other value, including the default 0,
     * shows the lock icon.
     */
    private int lock;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private DatabaseHelper dbHelper;
    private NetworkChecker networkChecker;
    protected Handler handler;
    private RecyclerView recyclerView;
    private BankPaymentAdapter adapter;
    /**
     * The adapter is given this same list object, so rows appear by adding to it and then calling
     * notifyDataSetChanged.
     */
    private ArrayList items;

    /**
     * Parallel arrays with one slot per record of the latest successful response, indexed by the
     * same position the list uses; the detail dialog reads from these, not from the adapter items.
     */
    private String[] amounts,charges,details,notes,updatedDates,createdDates,shortNames;
    /**
     * The detail dialog labels code 0 as Pending, 4 as Complete and 5 as Cancel.
     */
    private int[] statuses;


    /**
     * Posts the user key, device and user name to url + "/payReport" and appends one BankPaymentItem
     * per returned record. Entries are only added to items, so each call adds to what is already
     * listed.
     */
    private void fetchBankReport() {
        final Map<String, String> data = new HashMap<>();
        // The dialog was made non-cancelable in onCreate, so it stays up until the response or
        // error listener dismisses it.
        progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, url + "/payReport",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response){
                        handleResponse(response);
                    }
                    // Volley delivers responses on the main thread, so this handler may touch
                    // views and the adapter directly.
                    public void handleResponse(String response) {
                        // Dismissing first means every outcome below, including a parse failure,
                        // clears the loading dialog.
                        progressDialog.dismiss();
                        try{

                            AesCipher aesCipher = new AesCipher();
                            // The reply body goes through AesCipher.decrypt, and the resulting
                            // bytes become the JSON text; any decode or parse failure jumps to the
                            // catch below and is shown as a toast.
                            String jsonString = new String(aesCipher.decrypt(response));
                            JSONObject jsonObject = new JSONObject(jsonString);
                            // success selects the outcome: 1 carries records, 0 carries an error
                            // message, and 2, 3 or any other value leaves this screen.
                            int success = jsonObject.getInt("success");
                            if(success==1){

                                JSONArray bRecords = jsonObject.getJSONArray("report");
                                // The arrays are reallocated to the record count on each success,
                                // so they hold only the latest response; an empty report gives
                                // zero-length arrays and adds no items.
                                amounts = new String[bRecords.length()];
                                charges = new String[bRecords.length()];
                                details = new String[bRecords.length()];
                                notes = new String[bRecords.length()];
                                updatedDates = new String[bRecords.length()];
                                createdDates = new String[bRecords.length()];
                                shortNames = new String[bRecords.length()];
                                statuses = new int[bRecords.length()];

                                BankPaymentItem item;

                                for(int i=0; i<bRecords.length();i++) {

                                    JSONObject jsonObj = bRecords.getJSONObject(i);
                                    // Commas are stripped from amount and charge, so "1,250.00" is
                                    // kept as "1250.00"; the other text fields are kept as sent.
                                    amounts[i] = jsonObj.getString("amount").replaceAll(",", "");
                                    charges[i] = jsonObj.getString("charge").replaceAll(",", "");
                                    details[i] = jsonObj.getString("details") ;
                                    notes[i] = jsonObj.getString("note");
                                    updatedDates[i] = jsonObj.getString("updated");
                                    createdDates[i] = jsonObj.getString("created");
                                    shortNames[i] = jsonObj.getString("short_name");
                                    // A missing key or a non-numeric status throws and ends the
                                    // loop; items already added stay in the list, but the
                                    // notifyDataSetChanged call below is skipped.
                                    statuses[i] = jsonObj.getInt("status") ;

                                    item = new BankPaymentItem(amounts[i],charges[i],details[i],notes[i],updatedDates[i],createdDates[i],shortNames[i],statuses[i]);
                                    items.add(item);
                                }
                                // One full refresh after the loop instead of a notification per
                                // item.
                                adapter.notifyDataSetChanged();
                            }
                            else if(success==0){
                                String error = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                            }
                            else{
                                // Code 2 and the final fallback show the same Time Out toast, and
                                // code 3 differs only in its message. Each starts FakeActivity
                                // with NEW_TASK and CLEAR_TASK, which removes this activity and
                                // the rest of its task, so Back cannot return here.
                                if (success==2){
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent i = new Intent(ac_R_BPay.this, FakeActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                }
                                else {
                                    if (success==3){
                                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                        Intent i = new Intent(ac_R_BPay.this, FakeActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                    }
                                    else{
                                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                        Intent i = new Intent(ac_R_BPay.this, FakeActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                    }
                                }
                            }
                        }
                        catch (Exception e){
                            progressDialog.dismiss();
                            // Shows the exception text itself, for example a JSONException that
                            // names the missing key.
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // Network errors and timeouts that remain after the retry arrive here;
                        // items keep whatever earlier calls added.
                        Toast.makeText(getApplicationContext(), error.toString(),Toast.LENGTH_SHORT).show();
                    }
                })
        {
            @Override
            protected Map<String,String> getParams() {
                Map<String, String> params = new HashMap<>();
                // These three values are the only form fields of the POST.
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_USERNAME", userName);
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
        setContentView(R.layout.ac_lbp);

        dbHelper = new DatabaseHelper(this);
        handler = new Handler();

        // Created before the adapter below, which is handed this same list.
        items = new ArrayList<>();
        TabHost host = findViewById(R.id.tabhost);
        // setup() must run before tabs are added when the TabHost is found by id.
        host.setup();
        //TAB 1
        TabHost.TabSpec spec = host.newTabSpec("Bank Report");
        spec.setContent(R.id.browse);
        spec.setIndicator("Bank Report");
        host.addTab(spec);
        //TAB 2
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.reports);
        spec.setIndicator("Reports");
        host.addTab(spec);

        SharedPreferences pref = getSharedPreferences("MyPref",MODE_PRIVATE);
        brand = pref.getString("KEY_brand", null);
        userName = pref.getString("KEY_userName", null);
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
        if(lock==1){
            imageViewL.setImageResource(R.drawable.ic_unlock);
        }
        else{
            imageViewL.setImageResource(R.drawable.ic_lock);
        }

        // getSupportActionBar returns the toolbar installed just above, so it is non-null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ac_R_BPay.this,SecondActivity.class);
                i.putExtra("KEY_userKey",userKey);
                // Returns to SecondActivity with the user key and clears the task, so this screen
                // is not left behind it.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isConnected();

        // Both are constructed with this activity and the user key; the returned instances are not
        // kept.
        new ReportMenu(ac_R_BPay.this, userKey);
        new ServiceListManager(ac_R_BPay.this, userKey);

        recyclerView = findViewById(R.id.bank_report_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new BankPaymentAdapter(this, items);
        recyclerView.setAdapter(adapter);



        // Posting defers the fetch to the view's message queue, so it runs after onCreate returns
        // and uses the connected value sampled above.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if(connected) {
                    fetchBankReport();
                }
                else{
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerTapListener(this, new RecyclerTapListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // position indexes the parallel arrays, which hold data only after a fetch has
                // succeeded, so the tapped row and the arrays must come from the same response.
                String shortN = shortNames[position];
                String amount = amounts[position];
                String charge = charges[position];
                String createdDate = createdDates[position];
                String updatedDate = updatedDates[position];
                String note = notes[position];
                String detail = details[position];
                int status = statuses[position];

                //Show payment details

                final Dialog dialog = new Dialog(ac_R_BPay.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.ac_popup_report2);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialog.setCancelable(false);
                dialog.show();

                // These attributes are applied after show() and replace the earlier height, so the
                // dialog ends full width but only as tall as its content.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);


                TextView serviceL = dialog.findViewById(R.id.serviceId);
                TextView numberL = dialog.findViewById(R.id.numberId);
                TextView amountL = dialog.findViewById(R.id.amountId);
                TextView costL = dialog.findViewById(R.id.costId);
                TextView statusL = dialog.findViewById(R.id.statusId);
                TextView createdL = dialog.findViewById(R.id.createdId);
                TextView updatedL = dialog.findViewById(R.id.updatedId);
                TextView remarkL = dialog.findViewById(R.id.remarkId);
                TextView extraL = dialog.findViewById(R.id.extrasId);

                Button close = dialog.findViewById(R.id.closeId);

                serviceL.setText("Bank Payment Details");
                numberL.setText(shortN);
                amountL.setText(amount);
                costL.setText(charge);
                createdL.setText(createdDate);
                updatedL.setText(updatedDate);
                remarkL.setText(note);
                extraL.setText(detail);


                // A status other than 0, 4 or 5 leaves statusL with whatever text and color the
                // layout gives it.
                if(status==0)
                {
                    statusL.setText("Pending");
                    statusL.setTextColor(ContextCompat.getColor(ac_R_BPay.this, R.color.yellow));
                }
                if(status==4)
                {
                    statusL.setText("Complete");
                    statusL.setTextColor(ContextCompat.getColor(ac_R_BPay.this, R.color.green));
                }
                if(status==5)
                {
                    statusL.setText("Cancel");
                    statusL.setTextColor(ContextCompat.getColor(ac_R_BPay.this, R.color.red));
                }

                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        }));

    }


}
