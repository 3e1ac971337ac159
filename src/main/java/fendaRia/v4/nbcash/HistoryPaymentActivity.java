/*
 * Shows a paged list of payment history rows fetched by POST from a server. The server's base URL,
 * the user name and the user level come from shared preferences, while the user key and the
 * payment type filter come from the launching intent. onCreate builds the tabs, toolbar, list and
 * floating menu, then posts the first loadHistory call. The adapter's load-more callback and the
 * swipe-refresh callback also call loadHistory, steering it through the shared fields offset,
 * pageNumber and isRefreshing. Each floating menu button restarts this activity with another
 * payment type and finishes the current one.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.HistoryAdapter;
import app.adapter.NetworkChecker;
import app.adapter.OnLoadMoreListener;
import app.PaymentHistoryItem;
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

public class HistoryPaymentActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{


    /**
     * KEY_USERNAME, KEY_USERLEVEL, KEY_OFFSET and KEY_P_TYPE are keys of the map that gets
     * encrypted; KEY_USERKEY, KEY_DEVICE and KEY_DATA are the plain form fields that Volley posts.
     */
    private static final String KEY_USERNAME = "KEY_USERNAME";
    private static final String KEY_USERLEVEL = "KEY_USERLEVEL";
    private static final String KEY_USERKEY = "KEY_USERKEY";
    private static final String KEY_DEVICE = "KEY_DEVICE";
    private static final String KEY_DATA = "KEY_DATA";
    private static final String KEY_OFFSET = "OFFSET";
    private static final String KEY_P_TYPE = "P_TYPE";

    /**
     * These arrays are reallocated to the page's length on each data == 1 reply and only stage
     * field values before each row is wrapped in a PaymentHistoryItem, so items alone holds the
     * accumulated list.
     */
    private String[] balToNames ;
    private String[] amounts ;
    private String[] actuals ;
    private String[] payTimes ;
    private String[] notes ;
    private String[] types ;

    private Toolbar toolbar;
    private String userName;
    private String userKey;
    private String deviceId;
    private int userLevel;
    /**
     * loadHistory sets this before building the request, and getParams reads it when Volley sends;
     * if encryption throws, the field keeps whatever value it held before.
     */
    private String encryptedData;

    private String url;
    private String brand;
    private int lockStatus;

    /**
     * Sent unchanged with every request: the first load sends 20, the first load-more 40, the next
     * 60; a refresh resets it to 20 and a failed load-more subtracts its 20 again.
     */
    private int offset = 20;
    private String paymentType;

    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    /**
     * Holds PaymentHistoryItem rows plus, while a further page is pending, one trailing null; it
     * is handed to the HistoryAdapter constructor, and each change here is followed by a notify
     * call on the adapter.
     */
    private ArrayList items;
    protected Handler handler;
    /**
     * Read once in onCreate; load-more and refresh test this stored value and do not check the
     * network again.
     */
    private Boolean hasInternet = false;

    /**
     * Values above 1 mark the current load as a load-more, which controls the progress dialog,
     * removal of the trailing null and the call to setLoaded.
     */
    private int pageNumber = 0;
    /**
     * onRefresh sets this to true and every load-more sets it to false; while it is true, a reply
     * clears items before adding rows and no progress dialog is shown.
     */
    private Boolean isRefreshing = false;
    private ProgressDialog progressDialog;

    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabType0;
    private FloatingActionButton fabType1;
    private FloatingActionButton fabType2;
    private FloatingActionButton fabType3;
    private NetworkChecker networkChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_history_report);

        items = new ArrayList<>();
        handler = new Handler();

        // Page 1 marks the initial load, the only case in which loadHistory shows the blocking
        // dialog.
        pageNumber = 1;

        TabHost tabHost = (TabHost) findViewById(R.id.module_tab);
        tabHost.setup();
        TabHost.TabSpec spec = tabHost.newTabSpec("Payment History");
        spec.setContent(R.id.mTab1);
        spec.setIndicator("Payment History");
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("Reports");
        spec.setContent(R.id.mTab2);
        spec.setIndicator("Reports");
        tabHost.addTab(spec);

        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = pref.getString("KEY_brand", null);
        userName = pref.getString("KEY_userName",null);
        userLevel = pref.getInt("KEY_type",0);
        deviceId = pref.getString("KEY_deviceId", null);
        url = pref.getString("KEY_url", null);
        lockStatus = pref.getInt("KEY_lock", 0);

        Intent intent = getIntent() ;
        userKey = intent.getStringExtra("KEY_userKey");
        paymentType = intent.getStringExtra("KEY_payment_type");

        toolbar = findViewById(R.id.toolbarSubItem);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView imageView = toolbar.findViewById(R.id.lockId);
        // Only the value 1 shows the transfer icon; any other value, including 0 when the
        // preference is missing, shows the lock icon.
        if(lockStatus == 1){ imageView.setImageResource(R.drawable.transfer_button); }
        else { imageView.setImageResource(R.drawable.lock_button); }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.free_arrow_left);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HistoryPaymentActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // Clearing the task makes SecondActivity the new root, so Back does not return
                // here; the user key is passed on because it exists only in the intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }

        });

        // Not cancelable, so the user waits for the first page; every reply path dismisses it when
        // pageNumber < 2.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        hasInternet = networkChecker.isConnected();

        // The ReportMenu instance is not kept; its constructor only receives this activity and the
        // user key.
        new ReportMenu(HistoryPaymentActivity.this, userKey);

        recyclerView = findViewById(R.id.usersList) ;
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(HistoryPaymentActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new HistoryAdapter(HistoryPaymentActivity.this, items, recyclerView);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = findViewById(R.id.swipeToRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Posting to the list's queue runs the first load after onCreate has returned, on the UI
        // thread.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if(hasInternet) loadHistory();
                else Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        });

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A null entry stands for the loading row until the next page arrives
                items.add(null);
                // The placeholder's index is size - 1 because it was just appended.
                adapter.notifyItemInserted(items.size() - 1);

                // After two seconds this advances paging: from the first page, pageNumber becomes
                // 2 and offset 40. Clearing isRefreshing makes the reply append rows instead of
                // replacing the list.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageNumber = pageNumber + 1;
                        offset = offset + 20;
                        isRefreshing = false;
                        if(hasInternet) loadHistory();
                        else Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();

                    }
                }, 2000);
            }
        });

        fabMenu = findViewById(R.id.fabMenu);
        fabMenu.setClosedOnTouchOutside(true);
        setupMenuIconAnimation();

        // fabType3 is bound to fabMenuItem1 and fabType1 to fabMenuItem3; each button sends the
        // digit in its own field name as the payment type.
        fabType0 = findViewById(R.id.fabMenuItem0);
        fabType3 = findViewById(R.id.fabMenuItem1);
        fabType2 = findViewById(R.id.fabMenuItem2);
        fabType1 = findViewById(R.id.fabMenuItem3);

        fabType0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The new instance starts with fresh offset, page and items; finish keeps only one
                // copy of this screen on the stack.
                Intent intent = new Intent(HistoryPaymentActivity.this, HistoryPaymentActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type","0");
                startActivity(intent);
                finish();
            }
        });

        fabType3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HistoryPaymentActivity.this, HistoryPaymentActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type","3");
                startActivity(intent);
                finish();
            }
        });

        fabType2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HistoryPaymentActivity.this, HistoryPaymentActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type","2");
                startActivity(intent);
                finish();
            }
        });

        fabType1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HistoryPaymentActivity.this, HistoryPaymentActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type","1");
                startActivity(intent);
                finish();
            }
        });
    }


    /**
     * The menu icon shrinks to 20% on both axes in 50 ms, then grows back in 150 ms with an
     * overshoot tension of 2. The image swaps when the grow step starts: the arrow while the menu
     * is open, payment_type while it is closed.
     */
    private void setupMenuIconAnimation() {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);
        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);
        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);
        scaleInX.setDuration(150);
        scaleInY.setDuration(150);
        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                fabMenu.getMenuIconView()
                        .setImageResource(fabMenu.isOpened() ? R.drawable.arrow_to_right : R.drawable.payment_type);
            }
        });
        set.play(scaleOutX).with(scaleOutY);
        // Chaining the grow step after scaleOutX starts it only once the shrink ends, so the image
        // swaps while the icon is smallest.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));
        fabMenu.setIconToggleAnimatorSet(set);
    }

    private void loadHistory(){

        // This map is not posted as form fields; its toString text is encrypted instead, and
        // HashMap gives no fixed order for its entries.
        Map<String, String> params = new HashMap<>();
        params.put(KEY_USERNAME, userName);
        params.put(KEY_USERLEVEL, String.valueOf(userLevel));
        params.put(KEY_OFFSET, String.valueOf(offset));
        // If the intent had no payment type, String.valueOf turns the null into the text "null".
        params.put(KEY_P_TYPE, String.valueOf(paymentType));

        try {
            AesCipher aesCipher = new AesCipher();
            // The ciphertext is hex-encoded and parked in the field that getParams reads later.
            encryptedData = AesCipher.toHex(aesCipher.encrypt(params.toString()));

        } catch (Exception ex){Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show(); }

        // The dialog appears only on the first page and not during a refresh.
        if(pageNumber < 2 && !isRefreshing) progressDialog.show();

        String sendURL = url+"/paymentHistory";
        StringRequest request = new StringRequest(Request.Method.POST, sendURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String encryptedResponse) {
                        if(pageNumber < 2) progressDialog.dismiss();
                        try {
                            AesCipher aesCipher = new AesCipher();
                            String jsonResponse = new String(aesCipher.decrypt(encryptedResponse));
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            // success 1 leads to the data check (1 means rows, 0 means none) and 0
                            // means no rows; 2, 3 and any other code show a message and open
                            // FakeActivity in a cleared task.
                            int success = jsonObject.getInt("success");

                            if(success == 1){

                                int data = jsonObject.getInt("data");

                                if(data == 1){

                                    JSONArray jsonArray = jsonObject.getJSONArray("history");
                                    balToNames = new String[jsonArray .length()];
                                    amounts = new String[jsonArray .length()];
                                    actuals = new String[jsonArray .length()];
                                    payTimes = new String[jsonArray .length()];
                                    notes = new String[jsonArray .length()];
                                    types = new String[jsonArray .length()];

                                    // For a load-more, the trailing null placeholder is removed
                                    // before the new rows are added.
                                    if(pageNumber > 1 ) {
                                        items.remove(items.size() - 1);
                                        adapter.notifyItemRemoved(items.size());
                                    }

                                    // A refresh replaces the list with this page's rows instead of
                                    // appending to it.
                                    if(isRefreshing) items.clear();

                                    // Example: a load-more reply with 3 rows after 20 existing
                                    // rows leaves items at 23, with the null gone.
                                    for(int i = 0; i < jsonArray .length(); i ++){
                                        jsonObject = jsonArray.getJSONObject(i);

                                        balToNames[i] = jsonObject.getString("bal_to_name");
                                        amounts[i] = jsonObject.getString("amount");
                                        actuals[i] = jsonObject.getString("actual");
                                        payTimes[i] = jsonObject.getString("paytime");
                                        notes[i] = jsonObject.getString("note");
                                        types[i] = jsonObject.getString("type");

                                        items.add(new PaymentHistoryItem(balToNames[i],amounts[i],actuals[i]
                                                ,payTimes[i],notes[i],types[i]));

                                        if(pageNumber > 1 ) {
                                            adapter.notifyItemInserted(items.size());
                                        }
                                    }

                                    // notifyDataSetChanged rebinds every row after the per-row
                                    // notifications; setLoaded runs only for load-more replies.
                                    adapter.notifyDataSetChanged();
                                    if(pageNumber > 1 ) adapter.setLoaded();

                                } else if(data == 0){

                                    // Reached when no more rows exist, or on success 0. It drops
                                    // the loading row a load-more left at the end; real rows and
                                    // an empty list are left alone.
                                    if(items.size() > 0 && items.get(items.size() - 1) == null) items.remove(items.size() - 1);
                                    adapter.notifyItemRemoved(items.size());

                                }

                            } else if(success == 0) {

                                // Handled the same way as data == 0: only a trailing null
                                // placeholder is removed.
                                if(items.size() > 0 && items.get(items.size() - 1) == null) items.remove(items.size() - 1);
                                adapter.notifyItemRemoved(items.size());

                            } else if(success == 2) {

                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                // FLAG_ACTIVITY_CLEAR_TASK together with NEW_TASK removes this
                                // activity along with the rest of its task, so FakeActivity
                                // becomes the only screen.
                                Intent intent = new Intent(HistoryPaymentActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else if(success == 3) {

                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(HistoryPaymentActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else {

                                // Any success code other than 0 to 3 is treated like code 2.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(HistoryPaymentActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            }

                        } catch (Exception ex){ if(pageNumber < 2) progressDialog.dismiss();
                            // Failed decryption, unparseable JSON and missing keys all land here,
                            // and the exception text is shown as a toast.
                            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show(); }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error during a load-more drops the loading row and releases paging,
                // so the next scroll asks for the same offset again.
                if(pageNumber < 2) progressDialog.dismiss();
                if(items.size() > 0 && items.get(items.size() - 1) == null) {
                    items.remove(items.size() - 1);
                    adapter.notifyItemRemoved(items.size());
                    adapter.setLoaded();
                    // Undoes the +20 from the load-more that failed, so the retry sends the same
                    // offset.
                    offset = offset - 20;
                }
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }){ @Override
        protected Map<String, String> getParams() {
            // Volley calls this when it builds the form-encoded body, so the value of
            // encryptedData at send time is what gets posted.
            Map<String, String> params = new HashMap<>();
            params.put(KEY_USERKEY, userKey);
            params.put(KEY_DEVICE, deviceId);
            params.put(KEY_DATA, encryptedData);
            return params;
        }
        };

        // A new queue is made per request, and the listener stops it once this request finishes,
        // whether it succeeds or fails.
        RequestQueue requestQueue = Volley.newRequestQueue(HistoryPaymentActivity.this);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        // The arguments are a 120-second timeout, one retry and a backoff multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1));
        requestQueue.add(request);

    }

    @Override
    public void onRefresh() {

        // A refresh asks again from offset 20, and isRefreshing makes the reply clear items before
        // adding rows.
        offset = 20;
        isRefreshing = true;
        swipeRefreshLayout.setRefreshing(true);
        if(hasInternet) loadHistory();
        else Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        // This runs right after the request is queued, not after the reply, because loadHistory
        // returns without waiting.
        swipeRefreshLayout.setRefreshing(false);

    }
}
