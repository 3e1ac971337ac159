package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.NetworkChecker;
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one sub-reseller's rates from /rsRates in a table. A tap on a row opens a dialog that
 * saves that row's commission and charge with /rsRateUpdate and then reloads the table.
 */
public class ac_RSR_RateEdit extends AppCompatActivity
{
    private Toolbar toolbar;
    private String url, userName, brand, deviceId, userKey, rsId, rsName, encryptedData;
    private int userLevel, lockStatus;
    private ProgressDialog progressDialog;
    private TableLayout rateTable;
    private NetworkChecker networkChecker;
    private Boolean connected = false;

    private static final String[] HEADERS = {"Service", "Mode", "Prefix", "Operator", "Rate", "Com.%", "Char.%"};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rsr_rate_edit);
        TabHost tabs = findViewById(R.id.tab_host);
        tabs.setup();
        TabHost.TabSpec spec = tabs.newTabSpec("Rates");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Rates");
        tabs.addTab(spec);
        spec = tabs.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabs.addTab(spec);

        SharedPreferences preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        userName = preferences.getString("KEY_userName", null);
        userLevel = preferences.getInt("KEY_type", 0);
        deviceId = preferences.getString("KEY_deviceId", null);
        brand = preferences.getString("KEY_brand", null);
        url = preferences.getString("KEY_url", null);
        lockStatus = preferences.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        rsId = intent.getStringExtra("KEY_rsId");
        rsName = intent.getStringExtra("KEY_rsName");

        toolbar = findViewById(R.id.newactionBar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView lockImage = toolbar.findViewById(R.id.appLock);
        if (lockStatus == 1) lockImage.setImageResource(R.drawable.unlocked);
        else lockImage.setImageResource(R.drawable.locklocker);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.navleft);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(ac_RSR_RateEdit.this, SecondActivity.class);
                in.putExtra("KEY_userKey", userKey);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(in);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isConnected();

        new ReportMenu(this, userKey);
        new ServiceListManager(this, userKey);

        ((TextView) findViewById(R.id.rsr_rate_title)).setText(rsName);
        rateTable = findViewById(R.id.rate_table);

        if (connected) loadRates();
        else Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
    }

    /**
     * One table row of text cells; the header row gets the dark background and white text, odd
     * data rows the yellow background.
     */
    private TableRow addRow(String[] cells, int index)
    {
        TableRow row = new TableRow(this);
        if (index < 0) row.setBackgroundColor(getResources().getColor(R.color.colorTransParent));
        else if (index % 2 != 0) row.setBackgroundColor(getResources().getColor(R.color.colorYellow));
        else row.setBackgroundColor(Color.WHITE);
        for (String text : cells) {
            TextView cell = new TextView(this);
            cell.setText(text);
            cell.setTextColor(index < 0 ? getResources().getColor(R.color.colorWhite) : Color.BLACK);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            cell.setPadding(10, 15, 10, 15);
            if (index < 0) cell.setTypeface(null, Typeface.BOLD);
            row.addView(cell);
        }
        rateTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void showRates(JSONArray rates) throws Exception
    {
        rateTable.removeAllViews();
        addRow(HEADERS, -1);
        DecimalFormat formatter = new DecimalFormat("0.00");
        for (int i = 0; i < rates.length(); i++) {
            final JSONObject rate = rates.getJSONObject(i);
            TableRow row = addRow(new String[]{
                    rate.getString("title"), rate.getString("type_name"), rate.getString("prefix"), rate.getString("oname"),
                    formatter.format(Double.parseDouble(rate.getString("rate"))),
                    formatter.format(Double.parseDouble(rate.getString("commision"))),
                    formatter.format(Double.parseDouble(rate.getString("charge")))}, i);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDialog(rate);
                }
            });
        }
    }

    /**
     * The row's commission and charge, prefilled; the hints show the user's own commission (the
     * ceiling) and charge (the floor). The dialog closes only when the server accepts the values.
     */
    private void showEditDialog(final JSONObject rate)
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_edit);
        dialog.setCancelable(false);

        final TextInputLayout commissionLayout = dialog.findViewById(R.id.rate_commission_layout);
        final TextInputLayout chargeLayout = dialog.findViewById(R.id.rate_charge_layout);
        final EditText commissionInput = dialog.findViewById(R.id.rate_commission_input);
        final EditText chargeInput = dialog.findViewById(R.id.rate_charge_input);
        final Button saveButton = dialog.findViewById(R.id.btn_rate_save);
        try {
            ((TextView) dialog.findViewById(R.id.rate_edit_title)).setText(rate.getString("title") + " · " + rate.getString("prefix"));
            commissionInput.setText(rate.getString("commision"));
            chargeInput.setText(rate.getString("charge"));
            commissionLayout.setHint("Commission % (max " + rate.getString("p_commision") + ")");
            chargeLayout.setHint("Charge % (min " + rate.getString("p_charge") + ")");
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        chargeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveButton.performClick();
                    return true;
                }
                return false;
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String commission = commissionInput.getText().toString().trim();
                String charge = chargeInput.getText().toString().trim();
                if (commission.isEmpty()) {
                    commissionLayout.setError("Enter Commission");
                } else if (charge.isEmpty()) {
                    commissionLayout.setErrorEnabled(false);
                    chargeLayout.setError("Enter Charge");
                } else if (!connected) {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                } else {
                    commissionLayout.setErrorEnabled(false);
                    chargeLayout.setErrorEnabled(false);
                    saveRate(rate.optString("id"), commission, charge, dialog);
                }
            }
        });
        ((Button) dialog.findViewById(R.id.btn_rate_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void loadRates()
    {
        send("/rsRates", new HashMap<String, String>(), null);
    }

    private void saveRate(String rateId, String commission, String charge, Dialog dialog)
    {
        Map<String, String> params = new HashMap<>();
        params.put("RATEID", rateId);
        params.put("COMMISION", commission);
        params.put("CHARGE", charge);
        send("/rsRateUpdate", params, dialog);
    }

    /**
     * Posts the reseller and params, encrypted, to url + path. /rsRates fills the table;
     * /rsRateUpdate (editDialog set) shows the message, closes the dialog and reloads on 1 and
     * keeps the dialog open on 0.
     */
    private void send(final String path, Map<String, String> params, final Dialog editDialog)
    {
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("RSID", rsId);
        params.put("RSUSERNAME", rsName);
        try {
            encryptedData = AesCipher.toHex(new AesCipher().encrypt(params.toString()));
        }
        catch (Exception ex){Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();}

        progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, url + path, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject obj = new JSONObject(new String(new AesCipher().decrypt(response)));
                    int success = obj.getInt("success");
                    if (success == 1) {
                        if (editDialog == null) {
                            showRates(obj.getJSONArray("rates"));
                        } else {
                            Toast.makeText(getApplicationContext(), obj.getString("error"), Toast.LENGTH_SHORT).show();
                            editDialog.dismiss();
                            loadRates();
                        }
                    } else if (success == 0) {
                        Toast.makeText(getApplicationContext(), obj.getString("error"), Toast.LENGTH_SHORT).show();
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent in = new Intent(ac_RSR_RateEdit.this, FakeActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(in);
                    } else {
                        // 2 and any unknown code: the session is over.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent in = new Intent(ac_RSR_RateEdit.this, FakeActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(in);
                    }
                }
                catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(request);
    }
}
