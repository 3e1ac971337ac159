/*
 * Shows a paged list of payment records for one account, identified by rsId and rsName from the
 * launching Intent, on a two-tab screen with a floating menu. The list comes from the server
 * endpoint "/rsPayHistory". onCreate reads saved preferences and Intent extras, wires the list,
 * swipe-to-refresh and load-more callbacks, then starts the first loadHistory once the list is
 * laid out. loadHistory encrypts the query, posts it with Volley, and its listener decrypts the
 * reply and appends, replaces or trims rows in the shared historyItems list. The fields offset,
 * pageNumber and isRefreshing are shared by the refresh, load-more and response paths and decide
 * whether the progress dialog shows and whether rows are appended or replaced.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.HistoryAdapter;
import app.PaymentHistoryItem;
import app.adapter.NetworkChecker;
import app.adapter.OnLoadMoreListener;
import app.adapter.ReportMenu;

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
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ac_H_RSR_Pay extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Parallel per-row arrays, reallocated to the length of each successful response and filled
     * index by index, so they only ever hold the most recent page.
     */
    private String[] amounts;
    private String[] actualAmounts;
    private String[] payTimes;
    private String[] notes;
    private String[] paymentTypes;
    private RecyclerView historyList;

    private HistoryAdapter historyAdapter;
    /**
     * Raw list backing the adapter: PaymentHistoryItem rows plus, while a next page is loading,
     * one trailing null used as a footer. The adapter reads this same list, so every change here
     * must be followed by a notify call.
     */
    private ArrayList historyItems;
    protected Handler uiHandler;
    private SwipeRefreshLayout refreshLayout;
    private Toolbar toolbar;

    private FloatingActionMenu actionMenu;
    private FloatingActionButton fabTypeZero, fabTypeThree, fabTypeTwo, fabTypeOne;

    /**
     * encryptedData is written by loadHistory before the request is built and read by getParams
     * when Volley sends it; if encryption throws, the earlier value (or null) goes out instead.
     */
    private String brand, rsId, rsName, deviceId, serverUrl, userKey, paymentType, encryptedData;
    private int userType;
    private int lockState;
    private NetworkChecker networkHelper;

    private final String[] tabNames = {
            "History",
            "SMS",
            "Prepaid",
            "BillPay",
            "Report"
    };

    private ProgressDialog progressDialog;
    private String userName = "";
    /**
     * offset is sent as OFFSET and grows by 20 per scroll page, so requests go out with 20, then
     * 40, then 60. onCreate sets pageNumber to 1, and values above 1 mark a scroll page.
     */
    private int offset = 20, pageNumber = 0;
    /**
     * isRefreshing set by a swipe makes the next successful response clear the list before adding
     * rows; load-more sets it back to false so its rows are appended.
     */
    private Boolean isOnline = false, isRefreshing = false;

    /**
     * Builds the menu toggle animation: the icon shrinks to 20% in 50 ms, then grows back over 150
     * ms with an overshoot. The image swap happens at the start of the grow phase, while the icon
     * is still small.
     */
    private void initFabAnimation() {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(actionMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(actionMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(actionMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(actionMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                actionMenu.getMenuIconView().setImageResource(actionMenu.isOpened() ? R.drawable.ic_share_black_24dp : R.drawable.ic_remove_white_24dp);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        // after(scaleOutX) holds the grow phase until the shrink phase has finished.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        actionMenu.setIconToggleAnimatorSet(set);
    }

    /**
     * Reads stored settings and Intent extras, builds tabs, toolbar, list, refresh and floating
     * menu, then schedules the first page load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_reporting);
        historyItems = new ArrayList();
        uiHandler = new Handler();
        // Page 1 marks the first load, so loadHistory shows the blocking dialog and the response
        // does not look for a footer row.
        pageNumber = 1;

        TabHost host = (TabHost) findViewById(R.id.tabHost2);
        host.setup();

        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("Payment History");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Payment History");
        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);

        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = prefs.getString("KEY_brand", null);
        userName = prefs.getString("KEY_userName", null);
        userType = prefs.getInt("KEY_type", 0);
        deviceId = prefs.getString("KEY_deviceId", null);
        serverUrl = prefs.getString("KEY_url", null);
        lockState = prefs.getInt("KEY_lock", 0);
        // rsId, rsName and paymentType decide which records are requested; the floating buttons
        // pass the first two back unchanged when they restart this screen.
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        rsId = intent.getStringExtra("KEY_rsId");
        rsName = intent.getStringExtra("KEY_rsName");
        paymentType = intent.getStringExtra("KEY_payment_type");

        toolbar = (Toolbar) findViewById(R.id.tool_bar_reporting);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView lockIcon = (ImageView) toolbar.findViewById(R.id.toolbar_icon_lock);
        if (lockState == 1) {
            lockIcon.setImageResource(R.drawable.ic_lock_white_24dp);
        } else {
            lockIcon.setImageResource(R.drawable.ic_lock_open_white_24dp);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This method will trigger on navigation icon click
                Intent intent;
                intent = new Intent(ac_H_RSR_Pay.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // Clearing the task makes SecondActivity the only activity left, so Back cannot
                // return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkHelper = new NetworkChecker(getApplicationContext());
        // Connectivity is read only here; the refresh and load-more paths reuse this value and
        // never check again.
        isOnline = networkHelper.isConnected();

        new ReportMenu(this, userKey);

        //Recyclerview for history
        historyList = (RecyclerView) findViewById(R.id.historyList2);
        historyList.setHasFixedSize(true);
        LinearLayoutManager layoutM = new LinearLayoutManager(ac_H_RSR_Pay.this, LinearLayoutManager.VERTICAL, false);
        historyList.setLayoutManager(layoutM);

        historyAdapter = new HistoryAdapter(ac_H_RSR_Pay.this, historyItems, historyList);
        historyList.setAdapter(historyAdapter);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container2);
        refreshLayout.setOnRefreshListener(this);

        // Posting to the list defers the first load until the view is attached, so the dialog and
        // adapter updates run on a ready layout.
        historyList.post(new Runnable() {
            @Override
            public void run() {
                if (isOnline) {
                    loadHistory();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });


        historyAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A null entry is appended as the loading footer; parseResponse or onErrorResponse
                // removes it when the page request ends.
                historyItems.add(null);
                historyAdapter.notifyItemInserted(historyItems.size() - 1);

                // The next page is fetched 2000 ms later. Example: after the first page,
                // pageNumber becomes 2 and offset 40, and the response appends after the footer is
                // removed.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageNumber++;
                        offset = offset + 20;
                        isRefreshing = false;
                        if (isOnline) {
                            loadHistory();
                        } else {
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }
        });

        //Pop-up button
        actionMenu = findViewById(R.id.actionMenu_Reports2);
        actionMenu.setClosedOnTouchOutside(true);

        initFabAnimation();
        fabTypeZero = findViewById(R.id.actionMenuType0_reporting);
        fabTypeThree = findViewById(R.id.actionMenuType3_reporting);
        fabTypeTwo = findViewById(R.id.actionMenuType2_reporting);
        fabTypeOne = findViewById(R.id.actionMenuType1_reporting);

        fabTypeZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Each floating button restarts this activity with one payment type ("0" here,
                // then "3", "2", "1" below) and finishes the current one; the new instance starts
                // again at page 1 with offset 20.
                intent = new Intent(ac_H_RSR_Pay.this, ac_H_RSR_Pay.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_rsId", rsId);
                intent.putExtra("KEY_rsName", rsName);
                intent.putExtra("KEY_payment_type", "0");
                startActivity(intent);
                finish();
            }
        });

        fabTypeThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(ac_H_RSR_Pay.this, ac_H_RSR_Pay.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_rsId", rsId);
                intent.putExtra("KEY_rsName", rsName);
                intent.putExtra("KEY_payment_type", "3");
                startActivity(intent);
                finish();
            }
        });

        fabTypeTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(ac_H_RSR_Pay.this, ac_H_RSR_Pay.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_rsId", rsId);
                intent.putExtra("KEY_rsName", rsName);
                intent.putExtra("KEY_payment_type", "2");
                startActivity(intent);
                finish();
            }
        });

        fabTypeOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(ac_H_RSR_Pay.this, ac_H_RSR_Pay.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_rsId", rsId);
                intent.putExtra("KEY_rsName", rsName);
                intent.putExtra("KEY_payment_type", "1");
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Resets offset to 20 and flags a refresh, leaving pageNumber as it is. The request is
     * asynchronous, so the final setRefreshing(false) stops the spinner before the reply arrives.
     */
    @Override
    public void onRefresh() {
        offset = 20;
        isRefreshing = true;
        refreshLayout.setRefreshing(true);
        if (isOnline) {
            loadHistory();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

        refreshLayout.setRefreshing(false);
    }

    /**
     * Sends one page request. The query fields are packed into a map, encrypted and hex-encoded
     * into encryptedData, and posted alongside the user key and device id; parseResponse updates
     * the list.
     */
    private void loadHistory() {
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", userType + "");
        params.put("RSID", rsId);
        params.put("RSUSERNAME", rsName);
        params.put("OFFSET", offset + "");
        // Concatenating with "" turns a missing payment type into the text "null" rather than
        // failing.
        params.put("P_TYPE", paymentType + "");

        try {
            AesCipher aesCipher = new AesCipher();
            // The map's toString form, {KEY=value, ...}, is what gets encrypted; HashMap does not
            // fix the order of the entries.
            byte[] encryptedBytes = aesCipher.encrypt(params.toString());
            encryptedData = AesCipher.toHex(encryptedBytes);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The blocking dialog is shown only for the first page and not for a swipe refresh, since
        // those have their own spinner or footer.
        if (pageNumber < 2 && !isRefreshing) {//Not if Scrolling
            progressDialog.show();
        }

        StringRequest strReq = new StringRequest(Request.Method.POST, serverUrl + "/rsPayHistory", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseResponse(response);
            }

            // Decrypts the reply into JSON and branches on the int "success": 1 with data 1
            // carries a "history" array, 1 with data 0 or a 0 means no rows, and 2, 3 and any
            // other value leave this screen.
            public void parseResponse(String result) {
                // Dismissed for every first-page reply; on a page-1 refresh the dialog was never
                // shown, and dismissing it then does nothing.
                if (pageNumber < 2) {
                    progressDialog.dismiss();
                }
                try {
                    AesCipher aesCipher = new AesCipher();
                    byte[] decryptedBytes = aesCipher.decrypt(result);

                    JSONObject json = new JSONObject(new String(decryptedBytes));
                    int success = json.getInt("success");
                    if (success == 1) {
                        int data = json.getInt("data");

                        if (data == 1) {
                            JSONArray jsonArray = json.getJSONArray("history");

                            amounts = new String[jsonArray.length()];
                            actualAmounts = new String[jsonArray.length()];
                            payTimes = new String[jsonArray.length()];
                            notes = new String[jsonArray.length()];
                            paymentTypes = new String[jsonArray.length()];

                            // On scroll pages the last entry is the null footer from onLoadMore,
                            // so it is removed before new rows are appended.
                            if (pageNumber > 1) {
                                historyItems.remove(historyItems.size() - 1);
                                historyAdapter.notifyItemRemoved(historyItems.size());
                            }
                            // A refresh replaces the whole list with this page instead of
                            // appending to it.
                            if (isRefreshing) {
                                historyItems.clear();
                            }

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json_obj = jsonArray.getJSONObject(i);

                                amounts[i] = json_obj.getString("amount");
                                actualAmounts[i] = json_obj.getString("actual");
                                payTimes[i] = json_obj.getString("paytime");
                                notes[i] = json_obj.getString("note");
                                paymentTypes[i] = json_obj.getString("type");

                                // Each row is labelled with rsName from the Intent, not with any
                                // name from the reply.
                                historyItems.add(new PaymentHistoryItem(rsName, amounts[i], actualAmounts[i], payTimes[i], notes[i], paymentTypes[i]));

                                if (pageNumber > 1) {

                                    historyAdapter.notifyItemInserted(historyItems.size());
                                }

                            }
                            // Redraws all rows after the loop, whether or not the per-item
                            // notifications above were sent.
                            historyAdapter.notifyDataSetChanged();
                            if (pageNumber > 1) {
                                //Update once data is loaded properly
                                historyAdapter.setLoaded();    //New loaded data
                            }
                        } else if (data == 0) {
                            // data 0 means no rows for this request. A trailing footer is
                            // removed; real rows and an empty list are left alone.
                            if (historyItems.size() > 0 && historyItems.get(historyItems.size() - 1) == null) {
                                historyItems.remove(historyItems.size() - 1);
                            }
                            historyAdapter.notifyItemRemoved(historyItems.size());
                        }
                    } else if (success == 0) {
                        //remove loading from last postion
                        if (historyItems.size() > 0 && historyItems.get(historyItems.size() - 1) == null) {
                            historyItems.remove(historyItems.size() - 1);
                        }
                        historyAdapter.notifyItemRemoved(historyItems.size());
                    } else if (success == 2) {
                        // Code 2 shows a time-out message and opens FakeActivity in a cleared
                        // task, ending this screen's task.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_H_RSR_Pay.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 3) {
                        // Code 3 reports a blocked IP and opens the same cleared-task
                        // FakeActivity.
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_H_RSR_Pay.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        // Any other success code is treated like a time-out.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_H_RSR_Pay.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // Decryption failures and missing JSON keys land here; the dialog is dismissed
                    // for first pages but a pending footer row stays in the list.
                    if (pageNumber < 2) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pageNumber < 2) {
                    progressDialog.dismiss();
                }
                // A failed scroll page drops its footer and releases paging, so the next scroll
                // asks for the same offset again.
                if (historyItems.size() > 0 && historyItems.get(historyItems.size() - 1) == null) {
                    historyItems.remove(historyItems.size() - 1);
                    historyAdapter.notifyItemRemoved(historyItems.size());
                    historyAdapter.setLoaded();
                    // Example: a page sent with offset 60 fails, offset drops back to 40, and the
                    // next onLoadMore adds 20, asking for 60 again. pageNumber is not rolled back.
                    offset = offset - 20;
                }
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        // Each call builds its own queue, and the finished listener stops it once this request
        // completes, so queues do not pile up between pages.
        RequestQueue queue = Volley.newRequestQueue(ac_H_RSR_Pay.this);
        queue.addRequestFinishedListener(request -> queue.stop());
        // Volley's DefaultRetryPolicy with a 120000 ms timeout, one retry and multiplier 1.0 gives
        // the retry a 240000 ms timeout, so a page can wait up to six minutes in total.
        strReq.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        queue.add(strReq);
    }
}
