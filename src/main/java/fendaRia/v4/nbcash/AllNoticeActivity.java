/*
 * Shows notices stored in the local database as a list, with the same toolbar, back navigation and
 * Reports tab as the other screens. After onCreate returns, a posted Runnable reads every row from
 * DatabaseHelper.getNotices and gathers columns 1 to 5 into five lists. It turns those lists into
 * arrays and builds one NoticeItem per row, in row order, before refreshing the adapter. An empty
 * cursor only shows a "No Notice." toast. Opening the screen also cancels every notification the
 * app has shown.
 */
package fendaRia.v4.nbcash;

import app.adapter.DatabaseHelper;
import app.adapter.NetworkChecker;
import app.adapter.NoticeAdapter;
import app.adapter.NoticeItem;
import app.adapter.ReportMenu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class AllNoticeActivity extends AppCompatActivity {

    //Internet
    private Boolean connected = false;
    private NetworkChecker networkChecker;
    private int userType;
    //Server
    private String url;
    //device
    private String deviceId;
    private String brand;
    private int lockState;
    //user
    public static String userKey;
    private String userName;
    //tool bar
    private Toolbar toolbar;
    //recycler view
    private RecyclerView recyclerView;
    private NoticeAdapter adapter;
    private ArrayList notices;
    /**
     * These lists are final and only ever appended to, so each run of the loader Runnable adds to
     * them. With one run, index i in every list and array comes from cursor row i.
     */
    private final List headings = new ArrayList();
    private String[] headingArray;
    private final List bodies = new ArrayList();
    private String[] bodyArray;
    private final List dates = new ArrayList();
    private String[] dateArray;
    private final List senders = new ArrayList();
    private String[] senderArray;
    private final List references = new ArrayList();
    private String[] referenceArray;
    //sqlite databse
    private DatabaseHelper database;
    //laoding dialog
    private ProgressDialog progressDialog;

    /**
     * database must be created here, before the posted Runnable queries it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_notice);
        //internet check
        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isConnected();
        //database
        database = new DatabaseHelper(this);
        //progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        //Tab Host
        TabHost host = (TabHost) findViewById(R.id.tabHost);
        host.setup();
        //tab 1
        TabHost.TabSpec spec1 = host.newTabSpec("All Notice");
        spec1.setContent(R.id.tab_page);
        spec1.setIndicator("All Notice");
        host.addTab(spec1);
        //tab 2
        TabHost.TabSpec spec2 = host.newTabSpec("Reports");
        spec2.setContent(R.id.tab_menu);
        spec2.setIndicator("Reports");
        host.addTab(spec2);
        //system
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        //user
        brand = prefs.getString("KEY_brand", null);
        userName = prefs.getString("KEY_userName", null);
        userType = prefs.getInt("KEY_type", 0);
        //device
        deviceId = prefs.getString("KEY_deviceId", null);
        //server
        url = prefs.getString("KEY_url", null);
        //lockState
        lockState = prefs.getInt("KEY_lock", 0);
        //user key
        userKey = getIntent().getStringExtra("KEY_userKey");
        //tool bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The brand string from preferences becomes the toolbar title before setSupportActionBar
        // takes over the toolbar.
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        //lock image set
        ImageView lock = (ImageView) toolbar.findViewById(R.id.lock);
        if (lockState==1){
            lock.setImageResource(R.drawable.ic_lock);
        }else {
            lock.setImageResource(R.drawable.ic_unlock);
        }
        //back button set
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        // The back arrow returns to SecondActivity with the user key and clears the task.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AllNoticeActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey",userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        //report menu
        new ReportMenu(this,userKey);
        //notice
        notices = new ArrayList();
        // notices is created just before the adapter that wraps it, and the loader appends to this
        // same list.
        recyclerView = (RecyclerView) findViewById(R.id.cardViewNotice);
        recyclerView.setHasFixedSize(true);
        //set layout to recyclerview
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Unlike AccountAdapter, this adapter also receives the RecyclerView itself.
        adapter = new NoticeAdapter(this, notices, recyclerView);
        recyclerView.setAdapter(adapter);
        // Runs on the main thread after onCreate returns, so the database read happens on the UI
        // thread.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = database.getNotices();
                if (cursor.getCount() > 0) {
                    // The cursor starts before the first row, so moveToNext visits each row once.
                    // Column 0 is not read, and columns 1 to 5 are taken as heading, body, date,
                    // sender and reference, so getNotices must keep that column order. With three
                    // rows, each list gains three entries.
                    while (cursor.moveToNext()) {
                        String heading = cursor.getString(1);
                        String body = cursor.getString(2);
                        String mDate = cursor.getString(3);
                        String sender = cursor.getString(4);
                        String refNum = cursor.getString(5);

                        headings.add(heading);
                        bodies.add(body);
                        dates.add(mDate);
                        senders.add(sender);
                        references.add(refNum);

                    }
                    // toArray with a presized array fills and returns that array. All five lists
                    // have equal size because each row appends to every one of them.
                    headingArray = (String[]) headings.toArray(new String[headings.size()]);
                    bodyArray = (String[]) bodies.toArray(new String[bodies.size()]);
                    dateArray = (String[]) dates.toArray(new String[dates.size()]);
                    senderArray = (String[]) senders.toArray(new String[senders.size()]);
                    referenceArray = (String[]) references.toArray(new String[references.size()]);

                    // Bounding the loop by headingArray works because the five arrays share one
                    // length.
                    for(int i=0; i < headingArray.length; i++) {
                        notices.add(new NoticeItem(headingArray[i], bodyArray[i], dateArray[i], senderArray[i], referenceArray[i]));
                    }

                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getApplicationContext(), "No Notice.", Toast.LENGTH_LONG).show();
                }
                // The cursor is closed on both branches, including when it has no rows.
                cursor.close();
            }
        });

        // NotificationManagerCompat.cancelAll removes all notifications this app has shown, each
        // time the screen is created.
        NotificationManagerCompat.from(AllNoticeActivity.this).cancelAll();
    }
}
