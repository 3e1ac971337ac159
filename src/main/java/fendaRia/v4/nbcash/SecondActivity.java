/*
 * Runs the signed-in dashboard: it loads saved account details and dialog flags from the "MyPref"
 * preferences, lists the locally stored services in a tapable grid, builds a role-dependent
 * shortcut menu, and refreshes the account from the server when a connection is present. Every
 * network call is a Volley form POST to paths under the stored base URL, and the reply is passed
 * to AesCipher.decrypt and parsed as JSON whose "success" code picks the outcome. The dashboard
 * reply fills the header views, stores incoming notifications, and then opens at most one
 * follow-up screen or dialog. That dialog can chain on: the lock reminder can open the lock
 * dialog, whose request reply can in turn show the notice. State flows between the dialogs, the
 * request builders and their callbacks through instance fields, not through parameters.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.DatabaseHelper;
import core.MenuAdapter;
import core.MenuEntry;
import app.adapter.NetworkChecker;
import app.adapter.NotificationHelper;
import app.adapter.ReportMenu;
import app.adapter.ServiceAdapter;
import app.adapter.ServiceItem;

import util.StringUtils;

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
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state lives in fields because the Volley callbacks and dialog listeners run after the
 * methods that created them have returned, and they read those fields when they fire.
 */
public class SecondActivity extends AppCompatActivity {

    // database
    private DatabaseHelper db;
    private NotificationHelper notificationDb;

    // Dialog
    private AlertDialog lockDialog;
    /**
     * The reminder dialog is kept in a field so its button handlers can cancel it after it has
     * been created and shown.
     */
    private AlertDialog reminderDialog;
    /**
     * The password-expiry dialog and the PIN-expiry dialog both store themselves here, so this
     * field only refers to whichever of the two was created last.
     */
    private AlertDialog noticeDialog;

    // Toolbar
    private Toolbar toolbar;

    // Dash board
    private RecyclerView recyclerView;
    private ServiceAdapter serviceAdapter;
    private GridLayoutManager gridLayout;
    private GridView gridView;
    private MenuAdapter adapter;
    /**
     * Set by buildMenuItems from menuList. The grid's click handler reads it by adapter position,
     * so it must stay in the same order as the items given to MenuAdapter.
     */
    private String menuNames[];
    /**
     * Notice text from the last dashboard reply. It stays empty until that reply arrives, so the
     * notice dialog shows a blank body before then.
     */
    private String notice = "";
    private TextView network_balance;
    private TextView network_name;
    private TextView network_contact_number;
    private TextView offers;
    /**
     * Offer text after commas are turned into " |" separators. availableOffers tests its length,
     * so it must hold that processed form, not the raw server value.
     */
    private String offerList = "";

    // service table
    private Integer[] rowIds;
    /**
     * rowIds (declared just above) and these arrays are parallel. Index i in each one describes
     * the same database row, and a tap on grid position i reads all of them at that index.
     */
    private Integer[] rowStatus;
    private Integer[] rowCategory;
    private String[] rowName;
    private String[] rowSlug;
    private Integer[] rowProvider;
    private Integer[] rowCountry;

    // service table list
    private final List rowNameList = new ArrayList();
    /**
     * These lists (and rowNameList above) gather the cursor columns row by row in onCreate and are
     * then copied into the matching arrays. They are filled only once per activity instance.
     */
    private final List rowSlugList = new ArrayList();
    private final List rowIdList = new ArrayList();
    private final List rowCountryList = new ArrayList();
    private final List rowStatusList = new ArrayList();
    private final List rowCategoryList = new ArrayList();
    private final List rowProviderList = new ArrayList();

    // User Info
    private String userName = "";
    /**
     * Received in the launching Intent as "KEY_userKey". It is sent with every request and passed
     * on to every screen this activity opens.
     */
    private String userKey;
    private String deviceId;
    private String baseUrl = "";
    private String mobile = "";
    private String email = "";
    private String fullname = "";
    private String currency = "";
    /**
     * Holds the balance as text. It is parsed with Double.parseDouble only when the dashboard
     * reply is shown, and it is saved back to preferences as the same text.
     */
    private String balance = "0.00";

    // User info
    private int type;
    /**
     * lockStatus is read from "KEY_lock" once in onCreate. lockReminder starts from
     * "KEY_lock_reminder" and is then updated by the reminder dialog's buttons.
     */
    private int lockStatus;
    private int lockReminder;
    private int pinValidity;
    private int passValidity;
    private int parentType;
    /**
     * These four flags come from the "dialog_device", "dialog_pass", "dialog_pin" and
     * "dialog_notice" preferences. Any value above zero allows that dialog to appear. Once a
     * dialog is shown its preference is reset to 0, but the field keeps its value until the
     * activity is created again.
     */
    private int deviceDialog;
    private int passDialog;
    private int pinDialog;
    private int noticeDialogFlag;


    // Text/View
    private TextView lockTitle;
    private EditText newPin;
    private CheckBox dialCheckBox;
    private TextInputLayout newPinLayout;


    // Domain
    private String domain;
    private String brand;

    // Network
    private ProgressDialog progress;
    /**
     * Connection state sampled in onCreate and sampled again on every options-menu selection. The
     * grid and the lock dialog read whatever value was stored last and do not check the connection
     * themselves.
     */
    private Boolean isInternetPresent = false;
    private NetworkChecker connection;

    /**
     * locked and NEW_PIN are set by the lock dialog just before it calls sendLockRequest, which
     * reads both. locked is 1 to request a lock and 0 to request an unlock.
     */
    private int locked;
    private int lockState;
    private String NEW_PIN;

    /**
     * Captured in onCreateOptionsMenu so the dashboard reply can hide the notice entry when the
     * reply carries no notice text.
     */
    private MenuItem noticeMenuItem;

    /**
     * Entries are added in onCreate before buildMenuItems turns this list into menuNames. Adding
     * entries later would not change the grid or menuNames.
     */
    private final List menuList = new ArrayList<>();

    private String url_base = "";

    /**
     * Hex-encoded ciphertext of the lock request. It is a field because the request's getParams
     * override reads it when Volley builds the body, which happens after sendLockRequest has
     * returned.
     */
    private String data;

