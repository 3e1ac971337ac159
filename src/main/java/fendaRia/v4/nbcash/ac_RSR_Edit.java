/*
 * Shows one reseller's account on a two-tab screen and lets the user edit it. onCreate reads
 * session values from the MyPref shared preferences and the reseller id and name from the
 * launching intent. If the network check passes, it calls loadResellerDetails, which posts an
 * AES-encrypted request, fills the form from the decrypted JSON reply and builds one checkbox per
 * locally stored service. editReseller then reads the form, adds the ids of the checked boxes into
 * one permission number, validates password and PIN, and calls updateReseller, which posts the
 * changes the same way. Both requests share the encryptedData field and handle success codes
 * alike.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.DatabaseHelper;
import app.adapter.NetworkChecker;
import app.adapter.ReportMenu;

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
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state lives in fields because the Volley callbacks and click handlers run after onCreate
 * returns and read it there.
 */
public class ac_RSR_Edit extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Form values, either read from the inputs or filled from the details reply; updateReseller
     * sends these fields, so editReseller must copy the inputs into them first.
     */
    private String password = "", pin = "", fullName = "", mobile = "", email = "", note = "";
    /**
     * status is 1 for an active reseller, otherwise 0. pinLength stays 0 until the details reply
     * sets it. permission holds the sum of the checked service ids. lockState only chooses the
     * toolbar lock icon.
     */
    private int status = 0, pinLength, permission = 0, lockState;
    /**
     * brand, username, deviceId and baseUrl come from preferences, and userKey, resellerId and
     * resellerName from the intent; encryptedData holds the hex ciphertext of the latest request
     * body.
     */
    private String brand,username = "", userKey,resellerId,resellerName,deviceId,baseUrl,encryptedData;
    private int userLevel;
    private final String[] tabTitles = {"History", "SMS", "Prepaid", "BillPay", "Report"};
    /**
     * Set once in onCreate; editReseller relies on this cached value and does not check the
     * network again.
     */
    private Boolean isOnline = false;
    private TextInputLayout passwordLayout,pinLayout;
    private ProgressDialog progressDialog;
    private NetworkChecker networkStatus;
    private EditText fullNameInput,mobileInput,emailInput,noteInput;
    private CheckBox statusCheckBox;
    private EditText passwordInput,pinInput;
    private TextView usernameView;
    /**
     * One checkbox per service, indexed like serviceIds; each box takes its service id as its view
     * id, which editReseller reads back.
     */
    private androidx.appcompat.widget.AppCompatCheckBox[] serviceChecks;
    /**
     * Filled from the services cursor in row order and then copied to the arrays below, so the
     * three lists stay index-aligned.
     */
    private final List serviceNameList = new ArrayList();
    private final List serviceIdList = new ArrayList();
    private final List serviceCountList = new ArrayList();
    private String[] serviceNames;
    /**
     * serviceIds starts empty so that editReseller's loop does nothing before the details reply;
     * serviceCounts stays null until then.
     */
    private Integer[] serviceIds = {},serviceCounts;
    private DatabaseHelper dbHelper;
    /**
     * Service type ids that the details reply lists as already granted to this reseller.
     */
    private int[] selectedTypes;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_resellerreport);
        dbHelper = new DatabaseHelper(this);
        // Two tabs share the layout: the edit form and the reports list.
        TabHost th = (TabHost)findViewById(R.id.tabHost);th.setup();
        //for Edit Reseller tab
        TabHost.TabSpec one = th.newTabSpec("Edit Reseller");
        one.setContent(R.id.svEdit_Add); one.setIndicator("Edit Reseller");th.addTab(one);
        //for Report tab
        TabHost.TabSpec two = th.newTabSpec("Reports");
        two.setContent(R.id.ListLinear); two.setIndicator("Reports");th.addTab(two);
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        username = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        baseUrl = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);
        Intent intent = this.getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        resellerId = intent.getStringExtra("KEY_rsId");
        resellerName = intent.getStringExtra("KEY_rsName");
        toolbar = findViewById(R.id.ResellerToolbar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView lockIcon = toolbar.findViewById(R.id.toolbarLock);
        // A lockState of 1 shows the up_lock drawable; any other value, including the default 0,
        // shows lock.
        if (lockState == 1){
            lockIcon.setImageResource(R.drawable.up_lock);
        }else{
            lockIcon.setImageResource(R.drawable.lock);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        // The up arrow starts SecondActivity as a fresh task and passes userKey on, rather than
        // returning through the back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ac_RSR_Edit.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so the user cannot dismiss it while a request runs; every response and
        // error path dismisses it.
        progressDialog.setCancelable(false);
        networkStatus = new NetworkChecker(getApplicationContext());
        isOnline = networkStatus.isConnected();
        // The ReportMenu instance is not stored; it receives this activity and userKey.
        new ReportMenu(this,userKey);
        //for getting the id
        passwordLayout = findViewById(R.id.passwordLayout);
        pinLayout = findViewById(R.id.pinLayout);
        usernameView = findViewById(R.id.txtUsername);
        passwordInput = findViewById(R.id.edt_password);
        pinInput = findViewById(R.id.edt_pin);
        fullNameInput = findViewById(R.id.edt_fullName);
        mobileInput = findViewById(R.id.edt_mobile);
        emailInput = findViewById(R.id.edt_email);
        noteInput = findViewById(R.id.edt_note);
        statusCheckBox = findViewById(R.id.chkStatus);
        // Both fields use the same watcher class, which re-validates after each edit so the errors
        // appear and clear while the user types.
        passwordInput.addTextChangedListener(new ValidationWatcher(passwordInput));
        pinInput.addTextChangedListener(new ValidationWatcher(pinInput));
        // The views must be looked up before this call, because the details reply writes into
        // them.
        if (isOnline) {
            loadResellerDetails();
        }else {
            Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Dispatches on the watched view's id to the matching validator; the before and during hooks
     * do nothing.
     */
    private class ValidationWatcher implements TextWatcher {
        private final View view;
        private ValidationWatcher(View view) {
            this.view = view;
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.edt_password:
                    validatePassword();
                    break;
                case R.id.edt_pin:
                    validatePin();
                    break;
            }
        }
    }
    /**
     * Forces the soft keyboard visible only when the view actually took focus.
     */
    private void focusWithKeyboard(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
    /**
     * An empty value is accepted and lengths 1 to 4 fail, measured on the trimmed text. For
     * example "abc" sets the error and returns false, "abcde" clears it, and "  ab  " counts as 2
     * and fails.
     */
    private boolean validatePassword() {
        String value = passwordInput.getText().toString().trim();
        if (value.length() < 5 && value.length() > 0) {
            passwordLayout.setError("Minimum Length 5 character.");
            focusWithKeyboard(passwordInput);
            return false;
        } else {
            passwordLayout.setErrorEnabled(false);
        }
        return true;
    }
    /**
     * Same rule as validatePassword, with the server's pin_len as the minimum. With pinLength 4,
     * "12" fails while "" and "1234" pass. Before the details reply pinLength is 0, so no input
     * fails.
     */
    private boolean validatePin() {
        String value = pinInput.getText().toString().trim();
        if (value.length() < pinLength && value.length()>0) {
            pinLayout.setError("Minimum Length " + pinLength + " character.");
            focusWithKeyboard(pinInput);
            return false;
        } else {
            pinLayout.setErrorEnabled(false);
        }
        return true;
    }
    /**
     * Takes a View so it can serve as a click handler; it closes the screen without sending
     * anything.
     */
    public void cancelAdd(View v){
        finish();
    }
    /**
     * Checks run in order: status from the checkbox, then permission, then password and PIN, then
     * the network. The first failing check stops the method before any request is built.
     */
    public void editReseller(View v){
        if (statusCheckBox.isChecked()){
            status = 1;
        }else{
            status = 0;
        }
        // permission is the sum of the ids of all checked services
        permission = 0;
        // serviceIds and serviceChecks are both filled by the details response and share indexes.
        // Until then serviceIds is empty, so nothing is checked and nothing is sent.
        for (int i = 0; i < serviceIds.length; i++) {
            // A disabled box still counts if it is checked, since only isChecked is tested. For
            // example, boxes with ids 2 and 8 checked give a permission of 10.
            if (serviceChecks[i].isChecked()) {
                int serviceId = serviceChecks[i].getId();
                permission = permission + serviceId;
            }
        }
        // Zero means no box is checked, so the user is asked to pick one and nothing is sent.
        if (permission>0){
            if (!validatePassword()) {
                return;
            }
            if (!validatePin()) {
                return;
            }
            // The values are taken as typed, without the trimming that the validators apply.
            password = passwordInput.getText().toString();
            pin = pinInput.getText().toString();
            fullName = fullNameInput.getText().toString();
            mobile = mobileInput.getText().toString();
            email = emailInput.getText().toString();
            note = noteInput.getText().toString();
            if (isOnline) {
                updateReseller();
            }else {
                Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(getApplicationContext(),"Please Select Permission. ",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Builds the update body, encrypts it into encryptedData, then posts it to baseUrl/rsUpdate
     * with userKey and deviceId as plain form fields beside it.
     */
    private void updateReseller() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("KEY_USERNAME", username);
            params.put("KEY_USERLEVEL", String.valueOf(userLevel));
            params.put("RSID", resellerId);
            params.put("RSUSERNAME", resellerName);
            params.put("PASSWORD", password);
            params.put("PIN", pin);
            params.put("FULLNAME", fullName);
            params.put("MOBILE", mobile);
            params.put("EMAIL", email);
            params.put("NOTE", note);
            params.put("STATUS", String.valueOf(status));
            params.put("PER", String.valueOf(permission));
            // The plaintext is the map's toString form, {KEY=value, ...}, in HashMap iteration
            // order.
            String parameter = params.toString();
            AesCipher aesCipher = new AesCipher();
            byte[] encrypted = aesCipher.encrypt(parameter);
            encryptedData = AesCipher.toHex(encrypted);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        Request request = new StringRequest(Request.Method.POST, baseUrl + "/rsUpdate", new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                String data = (String) response;
                handleResponse(data);
            }
            // The reply is hex ciphertext that decrypts to JSON, and its success field selects the
            // outcome; codes 1 and 0 show the server's error text as the message.
            public void handleResponse(String response) {
                progressDialog.dismiss();
                permission = 0;
                try {
                    AesCipher aesCipher = new AesCipher();
                    String jsonString = new String(aesCipher.decrypt(response));
                    JSONObject jsonObject = new JSONObject(jsonString);
                    int success = jsonObject.getInt("success");
                    // On success the reseller list opens with the task cleared, carrying userKey;
                    // this screen is not finished explicitly.
                    if (success == 1) {
                        String msg = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_RSR_Edit.this, ac_RSR_list.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 0) {
                        progressDialog.dismiss();
                        String msg = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_RSR_Edit.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_RSR_Edit.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else{
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_RSR_Edit.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Not add reseller something is error please try again.", Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley calls this when it sends the request, so it reads encryptedData after the
            // assignment above.
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // 120-second timeout, one retry, and a backoff multiplier of 1 so the timeout does not
        // grow.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(request);
    }
    /**
     * Sends the reseller id and name, encrypted, to baseUrl/rsDetails, then fills the form and
     * builds the service checkboxes from the reply and the local database.
     */
    private void loadResellerDetails() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("KEY_USERNAME", username);
            params.put("KEY_USERLEVEL", String.valueOf(userLevel));
            params.put("RSID", resellerId);
            params.put("RSUSERNAME", resellerName);
            String parameter = params.toString();
            AesCipher aesCipher = new AesCipher();
            byte[] encrypted = aesCipher.encrypt(parameter);
            encryptedData = AesCipher.toHex(encrypted);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        Request request = new StringRequest(Request.Method.POST, baseUrl + "/rsDetails", new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                String data = (String) response;
                handleResponse(data);
            }
            public void handleResponse(String response) {
                progressDialog.dismiss();
                try {
                    AesCipher aesCipher = new AesCipher();
                    String jsonString = new String(aesCipher.decrypt(response));
                    JSONObject jsonObject = new JSONObject(jsonString);
                    int success = jsonObject.getInt("success");
                    if (success == 1) {
                        // validatePin reads this as the minimum PIN length.
                        pinLength = jsonObject.getInt("pin_len");
                        JSONObject detailsObject = jsonObject.getJSONObject("details");
                        fullName = detailsObject.getString("fullname");
                        mobile = detailsObject.getString("mobile");
                        email = detailsObject.getString("email");
                        note = detailsObject.getString("note");
                        status = detailsObject.getInt("status");
                        usernameView.setText(resellerName);
                        fullNameInput.setText(fullName);
                        mobileInput.setText(mobile);
                        emailInput.setText(email);
                        noteInput.setText(note);
                        boolean isActive = (status == 1);
                        statusCheckBox.setChecked(isActive);
                        // Cursor columns are read by position: 0 is the name, 1 the id, and 2 a
                        // count that decides whether the box is enabled.
                        Cursor c = dbHelper.getServices();
                        if (c.getCount() > 0) {
                            while (c.moveToNext()) {
                                String serviceName = c.getString(0);
                                int serviceId = c.getInt(1);
                                int count = c.getInt(2);
                                serviceNameList.add(serviceName);
                                serviceIdList.add(serviceId);
                                serviceCountList.add(count);
                            }
                            serviceNames = (String[]) serviceNameList.toArray(new String[serviceNameList.size()]);
                            serviceIds = (Integer[]) serviceIdList.toArray(new Integer[serviceIdList.size()]);
                            serviceCounts = (Integer[]) serviceCountList.toArray(new Integer[serviceCountList.size()]);
                        } else {
                            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_SHORT).show();
                        }
                        c.close();
                        ViewGroup serviceLinear = findViewById(R.id.linearService);
                        // The array is sized from the database, not from the reply, so every local
                        // service gets a box whether or not the server lists it.
                        serviceChecks = new androidx.appcompat.widget.AppCompatCheckBox[serviceIds.length];
                        JSONArray jsonArray = jsonObject.getJSONArray("service");
                        // For example, types [2, 8] with local ids [2, 4, 8] check the first and
                        // third boxes; a type with no local id is ignored.
                        selectedTypes = new int[jsonArray.length()];
                        for (int k = 0; k < jsonArray.length(); k++) {
                            JSONObject types = jsonArray.getJSONObject(k);
                            int type = types.getInt("type");
                            selectedTypes[k] = type;
                        }
                        for (int i = 0; i < serviceIds.length; i++) {
                            serviceChecks[i] = new androidx.appcompat.widget.AppCompatCheckBox(ac_RSR_Edit.this);
                            serviceChecks[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            serviceChecks[i].setText(serviceNames[i]);
                            // Because the view id is the service id, editReseller can sum the ids
                            // straight from the boxes.
                            serviceChecks[i].setId(serviceIds[i]);
                            for (int type : selectedTypes) {
                                if (type == serviceIds[i]) {
                                    serviceChecks[i].setChecked(true);
                                }
                            }
                            // A service whose count is 0 or less is shown but cannot be toggled; a
                            // checked state set above is kept.
                            if (serviceCounts[i]>0){
                                serviceChecks[i].setEnabled(true);
                            }else{
                                serviceChecks[i].setEnabled(false);
                            }
                            serviceLinear.addView(serviceChecks[i]);
                        }
                    } else if (success == 0) {
                        Toast.makeText(getApplicationContext(), "No record is found.", Toast.LENGTH_SHORT).show();
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_RSR_Edit.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_RSR_Edit.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else{
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_RSR_Edit.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // A missing or wrongly typed field in the reply lands here, possibly after
                    // part of the form has already been filled.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Shows the raw Volley error text.
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(request);
    }
}
