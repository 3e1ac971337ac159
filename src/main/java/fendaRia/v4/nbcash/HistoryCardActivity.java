/*
 * A screen that shows the user's card purchase history next to a reports tab, loaded from the
 * server in pages of 20 rows. loadHistory posts an AES-encrypted, hex-encoded parameter string,
 * decrypts the reply and turns each JSON row into a CardHistoryItem in the list that backs the
 * adapter. Scrolling to the end adds a null placeholder row and, after two seconds, asks for 20
 * more rows. A swipe refresh asks for the first 20 rows again and clears the list before refilling
 * it. The fields page, limit and reload carry the paging state between these calls and the
 * response handlers.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.DatabaseHelper;
import app.adapter.CardHistoryAdapter;
import app.adapter.CardHistoryItem;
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

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryCardActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener  {

  private String brand, userName, deviceId, url, encryptedData;
  /**
   * Read from the launching intent and passed on to the dashboard, to ReportMenu and with every
   * history request as KEY_USERKEY.
   */
  public  static String userKey;
  private int userLevel, lock;
  /**
   * Sent as KEY_LIMIT; it starts at 20, grows by 20 on each load-more, returns to 20 on refresh
   * and drops by 20 when a load-more fails.
   */
  private int limit = 20;
  private Toolbar toolbar;
  private ProgressDialog progressDialog;
  private NetworkChecker networkChecker;
  /**
   * Checked once in onCreate; later loads reuse this value and do not check the network again.
   */
  private Boolean connected = false;
  private RecyclerView recyclerView;
  private SwipeRefreshLayout swipeRefresh;
  private CardHistoryAdapter historyAdapter;
  private DatabaseHelper dbHelper;
  /**
   * Backs the adapter; while a load-more is pending, its last entry is a null placeholder row.
   */
  private ArrayList historyItems;
  /**
   * Parallel arrays, rebuilt with the response's length on every successful page; index i in each
   * one describes the same row.
   */
  private String[] senders, senderNames, operatorNames, typeNames;
  private String[] amounts, myCosts, balances, dateUpdates;
  private String[] times, ips, services, serials, pins, expireDates, usageDescs;
  private int[] serviceIds;
  protected Handler handler;
  /**
   * Set to 1 in onCreate and raised by each load-more; values below 2 mean the first load, which
   * uses the progress dialog.
   */
  private int page = 0;
  /**
   * Set only by a swipe refresh, so that the next successful response clears the list before
   * adding rows.
   */
  private Boolean reload = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_history_card4);
    dbHelper = new DatabaseHelper(this);
    handler = new Handler();
    historyItems = new ArrayList<>();
    // Paging starts at 1, so the first load counts as page < 2 and shows the blocking progress
    // dialog.
    page = 1;

    TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
    tabHost.setup();

    TabHost.TabSpec spec = tabHost.newTabSpec("BuyCard History");
    spec.setContent(R.id.root3);
    spec.setIndicator("BuyCard History");
    tabHost.addTab(spec);

    TabHost.TabSpec spec2 = tabHost.newTabSpec("Reports");
    spec2.setContent(R.id.root4);
    spec2.setIndicator("Reports");
    tabHost.addTab(spec2);

    // A missing key leaves the string fields null and the int fields 0, so a lock value other than
    // 1 shows the unlocked icon.
    SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
    brand = pref.getString("KEY_brand", null);
    userName = pref.getString("KEY_userName", null);
    userLevel = pref.getInt("KEY_type", 0);
    deviceId = pref.getString("KEY_deviceId", null);
    url = pref.getString("KEY_url", null);
    lock = pref.getInt("KEY_lock", 0);

    Intent intent = getIntent();
    userKey = intent.getStringExtra("KEY_userKey");

    toolbar = (Toolbar) findViewById(R.id.mtoolbar);
    toolbar.setTitle(brand);
    setSupportActionBar(toolbar);

    ImageView mLock = (ImageView) toolbar.findViewById(R.id.lock);
    if (lock == 1) {
      mLock.setImageResource(R.drawable.ic_lock);
    }else{
      mLock.setImageResource(R.drawable.ic_unlock);
    }

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
    // The menu button goes back to the dashboard with the user key and clears the task, so this
    // screen is not left on the back stack.
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i_dashboard = new Intent(HistoryCardActivity.this, SecondActivity.class);
        i_dashboard.putExtra("KEY_userKey", userKey);
        i_dashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i_dashboard);
      }
    });

    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage("Loading.....");
    progressDialog.setCancelable(false);

    networkChecker = new NetworkChecker(getApplicationContext());
    connected = networkChecker.isConnected();

    // Built only for its effect on this activity; no reference to it is kept.
    new ReportMenu(this, userKey);

    recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    recyclerView.setHasFixedSize(true);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(linearLayoutManager);

    historyAdapter = new CardHistoryAdapter(this, historyItems, recyclerView);
    recyclerView.setAdapter(historyAdapter);

    swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
    swipeRefresh.setOnRefreshListener(this);

    // Posted to the view's queue, so the first load runs after onCreate has finished setting up
    // the adapter and refresh listener.
    recyclerView.post(new Runnable() {
      @Override
      public void run() {
        if (connected) {
          loadHistory();
        } else {
          Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
      }
    });

    historyAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
      @Override
      public void onLoadMore() {
        // The null entry is the placeholder row; the response handler removes it before it appends
        // the new rows.
        historyItems.add(null);
        historyAdapter.notifyItemInserted(historyItems.size() - 1);
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // For example, after two load-mores page is 3 and the request asks for 60 rows; reload
            // is reset here so the list is not cleared.
            page = page + 1;
            limit = limit + 20;
            reload = false;
            if (connected) {
              loadHistory();
            } else {
              Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            }
          }
        }, 2000);
      }
    });
  }

  /**
   * Builds the request from the current limit, so each call asks the server for that many rows of
   * category 2. The response handler then updates historyItems according to page and reload.
   */
  private void loadHistory(){

    final Map<String, String> params = new HashMap<>();
    params.put("KEY_USERNAME", userName);
    params.put("KEY_USERLEVEL", String.valueOf(userLevel));
    params.put("KEY_LIMIT", String.valueOf(limit));
    params.put("KEY_CAT", "2");
    // The map's toString form is encrypted and hex-encoded. If encryption fails, only a toast
    // appears; the request is still sent with whatever encryptedData held before.
    try {
      AesCipher aes = new AesCipher();
      byte[] enc = aes.encrypt(params.toString());
      encryptedData = AesCipher.toHex(enc);
    }catch (Exception e ){
      Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
    }

    // Later pages and refreshes rely on the placeholder row or the swipe indicator instead of the
    // dialog.
    if (page < 2 && !reload) {
      progressDialog.show();
    }

    StringRequest request = new StringRequest(Request.Method.POST, url + "/history", new Response.Listener<String>(){
      @Override
      public void onResponse(String encryptedResult){
        if (page < 2) {
          progressDialog.dismiss();
        }
        try {
          AesCipher aes = new AesCipher();
          // The body is decrypted before parsing; a decryption or JSON error lands in the catch
          // below, which shows the exception text.
          byte[] decryptedResult = aes.decrypt(encryptedResult);
          String strResult = new String(decryptedResult);
          JSONObject jsonResult = new JSONObject(strResult);
          int resCode = jsonResult.getInt("success");
          // success == 1 with data == 1 carries rows, and data == 0 means there are no more rows.
          // success 0 is treated like no rows, and 2, 3 or any other code sends the user to
          // FakeActivity with a message.
          if (resCode == 1) {
            int flag = jsonResult.getInt("data");
            if (flag == 1) {
              JSONArray jsonArr = jsonResult.getJSONArray("history");
              senders = new String[jsonArr.length()];
              senderNames = new String[jsonArr.length()];
              operatorNames = new String[jsonArr.length()];
              typeNames = new String[jsonArr.length()];
              amounts = new String[jsonArr.length()];
              myCosts = new String[jsonArr.length()];
              balances = new String[jsonArr.length()];
              dateUpdates = new String[jsonArr.length()];
              times = new String[jsonArr.length()];
              ips = new String[jsonArr.length()];
              services = new String[jsonArr.length()];
              serviceIds = new int[jsonArr.length()];
              serials = new String[jsonArr.length()];
              pins = new String[jsonArr.length()];
              expireDates = new String[jsonArr.length()];
              usageDescs = new String[jsonArr.length()];

              // On a load-more, the last entry is the null placeholder added in onLoadMore, and it
              // must go before real rows are appended after it.
              if (page > 1) {
                historyItems.remove(historyItems.size() - 1);
                historyAdapter.notifyItemRemoved(historyItems.size());
              }

              if (reload) {
                historyItems.clear();
              }

              for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                senders[i] = jsonObj.getString("sender");
                senderNames[i] = jsonObj.getString("sender_name");
                operatorNames[i] = jsonObj.getString("oname");
                amounts[i] = jsonObj.getString("amount");
                myCosts[i] = jsonObj.getString("mycost");
                balances[i] = jsonObj.getString("bal");
                dateUpdates[i] = jsonObj.getString("date_update");
                typeNames[i] = jsonObj.getString("type_name");
                times[i] = jsonObj.getString("time");
                ips[i] = jsonObj.getString("ip");
                services[i] = jsonObj.getString("service");
                serviceIds[i] = jsonObj.getInt("service_id");
                serials[i] = jsonObj.getString("serial");
                pins[i] = jsonObj.getString("pin");
                expireDates[i] = jsonObj.getString("expire_date");
                usageDescs[i] = jsonObj.getString("usage_desc");

                // Every field is read with getString or getInt, so one row that lacks a key aborts
                // the whole page in the catch, after any earlier rows were already added.
                historyItems.add(new CardHistoryItem(senders[i], senderNames[i], operatorNames[i], amounts[i], myCosts[i], balances[i], dateUpdates[i], times[i], ips[i], services[i], serviceIds[i], serials[i], pins[i], expireDates[i], usageDescs[i]));
                if (page > 1) {
                  historyAdapter.notifyItemInserted(historyItems.size());
                }
              }
              // A full rebind follows the per-row notifications, so the list is redrawn whatever
              // the positions reported above.
              historyAdapter.notifyDataSetChanged();
              // setLoaded lets the adapter fire onLoadMore again; the first page has no pending
              // load-more to release.
              if (page > 1) {
                historyAdapter.setLoaded();
              }
            } else if (flag == 0) {
              // Drops the trailing null placeholder left by a load-more; real rows and an empty
              // list are left alone.
              if (historyItems.size() > 0 && historyItems.get(historyItems.size() - 1) == null) {
                historyItems.remove(historyItems.size() -1);
              }
              historyAdapter.notifyItemRemoved(historyItems.size());
            }
          }else if (resCode == 0){
            // The same cleanup as data == 0: only a trailing null placeholder is removed.
            if (historyItems.size() > 0 && historyItems.get(historyItems.size() - 1) == null) {
              historyItems.remove(historyItems.size() -1);
            }
            historyAdapter.notifyItemRemoved(historyItems.size());
          }else if (resCode == 2){
            Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
            Intent i_logout = new Intent(HistoryCardActivity.this, FakeActivity.class);
            i_logout.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i_logout);
          }else if (resCode == 3){
            Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
            Intent i_logout = new Intent(HistoryCardActivity.this, FakeActivity.class);
            i_logout.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i_logout);
          }else{
            Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
            Intent i_logout = new Intent(HistoryCardActivity.this, FakeActivity.class);
            i_logout.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i_logout);
          }
        } catch (Exception e) {
          if (page < 2) {
            progressDialog.dismiss();
          }
          Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError e) {
        if (page < 2) {
          progressDialog.dismiss();
        }
        // A failed load-more drops its placeholder and releases paging; the next scroll asks for
        // the same window again.
        if (historyItems.size() > 0 && historyItems.get(historyItems.size() - 1) == null) {
          historyItems.remove(historyItems.size() - 1);
          historyAdapter.notifyItemRemoved(historyItems.size());
          historyAdapter.setLoaded();
          limit = limit - 20;
        }
        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
      }
    }){
      @Override
      protected Map<String, String> getParams() {
        // The encrypted block travels next to the plain user key and device id, all three as form
        // fields of the POST.
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("KEY_USERKEY", userKey);
        paramMap.put("KEY_DEVICE", deviceId);
        paramMap.put("KEY_DATA", encryptedData);
        return paramMap;
      }
    };

    // A new queue is made for each call, and the listener stops it once its single request has
    // finished.
    RequestQueue mRequestQueue = Volley.newRequestQueue(this);
    mRequestQueue.addRequestFinishedListener(finished -> mRequestQueue.stop());
    // Each attempt waits up to 120 seconds, with Volley's default retry count and backoff.
    request.setRetryPolicy(new DefaultRetryPolicy(120000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    mRequestQueue.add(request);

  }

  @Override
  public void onRefresh() {
    // Only limit and reload are reset here; page keeps its value.
    limit = 20;
    reload = true;
    swipeRefresh.setRefreshing(true);
    if (connected) {
      loadHistory();
    } else {
      Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
    }
    // The request runs asynchronously, so the indicator is hidden right away and not when the
    // response arrives.
    swipeRefresh.setRefreshing(false);
  }
}
