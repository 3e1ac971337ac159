/*
 * Runs the login screen: it fills the username and password fields from saved preferences,
 * validates them, asks for a PIN in a dialog, then posts the credentials, PIN and coordinates to
 * the configured server's login endpoint. The payload is encrypted and hex-encoded, and the
 * device's Android ID is sent alongside it. On a success code the reply's user data goes into the
 * preferences file, and the local service, service-mode and rate tables are wiped and refilled
 * from it before the next screen opens with the returned user key. Location is fetched in the
 * background when the PIN dialog opens and kept in shared latitude and longitude strings, so
 * login() sends whatever has arrived by then, possibly empty. The network check runs once in
 * onCreate, so the connected flag reflects the state at launch.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.AppInitializer;
import app.adapter.DatabaseHelper;
import app.adapter.NetworkChecker;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import util.StringUtils;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ac_Main extends AppCompatActivity {

  private EditText usernameInput;
  private EditText passwordInput;
  private EditText pinInput;

  /**
   * Copied from the input fields at click time in onLoginClicked and showPinDialog; login() reads
   * these rather than the live fields, which it clears on any server reply.
   */
  private String username;
  private String password;
  private String userPin;
  private String deviceId;
  private String brand;
  /**
   * Base address read from the KEY_url preference in onCreate; login posts to this value followed
   * by "/login", so the preference must be set before Login is tapped.
   */
  private String serverUrl;
  private String loginName;
  private String savedPassword;

  private ProgressDialog progressDialog;
  private NetworkChecker connectionChecker;
  private TextView pinPrompt;
  /**
   * Hex text of the encrypted request body; login() fills it before queuing the request and
   * getParams reads it later, so if encryption throws, it keeps whatever value it held before.
   */
  private String encryptedData;
  private DatabaseHelper database;
  private CheckBox rememberPasswordBox;
  private Button loginButton;
  private AlertDialog pinDialog;
  private Toolbar toolbar;
  /**
   * Set once from NetworkChecker in onCreate; both PIN submit paths consult it before calling
   * login().
   */
  private Boolean connected = false;
  private TextInputLayout usernameLayout;
  private TextInputLayout passwordLayout;
  private TextInputLayout pinLayout;
  private FusedLocationProviderClient locationClient;
  /**
   * Empty until a location fix arrives; login puts them into the payload as they are, so the
   * server can receive empty coordinates.
   */
  private String latitude = "";
  private String longitude = "";

  /**
   * Tries the cached last location first and falls back to a single fresh update through
   * startLocationUpdates when none is cached. With location services off, it shows a prompt and
   * opens the system location settings instead. Without either location permission, nothing is
   * requested and the coordinates keep their current values.
   */
  private void requestLocation() {
    if (isLocationEnabled()) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener() {
          @Override
          public void onComplete(Task task) {
            try {
              // getResult throws when the task failed; the catch then leaves the coordinates
              // unchanged.
              Location location = (Location) task.getResult();
              if (location == null)
                startLocationUpdates();
              else {
                // Stored as decimal strings, for example 23.81 becomes "23.81", because login puts
                // them straight into a string map.
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());
              }
            } catch (Exception e) {
              return;
            }
          }
        });
      }
    } else {
      Toast.makeText(this, "Turn on location", Toast.LENGTH_LONG).show();
      startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
  }

  /**
   * Either the GPS or the network provider being on counts as enabled.
   */
  private boolean isLocationEnabled() {
    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }

  private void login() {
    // Built as a HashMap, so the text handed to the cipher is its toString form, {key=value,
    // key=value}, with entries in hash order rather than insertion order.
    Map < String, String > data = new HashMap<String, String>();
    data.put("KEY_USERNAME", username);
    data.put("KEY_PASSWORD", password);
    data.put("KEY_USERPIN", userPin);
    data.put("KEY_LATI", latitude);
    data.put("KEY_LOGI", longitude);

    try {
      String json = data.toString();
      AesCipher cipher = new AesCipher();
      byte[] encrypted = cipher.encrypt(json);
      // Hex turns the cipher bytes into plain text so they can travel as an ordinary form field.
      encryptedData = AesCipher.toHex(encrypted);
    } catch (Exception e) {
      Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
    }
    // Shown before the request is queued; every response and error path below dismisses it.
    progressDialog.show();

    Request<String> request = new StringRequest(Request.Method.POST, serverUrl + "/login", new Response.Listener < String > () {
      @SuppressWarnings("static-access")
      @Override
      public void onResponse(String response) {
        // Both fields are cleared on any reply, success or not; remembered values return only from
        // preferences the next time onCreate runs.
        progressDialog.dismiss();
        usernameInput.setText("");
        passwordInput.setText("");
        try {

          AesCipher cipher = new AesCipher();
          // A reply that fails to decrypt or parse as JSON ends in the catch below, which shows
          // the exception text.
          byte[] decyptBytes = cipher.decrypt(response);
          response = new String(decyptBytes);
          JSONObject MainObject = new JSONObject(response);
          // Success codes: 1 logs in, 0 shows the server's error text, and 2, 3 or any other value
          // show a message and move to FakeActivity in a cleared task.
          int succ = MainObject.getInt("success");
          if (succ == 1) {
            // The tables are cleared before any parsing, so an exception while reading the arrays
            // leaves them empty or partly refilled when the catch runs.
            database.clearServices();
            database.clearServiceModes();
            database.clearRates();
            database.clearUserData();

            // optJSONObject returns null when "login" is absent; the next getString then throws,
            // and the catch below handles it.
            JSONObject infoObject = MainObject.optJSONObject("login");
            String balance = infoObject.getString("balance");
            String uname = infoObject.getString("username");
            String fullname = infoObject.getString("fullname");
            String email = infoObject.getString("email");
            String mobile = infoObject.getString("mobile");
            String userKey = infoObject.getString("key");
            int id = infoObject.getInt("id");
            int type = infoObject.getInt("type");
            int parent = infoObject.getInt("user_parent");
            int lock = infoObject.getInt("lock");

            //                            storing data to preference file
            SharedPreferences sharedPref = getSharedPreferences("MyPref", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("KEY_fullName", fullname);
            editor.putString("KEY_mobile", mobile);
            editor.putString("KEY_email", email);
            editor.putString("KEY_balance", balance);
            editor.putString("KEY_deviceId", deviceId);
            editor.putInt("KEY_id", id);
            editor.putInt("KEY_type", type);
            editor.putInt("KEY_Parent", parent);
            editor.putInt("KEY_lock", lock);

            // All four dialog flags are reset to 1 on every successful login.
            editor.putInt("dialog_device", 1);
            editor.putInt("dialog_pass", 1);
            editor.putInt("dialog_pin", 1);
            editor.putInt("dialog_notice", 1);
            editor.putString("KEY_userName", uname);

            // When the box is unchecked, the stored password is removed so onCreate later fills an
            // empty password field; the checked branch relies on the commit below to write it.
            if (rememberPasswordBox.isChecked())
              editor.putString("KEY_password", password);
            else {
              editor.remove("KEY_password");
              editor.apply();
            }
            // commit writes synchronously, so SecondActivity, started below, sees the new values.
            editor.commit();

            //                            storing services, rates etc..

            JSONArray araySer = MainObject.getJSONArray("services");
            for (int i = 0; i < araySer.length(); i++) {
              JSONObject object = araySer.getJSONObject(i);
              String title = object.getString("title");
              String logo = object.getString("logo");
              String desc = object.getString("type");
              String enable = object.getString("enable");
              String require_pin = object.getString("require_pin");
              String req_id = object.getString("req_id");
              String req_idname = object.getString("req_idname");
              String country_id = object.getString("country_id");
              String cat_id = object.getString("cat_id");
              String a_set = object.getString("a_set");
              String opt_type = object.getString("opt_type");
              String num_len = object.getString("num_len");
              // A logo shorter than three characters is replaced by a name built from the title:
              // "Mobile Recharge" becomes "mobilerecharge.png".
              if (logo.length() < 3)
                logo = title.toLowerCase().replaceAll(" ", "") + ".png";
              database.insertService(title, logo, desc, enable, require_pin, req_id, req_idname, country_id, cat_id, a_set,opt_type,num_len);
            }
            // Each mode names its service through srv_id and is inserted in the order received.
            JSONArray sModes = MainObject.getJSONArray("service_modes");
            for (int i = 0; i < sModes.length(); i++) {
              JSONObject object = sModes.getJSONObject(i);
              String mode_id = object.getString("mode_id");
              String mode_name = object.getString("mode_name");
              String srv_id = object.getString("srv_id");

              database.insertServiceMode(mode_id, mode_name, srv_id);
            }

            // Every rate field is stored as the server's string, including numeric ones such as
            // rate, commision and charge.
            JSONArray araySet = MainObject.getJSONArray("rates");
            for (int i = 0; i < araySet.length(); i++) {
              JSONObject object = araySet.getJSONObject(i);
              String service_id = object.getString("service_id");
              String type2 = object.getString("type");
              String prefix = object.getString("prefix");
              String rate = object.getString("rate");
              String commision = object.getString("commision");
              String min_cmsn = object.getString("min_commision");
              String max_cmsn = object.getString("max_commision");
              String charge = object.getString("charge");
              String min_charge = object.getString("min_charge");
              String max_charge = object.getString("max_charge");
              String enable = object.getString("enable");
              String title = object.getString("title");
              String r_cnt = object.getString("r_cnt");
              String r_opt = object.getString("r_opt");
              String oname = object.getString("oname");
              String type_name = object.getString("type_name");

              database.insertRate(service_id, type2, prefix, rate, commision, min_cmsn, max_cmsn, charge, min_charge, max_charge, enable, title, r_cnt, r_opt, oname, type_name);
            }
            // userKey travels only in this intent extra and is never written to preferences.
            Intent intent = new Intent(ac_Main.this, SecondActivity.class);
            intent.putExtra("KEY_userKey", userKey);
            startActivity(intent);
            // finish drops the login screen from the back stack, so Back from SecondActivity does
            // not return here.
            finish();
          } else if (succ == 0) {
            String msz = MainObject.getString("error");
            // The password field switches to a visible transformation; its text was already
            // cleared above.
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            progressDialog.dismiss();
            Toast.makeText(ac_Main.this, msz, Toast.LENGTH_SHORT).show();
          } else if (succ == 2) {
            Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(ac_Main.this, FakeActivity.class);
            // NEW_TASK with CLEAR_TASK makes FakeActivity the only activity in a fresh task, which
            // ends this screen as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
          } else if (succ == 3) {
            Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(ac_Main.this, FakeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
          } else {
            Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(ac_Main.this, FakeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
          }
        } catch (Exception e) {
          progressDialog.dismiss();
          Toast.makeText(ac_Main.this, e.toString(), Toast.LENGTH_SHORT).show();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        progressDialog.dismiss();
        Toast.makeText(ac_Main.this, error.toString(), Toast.LENGTH_SHORT).show();
      }
    }) {
      @Override
      protected Map < String, String > getParams() {

        Map < String, String > params = new HashMap<String, String>();
        params.put("KEY_DEVICE", deviceId);
        params.put("KEY_DATA", encryptedData);
        return params;
      }
    };

    // A new queue is created for each attempt.
    RequestQueue queue = Volley.newRequestQueue(ac_Main.this);
    // The timeout is 120000 ms with one retry and a backoff multiplier of 1.0. The retry's timeout
    // grows by 100% to 240 s, so a silent server can keep the progress dialog up for about six
    // minutes.
    request.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0F));
    queue.add(request);
  }

  private void showPinDialog() {
    // Location is requested here, so the fix races with PIN entry.
    requestLocation();
    LayoutInflater layoutInflater = getLayoutInflater();
    View dialogView = layoutInflater.inflate(R.layout.pin_dialog, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(dialogView);
    // Not cancelable, so only No, Yes or the keyboard's Done action close it.
    builder.setCancelable(false);

    // Show the keyboard initially
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    pinPrompt = dialogView.findViewById(R.id.pinPrompt);
    // Shows "for " followed by the username captured in onLoginClicked.
    pinPrompt.setText("for " + username);

    pinInput = dialogView.findViewById(R.id.GET_PIN);
    pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
    pinLayout = dialogView.findViewById(R.id.pinLayout);
    // FieldWatcher runs validatePin on each edit, which clears the PIN error once text appears.
    pinInput.addTextChangedListener(new FieldWatcher(pinInput));

    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
    pinInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Posting defers the keyboard request until the view has finished handling the focus
        // change.
        pinInput.post(new Runnable() {
          @Override
          public void run() {
            InputMethodManager inputMethodManager =
              (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
          }
        });
      }
    });
    pinInput.requestFocus();
    pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the keyboard follows the same path as Yes; returning false lets default handling
        // continue.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          if (!validatePin()) {
            return false;
          }
          userPin = pinInput.getText().toString();
          pinDialog.cancel();
          getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
          if (connected) {
            login();
          } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
          }
        }
        return false;
      }
    });
    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, int which) {
        pinDialog.cancel();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      }
    });
    // Left empty on purpose: a listener set through the builder always dismisses the dialog. The
    // real handler is attached to the button after show(), so an empty PIN can keep the dialog
    // open.
    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, int which) {
      }
    });

    pinDialog = builder.create();
    pinDialog.show();
    // getButton returns the button only once the dialog is shown, so this call must stay after
    // pinDialog.show().
    pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!validatePin()) {
          return;
        }
        // The PIN is read before the dialog is cancelled; login sends it together with the
        // username and password captured earlier.
        userPin = pinInput.getText().toString();
        pinDialog.cancel();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (connected) {
          login();
        } else {
          Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  private void focusAndShowKeyboard(View view) {
    // The keyboard is forced visible only when the view actually took focus.
    if (view.requestFocus()) {
      getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
  }

  /**
   * Receives the single fix requested by startLocationUpdates and overwrites the shared coordinate
   * strings that login reads.
   */
  private final LocationCallback locationCallback = new LocationCallback() {
    @Override
    public void onLocationResult(LocationResult locationResult) {
      Location location = locationResult.getLastLocation();
      latitude = String.valueOf(location.getLatitude());
      longitude = String.valueOf(location.getLongitude());

    }
  };

  /**
   * Zero intervals with a single update ask for one high-accuracy fix as soon as possible,
   * delivered on the calling thread's looper.
   */
  private void startLocationUpdates() {
    LocationRequest locationRequest = new LocationRequest();
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    locationRequest.setInterval(0L);
    locationRequest.setFastestInterval(0L);
    locationRequest.setNumUpdates(1);
    // Replaces the client created in onCreate with a fresh one before requesting.
    locationClient = LocationServices.getFusedLocationProviderClient(this);
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }
  }

  //Login button click method
  private void onLoginClicked() {
    // The username is checked before the password, so the error and focus land on the first empty
    // field.
    if (!validateUsername()) {
      return;
    }
    if (!validatePassword()) {
      return;
    }
    username = usernameInput.getText().toString();
    password = passwordInput.getText().toString();
    // ANDROID_ID identifies the device to the server as KEY_DEVICE and is saved to preferences
    // after a successful login.
    deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    showPinDialog();
  }

  /**
   * Whitespace-only input counts as empty, but the untrimmed text is what gets sent.
   */
  private boolean validateUsername() {
    if (usernameInput.getText().toString().trim().isEmpty()) {
      usernameLayout.setError(getString(R.string.err_msg_username));
      focusAndShowKeyboard(usernameInput);
      return false;
    } else
      usernameLayout.setErrorEnabled(false);

    return true;
  }

  private boolean validatePassword() {
    if (passwordInput.getText().toString().trim().isEmpty()) {
      passwordLayout.setError(getString(R.string.err_msg_password));
      focusAndShowKeyboard(passwordInput);
      return false;
    } else
      passwordLayout.setErrorEnabled(false);
    return true;
  }

  /**
   * Same rule as the username check: whitespace-only counts as empty, and the PIN is then read
   * untrimmed.
   */
  private boolean validatePin() {
    if (pinInput.getText().toString().trim().isEmpty()) {
      pinLayout.setError("Enter you pin");
      focusAndShowKeyboard(pinInput);
      return false;
    } else
      pinLayout.setErrorEnabled(false);
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    database = new DatabaseHelper(this);
    locationClient = LocationServices.getFusedLocationProviderClient(this);

    //Tab Host Setup
    TabHost tabs = (TabHost) findViewById(R.id.tabhost);
    tabs.setup();
    TabHost.TabSpec spec = tabs.newTabSpec("Login");
    spec.setContent(R.id.tab1);
    spec.setIndicator("Login");
    tabs.addTab(spec);
    spec = tabs.newTabSpec("eCard");
    spec.setContent(R.id.tab2);
    spec.setIndicator("eCard");
    tabs.addTab(spec);
    spec = tabs.newTabSpec("Contact");
    spec.setContent(R.id.tab3);
    spec.setIndicator("Contact");
    tabs.addTab(spec);

    // KEY_brand and KEY_url are only read here; KEY_userName and KEY_password come from a previous
    // successful login.
    SharedPreferences sharedPref = getSharedPreferences("MyPref", MODE_PRIVATE);
    brand = sharedPref.getString("KEY_brand", null);
    serverUrl = sharedPref.getString("KEY_url", null);
    loginName = sharedPref.getString("KEY_userName", null);
    savedPassword = sharedPref.getString("KEY_password", null);
    // Nulls become empty strings, so the fields below start blank on a first run.
    if (loginName == null)
      loginName = "";
    if (savedPassword == null)
      savedPassword = "";
    toolbar = findViewById(R.id.my_toolbar);
    toolbar.setTitle(brand);
    setSupportActionBar(toolbar);
    usernameLayout = findViewById(R.id.usernameLayout);
    passwordLayout = findViewById(R.id.passwordLayout);
    usernameInput = findViewById(R.id.GET_USERNAME);
    passwordInput = findViewById(R.id.GET_PASSWORD);
    loginButton = findViewById(R.id.btnLogin);
    rememberPasswordBox = findViewById(R.id.rememberPassword);

    usernameInput.setText(loginName);
    passwordInput.setText(savedPassword);
    usernameInput.addTextChangedListener(new FieldWatcher(usernameInput));
    passwordInput.addTextChangedListener(new FieldWatcher(passwordInput));

    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage("Loading.....");
    progressDialog.setCancelable(false);
    // checking if network is availabel or not
    connectionChecker = new NetworkChecker(getApplicationContext());
    // Evaluated once; connectivity changes while this screen is open do not update the flag that
    // the PIN dialog checks.
    connected = connectionChecker.isConnected();

    // Done on the password keyboard acts like tapping Login, which starts validation and then the
    // PIN dialog.
    passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          passwordInput.clearFocus();
          loginButton.performClick();
          return true;
        }
        return false;
      }
    });

    //Set onClickListener()

    //           for login button
    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onLoginClicked();
      }

    });
    StringUtils.check("null");
    new ServicesController(this);
    new AppInitializer(this);
  }

  //    Registration
  public void registration(View v) {
    Intent intent = new Intent(this, RegisterActivity.class);
    startActivity(intent);
  }

  /**
   * Re-runs the validator that matches its view after each edit, so an error shown on an empty
   * field clears once text is typed and returns if the field is emptied.
   */
  private class FieldWatcher implements TextWatcher {
    private final View view;

    private FieldWatcher(View view) {
      this.view = view;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
      // A view whose ID matches none of the cases is ignored.
      switch (view.getId()) {
        case R.id.GET_PIN:
          validatePin();
          break;
        case R.id.GET_USERNAME:
          validateUsername();
          break;
        case R.id.GET_PASSWORD:
          validatePassword();
          break;
      }
    }
  }
}
