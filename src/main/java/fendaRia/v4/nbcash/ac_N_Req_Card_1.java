/*
 * Asks the server which card countries a service offers and shows them in a three-column grid, or
 * shows the service's operators instead when the reply lists one country or none. onCreate reads
 * the user's settings from the MyPref preferences and the service details from the launching
 * intent, builds the two tabs and the toolbar, and, when a network connection is found, calls
 * loadCardList once. The encrypted reply fills parallel id and name arrays that the tap listeners
 * later index by grid position: a country tap opens ac_N_Req_Card_2 and an operator tap opens
 * ac_N_Req_Card_3. Failure codes in the reply either show the server's error text or restart the
 * app at FakeActivity.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.CountryAdapter;
import app.adapter.CountryItem;
import app.adapter.DatabaseHelper;
import app.adapter.NetworkChecker;
import app.adapter.OperatorAdapter;
import app.adapter.OperatorItem;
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
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the card countries of a service, or its operators when no more than one country is listed.
 */
public class ac_N_Req_Card_1 extends AppCompatActivity 
{
	/**
	 * lockStatus comes from KEY_lock and only picks the toolbar icon; serviceId comes from the
	 * intent, is sent to the server and is passed on to the next screen.
	 */
	private int lockStatus, serviceId;
	/**
	 * encryptedData holds the hex ciphertext that loadCardList builds; it is a field because
	 * getParams reads it later, when Volley actually sends the request.
	 */
	private String encryptedData = "", brand = "", deviceId = "", userKey = "", userName = "", serviceName = "", baseUrl = "", fullUrl = "", countryId = "", domain = "";
    private Boolean isConnected = false;
    
   private ProgressDialog progressDialog;
   private NetworkChecker networkChecker;
   
