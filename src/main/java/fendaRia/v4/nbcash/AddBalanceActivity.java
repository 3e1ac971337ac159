/*
 * Lets the user submit a card PIN to add balance, and links to a distributor search. The Add
 * Balance button, or the keyboard's Done action routed through it, checks the connectivity flag
 * read once in onCreate. It then validates that the PIN is non-empty and calls sendBalanceRequest.
 * That method packs user id, user name and PIN into a map, encrypts the map's toString text with
 * AesCipher, hex-encodes it and posts it with the user key and device id to url + "/balance_add".
 * The "success" code in the decrypted reply decides whether to return to SecondActivity, show an
 * error, or leave for FakeActivity with the task cleared.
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
import android.text.InputType;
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

public class AddBalanceActivity extends AppCompatActivity {
    //internet
    private Boolean connected = false;
    /**
     * Queried once in onCreate. Both the submit button and the distributor button read the
     * resulting connected flag, which is never refreshed.
     */
    private NetworkChecker networkChecker;
    //edit text
    private TextInputLayout pinLayout;
    private EditText pinField;
    //button
    private Button submitButton;
    //progress dialog
    private ProgressDialog progressDialog;
    //server
    private String encryptedData;
    private String url;
    //device
    private String deviceId;
    private String brand;
    /**
     * A value of 1 shows the lock icon; any other value, including the default 0, shows the unlock
     * icon.
     */
    private int lockState;
    //user
    private int userId;
    private String userName;
    private int userType;
    private String userKey;
    //tool bar
    private Toolbar toolbar;
    //data
    private String cardPin = "";

    /**
     * The current PIN text is copied into cardPin on each call. HashMap.toString produces text
     * such as {KEY_USERID=0, KEY_USERNAME=..., KEY_CARDPIN=...}, with entries in no guaranteed
     * order, so the pair order inside the encrypted text is not fixed. With the default userId 0,
     * the id is sent as "0".
     */
    private void sendBalanceRequest(){
        cardPin = pinField.getText().toString();

        Map data = new HashMap();
        data.put("KEY_USERID", String.valueOf(userId));
        data.put("KEY_USERNAME",userName);
        data.put("KEY_CARDPIN",cardPin);

        try {
            // The map's text is encrypted and the resulting bytes are turned into hex, so the
            // payload travels as an ordinary form field. An exception here is shown in a long
            // toast.
            encryptedData = AesCipher.toHex(new AesCipher().encrypt(data.toString()));
        }catch (Exception e){
            Toast.makeText(getApplicationContext(),e.toString(), Toast.LENGTH_LONG).show();
        }
        // Shown before the request is enqueued. Every path through both listeners dismisses it.
        progressDialog.show();
        //request
        Request strReq = new StringRequest(Request.Method.POST, url+"/balance_add", new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleBalanceResponse((String) response);
            }

            // Same reply contract as the account list request: AesCipher ciphertext that decrypts
            // to JSON with an integer "success".
            public void handleBalanceResponse(String response){
                progressDialog.dismiss();
                try {
                    AesCipher cipher = new AesCipher();

                    String decrypted = new String(cipher.decrypt(response));
                    JSONObject res = new JSONObject(decrypted);
                    int success = res.getInt("success");

                    // On success the server's message still arrives in the "error" field. This
                    // screen finishes and SecondActivity starts without clearing flags, so earlier
                    // activities in the task remain.
                    if (success == 1) {
                        String error = res.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(AddBalanceActivity.this, SecondActivity.class);
                        intent.putExtra("KEY_userKey",userKey);
                        startActivity(intent);
                        finish();
                    }else  if(success == 0){

                        // Status 0 keeps the form open so the PIN can be corrected and submitted
                        // again.
                        String error = res.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                    } else if (success == 2) {
                        // Status 2, status 3 and unknown codes leave for FakeActivity and clear
                        // the task. Only the toast text differs for status 3.
                        Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(AddBalanceActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if (success == 3) {
                        Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ",Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(AddBalanceActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(AddBalanceActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Network failures, timeouts after the retry and HTTP error statuses land here,
                // with the error text in a long toast.
                Toast.makeText(getApplicationContext(),error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map getParams() {
                // encryptedData is read here, when Volley builds the body. That happens after
                // sendBalanceRequest has assigned it for this submission.
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY",userKey);
                params.put("KEY_DEVICE",deviceId);
                params.put("KEY_DATA",encryptedData);
                return params;
            }
        };
        // Adding request to request queue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Each attempt waits up to 120000 ms, one retry is allowed, and the backoff multiplier is
        // 1.
        strReq.setRetryPolicy( new DefaultRetryPolicy( 120000, 1, 1f));
        requestQueue.add(strReq);
    }
    /*validate and send*/
    private void submitForm(){
        // Nothing is sent while the PIN field is empty. In that case validatePin has already shown
        // the error and moved focus.
        if (!validatePin()) {
            return;
        }
        sendBalanceRequest();
    }

    /*validate card pin*/
    private boolean validatePin() {
        // Only emptiness is checked, so any PIN of one or more characters passes; for example, "7"
        // is accepted. A passing check also turns the error display off, which clears an earlier
        // message.
        if ((pinField.getText().toString().length()) < 1) {
            pinLayout.setError("Enter Card PIN");
            focusView(pinField);
            return false;
        } else {
            pinLayout.setErrorEnabled(false);
        }
        return true;
    }

    //request focus
    private void focusView(View view) {
        // The soft-input mode changes only if the view actually took focus, so the keyboard is
        // forced visible on the field that is showing the error.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    //text Watcher
    private class PinTextWatcher implements TextWatcher {
        /**
         * The watched view is stored so afterTextChanged can branch on its id.
         */
        private final View view;
        private PinTextWatcher(View view) {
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
            // Revalidates after every edit of the PIN field. The error clears on the first typed
            // digit and comes back if the field is emptied again. Other ids do nothing.
            switch (view.getId()) {
                case R.id.etCardPin:
                    validatePin();
                    break;
            }
        }
    }

    //find distributor button
    public void onClickBtnFindDistributor(View view) {
        // Public with a single View parameter, the signature a layout onClick attribute requires.
        // It uses the same start-time connectivity flag as the submit button.
        if (connected) {
            Intent intent = new Intent(AddBalanceActivity.this, FindDistributorsActivity_Afer_Login.class);
            intent.putExtra("KEY_userKey", userKey);
            startActivity(intent);
        }else{
            Toast.makeText(getApplicationContext(),"No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Views must be looked up before listeners are attached. pinLayout and pinField must be
     * assigned before any submission reaches validatePin.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_balance);
        //progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        //tab host
        TabHost host = (TabHost)findViewById(R.id.tabHost);
        // setup must run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity. The spec variable is reused, with a fresh newTabSpec object for the second
        // tab.
        host.setup();
        //tab 1
        TabHost.TabSpec spec = host.newTabSpec("Add Balance");
        //tab content
        spec.setContent(R.id.tab_page);
        //tab name
        spec.setIndicator("Add Balance");
        //add first tab
        host.addTab(spec);
        //tab 2
        spec = host.newTabSpec("Reports");
        //tab content
        spec.setContent(R.id.tab_menu);
        //tab name
        spec.setIndicator("Reports");
        //add second tab
        host.addTab(spec);

        // userId and userType default to 0, and the string values to null, when their keys are
        // absent.
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        //user
        userId = prefs.getInt("KEY_id", 0);
        userName = prefs.getString("KEY_userName", null);
        userType = prefs.getInt("KEY_type", 0);
        //device
        deviceId = prefs.getString("KEY_deviceId", null);
        //brand
        brand = prefs.getString("KEY_brand", null);
        //server
        url = prefs.getString("KEY_url", null);
        lockState = prefs.getInt("KEY_lock", 0);
        userKey = getIntent().getStringExtra("KEY_userKey");
        //tool bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        //lock image set
        ImageView lock = (ImageView) toolbar.findViewById(R.id.lock);
        if (lockState==1){
            lock.setImageResource(R.drawable.ic_lock);
        }else {
            lock.setImageResource(R.drawable.ic_unlock);
        }
        //back button set
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddBalanceActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey",userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        //internet check
        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isConnected();
        //report
        new ReportMenu(this, userKey);
        new ServiceListManager(this,userKey);
        //add balance
        //edit text
        pinLayout = (TextInputLayout) findViewById(R.id.input_layout_pin);
        pinField = (EditText) findViewById(R.id.etCardPin);
        // The numeric input type brings up a number keyboard for the PIN.
        pinField.setInputType(InputType.TYPE_CLASS_NUMBER);
        //button
        submitButton = (Button) findViewById(R.id.btnAddBalance);
        // The watcher is added before the user types, so validation runs from the first edit.
        pinField.addTextChangedListener(new PinTextWatcher(pinField));
        pinField.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard goes through performClick, so it gets the same connectivity
                // check as tapping the button. Returning true consumes the action; other actions
                // fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitButton.performClick();
                    return true;
                }
                return false;
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // connected reflects the check made once in onCreate.
                if (connected){
                    submitForm();
                }else{
                    Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


}
