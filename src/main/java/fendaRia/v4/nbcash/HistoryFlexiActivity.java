/*
 * Shows a paged, filterable list of recharge history records fetched from a server, with a second
 * tab for reports. onCreate reads session values from shared preferences and one filter (number,
 * date range or service) from the launching intent. fetchHistory then posts an encrypted request
 * and adds the decrypted rows to the items list the adapter displays. Scrolling to the end raises
 * the row limit and fetches again, while a swipe resets the limit and replaces the list. Choosing
 * a filter from the floating menu does not refilter in place: it starts a fresh instance of this
 * activity with that filter in its extras and finishes the current one.
 */
package fendaRia.v4.nbcash;

import app.adapter.RechargeHistoryItem;
import app.adapter.OnLoadMoreListener;
import app.adapter.AesCipher;
import app.adapter.ReportMenu;
import app.adapter.RechargeHistoryAdapter;
import app.adapter.DatabaseHelper;
import app.adapter.NetworkChecker;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own swipe-refresh listener; onRefresh shares pageSize, refreshing and items with the
 * load-more path set up in onCreate, so both paths end in the same response handler in
 * fetchHistory.
 */
public class HistoryFlexiActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static, so one value is shared by every instance of this class; each onCreate overwrites it
     * from the KEY_userKey extra and passes it on to every activity started from here.
     */
    public static String userKey;
    /**
     * Parallel per-row arrays, reallocated on every successful response to that page's length;
     * index i of each describes the same row, and they are only read to build the
     * RechargeHistoryItem added for that row.
     */
    private String[] senders,usernames,ids,receivers,amounts,typeNames,costs,balances,transactionIds,lastUpdates,times,services;
    private String[] ips,requestTimes,contactNames,operatorNames,contactCodes,operatorCodes,categories;
    private int[] serviceIds,statuses;
    /**
     * Holds RechargeHistoryItem rows plus, while a page is loading, one trailing null used as the
     * loading row; the adapter was given this same list, so every change here needs a matching
     * notify call.
     */
    private ArrayList items;
    private RechargeHistoryAdapter adapter;
    private Toolbar toolbar;
    /**
     * selectedService is the service-code filter; it comes from the intent extra and is
     * overwritten again by the spinner in the service dialog.
     */
    private String brand,userName,url,deviceId,selectedService;
    /**
     * lockFlag 1 picks the lock icon for the toolbar logo, and any other value picks the home
     * icon.
     */
    private int userType,lockFlag;
    private Calendar calendar;
    private DatePickerDialog datePickerDialog;
    /**
     * Scratch date parts shared by both date pickers: yearText, month and dayOfMonth seed the
     * picker, while monthText and dayText hold the chosen date. month is zero-based and monthText
     * one-based.
     */
    private int yearText,month,monthText,dayOfMonth,dayText;
    private EditText fromDateField,toDateField;
    /**
     * The "0" defaults are replaced in onCreate by the intent extras. Those are empty strings when
     * a filter button cleared them and null when the extra is absent.
     */
    private String fromDate="0",toDate="0";
    /**
     * Each field holds the most recently created dialog of its kind; the button listeners cancel
     * the dialog through this field rather than through their dialog argument.
     */
    private AlertDialog serviceDialog,numberDialog,dateDialog;
    /**
     * Points to the field in the latest number dialog; validateNumber reads it, so it is unset
     * until that dialog has been opened once.
     */
    private EditText numberField;
    private String numberFilter="0";
    protected Handler handler;
    private ProgressDialog progressDialog;
    /**
     * Row limit sent as KEY_LIMIT. It is 20 on first load and after a refresh, goes up by 20 for
     * each load-more, and goes down by 20 when a load-more request fails.
     */
    private int pageSize=20;
    private NetworkChecker networkChecker;
    /**
     * hasInternet is read once in onCreate and never rechecked. refreshing marks a swipe refresh,
     * so the response clears items before adding rows and the progress dialog is skipped.
     */
    private Boolean hasInternet=false,refreshing=false;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabAll,fabService,fabNumber,fabDate;
    private Spinner serviceSpinner;
    private ArrayAdapter serviceAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    /**
     * Set to 1 in onCreate and raised by one per load-more. Values above 1 mark a response as a
     * next page, which removes the loading row, and values below 2 control the progress dialog.
     */
    private int pageIndex=0;
    /**
     * Parallel lists: the name at index i is shown in the spinner and the code at the same index
     * becomes the service filter. Index 0 holds the "0" sentinel.
     */
    private final List serviceCodeList = new ArrayList();
    private final List serviceNameList = new ArrayList();
    /**
     * Hex text of the encrypted payload. fetchHistory writes it, and it is read later, when Volley
     * asks the request for its form parameters.
     */
    private String requestData;
    private DatabaseHelper dbHelper;

    /**
     * Sets up the tabs, toolbar, service list, list view and filter menu, then defers the first
     * fetch. The filter dialogs only start new instances, so all filter state for this instance
     * comes from the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_flexi2);
        dbHelper = new DatabaseHelper(this);
        handler = new Handler();
        items = new ArrayList();
        // Starting at 1 makes the first fetch count as page one: the progress dialog shows, and no
        // loading row is removed from the still empty list.
        pageIndex=1;
        TabHost tabHost =findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec spec;
        spec = tabHost.newTabSpec("Recharge History");
        spec.setContent(R.id.RechargeContent);
        spec.setIndicator("Recharge History");
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("Reports");
        spec.setContent(R.id.FilterContent);
        spec.setIndicator("Reports");
        tabHost.addTab(spec);
        // Session values stored under MyPref; a missing key yields null for the strings and 0 for
        // the int keys.
        SharedPreferences pref = getSharedPreferences("MyPref",MODE_PRIVATE);
        brand = pref.getString("KEY_brand", null);
        userName = pref.getString("KEY_userName", null);
        userType=pref.getInt("KEY_type",0);
        deviceId = pref.getString("KEY_deviceId", null);
        url = pref.getString("KEY_url", null);
        lockFlag=pref.getInt("KEY_lock",0);
        Intent intent = getIntent();
        // getStringExtra returns null for a missing key, so an activity started without these
        // extras sends null filters in fetchHistory.
        userKey = intent.getStringExtra("KEY_userKey");
        numberFilter = intent.getStringExtra("KEY_number");
        fromDate = intent.getStringExtra("KEY_from");
        toDate = intent.getStringExtra("KEY_to");
        selectedService = intent.getStringExtra("KEY_service");
        toolbar=findViewById(R.id.toolbar);
        toolbar.setTitle( brand );
        setSupportActionBar(toolbar);
        ImageView img_logo=toolbar.findViewById(R.id.icon_logo);
        if(lockFlag==1)
        {
            img_logo.setImageResource(R.drawable.nav_lock);
        }
        else
        {
            img_logo.setImageResource(R.drawable.nav_home);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.nav_back);
        // The back arrow opens SecondActivity with NEW_TASK and CLEAR_TASK, which removes this
        // activity and the rest of the back stack instead of returning to the previous screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryFlexiActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so the loading dialog stays up until the response or error handler
        // dismisses it.
        progressDialog.setCancelable(false);
        networkChecker = new NetworkChecker(getApplicationContext());
        // Checked only here; the result gates the first fetch, every load-more and every refresh.
        hasInternet = networkChecker.isConnected();
        new ReportMenu(this,userKey);

        // Column 1 of each row is taken as the service code and column 0 as its display name.
        Cursor rowC = dbHelper.getServices("5","6");
        if (rowC.getCount() > 0){
            while (rowC.moveToNext()){
                String serviceCode = rowC.getString(1);
                String serviceName = rowC.getString(0);
                serviceCodeList.add(serviceCode);
                serviceNameList.add(serviceName);
            }
            // Inserted at index 0 after the loop, so spinner position 0 shows the prompt and maps
            // to code "0", which the Ok button rejects. Every real service shifts to position i+1
            // in both lists alike.
            serviceCodeList.add(0,"0");
            serviceNameList.add(0,"-Select Service-");
            serviceAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,serviceNameList);
            serviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        else {
            // With no rows, serviceAdapter stays unset and both lists stay empty, so the service
            // dialog gets no choices.
            Toast.makeText(getApplicationContext(), "Service Not Available.",Toast.LENGTH_SHORT).show();
        }
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the same items list and the RecyclerView, and it calls the load-more
        // listener registered below.
        adapter = new RechargeHistoryAdapter(this,items,recyclerView);
        recyclerView.setAdapter(adapter);
        swipeRefresh =findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        // Posting defers the first fetch to the view's message queue, so it runs after onCreate
        // returns instead of inside it.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if(hasInternet) {
                    fetchHistory();
                }
                else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        adapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Placeholder row shown as the loading indicator until the next page arrives
                items.add(null);
                adapter.notifyItemInserted(items.size()-1);
                // The 2000 ms delay keeps the loading row on screen before the next request
                // starts; the runnable runs on the main thread through handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each load-more raises KEY_LIMIT by 20, and the backend answers with the
                        // 20 rows that end at it. After two load-mores pageIndex is 3 and pageSize
                        // is 60.
                        pageIndex+=1;
                        pageSize=pageSize+20;
                        // Clears the swipe flag so this page is appended to the list rather than
                        // replacing it.
                        refreshing=false;
                        if (hasInternet) {
                            fetchHistory();
                        } else {
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }
        });
        fabMenu = findViewById(R.id.fab_menu);
        fabMenu.setClosedOnTouchOutside(true);
        // Must run after fabMenu is found, because the animation targets its menu icon view.
        initFabAnimation();
        fabAll = findViewById(R.id.fab_all);
        fabService = findViewById(R.id.fab_service);
        fabNumber = findViewById(R.id.fab_number);
        fabDate = findViewById(R.id.fab_date);
        // Shows all records by restarting this activity with every filter extra empty.
        fabAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryFlexiActivity.this, HistoryFlexiActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_number", "");
                intent.putExtra("KEY_from", "");
                intent.putExtra("KEY_to", "");
                intent.putExtra("KEY_service", "");
                startActivity(intent);
                finish();
            }
        });
        // Each click builds a new dialog around the shared serviceAdapter, and serviceDialog keeps
        // the latest one for its button handlers.
        fabService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View mView = getLayoutInflater().inflate(R.layout.dialog_service_spinner, null);
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(HistoryFlexiActivity.this);
                mBuilder.setView(mView);
                mBuilder.setCancelable(false);
                TextView dialogTag = mView.findViewById(R.id.dialog_tag);
                dialogTag.setText("Find By Service");
                serviceSpinner =  mView.findViewById(R.id.service_spinner);
                serviceSpinner.setAdapter(serviceAdapter);
                serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The code list is copied to an array on every selection. The position
                        // indexes it directly because both lists carry the sentinel at index 0.
                        String[] serviceCodes = (String[]) serviceCodeList.toArray(new String[serviceCodeList.size()]);
                        selectedService = serviceCodes[position];
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
                mBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        serviceDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });
                // Replaced after show() so the dialog stays open when nothing is selected
                mBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                serviceDialog = mBuilder.create();
                serviceDialog.show();
                // Installed after show(), because getButton returns the button only once the
                // dialog is showing.
                serviceDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position 0 gives "0", which fails the greater-than-zero test, so the
                        // dialog stays open with a toast. A code that is not an integer makes
                        // parseInt throw.
                        if (!TextUtils.isEmpty(selectedService) && Integer.parseInt(selectedService) > 0){
                            serviceDialog.cancel();
                            Intent intent = new Intent(HistoryFlexiActivity.this, HistoryFlexiActivity.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_number", "");
                            intent.putExtra("KEY_from", "");
                            intent.putExtra("KEY_to", "");
                            intent.putExtra("KEY_service", selectedService);
                            startActivity(intent);
                            finish();
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "Please Select Service.",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        // The number dialog relaunches with only KEY_number set, which clears the date and service
        // filters.
        fabNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View mView = getLayoutInflater().inflate(R.layout.dialog_number, null);
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(HistoryFlexiActivity.this);
                mBuilder.setView(mView);
                mBuilder.setCancelable(false);
                numberField =  mView.findViewById(R.id.number_field);
                // Validates after every edit, so the error appears as soon as fewer than three
                // digits remain.
                numberField.addTextChangedListener(new HistoryFlexiActivity.NumberTextWatcher(numberField));
                // Accepts digits only, with no sign and no decimal point.
                numberField.setKeyListener(DigitsKeyListener.getInstance(false,false));
                TextView dialogTag = mView.findViewById(R.id.dialog_tag);
                dialogTag.setText("Find By Number");
                numberField.setOnEditorActionListener( new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The keyboard's Done action follows the same path as the Ok button.
                        // Returning false on invalid input leaves the action unconsumed, and the
                        // dialog stays open.
                        if ( actionId == EditorInfo.IME_ACTION_DONE ) {
                            if (!validateNumber()) {
                                return false;
                            }
                            numberFilter = numberField.getText().toString();
                            numberDialog.cancel();
                            Intent intent = new Intent(HistoryFlexiActivity.this, HistoryFlexiActivity.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_number", numberFilter);
                            intent.putExtra("KEY_from", "");
                            intent.putExtra("KEY_to", "");
                            intent.putExtra("KEY_service", "");
                            startActivity(intent);
                            finish();
                            return true;
                        }
                        return false;
                    }
                });
                mBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        numberDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });

                // Left empty here; the listener set on the button after show() does the validation
                // and the relaunch.
                mBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                numberDialog = mBuilder.create();
                numberDialog.show();
                numberDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "123" passes and relaunches; "12" fails, shows the error, and keeps the
                        // dialog open.
                        if (!validateNumber()) {
                            return;
                        }
                        numberFilter = numberField.getText().toString();
                        numberDialog.cancel();
                        Intent intent = new Intent(HistoryFlexiActivity.this, HistoryFlexiActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.putExtra("KEY_number", numberFilter);
                        intent.putExtra("KEY_from", "");
                        intent.putExtra("KEY_to", "");
                        intent.putExtra("KEY_service", "");
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
        fabDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View mView = getLayoutInflater().inflate(R.layout.dialog_date, null);
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(HistoryFlexiActivity.this);
                mBuilder.setView(mView);
                mBuilder.setCancelable(false);
                TextView dialogTag = mView.findViewById(R.id.dialog_tag);
                dialogTag.setText("Find By Date");
                fromDateField =  mView.findViewById(R.id.from_date);
                toDateField = mView.findViewById(R.id.to_date);
                // Gaining focus highlights the field and opens the picker, and losing focus
                // restores the plain background. Tapping a field that already has focus causes no
                // focus change, so it does not reopen the picker.
                fromDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(final View view, boolean hasFocus) {
                        if (hasFocus) {
                            view.setBackgroundResource(R.drawable.bg_calendar_select);
                            showFromDatePicker();
                        }
                        else view.setBackgroundResource(R.drawable.bg_calendar);
                    }
                });
                toDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(final View view, boolean hasFocus) {
                        if (hasFocus) {
                            view.setBackgroundResource(R.drawable.bg_calendar_select);
                            showToDatePicker();
                        }
                        else view.setBackgroundResource(R.drawable.bg_calendar);
                    }
                });
                // SimpleDateFormat uses the default locale here. Its yyyy-MM-dd pattern matches
                // the text the pickers write.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // Only the fields show today; the filter changes when Ok is pressed.
                fromDateField.setText(dateFormat.format(new Date()));
                toDateField.setText(dateFormat.format(new Date()));
                mBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dateDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });
                mBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                dateDialog = mBuilder.create();
                dateDialog.show();
                dateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The field text is taken as it stands, so if no picker choice was made,
                        // both dates are today.
                        fromDate = fromDateField.getText().toString();
                        toDate = toDateField.getText().toString();
                        dateDialog.cancel();
                        Intent intent = new Intent(HistoryFlexiActivity.this, HistoryFlexiActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.putExtra("KEY_number", "");
                        intent.putExtra("KEY_from", fromDate);
                        intent.putExtra("KEY_to", toDate);
                        intent.putExtra("KEY_service", "");
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }


    /**
     * Sends one history request built from the current filters and pageSize. On the main thread it
     * then merges the response into items according to pageIndex and refreshing. Each call creates
     * and stops its own RequestQueue.
     */
    private void fetchHistory() {
        String plainText ;
        Map data = new HashMap();
        data.put("KEY_USERNAME",userName);
        data.put("KEY_USERLEVEL",String.valueOf(userType));
        data.put("KEY_LIMIT",String.valueOf(pageSize));
        data.put("KEY_SERVICE",selectedService);
        data.put("KEY_NUMBER",numberFilter);
        data.put("KEY_FROM",fromDate);
        data.put("KEY_TO",toDate);
        // KEY_CAT is fixed at 5 for every request from this screen.
        data.put("KEY_CAT","5");
        // The payload is the map's toString form, {key=value, ...}. HashMap fixes no key order,
        // and null filters appear as the text null.
        plainText = data.toString();
        // If encryption throws, only a toast is shown and the request is still sent, carrying
        // whatever requestData already held.
        try {
            AesCipher aesCipher = new AesCipher();
            byte[] cipherText = aesCipher.encrypt(plainText);
            requestData = AesCipher.toHex(cipherText);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
        }
        // The blocking dialog shows only for the first page and never during a swipe refresh;
        // load-more pages rely on the loading row instead.
        if (pageIndex<2 && refreshing==false) {
            progressDialog.show();
        }
        // POSTs to the stored base url plus /history; the body is the three form fields returned
        // by getParams.
        Request stringRequest = new StringRequest(Request.Method.POST, url + "/history",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // This dismiss also runs after a refresh, when the dialog was never shown.
                        if (pageIndex<2) {
                            progressDialog.dismiss();
                        }
                        try {
                            AesCipher aes = new AesCipher();
                            // The whole response is decrypted first. A reply that fails to decrypt
                            // or parse throws and ends in the catch below.
                            byte[] decipher = aes.decrypt(response);
                            String decrypt = new String(decipher);
                            JSONObject jsonObject = new JSONObject(decrypt);
                            // success 1 carries a data flag; 0 only drops any loading row. 2, 3
                            // and every other code show a toast and move to FakeActivity with a
                            // cleared task.
                            int success = jsonObject.getInt("success");
                            if(success == 1){
                                // data 1 means rows follow under history; data 0 only drops any
                                // loading row.
                                int isData = jsonObject.getInt("data");
                                if(isData == 1){
                                    JSONArray historyArray = jsonObject.getJSONArray("history");
                                    senders=new String[historyArray.length()];
                                    usernames=new String[historyArray.length()];
                                    ids=new String[historyArray.length()];
                                    receivers=new String[historyArray.length()];
                                    amounts=new String[historyArray.length()];
                                    typeNames=new String[historyArray.length()];
                                    costs=new String[historyArray.length()];
                                    balances=new String[historyArray.length()];
                                    transactionIds=new String[historyArray.length()];
                                    lastUpdates=new String[historyArray.length()];
                                    times=new String[historyArray.length()];
                                    serviceIds=new int[historyArray.length()];
                                    services=new String[historyArray.length()];
                                    statuses=new int[historyArray.length()];
                                    ips=new String[historyArray.length()];
                                    requestTimes=new String[historyArray.length()];
                                    contactNames=new String[historyArray.length()];
                                    operatorNames=new String[historyArray.length()];
                                    contactCodes=new String[historyArray.length()];
                                    operatorCodes=new String[historyArray.length()];
                                    categories=new String[historyArray.length()];
                                    // Removes the trailing loading row before the new rows are
                                    // appended. This runs before the refresh clear, so on a
                                    // refresh the clear below removes everything anyway.
                                    if(pageIndex>1) {
                                        items.remove(items.size()-1);
                                        adapter.notifyItemRemoved(items.size());
                                    }
                                    // A swipe refresh replaces the list with the first pageSize
                                    // rows instead of appending to it.
                                    if(refreshing==true) {
                                        items.clear();
                                    }
                                    // Every row must carry each key read here, because getString
                                    // or getInt throws on a missing key. That stops the loop, rows
                                    // already added stay in items, and control reaches the catch.
                                    for (int i = 0; i < historyArray.length(); i++) {
                                        JSONObject historyObject = historyArray.getJSONObject(i);
                                        senders[i]=historyObject.getString("sender");
                                        usernames[i]=historyObject.getString("username");
                                        ids[i]=historyObject.getString("id");
                                        receivers[i]=historyObject.getString("receiver");
                                        amounts[i]=historyObject.getString("amount");
                                        typeNames[i]=historyObject.getString("type_name");
                                        costs[i]=historyObject.getString("cost");
                                        balances[i]=historyObject.getString("bal");
                                        transactionIds[i]=historyObject.getString("transactionid");
                                        lastUpdates[i]=historyObject.getString("last_update");
                                        times[i]=historyObject.getString("time");
                                        serviceIds[i]=historyObject.getInt("service_id");
                                        services[i]=historyObject.getString("service");
                                        statuses[i]=historyObject.getInt("status");
                                        ips[i]=historyObject.getString("ip");
                                        requestTimes[i]=historyObject.getString("req_time");
                                        contactNames[i]=historyObject.getString("cname");
                                        operatorNames[i]=historyObject.getString("oname");
                                        contactCodes[i]=historyObject.getString("cCode");
                                        operatorCodes[i]=historyObject.getString("oCode");
                                        categories[i]=historyObject.getString("cat");
                                        // The argument order differs from the JSON key order; the
                                        // constructor's parameter list decides what each position
                                        // means.
                                        items.add(new RechargeHistoryItem(senders[i],usernames[i],receivers[i],amounts[i],costs[i],
                                                balances[i],transactionIds[i],times[i],services[i],typeNames[i],lastUpdates[i],ips[i],
                                                serviceIds[i],statuses[i],requestTimes[i],contactNames[i],operatorNames[i],
                                                contactCodes[i],operatorCodes[i],categories[i],ids[i]));
                                        if(pageIndex>1) {
                                            adapter.notifyItemInserted(items.size());
                                        }
                                    }
                                    // Rebinds the whole list after all rows are in; first pages
                                    // and refreshes get no per-row notify, so this call is what
                                    // shows them.
                                    adapter.notifyDataSetChanged();
                                    if (pageIndex>1) {
                                        // Lets the adapter call onLoadMore again for the next
                                        // page.
                                        adapter.resetLoading();
                                    }
                                }
                                else if(isData == 0){
                                    // The null check keeps an empty answer on a first page from
                                    // removing a real row.
                                    if (items.size()>0 && items.get(items.size()-1) == null) {
                                        items.remove(items.size()-1);
                                    }
                                    adapter.notifyItemRemoved(items.size());
                                }
                            }
                            else if(success == 0){
                                if (items.size()>0 && items.get(items.size()-1) == null) {
                                    items.remove(items.size()-1);
                                }
                                adapter.notifyItemRemoved(items.size());
                            }
                            else if(success == 2){
                                Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                                // NEW_TASK with CLEAR_TASK removes this activity and the rest of
                                // the back stack before FakeActivity opens.
                                Intent intent = new Intent(HistoryFlexiActivity.this,FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else if(success == 3){
                                Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ",Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(HistoryFlexiActivity.this,FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else {
                                Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(HistoryFlexiActivity.this,FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }
                        catch (Exception e)  {
                            // Failures in decryption, JSON parsing or a missing field end here:
                            // the first-page dialog closes and the exception text is shown.
                            if (pageIndex<2) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error){
                        if (pageIndex<2) {
                            progressDialog.dismiss();
                        }
                        // A failed load-more drops its placeholder and resets loading, so the next
                        // scroll asks for the same rows again.
                        if (items.size()>0 && items.get(items.size()-1) == null) {
                            items.remove(items.size()-1);
                            adapter.notifyItemRemoved(items.size());
                            adapter.resetLoading();
                            // Undoes the increment made by the load-more. For example, a request
                            // with limit 60 that fails leaves pageSize at 40, while pageIndex
                            // keeps its raised value.
                            pageSize=pageSize-20;
                        }
                        Toast.makeText(getApplicationContext(),error.toString(),Toast.LENGTH_SHORT).show();
                    }
                })
        {
            // Volley calls this when it builds the body, so it sends userKey, deviceId and
            // requestData as they stand at that time.
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("KEY_USERKEY",userKey);
                params.put("KEY_DEVICE",deviceId);
                params.put("KEY_DATA",requestData);
                return params;
            }
        };
        // A new queue for each call. The finished listener stops it once its single request
        // completes, so the queue's threads do not keep running.
        RequestQueue rQueue = Volley.newRequestQueue(HistoryFlexiActivity.this);
        rQueue.addRequestFinishedListener(request -> rQueue.stop());
        // The first try gets a 120000 ms timeout, with at most one retry. With a multiplier of
        // 1.0, Volley adds the current timeout to itself, so the retry waits 240000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000,1, 1.0f));
        rQueue.add(stringRequest);
    }

    /**
     * Resets the limit to 20 and marks the next response as a refresh; pageIndex keeps its current
     * value.
     */
    @Override
    public void onRefresh() {
        pageSize=20;
        refreshing=true;
        swipeRefresh.setRefreshing(true);
        if (hasInternet) {
            fetchHistory();
        }
        else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        // The request runs asynchronously, so the spinner is hidden right after the request is
        // queued, not when the rows arrive.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Re-runs validateNumber after each edit of the view it was built with; the switch on the view
     * id acts only for number_field.
     */
    private class NumberTextWatcher implements TextWatcher {
        private final View view;
        private NumberTextWatcher(View view) {
            this.view = view;
        }
        public void beforeTextChanged(CharSequence s, int start, int before, int count) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        public void afterTextChanged(Editable editable){
            switch (view.getId()){
                case R.id.number_field:
                    validateNumber();
                    break;
            }
        }
    }

    /**
     * Gives the floating menu icon a shrink-then-grow toggle, with the icon image swapped between
     * the two phases.
     */
    private void initFabAnimation() {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator scaleOutX =
                ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY =
                ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);
        ObjectAnimator scaleInX =
                ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY =
                ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);
        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);
        scaleInX.setDuration(150);
        scaleInY.setDuration(150);
        // At the start of the grow phase, the image is picked from the menu state: settings when
        // the menu is open, find-in-page when it is closed.
        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                boolean menuOpened = fabMenu.isOpened();
                fabMenu.getMenuIconView().setImageResource(menuOpened
                        ? R.drawable.nav_settings : R.drawable.nav_find_in_page);
            }
        });
        // Both axes shrink together to 20% in 50 ms. The grow phase starts after the shrink ends
        // and returns the icon to full size in 150 ms.
        set.play(scaleOutX).with(scaleOutY);
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        // The overshoot interpolator, with tension 2, applies to all four animators in the set.
        set.setInterpolator(new OvershootInterpolator(2));
        fabMenu.setIconToggleAnimatorSet(set);
    }


    /**
     * Switches the soft keyboard to always visible, but only when the view actually took focus.
     */
    private void focusAndShowKeyboard(View view) {
        if(view.requestFocus()) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }


    /**
     * Returns whether the number field holds a usable filter, and marks the field with an error
     * and refocuses it when it does not.
     */
    private boolean validateNumber() {
        String phoneNumber = numberField.getText().toString();
        // Needs three or more digits and nothing else: "0123" passes, while "12" and an empty
        // field fail.
        Pattern pattern = Pattern.compile("^[0-9]{3,}$");
        Matcher matcher = pattern.matcher(phoneNumber);
        if(!matcher.matches()) {
            numberField.setError("Minimum 3 digit");
            focusAndShowKeyboard(numberField);
            return false;
        } else {
            numberField.setError(null);
            return true;
        }
    }

    public void showFromDatePicker() {
        // Reads today's date on every call, so the picker always opens at today rather than at the
        // date already in the field.
        calendar = Calendar.getInstance();
        dayOfMonth = calendar.get(Calendar.DATE);
        month = calendar.get(Calendar.MONTH);
        yearText = calendar.get(Calendar.YEAR);
        datePickerDialog = new DatePickerDialog(HistoryFlexiActivity.this,
                R.style.datepicker,new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                yearText = year;
                // Picker months are zero-based, so a picked month of 2 becomes monthText 3.
                monthText = month + 1;
                dayText   = day;
                String monthDigit = String.valueOf(monthText);
                String dayDigit = String.valueOf(dayText);
                // Pads month and day to two digits: month 2 and day 5 in year Y give the text
                // Y-03-05, the same form the dialog prefills.
                if (monthDigit.length() < 2) {
                    monthDigit = "0" + monthDigit;
                }
                if (dayDigit.length() < 2) {
                    dayDigit = "0" + dayDigit;
                }
                fromDateField.setText(yearText + "-" + monthDigit + "-" + dayDigit);
            }
        }, yearText, month, dayOfMonth);
        datePickerDialog.show();
    }

    /**
     * Works like showFromDatePicker but writes toDateField. Both pickers share calendar and the
     * date fields, so opening one overwrites the values the other left there.
     */
    public void showToDatePicker() {
        calendar = Calendar.getInstance();
        dayOfMonth = calendar.get(Calendar.DATE);
        month = calendar.get(Calendar.MONTH);
        yearText = calendar.get(Calendar.YEAR);
        datePickerDialog = new DatePickerDialog(HistoryFlexiActivity.this,
                R.style.datepicker,new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                yearText = year;
                monthText = month + 1;
                dayText   = day;
                String monthDigit = String.valueOf(monthText);
                String dayDigit = String.valueOf(dayText);
                if (monthDigit.length() < 2) {
                    monthDigit = "0" + monthDigit;
                }
                if (dayDigit.length() < 2) {
                    dayDigit = "0" + dayDigit;
                }
                toDateField.setText(yearText + "-" + monthDigit + "-" + dayDigit);
            }
        }, yearText, month, dayOfMonth);
        datePickerDialog.show();
    }

}
