/*
 * Hosts a two-tab screen for changing the signed-in user's PIN and for showing reports. onCreate
 * loads session values from the "MyPref" shared preferences and the user key from the launching
 * intent. It also attaches live validators to the three PIN fields and, if a connection exists,
 * posts to the options endpoint to learn the minimum PIN length. changePin runs the validators in
 * order, rechecks connectivity, copies the field text into fields and calls sendPinChangeRequest.
 * That method encrypts the PIN data, hex-encodes it and posts it, and both requests decrypt the
 * reply as JSON and branch on its integer "success" code.
 */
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

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ac_PIN extends AppCompatActivity {

    private Toolbar toolbar;

    /**
     * Session values are filled once in onCreate; encryptedData is written by sendPinChangeRequest
     * and read later by that request's getParams.
     */
    private String brand, userKey, userName, baseUrl, deviceId, encryptedData;
    /**
     * minPinLength stays 0 until the options request returns success 1, so before then
     * validateNewPin rejects only an empty PIN.
     */
    private int userId, lockState, userType, minPinLength;

    private ProgressDialog progressDialog;

    private EditText currentPinField, newPinField, confirmPinField, passField;
    private Button submitButton;
    private TextInputLayout currentPinLayout, newPinLayout, confirmPinLayout, passLayout;
    /**
     * Field text captured by changePin at submit time and read by sendPinChangeRequest.
     */
    private String currentPin, newPin, confirmPin;

    NetworkChecker connectionChecker;
    /**
     * Set in onCreate and again on each submit from a fresh NetworkChecker.
     */
    private Boolean isOnline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_pin);

        TabHost host = (TabHost)findViewById(R.id.tabHost);
        // setup() has to run before addTab because this TabHost is looked up by id instead of
        // being managed by a TabActivity.
        host.setup();

        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("Change pin");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Change pin");
        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);

        // Missing keys fall back to 0 for the ints and null for the strings.
        final SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = pref.getInt("KEY_id", 0);
        userName = pref.getString("KEY_userName", null);
        userType = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId",null);
        brand = pref.getString("KEY_brand",null);
        baseUrl = pref.getString("KEY_url",null);
        lockState = pref.getInt("KEY_lock",0);

        userKey = getIntent().getStringExtra("KEY_userKey") ;

        toolbar=(Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView imgView = (ImageView) toolbar.findViewById(R.id.imgIcon);
        // Only a stored lock value of exactly 1 shows the pressed lock icon; any other value,
        // including the default 0, shows the normal one.
        if(lockState == 1){
            imgView.setImageResource(R.drawable.lock_icon_pressed);

        } else {
            imgView.setImageResource(R.drawable.lock_icon);

        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_icon);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow restarts SecondActivity with the user key; NEW_TASK plus CLEAR_TASK
                // drops every activity in the current task, this one included, so back cannot
                // return here.
                Intent i = new Intent(ac_PIN.this, SecondActivity.class);
                i.putExtra("KEY_userKey", userKey);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);

            }
        });

        progressDialog = new ProgressDialog(ac_PIN.this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so only the request listeners below close it.
        progressDialog.setCancelable(false);

        connectionChecker = new NetworkChecker(getApplicationContext());
        // Checked once here, only to decide whether to fetch the PIN options.
        isOnline = connectionChecker.isConnected();

        currentPinLayout = (TextInputLayout)findViewById(R.id.currentPinLayout);
        newPinLayout = (TextInputLayout)findViewById(R.id.newPinLayout);
        confirmPinLayout = (TextInputLayout)findViewById(R.id.confirmPinLayout);

        currentPinField = (EditText)findViewById(R.id.cpinField);
        newPinField = (EditText)findViewById(R.id.npinField);
        confirmPinField = (EditText)findViewById(R.id.cfpinField);

        submitButton = (Button)findViewById(R.id.submit);

        confirmPinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action on the last field submits through the button, the
                // same path as a tap; returning true marks it handled, and any other action gets
                // the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitButton.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Each watcher re-runs its field's validator after every edit, so errors appear and clear
        // as the user types.
        currentPinField.addTextChangedListener(new FieldValidationWatcher(currentPinField));
        newPinField.addTextChangedListener(new FieldValidationWatcher(newPinField));
        confirmPinField.addTextChangedListener(new FieldValidationWatcher(confirmPinField));

        // Both helpers receive this activity and the user key; the instances are not kept in
        // fields.
        new ReportMenu(ac_PIN.this, userKey);
        new ServiceListManager(ac_PIN.this, userKey);

        // When offline at launch, the options are never requested in this activity, so
        // minPinLength keeps its default of 0.
        if (isOnline) {
            loadPinOptions();

        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Closes only this activity; nothing is sent.
     */
    public void cancelUpdatePin(View view) {
        finish();

    }

    /**
     * The validators short-circuit: with an empty current PIN only that field shows an error and
     * takes focus, and the new and confirm fields are not checked on this attempt.
     */
    public void changePin(View view) {

        if (!validateCurrentPin()) {
            return;

        } else if (!validateNewPin()) {
            return;

        } else if (!validateConfirmPin()) {
            return;

        }

        // Connectivity is checked again because it may have changed since onCreate.
        connectionChecker = new NetworkChecker(getApplicationContext());
        isOnline = connectionChecker.isConnected();

        if (isOnline) {

            // The PINs are copied as typed, without the trimming the validators used.
            currentPin = currentPinField.getText().toString();
            newPin = newPinField.getText().toString();
            confirmPin = confirmPinField.getText().toString();

            sendPinChangeRequest();

        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Dispatches on the watched view's id to the matching validator; only afterTextChanged does
     * work, and the other two callbacks exist because TextWatcher requires them.
     */
    private class FieldValidationWatcher implements TextWatcher {

        private final View view;

        private FieldValidationWatcher(View view) {
            this.view = view;

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            // An id with no matching case falls through the switch and nothing runs.
            switch (view.getId()) {

                case R.id.passField:

                    validatePass();

                    break;


                case R.id.cpinField:

                    validateCurrentPin();

                    break;


                case R.id.npinField:

                    validateNewPin();

                    break;


                case R.id.cfpinField:

                    validateConfirmPin();

                    break;


            }

        }

    }

    private boolean validatePass() {
        if (passField.getText().toString().trim().isEmpty()) {
            passLayout.setError("Enter you pass");
            focusField(passField);

            return false;

        } else {
            passLayout.setErrorEnabled(false);

        }

        return true;

    }

    /**
     * Text of only spaces counts as empty after trim; on success setErrorEnabled(false) removes
     * the error text and the space it took.
     */
    private boolean validateCurrentPin() {
        if (currentPinField.getText().toString().trim().isEmpty()) {
            currentPinLayout.setError("Enter Current PIN");
            focusField(currentPinField);

            return false;

        } else {
            currentPinLayout.setErrorEnabled(false);

        }

        return true;

    }

    /**
     * Length is measured after trimming: with minPinLength 4, "123" gets the length error, "1234"
     * passes, and " 123 " fails because it trims to 3.
     */
    private boolean validateNewPin() {
        String npin = newPinField.getText().toString().trim();

        if (npin.isEmpty()) {
            newPinLayout.setError("Enter New PIN");
            focusField(newPinField);

            return false;

        } else if (npin.length() < minPinLength) {
            newPinLayout.setError("PIN not less then "+minPinLength+" character.");
            focusField(newPinField);

            return false;

        } else {
            newPinLayout.setErrorEnabled(false);

        }

        return true;

    }

    /**
     * Both values are trimmed before a case-sensitive equals, so confirm "1234 " matches new
     * "1234".
     */
    private boolean validateConfirmPin() {
        String confirmPin = confirmPinField.getText().toString().trim();
        String npin = newPinField.getText().toString().trim();

        if (confirmPin.isEmpty()) {
            confirmPinLayout.setError("Enter confirm PIN");
            focusField(confirmPinField);

            return false;

        } else if (!confirmPin.equals(npin)) {
            confirmPinLayout.setError("Not match confirm PIN.");
            focusField(confirmPinField);

            return false;

        } else {
            confirmPinLayout.setErrorEnabled(false);

        }

        return true;

    }

    /**
     * Posts the user key, device id and option name "pin_len" to baseUrl + "/options"; the reply
     * is decrypted with AesCipher and parsed as JSON, and success 1 stores its "options" integer
     * in minPinLength.
     */
    private void loadPinOptions() {
        Map<String, String> params = new HashMap<String, String>();

        // Shown before queueing; every path through the listeners dismisses it.
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,baseUrl+"/options",new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                try {
                    AesCipher myAES = new AesCipher();
                    byte[] decrypted = myAES.decrypt(response);
                    // new String(byte[]) decodes with the platform default charset, UTF-8 on
                    // Android.
                    String decryptedResponse = new String(decrypted);

                    JSONObject jsonObj = new JSONObject(decryptedResponse);
                    int success = jsonObj.getInt("success");
                    String error;

                    // Code 0 shows the server's "error" text and leaves the screen as is; codes 2,
                    // 3 and any other value toast and move to FakeActivity in a cleared task.
                    if (success == 1) {
                        // getInt throws if "options" is missing or not numeric, which lands in the
                        // catch below.
                        minPinLength = jsonObj.getInt("options");

                    } else if (success == 0) {
                        error = jsonObj.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();

                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(ac_PIN.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(ac_PIN.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(ac_PIN.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }

                } catch (Exception e) {
                    // Catches decrypt failures and bad or incomplete JSON alike and shows the
                    // exception text; the dialog was already dismissed at the top of onResponse,
                    // so this second dismiss changes nothing.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error) {
                // Runs for network failures and for a timeout once the retry below is used up.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley calls this when it builds the form body, so the values are read at send time,
            // not when the request object is created.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_OPTION", "pin_len");

                return params;
            }
        };

        // A new queue is created for each call.
        RequestQueue requestQueue = Volley.newRequestQueue(ac_PIN.this);
        // The timeout is 120000 ms with one retry; the multiplier of 1.0 adds the current timeout
        // on retry, so the second attempt waits 240000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(stringRequest);

    }

    /**
     * Builds the PIN change payload, encrypts it with AesCipher and stores its hex form in
     * encryptedData. It then posts that value with the user key and device id to baseUrl +
     * "/pinChange".
     */
    private void sendPinChangeRequest() {
        Map<String, String> pinData = new HashMap<String, String>();
        pinData.put("KEY_USERNAME", userName);
        pinData.put("KEY_USERLEVEL", String.valueOf(userType));
        pinData.put("KEY_PIN", currentPin);
        pinData.put("KEY_NEWPIN", newPin);
        pinData.put("KEY_CONPIN", confirmPin);

        try {
            AesCipher myAES = new AesCipher();
            // HashMap.toString gives "{key=value, ...}" with entries in no guaranteed order, and
            // that text is what gets encrypted.
            byte[] encrypted = myAES.encrypt(pinData.toString());
            encryptedData = AesCipher.toHex(encrypted);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl+"/pinChange", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();

                try {
                    AesCipher myAES = new AesCipher();
                    byte[] decrypted = myAES.decrypt(response);
                    String decryptedResponse = new String(decrypted);

                    JSONObject jsonObj = new JSONObject(decryptedResponse);
                    int success = jsonObj.getInt("success");
                    String error;

                    // Code 1 shows the server's "error" text as its message and then moves to
                    // FakeActivity in a cleared task; code 0 only shows the text.
                    if (success == 1) {
                        error = jsonObj.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(ac_PIN.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else if (success == 0) {
                        error = jsonObj.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();

                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(ac_PIN.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(ac_PIN.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(ac_PIN.this, FakeActivity.class);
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
            public void onErrorResponse( VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                // Read when Volley builds the body, after encryptedData was set above.
                params.put("KEY_DATA", encryptedData);

                return params;

            }

        };

        RequestQueue requestQueue = Volley.newRequestQueue(ac_PIN.this);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(stringRequest);

    }

    /**
     * Moves focus to the field that just failed validation and, only if the view takes focus, sets
     * the window to keep the soft keyboard visible; that input mode stays set afterwards.
     */
    private void focusField(View view){
        if(view.requestFocus()){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        }

    }

}
