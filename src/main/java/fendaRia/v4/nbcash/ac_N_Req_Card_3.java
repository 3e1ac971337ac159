/*
 * Shows the prepaid card amounts one operator offers, lets the user buy cards of a chosen type,
 * quantity and optional PIN, and then prints or shares a single bought card. onCreate reads the
 * session from preferences and the intent, then calls getAmount, which fills the parallel amount
 * arrays and the grid. A grid tap stores the chosen amount and opens showConfirmDialog, whose
 * confirm paths call buyCard. Both requests share encryptedData: each method writes it just before
 * queuing, and each request's getParams reads it back. ConnectPrinterTask connects a paired
 * Bluetooth printer in the background, and doPrint writes to the resulting mmStream.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import util.AmountAdapter;
import util.AmountItem;
import app.adapter.DatabaseHelper;
import app.adapter.NetworkChecker;
import helper.PrinterCommands;
import app.adapter.ReportMenu;

import util.StringUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ac_N_Req_Card_3 extends AppCompatActivity {

    /**
     * Read in onCreate, by ConnectPrinterTask for the printer_id and printer_name keys, and again
     * in the purchase popup.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private final String prefName = "MyPref";
    /**
     * Filled in onCreate from preferences (brand, deviceId, userName) and from intent extras
     * (userKey, serviceName, countryName).
     */
    private String brand="", userKey="", deviceId="", userName="", serviceName="", countryName="";
    /**
     * encryptedData holds the hex ciphertext of the most recent request and is overwritten by
     * getAmount and buyCard in turn. The "0" default for operatorId is replaced by the intent
     * extra in onCreate, which is null when the extra is absent.
     */
    private String operatorName="", baseUrl="", encryptedData="", operatorId="0",  cardOperator="", cardAmount="";
    /**
     * Set from the "card" object of a single-card purchase response, then handed to doPrint and
     * doShare.
     */
    private String cardSerial="", cardPin="", buyDate="", expireDate="", usageText="";
    /**
     * posId is printed on the receipt, serviceId keys the local settings and type lookups and is
     * sent as KEY_SERVICE, and lockState picks the toolbar lock icon.
     */
    private int posId, userLevel, serviceId, lockState;;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private DatabaseHelper dbHelper;
    /**
     * Set in onCreate and refreshed each time showConfirmDialog opens. The purchase is only sent
     * when it is true.
     */
    private Boolean online=false;
    /**
     * Read from column 0 of the service settings rows. The value 1 shows the PIN field and makes a
     * non-blank PIN required.
     */
    private int pinMode;
    private String pinCode;

    private TextView confirmTitleView, operatorLabel, amountLabel, usageLabel;
    private AlertDialog confirmDialog;
    private NetworkChecker connectionChecker;
    /**
     * Rebuilt with one radio button per stored service type each time the confirm dialog opens.
     */
    private RadioGroup typeGroup;
    /**
     * Holds the checked radio button id, which is the type id from the database and is sent as
     * KEY_TYPE.
     */
    private int selectedTypeId;
    private String selectedTypeName;


    /**
     * Parallel arrays filled by getAmount. Index i of each belongs to grid position i, so a tap
     * reads the id to send and the value to show from the same index.
     */
    private String[] amountIds;
    private String[] amountValues;
    private String selectedAmountId;
    private String selectedAmountValue, serviceDescription;
    private Spinner quantitySpinner;
    private String quantity;
    private TextInputLayout pinLayout;
    private EditText pinInput;
    /**
     * The ten quantity strings "1" to "10". The spinner position indexes into them, so position 0
     * gives "1" and position 9 gives "10".
     */
    private String[] quantityChoices;
    /**
     * Raw lists of the type ids and titles for the current dialog, cleared at the start of each
     * showConfirmDialog.
     */
    private final List optionIdList =new ArrayList();
    private final List optionLabelList =new ArrayList();
    private Integer[] optionIds;
    private String[] optionLabels;

    /**
     * Set on the background thread by ConnectPrinterTask. A null mmStream means no printer is
     * connected, and doPrint then only shows "Please Set Printer".
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothSocket mbtSocket;
    private BluetoothDevice mBluetoothDevice;
    private OutputStream mmStream;

    /**
     * Receipt header values read from preferences: serverBrand is printed and shared, address is
     * printed when not empty, and fullName is printed as the operator name.
     */
    private String serverBrand="";
    private String address="";
    private String fullName="";

    /**
     * Builds the two tabs, the toolbar and the three-column amount grid, loads the amounts when a
     * connection exists, and starts the printer connection. Fields used by later callbacks (prefs,
     * dbHelper, progressDialog, amountList) are all created here before any request can call back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nb_cr_card_3_layout);

        dbHelper = new DatabaseHelper(this);
        // Created before getAmount runs, because its response listener appends AmountItem entries
        // to this list.
        amountList = new ArrayList<>();

        prefsEditor = getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();

        prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // posId falls back to 0 when no id is stored, and that 0 is then printed as the POS ID.
        posId = prefs.getInt("KEY_id", 0); //0 is the default value.
        userName = prefs.getString("KEY_userName", null);
        userLevel = prefs.getInt("KEY_type", 0);
        deviceId = prefs.getString("KEY_deviceId", null);
        brand = prefs.getString("KEY_brand", null);
        baseUrl = prefs.getString("KEY_url", null);
        lockState = prefs.getInt("KEY_lock", 0);
        serverBrand = prefs.getString("KEY_server_brand", "");
        address = prefs.getString("KEY_address", "");
        fullName = prefs.getString("KEY_fullName", "");

        Intent intent = getIntent();
        // All purchase context comes from the launching intent. getStringExtra returns null for
        // any extra that is missing.
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        operatorId = intent.getStringExtra("KEY_opId");
        countryName = intent.getStringExtra("KEY_countryName");
        operatorName = intent.getStringExtra("KEY_opName");

        TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
        // TabHost.setup must run before addTab when the host is not inside a TabActivity.
        tabHost.setup();

        // Create mobile tab
        TabHost.TabSpec mobile = tabHost.newTabSpec(serviceName);
        mobile.setContent(R.id.mob_tab);
        mobile.setIndicator(serviceName);
        tabHost.addTab(mobile);

        // Create reports tab
        TabHost.TabSpec report = tabHost.newTabSpec("Reports");
        report.setContent(R.id.reports_tab);
        report.setIndicator("Reports");
        tabHost.addTab(report);

        toolbar = findViewById(R.id.toolbar_3);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView lockView = toolbar.findViewById(R.id.lock_btn);
        // A lockState of 1 shows the unlock image. Any other value, including the default 0, shows
        // the lock image.
        if (lockState==1){
            lockView.setImageResource(R.drawable.topup_unlock);
        }else {
            lockView.setImageResource(R.drawable.topup_lock);
        }//end if else

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_btn);

        // Back navigation restarts SecondActivity with NEW_TASK and CLEAR_TASK, which removes this
        // screen and the rest of the task rather than just finishing this one.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ac_N_Req_Card_3.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });//end toolbar onClick

        // One non-cancelable dialog is shared by getAmount and buyCard. Every response, error and
        // parse-failure path dismisses it.
        progressDialog = new ProgressDialog(ac_N_Req_Card_3.this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once here to decide whether to load amounts. showConfirmDialog
        // checks again later.
        online = connectionChecker.isConnected(); //Check Connection
        // Neither object is stored, so they act only through what their constructors set up with
        // this activity and user key.
        new ReportMenu(this, userKey);
        new ServiceListManager(ac_N_Req_Card_3.this, userKey);

        mLayoutManager = new GridLayoutManager(this, 3);
        mRecyclerView = this.findViewById(R.id.amount_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // When offline the grid never gets an adapter and stays empty, so no amount can be tapped.
        if (online){
            getAmount();
        }else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }//end if

        // Each grid item is added in the same loop pass as its array entries, so position p reads
        // amountIds[p] and amountValues[p] for the tapped amount. For example, tapping the third
        // tile takes index 2.
        mRecyclerView.addOnItemTouchListener(new RecyclerTapListener(ac_N_Req_Card_3.this, new RecyclerTapListener.OnItemClickListener(){
            @Override
            public void onItemClick(View view, int position) {
                selectedAmountId = amountIds[position];
                selectedAmountValue=amountValues[position];
                showConfirmDialog();
            }
        }));//end setOnItemTouchListener

        // Runs off the main thread because opening the RFCOMM socket blocks until the printer
        // answers or the attempt fails.
        new ConnectPrinterTask().execute();

    }//end onCreate



    /**
     * Called from ConnectPrinterTask's background thread. It opens the first bonded device whose
     * address and name both equal the stored printer values. Without the BLUETOOTH_CONNECT
     * permission, or on any exception, it returns with no device opened and mmStream stays as it
     * was.
     */
    private void setPairedPrinter(String printerAddress, String printerName){
        try {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }//end if
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // String.valueOf on a BluetoothDevice gives its hardware address, which is
                    // compared with the stored printer_id.
                    String id = String.valueOf(device);
                    String name = device.getName();
                    if (id.equals(printerAddress) && name.equals(printerName)){
                        mBluetoothDevice = device;
                        openBluetoothPrinter(mBluetoothDevice);
                        break;
                    }//end if
                }//end for
            }//end if

        }catch (Exception ex){

        }//end try catch

    }//end setPairedPrinter method

    /**
     * Reads the saved printer address and name and only tries to connect when both keys exist, the
     * device has a Bluetooth adapter and that adapter is enabled. The "ok" result carries no
     * information.
     */
    private final class ConnectPrinterTask extends AsyncTask<Void, Void, String>{

        @Override
        protected String doInBackground(Void... params) {
            boolean hasId = prefs.contains("printer_id");
            boolean hasName = prefs.contains("printer_name");
            if (hasId && hasName){
                String printerAddress = prefs.getString("printer_id", "");
                String printerName = prefs.getString("printer_name", "");
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter!=null){
                    if (mBluetoothAdapter.isEnabled()) {
                        setPairedPrinter(printerAddress, printerName);
                    }//end if
                }//end if
            }//end if
            return "ok";
        }//end method

        @Override
        protected void onPostExecute(String s) {

        }//end method
    }//end AsyncClass

    /**
     * Opens an RFCOMM socket to the device and keeps its output stream for doPrint. connect
     * blocks, which is why this runs inside ConnectPrinterTask. Any failure resets mmStream to
     * null, so doPrint reports that no printer is set.
     */
    private void openBluetoothPrinter(BluetoothDevice mBluetoothDevice) {
        try {
            //Standard uuid from string //
            UUID serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                System.out.println("openBluetoothPrinter======>>>>>  permission Denied.");
                return;
            }//End if
            mbtSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(serialPortUuid);
            mbtSocket.connect();
            mmStream = mbtSocket.getOutputStream();
        } catch (Exception ex) {
            System.out.println("openBluetoothPrinter======>>>>>  Exception "+ex);
            mmStream=null;
        }//end catch
    }


    /**
     * Sends one purchase. The seven values are packed into a map, the map's string form is
     * AES-encrypted and hex-encoded into encryptedData, and getParams posts it next to userKey and
     * deviceId. The decrypted JSON "success" code picks the outcome: 1 shows the card (quantity
     * "1") or returns home, 0 shows the server error, and 3 and every other value open
     * FakeActivity with a message.
     */
    private void buyCard(final String userName,
                         final String serviceId, final String opId, final String amount,
                         final String type, final String pin, final String quantity) {

        Map<String, String> paramsArray = new HashMap<>();
        paramsArray.put("KEY_USERNAME", userName);
        // userLevel comes from the KEY_type preference, not from the intent.
        paramsArray.put("KEY_USERLEVEL", String.valueOf(userLevel));
        paramsArray.put("KEY_SERVICE", serviceId);
        paramsArray.put("KEY_OPERATOR", opId);
        paramsArray.put("KEY_AMOUNT", amount);
        paramsArray.put("KEY_TYPE", type);
        paramsArray.put("KEY_PIN", pin);
        paramsArray.put("KEY_QTY", quantity);

        try {
            AesCipher aesCipher = new AesCipher();
            // The plaintext is HashMap.toString output such as {KEY_QTY=1, ...}, whose entry order
            // HashMap does not fix.
            byte[] ciphertext = aesCipher.encrypt(paramsArray.toString());
            encryptedData = AesCipher.toHex(ciphertext);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }//end catch

        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, baseUrl + "/buyCard", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed first so the spinner closes whichever branch runs below.
                progressDialog.dismiss();
                try {
                    AesCipher aesCipher = new AesCipher();
                    byte[] decryptedBytes = aesCipher.decrypt(response);
                    String plaintext = new String(decryptedBytes);
                    JSONObject jsonObject = new JSONObject(plaintext);

                    int successVal = jsonObject.getInt("success");
                    if (successVal==1){
                        // quantity is one of the spinner strings, so only "1" shows the card
                        // details. For example, buying "3" returns to SecondActivity with a toast
                        // and shows no card.
                        if (quantity.equals("1")){
                            // optJSONObject returns null when "card" is missing. The next
                            // getString then throws, and the catch below shows that exception as a
                            // toast.
                            JSONObject obj = jsonObject.optJSONObject("card");
                            cardOperator = obj.getString("operator");
                            cardAmount = obj.getString("amount");
                            cardSerial= obj.getString("serial");
                            cardPin = obj.getString("pin");
                            buyDate = obj.getString("buy_date");
                            expireDate = obj.getString("expire_date");
                            usageText = obj.getString("usage_desc");

                            Toast.makeText(getApplicationContext(), "Buy card successfully", Toast.LENGTH_SHORT).show();

                            // The popup cannot be cancelled, so it closes only through the home,
                            // print or share buttons.
                            final Dialog dialog = new Dialog(ac_N_Req_Card_3.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.card_success_popup);
                            dialog.setCancelable(false);
                            dialog.show();

                            TextView operatorView = (TextView) dialog.findViewById(R.id.operator);
                            TextView typeView = (TextView) dialog.findViewById(R.id.type);
                            TextView amountView = (TextView) dialog.findViewById(R.id.amount);
                            TextView serialView = (TextView) dialog.findViewById(R.id.serial);
                            TextView pinView = (TextView) dialog.findViewById(R.id.PIN);
                            TextView expireDateView = (TextView) dialog.findViewById(R.id.exdate);
                            TextView usageView = (TextView) dialog.findViewById(R.id.use);

                            operatorView.setText(cardOperator);
                            // The type label comes from the radio button chosen in the confirm
                            // dialog, not from the server response.
                            typeView.setText(selectedTypeName);
                            amountView.setText(cardAmount);
                            serialView.setText(cardSerial);
                            pinView.setText(cardPin);
                            expireDateView.setText(expireDate);
                            usageView.setText(usageText);

                            Button home   = (Button)dialog.findViewById(R.id.home);
                            Button print  = (Button)dialog.findViewById(R.id.print);
                            Button share  = (Button)dialog.findViewById(R.id.share);

                            SharedPreferences pref = getSharedPreferences(prefName, Context.MODE_PRIVATE);
                            String  name   = pref.getString("KEY_server_brand", "");
                            String  addr   = pref.getString("KEY_address", "");

                            home.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(ac_N_Req_Card_3.this, SecondActivity.class);
                                    intent.putExtra("KEY_userKey", userKey);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }//end onClick
                            });//end home

                            print.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // Prints the card fields stored above. Printing only happens
                                    // when ConnectPrinterTask has already opened mmStream.
                                    doPrint(cardOperator, cardAmount, cardSerial, cardPin, buyDate, expireDate, usageText);

                                }
                            });//end print

                            share.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    doShare(cardOperator, cardAmount, cardSerial, cardPin, buyDate, expireDate, usageText);
                                }
                            });//end share

                        }else {
                            // For more than one card no details are shown. The user goes straight
                            // back to SecondActivity with a cleared task.
                            Intent intent = new Intent(ac_N_Req_Card_3.this, SecondActivity.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            Toast.makeText(getApplicationContext(), "Buy card successfully", Toast.LENGTH_SHORT).show();
                        }//End if
                    }else if (successVal==0){
                        String error = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    }else if (successVal==2){
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_N_Req_Card_3.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if (successVal==3){
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_N_Req_Card_3.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_N_Req_Card_3.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }//end if  else


                } catch (Exception ex) {
                    // Reached when decryption, JSON parsing or a required key fails. The progress
                    // dialog is dismissed again before the message is shown.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                }//end catch
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),error.toString(),Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley calls this when it builds the form body, so the request carries the
            // encryptedData written at the top of this method.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        // A new request queue is created for each call.
        RequestQueue queue = Volley.newRequestQueue(this);
        // DefaultRetryPolicy(120000, 0, 1.0f) allows 120 s and no retry, so the purchase POST is
        // sent once and onErrorResponse runs after about two minutes without an answer.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));
        queue.add(request);

    }//end bykCard method

    /**
     * The serial is printed as "Refer ID". The printed order differs from the argument order.
     */
    private void doPrint(String operator, String amount, String serial, String pin, String buyDate, String expireDate, String usage) {
        // A null stream, left when no printer was found or the connection failed, skips all writes
        // and only shows the prompt.
        if (mmStream != null) {
            Toast.makeText(this, "Printing...", Toast.LENGTH_SHORT).show();
            Date date = new Date();
            // HH is the 24-hour hour and "a" still adds the AM/PM marker, so 14:05 prints as
            // "14:05 PM".
            SimpleDateFormat ft = new SimpleDateFormat("dd/MM/yyyy HH:mm a");
            try {

                mmStream.write("\n".getBytes());
                // Each receipt line is written as style command bytes from PrinterCommands, then
                // the text bytes in the platform default charset, then a newline.
                mmStream.write(PrinterCommands.headerStyle);
                mmStream.write(PrinterCommands.titleStyle);
                mmStream.write(serverBrand.getBytes());
                mmStream.write("\n".getBytes());
                // The address line is printed only when the stored address is not empty, so the
                // header is either one line or two.
                if (StringUtils.isNotEmpty(address)) {
                    mmStream.write(PrinterCommands.headerStyle);
                    mmStream.write(PrinterCommands.bodyStyle);
                    mmStream.write(address.getBytes());
                    mmStream.write("\n".getBytes());
                }
                mmStream.write(PrinterCommands.separatorStyle);
                mmStream.write(PrinterCommands.bodyStyle);
                mmStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                mmStream.write("\n".getBytes());
                // date & time
                mmStream.write(PrinterCommands.separatorStyle);
                mmStream.write(PrinterCommands.bodyStyle);
                mmStream.write(("Date & Time: " + ft.format(date)).getBytes());
                mmStream.write("\n".getBytes());
                // pos id
                mmStream.write(PrinterCommands.separatorStyle);
                mmStream.write(PrinterCommands.bodyStyle);
                mmStream.write(("POS ID: " + posId).getBytes());
                mmStream.write("\n".getBytes());
                // Operator name
                mmStream.write(PrinterCommands.separatorStyle);
                mmStream.write(PrinterCommands.bodyStyle);
                mmStream.write(("Operator Name: " + fullName).getBytes());
                mmStream.write("\n".getBytes());
                // separator
                mmStream.write(PrinterCommands.separatorStyle);
                mmStream.write(PrinterCommands.bodyStyle);
                mmStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                mmStream.write("\n".getBytes());

                // details header
                mmStream.write(PrinterCommands.separatorStyle);
                mmStream.write(PrinterCommands.bodyStyle);
                mmStream.write("Details".getBytes());
                mmStream.write("\n".getBytes());
                // separator
                mmStream.write(PrinterCommands.separatorStyle);
                mmStream.write(PrinterCommands.bodyStyle);
                mmStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                mmStream.write("\n".getBytes());
                // operator
                mmStream.write(PrinterCommands.separatorStyle);
                mmStream.write(PrinterCommands.bodyStyle);
                // The operator value is printed on its own line with no label, unlike the labelled
                // lines that follow.
                mmStream.write(operator.getBytes());
                mmStream.write("\n".getBytes());
                // pin
                mmStream.write(PrinterCommands.separatorStyle);
                mmStream.write(PrinterCommands.bodyStyle);
                mmStream.write(("PIN: " + pin).getBytes());
                mmStream.write("\n".getBytes());
                // Amount
                mmStream.write(PrinterCommands.separatorStyle);
                mmStream.write(PrinterCommands.bodyStyle);
                mmStream.write(("Amount: " + amount).getBytes());
                mmStream.write("\n".getBytes());
                // serial
                mmStream.write(PrinterCommands.separatorStyle);
                mmStream.write(PrinterCommands.bodyStyle);
                mmStream.write(("Refer ID: " + serial).getBytes());
                mmStream.write("\n".getBytes());
                // Expire Date
                mmStream.write(PrinterCommands.separatorStyle);
                mmStream.write(PrinterCommands.bodyStyle);
                mmStream.write(("Ex Date: " + expireDate).getBytes());
                mmStream.write("\n".getBytes());
                // Buy Date
                mmStream.write(PrinterCommands.separatorStyle);
                mmStream.write(PrinterCommands.bodyStyle);
                mmStream.write(("Buy Date: " + buyDate).getBytes());
                mmStream.write("\n".getBytes());
                // separator
                mmStream.write(PrinterCommands.separatorStyle);
                mmStream.write(PrinterCommands.bodyStyle);
                mmStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                mmStream.write("\n".getBytes());

                // Use
                mmStream.write(PrinterCommands.separatorStyle);
                mmStream.write(PrinterCommands.bodyStyle);
                mmStream.write(("Use: " + usage).getBytes());
                // The three newlines add blank lines after the last text line of the receipt.
                mmStream.write("\n\n\n".getBytes());


            } catch (Exception ex) {
                Toast.makeText(this, "Please Set Printer", Toast.LENGTH_SHORT).show();
            }//end catch

        } else {
            Toast.makeText(this, "Please Set Printer", Toast.LENGTH_SHORT).show();
        }//end if else


    }//end doPrint method

    /**
     * Builds a plain-text summary with the brand first and PIN second-to-serial order differing
     * from the receipt, then lets the user pick a target app through the system chooser. The POS
     * ID, address and operator name are not included.
     */
    private void doShare(String operator, String amount, String serial, String pin, String buyDate, String expireDate, String usage) {

        String message = "Brand: "+ serverBrand +"\n";
        message = message + "Operator: " + operator + "\n";
        message = message + "Amount: " + amount + "\n";
        message = message + "Refer ID: " + serial + "\n";
        message = message + "PIN: " + pin + "\n";
        message = message + "Ex Date: " + expireDate + "\n";
        message = message + "Buy Date: " + buyDate + "\n";
        message = message + "Use: " + usage;

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(share, "Share"));

    }//End doSharedMethod

    /**
     * Loads the amount options for operatorId. The request is encrypted into encryptedData like
     * buyCard's, and on success the id and amount of each entry go into the parallel arrays and
     * the grid list, and the usage text and path title are set. This method is only called from
     * onCreate.
     */
    private void getAmount() {
        Map<String, String> paramsArray = new HashMap<>();
        paramsArray.put("KEY_USERNAME", userName);
        paramsArray.put("KEY_OPERATOR", operatorId);

        try {
            AesCipher aesCipher = new AesCipher();
            byte[] ciphertext = aesCipher.encrypt(paramsArray.toString());
            encryptedData = AesCipher.toHex(ciphertext);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }//end catch

        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, baseUrl + "/getcardAmount", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    AesCipher aesCipher = new AesCipher();
                    byte[] decryptedBytes = aesCipher.decrypt(response);
                    String plaintext = new String(decryptedBytes);
                    JSONObject jsonObject = new JSONObject(plaintext);

                    int successVal = jsonObject.getInt("success");
                    if (successVal==1){

                        // Each entry of "amount" must have string-readable "id" and "amount" keys.
                        // A missing key throws and lands in the catch, before the adapter is set.
                        JSONArray amountArray = jsonObject.getJSONArray("amount");
                        serviceDescription = jsonObject.getString("desc");
                        // Both arrays are sized to the response, so the indexes line up with grid
                        // positions 0 to length - 1.
                        amountIds = new String[amountArray.length()];
                        amountValues = new String[amountArray.length()];

                        for (int i = 0; i < amountArray.length(); i++) {
                            JSONObject jsonObj = amountArray.getJSONObject(i);
                            amountIds[i] = jsonObj.getString("id");
                            amountValues[i] = jsonObj.getString("amount");
                            // The list only ever grows, so it matches the arrays because the
                            // amounts are loaded once per activity.
                            amountList.add(new AmountItem(amountValues[i]));
                        }//end amount for

                        mAdapter = new AmountAdapter(ac_N_Req_Card_3.this, amountList);
                        mRecyclerView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();

                        TextView serviceTitle = (TextView)findViewById(R.id.service_title);
                        TextView usages = (TextView)findViewById(R.id.usages);
                        // When "desc" is empty the usages view keeps its layout text.
                        if (StringUtils.isNotEmpty(serviceDescription)){
                            usages.setText("Usages : " + serviceDescription);
                        }//end if

                        // With a country the title reads "Country > Operator > Choose Amount:".
                        // Without one the country part is dropped.
                        if (StringUtils.isNotEmpty(countryName)){
                            serviceTitle.setText(countryName+" > "+operatorName+" > Choose Amount:");
                        }else {
                            serviceTitle.setText(operatorName+" > Choose Amount:");
                        }

                    }else if (successVal==0){
                        String error = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    }else if (successVal==2){
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_N_Req_Card_3.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if (successVal==3){
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_N_Req_Card_3.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_N_Req_Card_3.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }//end if  else

                } catch (Exception ex) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                }//end catch
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),error.toString(),Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        RequestQueue queue = Volley.newRequestQueue(this);
        // Unlike buyCard's single try, this lookup allows one retry. With a multiplier of 1.0,
        // Volley doubles the timeout for the retry, so the attempts wait 120 s and then 240 s.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        queue.add(request);

    }//end getAmount method

    /**
     * Declared here but set up in onCreate. amountList holds the AmountItem display values that
     * the adapter binds to the grid.
     */
    private ArrayList amountList;
    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private AmountAdapter mAdapter;


    /**
     * Revalidates the PIN after every edit, so the "Enter PIN" error appears when the field is
     * blanked and clears as soon as text is typed.
     */
    private class PinInputWatcher implements TextWatcher {

        private final View watchedView;

        private PinInputWatcher(View view) {
            watchedView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The id check confirms that the watched view is the PIN field before validating.
            if (watchedView.getId() == R.id.pinInput) {
                validatePinInput();
            }//End if
        }//end method
    }//end inner class


    /**
     * Rechecks connectivity, then loads pinMode and the service types from the local database and
     * builds the confirm dialog. The dialog has a radio group of types, a quantity spinner from 1
     * to 10, the chosen operator and amount, and a PIN field when pinMode is 1. A purchase can
     * start from the keyboard Done action on the PIN or from the Yes button. Both check the same
     * rules and then call buyCard.
     */
    private void showConfirmDialog() {

        connectionChecker = new NetworkChecker(getApplicationContext());
        online = connectionChecker.isConnected(); //Check Connection
        // Clearing stops types from earlier openings from being added again.
        optionIdList.clear();
        optionLabelList.clear();

        Cursor settingsCursor = dbHelper.getServiceSettings(String.valueOf(serviceId));
        if (settingsCursor.getCount()>0){
            // Every row overwrites pinMode, so the last row wins. With no rows, pinMode keeps its
            // earlier value, which starts at 0.
            while (settingsCursor.moveToNext()) {
                pinMode = settingsCursor.getInt(0);
            }//end while
        }//end if

        Cursor typeCursor = dbHelper.getServiceTypes(String.valueOf(serviceId));
        if (typeCursor.getCount()>0){
            while (typeCursor.moveToNext()) {
                // Column 0 is the type id and column 1 its title. Each row adds one entry at the
                // same index in both lists.
                int typeId = typeCursor.getInt(0);
                String typeTitle = typeCursor.getString(1);
                optionIdList.add(typeId);
                optionLabelList.add(typeTitle);
            }//end while
        }//end if

        if (online){
            // Inflate the layout
            LayoutInflater inflater = getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.type_group_dialog, null);

            // Building the Alert Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView); //Set Layout to AlertDialog.
            builder.setCancelable(false); //Set Dialog Cancelable

            typeGroup = (RadioGroup) dialogView.findViewById(R.id.type_group);

            // With no stored types the group stays empty, nothing can be checked, and both confirm
            // paths stop at "Please Select Type."
            if (optionIdList.size()>0){
                // Convert Array list to Array
                optionIds = (Integer[]) optionIdList.toArray(new Integer[optionIdList.size()]);
                optionLabels = (String[]) optionLabelList.toArray(new String[optionLabelList.size()]);

                for (int i = 0; i < optionIds.length; i++)
                {
                    RadioButton radioButton = new RadioButton(this);
                    // The button id is the database type id, so getCheckedRadioButtonId later
                    // returns the id to send.
                    radioButton.setId(optionIds[i]);
                    radioButton.setText(optionLabels[i]);
                    // The type with id 1 starts checked. For ids {1, 2}, id 1 is preselected. For
                    // ids {2, 3}, nothing is.
                    if (optionIds[i]==1){
                        radioButton.setChecked(true);
                    }else {
                        radioButton.setChecked(false);
                    }//end if else
                    // A single type is checked whatever its id and then disabled, so for ids {4}
                    // the user cannot change the choice.
                    if (optionIds.length==1){
                        radioButton.setChecked(true);
                        radioButton.setEnabled(false);
                    }//End if
                    RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rprms.setMargins(0,0,20,0);
                    typeGroup.addView(radioButton, rprms);
                }//end for
            }//end if

            quantitySpinner = (Spinner) dialogView.findViewById(R.id.quantity);
            pinInput  = (EditText)dialogView.findViewById(R.id.pinInput);
            confirmTitleView = (TextView)dialogView.findViewById(R.id.confirm_tittle);
            operatorLabel = (TextView)dialogView.findViewById(R.id.operator_label);
            amountLabel = (TextView)dialogView.findViewById(R.id.amount_label);
            usageLabel = (TextView)dialogView.findViewById(R.id.usages);

            confirmTitleView.setText("Buy Card Confirmation : ");
            operatorLabel.setText("Operator : " + operatorName);
            amountLabel.setText("Amount : " + selectedAmountValue);
            usageLabel.setText(serviceDescription);

            quantityChoices = new String[] { "1", "2", "3", "4", "5", "6", "7", "8","9","10" };
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, quantityChoices);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            quantitySpinner.setAdapter(adapter);

            pinLayout = (TextInputLayout) dialogView.findViewById(R.id.pin_layout);
            // The watcher is attached even when the PIN field is hidden. It only shows errors when
            // the field's text changes.
            pinInput.addTextChangedListener(new PinInputWatcher(pinInput));
            
            if (pinMode==1){
                // Only this branch sets the field visible. The Done-key listener below is also
                // installed only here.
                pinInput.setVisibility(View.VISIBLE);

                pinInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // The keyboard request is posted to the view's queue so it runs after the
                        // focus change has finished.
                        pinInput.post(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                });

                // Taking focus fires the listener above, which asks for the soft keyboard.
                pinInput.requestFocus();

                pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        // This path exists only when pinMode is 1, so it validates the PIN
                        // unconditionally, unlike the Yes button.
                        if (i == EditorInfo.IME_ACTION_DONE) { //Enter key
                            if (!validatePinInput()) {
                                return false;
                            }//end if
                            // No option starts checked when none has id 1 or none are stored.
                            if (typeGroup.getCheckedRadioButtonId() == -1) {
                                Toast.makeText(getApplicationContext(), "Please Select Type.", Toast.LENGTH_SHORT).show();
                                return false;
                            }//end if

                            pinCode = pinInput.getText().toString();
                            final int pos = quantitySpinner.getSelectedItemPosition(); //quantity
                            // The spinner position maps to the matching string, for example
                            // position 2 gives "3".
                            quantity = quantityChoices[pos];
                            // The radio button is still looked up through dialogView after the
                            // dialog is cancelled.
                            confirmDialog.cancel();

                            selectedTypeId = typeGroup.getCheckedRadioButtonId();
                            RadioButton radioBtn = (RadioButton) dialogView.findViewById(selectedTypeId);
                            selectedTypeName = radioBtn.getText().toString();

                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            // online is the value checked when the dialog opened, not the state at
                            // confirm time.
                            if (online){
                                buyCard(userName, String.valueOf(serviceId), operatorId, selectedAmountId, String.valueOf(selectedTypeId), pinCode, quantity);
                            }else {
                                Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                            }//end if else

                            return true;
                        }//end Enter key

                        // Other editor actions return false so the default handling still runs.
                        return false;
                    }
                });

            }//End if

            // Create the Alert dialog
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // "No" closes the dialog and hides the keyboard without sending anything.
                    confirmDialog.cancel();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }//end onClick
            });

            // A positive button must be declared here for getButton(BUTTON_POSITIVE) to return it
            // after show. Its listener is replaced below.
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // User clicked OK button
                }
            });

            // The dialog is created and shown before its button is fetched, because AlertDialog
            // creates its buttons when it is shown.
            confirmDialog = builder.create();
            confirmDialog.show();

            // Override the handler after show so a failed PIN check keeps the dialog open
            confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The PIN is only required in pinMode 1. Otherwise the hidden field is ignored
                    // here.
                    if (pinMode==1){
                        if (!validatePinInput()) {
                            return;
                        }//end if
                    }//End if
                    // No option starts checked when none has id 1 or none are stored.
                    if (typeGroup.getCheckedRadioButtonId() == -1) {
                        Toast.makeText(getApplicationContext(), "Please Select Type.", Toast.LENGTH_SHORT).show();
                        return;
                    }//end if

                    // The checked button id is the option id from the database (see setId above),
                    // and it is sent as KEY_TYPE. The check above makes sure a button is checked,
                    // because findViewById of an unchecked group's id returns no view.
                    selectedTypeId = typeGroup.getCheckedRadioButtonId();
                    RadioButton radioBtn = (RadioButton) dialogView.findViewById(selectedTypeId);
                    selectedTypeName = radioBtn.getText().toString();

                    final int pos = quantitySpinner.getSelectedItemPosition(); //quantity
                    quantity = quantityChoices[pos];

                    // The field's current text is sent as KEY_PIN even when the field was never
                    // shown.
                    pinCode = pinInput.getText().toString();
                    confirmDialog.cancel();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    if (online){
                        buyCard(userName, String.valueOf(serviceId), operatorId, selectedAmountId, String.valueOf(selectedTypeId), pinCode, quantity);
                    }else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                    }//end if else
                }
            });

        }else {
            // When offline, no dialog is built, so the tap only produces this message.
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }//end if else

    }//End showDialog method



    /**
     * Text that is empty after trimming fails, so "  " is rejected: the "Enter PIN" error is set
     * and focus returns to the field. Any other input clears the error and passes. The untrimmed
     * text is what gets sent.
     */
    private boolean validatePinInput() {

        if (pinInput.getText().toString().trim().isEmpty()) {
            pinLayout.setError("Enter PIN");
            focusAndShowKeyboard(pinInput);
            return false;
        }else {
            // Disabling the error also removes the space the error line took up under the field.
            pinLayout.setErrorEnabled(false);
        }//end if else

        return true;
    }//end validatePinInput method

    /**
     * The soft input mode is changed only when the view actually takes focus, and it is set on
     * this activity's window.
     */
    private void focusAndShowKeyboard(View view) {
        if (view.requestFocus()){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }//End if
    }//end focusAndShowKeyboard method

}//end main class
