/*
 * Fills two grids on a host activity whose layout already holds history_grid_view and
 * report_grid_view: one opens transaction-history screens, the other opens profit and total
 * reports. Which entries appear depends on the user type, parent type and app_reseller string, all
 * read once in the constructor. Each tap checks connectivity again and starts the matching
 * activity with the user key. The Reseller Report entry first calls loadResellers, which posts an
 * AES-encrypted, hex-encoded request, decrypts the reply and shows a spinner dialog for choosing a
 * sub-user before opening the reseller report.
 */
package app.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import fendaRia.v4.nbcash.FakeActivity;
import fendaRia.v4.nbcash.HistoryBalanceCardActivity;
import fendaRia.v4.nbcash.HistoryBillActivity;
import fendaRia.v4.nbcash.HistoryCardActivity;
import fendaRia.v4.nbcash.HistoryFlexiActivity;
import fendaRia.v4.nbcash.HistoryPaymentActivity;
import fendaRia.v4.nbcash.HistorySMSActivity;
import fendaRia.v4.nbcash.HistoryTicketActivity;
import fendaRia.v4.nbcash.R;
import fendaRia.v4.nbcash.ac_R_ProfitLoss;
import fendaRia.v4.nbcash.ac_R_RSR;
import fendaRia.v4.nbcash.ac_R_Total;

public class ReportMenu{
	
	public Activity activity;
	private final ProgressDialog progressDialog;
	private final String KEY_USERKEY = "KEY_USERKEY";
	private final String KEY_DEVICE = "KEY_DEVICE";
	private final String KEY_DATA = "KEY_DATA";
	/**
	 * Read only once, in the constructor; the click handlers ask connectionChecker again on every
	 * tap instead of using this value.
	 */
	private Boolean connected=false;
	
	private final String[] historyLabels;
	private final String[] reportLabels;

	private final ArrayList historyItems = new ArrayList();
	private final ArrayList reportItems = new ArrayList();
	private final String userKey;
	private final String userName;
	private final String deviceId;
	private final String serverUrl;
	private Spinner resellerSpinner;
	private String selectedSubUser;
	private final int userType;
	private final int parentType;
	private String resellerCode="";
	/**
	 * Filled in parallel from the server list, so index i in both arrays describes the same
	 * sub-user.
	 */
	private String[] subUserIds;
	private String[] subUserNames;
	/**
	 * Set by loadResellers before the request is queued and read by getParams when Volley builds
	 * the POST body.
	 */
	private String encryptedData;
	private final NetworkChecker connectionChecker;
	
