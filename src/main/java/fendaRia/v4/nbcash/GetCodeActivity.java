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

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Screen that asks the server for a code as soon as it opens and lets the user copy it. A Reports
 * tab sits beside it.
 */
public class GetCodeActivity extends AppCompatActivity {

    private String brand,url, userName,userKey,deviceId;
    private int lock;
    private Toolbar toolbar;
    private Boolean isOnline =false;
    private NetworkChecker networkChecker;
    private ProgressDialog progressDialog;
    private TextView codeText, errorText;
    private LinearLayout codeLayout;
    private Button copyButton;
    private DatabaseHelper helper;
    /**
     * POSTs the user key, device id and user name to url + "/getCode". The reply is decrypted to
     * JSON, and its "success" field picks the outcome: 1 shows the code, 0 shows the error text,
     * and 2, 3 or any other value opens FakeActivity.
     */
    private void requestOtpCode() {
        Map<String, String> params = new HashMap<>();
        // The dialog was made non-cancelable in onCreate, so every path below dismisses it: the
        // response, a parse failure and a network error.
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, url + "/getCode", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    AesCipher aesCipher = new AesCipher();
                    // A failure to decrypt, bad JSON or a missing field all land in the catch
                    // below and are shown as a toast.
                    String decrypted = new String(aesCipher.decrypt(response));
                    JSONObject object = new JSONObject(decrypted);
                    int success = object.getInt("success");
                    if (success == 1) {
                        codeLayout.setVisibility(View.VISIBLE);
                        // The copy button only becomes visible once a code has arrived.
                        copyButton.setVisibility(View.VISIBLE);
                        String code = object.getString("otpCode");
                        codeText.setText(code);
                    } else if (success == 0) {
                        errorText.setVisibility(View.VISIBLE);
                        String error = object.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        errorText.setText(error);

                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(GetCodeActivity.this, FakeActivity.class);
                        // NEW_TASK with CLEAR_TASK drops this screen and the whole back stack, so
                        // Back cannot return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(GetCodeActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(GetCodeActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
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
                // These values come from the launching intent and from preferences, and are null
                // when absent.
                Map<String, String> map = new HashMap<>();
                map.put("KEY_USERKEY", userKey);
                map.put("KEY_DEVICE", deviceId);
                map.put("KEY_USERNAME", userName);
                return map;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(GetCodeActivity.this);
        // The first attempt waits 120000 ms. The one retry waits 120000 + 120000 × 1.0 = 240000
        // ms, so the error listener may fire only after about six minutes.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        queue.add(request);
    }
    /**
     * Click handler taking a View. It copies whatever codeText currently shows.
     */
    public void copyCode(View v){
        String text = codeText.getText().toString();
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(),"Code Copied",Toast.LENGTH_SHORT).show();
    }
    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.get_code);
        helper= new DatabaseHelper(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        TabHost tabHost=(TabHost)findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec spec=tabHost.newTabSpec("Get Code");
        spec.setContent(R.id.rechargeTab);
        spec.setIndicator("Get Code");
        tabHost.addTab(spec);
        TabHost.TabSpec spec1=tabHost.newTabSpec("Reports");
        spec1.setContent(R.id.reportsTab);
        spec1.setIndicator("Reports");
        tabHost.addTab(spec1);
        // Missing strings come back null. A missing lock reads as 0, which shows the closed-lock
        // icon.
        SharedPreferences prefs = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userName = prefs.getString("KEY_userName", null);
        deviceId = prefs.getString("KEY_deviceId", null);
        brand = prefs.getString("KEY_brand", null);
        url = prefs.getString("KEY_url", null);
        lock =prefs.getInt("KEY_lock",0);
        Intent intent = getIntent();
        // The user key comes only from the intent. Back navigation and reload pass it on to the
        // next screen.
        userKey = intent.getStringExtra("KEY_userKey");
        toolbar = (Toolbar) findViewById(R.id.tb);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView lockView = (ImageView) toolbar.findViewById(R.id.lockView);
        // Only the value 1 shows the open lock. Any other value shows the closed one.
        if (lock==1){
            lockView.setImageResource(R.drawable.ic_lock_open_black_24dp);
        }else {
            lockView.setImageResource(R.drawable.ic_lock_black_24dp);
        }
        // getSupportActionBar is set only after setSupportActionBar above, so this must stay after
        // it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_btn);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts SecondActivity in a cleared task rather than finishing this screen.
                Intent intent=new Intent(GetCodeActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once, at creation. If offline, no request is made until reload
        // starts a new instance.
        isOnline = networkChecker.isConnected();
        ReportMenu rm = new ReportMenu(this,userKey);
        ServiceListManager footer=new ServiceListManager(this,userKey);
        codeText=(TextView)findViewById(R.id.codeText);
        codeLayout=(LinearLayout)findViewById(R.id.codeLayout);
        copyButton=(Button)findViewById(R.id.copyButton);
        errorText=(TextView)findViewById(R.id.errorText);
        if (isOnline) {
            requestOtpCode();

        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();

        }

    }
    /**
     * Starts a fresh instance, which requests a new code. This instance is not finished and stays
     * underneath.
     */
    public void reload(View v) {
        Intent i = new Intent(this,  GetCodeActivity.class);
        i.putExtra("KEY_userKey", userKey);
        startActivity(i);
    }

}
