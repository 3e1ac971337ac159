/*
 * Collects a sender name, a mobile number and a message text, checks each one, and posts them to
 * the server as an encrypted request. onCreate loads session values from the "MyPref" preferences
 * and the intent extras, builds the tabs, the toolbar and the progress dialog, and attaches one
 * ViewTextWatcher to each field. Each edit updates that field's hint counter and revalidates it.
 * submitSms validates the three fields in order, re-checks connectivity, copies the field texts
 * into the sender, number and message fields, and then calls sendSms, which reads them. A status 1
 * reply restarts the screen with the same extras, so the form starts empty again.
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

import org.json.JSONObject;

/*  This Activity Task Intended for

    TASK:   Sending SMS

    *******************************/

public class ac_N_Req_SMS extends AppCompatActivity {

    private ProgressDialog progressDialog;

    private NetworkChecker networkChecker;
    private DatabaseHelper dbHelper;
    private Toolbar toolbar;
    private TextInputLayout senderLayout;
    private TextInputLayout numberLayout;
    private TextInputLayout messageLayout;
    private EditText senderET;
    private EditText numberET;
    private EditText messageET;

    /**
     * Set by sendSms just before queueing the request, and read by getParams when Volley builds
     * the body.
     */
    private String encryptedData;
    /**
     * These three hold the raw field texts copied by submitSms. sendSms reads them, so they must
     * be set before it runs.
     */
    private String sender;
    private String number;
    private String message;

    private String brand = "";
    private String userKey = "";
    private String deviceId = "";
    private String userName = "";
    private String serviceName = "";
    private String url = "";
    /**
     * A value of 1 selects the lock toolbar icon; any other value selects the service icon.
     */
    private int lockFlag;

    private int serviceId;
    private int userId;
    private int userType;


    /**
     * The message field's Done key triggers this button's click, so the keyboard and the button
     * share one send path.
     */
    private Button sendSmsButton;

    private final List pendingItems = new ArrayList ();
    private final List historyItems = new ArrayList ();
    private final List reportItems = new ArrayList ();


    private Boolean isConnected = false; // Internet Connection

    /* -----------------------------------------------------------------------------------------------------------------------------------------------
    * ***************   SENDING SMS TO USER TASK   **********************
    * ****/

