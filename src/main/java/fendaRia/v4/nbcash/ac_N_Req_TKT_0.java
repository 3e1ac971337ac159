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

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes one ticket request: contact number, route, journey and optional return date and a note.
 * The provider comes from the intent, or from the server when the intent says "no". After the
 * confirm dialog (and the PIN / NID / sender dialog when the service asks for them) the request
 * is posted, encrypted, to /ticketReq.
 */
public class ac_N_Req_TKT_0 extends AppCompatActivity {

    /**
     * Only finishes this screen; the toolbar back button opens SecondActivity instead.
     */
    public void cancelTicket(View v) {
        finish();
    }

    private String brand = "";
    private String userKey = "";
    private String deviceId = "";
    private String userName = "";
    private String serviceName = "";
    private String baseUrl = "";
    private String providerId = "";
    private String providerName = "";
    private int userId;
    private int userLevel;
    private int serviceId;
    private int lockFlag;
    private String nid = "";
    private String sender = "";
    private String pin = "";
    private String number = "";
    private String flyFrom = "";
    private String flyTo = "";
    private String fromDate = "";
    private String outDate = "";
    private String note = "";
    private String encryptedData = "";
    private Toolbar toolbar;
    private NetworkChecker networkChecker;
    private Boolean hasInternet = false;
    private ProgressDialog progressDialog;
    /**
     * A value of 1 shows the PIN, NID or sender input and makes Request open the extra dialog.
     */
    private int field1Enabled;
    private int field2Enabled;
    private int field3Enabled;

    private TextInputLayout numberLayout;
    private TextInputLayout fromLayout;
    private TextInputLayout toLayout;
    private TextInputLayout journeyLayout;
    private EditText numberInput;
    private EditText fromInput;
    private EditText toInput;
    private EditText journeyInput;
    private EditText returnInput;
    private EditText noteInput;

    private Button requestButton;
    private DatabaseHelper dbHelper;

    public void validateAndConfirm() {
        if (!providerId.matches("[0-9]+") || Integer.parseInt(providerId) < 1) {
            Toast.makeText(getApplicationContext(), "No Provider.", Toast.LENGTH_SHORT).show();
        } else if (validateRequired(numberLayout, numberInput, "Enter Contact Number")
                && validateRequired(fromLayout, fromInput, "Enter From")
                && validateRequired(toLayout, toInput, "Enter To")
                && validateRequired(journeyLayout, journeyInput, "Enter Journey Date")) {
            number = numberInput.getText().toString().trim();
            flyFrom = fromInput.getText().toString().trim();
            flyTo = toInput.getText().toString().trim();
            fromDate = journeyInput.getText().toString();
            // A one-way trip sends "N/A" as the return date.
            outDate = returnInput.getText().toString().isEmpty() ? "N/A" : returnInput.getText().toString();
            note = noteInput.getText().toString();
            showConfirmDialog();
        }
    }