    /**
     * Sends a lock or unlock request. It encrypts the username, user level, lock flag and PIN into
     * the field data, posts it to baseUrl + "/rsLock", and on success code 1 stores the new lock
     * state in preferences.
     */
    private void sendLockRequest(){

        // Each value goes in as a string. String.valueOf turns locked and type into text, for
        // example locked 1 becomes "1".
        Map<String, String> postData = new HashMap<>();
        postData.put("KEY_USERNAME", String.valueOf(userName));
        postData.put("KEY_USERLEVEL", String.valueOf(type));
        postData.put("LOCK", String.valueOf(locked));
        postData.put("KEY_USERPIN", NEW_PIN);



        try {
            AesCipher cipher = new AesCipher();

            // HashMap.toString produces text like "{KEY_USERPIN=1234, LOCK=1, ...}". This whole
            // string is what gets encrypted, and HashMap does not fix the order of its entries.
            String stringData = postData.toString();
            byte[] bytesData = cipher.encrypt(stringData);
            // The encrypted bytes are converted to text with AesCipher.toHex so they can travel as
            // an ordinary form field. If encryption throws, the catch below shows the exception
            // text and execution still continues on to the request.
            data = AesCipher.toHex(bytesData);

        } catch (Exception e ){
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }


        // The progress dialog was made non-cancellable in onCreate. It stays on screen until one
        // of the two listeners below dismisses it.
        progress.show();
        final StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                baseUrl+"/rsLock",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progress.dismiss();
                        try {
                            AesCipher cipher = new AesCipher();
                            // This local variable named data shadows the field of the same name.
                            // It holds the decrypted reply, while the field still holds the
                            // encrypted request. new String(byte[]) decodes with the platform
                            // default charset.
                            String data = new String(cipher.decrypt(response));
                            JSONObject jsonObject = new JSONObject(data);

                            // getInt throws when the key is missing, and that exception is caught
                            // below and shown as a toast. Codes: 1 means success, 0 a rejected
                            // request, 3 a blocked address, and 2 or any other value is handled as
                            // a timeout.
                            int success = jsonObject.getInt("success");

                            if(success==1) {

                                if(locked==1) {
                                    Toast.makeText(getApplicationContext(), "Your device is locked successfully", Toast.LENGTH_SHORT).show();

                                } else{
                                    Toast.makeText(getApplicationContext(), "Your device is unlocked successfully", Toast.LENGTH_SHORT).show();
                                }

                                // Only the preference changes here. The lockStatus field and the
                                // toolbar icon chosen in onCreate keep their values until the
                                // activity is created again. showLockDialog reads this key fresh
                                // each time it opens.
                                SharedPreferences prefs = getSharedPreferences("MyPref", android.content.Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();

                                editor.putInt("KEY_lock", locked);
                                editor.commit();

                                // After a successful lock change, a pending notice is shown, and
                                // its preference is cleared so the notice does not appear again at
                                // the next start.
                                if(noticeDialogFlag > 0) {
                                    showNoticeDialog();

                                    SharedPreferences prefs2 = getSharedPreferences("MyPref", android.content.Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor2 = prefs2.edit();

                                    // The flag is cleared only in stored preferences.
                                    // noticeDialogFlag in memory keeps its value, so a later lock
                                    // change in the same activity would show the notice again.
                                    editor2.putInt("dialog_notice", 0);
                                    editor2.commit();

                                }

                            } else if(success==0) {
                                Toast.makeText(getApplicationContext(), "Wrong information",Toast.LENGTH_SHORT).show();

                            } else if(success==2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                                // CLEAR_TASK together with NEW_TASK removes every activity in the
                                // current task and makes FakeActivity the new root, so Back cannot
                                // return to this dashboard.
                                Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            } else if(success==3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            }



                        }catch (Exception e){
                            progress.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();

                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();

                    }
                }
        ){
            // Volley calls this when it builds the form-encoded POST body. The values are
            // therefore read at that moment, not when the request object is created.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String>  params = new HashMap<String, String>();

                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", data);
                return params;

            }
        };

