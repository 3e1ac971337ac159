/*
 * Loads the signed-in user's profile from a server into three form fields and lets the user submit
 * edits after confirming with a password in a dialog. onCreate reads session values from the
 * "MyPref" preferences and the launching intent, builds two tabs and the toolbar, and calls
 * fetchProfile if the device is online. fetchProfile and sendProfileUpdate follow the same
 * pattern. Each turns a parameter map into text, encrypts and hex-encodes it into a field that the
 * request's getParams reads later, and POSTs it with Volley. Each then decrypts the reply and
 * branches on its integer "success" code. updateProfile builds the password dialog, and both of
 * its confirm paths copy the form into fields before calling sendProfileUpdate.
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

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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

public class ac_Profile extends AppCompatActivity {
    private Toolbar toolbar;
    private DatabaseHelper database;
    /**
     * Session values read from preferences in onCreate. baseUrl is the prefix for the "/profile"
     * and "/profileUpdate" endpoints, and deviceId travels unencrypted as KEY_DEVICE.
     */
    private String userName, baseUrl,brand, deviceId;
    /**
     * userKey comes from the launching intent and is sent with every request and handed on to
     * SecondActivity. profileData and updateData hold hex ciphertext, set just before each request
     * is queued and read back by getParams.
     */
    private String userKey,profileData,updateData;
    List historyItems = new ArrayList<>();
    List smsItems = new ArrayList<>();
    List prepaidItems = new ArrayList<>();
    private final String[] tabTitles = {"History", "SMS", "Prepaid", "BillPay"};
    /**
     * userType is sent as KEY_USERLEVEL inside the encrypted data. A lockFlag of 1 selects the
     * locked toolbar icon, and any other value selects the round one.
     */
    private int userId,userType,lockFlag;
    private ProgressDialog progressDialog;
    NetworkChecker networkChecker;
    /**
     * Refreshed in onCreate and again at the start of each updateProfile call, so it reflects
     * connectivity only at those moments.
     */
    Boolean isOnline= false;
    /**
     * Assigned only when updateProfile inflates the password dialog, so validatePassword must not
     * run before that.
     */
    private TextInputLayout passwordInputLayout;
    private EditText fullNameField,mobileField,emailField,passwordField;
    /**
     * Filled from the server reply in fetchProfile, then overwritten from the form fields just
     * before sendProfileUpdate serialises them.
     */
    private String  fullName,mobile,email,password;
    private Button submitButton ;
    /**
     * Each updateProfile call replaces this with a new dialog, which its No button, Done key and
     * Yes button cancel.
     */
    private AlertDialog confirmDialog;

    /**
     * Forces the soft keyboard visible for the whole window, but only if the view actually took
     * focus. The mode stays until the dialog paths in updateProfile reset it to ALWAYS_HIDDEN.
     */
    private void focusAndShowKeyboard(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Requests the profile for the stored user name and level and shows the returned name, mobile
     * and email in the form.
     */
    private void fetchProfile() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userType));

        AesCipher cipher = null;
        try {
            cipher = new AesCipher();
            // The map is serialised with HashMap.toString, giving text like "{KEY_USERNAME=...,
            // KEY_USERLEVEL=...}" with no fixed key order. If encryption throws, only a toast is
            // shown and the request below still goes out with the previous profileData.
            profileData = AesCipher.toHex(cipher.encrypt(params.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The dialog is not cancelable, so the user stays blocked until one of the listeners below
        // dismisses it.
        progressDialog.show();
        Request strReq = new StringRequest(Request.Method.POST, baseUrl + "/profile", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    AesCipher cipher = new AesCipher();
                    // The reply body is decrypted before JSON parsing. Any exception from
                    // decryption, parsing or a missing key lands in the catch below as a toast.
                    String decryptedResponse = new String(cipher.decrypt(response));
                    JSONObject jObj = new JSONObject(decryptedResponse);
                    // Code 1 fills the form, and code 0 shows the server's "error" text and stays
                    // on this screen. Code 3 shows a blocked message, while 2 and any other value
                    // show a time-out. All three then restart at FakeActivity.
                    int success = jObj.getInt("success");
                    if (success == 1) {
                        fullName = jObj.getString("fullname");
                        mobile = jObj.getString("mobile");
                        email = jObj.getString("email");
                        fullNameField.setText(fullName);
                        mobileField.setText(mobile);
                        emailField.setText(email);

                    } else if (success == 0) {
                        String message = jObj.getString("error");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                        Intent myIntent = new Intent(ac_Profile.this, FakeActivity.class);
                        // NEW_TASK together with CLEAR_TASK wipes the existing back stack, so Back
                        // cannot return to this screen afterwards.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(myIntent);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();

                        Intent myIntent = new Intent(ac_Profile.this, FakeActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(myIntent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                        Intent myIntent = new Intent(ac_Profile.this, FakeActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(myIntent);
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
            // Replaces the form body sent by the POST. Only the key, the device id and the
            // ciphertext go out as plain form fields, and the user name and level travel only
            // inside KEY_DATA.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", profileData);

                return params;
            }
        };

        // A new request queue is created for each call rather than reusing a shared one.
        RequestQueue requestQueue = Volley.newRequestQueue(this);

        // A 120000 ms initial timeout with one retry and multiplier 1.0. Volley grows the timeout
        // by timeout × multiplier on retry, so the retry waits 120000 + 120000 = 240000 ms, about
        // six minutes in all before onErrorResponse.
        strReq.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));

        requestQueue.add(strReq);
    }

    /**
     * Sends the edited profile plus the confirming password. The caller must first set fullName,
     * mobile, email and password, which both confirm paths in updateProfile do right before
     * calling this.
     */
    private void sendProfileUpdate() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userType));
        params.put("KEY_USERFULLNAME", fullName);
        params.put("KEY_USERMOBILE", mobile);
        params.put("KEY_USEREMAIL", email);
        // The password joins the other values in the map and is encrypted along with them into
        // updateData.
        params.put("KEY_PASS", password);

        AesCipher cipher = null;
        try {
            cipher = new AesCipher();
            updateData = AesCipher.toHex(cipher.encrypt(params.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();
        Request strReq = new StringRequest(Request.Method.POST, baseUrl + "/profileUpdate", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    AesCipher cipher = new AesCipher();
                    String decryptedResponse = new String(cipher.decrypt(response));
                    JSONObject jObj = new JSONObject(decryptedResponse);
                    int success = jObj.getInt("success");
                    // On success the server's message is still read from the "error" key. The user
                    // then returns to SecondActivity in a fresh task, with userKey passed along so
                    // that screen can keep using it.
                    if (success == 1) {
                        String message = jObj.getString("error");
                        Toast.makeText(getApplicationContext(),message, Toast.LENGTH_SHORT).show();

                        Intent myIntent = new Intent(ac_Profile.this, SecondActivity.class);
                        myIntent.putExtra("KEY_userKey",userKey);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(myIntent);

                    } else if (success == 0) {
                        String message = jObj.getString("error");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                        Intent myIntent = new Intent(ac_Profile.this, FakeActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(myIntent);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();

                        Intent myIntent = new Intent(ac_Profile.this, FakeActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(myIntent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                        Intent myIntent = new Intent(ac_Profile.this, FakeActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(myIntent);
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
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", updateData);

                return params;
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(this);

        strReq.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));

        requestQueue.add(strReq);
    }

    /**
     * Trims before testing, so a password of only spaces counts as empty. On failure it sets the
     * layout error, focuses the field with the keyboard forced up and returns false, and otherwise
     * it clears the error. It is called by PasswordTextWatcher on every edit and by both confirm
     * paths.
     */
    private boolean validatePassword() {
        if (passwordField.getText().toString().trim().isEmpty()) {
            passwordInputLayout.setError("Enter you pass");
            focusAndShowKeyboard(passwordField);
            return false;
        } else {
            passwordInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Closes this activity, returning to whatever lies below it on the back stack, without
     * contacting the server.
     */
    public void cancelUpdateProfile(View v){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_layout);

        database = new DatabaseHelper(this);
        TabHost host = findViewById(R.id.tabHost);

        // A TabHost looked up with findViewById needs setup() before addTab, or adding tabs fails.
        host.setup();

        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("Update Profile");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Update Profile");
        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);


        // Missing keys fall back to null for the strings and 0 for the numbers, so a missing
        // "KEY_url" gives a URL that starts with "null".
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = prefs.getInt("KEY_id", 0);
        userName = prefs.getString("KEY_userName", null);
        userType = prefs.getInt("KEY_type", 0);
        deviceId = prefs.getString("KEY_deviceId", null);
        brand = prefs.getString("KEY_brand", null);
        baseUrl = prefs.getString("KEY_url", null);
        lockFlag = prefs.getInt("KEY_lock", 0);
        // Only the intent supplies this value, so callers that start this screen must pass
        // "KEY_userKey".
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView profileImage = (ImageView) toolbar.findViewById(R.id.profile_image);
        if (lockFlag== 1) {
            profileImage.setImageResource(R.drawable.ic_locked);
        } else {
            profileImage.setImageResource(R.drawable.ic_round);
        }



        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        // Up navigation starts SecondActivity in a cleared task, passing userKey, instead of just
        // finishing this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(ac_Profile.this, SecondActivity.class);
                myIntent.putExtra("KEY_userKey",userKey);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(myIntent);
            }
        });

        networkChecker = new NetworkChecker(getApplicationContext());
        isOnline = networkChecker.isConnected();

        fullNameField= findViewById(R.id.txtUserFullname);
        mobileField = findViewById(R.id.txtUserMobile);
        emailField = findViewById(R.id.txtUserEmail);
        submitButton = findViewById(R.id.btnUpdateProfile);

        // Pressing Done on the email keyboard clicks the submit button, running whatever handler
        // the button carries. None is attached in this code.
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // Both helpers are built with this activity and the key, and the references are not kept.
        new ReportMenu(ac_Profile.this, userKey);
        new ServiceListManager(ac_Profile.this, userKey);

        // Offline, the form stays empty and nothing retries the fetch on its own.
        if (isOnline) {
            fetchProfile();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Checks connectivity again, then builds a new password dialog and repoints passwordField,
     * passwordInputLayout and confirmDialog at it.
     */
    public void updateProfile(View view) {
        networkChecker = new NetworkChecker(getApplicationContext());
        isOnline = networkChecker.isConnected();

        if (isOnline) {
            final View mView = getLayoutInflater().inflate(R.layout.password_layout, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ac_Profile.this);
            alertDialogBuilder.setView(mView);
            alertDialogBuilder.setCancelable(false);

            passwordField = (EditText) mView.findViewById(R.id.txt_password);
            passwordInputLayout = (TextInputLayout) mView.findViewById(R.id.txt_input_layout_password);

            // Validation runs after each text change, so clearing the field shows the error at
            // once and typing a character removes it.
            passwordField.addTextChangedListener(new PasswordTextWatcher(passwordField));
            passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Posting defers showSoftInput to the field's message queue, so it runs after
                    // the focus change has been handled in the dialog window.
                    passwordField.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                            imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });

                }
            });
            passwordField.requestFocus();

            // The Done key repeats the Yes button's checks and steps. When validation fails it
            // returns false, so the keyboard action is not consumed.
            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (!validatePassword()) {
                            return false;
                        }
                        fullName = fullNameField.getText().toString();
                        mobile = mobileField.getText().toString();
                        email = emailField.getText().toString();
                        password = passwordField.getText().toString();

                        // The dialog is closed and the keyboard hidden before sending.
                        // ALWAYS_HIDDEN undoes the ALWAYS_VISIBLE that focusAndShowKeyboard may
                        // have set.
                        confirmDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        sendProfileUpdate();

                        return true;
                    }
                    return false;
                }
            });


            alertDialogBuilder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirmDialog.cancel();
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        }
                    });

            // The listener is left empty because a DialogInterface click listener lets the dialog
            // close itself after any click. The real handler is attached below.
            alertDialogBuilder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            confirmDialog = alertDialogBuilder.create();
            confirmDialog.show();
            // The button exists only after show(), so this must come after it. A View click
            // listener replaces the default, so the dialog stays open when the password is empty.
            confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!validatePassword()) {
                        return;
                    }

                    fullName = fullNameField.getText().toString();
                    mobile = mobileField.getText().toString();
                    email = emailField.getText().toString();
                    password = passwordField.getText().toString();

                    confirmDialog.cancel();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    sendProfileUpdate();
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Validates its watched field after each edit. It holds the view so afterTextChanged can tell
     * by id which field changed.
     */
    private class PasswordTextWatcher implements TextWatcher {

        private final View view;

        private PasswordTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Any id other than the password field's falls through the switch and does nothing.
            switch (view.getId()) {

                // Validates only when the watched view has this id
                case R.id.txt_password:
                    validatePassword();
                    break;
            }
        }
    }

}
