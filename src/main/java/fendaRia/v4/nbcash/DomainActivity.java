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
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainActivity extends AppCompatActivity {
	private Button submitButton;
	private EditText domainInput;
	private TextView messageView;
	private ProgressDialog progressDialog;
	private String deviceId, appName, domain, fullUrl;

	NetworkChecker connectionHelper;
	Boolean isConnected = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_domain);

		this.domainInput = (EditText) findViewById(R.id.et_domain);
		this.submitButton = (Button) findViewById(R.id.btn_domain_submit);
		this.messageView = (TextView) findViewById(R.id.tv_domain_message);
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setMessage("Loading.....");
		this.progressDialog.setCancelable(false);
		this.appName = getResources().getString(R.string.app_name);
		this.deviceId = Settings.Secure.getString(getContentResolver(), "android_id");
		this.connectionHelper = new NetworkChecker(getApplicationContext());
		this.isConnected = this.connectionHelper.isConnected();
		this.domainInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId != EditorInfo.IME_ACTION_DONE) {
					return false;
				}
				if (DomainActivity.this.isConnected) {
					DomainActivity.this.submitButton.performClick();
					return true;
				}
				Toast.makeText(DomainActivity.this.getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		this.submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (DomainActivity.this.domainInput.getText().toString().trim().isEmpty()) {
					DomainActivity.this.messageView.setText("Enter valid domin.");
				} else if (DomainActivity.this.isConnected) {
					DomainActivity.this.verifyDomain();
				} else {
					Toast.makeText(DomainActivity.this.getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	String protocol = "http://", basePath = "/app_v4_23_common";
	public void verifyDomain() {
		this.progressDialog.show();
		this.domain = this.domainInput.getText().toString();
		String hostPath = this.domain.replace("http://", "") + basePath;
		this.fullUrl = this.protocol + hostPath.replaceAll("//", "/");
		Request request = new StringRequest(Request.Method.POST, this.fullUrl + "/sTart", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}

			public void handleResponse(String response) {
				DomainActivity.this.progressDialog.dismiss();
				try {
					int success = new JSONObject(response).getInt("success");
					if (success == 1) {
						SharedPreferences.Editor editor = DomainActivity.this.getSharedPreferences("MyPref", MODE_PRIVATE).edit();
						editor.putString("KEY_url", DomainActivity.this.fullUrl);
						editor.putString("domain", DomainActivity.this.protocol + DomainActivity.this.domain.replace("http://", ""));
						editor.commit();
						Intent intent = new Intent(DomainActivity.this, FakeActivity.class);
						DomainActivity.this.startActivity(intent);
						DomainActivity.this.finish();
					} else if (success == 0) {
						Toast.makeText(DomainActivity.this.getApplicationContext(), "No record is found.", Toast.LENGTH_LONG).show();
					} else if (success == 2) {
						Toast.makeText(DomainActivity.this.getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
					} else if (success == 3) {
						Toast.makeText(DomainActivity.this.getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(DomainActivity.this.getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(DomainActivity.this, " Bad URL 11111.", Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				DomainActivity.this.progressDialog.dismiss();
				Toast.makeText(DomainActivity.this, " Bad URL 2222.", Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap();
				params.put("KEY_DEVICE", DomainActivity.this.deviceId);
				return params;
			}
		};
		RequestQueue requestQueue = Volley.newRequestQueue(this);
		request.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
		requestQueue.add(request);
	}
}