    private void sendSms() {
        // Parameter for server request

        Map<String, String> encryptMap = new HashMap<> ();
        // Unlike the other entries, userName is put without String.valueOf, so a null name is
        // stored as null and appears as "null" in the map's toString form.
        encryptMap.put ("KEY_USERNAME", userName);
        encryptMap.put ("KEY_USERLEVEL", String.valueOf (userType));
        encryptMap.put ("KEY_SERVICE", String.valueOf (serviceId));
        // The values sent are the untrimmed field texts; validation only trimmed them to test for
        // emptiness.
        encryptMap.put ("KEY_NUMBER", number);
        encryptMap.put ("KEY_SENDER", sender);
        encryptMap.put ("KEY_SMS", message);

        try {
            AesCipher aesCipher = new AesCipher ();
            // The "{key=value, ...}" text of the map, in HashMap order, is encrypted and hex
            // encoded. If this throws, a toast shows the error and the request is still sent with
            // the previous encryptedData.
            encryptedData = AesCipher.toHex (aesCipher.encrypt (encryptMap.toString ()));

        } catch (Exception e) {
            Toast.makeText (getApplicationContext (), e.toString (), Toast.LENGTH_SHORT).show ();

        }
        progressDialog.show ();//progressDialog.show


        // The endpoint is built from the KEY_url preference with the "/sendmessege" path.
        Request request = new StringRequest (Request.Method.POST, url + "/sendmessege",
                new Response.Listener<String> () {
                    @Override
                    public void onResponse(String response) {
                        // The raw encrypted reply is printed to standard output.
                        System.out.println ("response =====>>> " + response);
                        // The dialog is dismissed before any parsing, so it is closed on every
                        // status branch.
                        progressDialog.dismiss ();
                        try {
                            // ---------------------------------- DECRYPTING RESPONSE--------------------------------------
                            AesCipher aesCipher = new AesCipher ();
                            String decryptedValue = new String (aesCipher.decrypt (response));
                            //----------------------------------- DECRYPT COMPLETE--------------------------------------

                            JSONObject jsonObject = new JSONObject (decryptedValue);
                            System.out.println ("decryptedTariffValue =====>>> " + decryptedValue);

                            int status = jsonObject.getInt ("success");
                            if (status == 1) {
                                // On status 1, the server's "error" field carries the message
                                // shown to the user.
                                String msg = jsonObject.getString ("error");
                                Toast.makeText (getApplicationContext (), msg, Toast.LENGTH_SHORT).show ();

                                // The restart passes only the user key, service id and service
                                // name, which are the extras onCreate reads. Finishing the current
                                // instance leaves one copy of the form, with empty fields.
                                Intent restartIntent = new Intent (ac_N_Req_SMS.this, ac_N_Req_SMS.class);
                                restartIntent.putExtra ("KEY_userKey", userKey);
                                restartIntent.putExtra ("KEY_serviceId", serviceId);
                                restartIntent.putExtra ("KEY_serviceName", serviceName);

                                startActivity (restartIntent);


                                finish ();
                            } else if (status == 0) {
                                // Status 0 keeps the screen and the typed values, so the user can
                                // correct the input and send again.
                                String msg = jsonObject.getString ("error");
                                Toast.makeText (getApplicationContext (), msg, Toast.LENGTH_SHORT).show ();
                            } else if (status == 2) {
                                // Codes 2, 3 and any other value open FakeActivity as the root of
                                // a cleared task, which removes this screen.
                                Toast.makeText (getApplicationContext (), " Time Out. ", Toast.LENGTH_SHORT).show ();
                                Intent Fake = new Intent (ac_N_Req_SMS.this, FakeActivity.class);
                                Fake.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity (Fake);
                            } else if (status == 3) {
                                Toast.makeText (getApplicationContext (), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show ();
                                Intent Fake = new Intent (ac_N_Req_SMS.this, FakeActivity.class);
                                Fake.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity (Fake);
                            } else {
                                Toast.makeText (getApplicationContext (), " Time Out. ", Toast.LENGTH_SHORT).show ();
                                Intent Fake = new Intent (ac_N_Req_SMS.this, FakeActivity.class);
                                Fake.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity (Fake);
                            }
                        } catch (Exception e) {
                            // This is reached when decryption fails or the reply lacks "success"
                            // or "error".
                            progressDialog.dismiss ();
                            Toast.makeText (getApplicationContext (), e.toString (), Toast.LENGTH_SHORT).show ();
                        }
                    }
                }, new Response.ErrorListener () {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Called for network failures, HTTP errors and timeouts once the single retry is
                // used up.
                progressDialog.dismiss ();

                Toast.makeText (getApplicationContext (), error.toString (), Toast.LENGTH_SHORT).show ();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Only the user key and device id are sent in clear form; the form contents are
                // inside KEY_DATA.
                Map<String, String> params = new HashMap<String, String> ();
                params.put ("KEY_USERKEY", userKey);
                params.put ("KEY_DEVICE", deviceId);
                params.put ("KEY_DATA", encryptedData);
                return params;
            }
        };

        // Same policy as elsewhere: a 120000 ms first attempt and one retry at 240000 ms. A new
        // queue is created on each send.
        RequestQueue requestQueue = Volley.newRequestQueue (this);
        request.setRetryPolicy (new DefaultRetryPolicy (120000, 1, 1.0f));
        requestQueue.add (request);
    }
    /* -----------------------------------------------------------------------------------------------------------------------------------------------
    *****************************************   ON CREATE performs first onCreate(Bundle savedInstanceState)  ******************************************
    *-----------------------------------------------------------------------------------------------------------------------------------------------
*/
    /** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.ac_2_n_re_activity_main_4);


        dbHelper = new DatabaseHelper (this);


        // ---------------------------------------------------------------------------------------------------------------------
        //*******************************   GET DATA FROM SHARED PRE AND STORE IT FOR THE USE ***********************************
        // ---------------------------------------------------------------------------------------------------------------------

        SharedPreferences pref = this.getSharedPreferences ("MyPref", MODE_PRIVATE);
        // Missing preferences give 0 or null. Those nulls overwrite the "" defaults declared on
        // the fields.
        userId = pref.getInt ("KEY_id", 0);
        userName = pref.getString ("KEY_userName", null);
        userType = pref.getInt ("KEY_type", 0);
        deviceId = pref.getString ("KEY_deviceId", null);
        brand = pref.getString ("KEY_brand", null);
        url = pref.getString ("KEY_url", null);
        lockFlag = pref.getInt ("KEY_lock", 0);

// ---------------------------------------------------------------------------------------------------------------------
//*******************************    GET DATA FROM  INTENT AND STORE IT FOR THE USE **********************************
// ---------------------------------------------------------------------------------------------------------------------

        Intent intent = getIntent ();
        // Only these three extras are read, and the restart in sendSms passes the same three back.
        userKey = intent.getStringExtra ("KEY_userKey");
        serviceId = intent.getIntExtra ("KEY_serviceId", 0);
        serviceName = intent.getStringExtra ("KEY_serviceName");

// ---------------------------------------------------------------------------------------------------------------------
//*******************************    GET DATA FROM  INTENT AND STORE IT FOR THE USE COMPLETE ***********************************
// ---------------------------------------------------------------------------------------------------------------------


        /* -----------------------------------------------------------------------------------------------------------------------------------------------
         *-----------*********** Activity TAP responsible client programming **************--------------
         *-----------------------------------------------------------------------------------------------------------------------------------------------
         * */
        // Tab Host
        TabHost mTabHost = findViewById (R.id.tabHost);
        // setup() must run before addTab, because this TabHost is not hosted by a TabActivity.
        mTabHost.setup ();
        // Service tab
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec (serviceName);
        tabSpec.setContent (R.id.rechargeOption);
        tabSpec.setIndicator (serviceName);
        mTabHost.addTab (tabSpec);
        // Reports tab
        tabSpec = mTabHost.newTabSpec ("Reports");
        tabSpec.setContent (R.id.reports);
        tabSpec.setIndicator ("Reports");
        mTabHost.addTab (tabSpec);

        // Toolbar setup
        toolbar = findViewById (R.id.toolbar);
        toolbar.setTitle (brand);
        setSupportActionBar (toolbar);

        ImageView toolBarIcon = toolbar.findViewById (R.id.toolBar_icon);
        // Only the exact value 1 shows the lock icon.
        if (lockFlag == 1) {
            toolBarIcon.setImageResource (R.drawable.toolbar_lock_black);
        } else {
            toolBarIcon.setImageResource (R.drawable.toolbar_service_black);
        }

        getSupportActionBar ().setDisplayHomeAsUpEnabled (true); // Enable Navigation Menu Back / Home
        getSupportActionBar ().setDisplayShowHomeEnabled (true); // Enable Navigation Menu Back / Home
        getSupportActionBar ().setHomeAsUpIndicator (R.drawable.ic_toolbar_home_black); // Navigation Icon
        toolbar.setNavigationOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {

                // Returns to SecondActivity as the root of a cleared task, carrying only the user
                // key.
                Intent homeIntent = new Intent (ac_N_Req_SMS.this, SecondActivity.class);
                homeIntent.putExtra ("KEY_userKey", userKey);
                homeIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);  // Starts the home screen as the root of a new, cleared task.
                startActivity (homeIntent);
            }
        });

        // Building process Dialog/ context
        progressDialog = new ProgressDialog (this);
        // The dialog must exist before sendSms runs, because sendSms shows it.
        progressDialog.setMessage ("Loading.....");
        progressDialog.setCancelable (false);


        // Check Internet Connection
        networkChecker = new NetworkChecker (getApplicationContext ());
        // This result is not used on this screen; submitSms checks connectivity again at send
        // time.
        isConnected = networkChecker.isConnected ();


        // Get text input Layout
        senderLayout = findViewById (R.id.sender_layout);
        numberLayout = findViewById (R.id.number_layout);
        messageLayout = findViewById (R.id.message_layout);

        // Get edit text form the layout

        senderET = findViewById (R.id.sender_et);
        numberET = findViewById (R.id.number_et);
        messageET = findViewById (R.id.message_et);

        sendSmsButton = findViewById (R.id.send_sms_btn);

        // Each watcher keeps its own field, so its callbacks can branch on that field's id.
        senderET.addTextChangedListener (new ViewTextWatcher (senderET));
        numberET.addTextChangedListener (new ViewTextWatcher (numberET));
        messageET.addTextChangedListener (new ViewTextWatcher (messageET));

        // SendSMS Request
        messageET.setOnEditorActionListener (new TextView.OnEditorActionListener () {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done in the message field runs the send
                // button's click handler instead of the keyboard default.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendSmsButton.performClick ();
                    return true;
                }

                return false;
            }
        });


        new ReportMenu (this, userKey);

        new ServiceListManager (ac_N_Req_SMS.this, userKey);


    }

    // FORM DATA VALIDATION FUNCTIONS

    // focus View

    private void focusView(View view) {
        // The keyboard is forced visible only when the field actually took focus.
        if (view.requestFocus ()) {
            getWindow ().setSoftInputMode (
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * The text is trimmed before the test, so a sender of only spaces such as "   " counts as
     * empty: the error is set, the field takes focus and the method returns false. Any non-blank
     * text clears the error and returns true.
     */
    private boolean validateSender() {
        if (StringUtils.isNotEmpty (senderET.getText ().toString ().trim ())) {
            senderLayout.setErrorEnabled (false);

        } else {
            senderLayout.setError ("Enter valid Sender Name");
            focusView (senderET);
            return false;
        }

        return true;
    }

    /**
     * Only emptiness after trimming is checked, not digits or length: "abc" passes, while "  "
     * fails and pulls focus to the number field.
     */
    private boolean validateNumber() {
        if (StringUtils.isNotEmpty (numberET.getText ().toString ().trim ())) {
            numberLayout.setErrorEnabled (false);

        } else {
            numberLayout.setError ("Enter valid Mobile Number");
            focusView (numberET);
            return false;
        }

        return true;
    }

    /**
     * The message must contain at least one non-blank character; otherwise the error is shown and
     * the field takes focus.
     */
    private boolean validateMessage() {
        if (StringUtils.isNotEmpty (messageET.getText ().toString ().trim ())) {
            messageLayout.setErrorEnabled (false);

        } else {
            messageLayout.setError ("Write your SMS");
            focusView (messageET);
            return false;
        }

        return true;
    }

    /**
     * One instance per EditText. Each callback branches on the stored field's id, so every field
     * gets its own counter and validator.
     */
    private class ViewTextWatcher implements TextWatcher {

        private final View view;

        private ViewTextWatcher(View view) {
            this.view = view;
        }

        /**
         * Nothing is needed before the change; work happens in the other two callbacks.
         */
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The hint gets a live character count. Typing "Hello" in the message field gives a
            // hint ending in "320/5", and ten digits in the number field end it with "10". The
            // sender field has no case here, so its hint never changes.
            int viewID = view.getId ();
            switch (viewID) {
                case R.id.number_et:
                    numberLayout.setHint ("Mobile Number                                  " + numberET.getText ().toString ().length ());
                    break;
                case R.id.message_et:
                    messageLayout.setHint ("Message                                             " + 320 + "/" + messageET.getText ().toString ().length ());

                    break;


            }


        }

        public void afterTextChanged(Editable s) {
            // Each edit revalidates only the edited field. Clearing a field therefore shows its
            // error at once and, through focusView, keeps focus there.
            int viewID = view.getId ();
            switch (viewID) {
                case R.id.sender_et:
                    validateSender ();
                    break;

                case R.id.number_et:
                    validateNumber ();
                    break;

                case R.id.message_et:
                    validateMessage ();
                    break;
            }

        }
    }
/************************************************************* END****************************************************************************/

    /**************************************************************BUTTON CLICK FUNCTION******************************************************************
     * ********************************************************************************************************************************************************/
    // GO BACK,
    public void cancelSmsRequest(View view) {
        // finish closes this screen without sending anything.
        finish ();
    }

    // SEND SMS REQUEST
    public void submitSms(View view) {
        // The checks run in the order sender, number, message and stop at the first failure, so
        // only that field shows an error and takes focus.
        if (!validateSender ()) {
            return;
        }
        if (!validateNumber ()) {
            return;
        }
        if (!validateMessage ()) {
            return;
        }


        // Check Internet Connection
        networkChecker = new NetworkChecker (getApplicationContext ());
        isConnected = networkChecker.isConnected ();
        // The field texts are copied only when online. sendSms reads these fields, so this copy
        // must happen before the call.
        if (isConnected) {
            sender = senderET.getText ().toString ();
            number = numberET.getText ().toString ();
            message = messageET.getText ().toString ();

            if (isConnected) {
                sendSms (); // Send the SMS request to the server
            } else {
                Toast.makeText (getApplicationContext (), "No Internet Connection.", Toast.LENGTH_SHORT).show ();
            }
        }

    }


}
