/*
 * Runs a package-recharge screen. It reads the signed-in user from the MyPref shared preferences
 * and the service and operator from the launch intent, then loadAmounts posts an encrypted request
 * and fills a two-column grid with the returned amounts. Tapping an amount opens a number dialog;
 * once the number validates, the longest stored prefix shorter than the number selects a local
 * rate row that turns the amount into payableAmount. showConfirmation then either submits through
 * submitRecharge or first runs showPinDialog, when the service settings read at the end of
 * onCreate ask for a PIN, NID or sender. State passes between these steps only through fields such
 * as amount, number, payableAmount, pin, nid and sender, so each step relies on the earlier one
 * having set them.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import util.AmountAdapter;
import util.AmountItem;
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

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the screen state in fields because the dialog listeners and the Volley callbacks run later
 * on the main thread and read what earlier steps stored.
 */
public class ac_N_Req_Pack_11 extends AppCompatActivity {

    /**
     * The first three are parallel arrays filled by loadAmounts: index i holds the id, amount text
     * and description of the i-th grid cell, so a tap position indexes them directly. prefixArray
     * is a copy of prefixList taken before each prefix search.
     */
    private String[] amountIds, amountValues, amountDescriptions, prefixArray;
    private Toolbar toolbar;
    private TextInputLayout inputLayout;
    private EditText numberInput;
    private DatabaseHelper dbHelper;
    /**
     * Raw list of AmountItem handed to the adapter; loadAmounts appends to it in the same order it
     * fills the arrays, which keeps grid positions and array indexes aligned.
     */
    private ArrayList amountItems;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private AmountAdapter amountAdapter;
    /**
     * Flags where 1 means on. lockStatus picks the toolbar icon, and pinRequired, nidRequired and
     * senderRequired decide whether showPinDialog runs and which of its sections appear; they stay
     * 0 when the service has no settings row.
     */
    private int serviceId, serviceCode, lockStatus, userId, serviceKind, userType, nidRequired, senderRequired, pinRequired;
    /**
     * number, pin, nid and sender start empty and are overwritten by the dialogs. amountListData
     * and rechargeData hold the hex-encoded ciphertext that each request's getParams reads when
     * Volley builds the body.
     */
    private String userKey, serviceName, brand, operatorId, operatorName, userName, number = "", amount, amountListData, deviceId, rechargeData, balance, baseUrl, pin = "", nid = "", sender = "", matchedPrefix;
    /**
     * Passed both to the local prefix and rate lookups and to the server as KEY_TYPE, so the
     * lookups and the submitted order use the same type.
     */
    private final String requestType = "1";
    private ProgressDialog progressDialog;
    /**
     * Sampled once in onCreate and not refreshed, so the connection check in showConfirmation sees
     * the state from launch.
     */
    private Boolean isConnected = Boolean.FALSE;
    private NetworkChecker connectionChecker;
    private AlertDialog amountDialog;
    private final List serviceItems = new ArrayList();
    private final List operatorItems = new ArrayList();
    private final List reportItems = new ArrayList();
    /**
     * Filled from the prefix cursor on each submit and never cleared, so later submits append the
     * same prefixes again; duplicate entries do not change which prefix matches.
     */
    private final List prefixList = new ArrayList();
    /**
     * Set by the rate loop and shown, formatted, in the confirmation dialog.
     */
    private double payableAmount;
    /**
     * Keeps at most two decimals and drops trailing zeros: 98.5 prints as 98.5, 98.456 as 98.46
     * and 100.0 as 100.
     */
    private DecimalFormat amountFormat = new DecimalFormat("#.##");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_req_pack);
        dbHelper = new DatabaseHelper(ac_N_Req_Pack_11.this);
        amountItems = new ArrayList();
        // Missing strings come back null and missing ints 0, so with no saved login userId is 0
        // and baseUrl is null.
        SharedPreferences sdp = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = sdp.getInt("KEY_id", 0);
        userName = sdp.getString("KEY_userName", null);
        userType = sdp.getInt("KEY_type", 0);
        deviceId = sdp.getString("KEY_deviceId", null);
        brand = sdp.getString("KEY_brand", null);
        balance = sdp.getString("KEY_balance", null);
        baseUrl = sdp.getString("KEY_url", null);
        lockStatus = sdp.getInt("KEY_lock", 0);
        Intent launchIntent = getIntent();
        userKey = launchIntent.getStringExtra("KEY_userKey");
        // serviceId defaults to 0 when the extra is absent; it keys every local lookup and is sent
        // as KEY_SERVICE.
        serviceId = launchIntent.getIntExtra("KEY_serviceId", 0);
        serviceName = launchIntent.getStringExtra("KEY_serviceName");
        operatorId = launchIntent.getStringExtra("KEY_operatorId");
        operatorName = launchIntent.getStringExtra("KEY_operatorName");
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost1);
        // setup() must run before addTab because this TabHost is found by id rather than hosted by
        // a TabActivity.
        tabHost.setup();
        TabHost.TabSpec servicesTab = tabHost.newTabSpec(serviceName);
        servicesTab.setContent(R.id.tab1);
        servicesTab.setIndicator(serviceName);
        tabHost.addTab(servicesTab);
        TabHost.TabSpec reportsTab = tabHost.newTabSpec("Reports");
        reportsTab.setContent(R.id.tab2);
        reportsTab.setIndicator("Reports");
        tabHost.addTab(reportsTab);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView lockImg = toolbar.findViewById(R.id.lockImg);
        // Only the value 1 shows the locked icon; any other value, including the default 0, shows
        // the open one.
        if (lockStatus == 1) {
            lockImg.setImageResource(R.drawable.ic_lock);
        } else {
            lockImg.setImageResource(R.drawable.ic_lock_open);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        // The back arrow starts SecondActivity with NEW_TASK and CLEAR_TASK, which clears the
        // current task, so this screen is not returned to.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ac_N_Req_Pack_11.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        // One non-cancelable spinner is shared by both requests; each response and error path
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        connectionChecker = new NetworkChecker(getApplicationContext());
        isConnected = connectionChecker.isConnected();
        new ReportMenu(ac_N_Req_Pack_11.this, userKey);
        new ServiceListManager(ac_N_Req_Pack_11.this, userKey);
        // Two columns; the grid stays empty until loadAmounts succeeds, so without a connection
        // there are no cells to tap.
        layoutManager = new GridLayoutManager(this, 2);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        if (isConnected) {
            loadAmounts();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        // Each tap builds a fresh number dialog and reassigns inputLayout, numberInput and
        // amountDialog, which validateNumber and the button handlers read afterwards.
        recyclerView.addOnItemTouchListener(new RecyclerTapListener(this, new RecyclerTapListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // amountValues is filled in the same loop that builds the grid items, so position
                // maps to the tapped amount.
                amount = amountValues[position];
                String descrip = amountDescriptions[position];
                AlertDialog.Builder builder = new AlertDialog.Builder(ac_N_Req_Pack_11.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.number_input, null);
                builder.setView(dialogLayout);
                builder.setCancelable(false);
                TextView titleView = (TextView) dialogLayout.findViewById(R.id.tv);
                titleView.setText(operatorName + " > Amount: " + amount);
                TextView descView = (TextView) dialogLayout.findViewById(R.id.dsc);
                descView.setText(descrip);
                inputLayout = (TextInputLayout) dialogLayout.findViewById(R.id.et_layout);
                numberInput = (EditText) dialogLayout.findViewById(R.id.etNumberInput);
                // Registered before the count watcher below, so on each edit the validation
                // message is set first and the count watcher then replaces it.
                numberInput.addTextChangedListener(new NumberTextWatcher(numberInput));
                // Keyboard input is limited to digits with no sign and no decimal point.
                numberInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
                // Shows a running length, e.g. Count: 11 after eleven digits. Because it runs
                // after NumberTextWatcher, its text is what stays visible while typing.
                numberInput.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        int numSize = numberInput.getText().toString().length();
                        inputLayout.setError("Count: " + numSize);
                    }
                    public void afterTextChanged(Editable editable) {
                        int numSize = numberInput.getText().toString().length();
                        inputLayout.setError("Count: " + numSize);
                    }
                });
                numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The Done key repeats the OK button's flow. Returning false on invalid
                        // input leaves the dialog open with the error shown.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (!validateNumber()) {
                                return false;
                            }
                            // The dialog is closed first; the EditText still holds its text, so
                            // number is read correctly afterwards.
                            amountDialog.cancel();
                            number = numberInput.getText().toString();
                            Cursor cursor = dbHelper.getOperatorPrefixes(String.valueOf(serviceId), requestType);
                            // A number that matches no stored prefix takes the "-1" (any number) rate.
                            matchedPrefix = "-1";
                            // An empty prefix table ends here with a toast and no confirmation.
                            // When rows exist but none matches, matchedPrefix stays -1.
                            if (cursor.getCount() > 0) {
                                while (cursor.moveToNext()) {
                                    String prefix = cursor.getString(0);
                                    prefixList.add(prefix);
                                }
                                prefixArray = (String[]) prefixList.toArray(new String[prefixList.size()]);
                                int numLength = number.length();
                                String temp = number;
                                boolean isFound = false;
                                // Drop trailing digits until the rest matches a known prefix
                                for (int j = 0; j < numLength && !isFound; j++) {
                                    // The first pass already drops one digit, so the full number
                                    // is never compared, and the last pass compares the empty
                                    // string. For 01712345678 with 017 stored, temp shrinks from
                                    // 0171234567 until 017 matches on the eighth pass.
                                    temp = temp.substring(0, temp.length() - 1);
                                    for (int i = 0; i < prefixArray.length; i++) {
                                        if (prefixArray[i].equals(temp)) {
                                            matchedPrefix = temp;
                                            isFound = true;
                                            break;
                                        }
                                    }
                                }
                                // Rates are keyed by service, request type and the chosen prefix;
                                // no row gives a toast and the order stops here.
                                Cursor result = dbHelper.getRates(String.valueOf(serviceId), requestType, matchedPrefix);
                                if (result.getCount() > 0) {
                                    while (result.moveToNext()) {
                                        double baseRate = result.getDouble(0);
                                        double perCom = result.getDouble(1);
                                        double perVat = result.getDouble(2);
                                        int enabled = result.getInt(3);
                                        // amount must be a whole-number string, or parseInt
                                        // throws. Worked example: amount 100, baseRate 1.0, perCom
                                        // 2, perVat 0.5 gives convertAmount 100 and payableAmount
                                        // 100 - 2 + 0.5 = 98.5. With several rate rows, the last
                                        // row read sets payableAmount.
                                        double convertAmount = Integer.parseInt(amount) * baseRate;
                                        payableAmount = convertAmount - ((perCom * convertAmount) / 100) + ((perVat * convertAmount) / 100);
                                    }
                                    // Called once after the loop, so the dialog shows the
                                    // payableAmount from the last row.
                                    showConfirmation();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "Prefix Not Available.", Toast.LENGTH_SHORT).show();
                            }
                            // Returning true consumes the Done action so the keyboard does not run
                            // its default handling.
                            return true;
                        }
                        return false;
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Hides the soft keyboard on the activity window after the dialog closes.
                        amountDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // getButton returns the button only after show(), so the listener below must be
                // attached after this call.
                amountDialog = builder.create();
                amountDialog.show();
                // Replaces the default handler so the dialog stays open on invalid input
                Button b = amountDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An early return leaves the dialog open, because this listener replaces
                        // the one that would close it.
                        if (!validateNumber()) {
                            return;
                        }
                        amountDialog.cancel();
                        number = numberInput.getText().toString();
                        Cursor cursor = dbHelper.getOperatorPrefixes(String.valueOf(serviceId), requestType);
                        // A number that matches no stored prefix takes the "-1" (any number) rate.
                        matchedPrefix = "-1";
                        // Same prefix and rate flow as the Done key; for 01712345678 with only 01
                        // stored, temp shrinks to 01 on the ninth pass and that prefix's rate is
                        // used.
                        if (cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                String prefix = cursor.getString(0);
                                prefixList.add(prefix);
                            }
                            prefixArray = (String[]) prefixList.toArray(new String[prefixList.size()]);
                            int numLength = number.length();
                            String temp = number;
                            boolean isFound = false;
                            // Drop trailing digits until the rest matches a known prefix
                            for (int j = 0; j < numLength && !isFound; j++) {
                                temp = temp.substring(0, temp.length() - 1);
                                for (int i = 0; i < prefixArray.length; i++) {
                                    if (prefixArray[i].equals(temp)) {
                                        matchedPrefix = temp;
                                        isFound = true;
                                        break;
                                    }
                                }
                            }
                            Cursor result = dbHelper.getRates(String.valueOf(serviceId), requestType, matchedPrefix);
                            if (result.getCount() > 0) {
                                while (result.moveToNext()) {
                                    double baseRate = result.getDouble(0);
                                    double perCom = result.getDouble(1);
                                    double perVat = result.getDouble(2);
                                    int enabled = result.getInt(3);
                                    // Same formula as the editor-action path; for example, 100 at
                                    // baseRate 1.0, perCom 2, perVat 0.5 gives 98.5. The last rate
                                    // row read wins.
                                    double convertAmount = Integer.parseInt(amount) * baseRate;
                                    payableAmount = convertAmount - ((perCom * convertAmount) / 100) + ((perVat * convertAmount) / 100);
                                }
                                showConfirmation();
                            } else {
                                Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Prefix Not Available.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }));
        // Read from the local database during onCreate, before any tap can arrive; with several
        // rows the last one sets the flags. With no row the flags stay 0 and orders skip
        // showPinDialog.
        Cursor result = dbHelper.getServiceSettings(String.valueOf(serviceId));
        if (result.getCount() > 0) {
            while (result.moveToNext()) {
                pinRequired = result.getInt(0);
                nidRequired = result.getInt(1);
                senderRequired = result.getInt(2);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the soft input mode of the activity window, and only when the view actually took focus.
     */
    private void focusAndShowInput(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Accepts 9 to 16 digits, with -, +, / or whitespace allowed before and between them:
     * 0171-234-567 passes with ten digits, 12345678 fails with eight. On failure it sets the error
     * and refocuses; on success it clears the error.
     */
    private boolean validateNumber() {
        Pattern PHONE_NO = Pattern.compile("^[-+\\/\\s]*([0-9][-+\\/\\s]*){9,16}$");
        if (!PHONE_NO.matcher(numberInput.getText().toString()).matches()) {
            inputLayout.setError(getString(R.string.error_phone_number));
            focusAndShowInput(numberInput);
            return false;
        } else {
            inputLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Revalidates after every edit; the id switch acts only on etNumberInput, so any other view it
     * wraps is ignored.
     */
    private class NumberTextWatcher implements TextWatcher {

        private final View v;

        private NumberTextWatcher(View v) {
            this.v = v;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (this.v.getId()) {
                case R.id.etNumberInput:
                    validateNumber();
                    break;
            }
        }
    }

    /**
     * Shows the operator, amount, number, a fixed Prepaid label and the formatted payableAmount.
     * The same three flags decide the Yes button's label and what it does.
     */
    private void showConfirmation() {
        final Dialog dialog = new Dialog(ac_N_Req_Pack_11.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.recharge_req_confirmation);
        dialog.setCancelable(false);
        dialog.show();
        TextView dseOperatorLbl = (TextView) dialog.findViewById(R.id.dseOperatorLbl);
        TextView dseAmountLbl = (TextView) dialog.findViewById(R.id.dseAmountLbl);
        TextView dseSimLbl = (TextView) dialog.findViewById(R.id.dseSimLbl);
        TextView dsePayableLbl = (TextView) dialog.findViewById(R.id.dsePayableLbl);
        TextView dseNumberLbl = (TextView) dialog.findViewById(R.id.dseNumberLbl);
        dseOperatorLbl.setText(operatorName);
        dseAmountLbl.setText(amount);
        dseSimLbl.setText("Prepaid");
        dseNumberLbl.setText(number);
        dsePayableLbl.setText(String.valueOf(amountFormat.format(payableAmount)));
        Button dseYesBtn = (Button) dialog.findViewById(R.id.dseYesBtn);
        final Button dseNoBtn = (Button) dialog.findViewById(R.id.dseNoBtn);
        if (pinRequired == 1 || nidRequired == 1 || senderRequired == 1) {
            dseYesBtn.setText("Next");
        }
        dseYesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (pinRequired == 1 || nidRequired == 1 || senderRequired == 1) {
                    showPinDialog();
                } else {
                    // Submits directly only when no PIN, NID or sender is needed and the
                    // connection was up at launch.
                    if (isConnected) {
                        submitRecharge();
                    } else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        dseNoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Each of the PIN, NID and sender sections is made visible only when its flag is 1; the PIN
     * and NID fields take digits only.
     */
    private void showPinDialog() {
        final Dialog dialog = new Dialog(ac_N_Req_Pack_11.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.recharge_req_pin);
        dialog.setCancelable(false);
        dialog.show();
        LinearLayout etPinLayout = (LinearLayout) dialog.findViewById(R.id.etPinLayout);
        LinearLayout etNidLayout = (LinearLayout) dialog.findViewById(R.id.etNidLayout);
        LinearLayout etSenderLayout = (LinearLayout) dialog.findViewById(R.id.etSenderLayout);
        final EditText pinInput = (EditText) dialog.findViewById(R.id.etAuthPin);
        final EditText nidInput = (EditText) dialog.findViewById(R.id.etNid);
        final EditText senderInput = (EditText) dialog.findViewById(R.id.etSender);
        final Button okBtn = (Button) dialog.findViewById(R.id.dseYesBtn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.dseNoBtn);
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
        nidInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        nidInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
        pinInput.requestFocus();
        if (pinRequired == 1) {
            etPinLayout.setVisibility(View.VISIBLE);
        }
        if (nidRequired == 1) {
            etNidLayout.setVisibility(View.VISIBLE);
        }
        if (senderRequired == 1) {
            etSenderLayout.setVisibility(View.VISIBLE);
        }
        // Copies only the required fields, so the others keep their earlier values, empty unless
        // set by a previous dialog. It then calls submitRecharge directly.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pinRequired == 1) {
                    pin = pinInput.getText().toString();
                }
                if (nidRequired == 1) {
                    nid = nidInput.getText().toString();
                }
                if (senderRequired == 1) {
                    sender = senderInput.getText().toString();
                }
                dialog.dismiss();
                submitRecharge();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Fetches the amount list for operatorId. The map's toString, whose key order follows HashMap
     * hashing rather than insertion, is encrypted and hex-encoded into amountListData before the
     * request is queued.
     */
    private void loadAmounts() {
        Map<String, String> pairing = new HashMap<>();
        pairing.put("KEY_USERNAME", String.valueOf(userName));
        pairing.put("KEY_USERLEVEL", String.valueOf(userType));
        pairing.put("KEY_OPARATOR", operatorId);
        System.out.println("PackActivity2 para ======>>> " + pairing);
        try {
            AesCipher cipher = new AesCipher();
            amountListData = AesCipher.toHex(cipher.encrypt(pairing.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/pkgAmountList", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed before parsing, so every branch below, including the catch, leaves the
                // spinner hidden.
                progressDialog.dismiss();
                try {
                    AesCipher cipher = new AesCipher();
                    byte[] decrypted = cipher.decrypt(response);
                    String text = new String(decrypted);
                    JSONObject json = new JSONObject(text);
                    int success = json.getInt("success");
                    // success 1 fills the arrays and grid, 0 means no amounts, and 2, 3 or any
                    // other code shows a message and opens FakeActivity in a cleared task.
                    if (success == 1) {
                        JSONArray amounts = json.getJSONArray("amount");
                        amountIds = new String[amounts.length()];
                        amountValues = new String[amounts.length()];
                        amountDescriptions = new String[amounts.length()];
                        // Builds the arrays and the grid items in one pass, which keeps tap
                        // positions and array indexes in step.
                        for (int i = 0; i < amounts.length(); i++) {
                            JSONObject amountsobject = amounts.getJSONObject(i);
                            amountIds[i] = amountsobject.getString("id");
                            amountValues[i] = amountsobject.getString("amount");
                            amountDescriptions[i] = amountsobject.getString("description");
                            amountItems.add(new AmountItem(amountValues[i], amountDescriptions[i]));
                        }
                        amountAdapter = new AmountAdapter(ac_N_Req_Pack_11.this, amountItems);
                        recyclerView.setAdapter(amountAdapter);
                        amountAdapter.notifyDataSetChanged();
                        TextView dseLabel = findViewById(R.id.dseLabel);
                        // The prompt label is set only after a successful load.
                        dseLabel.setText(operatorName + " > Choose Amount:");
                    } else if (success == 0) {
                        progressDialog.dismiss();
                        Toast.makeText(ac_N_Req_Pack_11.this, "No Amount", Toast.LENGTH_SHORT).show();
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_N_Req_Pack_11.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_N_Req_Pack_11.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_N_Req_Pack_11.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception error) {
                    progressDialog.dismiss();
                    Toast.makeText(ac_N_Req_Pack_11.this, error.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(ac_N_Req_Pack_11.this, error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            // userKey and deviceId go as plain form fields beside the encrypted KEY_DATA; Volley
            // reads this when it builds the body, after amountListData was set.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> pairing = new HashMap<>();
                pairing.put("KEY_USERKEY", userKey);
                pairing.put("KEY_DEVICE", deviceId);
                pairing.put("KEY_DATA", amountListData);
                return pairing;
            }
        };
        // Each call creates and starts its own queue.
        RequestQueue queue = Volley.newRequestQueue(ac_N_Req_Pack_11.this);
        // Timeout of 120000 ms, i.e. two minutes, with Volley's default retry count and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Sends the order from the fields set by the earlier dialogs, with pin, nid and sender empty
     * unless showPinDialog set them, encrypted the same way as in loadAmounts.
     */
    private void submitRecharge() {
        Map<String, String> pairing = new HashMap<>();
        pairing.put("KEY_USERID", String.valueOf(userId));
        pairing.put("KEY_USERNAME", userName);
        pairing.put("KEY_USERLEVEL", String.valueOf(userType));
        pairing.put("KEY_SERVICE", String.valueOf(serviceId));
        pairing.put("KEY_NUMBER", number);
        pairing.put("KEY_AMOUNT", amount);
        pairing.put("KEY_TYPE", requestType);
        pairing.put("KEY_PIN", pin);
        pairing.put("KEY_NID", nid);
        pairing.put("KEY_SENDER", sender);
        try {
            AesCipher cipher = new AesCipher();
            rechargeData = AesCipher.toHex(cipher.encrypt(pairing.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/request", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    AesCipher cipher = new AesCipher();
                    byte[] decrypted = cipher.decrypt(response);
                    String text = new String(decrypted);
                    JSONObject json = new JSONObject(text);
                    int success = json.getInt("success");
                    // On success 1 the server's error field carries the message; after showing it,
                    // the screen returns to SecondActivity in a cleared task.
                    if (success == 1) {
                        String error = json.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_N_Req_Pack_11.this, SecondActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 0) {
                        String error = json.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_N_Req_Pack_11.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_N_Req_Pack_11.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_N_Req_Pack_11.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception error) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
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
                Map<String, String> pairing = new HashMap<>();
                pairing.put("KEY_USERKEY", userKey);
                pairing.put("KEY_DEVICE", deviceId);
                pairing.put("KEY_DATA", rechargeData);
                return pairing;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(ac_N_Req_Pack_11.this);
        // Same two-minute timeout as loadAmounts, but no retry, so the purchase is posted once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }
}