        // A new queue is created on each call. The policy allows a 120000 ms timeout and one
        // retry, and with the default multiplier of 1 the retry's timeout grows to 240000 ms.
        RequestQueue queue = Volley.newRequestQueue(this);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    // Lock Dialog
    private void showLockDialog() {

        // The lock state is read again from preferences rather than from lockStatus, so a lock or
        // unlock completed earlier in this session is reflected here.
        SharedPreferences preferences = getSharedPreferences("MyPref", android.content.Context.MODE_PRIVATE);
        lockState = preferences.getInt("KEY_lock", 0);

        View content = getLayoutInflater().inflate(R.layout.r_d_lock, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(content);
        builder.setCancelable(false);

        // Title
        lockTitle = (TextView) content.findViewById(R.id.lockTitle);

        // Lock Checkbox
        dialCheckBox = (CheckBox) content.findViewById(R.id.dialCheckBox);

        newPinLayout = (TextInputLayout) content.findViewById(R.id.newPinLayout);
        newPin = (EditText) content.findViewById(R.id.new_pin);
        newPin.addTextChangedListener(new MyTextWatcher(newPin));
        // DigitsKeyListener with sign and decimal both false accepts only the digits 0 to 9 from
        // the keyboard.
        newPin.setKeyListener(DigitsKeyListener.getInstance(false,false));


        // When the account is locked, the checkbox starts checked and the title offers "Unlock
        // Account". Otherwise it starts unchecked and offers "Lock Account". At submit time, the
        // checkbox state becomes locked as 1 or 0.
        if(lockState == 1) {
            dialCheckBox.setChecked(true);
            lockTitle.setText("Unlock Account");
        } else {
            dialCheckBox.setChecked(false);
            lockTitle.setText("Lock Account");
        }


        // Pressing the keyboard's Done action runs the same steps as the overridden Ok button
        // below. Returning false on invalid input lets the action go through its default handling
        // and leaves the dialog open.
        newPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!validatePin()) {
                        return false;
                    }

                    NEW_PIN = newPin.getText().toString();

                    if(dialCheckBox.isChecked()){
                        locked = 1;
                    } else {
                        locked = 0;
                    }

                    // The dialog is closed and the keyboard hidden before the request starts, so
                    // the progress dialog appears over the dashboard and not over this dialog.
                    lockDialog.cancel();

                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    // isInternetPresent is not refreshed here. It is the value sampled in onCreate
                    // or in the most recent options-menu selection.
                    if(isInternetPresent) {
                        sendLockRequest();
                    }else{
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
                return false;
            }
        });



        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lockDialog.cancel();

                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            }
        });
        // An empty listener is still needed so the builder creates the positive button. Its click
        // handling is replaced after show(), because getButton returns the button only once the
        // dialog is shown.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });


        lockDialog = builder.create();
        // Setting the button's own View.OnClickListener bypasses the AlertDialog behaviour that
        // dismisses the dialog on every button click. That is what lets a failed PIN check keep
        // the dialog open.
        lockDialog.show();

        // Override Ok button
        lockDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {


                // When the PIN is empty, validatePin marks the field with an error and the method
                // returns early, leaving the dialog open for another try.
                if (!validatePin()) {
                    return;
                }

                NEW_PIN = newPin.getText().toString();

                if(dialCheckBox.isChecked()){
                    locked = 1;
                } else {
                    locked = 0;
                }

                lockDialog.cancel();

                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                if(isInternetPresent) {
                    sendLockRequest();
                }else{
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }

            }

        });
    }

    // Reminder Dialog
    private void showReminderDialog() {
        // Asks the user to lock the device. Both buttons save the checkbox state as
        // "KEY_lock_reminder". "Later" may then show the notice, while "Lock Now" opens the lock
        // dialog instead.
        View content = getLayoutInflater().inflate(R.layout.r_d_reminder, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(content);
        builder.setCancelable(false);


        // A checked box stores 1, which stops loadDashboard from offering this reminder again,
        // because it requires lockReminder to be 0.
        final CheckBox checkBox = (CheckBox) content.findViewById(R.id.dialCheckBox);


        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(checkBox.isChecked()){
                    lockReminder = 1;
                } else {
                    lockReminder = 0;
                }

                SharedPreferences prefs = getSharedPreferences("MyPref", android.content.Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putInt("KEY_lock_reminder", lockReminder);
                editor.commit();

                reminderDialog.cancel();

                // Choosing "Later" moves on to the pending notice, just as a successful lock
                // request does. "Lock Now" leaves the notice to the lock request's success
                // handler.
                if(noticeDialogFlag > 0) {
                    showNoticeDialog();

                    SharedPreferences prefs2 = getSharedPreferences("MyPref", android.content.Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor2 = prefs2.edit();

                    editor2.putInt("dialog_notice", 0);
                    editor2.commit();

                }

            }
        });
        // The same empty-listener pattern as the lock dialog. The button is created here and its
        // real handler is attached after show().
        builder.setPositiveButton("Lock Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {



            }
        });


        reminderDialog = builder.create();
        reminderDialog.show();

        // Override Ok button
        reminderDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {


                // The checkbox choice is saved before the lock dialog opens, so it is kept even if
                // the user then cancels the lock dialog.
                if(checkBox.isChecked()){
                    lockReminder = 1;
                } else {
                    lockReminder = 0;
                }

                SharedPreferences prefs = getSharedPreferences("MyPref", android.content.Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putInt("KEY_lock_reminder", lockReminder);
                editor.commit();

                reminderDialog.cancel();

                // The reminder is cancelled first so that the lock dialog replaces it rather than
                // stacking on top of it.
                showLockDialog();


            }

        });
    }

    // Show notice
    private void showNoticeDialog() {

        // Shows the current notice in a cancellable, untitled Dialog, so Back or a tap outside can
        // close it as well as the OK button.
        final Dialog dialog = new Dialog(SecondActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.r_d_noti);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setCancelable(true);
        dialog.show();

        // The size is applied twice. The attributes copied and reapplied after show() override the
        // earlier MATCH_PARENT height with WRAP_CONTENT, so the dialog spans the full width but is
        // only as tall as its content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        TextView tvNotice = (TextView) dialog.findViewById(R.id.news);
        Button btnOK = (Button) dialog.findViewById(R.id.btnOK);

        // Reads the field at the moment the dialog opens. Called from the options menu before the
        // dashboard reply has arrived, it shows an empty body.
        tvNotice.setText(notice);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });
    }

    /**
     * Warns that the password expires soon and offers to open ac_Password. loadDashboard shows it
     * when passValidity is exactly 2 days and dialog_pass is set.
     */
    private void passwordDialog() {
        View content = getLayoutInflater().inflate(R.layout.r_d_profile, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(content);
        builder.setCancelable(false);

        TextView titleText = (TextView) content.findViewById(R.id.titleText);
        TextView contentText = (TextView) content.findViewById(R.id.contentText);

        titleText.setText("Password Change Notice");

        // Example: passValidity 2 gives the text "Password expire within 2 days".
        contentText.setText("Password expire within "+passValidity+" days");

        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons refer to noticeDialog. This works because the field is assigned
                // below before any button can be pressed.
                noticeDialog.cancel();

            }
        });
        builder.setPositiveButton("Change Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // The dialog is shown before getButton is called, because the button exists only after
        // show(). Its custom handler then opens ac_Password.
        noticeDialog = builder.create();
        noticeDialog.show();

        noticeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {

                        noticeDialog.cancel();

                        // The expiry screen receives the same user key that this activity
                        // received.
                        Intent intent = new Intent(SecondActivity.this, ac_Password.class);
                        intent.putExtra("KEY_userKey", userKey);
                        startActivity(intent);

                    }

                });
    }

    /**
     * Has the same structure as passwordDialog and reuses the r_d_profile layout and the
     * noticeDialog field, but warns about the PIN and opens ac_PIN.
     */
    private void PINDialog() {
        View content = getLayoutInflater().inflate(R.layout.r_d_profile, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(content);
        builder.setCancelable(false);

        TextView titleText = (TextView) content.findViewById(R.id.titleText);
        TextView contentText = (TextView) content.findViewById(R.id.contentText);

        titleText.setText("PIN Change Notice");

        // Example: pinValidity 2 gives the text "PIN expire within 2 days".
        contentText.setText("PIN expire within "+pinValidity+" days");

        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                noticeDialog.cancel();

            }
        });
        builder.setPositiveButton("Change Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        noticeDialog = builder.create();
        noticeDialog.show();

        noticeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {

                        noticeDialog.cancel();

                        Intent intent = new Intent(SecondActivity.this, ac_PIN.class);
                        intent.putExtra("KEY_userKey", userKey);
                        startActivity(intent);

                    }

                });
    }


    /**
     * Asks the view for focus and forces the soft keyboard visible only when the focus request
     * succeeds. validatePin uses this to return the user to an empty PIN field.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Fetches the account summary from baseUrl + "/dashboard". On success code 1, it fills the
     * header, stores notifications, saves the profile to preferences, and opens at most one
     * follow-up screen or dialog, chosen by the else-if chain near the end.
     */
    private void loadDashboard() {

        progress.show();
        final StringRequest stringRequest = new StringRequest(
                Request.Method.POST,

                baseUrl+"/dashboard",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progress.dismiss();
                        try {
                            AesCipher cipher = new AesCipher();
                            String data = new String(cipher.decrypt(response));
                            JSONObject jsonObject = new JSONObject(data);

                            int success = jsonObject.getInt("success");

                            if(success==1) {

                                // getString and getInt throw when any of these keys is missing,
                                // which sends control to the catch block before any view has been
                                // updated.
                                balance = jsonObject.getString("balance");
                                fullname = jsonObject.getString("fullname");
                                email = jsonObject.getString("email");
                                mobile = jsonObject.getString("mobile");
                                pinValidity = jsonObject.getInt("pinDate");
                                passValidity = jsonObject.getInt("passDate");

                                // notice and offer are optional keys. When notice is absent, the
                                // field keeps its earlier value, which starts as "".
                                if(jsonObject.has("notice")) {
                                    notice = jsonObject.getString("notice");
                                }

                                final JSONArray arrayNotis;

                                if(jsonObject.has("notis")) {
                                    arrayNotis = jsonObject.getJSONArray("notis");
                                } else {
                                    arrayNotis = null;
                                }

                                // The null test sits inside the loop condition, so a reply without
                                // "notis" simply skips the loop.
                                for(int i=0; arrayNotis != null && i<arrayNotis.length(); i++){

                                    JSONObject object = arrayNotis.getJSONObject(i);

                                    // Every non-digit is removed. For example "N-12" becomes "12",
                                    // which saveNotification later parses as an int. If nothing is
                                    // left, that parse throws and the catch below reports the
                                    // error.
                                    String noti_id = object.getString("noti_id").replaceAll("\\D+","");
                                    String subject = object.getString("subject");
                                    String massege = object.getString("massege");
                                    // Position-based IDs: the first notification gets 1, the
                                    // second 2, and so on. They restart at 1 on every dashboard
                                    // load.
                                    int uniqueID = i+1;

                                    saveNotification(noti_id, subject, massege, uniqueID);

                                }

                                // The item is hidden but never shown again here, so the notice
                                // entry stays hidden for the life of this menu.
                                if(notice.isEmpty()){
                                    noticeMenuItem.setVisible(false);
                                }

                                // "#.00" always prints two decimals and drops a leading zero. For
                                // example, 1234.5 becomes "1234.50" and 0.5 becomes ".50". With
                                // currency "USD", the header reads "USD. 1234.50".
                                NumberFormat formatter = new DecimalFormat("#.00");
                                network_balance.setText(currency +". " + formatter.format(Double.parseDouble(balance)));
                                network_contact_number.setText(email);

                                // The display name falls back to the username when the server
                                // sends an empty full name.
                                if(!fullname.isEmpty()){
                                    network_name.setText(fullname);
                                } else {
                                    network_name.setText(userName);
                                }

                                if(jsonObject.has("offer")) {
                                    offerList = jsonObject.getString("offer");

                                    // Commas become " |" separators. For example, "A,B" becomes "A
                                    // |B", which has length 4 and is therefore treated as no
                                    // offers by the length > 5 test below and in availableOffers.
                                    offerList = offerList.replaceAll(","," |");

                                    if(offerList.length()>5) {

                                        offers.setText(offerList);

                                        offers.setSelected(true);
                                    } else {
                                        offers.setText("No offers");
                                    }

                                } else {
                                    offers.setText("No offers");
                                }



                                // These values are saved so that the next onCreate can fill the
                                // fields before this request completes. deviceId is written back
                                // unchanged.
                                SharedPreferences prefs = getSharedPreferences("MyPref", android.content.Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();

                                editor.putString("KEY_fullName", fullname);
                                editor.putString("KEY_mobile", mobile);
                                editor.putString("KEY_email", email);
                                editor.putString("KEY_balance", balance);
                                editor.putString("KEY_deviceId", deviceId);
                                editor.commit();



                                // Only the first matching branch runs. Expiry (1 day or less) wins
                                // over soon-to-expire warnings (exactly 2 days), which win over
                                // the lock reminder, which wins over the notice. Example: pin 5,
                                // pass 2 and passDialog 1 give passwordDialog, while the same
                                // values with passDialog 0 fall through to the later checks.
                                if(pinValidity <=1 && passValidity <= 1){

                                    Intent intent = new Intent(SecondActivity.this, ac_Password.class);
                                    intent.putExtra("KEY_userKey", userKey);
                                    startActivity(intent);

                                    Toast.makeText(getApplicationContext(), " Password & PIN Expired. ", Toast.LENGTH_SHORT).show();

                                } else if(passValidity <=1) {

                                    Intent intent = new Intent(SecondActivity.this, ac_Password.class);
                                    intent.putExtra("KEY_userKey", userKey);
                                    startActivity(intent);

                                    Toast.makeText(getApplicationContext(), " Password Expired. ", Toast.LENGTH_SHORT).show();

                                } else if(pinValidity <=1) {

                                    Intent intent = new Intent(SecondActivity.this, ac_PIN.class);
                                    intent.putExtra("KEY_userKey", userKey);
                                    startActivity(intent);

                                    Toast.makeText(getApplicationContext(), " PIN Expired. ", Toast.LENGTH_SHORT).show();

                                } else if(passValidity >1  && passValidity <= 2 && passDialog > 0){

                                    // After the dialog is shown, its preference flag is reset so
                                    // that the next start will not offer it again.
                                    passwordDialog();

                                    SharedPreferences prefs2 = getSharedPreferences("MyPref", android.content.Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor2 = prefs2.edit();

                                    editor2.putInt("dialog_pass", 0);
                                    editor2.commit();

                                } else if(pinValidity >1  && pinValidity <= 2 && pinDialog > 0){

                                    // The PIN warning is reached only when the password branches
                                    // did not match, so a password warning on the same day hides
                                    // it.
                                    PINDialog();

                                    SharedPreferences prefs2 = getSharedPreferences("MyPref", android.content.Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor2 = prefs2.edit();

                                    editor2.putInt("dialog_pin", 0);
                                    editor2.commit();

                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                } else if(lockStatus==0 && lockReminder==0 && deviceDialog > 0) {

                                    // Show lock reminder dialog
                                    showReminderDialog();

                                    // The reminder is offered only while the account is unlocked,
                                    // the user has not opted out, and dialog_device is set. Its
                                    // preference is then cleared.
                                    SharedPreferences prefs2 = getSharedPreferences("MyPref", android.content.Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor2 = prefs2.edit();

                                    editor2.putInt("dialog_device", 0);
                                    editor2.commit();


                                } else if(noticeDialogFlag > 0 && notice.length() > 3) {

                                    // Show notice dialog
                                    showNoticeDialog();

                                    // The notice dialog needs more than 3 characters of text,
                                    // unlike the calls after lock and reminder actions, which
                                    // check only the flag.
                                    SharedPreferences prefs2 = getSharedPreferences("MyPref", android.content.Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor2 = prefs2.edit();

                                    editor2.putInt("dialog_notice", 0);
                                    editor2.commit();

                                }


                            } else if(success==0) {

                                // On code 0 the server's "error" text is shown as it is. This
                                // getString throws when the key is missing.
                                String error = jsonObject.getString("error");

                                progress.dismiss();

                                Toast.makeText(SecondActivity.this, error,Toast.LENGTH_SHORT).show();

                            } else if(success==2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            } else if(success==3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            }



                        }catch (Exception e){
                            progress.dismiss();
                            Toast.makeText(SecondActivity.this, e.toString(), Toast.LENGTH_SHORT).show();

                            // The raw, undecrypted reply is logged, with the activity's toString
                            // as the tag, whenever decryption or parsing fails.
                            Log.i(String.valueOf(SecondActivity.this), String.valueOf(response));

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();

                        Toast.makeText(SecondActivity.this, error.toString(), Toast.LENGTH_SHORT).show();

                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {

                Map<String, String>  params = new HashMap<String, String>();

                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_USERNAME", userName);
                return params;

            }
        };

        RequestQueue queue = Volley.newRequestQueue(this);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);

    }

    /**
     * Posts the credentials to baseUrl + "/logout". Any successful HTTP reply counts as logged
     * out, because the body is never decrypted or checked.
     */
    private void logout() {

        Map<String, String> postData = new HashMap<>();

        progress.show();
        final StringRequest stringRequest = new StringRequest(
                Request.Method.POST,

                baseUrl+"/logout",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progress.dismiss();

                        // The new task is started first, and the stored preferences are wiped
                        // afterwards in the same callback.
                        Intent intent = new Intent(SecondActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        // Remove User Data
                        SharedPreferences prefs = getSharedPreferences("MyPref", android.content.Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Every preference is cleared, and then only "KEY_url" is written back, so
                        // the next start still knows the server address but nothing about the
                        // user.
                        editor.clear().commit();

                        editor.putString("KEY_url", baseUrl).commit();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();

                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();

                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {

                Map<String, String>  params = new HashMap<String, String>();

                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_USERNAME", userName);
                return params;

            }
        };

        RequestQueue queue = Volley.newRequestQueue(this);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);

    }

    /**
     * Builds the screen in a fixed order. Stored preferences fill the fields, the menu list and
     * user key are prepared, the service rows are loaded into the parallel arrays, both grids are
     * wired, and finally the dashboard request is sent if a connection is present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.r_f_dashboard);
        db = new DatabaseHelper(this);
        notificationDb = new NotificationHelper(this);


        // Create Tab
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        // setup must be called before tabs are added when the TabHost is found with findViewById.
        // Each tab shows an existing child view, tab1 or tab2.
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Dashboard");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator("Dashboard");
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("Reports");
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator("Reports");
        tabHost.addTab(tabSpec);



        // Defaults apply before the first dashboard load. currency, balance and the user fields
        // can be null if never saved, and baseUrl null would make request URLs start with "null".
        SharedPreferences prefs = getSharedPreferences("MyPref", android.content.Context.MODE_PRIVATE);

        brand = prefs.getString("KEY_brand", "none");
        currency = prefs.getString("KEY_currency", null);
        balance = prefs.getString("KEY_balance", null);

        userName = prefs.getString("KEY_userName", null);
        fullname = prefs.getString("KEY_fullName", null);
        email = prefs.getString("KEY_email", null);
        deviceId = prefs.getString("KEY_deviceId", null);
        baseUrl = prefs.getString("KEY_url", null);
        type = prefs.getInt("KEY_type", 0);
        lockStatus = prefs.getInt("KEY_lock", 0);
        lockReminder = prefs.getInt("KEY_lock_reminder", 0);
        parentType = prefs.getInt("KEY_Parent", 0);
        deviceDialog = prefs.getInt("dialog_device", 0);
        passDialog = prefs.getInt("dialog_pass", 0);
        pinDialog = prefs.getInt("dialog_pin", 0);
        noticeDialogFlag = prefs.getInt("dialog_notice", 0);

        domain = prefs.getString("domain", "");

        url_base = "https://portal.example" + getResources().getString(R.string.api);

        // "History" and "Reload" come first, then at most one role entry, then one balance entry.
        // Example: type 2 with parentType 5 gives History, Reload, Resellers, Balance Card.
        menuList.add("History");
        menuList.add("Reload");

        // User level above 1 adds "Resellers", level 1 adds "Find Distributor", and level 0 or
        // below adds neither.
        if(type>1){
            menuList.add("Resellers");
        } else if(type==1){
            menuList.add("Find Distributor");
        }

        // parentType -2 gets "Add Balance", and every other value gets "Balance Card".
        if(parentType == -2){
            menuList.add("Add Balance");
        } else {
            menuList.add("Balance Card");
        }

        // Must be read before the StringUtils and ReportMenu calls below and before any request is
        // sent, because they all use it.
        userKey = getIntent().getStringExtra("KEY_userKey");

        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView profilePic = (ImageView) toolbar.findViewById(R.id.imageView2);

        // The icon reflects the lock state stored when the activity was created. A later lock
        // change updates only the preference.
        if(lockStatus==1){
            profilePic.setImageResource(R.drawable.ic_profile_locked);
        } else {
            profilePic.setImageResource(R.drawable.ic_profile_unlock);
        }

        // Progress
        progress = new ProgressDialog(SecondActivity.this);
        progress.setMessage("Loading.....");
        progress.setCancelable(false);

        // Network
        connection = new NetworkChecker(getApplicationContext());
        // Only sampled once here. The grid taps and dialogs rely on this value until an
        // options-menu selection samples it again.
        isInternetPresent = connection.isConnected();

        StringUtils.saveUserKey(userKey);

        // The ReportMenu object receives this activity and the user key, and no reference to it is
        // kept here.
        new ReportMenu(SecondActivity.this, userKey);

        network_balance = (TextView) findViewById(R.id.network_balance);
        network_name = (TextView) findViewById(R.id.network_name);
        network_contact_number = (TextView) findViewById(R.id.network_contact_number);
        offers = (TextView) findViewById(R.id.offers);

        // Every row from db.getServices is copied, and the cursor is closed after the loop whether
        // or not any rows came back.
        Cursor cursor = db.getServices();

        if (cursor.getCount()>0) {

            while(cursor.moveToNext()){

                // Column positions: 0 name, 1 id, 2 status, 3 country, 4 category, 5 provider, 6
                // slug. Status and country are read in swapped order from their column numbers,
                // but each goes into the right list.
                String name = cursor.getString(0);
                int id = cursor.getInt(1);
                int country = cursor.getInt(3);
                int status = cursor.getInt(2);
                int category = cursor.getInt(4);
                int provider = cursor.getInt(5);
                String slug = cursor.getString(6);

                rowNameList.add(name);
                rowIdList.add(id);
                rowCountryList.add(country);
                rowStatusList.add(status);
                rowCategoryList.add(category);
                rowProviderList.add(provider);
                rowSlugList.add(slug);

            }

            // Passing correctly sized arrays makes toArray fill them in list order, which keeps
            // every index aligned across the seven arrays.
            rowName = (String[]) rowNameList.toArray(new String[rowNameList.size()]);
            rowSlug = (String[]) rowSlugList.toArray(new String[rowSlugList.size()]);
            rowIds = (Integer[]) rowIdList.toArray(new Integer[rowIdList.size()]);
            rowCountry = (Integer[]) rowCountryList.toArray(new Integer[rowCountryList.size()]);
            rowStatus = (Integer[]) rowStatusList.toArray(new Integer[rowStatusList.size()]);
            rowCategory = (Integer[]) rowCategoryList.toArray(new Integer[rowCategoryList.size()]);
            rowProvider = (Integer[]) rowProviderList.toArray(new Integer[rowProviderList.size()]);

            // Slugs are lowercased and stripped of spaces before registration. For example,
            // "Mobile Top Up" becomes "mobiletopup".
            for(int i=0; i < rowSlug.length; i++) {
                String slugs = rowSlug[i].toLowerCase().replaceAll(" ", "");
                StringUtils.registerService(slugs);
            }


        } else {
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_SHORT).show();
        }
        cursor.close();

        // The service grid has 3 columns. Item positions come from buildServiceItems, which walks
        // the arrays in index order, so a tap on position i matches index i.
        gridLayout = new GridLayoutManager(this, 3);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_service);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(gridLayout);

        serviceAdapter = new ServiceAdapter(this, buildServiceItems());
        recyclerView.setAdapter(serviceAdapter);
        serviceAdapter.notifyDataSetChanged();

        recyclerView.addOnItemTouchListener(
                new RecyclerTapListener(this, new RecyclerTapListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {

                        // A status of 0 or below marks a disabled service, which only shows a
                        // toast. Categories not listed below do nothing when tapped.
                        if(rowStatus[position] > 0) {

                            String name = rowName[position];
                            int id = rowIds[position];
                            int category = rowCategory[position];
                            int country = rowCountry[position];
                            int provider = rowProvider[position];

                            // The category picks the request screen. Every screen gets the user
                            // key, service id, name and category, and country is sent as a String
                            // while the others are ints.
                            if(category == 1){

                                Intent intent = new Intent(SecondActivity.this, ac_N_Req_SMS.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.putExtra("KEY_serviceId", id);
                                intent.putExtra("KEY_serviceName", name);
                                intent.putExtra("KEY_countryId", String.valueOf(country));
                                intent.putExtra("KEY_catId", category);
                                startActivity(intent);

                            } else if(category == 2){

                                Intent intent = new Intent(SecondActivity.this, ac_N_Req_Card_1.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.putExtra("KEY_serviceId", id);
                                intent.putExtra("KEY_serviceName", name);
                                intent.putExtra("KEY_countryId", String.valueOf(country));
                                intent.putExtra("KEY_catId", category);
                                startActivity(intent);

                            } else if(category == 5){

                                Intent intent;

                                // A country of -1 opens RCG_1, any positive value opens RCG_2, and
                                // 0 or any other negative opens MBank_0.
                                if (country == -1) {

                                    intent = new Intent(SecondActivity.this, ac_N_Req_RCG_1.class);

                                } else if (country > 0) {

                                    intent = new Intent(SecondActivity.this, ac_N_Req_RCG_2.class);

                                } else {

                                    intent = new Intent(SecondActivity.this, ac_N_Req_MBank_0.class);
                                    intent.putExtra("KEY_number", "");
                                    intent.putExtra("KEY_amount", "");
                                }

                                intent.putExtra("KEY_userKey", userKey);
                                intent.putExtra("KEY_serviceId", id);
                                intent.putExtra("KEY_serviceName", name);
                                intent.putExtra("KEY_countryId", String.valueOf(country));
                                intent.putExtra("KEY_catId", category);
                                startActivity(intent);

                            } else if(category == 6){

                                // Categories 6 and 3 open the same screen with identical extras,
                                // including the empty number and amount.
                                Intent intent = new Intent(SecondActivity.this, ac_N_Req_MBank_0.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.putExtra("KEY_serviceId", id);
                                intent.putExtra("KEY_serviceName", name);
                                intent.putExtra("KEY_countryId", String.valueOf(country));
                                intent.putExtra("KEY_catId", category);
                                intent.putExtra("KEY_number", "");
                                intent.putExtra("KEY_amount", "");
                                startActivity(intent);

                            } else if(category == 3){

                                Intent intent = new Intent(SecondActivity.this, ac_N_Req_MBank_0.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.putExtra("KEY_serviceId", id);
                                intent.putExtra("KEY_serviceName", name);
                                intent.putExtra("KEY_countryId", String.valueOf(country));
                                intent.putExtra("KEY_catId", category);
                                intent.putExtra("KEY_number", "");
                                intent.putExtra("KEY_amount", "");
                                startActivity(intent);

                            } else if(category == 8) {

                                Intent intent;

                                // Provider 1 opens BLP_0 with "no" as the provider id and name.
                                // Any other provider opens BLP_1, which gets no provider extras.
                                // Category 9 follows the same rule with the TKT screens.
                                if (provider == 1) {

                                    intent = new Intent(SecondActivity.this, ac_N_Req_BLP_0.class);

                                    intent.putExtra("KEY_providerId", "no");
                                    intent.putExtra("KEY_providerName", "no");


                                } else {

                                    intent = new Intent(SecondActivity.this, ac_N_Req_BLP_1.class);
                                }

                                intent.putExtra("KEY_userKey", userKey);
                                intent.putExtra("KEY_serviceId", id);
                                intent.putExtra("KEY_serviceName", name);
                                intent.putExtra("KEY_countryId", String.valueOf(country));
                                intent.putExtra("KEY_catId", category);
                                startActivity(intent);

                            } else if(category == 9) {

                                Intent intent;

                                if (provider == 1) {

                                    intent = new Intent(SecondActivity.this, ac_N_Req_TKT_0.class);

                                    intent.putExtra("KEY_providerId", "no");
                                    intent.putExtra("KEY_providerName", "no");


                                } else {

                                    intent = new Intent(SecondActivity.this, ac_N_Req_TKT_1.class);
                                }

                                intent.putExtra("KEY_userKey", userKey);
                                intent.putExtra("KEY_serviceId", id);
                                intent.putExtra("KEY_serviceName", name);
                                intent.putExtra("KEY_countryId", String.valueOf(country));
                                intent.putExtra("KEY_catId", category);
                                startActivity(intent);

                            }

                        } else {
                            Toast.makeText(getApplicationContext(), rowName[position] + " is disabled.", Toast.LENGTH_SHORT).show();
                        }

                    }
                })
        );

        gridView = (GridView) findViewById(R.id.gridView);

        // buildMenuItems also fills menuNames, which the click handler below indexes, so the
        // adapter must be built from it before any tap can happen.
        adapter = new MenuAdapter(this, R.layout.item_grid, buildMenuItems());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each label is matched with contains, and the checks are separate ifs. A label
                // containing more than one keyword would start more than one screen.
                if(isInternetPresent) {

                    if(menuNames[position].contains("History")){

                        Intent intent = new Intent(SecondActivity.this, HistoryFlexiActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.putExtra("KEY_number", "");
                        intent.putExtra("KEY_from", "");
                        intent.putExtra("KEY_to", "");
                        intent.putExtra("KEY_service", "");
                        startActivity(intent);

                    }

                    if(menuNames[position].contains("Resellers")){

                        Intent intent = new Intent(SecondActivity.this, ac_RSR_list.class);
                        intent.putExtra("KEY_userKey", userKey);
                        startActivity(intent);

                    }

                    if(menuNames[position].contains("Find Distributor")){

                        Intent intent = new Intent(SecondActivity.this, FindDistributorsActivity_Afer_Login.class);
                        intent.putExtra("KEY_userKey", userKey);
                        startActivity(intent);

                    }

                    if(menuNames[position].contains("Reload")){

                        // Reload restarts this activity as the root of a new task, so onCreate
                        // reads preferences again, rebuilds both grids and sends a fresh dashboard
                        // request.
                        Intent intent = new Intent(SecondActivity.this, SecondActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }

                    if(menuNames[position].contains("Balance Card")){

                        Intent intent = new Intent(SecondActivity.this, BalanceCardActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        startActivity(intent);

                    }

                    if(menuNames[position].contains("Add Balance")){

                        Intent intent = new Intent(SecondActivity.this, AddBalanceActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        startActivity(intent);

                    }

                } else {

                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }


            }
        });


        // Without a connection at creation, the header keeps the values from preferences and no
        // follow-up dialogs are checked.
        if(isInternetPresent) {

            loadDashboard();

        } else {

            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Wraps each service row in a ServiceItem, in index order. A null rowCategory means the cursor
     * was empty and the arrays were never created.
     */
    private ArrayList buildServiceItems() {

        ArrayList serviceItems = new ArrayList<>();

        // No services were loaded from the database
        if (this.rowCategory == null) {
            // An empty list gives an empty grid, so the tap handler never indexes the null arrays.
            return serviceItems;
        }

        for (int i = 0; i < this.rowCategory.length; i++) {
            ServiceItem singleRow = new ServiceItem(rowName[i], rowIds[i], this.rowCategory[i], rowSlug[i]);
            serviceItems.add(singleRow);
        }

        return serviceItems;

    }

    /**
     * Snapshots menuList into menuNames and wraps each label in a MenuEntry. With new String[0],
     * toArray allocates an array of the right size.
     */
    private ArrayList buildMenuItems() {

        this.menuNames = (String[]) this.menuList.toArray(new String[0]);

        ArrayList menuItems = new ArrayList<>();

        for (int i = 0; i < this.menuNames.length; i++) {
            MenuEntry singleRow = new MenuEntry(this.menuNames[i]);
            menuItems.add(singleRow);
        }

        return menuItems;

    }

    // Store and show a notification
    private void saveNotification(String noti_id, String subject, String massege, int uniqueID) {

        // Database
        String deliveryTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        // The time is formatted with the default locale's date-time style at the moment of
        // receipt, and the row is stored with "0" as its last value.
        db.insertNotification(deliveryTime, subject, massege, noti_id, "0");

        // The parsed notification id and the per-load unique ID are passed to
        // NotificationHelper.showNotification along with the user key.
        notificationDb.showNotification(Integer.parseInt(noti_id), uniqueID, subject, massege, userKey);

    }

    public void availableOffers(View view) {

        // Uses the same length > 5 test on the processed offer text as loadDashboard. Before the
        // dashboard reply, offerList is "", so this shows the toast.
        if(offerList.length() > 5) {
            Intent intent = new Intent(SecondActivity.this, ac_Offers.class);
            intent.putExtra("KEY_userKey", userKey);
            startActivity(intent);
        } else {

            Toast.makeText(getApplicationContext(), "No offers available", Toast.LENGTH_SHORT).show();
        }



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Kept so loadDashboard can hide the notice entry.
        noticeMenuItem = menu.findItem(R.id.notice);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Connectivity is sampled again on every menu selection, and this also updates the value
        // used by the grid and the lock dialog.
        connection = new NetworkChecker(getApplicationContext());
        isInternetPresent = connection.isConnected();

        // handle item selection
        int id = item.getItemId();



        // Offline, every item, logout included, only shows the toast. The inner connectivity
        // checks see the same value just sampled.
        if(isInternetPresent) {

            if (id == R.id.get_code) {

                if(isInternetPresent) {

                    Intent intent = new Intent(SecondActivity.this, GetCodeActivity.class);
                    intent.putExtra("KEY_userKey", userKey);
                    startActivity(intent);

                } else {

                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }

            }

            if (id == R.id.notice) {

                showNoticeDialog();

            }

            if (id == R.id.complain) {

                Intent intent = new Intent(SecondActivity.this, ComplainActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);

            }

            if (id == R.id.mnu_profile) {

                Intent intent = new Intent(SecondActivity.this, ac_Profile.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);

            }

            if (id == R.id.mnu_pin) {

                Intent intent = new Intent(SecondActivity.this, ac_PIN.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);

            }

            if (id == R.id.mnu_password) {

                Intent intent = new Intent(SecondActivity.this, ac_Password.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);

            }

            if (id == R.id.new_balance) {

                if(isInternetPresent) {
                    Intent intent = new Intent(SecondActivity.this, AddBalanceActivity.class);
                    intent.putExtra("KEY_userKey", userKey);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }

            }

            if (id == R.id.mnu_rating) {

                Intent intent = new Intent(SecondActivity.this, ac_MyRate.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);

            }

            if (id == R.id.mnu_log) {

                Intent intent = new Intent(SecondActivity.this, AccessLogsActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);

            }

            // Opens the lock dialog, which reads the current lock state from preferences.
            if (id == R.id.lock) {

                showLockDialog();

            }

            if (id == R.id.mnu_info) {

                if(isInternetPresent) {
                    Intent intent = new Intent(SecondActivity.this, AccountInfoActivity.class);
                    intent.putExtra("KEY_userKey", userKey);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }

            }

            if (id == R.id.mnu_bank_report) {

                if(isInternetPresent) {
                    Intent intent = new Intent(SecondActivity.this, ac_R_BPay.class);
                    intent.putExtra("KEY_userKey", userKey);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }

            }

            if (id == R.id.mnu_all_notice) {

                if (isInternetPresent) {
                    Intent intent = new Intent(SecondActivity.this, AllNoticeActivity.class);
                    intent.putExtra("KEY_userKey", userKey);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }

            }

            if (id == R.id.mnu_printer) {

                if (isInternetPresent) {
                    Intent intent = new Intent(SecondActivity.this, ac_Printer.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }

            }

            if (id == R.id.logout) {


                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SecondActivity.this);

                alertDialog.setTitle("Clear Data");
                alertDialog.setMessage("Are you sure? You want to clear your all data?");
                alertDialog.setCancelable(false);

                // The buttons are swapped from their usual roles. The positive "Close" calls
                // finishAffinity, which finishes this activity and the ones below it in the task
                // without clearing data, while the negative "Logout" calls logout().
                alertDialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        finishAffinity();

                    }
                });
                alertDialog.setNegativeButton("Logout", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        logout();


                    }
                });

                AlertDialog alert = alertDialog.create();
                alert.show();

            }

        }else{

            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();

        }

        // Returns true for every item, so a selection is never passed on to other handlers.
        return true;
    }


    /**
     * Re-runs validation after every edit of the PIN field, so the "Enter PIN" error appears and
     * clears as the user types.
     */
    private class MyTextWatcher implements TextWatcher {

        private final View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        /**
         * The switch on the view's id means only the new_pin field triggers validation, even if
         * this watcher were attached to another view.
         */
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.new_pin:
                    validatePin();
                    break;

            }
        }
    }

    /**
     * Checks only that the PIN is not blank after trimming. The input is limited to digits by its
     * key listener, and length is left to the server.
     */
    private boolean validatePin() {
        if (newPin.getText().toString().trim().isEmpty()) {
            newPinLayout.setError("Enter PIN");
            focusView(newPin);
            return false;
        } else {
            // Turning error display off also removes the space the TextInputLayout reserved for
            // the error message.
            newPinLayout.setErrorEnabled(false);
        }
        return true;
    }



}
