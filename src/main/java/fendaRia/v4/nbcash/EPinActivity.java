package fendaRia.v4.nbcash;

import app.adapter.NetworkChecker;

import util.StringUtils;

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
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EPinActivity extends AppCompatActivity {
	private ProgressDialog progressDialog;
	private NetworkChecker connectionHelper;
	private Boolean isConnected = false;
	private String brand, url, iconDir, ePin, number, serviceId, serviceName;
	private Button submitButton, cancelButton;
	private EditText eCardInput, numberInput;
	private Toolbar toolbar;
	private ImageView logoView;
	private TextView titleView;

	private void focusInput(View view) {
		if (view.requestFocus()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	private boolean validateNumber() {
		if (Pattern.compile("^[0-9]{9,}$").matcher(this.numberInput.getText().toString()).matches()) {
			this.numberInput.setError(null);
			return true;
		}
		this.numberInput.setError("Enter Valid Number");
		focusInput(this.numberInput);
		return false;
	}

	private boolean validateECard() {
		if (Pattern.compile("\\d+").matcher(this.eCardInput.getText().toString()).matches()) {
			this.eCardInput.setError(null);
			return true;
		}
		this.eCardInput.setError("Enter Valid eCard");
		focusInput(this.eCardInput);
		return false;
	}

	private void sendEPin() {
		this.ePin = this.eCardInput.getText().toString();
		this.number = this.numberInput.getText().toString();
		this.progressDialog.show();
		Request request = new StringRequest(Request.Method.POST, this.url + "/ePin", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}

			public void handleResponse(String response) {
				EPinActivity.this.progressDialog.dismiss();
				try {
					JSONObject jsonObject = new JSONObject(response);
					int success = jsonObject.getInt("success");
					if (success == 1) {
						String error = jsonObject.getString("error");
						Toast.makeText(EPinActivity.this.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(EPinActivity.this, FakeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						EPinActivity.this.startActivity(intent);
					} else if (success == 0) {
						String error = jsonObject.getString("error");
						Toast.makeText(EPinActivity.this.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
					} else if (success == 2) {
						Toast.makeText(EPinActivity.this.getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(EPinActivity.this, FakeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						EPinActivity.this.startActivity(intent);
					} else if (success == 3) {
						Toast.makeText(EPinActivity.this.getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(EPinActivity.this, FakeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						EPinActivity.this.startActivity(intent);
					} else {
						Toast.makeText(EPinActivity.this.getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(EPinActivity.this, FakeActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						EPinActivity.this.startActivity(intent);
					}
				} catch (Exception e) {
					EPinActivity.this.progressDialog.dismiss();
					Toast.makeText(EPinActivity.this.getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				EPinActivity.this.progressDialog.dismiss();
				Toast.makeText(EPinActivity.this.getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> postMap = new HashMap();
				postMap.put("KEY_SID", EPinActivity.this.serviceId);
				postMap.put("KEY_EPIN", EPinActivity.this.ePin);
				postMap.put("KEY_NUMBER", EPinActivity.this.number);
				return postMap;
			}
		};
		RequestQueue requestQueue = Volley.newRequestQueue(this);
		request.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
		requestQueue.add(request);
	}


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_epin);
		SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
		this.brand = sharedPreferences.getString("KEY_brand", null);
		this.url = sharedPreferences.getString("KEY_url", null);
		this.iconDir = Environment.getExternalStoragePublicDirectory("Download") + "/" + this.brand;
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setMessage("Loading.....");
		this.progressDialog.setCancelable(false);
		this.connectionHelper = new NetworkChecker(getApplicationContext());
		this.isConnected = this.connectionHelper.isConnected();
		Intent intent = getIntent();
		this.serviceId = intent.getStringExtra("strServiceId");
		this.serviceName = intent.getStringExtra("strServiceName");
		this.toolbar = (Toolbar) findViewById(R.id.epin_toolbar);
		this.toolbar.setTitle(this.brand);
		setSupportActionBar(this.toolbar);
		this.logoView = (ImageView) findViewById(R.id.epin_logo);
		this.titleView = (TextView) findViewById(R.id.epin_title);
		this.eCardInput = (EditText) findViewById(R.id.et_ecard);
		this.numberInput = (EditText) findViewById(R.id.et_ecard_number);
		this.submitButton = (Button) findViewById(R.id.btn_epin_submit);
		this.cancelButton = (Button) findViewById(R.id.btn_epin_cancel);
		if (Integer.parseInt(this.serviceId) == 8192) {
			this.numberInput.setHint("Country code + Number");
		}
		this.eCardInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.setBackgroundResource(R.drawable.epin_field_focused);
				} else {
					v.setBackgroundResource(R.drawable.epin_field_normal);
				}
			}
		});
		this.numberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.setBackgroundResource(R.drawable.epin_field_focused);
				} else {
					v.setBackgroundResource(R.drawable.epin_field_normal);
				}
			}
		});
		this.titleView.setText("eCard request for " + this.serviceName);
		String imgName = this.serviceName.toLowerCase().replaceAll(" ", "").replaceAll("-", "").replaceAll("_", "");
		String iconPath = this.iconDir + "/" + imgName + ".png";
		if (new File(iconPath).exists()) {
			this.logoView.setBackgroundResource(R.drawable.epin_logo_frame);
			this.logoView.setImageBitmap(BitmapFactory.decodeFile(iconPath));
			this.logoView.setPadding(8, 8, 8, 8);
			this.titleView.setTextColor(ContextCompat.getColor(this, R.color.epin_title_text));
		} else {
			// No downloaded icon: draw the first three letters of the service name instead
			String logo = this.serviceName.toUpperCase().replaceAll(" ", "").substring(0, 3);
			this.logoView.setBackgroundResource(R.drawable.epin_logo_letters);
			this.logoView.setImageBitmap(StringUtils.textToBitmap(logo, 14.0f));
			this.logoView.setPadding(8, 8, 8, 8);
		}
		this.submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EPinActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				if (!EPinActivity.this.validateECard()) {
					return;
				}
				if (!EPinActivity.this.validateNumber()) {
					return;
				}
				if (EPinActivity.this.isConnected) {
					EPinActivity.this.sendEPin();
				} else {
					Toast.makeText(EPinActivity.this.getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		this.numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId != EditorInfo.IME_ACTION_DONE) {
					return false;
				}
				EPinActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				EPinActivity.this.submitButton.performClick();
				return true;
			}
		});
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EPinActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				EPinActivity.this.finish();
			}
		});
	}
}