	public ReportMenu(Activity ac, String tempUserKey) {
		
		
		activity=ac;
		userKey=tempUserKey;
		// Missing preferences fall back to empty strings and to 0 for the two type values.
		SharedPreferences pref = activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		
		String tempBrand = pref.getString("KEY_brand", "none");
		userName = pref.getString("KEY_userName", "");
		deviceId = pref.getString("KEY_deviceId", "");
		serverUrl = pref.getString("KEY_url", "");
		userType= pref.getInt("KEY_type", 0);
		parentType= pref.getInt("KEY_Parent", 0);
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("Loading.....");
		progressDialog.setCancelable(false);
		connectionChecker = new NetworkChecker(activity);
		connected = connectionChecker.isConnected();
		
		resellerCode=activity.getString(R.string.app_reseller);
		
		// A user type above 1 adds "Payment", and a parent type other than -2 together with a
		// non-empty reseller code adds "Balance Card": type 2, parent 0 and code "X" give all
		// eight labels, while type 1 with an empty code gives six.
		if (userType > 1) {

			if (parentType == -2 || resellerCode.equals("")) {
				
				historyLabels = new String[] { "History", "SMS", "Prepaid", "BillPay", "Ticket", "Receive", "Payment" };

			} else {

				historyLabels = new String[] { "History", "SMS", "Prepaid", "BillPay", "Ticket", "Receive", "Payment", "Balance Card" };
				
			}

		} else {

			if (parentType == -2 || resellerCode.equals("")) {
				
				historyLabels = new String[] { "History", "SMS", "Prepaid", "BillPay", "Ticket", "Receive"};

			} else {
				
				historyLabels = new String[] { "History", "SMS", "Prepaid", "BillPay", "Ticket", "Receive", "Balance Card"};

			}

		}
		
		for (int i=0; i<historyLabels.length;i++){
			
			historyItems.add(new HistoryItem(historyLabels[i]));
			
		}
		
		GridView historyGrid=(GridView)activity.findViewById(R.id.history_grid_view);
		
		HistoryAdapter historyAdapter=new HistoryAdapter(ac, R.layout.history_view,historyItems);
		historyGrid.setAdapter(historyAdapter);
		
		historyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 @Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					if(connectionChecker.isConnected()){
						// The label text chooses the screen, not the grid position, so labels can
						// be reordered; each label contains the text of exactly one branch, so a
						// tap starts only one activity.
						if (historyLabels[position].contains("History")) {

							Intent i = new Intent(activity, HistoryFlexiActivity.class);
							i.putExtra("KEY_userKey", userKey);
							i.putExtra("KEY_number", "");
							i.putExtra("KEY_from", "");
							i.putExtra("KEY_to", "");
							i.putExtra("KEY_service", "");
							activity.startActivity(i);

						}
						if (historyLabels[position].contains("SMS")) {

							Intent i = new Intent(activity, HistorySMSActivity.class);
							i.putExtra("KEY_userKey", userKey);
							activity.startActivity(i);

						}
						if (historyLabels[position].contains("Prepaid")) {

							Intent i = new Intent(activity, HistoryCardActivity.class);
							i.putExtra("KEY_userKey", userKey);
							activity.startActivity(i);

						}
						if (historyLabels[position].contains("BillPay")) {

							Intent i = new Intent(activity, HistoryBillActivity.class);
							i.putExtra("KEY_userKey", userKey);
							activity.startActivity(i);

						}
						if (historyLabels[position].contains("Ticket")) {

							Intent i = new Intent(activity, HistoryTicketActivity.class);
							i.putExtra("KEY_userKey", userKey);
							activity.startActivity(i);

						}
						if (historyLabels[position].contains("Receive")) {

							Intent i = new Intent(activity, HistoryPaymentActivity.class);
							i.putExtra("KEY_userKey", userKey);
							i.putExtra("KEY_payment_type", "1");
							activity.startActivity(i);

						}
						if (historyLabels[position].contains("Payment")) {

							Intent i = new Intent(activity, HistoryPaymentActivity.class);
							i.putExtra("KEY_userKey", userKey);
							i.putExtra("KEY_payment_type", "1");
							activity.startActivity(i);
						}
						if (historyLabels[position].contains("Balance Card")) {

							Intent i = new Intent(activity, HistoryBalanceCardActivity.class);
							i.putExtra("KEY_userKey", userKey);
							activity.startActivity(i);
						}
					}else{
						Toast.makeText(activity, "No Internet Connection." , Toast.LENGTH_SHORT).show();
					}
				 
			 }
		 });
		 
		 // With no reseller code only two reports are offered; otherwise five period reports plus
		 // "Reseller Report" for user types above 1.
		 if (resellerCode.equals("")) {
				
				reportLabels= new String[] {"Daily Report", "Total Report"};
				
				
			}else{
				
				if (userType > 1) {
					reportLabels= new String[] {"Daily Report", "This Month","Last Month","3 Month","6 Month", "Total Report","Reseller Report" };
				}else{
					reportLabels= new String[] {"Daily Report", "This Month","Last Month","3 Month","6 Month","Total Report" };
				}
			}
		
		for (int i=0; i<reportLabels.length;i++){
			
			reportItems.add(new ReportItem(reportLabels[i]));
			
		}
		
		GridView reportGrid=(GridView)activity.findViewById(R.id.report_grid_view);
		
		ReportAdapter reportAdapter=new ReportAdapter(activity, R.layout.report_view,reportItems);
		reportGrid.setAdapter(reportAdapter);
		
		reportGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 @Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					if(connectionChecker.isConnected()){
						// Unlike the history grid, this handler works by position, so its branches
						// must follow the order of reportLabels: "Total Report" is position 1 in
						// the short list but 5 in the long one, and position 6 occurs only when
						// "Reseller Report" was added.
						if(resellerCode.equals("")){
							
							if (position == 0) {
								
								// The daily report gets today's date as yyyy-MM-dd in KEY_date and
								// an empty KEY_REPORT_OPTION.
								SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
								Date date = new Date();
								String strDate = formatter.format(date);
								Intent i = new Intent(activity, ac_R_ProfitLoss.class);
								i.putExtra("KEY_userKey", userKey);
								i.putExtra("KEY_date", strDate);
								i.putExtra("KEY_REPORT_OPTION", "");
								activity.startActivity(i);
								
							} else if (position == 1) {
								Intent i = new Intent(activity, ac_R_Total.class);
								i.putExtra("KEY_userKey", userKey);
								i.putExtra("KEY_REPORT_TYPE", "Total Report");
								i.putExtra("KEY_REPORT_OPTION", "0");
								activity.startActivity(i);
							}
							
						}else{
							
							if (position == 0) {

								SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
								Date date = new Date();
								String strDate = formatter.format(date);
								Intent i = new Intent(activity, ac_R_ProfitLoss.class);
								i.putExtra("KEY_userKey", userKey);
								i.putExtra("KEY_date", strDate);
								i.putExtra("KEY_REPORT_OPTION", "");
								activity.startActivity(i);

							} else if (position == 1) {

								Intent i = new Intent(activity, ac_R_ProfitLoss.class);
								i.putExtra("KEY_userKey", userKey);
								// For period reports KEY_date carries only a caption, and the
								// period itself is chosen by KEY_REPORT_OPTION "1" to "4"; the
								// total reports use "0".
								i.putExtra("KEY_date", "This Month ");
								i.putExtra("KEY_REPORT_OPTION", "1");
								activity.startActivity(i);

							} else if (position == 2) {

								Intent i = new Intent(activity, ac_R_ProfitLoss.class);
								i.putExtra("KEY_userKey", userKey);
								i.putExtra("KEY_date", "Last Month ");
								i.putExtra("KEY_REPORT_OPTION", "2");
								activity.startActivity(i);

							} else if (position == 3) {

								Intent i = new Intent(activity, ac_R_ProfitLoss.class);
								i.putExtra("KEY_userKey", userKey);
								i.putExtra("KEY_date", "Last 3 Months ");
								i.putExtra("KEY_REPORT_OPTION", "3");
								activity.startActivity(i);

							} else if (position == 4) {

								Intent i = new Intent(activity, ac_R_ProfitLoss.class);
								i.putExtra("KEY_userKey", userKey);
								i.putExtra("KEY_date", "Last 6 Months ");
								i.putExtra("KEY_REPORT_OPTION", "4");
								activity.startActivity(i);

							} else if (position == 5) {
								Intent i = new Intent(activity, ac_R_Total.class);
								i.putExtra("KEY_userKey", userKey);
								i.putExtra("KEY_REPORT_TYPE", "Total Report");
								i.putExtra("KEY_REPORT_OPTION", "0");
								activity.startActivity(i);
							} else if (position == 6) {
								
								loadResellers();
								
							}
						}
						
					}else{
						Toast.makeText(activity, "No Internet Connection." , Toast.LENGTH_SHORT).show();
					}
				 
			 }
		 });
					
	}
	
	private void loadResellers() {

		// The payload is HashMap.toString() of these two entries, giving text like
		// {KEY_USERNAME=name, KEY_USERLEVEL=2}, with the entry order left to the HashMap.
		Map<String, String> map = new HashMap<>();
		map.put("KEY_USERNAME", userName);
		map.put("KEY_USERLEVEL", String.valueOf(userType));

		try {
			AesCipher cp = new AesCipher();
			// A failed encryption only shows a toast and the method carries on, so the request is
			// still sent and getParams posts whatever encryptedData holds (null on the first
			// call).
			encryptedData = AesCipher.toHex(cp.encrypt(map.toString()));
		} catch (Exception e) {
			Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
		}
		
		// Every later path dismisses this non-cancelable dialog: the start of the response handler
		// and the error listener.
		progressDialog.show();

		StringRequest strReq = new StringRequest(Request.Method.POST, serverUrl + "/rsListReport",
                new Response.Listener<String>() {

					@Override
					public void onResponse(String encStr) {
						handleResponse(encStr);
					}

					public void handleResponse(String encStr) {

						progressDialog.dismiss();

						try {

							AesCipher aes = new AesCipher();
							// The reply is a hex string that is decrypted first; the result is
							// then parsed as JSON, with any trailing space padding left in place.
							String decStr = new String(aes.decrypt(encStr));

							JSONObject jsonObj = new JSONObject(decStr);

							int success = jsonObj.getInt("success");

							// success 1 carries the list, 0 means no resellers, and 2, 3 or any
							// other value show a message and restart FakeActivity with a cleared
							// task.
							if (success == 1) {

								JSONArray jarray = jsonObj.getJSONArray("list");
								subUserIds = new String[jarray.length()];
								subUserNames = new String[jarray.length()];

								for (int i = 0; i < jarray.length(); i++) {

									JSONObject c = jarray.getJSONObject(i);
									subUserIds[i] = c.getString("id");
									subUserNames[i] = c.getString("username");
								}

								final Dialog dialog = new Dialog(activity);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setContentView(R.layout.reseller_spinner);
								dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
										WindowManager.LayoutParams.WRAP_CONTENT);
								dialog.setCancelable(false);
								dialog.show();

								WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
								Window window = dialog.getWindow();
								lp.copyFrom(window.getAttributes());
								lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
								lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
								window.setAttributes(lp);
								
								resellerSpinner = (Spinner) dialog.findViewById(R.id.spinner1);
								Button confirmButton = (Button) dialog.findViewById(R.id.btn_confirm);
								Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
								
								// The spinner lists usernames only, so the chosen name, not its
								// id, is passed on to the report.
								ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item,subUserNames);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								resellerSpinner.setAdapter(adapter);
															
								confirmButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The selected spinner item is read only when confirm is
										// pressed, so the report gets whatever the user picked
										// last.
										selectedSubUser = resellerSpinner.getSelectedItem().toString();
										dialog.dismiss();
										Intent i = new Intent(activity, ac_R_RSR.class);
										i.putExtra("KEY_userKey", userKey);
										i.putExtra("KEY_subUserName", selectedSubUser);
										i.putExtra("KEY_REPORT_TYPE", "Reseller Report");
										i.putExtra("KEY_REPORT_OPTION", "0");
										activity.startActivity(i);
									}
								});
								
								cancelButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
								

							} else if (success == 0) {

								Toast.makeText(activity, "No Reseller. ", Toast.LENGTH_SHORT).show();

							} else if (success == 2) {
								Toast.makeText(activity, " Time Out. ", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(activity, FakeActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								activity.startActivity(intent);

							} else if (success == 3) {
								Toast.makeText(activity, " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(activity, FakeActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								activity.startActivity(intent);

							} else {
								Toast.makeText(activity, " Time Out. ", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(activity, FakeActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								activity.startActivity(intent);


							}

						} catch (Exception ex) {

							// Any decrypt, JSON or dialog error ends up here and is shown as a
							// toast.
							progressDialog.dismiss();
							Toast.makeText(activity, ex.toString(), Toast.LENGTH_SHORT).show();
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				Toast.makeText(activity, error.toString(), Toast.LENGTH_SHORT).show();

			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Volley calls this when it builds the body, so it sends the values the fields
				// hold at that moment; userKey and deviceId go in plain, and only the payload is
				// encrypted.
				Map<String, String> map = new HashMap<>();
				map.put(KEY_USERKEY, userKey);
				map.put(KEY_DEVICE, deviceId);
				map.put(KEY_DATA, encryptedData);
				return map;
			}
		};

		// Each call builds its own queue and stops it once this one request finishes, so no queue
		// lives on between taps.
		RequestQueue mRequestQueue = Volley.newRequestQueue(activity);
		mRequestQueue.addRequestFinishedListener(request -> mRequestQueue.stop());
		// Allows 120000 ms per attempt, with Volley's default retry count and backoff.
		strReq.setRetryPolicy(new DefaultRetryPolicy(120000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	    mRequestQueue.add(strReq);
		
	}

}
