/*
 * Collects an amount and details for a bank account passed in by intent, encrypts them together
 * with the stored user name and account id, and posts them to the server address kept in shared
 * preferences. onCreate reads preferences and intent extras into fields, builds two tabs and the
 * toolbar, and wires the submit button; the Done key on the details field reuses that button's
 * click. A click validates amount then details, checks a connectivity flag and calls
 * submitPayment, which fills encryptedData before queuing the request whose getParams reads it.
 * The success code in the decrypted JSON reply decides whether the screen stays open, returns to
 * SecondActivity or switches to FakeActivity.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ac_PayReq extends AppCompatActivity {
    /**
     * Set in onCreate from shared preferences (userName, deviceId, brand, url) and intent extras
     * (userKey and the account fields); amount, details and encryptedData are set by submitPayment
     * on each send.
     */
    private String userName, accountId, accountName, accountNumber, bankName, amount, details, encryptedData;
    private String userKey, brand, url, deviceId;
    /**
     * Read from KEY_lock; 1 shows the locked toolbar icon, and any other value, including the
     * default 0 when the key is absent, shows the unlocked one.
     */
    private int lockState;
    private TextView accountNameText, accountNumberText, bankNameText;
    private EditText amountInput, detailsInput;
    private Button submitButton;
    private ProgressDialog progressDialog;
    private DatabaseHelper helper;
    private NetworkChecker networkChecker;
    private Toolbar toolbar;

    /**
     * Sampled once in onCreate; later clicks use this value and never recheck the connection.
     */
    private Boolean hasInternet = false;

    /**
     * Reached only after both fields pass validation. The plaintext is the HashMap's toString, of
     * the form {KEY_AMOUNT=50, KEY_USERNAME=..., ...} with entry order left to HashMap; it is
     * encrypted, hex-encoded and kept in encryptedData, which getParams reads when Volley builds
     * the request body.
     */
    private void submitPayment() {
        amount = amountInput.getText().toString();
        details = detailsInput.getText().toString();

        //// ================= Encryption. =================

        Map<String, String> params = new HashMap<String, String>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_ACCID", accountId);
        params.put("KEY_AMOUNT", amount);
        params.put("KEY_DETAILS", details);

        // If encryption throws, only a toast is shown and the request below is still sent, with
        // encryptedData as an earlier call left it, or null on the first call.
        try {
            AesCipher aesCipher = new AesCipher();
            byte[] encryptedBytes = aesCipher.encrypt(params.toString());
            String encryptedHex = AesCipher.toHex(encryptedBytes);
            encryptedData = encryptedHex;
        } catch (Exception e) {
            String eMsg = e.toString();
            Toast.makeText(getApplicationContext(), eMsg, Toast.LENGTH_SHORT).show();
        }

        //// ================= Encryption. =================

        progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.POST, url + "/" + "add_bankpment", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Closing the dialog first means every outcome below, including a decryption or
                // JSON failure, starts with it dismissed.
                progressDialog.dismiss();

                try {
                    AesCipher aesCipher = new AesCipher();
                    // A reply that decrypt rejects, or whose plaintext is not a JSON object with
                    // an integer success and, for codes 0 and 1, a string error, ends in the catch
                    // and is shown as a toast.
                    byte[] decipheredBytes = aesCipher.decrypt(response);
                    String decrypted = new String(decipheredBytes);

                    JSONObject jsonObject = new JSONObject(decrypted);
                    int success = jsonObject.getInt("success");
                    // Code 1 shows the server's error text as the message and returns to
                    // SecondActivity with the user key, clearing the task so this screen leaves
                    // the back stack.
                    if (success == 1) {
                        String error = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_PayReq.this, SecondActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 0) {
                        String error = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    } else if (success ==2) {
                        // Codes 2, 3 and any other value all end on FakeActivity in a cleared
                        // task; they differ only in the toast text.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_PayReq.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success ==3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_PayReq.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_PayReq.this, FakeActivity.class);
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
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Sent as form fields: KEY_DATA carries the hex ciphertext set above, while the user
            // key and device id go unencrypted beside it.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        // A new queue is made for each submission; the finished listener stops it once this single
        // request completes, whether it succeeded or failed, so its dispatcher threads do not
        // outlive the call.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        // One attempt with a 120000 ms timeout and no retry, so the POST is sent once and the
        // error listener can fire after about 120 s.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Checks only that the trimmed text is non-empty, so "  " fails while any non-blank text
     * passes; on failure it marks the field and brings up the keyboard on it.
     */
    private boolean validateAmount() {
        if (amountInput.getText().toString().trim().isEmpty()) {
            amountInput.setError("Enter Amount");
            focusAndShowKeyboard(amountInput);
            return false;
        } else {
            // Clears an error mark left by an earlier failed attempt.
            amountInput.setError(null);
        }
        return true;
    }

    /**
     * Same rule for the details field; the click handler calls it only after the amount passed, so
     * at most one field is marked per click.
     */
    private boolean validateDetails() {
        if (detailsInput.getText().toString().trim().isEmpty()) {
            detailsInput.setError("Enter Details");
            focusAndShowKeyboard(detailsInput);
            return false;
        } else {
            detailsInput.setError(null);
        }
        return true;
    }

    /**
     * The keyboard mode changes only when focus was actually taken; since the submit handler sets
     * ALWAYS_HIDDEN before validating, a failing field switches it back to visible.
     */
    private void focusAndShowKeyboard(final View v) {
        if (v.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_req);

        helper = new DatabaseHelper(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        // The first tab, showing Tab2 under "Payment Request", is added first and so is the one
        // selected at start; Tab3 sits under "Reports".
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec spec1 = tabHost.newTabSpec("Payment Request");
        spec1.setContent(R.id.Tab2);
        spec1.setIndicator("Payment Request");
        tabHost.addTab(spec1);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("Reports");
        spec2.setContent(R.id.Tab3);
        spec2.setIndicator("Reports");
        tabHost.addTab(spec2);

        // Keys that were never stored come back null; a null url yields
        // "null/add_bankpment".
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        userName = sharedPreferences.getString("KEY_userName", null);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        brand = sharedPreferences.getString("KEY_brand", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        accountId = intent.getStringExtra("KEY_accId");
        accountName = intent.getStringExtra("KEY_accName");
        accountNumber = intent.getStringExtra("KEY_accNumber");
        bankName = intent.getStringExtra("KEY_bankName");

        toolbar = findViewById(R.id.toolBar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView lock = (ImageView) toolbar.findViewById(R.id.toolLock);
        if (lockState == 1) {
            lock.setImageResource(R.drawable.toolbar_locked);
        } else {
            lock.setImageResource(R.drawable.toolbar_unlocked);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.toolbar_back);
        // The back arrow goes to SecondActivity with the user key in a cleared task, the same
        // destination as a successful submit, rather than just finishing this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ac_PayReq.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        networkChecker = new NetworkChecker(getApplicationContext());
        hasInternet = networkChecker.isConnected();

        // Both are constructed with this activity and the user key; neither object is kept in a
        // field.
        new ReportMenu(this, userKey);
        new ServiceListManager(this, userKey);

        accountNameText = findViewById(R.id.p_accname);
        accountNumberText = findViewById(R.id.p_accnumber);
        bankNameText = findViewById(R.id.p_bankname);
        amountInput = findViewById(R.id.p_amount);
        detailsInput = findViewById(R.id.p_details);
        submitButton = findViewById(R.id.btn_submit);

        // Display only: these views are never read back, and the request sends accountId, not the
        // shown account number.
        accountNameText.setText(accountName);
        accountNumberText.setText(accountNumber);
        bankNameText.setText(bankName);

        // The keyboard is hidden before the checks, so a form that passes leaves it closed while
        // the request runs.
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if (!validateAmount()) {
                    return;
                }
                if (!validateDetails()) {
                    return;
                }
                if (hasInternet) {
                    submitPayment();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Done on the details keyboard goes through the same button click and so gets identical
        // validation; returning true consumes the action, while other actions return false and
        // keep default handling.
        detailsInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    submitButton.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }
}
