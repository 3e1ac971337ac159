/*
 * Collects, checks and submits a bill payment for one service and provider. onCreate reads the
 * session from shared preferences and the launching intent, builds the tabs and toolbar, loads the
 * service's settings from the local database, and starts the branch request. If the intent carries
 * placeholder provider values, it also starts the provider request. Pay runs validateAndConfirm,
 * which reads amount limits from the service JSON and checks each input, then opens the
 * confirmation dialog. That dialog goes either to the extra-field dialog or straight to
 * submitBillPayment, whose decrypted reply picks the toast and next screen. providerId, reqFields,
 * the required-field flags, the limits and branches are shared fields written by onCreate and the
 * network callbacks and read by validation and the dialogs.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.DatabaseHelper;
import app.adapter.NetworkChecker;
import app.adapter.ReportMenu;

import util.StringUtils;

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
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ac_N_Req_BLP_0 extends AppCompatActivity {

    /**
     * Ends the activity without sending anything. It takes a View so that it has the shape of a
     * click handler.
     */
    public void cancelBillPay(View v) {
        finish();
    }

    /**
     * Its suggestion adapter is rebuilt from branches whenever its text is longer than two
     * characters, but only when the provider came from the intent.
     */
    private AutoCompleteTextView areaInput;
    private String[] providerNames;
    private String[] providerCodes;
    private String brand = "";
    private String balance = "";
    private String userKey = "";
    private String deviceId = "";
    private String userName = "";
    private String serviceName = "";
    private String baseUrl = "";
    /**
     * Starts as the intent's KEY_providerId, and fetchProviders may replace it with the comCode of
     * the last provider returned. validateAndConfirm accepts it only as a string of digits with a
     * value of at least 1.
     */
    private String providerId = "";
    private String providerName = "";
    private int userId;
    private int userLevel;
    private int serviceId;
    private String nid = "";
    private String sender = "";
    private String pin = "";
    private String acTitle = "";
    private String receiver = "";
    private String acArea = "";
    private String amount = "";
    private String note = "";
    /**
     * Column 3 of the service settings row. It is a JSON object whose keys are service type ids,
     * or "-1", each mapping to an object with "min" and "max".
     */
    private String serviceJson = "";
    /**
     * JSON text whose optional "ac_name" and "area_name" integers set acNameRequired and
     * areaNameRequired.
     */
    private String reqFields = "";
    /**
     * Hex text of the encrypted form. Both submitBillPayment and fetchProviders write it, and
     * getParams reads it when Volley builds the request body.
     */
    private String encryptedData = "";
    private Toolbar toolbar;
    private NetworkChecker networkChecker;
    /**
     * Measured once in onCreate. Later taps on Pay use this stored value and do not check the
     * network again.
     */
    private Boolean hasInternet = false;
    private ProgressDialog progressDialog;
    /**
     * Set by validateAndConfirm from serviceJson and kept between taps. While the minimum is 0,
     * both amount validators fall back to their simple non-empty checks.
     */
    private int minAmount;
    private int maxAmount;
    /**
     * Columns 0 to 2 of the service settings row. A value of 1 shows the first, second or third
     * row of the extra-field dialog and makes its submit read the PIN, NID or sender value.
     */
    private int field1Enabled;
    private int field2Enabled;
    private int field3Enabled;
    /**
     * A value of 1 shows the lock drawable in the toolbar; any other value shows the profile
     * drawable.
     */
    private int lockFlag;
    /**
     * Read from reqFields. A value above 0 shows the account name field, requires it and sends its
     * text; otherwise "N/A" is shown and sent.
     */
    private int acNameRequired;
    /**
     * Read from reqFields. A value above 0 shows the area field, requires it and sends its text;
     * otherwise "N/A" is shown and sent.
     */
    private int areaNameRequired;
    /**
     * This is filled asynchronously by fetchBillBranches and stays empty until then.
     */
    private JSONArray branches = new JSONArray();
    /**
     * Rebuilt on each qualifying area text change. Its first item is always the "-->> Chose <<--"
     * prompt, followed by the names of the branches that matched.
     */
    private ArrayList branchList;

    private TextInputLayout accountNumberLayout;
    private TextInputLayout accountNameLayout;
    private TextInputLayout areaLayout;
    private TextInputLayout amountLayout;
    private TextInputLayout noteLayout;
    private EditText accountNumberInput;
    private EditText accountNameInput;
    private EditText amountInput;
    private EditText noteInput;

    private Button payButton;
    private DatabaseHelper dbHelper;

    /**
     * Runs when Pay is tapped with a connection. It first refreshes minAmount and maxAmount from
     * serviceJson for each type id of the service, and a later matching row overwrites an earlier
     * one. It then checks the provider, account number, minimum amount, maximum amount, account
     * name and area in that order, stopping at the first failure. When every check passes, it
     * copies the inputs into the fields that the dialogs and the request use.
     */
    public void validateAndConfirm() {
        Cursor cs = dbHelper.getServiceTypes(String.valueOf(serviceId));
        if (cs.getCount() > 0) {
            while (cs.moveToNext()) {
                int typeId = cs.getInt(0);
                // Short values are skipped without parsing, such as an empty string or the four
                // characters "null". In that case the limits keep whatever they held before.
                if (serviceJson.length()>4) {
                    try {
                        JSONObject json = new JSONObject(serviceJson);
                        // A key matching this type id wins over the "-1" default. For example,
                        // with {"5":{"min":10,"max":500},"-1":{"min":1,"max":99}}, type 5 gets 10
                        // and 500, and any other type gets 1 and 99.
                        if (json.has(String.valueOf(typeId))) {
                            JSONObject jsonLimit = json.optJSONObject(String.valueOf(typeId));
                            if (jsonLimit.has("min") && jsonLimit.has("max")) {
                                minAmount = jsonLimit.getInt("min");
                                maxAmount = jsonLimit.getInt("max");
                            }
                        } else if (json.has("-1")) {
                            JSONObject jsonLimit = json.optJSONObject("-1");
                            if (jsonLimit.has("min") && jsonLimit.has("max")) {
                                minAmount = jsonLimit.getInt("min");
                                maxAmount = jsonLimit.getInt("max");
                            }
                        }
                    } catch (Throwable e) {
                        System.out.println("Throwable =================>>> " + e);
                    }
                }
            }
        }
        // A non-numeric id (the "no" placeholder when the provider fetch failed) and numeric ids
        // below 1 are rejected with a toast.
        if (!providerId.matches("\\d+") || Integer.parseInt(providerId) < 1) {
            Toast.makeText(getApplicationContext(), "No Provider.", Toast.LENGTH_SHORT).show();
        } else if (validateAccountNumber()) {
            if (validateMinAmount()) {
                if (validateMaxAmount()) {
                    // The validators set the field error and move focus themselves, so a failure
                    // here just returns.
                    if (acNameRequired > 0) {
                        if (!validateAccountName()) {
                            return;
                        }
                    }
                    if (areaNameRequired > 0) {
                        if (!validateArea()) {
                            return;
                        }
                    }
                    // These copies are what the confirmation dialog shows and what
                    // submitBillPayment sends. Edits made after this point are not picked up until
                    // Pay is tapped again.
                    receiver = accountNumberInput.getText().toString();
                    amount = amountInput.getText().toString();
                    note = noteInput.getText().toString();
                    if (acNameRequired > 0) {
                        acTitle = accountNameInput.getText().toString();
                    } else {
                        acTitle = "N/A";
                    }
                    if (areaNameRequired > 0) {
                        acArea = areaInput.getText().toString();
                    } else {
                        acArea = "N/A";
                    }
                    showConfirmDialog();
                }
            }
        }
    }

    /**
     * Opens the non-cancelable dialog for the extra fields enabled by field1Enabled to
     * field3Enabled. Submit copies each enabled field's text and calls submitBillPayment. Cancel
     * just closes the dialog, and the form stays filled in.
     */
    private void showPinDialog() {
        final Dialog pinDialog = new Dialog(this);
        pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pinDialog.setContentView(R.layout.activity_ac_n_req_blp_1);
        pinDialog.setCancelable(false);
        pinDialog.show();

        final LinearLayout linearLayout1 = pinDialog.findViewById(R.id.el_ln_ane_istate_1);
        final LinearLayout linearLayout2 = pinDialog.findViewById(R.id.el_ln_ane_istate_4);
        final LinearLayout linearLayout3 = pinDialog.findViewById(R.id.el_ln_ane_istate_3);
        final EditText pinInput = pinDialog.findViewById(R.id.et_pin);
        final EditText nidInput = pinDialog.findViewById(R.id.et_hez);
        final EditText senderInput = pinDialog.findViewById(R.id.et_sa);
        final Button submitButton = pinDialog.findViewById(R.id.btn_pur);
        Button cancelButton = pinDialog.findViewById(R.id.btn_cancel);

        // The PIN and NID inputs accept digits only, with no sign and no decimal point.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
        nidInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        nidInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

        pinInput.requestFocus();

        // Only a flag equal to 1 makes its row visible. Any other value leaves the row as the
        // layout defines it.
        if (field1Enabled == 1) {
            linearLayout1.setVisibility(View.VISIBLE);
        }
        if (field2Enabled == 1) {
            linearLayout2.setVisibility(View.VISIBLE);
        }
        if (field3Enabled == 1) {
            linearLayout3.setVisibility(View.VISIBLE);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A field that is not enabled is not read, so its previous value is sent. That
                // value is the empty string unless an earlier submit set it.
                if (field1Enabled == 1) {
                    pin = pinInput.getText().toString();
                }
                if (field2Enabled == 1) {
                    nid = nidInput.getText().toString();
                }
                if (field3Enabled == 1) {
                    sender = senderInput.getText().toString();
                }
                pinDialog.dismiss();
                submitBillPayment();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinDialog.dismiss();
            }
        });
    }

    /**
     * Shows the values captured by validateAndConfirm in a non-cancelable dialog. Confirming
     * either asks for the extra fields or submits at once.
     */
    private void showConfirmDialog() {
        final Dialog confirmDialog = new Dialog(this);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.dia_ac_n_req_blp_0);
        confirmDialog.setCancelable(false);
        confirmDialog.show();

        final TextView serviceNameView = confirmDialog.findViewById(R.id.b_fd_te);
        final TextView providerNameView = confirmDialog.findViewById(R.id.b_sda_te);
        final TextView receiverView = confirmDialog.findViewById(R.id.b_fda_te);
        final TextView acTitleView = confirmDialog.findViewById(R.id.b_fdsd_te);
        final TextView acAreaView = confirmDialog.findViewById(R.id.b_fdsd_te_1);
        final TextView amountView = confirmDialog.findViewById(R.id.b_f_te);
        final TextView noteView = confirmDialog.findViewById(R.id.b_fdf_te);

        final Button submitButton = confirmDialog.findViewById(R.id.btn_pur);
        Button cancelButton = confirmDialog.findViewById(R.id.btn_cancel);

        serviceNameView.setText(serviceName);
        providerNameView.setText(providerName);
        receiverView.setText(receiver);
        acTitleView.setText(acTitle);
        acAreaView.setText(acArea);
        amountView.setText(amount);
        noteView.setText(note);

        // The label changes to "Next" on the same condition that sends the flow to showPinDialog
        // below, so the button text matches what it does.
        if ((field1Enabled == 1) || (field2Enabled == 1) || (field3Enabled == 1)) {
            submitButton.setText("Next");
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                if ((field1Enabled == 1) || (field2Enabled == 1) || (field3Enabled == 1)) {
                    showPinDialog();
                } else {
                    submitBillPayment();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Collects the form state into a map and encrypts the map's text with AesCipher. The hex
     * result goes in encryptedData and is posted to baseUrl plus "/billPayReq". The reply is
     * decrypted, and its integer "success" selects the outcome.
     */
    private void submitBillPayment() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_SERVICE", String.valueOf(serviceId));
        params.put("KEY_PROVIDER", providerId);
        params.put("KEY_AC_TITLE", acTitle);
        params.put("KEY_AC_AREA", acArea);
        params.put("KEY_RECEIVER", receiver);
        params.put("KEY_AMOUNT", amount);
        params.put("KEY_NOTE", note);
        params.put("KEY_PIN", pin);
        params.put("KEY_NID", nid);
        params.put("KEY_SENDER", sender);
        try {
            // The encrypted text is HashMap.toString(), of the form "{KEY_AMOUNT=100,
            // KEY_PIN=...}". The entries appear in hash order, not in the order of the put calls.
            byte[] encryptedParams = new AesCipher().encrypt(params.toString());
            encryptedData = AesCipher.toHex(encryptedParams);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
        // The progress dialog blocks the screen until onResponse or onErrorResponse dismisses it.
        progressDialog.show();
        StringRequest billPayRequest = new StringRequest(Request.Method.POST, baseUrl + "/billPayReq",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            AesCipher aesCipher = new AesCipher();
                            String decryptedReply = new String(aesCipher.decrypt(response));
                            JSONObject jsonResponse = new JSONObject(decryptedReply);
                            int success = jsonResponse.getInt("success");
                            String message;
                            // On success the server's "error" string is shown as the message.
                            // SecondActivity then starts with userKey, and the flags clear the
                            // task so that back cannot return to this form.
                            if (success == 1) {
                                message = jsonResponse.getString("error");
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(ac_N_Req_BLP_0.this, SecondActivity.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 0) {
                                message = jsonResponse.getString("error");
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                                Intent serviceIntent = new Intent(ac_N_Req_BLP_0.this, FakeActivity.class);
                                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(serviceIntent);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
                                Intent serviceIntent = new Intent(ac_N_Req_BLP_0.this, FakeActivity.class);
                                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(serviceIntent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                                Intent serviceIntent = new Intent(ac_N_Req_BLP_0.this, FakeActivity.class);
                                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(serviceIntent);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }};

        // A new request queue is created on each call.
        RequestQueue billPayRequestQueue = Volley.newRequestQueue(this);
        // No retry: the payment is posted once, and the error listener runs after 120 s without
        // an answer.
        billPayRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        billPayRequestQueue.add(billPayRequest);
    }

    /**
     * The order of the steps matters. The progress dialog must exist before fetchBillBranches and
     * fetchProviders show it. dbHelper is needed before the settings cursor is read. The intent
     * extras must be read before serviceName is used for the tab.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ac_n_req_blp_0);

        dbHelper = new DatabaseHelper(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        hasInternet = networkChecker.isConnected();

        // Missing preference strings come back as null and missing ints as 0.
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = pref.getInt("KEY_id",0);
        userName = pref.getString("KEY_userName",null);
        userLevel = pref.getInt("KEY_type",0);
        deviceId = pref.getString("KEY_deviceId",null);

        brand = pref.getString("KEY_brand",null);
        balance = pref.getString("KEY_balance",null);
        baseUrl = pref.getString("KEY_url",null);
        lockFlag = pref.getInt("KEY_lock",0);

        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");

        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        providerId = intent.getStringExtra("KEY_providerId");
        providerName = intent.getStringExtra("KEY_providerName");

        // initializing tabs
        final TabHost tabHost = findViewById(R.id.UT_TH_RequestTabHost);
        tabHost.setup();

        // The first tab uses the service name as both its tag and its label. The second tab holds
        // the report layout.
        TabSpec transaction = tabHost.newTabSpec(serviceName);
        transaction.setContent(R.id.trans_layout);
        transaction.setIndicator(serviceName);
        tabHost.addTab(transaction);

        TabSpec report = tabHost.newTabSpec("Reports");
        report.setContent(R.id.report_layout);
        report.setIndicator("Reports");
        tabHost.addTab(report);

        //init and set toolbar
        toolbar = findViewById(R.id.nNotiLinearLayout);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView lockImage = toolbar.findViewById(R.id.bIKTLK);
        if (lockFlag == 1) {
            lockImage.setImageResource(R.drawable.lock);
        } else {
            lockImage.setImageResource(R.drawable.profile);
        }

        //init toolbar items
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.backbtn);
        // The back arrow does not just finish this activity. It starts SecondActivity again with
        // userKey and clears the task.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ac_N_Req_BLP_0.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        accountNumberLayout = findViewById(R.id.ip_e_a);
        accountNameLayout = findViewById(R.id.ip_f_a);
        areaLayout = findViewById(R.id.ip_d_a);
        amountLayout = findViewById(R.id.ipl_a);
        noteLayout = findViewById(R.id.ip_e_f);
        accountNumberInput = findViewById(R.id.bPSOPEABR);
        accountNameInput = findViewById(R.id.bPSCOPEABR);
        areaInput = findViewById(R.id.bPFCOPEABR_2);
        amountInput = findViewById(R.id.bPFCOPEABR);
        noteInput = findViewById(R.id.bPFCOPEABR_1);
        payButton = findViewById(R.id.btn_bill_pay);

        // These watchers store their view, and their callbacks change no form state.
        accountNumberInput.addTextChangedListener(new ViewTextWatcher(accountNumberInput));
        accountNameInput.addTextChangedListener(new ViewTextWatcher(accountNameInput));
        areaInput.addTextChangedListener(new ViewTextWatcher(areaInput));
        amountInput.addTextChangedListener(new ViewTextWatcher(amountInput));

        // Both are constructed with this activity and userKey, and the instances are not kept.
        new ReportMenu(ac_N_Req_BLP_0.this, userKey);
        new ServiceListManager(ac_N_Req_BLP_0.this, userKey);

        // Branches load asynchronously; branches stays empty until a successful response arrives.
        fetchBillBranches();

        // If several rows come back, the last one sets the flags and serviceJson. With no rows the
        // flags stay 0, serviceJson stays empty, and no limits are ever loaded.
        Cursor cursor = dbHelper.getServiceSettings(String.valueOf(serviceId));
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                field1Enabled = cursor.getInt(0);
                field2Enabled = cursor.getInt(1);
                field3Enabled = cursor.getInt(2);
                serviceJson = cursor.getString(3);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
        }

        noteInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                // Pressing Done on the note field acts like tapping Pay.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    payButton.performClick();
                    return true;
                }
                return false;
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasInternet) {
                    validateAndConfirm();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A fetch happens only when both intent values contain the lowercase substring "no". If
        // the fetch fails, providerId keeps that text, and validateAndConfirm then reports "No
        // Provider.".
        if (providerId.contains("no") && providerName.contains("no")) {
            if (hasInternet) {
                fetchProviders();
            } else {
                Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        } else {
            final TextView providerNameLabel = findViewById(R.id.istate_pk);
            providerNameLabel.setText("Provider Name: " + providerName);
            // When the provider comes from the intent, its required-field JSON comes from the
            // intent too.
            reqFields = intent.getStringExtra("KEY_reqFields");
            // An empty reqFields hides both optional fields, and both flags stay 0.
            if (StringUtils.isNotEmpty(reqFields)) {
                try {
                    JSONObject jReqFields = new JSONObject(reqFields);
                    if (jReqFields.has("ac_name")) {
                        acNameRequired = jReqFields.getInt("ac_name");
                    }
                    if (jReqFields.has("area_name")) {
                        areaNameRequired = jReqFields.getInt("area_name");
                    }
                } catch (Throwable e) {
                    System.out.println("Throwable =================>>> " + e);
                }
                if (acNameRequired > 0) {
                    accountNameLayout.setVisibility(View.VISIBLE);
                }
                if (areaNameRequired > 0) {
                    areaLayout.setVisibility(View.VISIBLE);
                    // This second watcher on areaInput runs on every edit, alongside the
                    // ViewTextWatcher added earlier.
                    areaInput.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            // Filtering starts at three characters. Typing "ab" leaves the old
                            // suggestions in place, and typing "abc" rebuilds them.
                            if (areaInput.getText().toString().length() > 2) {
                                branchList = new ArrayList();
                                branchList.add("-->> Chose <<--");
                                System.out.println("jsonArrayAirport.length() ====>>> " + branches.length());
                                System.out.println("et_fly_from.getText().toString() ====>>> " + areaInput.getText().toString());
                                try {
                                    for (int k = 0; k < branches.length(); k++) {
                                        // The typed text is searched for in the whole lower-cased
                                        // JSON text of each branch, so a hit in any field counts.
                                        // The branch must also belong to the current provider and
                                        // service.
                                        if (branches.getJSONObject(k).toString().toLowerCase().contains(areaInput.getText().toString().toLowerCase())) {
                                            JSONObject jsonObject = branches.getJSONObject(k);
                                            String name = sanitizeBranchName(jsonObject.getString("name"));
                                            // The ids pass through sanitizeBranchName before they
                                            // are compared. They are cut to 16 characters and
                                            // stripped the same way as names.
                                            String branchProviderId = sanitizeBranchName(jsonObject.getString("opt_id"));
                                            String branchServiceId = sanitizeBranchName(jsonObject.getString("srv_id"));
                                            if (branchProviderId.equals(String.valueOf(providerId)) && branchServiceId.equals(String.valueOf(serviceId))) {
                                                branchList.add(name);
                                            }
                                        }
                                    }
                                    System.out.println("branchList ====>>> " + String.valueOf(branchList));
                                    if (branchList != null) {
                                        // The array always starts with the prompt entry. With no
                                        // matches, the dropdown shows only "-->> Chose <<--".
                                        String[] branchListString = (String[]) branchList.toArray(new String[branchList.size()]);
                                        System.out.println("branchListString ====>>> " + branchListString.length);
                                        //Creating the instance of ArrayAdapter containing list of branch names
                                        ArrayAdapter dataAdapterSource = new ArrayAdapter(getApplicationContext(), R.layout.simple_autocompletetextview_1, branchListString);
                                        areaInput.setAdapter(dataAdapterSource);
                                    }
                                } catch (JSONException ignored) {
                                }
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                    });
                }
            } else {
                accountNameLayout.setVisibility(View.GONE);
                areaLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cuts the text to its first 16 characters, then drops every character that is not a letter, a
     * digit, a space or a hyphen. For example, "Main-Branch (North) #2" is cut to "Main-Branch
     * (Nor" and becomes "Main-Branch Nor". Because the cut happens first, the result can be
     * shorter than 16 characters.
     */
    private String sanitizeBranchName(String branchName) {
        String tempBranchName = branchName;
        if (branchName.length() > 16) {
            tempBranchName = branchName.substring(0, 16);
        }
        tempBranchName = tempBranchName.replaceAll("[^A-Za-z0-9 -]", "");
        return tempBranchName;
    }

    /**
     * Posts the encrypted user id, user name, level and service to baseUrl plus "/billProviders".
     * On success it takes the provider, name and required fields from the reply and updates the
     * label and the optional field visibility.
     */
    private void fetchProviders() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERID", String.valueOf(userId));
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_SERVICE", String.valueOf(serviceId));
        try {
            byte[] encryptedParams = new AesCipher().encrypt(params.toString());
            encryptedData = AesCipher.toHex(encryptedParams);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        StringRequest billProviderRequest = new StringRequest(Request.Method.POST, baseUrl + "/billProviders",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            AesCipher aesCipher = new AesCipher();
                            String decryptedReply = new String(aesCipher.decrypt(response));
                            JSONObject jsonResponse = new JSONObject(decryptedReply);
                            int success = jsonResponse.getInt("success");
                            if (success == 1) {
                                JSONArray jsonArray = jsonResponse.getJSONArray("billPay");
                                providerNames = new String[(jsonArray.length())];
                                providerCodes = new String[(jsonArray.length())];
                                JSONObject jProvider = null;
                                // Each entry overwrites providerId, providerName and reqFields, so
                                // the last entry in "billPay" is the one used. An empty array
                                // leaves the values from the intent in place.
                                for (int jp = 0; jp < jsonArray.length(); jp++) {
                                    jProvider = jsonArray.getJSONObject(jp);
                                    providerId = jProvider.getString("comCode");
                                    providerName = jProvider.getString("operator");
                                    reqFields = jProvider.getString("req_fields");
                                }
                                final TextView providerNameLabel = findViewById(R.id.istate_pk);
                                providerNameLabel.setText("Provider Name: " + providerName);

                                if (StringUtils.isNotEmpty(reqFields)) {
                                    try {
                                        JSONObject jReqFields = new JSONObject(reqFields);
                                        if (jReqFields.has("ac_name")) {
                                            acNameRequired = jReqFields.getInt("ac_name");
                                        }
                                        if (jReqFields.has("area_name")) {
                                            areaNameRequired = jReqFields.getInt("area_name");
                                        }
                                    } catch (Throwable e) {
                                        System.out.println("Throwable =================>>> " + e);
                                    }
                                    // The flags are only raised here, never reset. A layout
                                    // already shown stays visible if a later reply omits the key.
                                    if (acNameRequired > 0) {
                                        accountNameLayout.setVisibility(View.VISIBLE);
                                    }
                                    if (areaNameRequired > 0) {
                                        areaLayout.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    accountNameLayout.setVisibility(View.GONE);
                                    areaLayout.setVisibility(View.GONE);
                                }
                            } else if (success == 0) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent serviceIntent = new Intent(ac_N_Req_BLP_0.this, FakeActivity.class);
                                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(serviceIntent);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent serviceIntent = new Intent(ac_N_Req_BLP_0.this, FakeActivity.class);
                                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(serviceIntent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent serviceIntent = new Intent(ac_N_Req_BLP_0.this, FakeActivity.class);
                                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(serviceIntent);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        RequestQueue billProviderRequestQueue = Volley.newRequestQueue(this);
        // One retry is allowed, so the provider request can be sent twice. The payment request
        // allows no retries.
        billProviderRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        billProviderRequestQueue.add(billProviderRequest);
    }

    /**
     * Requests the branch list for the service with an unencrypted KEY_SERVICE. The reply is
     * parsed as plain JSON without decryption.
     */
    private void fetchBillBranches() {
        progressDialog.show();
        StringRequest loadBillBranchRequest = new StringRequest(Request.Method.POST, baseUrl + "/getBillBranch",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject branchJsonResponse = new JSONObject(response);
                            // Any code other than 1 is ignored silently, and branches is left as
                            // it was.
                            int success = branchJsonResponse.getInt("success");
                            if (success == 1) {
                                JSONArray branchArray = branchJsonResponse.getJSONArray("branches");
                                // Only an array with more than one entry is stored. An empty or
                                // single-entry array leaves branches as it was, empty at first.
                                if (branchArray.length() > 1) {
                                    branches = branchJsonResponse.getJSONArray("branches");
                                    System.out.println("City jsonArrayAirport =====>>> " + branches.length());
                                }
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_SERVICE", String.valueOf(serviceId));
                return params;
            }
        };

        RequestQueue loadBillBranchRequestQueue = Volley.newRequestQueue(this);
        loadBillBranchRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        loadBillBranchRequestQueue.add(loadBillBranchRequest);
    }

    /**
     * Text made only of spaces counts as empty. Success clears any earlier error on the layout.
     */
    private boolean validateAccountNumber() {

        if (accountNumberInput.getText().toString().trim().isEmpty()) {
            accountNumberLayout.setError("Enter Account Number/ID");
            focusWithSoftInput(accountNumberInput);
            return false;
        } else {
            accountNumberLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Called only when acNameRequired is above 0. Text made only of spaces counts as empty.
     */
    private boolean validateAccountName() {
        if (accountNameInput.getText().toString().trim().isEmpty()) {
            accountNameLayout.setError("Enter Account Name");
            focusWithSoftInput(accountNameInput);
            return false;
        } else {
            accountNameLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Called only when areaNameRequired is above 0. Text made only of spaces counts as empty.
     */
    private boolean validateArea() {
        if (areaInput.getText().toString().trim().isEmpty()) {
            areaLayout.setError("Enter Area Name");
            focusWithSoftInput(areaInput);
            return false;
        }
        return true;
    }

    /**
     * When a minimum is set, empty text counts as 0 and must reach the minimum. For example, with
     * a minimum of 50, "30" gives "Minimum Amount 50". With no minimum set, the amount must be
     * present and above 0, so "0" is rejected.
     */
    private boolean validateMinAmount() {
        int intAmount = 0;
        if (minAmount > 0) {
            if (StringUtils.isNotEmpty(amountInput.getText().toString().trim())) {
                intAmount = Integer.parseInt(amountInput.getText().toString());
            } else {
                intAmount = 0;
            }
            if (intAmount >= minAmount) {
                amountLayout.setErrorEnabled(false);
            } else {
                amountLayout.setError("Minimum Amount " + minAmount);
                focusWithSoftInput(amountInput);
                return false;
            }
        } else if (!StringUtils.isNotEmpty(amountInput.getText().toString().trim()) || Integer.parseInt(amountInput.getText().toString()) <= 0) {
            amountLayout.setError("Enter valid Amount1");
            focusWithSoftInput(amountInput);
            return false;
        }
        return true;
    }

    // The maximum is only enforced when a minimum limit is configured
    private boolean validateMaxAmount() {
        int intAmount = 0;
        if (minAmount > 0) {
            if (StringUtils.isNotEmpty(amountInput.getText().toString().trim())) {
                intAmount = Integer.parseInt(amountInput.getText().toString());
            } else {
                intAmount = 0;
            }
            if (intAmount <= maxAmount) {
                amountLayout.setErrorEnabled(false);
            } else {
                amountLayout.setError("Maximum Amount " + maxAmount);
                focusWithSoftInput(amountInput);
                return false;
            }
        } else if (!StringUtils.isNotEmpty(amountInput.getText().toString().trim())) {
            amountLayout.setError("Enter valid Amount");
            focusWithSoftInput(amountInput);
            return false;
        }
        return true;
    }

    /**
     * If the view takes focus, the window's soft input mode is set to always visible, so the
     * keyboard opens on the invalid field. The mode then stays set on the window.
     */
    private void focusWithSoftInput(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Keeps a reference to the view it watches. None of its callbacks changes any field of the
     * activity.
     */
    private class ViewTextWatcher implements TextWatcher {

        private final View view;

        private ViewTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void afterTextChanged(Editable s) {
            view.getId();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }
}
