/*
 * Hosts a two-tab screen for changing the signed-in user's password and for showing reports.
 * onCreate loads session values from the "MyPref" shared preferences and the user key from the
 * launching intent, and attaches live validators to the three password fields. changePassword
 * validates, rechecks connectivity and calls sendPasswordChangeRequest. That method encrypts the
 * username, user level and passwords, posts them hex-encoded and decrypts the JSON reply. A
 * success code of 1 wipes the stored preferences except the base URL and moves the app to
 * FakeActivity.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ac_Password extends AppCompatActivity {

    private Toolbar toolbar;

    /**
     * Session values are filled once in onCreate; encryptedData is set by
     * sendPasswordChangeRequest and read by its getParams.
     */
    private String brand, userKey, userName, baseUrl, deviceId, encryptedData;
    private int userId, lockState, userType;

    private ProgressDialog progressDialog;

    private EditText passField, newPassField, confirmPassField, pinField;
    private Button submitButton;
    private TextInputLayout passLayout, newPassLayout, confirmPassLayout, pinLayout;
    /**
     * Captured by changePassword at submit time and read by sendPasswordChangeRequest.
     */
    private String currentPass, newPass, confirmPass;

    private DatabaseHelper database;

    private NetworkChecker connectionChecker;
    private final List pendingErrors = new ArrayList<>();
    private final List pendingWarnings = new ArrayList<>();
    private final List pendingHints = new ArrayList<>();

    private Boolean isOnline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        database = new DatabaseHelper(ac_Password.this);

        TabHost host = (TabHost)findViewById(R.id.tabHost);
        // setup() has to run before addTab because this TabHost is found by id, not run by a
        // TabActivity.
        host.setup();

        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("New Request");
        spec.setContent(R.id.tab1);
        // The tag "New Request" differs from the shown label; the tag only identifies the tab in
        // code.
        spec.setIndicator("Change password");
        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);

        // Missing keys fall back to 0 for ints and null for strings; "KEY_url" read here is the
        // one value rewritten after a successful change.
        final SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = pref.getInt("KEY_id", 0);
        userName = pref.getString("KEY_userName", null);
        userType = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId",null);
        brand = pref.getString("KEY_brand",null);
        baseUrl = pref.getString("KEY_url",null);
        lockState = pref.getInt("KEY_lock",0);

        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar=(Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView imgView = (ImageView) toolbar.findViewById(R.id.imgIcon);
        // Only a stored lock value of 1 shows the pressed icon.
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
                // Restarts SecondActivity with the user key in a cleared task, so back cannot
                // return to this screen.
                Intent i = new Intent(ac_Password.this, SecondActivity.class);
                i.putExtra("KEY_userKey", userKey);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);

            }
        });

        progressDialog = new ProgressDialog(ac_Password.this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable; only the request listeners close it.
        progressDialog.setCancelable(false);

        connectionChecker = new NetworkChecker(getApplicationContext());
        isOnline = connectionChecker.isConnected();

        passLayout = (TextInputLayout)findViewById(R.id.passwordLayout);
        newPassLayout = (TextInputLayout)findViewById(R.id.newPasswordLayout);
        confirmPassLayout = (TextInputLayout)findViewById(R.id.confirmPasswordLayout);

        passField = (EditText)findViewById(R.id.pField);
        newPassField = (EditText)findViewById(R.id.npField);
        confirmPassField = (EditText)findViewById(R.id.cfpField);

        submitButton = (Button)findViewById(R.id.submitPassword);

        confirmPassField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the confirm field submits through the button; true marks the action
                // consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitButton.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Each watcher re-validates its field after every edit.
        passField.addTextChangedListener(new FieldValidationWatcher(passField));
        newPassField.addTextChangedListener(new FieldValidationWatcher(newPassField));
        confirmPassField.addTextChangedListener(new FieldValidationWatcher(confirmPassField));

        new ReportMenu(ac_Password.this, userKey);
        new ServiceListManager(ac_Password.this, userKey);

    }

    /**
     * Closes this activity without sending anything.
     */
    public void cancelUpdatePass(View view) {
        finish();

    }

    /**
     * The first failing validator ends the submit, so each attempt flags at most one field and
     * moves focus there.
     */
    public void changePassword(View view) {

        if (!validateCurrentPassword()) {
            return;

        } else if (!validateNewPassword()) {
            return;

        } else if (!validateConfirmPassword()) {
            return;

        }

        // Checked again because the connection may have dropped since onCreate.
        connectionChecker = new NetworkChecker(getApplicationContext());
        isOnline = connectionChecker.isConnected();

        if (isOnline) {

            // The current password is stored as typed; the new one and its confirmation as the
            // validators checked them, trimmed.
            currentPass = passField.getText().toString();
            newPass = newPassField.getText().toString().trim();
            confirmPass = confirmPassField.getText().toString().trim();

            sendPasswordChangeRequest();

        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Maps the watched view's id to its validator; only afterTextChanged does work.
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

            switch (view.getId()) {

                case R.id.pField:

                    validateCurrentPassword();

                    break;


                case R.id.npField:

                    validateNewPassword();

                    break;


                case R.id.cfpField:

                    validateConfirmPassword();

                    break;

                case R.id.pinField:

                    validatePin();

                    break;


            }

        }

    }

    /**
     * Whitespace-only input counts as empty; no other rule applies to the current password.
     */
    private boolean validateCurrentPassword() {
        if (passField.getText().toString().trim().isEmpty()) {
            passLayout.setError("Enter password");
            focusField(passField);

            return false;

        } else {
            passLayout.setErrorEnabled(false);

        }

        return true;
    }

    /**
     * After trimming, the pattern needs a first letter or digit followed by 5 to 19 letters,
     * digits or the symbols !@#$%^&*()_+, so 6 to 20 characters in all. "abc123" passes, "abc12"
     * is too short, "!abc123" fails on its first character and "abc 123" fails on the space.
     */
    private boolean validateNewPassword() {
        String password = newPassField.getText().toString().trim();
        Pattern pattern = Pattern.compile("^[A-Za-z\\d][A-Za-z\\d!@#$%^&*()_+]{5,19}$");
        Matcher matcher = pattern.matcher(password);

        // Empty input gets the string-resource message; anything else that fails the pattern gets
        // the generic one.
        if (password.isEmpty()) {
            newPassLayout.setError(getString(R.string.err_pass));
            focusField(newPassField);

            return false;

        } else if (!matcher.matches()) {
            newPassLayout.setError("Invalid Password.");
            focusField(newPassField);

            return false;

        } else {
            newPassLayout.setErrorEnabled(false);

        }

        return true;

    }

    /**
     * Both values are trimmed before a case-sensitive equals; the match is checked even when the
     * new password failed its own pattern.
     */
    private boolean validateConfirmPassword() {
        String cPassword = confirmPassField.getText().toString().trim();
        String password = newPassField.getText().toString().trim();

        if (cPassword.isEmpty()) {
            confirmPassLayout.setError("Enter confirm password");
            focusField(confirmPassField);

            return false;

        } else if (!cPassword.equals(password)) {
            confirmPassLayout.setError("Not match confirm password.");
            focusField(confirmPassField);

            return false;

        } else {
            confirmPassLayout.setErrorEnabled(false);

        }

        return true;

    }

    private boolean validatePin() {
        if (pinField.getText().toString().trim().isEmpty()) {
            pinLayout.setError("Enter PIN");
            focusField(pinField);

            return false;

        } else {
            pinLayout.setErrorEnabled(false);

        }

        return true;

    }

    /**
     * Builds the payload map, encrypts its text with AesCipher and keeps the hex form in
     * encryptedData. It then posts that value with the user key and device id to baseUrl +
     * "/passChange".
     */
    private void sendPasswordChangeRequest() {
        Map<String, String> passwordData = new HashMap<String, String>();
        passwordData.put("KEY_USERNAME", userName);
        passwordData.put("KEY_USERLEVEL", String.valueOf(userType));
        passwordData.put("KEY_PASS", currentPass);
        passwordData.put("KEY_NEWPASS", newPass);
        passwordData.put("KEY_CONPASS", confirmPass);

        try {
            AesCipher myAES = new AesCipher();
            // HashMap.toString yields "{key=value, ...}" with no fixed entry order; that text is
            // what is encrypted.
            byte[] encrypted = myAES.encrypt(passwordData.toString());
            encryptedData = AesCipher.toHex(encrypted);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl+"/passChange", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();

                try {
                    AesCipher myAES = new AesCipher();
                    byte[] decrypted = myAES.decrypt(response);
                    // Decoded with the platform default charset, UTF-8 on Android.
                    String decryptedResponse = new String(decrypted);

                    JSONObject jsonObj = new JSONObject(decryptedResponse);
                    int success = jsonObj.getInt("success");
                    String error;

                    // Code 1 shows the server's "error" text, starts FakeActivity in a cleared
                    // task and then resets the stored session.
                    if (success == 1) {
                        error = jsonObj.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(ac_Password.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                        SharedPreferences.Editor editor = getSharedPreferences("MyPref", MODE_PRIVATE).edit();
                        // clear() wipes every key in "MyPref", and the same editor then writes
                        // back only the base URL. Afterwards "KEY_id" reads 0 and "KEY_userName"
                        // reads null, while "KEY_url" still holds baseUrl.
                        editor.clear().commit();

                        editor.putString("KEY_url", baseUrl).commit();

                    } else if (success == 0) {
                        // Code 0 only shows the server's message; codes 2, 3 and any other value
                        // toast and move to FakeActivity in a cleared task.
                        error = jsonObj.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();

                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(ac_Password.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(ac_Password.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(ac_Password.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }

                } catch (Exception e) {
                    // Catches decrypt errors and bad or incomplete JSON; the dialog was already
                    // dismissed at the top of onResponse.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error) {
                // Network failures, and timeouts after the retry, end up here.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {

            // Volley calls this when building the form body, so encryptedData is read at send
            // time.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;

            }

        };

        RequestQueue requestQueue = Volley.newRequestQueue(ac_Password.this);
        // The queue is made for this one request, so it is stopped once that request finishes,
        // whatever the outcome.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        // The timeout is 120000 ms with one retry; the 1.0 multiplier doubles it to 240000 ms for
        // the retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(stringRequest);

    }

    /**
     * Requests focus for the failed field and, only if that works, sets the window to keep the
     * soft keyboard visible.
     */
    private void focusField(View view){
        if(view.requestFocus()){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        }

    }

}
