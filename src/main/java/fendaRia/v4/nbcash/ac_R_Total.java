/*
 * Shows a reseller's total report. onCreate builds two tabs and the toolbar from stored
 * preferences, finds the summary views and adds the ledger header. If a network is present, it
 * then posts an encrypted username and level to the server's totalReport endpoint. The decrypted
 * JSON reply adds one ledger row per service, with names looked up in the local database, and
 * derives sales, credit, due and difference totals, coloring the difference row by sign. Status
 * codes 2, 3 or unknown send the user to FakeActivity with a toast.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.DatabaseHelper;
import app.adapter.NetworkChecker;
import app.adapter.ReportMenu;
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
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ac_R_Total extends AppCompatActivity
{
	/**
	 * data holds the hex-encoded ciphertext built in posttotalReport and sent as KEY_DATA;
	 * serviceName is reset for each ledger row.
	 */
	private String url,data,brand,serviceName;

	private int userType;
	private String ukey,deviceId,uname;

	private ProgressDialog pd;
	private NetworkChecker nw;
	/**
	 * Read only once, in onCreate, to decide whether the request is sent at all.
	 */
	private Boolean        isInternetPresent = false;

	// View
	private Toolbar toolbar;
	private TextView resellerName, withdraw, difference, purchaseCredit, resellerCredit, tSale, totalCreditT, sale, returnT, totalDue, balance;
	private LinearLayout differenceRow;
	private TableRow sRow, rRow, pRow;
	private DatabaseHelper dbHelper;

	/**
	 * Parsed and derived in onResponse; the seven parsed values are reset to 0.0 before each
	 * parse, while totalDue2 and totalCreditS are recomputed from them.
	 */
	private double purchaseCredit2, resellerCredit2, returnT2, totalCreditS, balance2, transfer, sale2, totalDue2, payableBalance2;
	/**
	 * A value of 1 selects the reversed lock icon; any other value selects the normal one.
	 */
	private int lock;
	private TableLayout ledger;
	/**
	 * Parallel arrays indexed by report entry (service id, amount, cost), reallocated to the
	 * report's length on each successful reply.
	 */
	private int[] serviceID;
	private double[] bAmount;
	private double[] credit;
	/**
	 * Sum of the cost of every report entry; it starts at 0.0 and onResponse only adds to it.
	 */
	private double totalSales=0.0;

	@Override
	protected void onCreate(Bundle b)
	{
		super.onCreate(b);
		setContentView(R.layout.activity_report_total);
		dbHelper = new DatabaseHelper(this);

		// Total Report Tabs Start
		TabHost tabHost=this.findViewById(R.id.totalReport_tab_host1);
		// setup() must run before addTab when the TabHost is found by id rather than hosted by a
		// TabActivity.
		tabHost.setup();

		//Fixed Starts
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("Total Report");
		tabSpec.setContent(R.id.totalSalesStatement);
		tabSpec.setIndicator("Total Report");
		tabHost.addTab(tabSpec);

		//Online Starts
		TabHost.TabSpec tSpecOnline = tabHost.newTabSpec("Reports");
		tSpecOnline.setContent(R.id.totalOnline);
		tSpecOnline.setIndicator("Reports");
		tabHost.addTab(tSpecOnline);

//Toolbar Starts
		SharedPreferences sp=getSharedPreferences("MyPref",MODE_PRIVATE);
		// Missing preference keys give null strings and 0 ints; a null brand leaves the toolbar
		// title empty.
		brand=sp.getString("KEY_brand",null);
		uname=sp.getString("KEY_userName",null);
		userType=sp.getInt("KEY_type",0);
		deviceId=sp.getString("KEY_deviceId",null);
		url=sp.getString("KEY_url",null);
		lock=sp.getInt("KEY_lock",0);
		// The user key comes from the launching intent, not preferences; it is passed on to
		// SecondActivity and sent as KEY_USERKEY.
		ukey = getIntent().getStringExtra("KEY_userKey");

		toolbar=(Toolbar)findViewById(R.id.MyToolBar);
		toolbar.setTitle(brand);
		setSupportActionBar(toolbar);

		ImageView lockSwitch = (ImageView) toolbar.findViewById(R.id.kimage);
		if(lock == 1){lockSwitch.setImageResource(R.drawable.ic_lock_reverse);
		} else {lockSwitch.setImageResource(R.drawable.ic_lock);}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent i=new Intent(ac_R_Total.this,SecondActivity.class);
				i.putExtra("KEY_userKey", ukey);
				// NEW_TASK with CLEAR_TASK removes this activity and the rest of its task, so back
				// navigation leaves a fresh SecondActivity as the only screen.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}});
//Toolbar Ends

//Initialize Views
		resellerName = (TextView)findViewById(R.id.reName1);
		withdraw = (TextView)findViewById(R.id.tWithdraw1);
		difference = (TextView)findViewById(R.id.difference1);
		purchaseCredit = (TextView)findViewById(R.id.pCredit1);
		resellerCredit = (TextView)findViewById(R.id.reCredit1);
		tSale = (TextView)findViewById(R.id.tSale11);
		returnT = (TextView)findViewById(R.id.retuenT1);
		sale = (TextView)findViewById(R.id.oSale1);
		totalCreditT = (TextView)findViewById(R.id.totalCredit11);
		balance = (TextView)findViewById(R.id.SBalance1);
		totalDue = (TextView)findViewById(R.id.dueUpto1);


		differenceRow = (LinearLayout)findViewById(R.id.coloredRow1);
		sRow  = (TableRow)findViewById(R.id.saleRow1);
		rRow  = (TableRow)findViewById(R.id.resellerRow1);
		pRow  = (TableRow)findViewById(R.id.purchCommRow1);

		// Set Username & ID
		resellerName.setText("Reseller: "+uname+"("+userType+")");

		// Create Pop Up Dialogs
		pd = new ProgressDialog(ac_R_Total.this);
		pd.setMessage("Loading.....");
		// Not cancelable, so the user cannot dismiss it mid-request; the response, exception and
		// error paths each dismiss it.
		pd.setCancelable(false);

		//Check Internet Connection
		nw = new NetworkChecker(getApplicationContext());
		isInternetPresent = nw.isConnected();

		new ReportMenu(this, ukey );

		// Must run before posttotalReport: it assigns ledger, which onResponse appends rows to,
		// and puts the header row first.
		addHeaderRow();

		// Check Internet Connection
		if (isInternetPresent) {

			// Request from server
			posttotalReport();

		} else {
			// Offline, no request is made and the ledger shows only its header.
			Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
		}

	}

	public void addHeaderRow() {

		ledger = (TableLayout) findViewById(R.id.ledgerTable);
		ledger.setBackgroundColor(getResources().getColor(R.color.colorCard));

		TableRow rowHeader = new TableRow(this);
		rowHeader.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		// Data rows in onResponse add name, amount and cost views in this same order so that their
		// cells line up under these titles.
		TextView column1 = new TextView(this);
		column1.setText("Service Name");
		column1.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
		column1.setTypeface(null, Typeface.BOLD);
		column1.setPadding(10, 5, 10, 5);
		rowHeader.addView(column1);

		TextView column2 = new TextView(this);
		column2.setText("Amount");
		column2.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
		column2.setTypeface(null, Typeface.BOLD);
		column2.setGravity(Gravity.RIGHT);
		column2.setPadding(10, 5, 10, 5);
		rowHeader.addView(column2);

		TextView column3 = new TextView(this);
		column3.setText("Cost");
		column3.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
		column3.setTypeface(null, Typeface.BOLD);
		column3.setPadding(20, 5, 10, 5);
		rowHeader.addView(column3);

		ledger.addView(rowHeader,new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

	}

	/**
	 * Builds the encrypted payload, shows the progress dialog and queues a POST; all rendering
	 * happens later in the response listener.
	 */
	private void posttotalReport() {
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("KEY_USERNAME", uname);
		params.put("KEY_USERLEVEL", String.valueOf(userType));
		try {
			AesCipher cipher = new AesCipher();
			// HashMap.toString gives text like {KEY_USERNAME=..., KEY_USERLEVEL=...} with
			// unspecified key order; if encryption throws, a toast shows and the request is still
			// sent with data's earlier value.
			data = AesCipher.toHex(cipher.encrypt(params.toString()));
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
		}
		// Progress bar show
		pd.show();

		//Server Request
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url + "/totalReport",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						// Volley delivers responses on the main thread, so the views below are
						// updated directly.
						pd.dismiss();

						try
						{
							AesCipher cipher = new AesCipher();

							// The body is ciphertext; a decryption or JSON failure lands in the
							// catch below and shows the exception text.
							String final_result = new String(cipher.decrypt(response));
							System.out.println("ReportTotalActivity response ====>>" + final_result);

							JSONObject json = new JSONObject(final_result);
							int success = json.getInt("success");
							if (success==1)
							{
								// Parsing Json String
								String transfers = "";
								String returns = "";
								String resellerBalance = "";
								String paybleBalance = "";

								String pCredit = "";
								String oSale = "";
								String reCredit = "";

								// These four values have thousands commas stripped, e.g.
								// "1,250.50" becomes "1250.50"; transfer, return and balance are
								// parsed as sent, so a comma there makes parseDouble throw into
								// the catch.
								resellerBalance = json.getString("rBalance").replaceAll(",","");
								oSale = json.getString("bSell").replaceAll(",","");
								reCredit = json.getString("rcomm").replaceAll(",","");
								pCredit = json.getString("pcomm").replaceAll(",","");

								transfers = json.getString("transfer");
								returns = json.getString("return");
								paybleBalance = json.getString("balance");
								// Resetting first means an empty string from the server counts as
								// zero.
								balance2 =0.0;
								sale2 =0.0;
								transfer = 0.0;
								returnT2 = 0.0;
								resellerCredit2 = 0.0;
								purchaseCredit2 = 0.0;
								payableBalance2 = 0.0;

								// Reseller Balance
								if (StringUtils.isNotEmpty(resellerBalance))
								{
									balance2 = Double.parseDouble(resellerBalance);
								}

								if (StringUtils.isNotEmpty(oSale))
								{
									sale2 = Double.parseDouble(oSale);
								}

								if (StringUtils.isNotEmpty(transfers))
								{
									transfer = Double.parseDouble(transfers);
								}

								if (StringUtils.isNotEmpty(returns))
								{
									returnT2 = Double.parseDouble(returns);
								}

								if (StringUtils.isNotEmpty(paybleBalance))
								{
									payableBalance2 = Double.parseDouble(paybleBalance);
								}

								// Purchase earn total
								if (StringUtils.isNotEmpty(pCredit))
								{
									purchaseCredit2 = Double.parseDouble(pCredit);
								}

								// Reseller earn total
								if (StringUtils.isNotEmpty(reCredit))
								{
									resellerCredit2 = Double.parseDouble(reCredit);
								}

								// getJSONArray throws if "report" is missing or not an array, and
								// then nothing below is displayed.
								JSONArray report = json.getJSONArray("report");

								if(!report.equals(null)){
									serviceID = new int[report.length()];
									bAmount = new double[report.length()];
									credit = new double[report.length()];
									for (int i = 0; i < report.length(); i++) {
										JSONObject entry = report.getJSONObject(i);
												serviceID[i] = entry.getInt("service_id");
												bAmount[i] = entry.getDouble("amount");
												credit[i] = entry.getDouble("cost");
												// totalSales sums the cost column, not the amount
												// column.
												totalSales = totalSales + credit[i];

												TableRow row = new TableRow(ac_R_Total.this);
												row.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
												// Stripes rows: even indexes, starting with the
												// first data row, are white and odd ones use
												// colorCard.
												if (i % 2 != 0) {
													row.setBackgroundColor(getResources().getColor(R.color.colorCard));
												} else {
													row.setBackgroundColor(Color.WHITE);
												}

												// If several rows match, the last one's name wins;
												// if none match, serviceName is empty.
												Cursor res = dbHelper.getServiceName(String.valueOf(serviceID[i]));
												serviceName = "";
												if (res.getCount() > 0) {
													while (res.moveToNext()) {
														serviceName = res.getString(0);
													}
												}
												// The cursor is closed on every entry, so each row
												// costs one database query.
												res.close();

												TextView serviceN = new TextView(ac_R_Total.this);
												serviceN.setText(String.valueOf(serviceName));
												serviceN.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
												serviceN.setPadding(10, 5, 10, 5);
												row.addView(serviceN);

												TextView bAmounts = new TextView(ac_R_Total.this);
												// String.valueOf prints doubles like 250.0, unlike
												// the two-decimal totals below.
												bAmounts.setText(String.valueOf(bAmount[i]));
												bAmounts.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
												bAmounts.setPadding(10, 5, 10, 5);
												bAmounts.setGravity(Gravity.RIGHT);
												row.addView(bAmounts);

												TextView credits = new TextView(ac_R_Total.this);
												credits.setText(String.valueOf(credit[i]));
												credits.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
												credits.setPadding(10, 5, 10, 5);
												credits.setGravity(Gravity.RIGHT);
												row.addView(credits);

												ledger.addView(row, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
											}
								}

								// Example: bSell 500 and rBalance 200 give sale2 300; totalSales
								// 1000 and balance 50 give totalDue2 1350; transfer 1200, pcomm
								// 30, rcomm 20 and return 100 give totalCreditS 1150, so diff is
								// -200.
								sale2 = sale2 - balance2;
								totalDue2  = totalSales  + payableBalance2 + sale2;
								totalCreditS = transfer + purchaseCredit2 + resellerCredit2 - returnT2;
								double diff = totalCreditS - totalDue2;

								// The sale, reseller and purchase rows are shown only for positive
								// values; otherwise they keep their layout visibility.
								if(sale2 > 0){

									sRow.setVisibility(View.VISIBLE);
									sale.setText(String.valueOf(sale2));

								}

								// String.format uses the default locale, so the decimal separator
								// may be a comma.
								tSale.setText(String.format("%.2f", totalSales));

								balance.setText(String.valueOf(payableBalance2));

								totalDue.setText(String.format("%.2f",totalDue2));

								// Reseller Credit
								if(resellerCredit2 > 0){

									rRow.setVisibility(View.VISIBLE);
									resellerCredit.setText(String.valueOf(resellerCredit2));
								}
								// Purchase Credit
								if(purchaseCredit2 > 0){

									pRow.setVisibility(View.VISIBLE);
									purchaseCredit.setText(String.valueOf(purchaseCredit2));
								}

								withdraw.setText(String.valueOf(transfer));

								returnT.setText(String.valueOf(returnT2));


								totalCreditT.setText(String.valueOf(totalCreditS));
								difference.setText(String.format("%.2f", diff));

								// Plus/Minus color changer
								if(diff > 0.0){
									differenceRow.setBackgroundColor(Color.parseColor("#B3E5FC"));
									difference.setTextColor(Color.parseColor("#01579B"));
								}
								if(diff < 0.0){
									differenceRow.setBackgroundColor(Color.parseColor("#FFCDD2"));
									difference.setTextColor(Color.parseColor("#B71C1C"));
								}
							}
							else if (success==0)
							{

							}
							else if(success==2) {
								Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
								Intent a_intent = new Intent(ac_R_Total.this, FakeActivity.class);
								a_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(a_intent);

							}
							else if(success==3) {
								Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
								Intent a_intent = new Intent(ac_R_Total.this, FakeActivity.class);
								a_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(a_intent);

							}
							else {

								Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
								Intent a_intent = new Intent(ac_R_Total.this, FakeActivity.class);
								a_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(a_intent);
							}

						}catch (Exception e)
						{
							pd.dismiss();
							Toast.makeText(getApplicationContext(),e.toString(), Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pd.dismiss();
				Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
			}
		}) {

			@Override
			protected Map<String, String> getParams() {

				// Posting parameters to server url
				HashMap<String,String> params = new HashMap<String, String>();
				params.put("KEY_USERKEY", ukey);
				params.put("KEY_DEVICE", deviceId);
				params.put("KEY_DATA", data);
				return params;
			}

		};

		//Setting Time out
		RequestQueue rq = Volley.newRequestQueue(this);
		// 120000 ms timeout with one retry; the backoff multiplier of 1.0 doubles the retry's
		// timeout to 240000 ms.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
		rq.add(stringRequest);

	}

}