   /**
    * Parallel arrays filled from the server reply: index i of the ids and the names belongs to
    * grid position i, which the tap listeners rely on. They hold nothing until a reply with
    * success 1 arrives.
    */
   private String [] countryIds, countryNames, operatorIds, operatorNames;
   /**
    * Backing lists handed to the adapters. They are created in onCreate before the request goes
    * out, so the reply can append to them.
    */
   private ArrayList countryItems, operatorItems;
   private GridLayoutManager countryLayoutManager, operatorLayoutManager;
   private RecyclerView countryRecycler, operatorRecycler;
   private CountryAdapter countryAdapter;
   private OperatorAdapter operatorAdapter;
   private DatabaseHelper dbHelper; 
   private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.req_card_1);
        dbHelper = new DatabaseHelper(this);
        countryItems = new ArrayList<>();
        operatorItems = new ArrayList<>();
        
        // Values stored under MyPref elsewhere in the app. Missing string keys read as null, and a
        // missing KEY_lock reads as 0, which shows the normal icon.
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
   		userName = pref.getString("KEY_userName", null);
   		deviceId = pref.getString("KEY_deviceId", null);
   		brand = pref.getString("KEY_brand", null);
   		baseUrl = pref.getString("KEY_url", null);
   		 lockStatus = pref.getInt("KEY_lock", 0);
   		domain = pref.getString("domain", "");
   		fullUrl = domain + getResources().getString(R.string.postCardData);
   		
   		// The launching screen supplies the user key and the service. A missing KEY_serviceId
   		// reads as 0.
   		Intent intentExtra = getIntent();
        userKey = intentExtra.getStringExtra("KEY_userKey");
        serviceId = intentExtra.getIntExtra("KEY_serviceId", 0);
        serviceName = intentExtra.getStringExtra("KEY_serviceName");
        countryId = intentExtra.getStringExtra("KEY_countryId");
        
        // The first tab, labelled with the service name, holds the card grids; the second tab
        // shows the R.id.tabReports content.
        final TabHost tabHost = (TabHost) findViewById(R.id.tabReloadHost);       
        tabHost.setup();
        
        TabHost.TabSpec spec = tabHost.newTabSpec(serviceName);
        spec.setContent(R.id.tabReloadBalance);
        spec.setIndicator(serviceName);
        tabHost.addTab(spec);
        
        spec = tabHost.newTabSpec("Reports");       
        spec.setContent(R.id.tabReports);
        spec.setIndicator("Reports");        
        tabHost.addTab(spec);
        
        toolbar = (Toolbar)findViewById(R.id.toolBar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView appIcon = toolbar.findViewById(R.id.appIcon);
        // A KEY_lock value of 1 shows the lock icon; any other value shows the normal one.
        if (lockStatus == 1){
        	appIcon.setImageResource(R.drawable.lock_rotate);
        }else{
        	appIcon.setImageResource(R.drawable.mni);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
        
        // The back arrow does not simply finish this screen. It starts SecondActivity with the
        // user key, and NEW_TASK with CLEAR_TASK removes the card screens from the back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent myIntent = new Intent(ac_N_Req_Card_1.this, SecondActivity.class);
                myIntent.putExtra("KEY_userKey", userKey);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(myIntent);
            }
        });
        
        // One non-cancellable dialog covers the request. Both Volley callbacks dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked only once, here. With no connection nothing is requested, the
        // grids stay empty and only a toast is shown.
        isConnected = networkChecker.isConnected();
        
        new ReportMenu(this, userKey);
        new ServiceListManager(this, userKey);
        
        // Both grids use three columns. The reply makes only one of them visible, depending on how
        // many countries come back.
        countryLayoutManager = new GridLayoutManager(this, 3);
  		countryRecycler = (RecyclerView) findViewById(R.id.cList);
  		countryRecycler.setHasFixedSize(true);
  		countryRecycler.setLayoutManager(countryLayoutManager);
  		
  		operatorLayoutManager = new GridLayoutManager(this, 3);
  		operatorRecycler = (RecyclerView) findViewById(R.id.opList);
  		operatorRecycler.setHasFixedSize(true);
  		operatorRecycler.setLayoutManager(operatorLayoutManager);
  		   
        if(isConnected){
        	loadCardList();
		}
		else{ 
			Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
		}
        
        // Tapping a country opens ac_N_Req_Card_2 for that country. position indexes countryIds
        // and countryNames, which line up with the adapter's items because all three are filled in
        // the same loop.
        countryRecycler.addOnItemTouchListener(new RecyclerTapListener(ac_N_Req_Card_1.this, 
  				new RecyclerTapListener.OnItemClickListener() {
  	        		public void onItemClick(View view, int position) {
  	        			Intent myIntent = new Intent(ac_N_Req_Card_1.this, ac_N_Req_Card_2.class);
  	        			myIntent.putExtra("KEY_userKey", userKey);
  	        			myIntent.putExtra("KEY_serviceId", serviceId);
  	        			myIntent.putExtra("KEY_serviceName", serviceName);
  	        			myIntent.putExtra("KEY_countryId", countryIds[position]);
  	        			myIntent.putExtra("KEY_countryName", countryNames[position]);
  	        			startActivity(myIntent);
  	        		}
  	        	}
  			)
  		);
        
        // Tapping an operator skips the country step and opens ac_N_Req_Card_3 with an empty
        // country name, since this grid is only filled when at most one country came back.
        operatorRecycler.addOnItemTouchListener(new RecyclerTapListener(ac_N_Req_Card_1.this, 
  				new RecyclerTapListener.OnItemClickListener() {
  	        		public void onItemClick(View view, int position) {
  	        			Intent myIntent = new Intent(ac_N_Req_Card_1.this, ac_N_Req_Card_3.class);
  	        			myIntent.putExtra("KEY_userKey", userKey);
  	        			myIntent.putExtra("KEY_serviceId", serviceId);
  	        			myIntent.putExtra("KEY_serviceName", serviceName);
  	        			myIntent.putExtra("KEY_opId", operatorIds[position]);
  	        			myIntent.putExtra("KEY_opName", operatorNames[position]);
  	        			myIntent.putExtra("KEY_countryName", "");
  	        			startActivity(myIntent);
  	        		}
  	        	}
  			)
  		);
    }
    /**
     * Builds the request body, encrypts it and posts it to baseUrl + /getCardCnt. The result
     * arrives later on the Volley callbacks, which fill one of the two grids.
     */
    private void loadCardList() 
    {
    	// creating a hash map
  	    Map <String, String> parameters = new HashMap <> ();
  	    // The map's toString form, braces around key=value pairs, is the text that gets encrypted,
  	    // so the server receives that text rather than JSON. HashMap gives no fixed key order.
  	    parameters.put("KEY_USERNAME", userName);
  	    parameters.put("KEY_SERVICE", String.valueOf(serviceId));
  	    
  	    //Encrypt the data
		try {
			// AesCipher encrypts the text, and toHex turns the bytes into a hex string so the
			// result can travel as a plain form field. If encryption throws, a toast shows the
			// exception.
			encryptedData = AesCipher.toHex(new AesCipher().encrypt(parameters.toString()));
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
		}    
        progressDialog.show();
    	// The endpoint is built from KEY_url read in onCreate.
    	String url = baseUrl + "/getCardCnt";
    	
    	StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() { 
            @Override 
            public void onResponse(String response) {
                // The dialog is dismissed first, so it closes whatever the reply says.
                progressDialog.dismiss();
    			try {
                    //Decrypt the data
    				AesCipher cipher = new AesCipher();
    				// The reply body is itself ciphertext. It is decrypted, then parsed as a JSON
    				// object whose success field picks the branch.
    				String original = new String(cipher.decrypt(response));
                   	JSONObject json = new JSONObject(original);
                    int success = json.getInt("success");
                    
                    if (success == 1){
                    	JSONArray countryList = json.getJSONArray("cList");
                    	
                    	// More than one country means the user must choose. For example, a cList
                    	// of 3 entries fills the country grid with 3 tiles. A cList of 1 or 0
                    	// entries falls to the else branch, and the opList from the same reply is
                    	// shown instead.
                    	if (countryList.length() > 1){
                    		countryRecycler.setVisibility(View.VISIBLE);
                    		countryIds = new String[countryList.length()];
        					countryNames = new String[countryList.length()];
                        	for (int i = 0; i < countryList.length(); i++) {
        		                JSONObject country = countryList.getJSONObject(i);
        		                // Each entry must carry cntID and cname; a missing key throws and
        		                // lands in the catch below.
        		                countryIds[i] = country.getString("cntID");
        		                countryNames[i] = country.getString("cname");
        		                StringUtils.normalize(countryNames[i].toLowerCase().replaceAll(" ", ""));
        		                countryItems.add(new CountryItem(countryIds[i], countryNames[i]));	                
        		            }
                        	// A new adapter is attached over the shared countryItems list once the
                        	// loop has filled it.
                        	countryAdapter = new CountryAdapter(ac_N_Req_Card_1.this, countryItems);
              		  		countryRecycler.setAdapter(countryAdapter);
              		  		countryAdapter.notifyDataSetChanged();
              		 		TextView manualCodeForm = findViewById(R.id.manualCodeForm);
              		  		manualCodeForm.setText("Choose Country:");
                    	}
                    	else{
                    		operatorRecycler.setVisibility(View.VISIBLE);
                    		JSONArray opList = json.getJSONArray("opList");
        					operatorIds = new String[opList.length()];
        					operatorNames = new String[opList.length()];
                       	
        					for (int i = 0; i < opList.length(); i++) {
        		                JSONObject operator = opList.getJSONObject(i);
        		                // comCode becomes the operator id that ac_N_Req_Card_3 receives as
        		                // KEY_opId.
        		                operatorIds[i] = operator.getString("comCode");
        		                operatorNames[i] = operator.getString("oname");
        		                StringUtils.normalize(operatorNames[i].toLowerCase().replaceAll(" ", ""));
        		                operatorItems.add(new OperatorItem(operatorIds[i], operatorNames[i]));	                
        		            }
        					operatorAdapter = new OperatorAdapter(ac_N_Req_Card_1.this, operatorItems);
        					operatorRecycler.setAdapter(operatorAdapter);
        					operatorAdapter.notifyDataSetChanged();
        					TextView manualCodeForm = findViewById(R.id.manualCodeForm);
              		  		manualCodeForm.setText("Choose Operator:");
                    	}
                    }
                    else{
                        // For codes other than 1: 0 shows the server's error text and stays on
                        // this screen. 2, 3 and every other value show a toast and start
                        // FakeActivity with the task cleared, so the user cannot go back to this
                        // screen.
                        if (success == 0){
                        	String error = json.getString("error");
                        	Toast.makeText(ac_N_Req_Card_1.this.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        }  
                        else if (success == 2)
                        {
                        	Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
    	        			Intent myIntent = new Intent(ac_N_Req_Card_1.this, FakeActivity.class);
    	        			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	        			startActivity(myIntent);
                    	}
                        else if (success == 3)
                        {
                        	Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
    	        			Intent myIntent = new Intent(ac_N_Req_Card_1.this, FakeActivity.class);
    	        			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	        			startActivity(myIntent);
                    	}
                    	else{
                    		Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
    	        			Intent myIntent = new Intent(ac_N_Req_Card_1.this, FakeActivity.class);
    	        			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	        			startActivity(myIntent);
                        }
                    }
                } catch (Exception e) {
                    // Decryption, JSON and missing-key failures all end here. The exception text
                    // is shown and no grid is filled.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        },

            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures, HTTP errors and timeouts reported by Volley end here, with
                    // the error's text shown.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                }
            }) {
            @Override
            protected Map<String, String >getParams(){
                Map<String, String > params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        // Adding request to request queue
        RequestQueue rQueue = Volley.newRequestQueue(this);
        // A fresh queue is made for each call and stopped once this request finishes, so its
        // worker threads do not outlive the single request.
        rQueue.addRequestFinishedListener(request -> rQueue.stop());
        // Each attempt may wait 120000 ms (two minutes) before Volley counts it as timed out.
        // Retries and backoff use Volley's defaults.
        sr.setRetryPolicy(new DefaultRetryPolicy(120000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        rQueue.add(sr); 
    }     
}
