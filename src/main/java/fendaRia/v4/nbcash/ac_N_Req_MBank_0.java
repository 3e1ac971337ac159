/*
 * Builds a request for a mobile financial service: the user enters a number and an amount, picks a
 * partner, sees a computed charge, and the request is sent to the server encrypted. The data path
 * runs from onCreate, which loads limits, saved numbers and partners from the local
 * DatabaseHelper. The submit button then calls loadRateAndConfirm, which validates input and
 * prices it, then showConfirmDialog, then showPinDialog when extra fields are needed, and finally
 * submitTransaction. The fields number, amount, partnerCode, pin, nid, sender and charge are
 * written by earlier steps and read by later ones, so this call order must be kept. A success
 * reply saves the number to history and returns to SecondActivity.
 */
package fendaRia.v4.nbcash;

import util.StringUtils;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Form activity for one service, chosen by the serviceId passed in the starting Intent. It also
 * implements the spinner selection callbacks so it can act as the partner spinner's listener.
 */
public class ac_N_Req_MBank_0 extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Limits and flags loaded from the local database. A maxLength of 0 skips the upper digit
     * check, and a minAmount of 0 switches the amount checks to a plain positive-number test. The
     * requires* flags turn on extra dialog fields only when they equal 1.
     */
    private int serviceId, userId, maxLength, minLength, partnerId, lockState, reportCount, requiresPin, requiresNid, requiresSender, minAmount, maxAmount;

    /**
     * Arrays built from the matching lists below. recentNumbers stays null when no numbers are
     * saved, and the success handler checks for that.
     */
    private String[] storedPrefixes, recentNumbers, reportNumbers, partnerNames;
    /**
     * Parallel to partnerNames: index i in one array describes the same partner as index i in the
     * other, so a spinner position can index both.
     */
    private Integer[] partner_ids;
    /**
     * number and amount are captured from the inputs only after validation passes, then read by
     * both dialogs and by submitTransaction. encryptedData is written just before the request is
     * queued and read later in its getParams.
     */
    private String baseUrl = "", serviceName = "", userKey = "", userName = "", deviceId = "", amount = "", partnerName = "", number, encryptedData = "", serviceType = "", partnerCode = "", operatorCode = "";
    /**
     * pin, nid and sender are sent on every submission; they keep their current values unless the
     * PIN dialog overwrites them. minMaxJson and rateJson hold JSON text read from the database.
     */
    private String  pin = "", nid = "", sender = "", rateJson = "", amountText = "", numberText = "", minMaxJson = "", selectedLabel = "";

    /**
     * Total computed from the last matching rate row and shown in the confirm dialog.
     */
    private double charge;
    private int userLevel;

    private Toolbar toolbar;
    private NetworkChecker connectivity;
    private ProgressDialog progressDialog;
    private TextView partnerLabel;
    private Spinner partnerSpinner;
    private DatabaseHelper database;
    /**
     * Connectivity is read once in onCreate, and every later online check uses that snapshot.
     */
    private Boolean online = false;

    private RadioGroup radioGroup;
    private LinearLayout radioContainer, partnerContainer;

    private Button submitButton;
    private TextInputLayout  numberLayout, amountLayout;
    private EditText  amountInput;
    private AutoCompleteTextView numberInput;

    private final List<String> reportList = new ArrayList<>();
    private final List<String> prefixList = new ArrayList<>();
    private final List<String> recentList = new ArrayList<>();
    /**
     * Cleared and refilled in onCreate, together with partnerNameList, so the two lists stay
     * index-aligned.
     */
    private final List<Integer> partnerIds = new ArrayList<>();
    private final List<String> partnerNameList = new ArrayList<>();

    private String brand_name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_n_req_mbank);
        database = new DatabaseHelper(this);
        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        // getString defaults to null here, so brand_name and baseUrl are null when the keys were
        // never stored.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);

        userId = sharedPreferences.getInt("KEY_id", 0);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        brand_name = sharedPreferences.getString("KEY_brand", null);
        baseUrl = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);

        // Values handed in by the caller; KEY_number and KEY_amount prefill the form below.
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        numberText = intent.getStringExtra("KEY_number");
        amountText = intent.getStringExtra("KEY_amount");

        // Two tabs: the request form, labelled with the service name, and a Reports tab.
        TabHost tabHost = this.findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec(serviceName);
        tabSpec.setContent(R.id.first);
        tabSpec.setIndicator(serviceName);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("Reports");
        tabSpec.setContent(R.id.second);
        tabSpec.setIndicator("Reports");
        tabHost.addTab(tabSpec);

        toolbar = findViewById(R.id.app_bar);
        toolbar.setTitle(brand_name);
        setSupportActionBar(toolbar);

        ImageView lock_img = toolbar.findViewById(R.id.lock_img);

        // The toolbar icon shows the locked image only when the stored lock value is exactly 1.
        if (lockState == 1) {
            lock_img.setImageResource(R.drawable.lock_exchange);
        } else {
            lock_img.setImageResource(R.drawable.unlock_exchange);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.appbar_back_option);

        // Back navigation starts SecondActivity with the user key and clears the task, so this
        // screen cannot be reached again with Back.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ac_N_Req_MBank_0.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }

        });

        connectivity = new NetworkChecker(getApplicationContext());
        online = connectivity.isConnected();

        // Both helpers are constructed with this activity and the user key only for what they set
        // up on it; no reference to either is kept.
        new ReportMenu(ac_N_Req_MBank_0.this, userKey);

        new ServiceListManager(ac_N_Req_MBank_0.this, userKey);

        partnerLabel = findViewById(R.id.partnerLabel);
        partnerSpinner = findViewById(R.id.partnerSpinner);
        radioGroup = findViewById(R.id.radioGroup);
        numberLayout = findViewById(R.id.numberLayout);
        amountLayout = findViewById(R.id.amountLayout);
        numberInput = findViewById(R.id.numberInput);
        numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountInput = findViewById(R.id.amountInput);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        submitButton = findViewById(R.id.submitButton);
        radioContainer = findViewById(R.id.radioContainer);
        partnerContainer = findViewById(R.id.partnerContainer);

        numberInput.addTextChangedListener(new ViewIdWatcher(numberInput));
        amountInput.addTextChangedListener(new ViewIdWatcher(amountInput));

        // If several rows come back, the loop keeps only the last one.
        Cursor cursor = database.getLengthLimits(String.valueOf(serviceId));

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                minMaxJson = cursor.getString(0);
            }
        }

        // Text of 4 characters or fewer (for example "{}") is treated as no limits, and minLength
        // becomes 1. If the JSON fails to parse, the limits keep whatever values they already had.
        if (minMaxJson.length() > 4) {
            try {
                JSONObject jsonObj = new JSONObject(minMaxJson);
                if (jsonObj.has("min_len")) {
                    minLength = jsonObj.getInt("min_len");
                } else {
                    minLength = 1;
                }
                if (jsonObj.has("max_len")) {
                    maxLength = jsonObj.getInt("max_len");
                }
            } catch (Throwable tx) {
            }
        } else {
            minLength = 1;
        }

        // Prefill happens only when the passed number is longer than 8 characters; an 11-digit
        // number fills both the number and the amount fields.
        if (numberText.length() > 8) {
            numberInput.setText(numberText);
            amountInput.setText(amountText);
        }

        // Saved numbers feed the autocomplete on the number field.
        cursor = database.getSavedNumbers();

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String data = cursor.getString(0);
                recentList.add(data);
            }

            recentNumbers = recentList.toArray(new String[recentList.size()]);

            if (recentNumbers != null) {
                ArrayAdapter<String> adapter =
                        new ArrayAdapter<>
                                (this, android.R.layout.select_dialog_item, recentNumbers);

                // Suggestions appear only after 5 characters have been typed.
                numberInput.setThreshold(5);
                numberInput.setAdapter(adapter);
            }
        }

        partnerIds.clear();
        partnerNameList.clear();

        // Each row is column 0 = partner id and column 1 = partner name.
        cursor = database.getServiceTypes(String.valueOf(serviceId));

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int partner_id = cursor.getInt(0);
                String partner_name = cursor.getString(1);

                partnerIds.add(partner_id);
                partnerNameList.add(partner_name);
            }
        }

        // One to three partners are shown as radio buttons; more than three are shown in a
        // spinner.
        if (partnerIds.size() > 0 && partnerIds.size() < 4) {
            partner_ids = partnerIds.toArray(
                    new Integer[partnerIds.size()]);

            partnerNames = partnerNameList.toArray(
                    new String[partnerNameList.size()]);

            for (int i = 0; i < partner_ids.length; i++) {
                RadioButton radioButton = new RadioButton(this);

                // The button's view ID is the partner id, so getCheckedRadioButtonId later returns
                // the partner id directly.
                radioButton.setId(partner_ids[i]);
                radioButton.setText(partnerNames[i]);

                // The partner with id 1 starts checked. If there is only one partner, that button
                // is checked and disabled so the choice is fixed.
                if (partner_ids[i] == 1) {
                    radioButton.setChecked(true);
                } else {
                    radioButton.setChecked(false);
                }

                if (partner_ids.length == 1) {
                    radioButton.setChecked(true);
                    radioButton.setEnabled(false);
                }

                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT);

                // A 20-pixel right margin separates the buttons laid out in the group.
                params.setMargins(0, 0, 20, 0);
                radioGroup.addView(radioButton, params);
            }
        } else if (partnerIds.size() > 3) {
            partner_ids = partnerIds.toArray(
                    new Integer[partnerIds.size()]);

            partnerNames = partnerNameList.toArray(
                    new String[partnerNameList.size()]);

            radioContainer.setVisibility(View.GONE);
            partnerContainer.setVisibility(View.VISIBLE);

            partnerLabel.setText("Select Partner : ");
            ArrayAdapter pAdapter = new ArrayAdapter(this,
                    android.R.layout.simple_spinner_item, partnerNames);

            pAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            partnerSpinner.setOnItemSelectedListener(this);
            partnerSpinner.setAdapter(pAdapter);
        }

        // The live character count is shown through the layout's error text. For example, typing
        // "01712" shows "Count: 5". A passing digit validation clears it with
        // setErrorEnabled(false).
        numberInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable saveNumberSerach) {
                int count = numberInput.getText().toString().length();
                numberLayout.setError("Count: " + count);
            }

            @Override
            public void beforeTextChanged(CharSequence c, int i, int j, int k) {

            }

            @Override
            public void onTextChanged(CharSequence c, int i, int j, int k) {
                int count = numberInput.getText().toString().length();
                numberLayout.setError("Count: " + count);
            }
        });

        // Pressing Done on the keyboard in the amount field acts like tapping submit.
        amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // Submit only starts pricing; nothing is sent until the user confirms in the dialogs.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (online) {
                    loadRateAndConfirm();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * Packs the captured fields into a map, encrypts its toString() form (such as
     * "{KEY_AMOUNT=500, ...}") with AesCipher, hex-encodes it and POSTs it. HashMap gives no fixed
     * key order in that text.
     */
    private void submitTransaction() {
        Map<String, String> params = new HashMap<>();

        params.put("KEY_USERID", String.valueOf(userId));
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_SERVICE", String.valueOf(serviceId));
        params.put("KEY_NUMBER", number);
        params.put("KEY_AMOUNT", amount);
        params.put("KEY_TYPE", partnerCode);
        // Fixed "-2" values, the same literals that loadRateAndConfirm passes to getRates.
        params.put("KEY_COUNTRY", "-2");
        params.put("KEY_OPERATOR", "-2");
        params.put("KEY_PIN", pin);
        params.put("KEY_NID", nid);
        params.put("KEY_SENDER", sender);

        try {
            AesCipher aesCipher = new AesCipher();
            encryptedData = AesCipher.toHex(aesCipher.encrypt(params.toString()));

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }

        // The dialog cannot be cancelled by the user, and each response and error path below
        // dismisses it.
        progressDialog.show();

        // The POST body is the form fields from getParams: user key, device id and the hex
        // ciphertext.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, (baseUrl + "/request"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("response =================>>> " + response);
                        progressDialog.dismiss();

                        try {
                            AesCipher aesCipher = new AesCipher();
                            // The reply is itself encrypted. Once decrypted it is JSON whose
                            // integer "success" selects the branch below, and whose "error" string
                            // carries the message text.
                            byte[] decryptedByteValue = aesCipher.decrypt(response);
                            String decryptedReply = new String(decryptedByteValue);

                            JSONObject jsonObj = new JSONObject(decryptedReply);
                            int value = jsonObj.getInt("success");
                            System.out.println("decryptedTariffValue =================>>> " + decryptedReply);

                            // Code 1 means accepted: show the message, update the saved-number
                            // history and go back to SecondActivity.
                            if (value == 1) {
                                String message = jsonObj.getString("error");
                                Toast.makeText(ac_N_Req_MBank_0.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                                // Deleting any existing copy of the submitted number first means
                                // re-inserting it below moves it to the newest position instead of
                                // duplicating it. The loop variable shadows the field, hence the
                                // qualified this.number.
                                if (recentNumbers != null) {
                                    for (String number : recentNumbers) {

                                        if (number.equals(ac_N_Req_MBank_0.this.number)) {
                                            database.deleteNumber(number);
                                        }
                                    }
                                }

                                // Recount the history after the deletion to decide whether the
                                // oldest entry must go.
                                Cursor cursor = database.getSavedNumbers();

                                if (cursor.getCount() > 0) {
                                    while (cursor.moveToNext()) {
                                        String data = cursor.getString(0);
                                        reportList.add(data);
                                    }

                                    reportNumbers = reportList.toArray(new String[reportList.size()]);
                                    reportCount = reportNumbers.length;
                                }

                                // Keep the saved number history bounded by dropping the oldest entry
                                if (reportCount > 49) {
                                    // With 50 saved entries, reportCount is 50, so
                                    // reportNumbers[0] is deleted and the insert below brings the
                                    // count back to 50.
                                    database.deleteNumber(reportNumbers[0]);
                                }

                                database.insertNumber(number);
                                Intent intent = new Intent(ac_N_Req_MBank_0.this, SecondActivity.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (value == 0) {
                                String message = jsonObj.getString("error");
                                Toast.makeText(ac_N_Req_MBank_0.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            } else if (value == 2) {
                                Toast.makeText(ac_N_Req_MBank_0.this.getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(ac_N_Req_MBank_0.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (value == 3) {
                                Toast.makeText(ac_N_Req_MBank_0.this.getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(ac_N_Req_MBank_0.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(ac_N_Req_MBank_0.this.getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(ac_N_Req_MBank_0.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(
                                    getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley network failures, including the 120-second timeout, end here.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                }) {
            // Volley calls this while building the request body, which happens after encryptedData
            // was set above.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }
        };

        // A new request queue is created for each submission.
        RequestQueue requestQueue = Volley.newRequestQueue(ac_N_Req_MBank_0.this);
        // Timeout is 120 s with no retry, so the POST reaches the server once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1));
        requestQueue.add(stringRequest);

    }

    /**
     * The spinner's position is read directly in loadRateAndConfirm, so selection events need no
     * handling.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private class ViewIdWatcher implements TextWatcher {
        private final View view;

        private ViewIdWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {

                case R.id.amountInput:
                    break;

                case R.id.numberInput:
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Loads this service's settings, resolves the chosen partner, reads amount limits, runs the
     * four validators, finds the operator prefix and the rate, computes charge and opens the
     * confirm dialog. It stops early, with a toast or a field error, at the first failing step.
     */
    private void loadRateAndConfirm() {
        // Columns: 0 PIN flag, 1 NID flag, 2 sender flag, 3 rate JSON, 4 service type. If several
        // rows come back, the last one wins.
        Cursor cursor = database.getServiceSettings(String.valueOf(serviceId));

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                requiresPin = cursor.getInt(0);
                requiresNid = cursor.getInt(1);
                requiresSender = cursor.getInt(2);
                rateJson = cursor.getString(3);
                serviceType = cursor.getString(4);
            }
        } else {
            Toast.makeText(ac_N_Req_MBank_0.this.getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
            return;
        }

        // The same size test as in onCreate decides whether the spinner or the radio group holds
        // the choice.
        if (partnerIds.size() > 3) {
            int selectedPosition = partnerSpinner.getSelectedItemPosition();

            partnerId = partner_ids[selectedPosition];
            partnerName = (partnerNames[selectedPosition]);
            partnerCode = String.valueOf(partnerId);
            selectedLabel = partnerName;
        } else {
            int id = radioGroup.getCheckedRadioButtonId();
            RadioButton radioButton = radioContainer.findViewById(id);
            // No partner starts checked when none has ID 1, or when the service has no partners.
            if (radioButton == null) {
                Toast.makeText(ac_N_Req_MBank_0.this.getApplicationContext(), "Please Select Partner.", Toast.LENGTH_SHORT).show();
                return;
            }

            // The checked button's ID is the partner id set in onCreate.
            partnerId = id;
            partnerName = (radioButton.getText().toString());
            partnerCode = String.valueOf(partnerId);
            selectedLabel = partnerName;
        }

        // Rate JSON is keyed by partner id as a string, with "-1" used when that id is absent. For
        // example, {"5":{"min":10,"max":25000}} with partner 5 gives minAmount 10 and maxAmount
        // 25000. Both keys must be present, or the limits keep their previous values.
        if (rateJson.length() > 4) {
            try {
                JSONObject jObj = new JSONObject(rateJson);

                if (jObj.has(String.valueOf(partnerId))) {
                    JSONObject data = jObj.optJSONObject(String.valueOf(partnerId));

                    if (data.has("min") && data.has("max")) {
                        minAmount = data.getInt("min");
                        maxAmount = data.getInt("max");
                    }
                } else if (jObj.has("-1")) {
                    JSONObject data = jObj.optJSONObject("-1");

                    if (data.has("min") && data.has("max")) {
                        minAmount = data.getInt("min");
                        maxAmount = data.getInt("max");
                    }
                }
            } catch (Throwable t) {
                System.out.println("Throwable =================>>> " + t);
            }
        }

        // The checks run in this order: minimum digits, maximum digits, minimum amount, maximum
        // amount. The first failure marks its field, focuses it and ends the method.
        if (!validateMinDigits()) return;

        if (!validateMaxDigits()) return;

        if (!validateMinAmount()) return;

        if (!validateMaxAmount()) return;
        else {
            System.out.println(" <<<============= Else Part ================>>> ");

            // These are captured only after all checks pass; the dialogs and submitTransaction
            // read them from the fields.
            number = numberInput.getText().toString();
            amount = amountInput.getText().toString();

            // Service type "3" skips prefix matching and always prices with operatorCode "-1".
            if (serviceType.equals("3")) {
                operatorCode = "-1";
            } else {
                // Prefixes stored for this service and partner pair.
                cursor = database.getOperatorPrefixes(String.valueOf(serviceId), partnerCode);
                operatorCode = "-1";

                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String data = cursor.getString(0);
                        prefixList.add(data);
                    }

                    storedPrefixes = prefixList.toArray(new String[prefixList.size()]);

                    // Find the longest stored prefix of the number
                    String match;
                    int length = number.length();
                    int found = 0;
                    match = number;

                    // The first pass already drops the last character, so the full number is never
                    // compared. For "01712345678" the tries are "0171234567", "017123456", and so
                    // on; a stored "017" stops the search there. With no match, operatorCode stays
                    // "-1" (any number).
                    for (int i = 0; i < length && found == 0; i++) {
                        match = match.substring(0, match.length() - 1);

                        for (int j = 0; j < storedPrefixes.length; j++) {

                            if (storedPrefixes[j].equals(match)) {
                                operatorCode = match;
                                found = 1;
                                break;
                            }
                        }
                    }
                }
            }

            // The rate lookup key is service, partner, matched operator prefix and two fixed "-2"
            // values.
            cursor = database.getRates(String.valueOf(serviceId), partnerCode, operatorCode, "-2", "-2");

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Column 0 multiplies the amount; columns 1 and 2 are commission and charge
                    // percentages. Column 3 is read but not used, and columns 4 to 7 are the
                    // commission and charge minimums and maximums.
                    double reqRate = cursor.getDouble(0);
                    double comRate = cursor.getDouble(1);
                    double chrRate = cursor.getDouble(2);
                    cursor.getInt(3);
                    double comMin = cursor.getDouble(4);
                    double comMax = cursor.getDouble(5);
                    double chrMin = cursor.getDouble(6);
                    double chrMax = cursor.getDouble(7);

                    // Example: amount 1000, reqRate 1, comRate 1.5 and chrRate 2 give amountValue
                    // 1000, commission 15 and fee 20. If chrMax is 10, the fee is clamped to 10,
                    // so charge = 1000 - 15 + 10 = 995.
                    double amountValue = (Integer.parseInt(amount) * reqRate);
                    double commission = amountValue * comRate / 100;
                    double fee = amountValue * chrRate / 100;

                    // Clamp commission and charge to their configured bounds (0 means no bound)
                    commission = ((comMin > 0 && (commission < comMin)) ? comMin : commission);

                    commission = ((comMax > 0 && (commission > comMax)) ? comMax : commission);

                    fee = ((chrMin > 0 && (fee < chrMin)) ? chrMin : fee);

                    fee = ((chrMax > 0 && (fee > chrMax)) ? chrMax : fee);

                    // With several rate rows, each one overwrites charge, so the last row decides
                    // it.
                    charge = amountValue - commission + fee;
                }

                // The confirm dialog appears only when at least one rate row was found.
                showConfirmDialog();
            } else {
                Toast.makeText(ac_N_Req_MBank_0.this.getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Collects the PIN and, for amounts of 5000 or more, the NID and sender when the service's
     * flags ask for them, then submits.
     */
    private void showPinDialog() {
        final Dialog dialog = new Dialog(ac_N_Req_MBank_0.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.mbank_pin_dialog);
        dialog.setCancelable(false);
        dialog.show();

        LinearLayout pinLayout = dialog.findViewById(R.id.pinLayout);
        LinearLayout nidLayout = dialog.findViewById(R.id.nidLayout);
        LinearLayout senderLayout = dialog.findViewById(R.id.senderLayout);
        EditText pinInput = dialog.findViewById(R.id.pinInput);
        EditText nidInput = dialog.findViewById(R.id.nidInput);
        EditText senderInput = dialog.findViewById(R.id.senderInput);
        // The button with ID closeBtn acts as Next in this layout.
        Button nextBtn = dialog.findViewById(R.id.closeBtn);
        Button cancelBtn = dialog.findViewById(R.id.cancelBtn);

        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Digits only: no sign and no decimal point.
        pinInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

        nidInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        nidInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

        pinInput.requestFocus();
        // The amount already passed validation as a number, so parsing it here is expected to
        // succeed.
        int amountValue = Integer.parseInt(amount);

        if (requiresPin == 1) {
            pinLayout.setVisibility(View.VISIBLE);
        }
        // The threshold is strict: 5000 shows the NID field, 4999 does not. The same condition
        // guards the reads below, so hidden fields never overwrite nid or sender.
        if (amountValue > 4999 & requiresNid == 1) {
            nidLayout.setVisibility(View.VISIBLE);
        }
        if (amountValue > 4999 & requiresSender == 1) {
            senderLayout.setVisibility(View.VISIBLE);
        }

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (requiresPin == 1) {
                    pin = pinInput.getText().toString();
                }
                if (amountValue > 4999 & requiresNid == 1) {
                    nid = nidInput.getText().toString();
                }
                if (amountValue > 4999 & requiresSender == 1) {
                    sender = senderInput.getText().toString();
                }
                // The dialog closes before the online check, so when offline the entered values
                // stay stored and only a toast appears.
                dialog.dismiss();

                if (online) {
                    submitTransaction();
                } else {
                    Toast.makeText(ac_N_Req_MBank_0.this.getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows service, number, amount, partner label and computed charge for the user to confirm.
     */
    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(ac_N_Req_MBank_0.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog);
        dialog.setCancelable(false);
        dialog.show();

        TextView serviceNameView = dialog.findViewById(R.id.serviceName);
        TextView mNumber = dialog.findViewById(R.id.mNumber);
        TextView mAmount = dialog.findViewById(R.id.mAmount);
        TextView pType = dialog.findViewById(R.id.pType);
        TextView mCharge = dialog.findViewById(R.id.mCharge);
        Button nextBtn = dialog.findViewById(R.id.closeBtn);
        Button cancelBtn = dialog.findViewById(R.id.cancelBtn);

        serviceNameView.setText(serviceName);
        mNumber.setText(number);
        mAmount.setText(amount);
        pType.setText(selectedLabel);
        // String.valueOf on a double prints at least one decimal, so a charge of 995 shows as
        // "995.0".
        mCharge.setText(String.valueOf(charge));

        // The label changes to "Next" when a PIN or NID step follows.
        if (requiresPin == 1 || requiresNid == 1 || requiresSender == 1) {
            nextBtn.setText("Next");
        }

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                if (requiresPin == 1 || requiresNid == 1 || requiresSender == 1) {
                    showPinDialog();
                } else {
                    if (online) {
                        submitTransaction();
                    } else {
                        Toast.makeText(ac_N_Req_MBank_0.this.getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Cancel only closes the dialog; the form keeps its inputs for editing.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Forces the soft keyboard to show only when the view actually took focus.
     */
    private void requestFocusOn(View view) {

        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Compares the typed amount with maxAmount only when minAmount is positive; otherwise it only
     * checks that the trimmed text is numeric. Non-numeric text counts as 0 in the comparison.
     */
    private boolean validateMaxAmount() {

        if (minAmount > 0) {
            int typedAmount = StringUtils.isNumeric(amountInput.getText().toString().trim()) ? Integer.parseInt(amountInput.getText().toString()) : 0;

            if (typedAmount > maxAmount) {
                amountLayout.setError("Maximum Amount " + maxAmount);
                requestFocusOn(amountInput);
                return false;
            } else {
                amountLayout.setErrorEnabled(false);
            }
        } else {
            if (!StringUtils.isNumeric(amountInput.getText().toString().trim())) {
                amountLayout.setError("Enter valid Amount");
                requestFocusOn(amountInput);
                return false;
            }
        }

        return true;
    }

    private boolean validateMaxDigits() {

        // A maxLength of 0 means no upper bound. With a maximum of 11, a 12-character number fails
        // with "Maximum 11 digit".
        if (maxLength > 0) {
            int count = numberInput.getText().toString().length();

            if (count > maxLength) {
                numberLayout.setError("Maximum " + maxLength + " digit");
                requestFocusOn(numberInput);
                return false;
            } else {
                numberLayout.setErrorEnabled(false);
            }
        }

        return true;
    }

    private boolean validateMinAmount() {

        // Non-numeric text counts as 0, so it fails whenever a minimum is set. With a minimum of
        // 10, typing 5 shows "Minimum Amount 10".
        if (minAmount > 0) {
            int typedAmount = StringUtils.isNumeric(amountInput.getText().toString().trim()) ? Integer.parseInt(amountInput.getText().toString()) : 0;

            if (typedAmount < minAmount) {
                amountLayout.setError("Minimum Amount " + minAmount);
                requestFocusOn(amountInput);
                return false;
            } else {
                amountLayout.setErrorEnabled(false);
            }
        } else {
            // With no configured minimum, the amount must still be numeric and greater than 0.
            if (!(StringUtils.isNumeric(amountInput.getText().toString().trim()) && Integer.parseInt(amountInput.getText().toString()) > 0)) {
                amountLayout.setError("Enter valid Amount");
                requestFocusOn(amountInput);
                return false;
            }
        }

        return true;
    }

    private boolean validateMinDigits() {

        // minLength is at least 1 unless the stored JSON says otherwise, so an empty number fails
        // here. With a minimum of 11, "0171" fails with "Minimum 11 digit".
        int count = numberInput.getText().toString().length();

        if (count < minLength) {
            numberLayout.setError("Minimum " + minLength + " digit");
            requestFocusOn(numberInput);
            return false;
        } else {
            numberLayout.setErrorEnabled(false);
        }

        return true;
    }
}
