package fendaRia.v4.nbcash;

import app.adapter.NetworkChecker;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Collects email, mobile number and full name, adds the device location when available, and posts
 * them to /register.
 */
public class RegisterActivity extends AppCompatActivity  {

    private Toolbar toolbar;

    private ProgressDialog progressDialog;

    // Network connectivity initialization
    private NetworkChecker connectionHelper;

    // String Values
    private String brand, baseUrl;
    // Object initialization
    private ImageView flag;
    private TextView countryTxt, dialCodeTxt;

    // Edit Text object
    private EditText etNumber, etFName, etEmail;

    // Button Object
    private Button btnSubmit;

    private FusedLocationProviderClient fusedLocationClient;

    private Boolean isOnline = false;

    /**
     * The empty defaults mean a registration sent before any location fix carries empty latitude
     * and longitude.
     */
    private String fullName = "", email = "", mobile = "", countryCode = "", dialCode = "", latitude = "", longitude = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration);

        //Progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        //Network checker
        //Checking network connectivity
        connectionHelper = new NetworkChecker(getApplicationContext());
        isOnline = connectionHelper.isConnected();

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        //Reading saved preferences
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = pref.getString("KEY_brand", null);
        baseUrl = pref.getString("KEY_url", null);

        toolbar = findViewById(R.id.toolBar2);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        //Flag selection
        flag = findViewById(R.id.flagId);
        countryTxt = findViewById(R.id.countryText);
        dialCodeTxt = findViewById(R.id.currencyCode);

        etNumber = findViewById(R.id.mobileNumber);
        etFName = findViewById(R.id.type_fullName);
        etEmail = findViewById(R.id.type_email);
        btnSubmit =  findViewById(R.id.btnSubmit);

        // Country and dial codes come from static fields on FakeActivity and are not read from
        // preferences.
        countryCode = FakeActivity.countryCode;
        dialCode = FakeActivity.dialCode;

        // The flag file name is the lowercased country code, so "US" loads ".../us.png".
        Picasso.with(this).load("https://cdn.example/img/flags/"+countryCode.toLowerCase()+".png").into(flag);
        countryTxt.setText(countryCode);
        dialCodeTxt.setText(dialCode);

        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    view.setBackgroundResource(R.drawable.etbg);
                }else {
                    view.setBackgroundResource(R.drawable.etbg_b);
                }
            }
        });

        etNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    view.setBackgroundResource(R.drawable.etbg);
                }else {
                    view.setBackgroundResource(R.drawable.etbg_b);
                }
            }
        });

        etFName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    view.setBackgroundResource(R.drawable.etbg);
                }else {
                    view.setBackgroundResource(R.drawable.etbg_b);
                }
            }
        });
        // Submit registration
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hide Keyboard
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // call validate method
                if (!validateEmail()) {
                    return;
                } else if (!validateMobile()) {
                    return;
                } else if (!validateFullName()) {
                    return;
                } else {
                    // isOnline is the snapshot taken in onCreate and is not rechecked here.
                    if (isOnline) {
                        // Register user if validation is correct
                        sendRegistration();
                    } else {
                        Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        etFName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Hide Keyboard
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    btnSubmit.performClick();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void sendRegistration(){

        // Location results arrive through callbacks, so latitude and longitude may still hold
        // earlier values (empty on the first submit) when the request parameters are read.
        requestLocation();

        email = etEmail.getText().toString();
        mobile = etNumber.getText().toString();
        fullName = etFName.getText().toString();

        // Both the response handler and the error handler dismiss this dialog.
        progressDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST, baseUrl + "/register", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {

                    // Unlike the history response, the registration response is parsed as plain
                    // JSON with no decryption.
                    JSONObject jObj = new JSONObject(response);

                    int success = jObj.getInt("success");
                    // Check status code in json
                    if (success == 1 ) {
                        String errorMsg = jObj.getString("error");
                        Toast.makeText(getApplicationContext(),errorMsg,Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RegisterActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if(success == 0){
                        String errorMsg = jObj.getString("error");
                        Toast.makeText(getApplicationContext(),errorMsg,Toast.LENGTH_SHORT).show();

                    } else if (success == 2){
                        Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RegisterActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 3){
                        Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RegisterActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else{
                        Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RegisterActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    // JSON error
                    Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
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

                Map<String, String> params = new HashMap<>();

                // The dial code is prepended as stored, with no separator, to the digits the user
                // entered.
                params.put("KEY_MOBILE",dialCode+mobile);
                // The name is sent untrimmed, even though validation trims it.
                params.put("KEY_FULLNAME",fullName);
                params.put("KEY_EMAIL",email);
                params.put("KEY_LATI",latitude);
                params.put("KEY_LOGI",longitude);

                return params;
            }
        };

        // Adding request to request queue
        RequestQueue requestQueue = Volley.newRequestQueue(RegisterActivity.this);
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                1,
                1.0F));

        // request queue
        requestQueue.add(strReq);
    }

    // Validating email
    private boolean validateEmail() {
        // Everything after "@" is accepted without a dot check, so "a@b" passes.
        String emailPattern = "^[A-Za-z0-9+_.-]+@(.+)$";
        Pattern pattern = Pattern.compile(emailPattern);
        Matcher matcher = pattern.matcher(etEmail.getText().toString());
        if (!matcher.matches()) {
            etEmail.setError("Enter Valid Email");
            focusAndShowKeyboard(etEmail);
            return false;
        }else {
            etEmail.setError(null);
        }
        return true;
    }

    // Validating full name
    private boolean validateFullName() {
        // Trimming before the check rejects names made only of spaces.
        if (etFName.getText().toString().trim().isEmpty()) {
            etFName.setError("Enter Full Name");
            focusAndShowKeyboard(etFName);
            return false;
        }else {
            etFName.setError(null);
        }
        return true;
    }

    // Validating phone number
    private boolean validateMobile() {
        // Digits only, at least 9 and no upper bound. "123456789" passes, while "12345678" or
        // anything with "+" or spaces fails.
        String mobilePattern = "^[0-9]{9,}$";
        Pattern pattern = Pattern.compile(mobilePattern);
        Matcher matcher = pattern.matcher(etNumber.getText().toString());
        if (!matcher.matches()) {
            etNumber.setError("Enter Valid Mobile Number");
            focusAndShowKeyboard(etNumber);
            return false;
        }else {
            etNumber.setError(null);
        }
        return true;
    }

    private void focusAndShowKeyboard(View view) {
        // The keyboard is forced visible only when the field actually takes focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location location = locationResult.getLastLocation();
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());

        }
    };

    private void requestLocation() {
        // GPS or network location counts as enabled. When both are off, the settings screen opens
        // and registration continues without coordinates.
        if (isLocationEnabled()) {

            fusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    Location location = task.getResult();
                    // With no cached location, a fresh update is requested, and the callback fills
                    // in the coordinates later.
                    if (location == null) {
                        requestLocationUpdates();
                    } else {
                        latitude = String.valueOf(location.getLatitude());
                        longitude = String.valueOf(location.getLongitude());
                    }
                }
            });

        } else {
            Toast.makeText(this, "Turn on location", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void requestLocationUpdates() {
        // This is a high-accuracy request; the callback overwrites latitude and longitude each
        // time it delivers a result.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(0L);
        locationRequest.setFastestInterval(0L);
        locationRequest.setNumUpdates(1);
        // The client is recreated before requesting updates, replacing the one made in onCreate.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

}
