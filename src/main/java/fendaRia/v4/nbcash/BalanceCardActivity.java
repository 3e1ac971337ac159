/*
 * Collects a card or mobile number and an amount, checks them, asks for a PIN in a dialog, then
 * encrypts the three values with AesCipher and posts them to the server. The flow passes through
 * shared fields: validateAndProceed sets cardNumber and amount, the confirm button sets pin, and
 * submitBalanceCard sets encryptedData, which the request's getParams reads later. The server's
 * encrypted reply is decrypted and its success code chosen among five branches. After a successful
 * submit the number is written into a local history that also drives autocomplete on the number
 * field, capped near 500 entries.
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

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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

public class BalanceCardActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextInputLayout mobileLayout, amountLayout;
    private AutoCompleteTextView mobileField;
    private EditText pinField;
    private Button submitButton;
    private EditText amountField;
    /**
     * Set only once, in onCreate, from NetworkChecker; the submit and confirm handlers read this
     * stored value rather than checking the connection again.
     */
    private Boolean isConnected = Boolean.FALSE;
    private DatabaseHelper dbHelper;
    /**
     * Snapshot of the saved numbers taken in onCreate; it backs the autocomplete adapter, and
     * after a successful submit it is scanned to delete an existing copy of the submitted number.
     */
    private String[] savedNumbers;
    /**
     * Count of the rows read back after a successful submit; when it exceeds 500 the first of
     * those rows is deleted.
     */
    private int savedCount = 0;
    private String[] savedNumberArray;
    /**
     * Raw rows read in onCreate, copied into savedNumbers.
     */
    private final List numberList = new ArrayList<>();
    /**
     * Rows read back from the database inside the success branch, copied into savedNumberArray.
     */
    private final List cachedNumbers = new ArrayList<>();
    private int userId = 0, userType = 0, lockState = 0;
    /**
     * cardNumber and amount are filled by validateAndProceed, pin by the confirm handler, and
     * encryptedData by submitBalanceCard, which must finish before the request body is built.
     */
    private String brand = "", userKey = "", deviceId = "", userName = "", amount = "",
            pin = "", baseUrl = "", cardNumber = "", encryptedData = "";
    private NetworkChecker connectionChecker;
    /**
     * Shown while the request runs and dismissed in the response, exception and error paths; it
     * cannot be cancelled, so the user waits for one of them.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_v1_westerm_union);

        // database
        dbHelper = new DatabaseHelper(this);

        // progressDialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        // tabHost
        TabHost tabHost = findViewById(R.id.tab_host);
        // setup() has to run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Balance Cards");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator("Balance Cards");
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("Reports");
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator("Reports");
        tabHost.addTab(tabSpec);

        // getting data from SharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = sharedPreferences.getInt("KEY_id", 0);
        // getString defaults to null, so a missing key leaves the field null instead of the empty
        // string it started with.
        userName = sharedPreferences.getString("KEY_userName", null);
        userType = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        brand = sharedPreferences.getString("KEY_brand", null);
        baseUrl = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);

        // getting data from intent.
        userKey = getIntent().getStringExtra("KEY_userKey");

        // toolbar
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView lockImageView = toolbar.findViewById(R.id.imgPopup_main);
        // A stored lock value of 1 shows the locked icon; any other value, including the default
        // 0, shows the unlocked one.
        if (lockState == 1)
            lockImageView.setImageResource(R.drawable.ic_lock);
        else
            lockImageView.setImageResource(R.drawable.ic_unlock);

        // setting the navigationIcon for toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        // navigation_click_listener
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BalanceCardActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // NEW_TASK together with CLEAR_TASK drops every activity in the task, so
                // SecondActivity becomes the only screen and back does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // checking internet connectivity
        connectionChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is read once here; the value is not refreshed if the network changes while
        // the screen stays open.
        isConnected = connectionChecker.isConnected();

        ReportMenu reportMenu = new ReportMenu(this, userKey);
        ServiceListManager serviceList = new ServiceListManager(this, userKey);

        // fields
        mobileLayout = findViewById(R.id.layout_mob);
        amountLayout = findViewById(R.id.layout_amount);
        mobileField = findViewById(R.id.number_et);
        mobileField.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountField = findViewById(R.id.amount_et);
        amountField.setInputType(InputType.TYPE_CLASS_NUMBER);
        submitButton = findViewById(R.id.btn_pay);
        // adding textWatcher
        mobileField.addTextChangedListener(new FieldTextWatcher(mobileField));
        amountField.addTextChangedListener(new FieldTextWatcher(amountField));
        amountField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard in the amount field takes the same path as tapping
                // the pay button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // getting number from the database
        Cursor cursor = dbHelper.getSavedNumbers();
        int s_count = cursor.getCount();
        if (s_count > 0) {
            String tempNum;
            while (cursor.moveToNext()) {
                // Each number is read from column 0 of the rows returned by getSavedNumbers.
                tempNum = cursor.getString(0);
                numberList.add(tempNum);
            }
            if (numberList != null) {
                savedNumbers = new String[numberList.size()];
                savedNumbers = (String[]) numberList.toArray(savedNumbers);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                        android.R.layout.select_dialog_item, savedNumbers);
                // Suggestions appear only after five characters are typed; with "12345" typed,
                // saved numbers starting with those digits are offered.
                mobileField.setThreshold(5);
                mobileField.setAdapter(arrayAdapter);
            }
        }

        // submitButton click listener
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, only a toast is shown and no validation runs.
                if (isConnected)
                    validateAndProceed();
                else
                    Toast.makeText(getApplicationContext(), "No Internet Connection.",
                            Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Copies both fields into shared state, then stops at the first failing check, so the amount
     * error is not shown while the number is still invalid.
     */
    private void validateAndProceed() {
        cardNumber = mobileField.getText().toString();
        amount = amountField.getText().toString();

        // validating number
        if (!validateNumber())
            return;

        if (!validateAmount())
            return;

        showPinDialog();
    }

    private void showPinDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ma_z_v1_pin_entry_dialog);
        // The dialog cannot be dismissed by back or an outside tap; only cancel or a confirmed
        // submit closes it.
        dialog.setCancelable(false);
        dialog.show();

        final TextView mobileView = dialog.findViewById(R.id.number_tv);
        final TextView amountView = dialog.findViewById(R.id.amount_tv);
        // pinField is bound anew each time the dialog opens, and validatePin reads it, so
        // validatePin works only after this assignment.
        pinField = dialog.findViewById(R.id.pin_et);
        final Button confirmBtn = dialog.findViewById(R.id.btn_confirm);
        final Button cancelBtn = dialog.findViewById(R.id.btn_cancel);

        pinField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus)
                    view.setBackgroundResource(R.drawable.edittext_border_focused);
                else
                    view.setBackgroundResource(R.drawable.edittext_border);
            }
        });

        // Echoes the values captured in validateAndProceed so the user can check them before
        // entering the PIN.
        mobileView.setText(cardNumber);
        amountView.setText(amount);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard before the checks run.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // verifying whether pin is not empty
                if (!validatePin())
                    return;
                // cross checking the internet connection.
                if (isConnected) {
                    // The dialog is closed and the PIN captured before submitBalanceCard runs,
                    // because that method reads pin from the field.
                    dialog.dismiss();
                    pin = pinField.getText().toString();
                    submitBalanceCard();
                } else
                    Toast.makeText(getApplicationContext(), "No Internet Connection.",
                            Toast.LENGTH_LONG).show();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    private void submitBalanceCard() {
        // encrypting data
        Map<String, String> params = new HashMap<>();
        // Holds the plain values that are encrypted together; they travel only inside KEY_DATA.
        params.put("KEY_USERID", String.valueOf(this.userId));
        params.put("KEY_USERNAME", this.userName);
        params.put("KEY_NUMBER", cardNumber);
        params.put("KEY_AMOUNT", amount);
        params.put("KEY_USERPIN", pin);

        try {
            // ecrypting the params
            AesCipher aesCipher = new AesCipher();
            // HashMap.toString gives text of the form {KEY_AMOUNT=50, KEY_NUMBER=...} with an
            // unspecified key order, and that text, not JSON, is what gets encrypted.
            byte[] cipherText = aesCipher.encrypt(params.toString());
            // The cipher bytes are sent as a hex string.
            encryptedData = AesCipher.toHex(cipherText);
        } catch (Exception ex) {
            // An encryption failure shows the exception text as a toast.
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }

        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, baseUrl +
                "/balanceCard_add", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                progressDialog.dismiss();

                try {
                    // dencrypting
                    AesCipher aesCipher = new AesCipher();
                    // The reply body is itself encrypted; a decryption failure, malformed JSON or
                    // a missing key all land in the catch block below.
                    s = new String(aesCipher.decrypt(s));
                    JSONObject response = new JSONObject(s);
                    // Codes: 1 is accepted, 0 shows the server's message, and 2, 3 or any other
                    // value clears the task and opens FakeActivity.
                    int success = response.getInt("success");
                    if (success == 1) {
                        // The text to show is read from the "error" key even when the submit
                        // succeeded.
                        String msg = response.getString("error");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        // remove old number from db if exists.
                        if (savedNumbers != null) {
                            for (String num : savedNumbers) {
                                if (num.equals(cardNumber))
                                    dbHelper.deleteNumber(num);
                            }
                        }

                        // getting records to check for already saved numbers
                        Cursor cursor = dbHelper.getSavedNumbers();
                        // Reads the history again after the delete above, so the count reflects
                        // what remains.
                        int s_count = cursor.getCount();
                        if (s_count > 0) {
                            String num;
                            while (cursor.moveToNext()) {
                                num = cursor.getString(0);
                                cachedNumbers.add(num);
                            }
                            // storing savedNumbers to an String array of savedNumbers
                            savedNumberArray = new String[cachedNumbers.size()];
                            savedNumberArray = (String[]) cachedNumbers.toArray(savedNumberArray);
                            savedCount = savedNumberArray.length;
                        }
                        // removing first number if array_size greater than 500
                        if (savedCount > 500)
                            dbHelper.deleteNumber(savedNumberArray[0]);

                        dbHelper.insertNumber(cardNumber);

                        // back to the main screen
                        Intent intent = new Intent(BalanceCardActivity.this, SecondActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        startActivity(intent);
                        finish();
                    } else if (success == 0) {
                        String msg = response.getString("error");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ",
                                Toast.LENGTH_LONG).show();
                        // NEW_TASK with CLEAR_TASK empties the back stack, so the user cannot
                        // return to this screen from FakeActivity.
                        Intent intent = new Intent(BalanceCardActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ",
                                Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(BalanceCardActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ",
                                Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(BalanceCardActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                } catch (Exception ex) {
                    // Dismissed here as well, because an exception can be thrown before the
                    // dismiss at the top of onResponse has run.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and the 120-second timeout arrive here; the dialog is closed
                // and the Volley error text shown.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the body after queue.add, by which time
                // encryptedData has already been set above; only these three form fields are sent.
                Map<String, String> postParam = new HashMap<>();
                postParam.put("KEY_USERKEY", userKey);
                postParam.put("KEY_DEVICE", deviceId);
                postParam.put("KEY_DATA", encryptedData);
                return postParam;
            }
        };
        // A new request queue is created for each submit rather than one shared across calls.
        RequestQueue queue = Volley.newRequestQueue(BalanceCardActivity.this);
        // No retry: the request waits 120000 ms once, so a card the server took but answered
        // late is not sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        queue.add(request);
    }

    // validates the mobile number field
    private boolean validateNumber() {
        // Only length is checked: "12345678" (8 characters) fails and "123456789" passes.
        if (mobileField.getText().toString().length() < 9) {
            mobileLayout.setError(getString(R.string.err_msg_mobile));
            focusAndShowKeyboard(mobileField);
            return false;
        } else {
            // Turning the error off also removes the space reserved for the error text under the
            // field.
            mobileLayout.setErrorEnabled(false);
        }
        return true;
    }

    // validates the amount field
    private boolean validateAmount() {
        // Any non-empty amount passes, including "0".
        if (amountField.getText().toString().length() < 1) {
            amountLayout.setError(getString(R.string.err_msg_amount));
            focusAndShowKeyboard(amountField);
            return false;
        } else {
            amountLayout.setErrorEnabled(false);
        }
        return true;
    }

    // validates the pin (entered from dialog)
    private boolean validatePin() {
        // Any non-empty PIN passes; its content is checked only by the server.
        if (pinField.getText().toString().length() < 1) {
            pinField.setError("Enter PIN/Code");
            focusAndShowKeyboard(pinField);
            return false;
        } else {
            pinField.setError(null);
        }
        return true;
    }

    // to notify the user to input by showing keyboard
    private void focusAndShowKeyboard(View view) {
        // requestFocus returns false when the view cannot take focus, and in that case the
        // keyboard mode is left unchanged.
        if (view.requestFocus())
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Shared by the number and amount fields; the view passed in decides which check runs after
     * each edit.
     */
    private class FieldTextWatcher implements TextWatcher {
        private final View view;

        private FieldTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // checking character length per enter.
            mobileLayout.setHint("Mobile Number                                  " +
                    String.valueOf(mobileField.getText().toString().length()));
        }

        public void afterTextChanged(Editable editable) {
            // Any other view id matches no case, so no validation runs.
            switch (view.getId()) {
                case R.id.number_et:
                    validateNumber();
                    break;
                case R.id.amount_et:
                    validateAmount();
                    break;
            }
        }
    }
}