    /**
     * Only inputs whose flag equals 1 are shown. Hidden ones send "".
     */
    private void showPinDialog() {
        final Dialog pinDialog = new Dialog(this);
        pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pinDialog.setContentView(R.layout.activity_ac_n_req_blp_1);
        pinDialog.setCancelable(false);
        pinDialog.show();

        final EditText pinInput = pinDialog.findViewById(R.id.et_pin);
        final EditText nidInput = pinDialog.findViewById(R.id.et_hez);
        final EditText senderInput = pinDialog.findViewById(R.id.et_sa);
        Button submitButton = pinDialog.findViewById(R.id.btn_pur);
        Button cancelButton = pinDialog.findViewById(R.id.btn_cancel);

        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
        nidInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        nidInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

        pinInput.requestFocus();

        if (field1Enabled == 1) {
            ((LinearLayout) pinDialog.findViewById(R.id.el_ln_ane_istate_1)).setVisibility(View.VISIBLE);
        }
        if (field2Enabled == 1) {
            ((LinearLayout) pinDialog.findViewById(R.id.el_ln_ane_istate_4)).setVisibility(View.VISIBLE);
        }
        if (field3Enabled == 1) {
            ((LinearLayout) pinDialog.findViewById(R.id.el_ln_ane_istate_3)).setVisibility(View.VISIBLE);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (field1Enabled == 1) {
                    pin = pinInput.getText().toString();
                }
                if (field2Enabled == 1) {
                    nid = nidInput.getText().toString();
                }
                if (field3Enabled == 1) {
                    sender = senderInput.getText().toString();
                }
                pinDialog.dismiss();
                submitTicketRequest();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinDialog.dismiss();
            }
        });
    }

    private void showConfirmDialog() {
        final Dialog confirmDialog = new Dialog(this);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.dialog_ticket_confirm);
        confirmDialog.setCancelable(false);
        confirmDialog.show();

        ((TextView) confirmDialog.findViewById(R.id.tkt_c_provider)).setText(providerName);
        ((TextView) confirmDialog.findViewById(R.id.tkt_c_number)).setText(number);
        ((TextView) confirmDialog.findViewById(R.id.tkt_c_route)).setText(flyFrom + " → " + flyTo);
        ((TextView) confirmDialog.findViewById(R.id.tkt_c_dates)).setText(fromDate + " / " + outDate);
        ((TextView) confirmDialog.findViewById(R.id.tkt_c_note)).setText(note);

        Button submitButton = confirmDialog.findViewById(R.id.btn_pur);
        Button cancelButton = confirmDialog.findViewById(R.id.btn_cancel);

        final boolean needsMore = (field1Enabled == 1) || (field2Enabled == 1) || (field3Enabled == 1);
        if (needsMore) {
            submitButton.setText("Next");
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                if (needsMore) {
                    showPinDialog();
                } else {
                    submitTicketRequest();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
    }

    private void submitTicketRequest() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_SERVICE", String.valueOf(serviceId));
        params.put("KEY_PROVIDER", providerId);
        params.put("KEY_NUMBER", number);
        params.put("KEY_FLY_FROM", flyFrom);
        params.put("KEY_FLY_TO", flyTo);
        params.put("KEY_FROM_DATE", fromDate);
        params.put("KEY_OUT_DATE", outDate);
        params.put("KEY_NOTE", note);
        params.put("KEY_PIN", pin);
        params.put("KEY_NID", nid);
        params.put("KEY_SENDER", sender);
        try {
            encryptedData = AesCipher.toHex(new AesCipher().encrypt(params.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
        progressDialog.show();
        StringRequest ticketRequest = new StringRequest(Request.Method.POST, baseUrl + "/ticketReq",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonResponse = new JSONObject(new String(new AesCipher().decrypt(response)));
                            int success = jsonResponse.getInt("success");
                            if (success == 1) {
                                // Even on success, the message text comes from the "error" key.
                                Toast.makeText(getApplicationContext(), jsonResponse.getString("error"), Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(ac_N_Req_TKT_0.this, SecondActivity.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 0) {
                                Toast.makeText(getApplicationContext(), jsonResponse.getString("error"), Toast.LENGTH_LONG).show();
                            } else {
                                endSession(success);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }};

        RequestQueue ticketRequestQueue = Volley.newRequestQueue(this);
        ticketRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        ticketRequestQueue.add(ticketRequest);
    }

    /**
     * Code 3 shows the blocked message, 2 and any other code the time-out; both open FakeActivity
     * as a fresh task.
     */
    private void endSession(int success) {
        Toast.makeText(getApplicationContext(), success == 3 ? " Ops! Your IP was blocked! " : " Time Out. ", Toast.LENGTH_LONG).show();
        Intent serviceIntent = new Intent(ac_N_Req_TKT_0.this, FakeActivity.class);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(serviceIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ticket_request);

        dbHelper = new DatabaseHelper(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        hasInternet = networkChecker.isConnected();

        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = pref.getInt("KEY_id", 0);
        userName = pref.getString("KEY_userName", null);
        userLevel = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId", null);
        brand = pref.getString("KEY_brand", null);
        baseUrl = pref.getString("KEY_url", null);
        lockFlag = pref.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        providerId = intent.getStringExtra("KEY_providerId");
        providerName = intent.getStringExtra("KEY_providerName");

        final TabHost tabHost = findViewById(R.id.UT_TH_RequestTabHost);
        tabHost.setup();

        TabSpec transaction = tabHost.newTabSpec(serviceName);
        transaction.setContent(R.id.trans_layout);
        transaction.setIndicator(serviceName);
        tabHost.addTab(transaction);

        TabSpec report = tabHost.newTabSpec("Reports");
        report.setContent(R.id.report_layout);
        report.setIndicator("Reports");
        tabHost.addTab(report);

        toolbar = findViewById(R.id.nNotiLinearLayout);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView lockImage = toolbar.findViewById(R.id.bIKTLK);
        if (lockFlag == 1) {
            lockImage.setImageResource(R.drawable.lock);
        } else {
            lockImage.setImageResource(R.drawable.profile);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.backbtn);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ac_N_Req_TKT_0.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        numberLayout = findViewById(R.id.tkt_number_layout);
        fromLayout = findViewById(R.id.tkt_from_layout);
        toLayout = findViewById(R.id.tkt_to_layout);
        journeyLayout = findViewById(R.id.tkt_journey_layout);
        numberInput = findViewById(R.id.tkt_number);
        fromInput = findViewById(R.id.tkt_from);
        toInput = findViewById(R.id.tkt_to);
        journeyInput = findViewById(R.id.tkt_journey_date);
        returnInput = findViewById(R.id.tkt_return_date);
        noteInput = findViewById(R.id.tkt_note);
        requestButton = findViewById(R.id.btn_ticket_req);

        // Focus on a date field opens the picker; the field is highlighted while it has focus.
        View.OnFocusChangeListener dateFocus = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    view.setBackgroundResource(R.drawable.bg_calendar_select);
                    showDatePicker((EditText) view);
                }
                else view.setBackgroundResource(R.drawable.bg_calendar);
            }
        };
        journeyInput.setOnFocusChangeListener(dateFocus);
        returnInput.setOnFocusChangeListener(dateFocus);

        new ReportMenu(ac_N_Req_TKT_0.this, userKey);
        new ServiceListManager(ac_N_Req_TKT_0.this, userKey);

        // Columns 0-2: PIN, NID and sender required. With no row the flags stay 0.
        Cursor cursor = dbHelper.getServiceSettings(String.valueOf(serviceId));
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                field1Enabled = cursor.getInt(0);
                field2Enabled = cursor.getInt(1);
                field3Enabled = cursor.getInt(2);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
        }

        noteInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    requestButton.performClick();
                    return true;
                }
                return false;
            }
        });

        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasInternet) {
                    validateAndConfirm();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // When both intent values contain "no", the provider is fetched from the server.
        if (providerId.contains("no") && providerName.contains("no")) {
            if (hasInternet) {
                fetchProvider();
            } else {
                Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        } else {
            final TextView providerNameLabel = findViewById(R.id.istate_pk);
            providerNameLabel.setText("Provider Name: " + providerName);
        }
    }

    /**
     * Opens on today and writes the chosen date as yyyy-MM-dd into field.
     */
    private void showDatePicker(final EditText field) {
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(ac_N_Req_TKT_0.this, R.style.datepicker, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                field.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
    }

    /**
     * The service's provider from /billProviders: the last entry becomes the provider.
     */
    private void fetchProvider() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERID", String.valueOf(userId));
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_SERVICE", String.valueOf(serviceId));
        try {
            encryptedData = AesCipher.toHex(new AesCipher().encrypt(params.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        StringRequest providerRequest = new StringRequest(Request.Method.POST, baseUrl + "/billProviders",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonResponse = new JSONObject(new String(new AesCipher().decrypt(response)));
                            int success = jsonResponse.getInt("success");
                            if (success == 1) {
                                JSONArray jsonArray = jsonResponse.getJSONArray("billPay");
                                for (int jp = 0; jp < jsonArray.length(); jp++) {
                                    providerId = jsonArray.getJSONObject(jp).getString("comCode");
                                    providerName = jsonArray.getJSONObject(jp).getString("operator");
                                }
                                final TextView providerNameLabel = findViewById(R.id.istate_pk);
                                providerNameLabel.setText("Provider Name: " + providerName);
                            } else if (success == 0) {
                                // Code 0 shows " Time Out. " rather than a server message, and
                                // the user stays on the form.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                            } else {
                                endSession(success);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        RequestQueue providerRequestQueue = Volley.newRequestQueue(this);
        providerRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        providerRequestQueue.add(providerRequest);
    }

    /**
     * Whitespace-only input counts as empty. Passing clears the earlier error.
     */
    private boolean validateRequired(TextInputLayout layout, EditText input, String error) {
        if (input.getText().toString().trim().isEmpty()) {
            layout.setError(error);
            if (input.requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            return false;
        }
        layout.setErrorEnabled(false);
        return true;
    }
}
