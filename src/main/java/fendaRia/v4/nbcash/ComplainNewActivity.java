package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ComplainNewActivity extends AppCompatActivity {
	private ProgressDialog progressDialog;
	private NetworkChecker connectionHelper;
	private Boolean isConnected = false;

	private String userName, deviceId, userKey, brand, url, subject, message, encryptedData;
	private int userId, userType, lockState;
	private Button submitButton;
	private TextInputLayout subjectLayout, complainLayout;
	private EditText complainInput, subjectInput;
	private Toolbar toolbar;

	private class FieldValidationWatcher implements TextWatcher {
		private final View view;
		private FieldValidationWatcher(View view) {
			this.view = view;
		}

		public void afterTextChanged(Editable editable) {
			switch (this.view.getId()) {
			case R.id.input_subject:
				ComplainNewActivity.this.validateSubject();
				return;
			case R.id.input_complain:
				ComplainNewActivity.this.validateComplain();
				return;
			default:
				return;
			}
		}
		public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
		}
		public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
		}
	}

	private boolean validateSubject() {
		if (this.subjectInput.getText().toString().trim().isEmpty()) {
			this.subjectLayout.setError("Enter Subject");
			focusAndShowInput(this.subjectInput);
			return false;
		}
		this.subjectLayout.setErrorEnabled(false);
		return true;
	}

	private boolean validateComplain() {
		if (this.complainInput.getText().toString().trim().isEmpty()) {
			this.complainLayout.setError("Write your Complain");
			focusAndShowInput(this.complainInput);
			return false;
		}
		this.complainLayout.setErrorEnabled(false);
		return true;
	}

	private void focusAndShowInput(View v) {
		if (v.requestFocus()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	private void sendComplain() {
		Map<String, String> textData = new HashMap();
		textData.put("KEY_USERNAME", this.userName);
		textData.put("KEY_USERLEVEL", String.valueOf(this.userType));
		textData.put("SUBJECT", this.subject);
		textData.put("MESSAGE", this.message);
		try {
			this.encryptedData = AesCipher.toHex(new AesCipher().encrypt(textData.toString()));
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
		}
		this.progressDialog.show();
		Request request = new StringRequest(Request.Method.POST, this.url + "/complainNew", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}

			public void handleResponse(String response) {
				ComplainNewActivity.this.progressDialog.dismiss();
				try {
					AesCipher cipher = new AesCipher();
					JSONObject jsonObject = new JSONObject(new String(cipher.decrypt(response)));
					int success = jsonObject.getInt("success");
					if (success == 1) {
						String message = jsonObject.getString("message");
						Toast.makeText(ComplainNewActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(ComplainNewActivity.this, ComplainActivity.class);
						intent.putExtra("KEY_userKey", ComplainNewActivity.this.userKey);
						ComplainNewActivity.this.startActivity(intent);
						ComplainNewActivity.this.finish();
					} else if (success == 0) {
						String message = jsonObject.getString("message");
						Toast.makeText(ComplainNewActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					} else if (success == 2) {
						Toast.makeText(ComplainNewActivity.this.getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(ComplainNewActivity.this, FakeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						ComplainNewActivity.this.startActivity(intent);
					} else if (success == 3) {
						Toast.makeText(ComplainNewActivity.this.getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(ComplainNewActivity.this, FakeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						ComplainNewActivity.this.startActivity(intent);
					} else {
						Toast.makeText(ComplainNewActivity.this.getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(ComplainNewActivity.this, FakeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						ComplainNewActivity.this.startActivity(intent);
					}
				} catch (Exception e) {
					ComplainNewActivity.this.progressDialog.dismiss();
					Toast.makeText(ComplainNewActivity.this.getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				ComplainNewActivity.this.progressDialog.dismiss();
				Toast.makeText(ComplainNewActivity.this.getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> postMap = new HashMap();
				postMap.put("KEY_USERKEY", ComplainNewActivity.this.userKey);
				postMap.put("KEY_DEVICE", ComplainNewActivity.this.deviceId);
				postMap.put("KEY_DATA", ComplainNewActivity.this.encryptedData);
				return postMap;
			}
		};
		RequestQueue requestQueue = Volley.newRequestQueue(this);
		request.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
		requestQueue.add(request);
	}

	public void cancelComplain(View view) {
		finish();
	}


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complain_new);
		TabHost host = (TabHost) findViewById(R.id.complain_tabHost);
		host.setup();
		TabHost.TabSpec spec = host.newTabSpec("New Complain");
		spec.setContent(R.id.complain_tab1);
		spec.setIndicator("New Complain");
		host.addTab(spec);
		spec = host.newTabSpec("Reports");
		spec.setContent(R.id.complain_tab2);
		spec.setIndicator("Reports");
		host.addTab(spec);
		SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
		this.userId = sharedPreferences.getInt("KEY_id", 0);
		this.userName = sharedPreferences.getString("KEY_userName", null);
		this.userType = sharedPreferences.getInt("KEY_type", 0);
		this.deviceId = sharedPreferences.getString("KEY_deviceId", null);
		this.brand = sharedPreferences.getString("KEY_brand", null);
		this.url = sharedPreferences.getString("KEY_url", null);
		this.lockState = sharedPreferences.getInt("KEY_lock", 0);
		this.userKey = getIntent().getStringExtra("KEY_userKey");
		this.toolbar = (Toolbar) findViewById(R.id.complain_toolbar);
		this.toolbar.setTitle(this.brand);
		setSupportActionBar(this.toolbar);
		ImageView ind = (ImageView) this.toolbar.findViewById(R.id.complain_lock);
		if (this.lockState == 1) {
			ind.setImageResource(R.drawable.toolbar_locked);
		} else {
			ind.setImageResource(R.drawable.toolbar_unlocked);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.toolbar_back);
		this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ComplainNewActivity.this, SecondActivity.class);
				intent.putExtra("KEY_userKey", ComplainNewActivity.this.userKey);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				ComplainNewActivity.this.startActivity(intent);
			}
		});
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setMessage("Loading.....");
		this.progressDialog.setCancelable(false);
		this.connectionHelper = new NetworkChecker(getApplicationContext());
		this.isConnected = this.connectionHelper.isConnected();
		new ReportMenu(this, this.userKey);
		this.subjectLayout = (TextInputLayout) findViewById(R.id.input_layout_subject);
		this.complainLayout = (TextInputLayout) findViewById(R.id.input_layout_complain);
		this.subjectInput = (EditText) findViewById(R.id.input_subject);
		this.complainInput = (EditText) findViewById(R.id.input_complain);
		this.submitButton = (Button) findViewById(R.id.btn_complain_submit);
		this.subjectInput.addTextChangedListener(new FieldValidationWatcher(this.subjectInput));
		this.complainInput.addTextChangedListener(new FieldValidationWatcher(this.complainInput));
		this.complainInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId != EditorInfo.IME_ACTION_DONE) {
					return false;
				}
				ComplainNewActivity.this.submitButton.performClick();
				return true;
			}
		});
	}

	public void submitComplain(View view) {
		if (!validateSubject()) {
			return;
		}
		if (validateComplain()) {
			this.connectionHelper = new NetworkChecker(getApplicationContext());
			this.isConnected = this.connectionHelper.isConnected();
			if (this.isConnected) {
				this.subject = this.subjectInput.getText().toString();
				this.message = this.complainInput.getText().toString();
				sendComplain();
			}
		}
	}
}
