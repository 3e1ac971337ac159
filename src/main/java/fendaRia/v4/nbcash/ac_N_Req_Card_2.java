/*
 * Asks the server which card operators a service has in the country chosen on ac_N_Req_Card_1, and
 * shows them in a three-column grid. onCreate reads the user's settings from MyPref and the
 * service and country from the launching intent, builds the tabs and the toolbar, and, when a
 * network connection is found, calls loadCardOperators once. The encrypted reply fills parallel
 * operator id and name arrays. The tap listener indexes those arrays by grid position to open
 * ac_N_Req_Card_3, passing the country name along. Reply codes other than 1 either show the
 * server's error text or restart the app at FakeActivity.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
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
 * Shows the card operators of a service in the chosen country.
 */
public class ac_N_Req_Card_2 extends AppCompatActivity 
{
	/**
	 * userId and userType are read from MyPref. lockStatus picks the toolbar icon. serviceId comes
	 * from the intent, is sent to the server and is passed on to the next screen.
	 */
	private int userId, userType, lockStatus, serviceId;
	/**
	 * countryId goes to the server as KEY_COUNTRY. countryName labels the header and goes on to
	 * ac_N_Req_Card_3. Both come from the intent.
	 */
	private String encryptedData = "", brand = "", deviceId = "", userKey = "", userName = "", serviceName = "", baseUrl = "", fullUrl = "", 
			   countryId = "", countryName = "", domain = "";
    private Boolean isConnected = false;
    
   private ProgressDialog progressDialog;
   private NetworkChecker networkChecker;
   private DatabaseHelper dbHelper;
   
    /**
     * Parallel arrays: index i of operatorIds and operatorNames matches grid position i, which the
     * tap listener depends on.
     */
    private String [] operatorIds, operatorNames;
    private ArrayList operatorItems;
    private GridLayoutManager operatorLayoutManager;
    private RecyclerView operatorRecycler;
    private OperatorAdapter operatorAdapter;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.req_card_2);
        dbHelper = new DatabaseHelper(this);
        operatorItems = new ArrayList<>();
        
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
   		// Missing int keys read as 0 and missing string keys read as null.
   		userId = pref.getInt("KEY_id", 0);
   		userName = pref.getString("KEY_userName", null);
   		userType = pref.getInt("KEY_type", 0);
   		deviceId = pref.getString("KEY_deviceId", null);
   		brand = pref.getString("KEY_brand", null);
   		baseUrl = pref.getString("KEY_url", null);
   		 lockStatus = pref.getInt("KEY_lock", 0);
   		domain = pref.getString("domain", "");
   		fullUrl = domain + getResources().getString(R.string.postCardData);
   		
   		// The intent carries the chosen country as well as the service. A missing KEY_serviceId
   		// reads as 0.
   		Intent intentExtra = getIntent();
        userKey = intentExtra.getStringExtra("KEY_userKey");
        serviceId = intentExtra.getIntExtra("KEY_serviceId", 0);
        serviceName = intentExtra.getStringExtra("KEY_serviceName");
        countryId = intentExtra.getStringExtra("KEY_countryId");
        countryName = intentExtra.getStringExtra("KEY_countryName");
        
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
        
        // The back arrow starts SecondActivity with the user key and clears the task, so the whole
        // card flow leaves the back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent myIntent = new Intent(ac_N_Req_Card_2.this, SecondActivity.class);
                myIntent.putExtra("KEY_userKey", userKey);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(myIntent);
            }
        });
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked only once. Without a connection only a toast is shown and the
        // grid stays empty.
        isConnected = networkChecker.isConnected();
        
        new ReportMenu(this, userKey);
        new ServiceListManager(this, userKey);
        
        operatorLayoutManager = new GridLayoutManager(this, 3);
  		operatorRecycler = (RecyclerView) findViewById(R.id.opList);
  		operatorRecycler.setHasFixedSize(true);
  		operatorRecycler.setLayoutManager(operatorLayoutManager);
  		   
        if(isConnected){
        	loadCardOperators();
		}
		else{ 
			Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
		}
        
        // Tapping an operator opens ac_N_Req_Card_3 with the ids, names and this screen's country
        // name for that grid position.
        operatorRecycler.addOnItemTouchListener(new RecyclerTapListener(ac_N_Req_Card_2.this, 
  				new RecyclerTapListener.OnItemClickListener() {
  	        		public void onItemClick(View view, int position) {
  	        			Intent myIntent = new Intent(ac_N_Req_Card_2.this, ac_N_Req_Card_3.class);
  	        			myIntent.putExtra("KEY_userKey", userKey);
  	        			myIntent.putExtra("KEY_serviceId", serviceId);
  	        			myIntent.putExtra("KEY_serviceName", serviceName);
  	        			myIntent.putExtra("KEY_opId", operatorIds[position]);
  	        			myIntent.putExtra("KEY_opName", operatorNames[position]);
  	        			myIntent.putExtra("KEY_countryName", countryName);
  	        			startActivity(myIntent);
  	        		}
  	        	}
  			)
  		);
    }
    /**
     * Sends the user name, service and country, encrypted, to baseUrl + /getCardOpt, and fills the
     * operator grid from the reply on Volley's callback.
     */
    private void loadCardOperators() 
    {
    	// creating a hash map
  	    Map <String, String> parameters = new HashMap <> ();
  	    parameters.put("KEY_USERNAME", userName);
  	    parameters.put("KEY_SERVICE", String.valueOf(serviceId));
  	    parameters.put("KEY_COUNTRY", countryId);
  	   	// Prints the plain parameter map to standard output, which on Android goes to the system
  	   	// log.
  	   	System.out.println("para =================>>> " + parameters);
  	    
  	    //Encrypt the data
		try {
			// The map's toString text is encrypted and hex-encoded, and getParams later sends it
			// as KEY_DATA. If encryption throws, a toast shows the exception.
			encryptedData = AesCipher.toHex(new AesCipher().encrypt(parameters.toString()));
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
		}    
        progressDialog.show();
    	String url = baseUrl + "/getCardOpt";
    	
    	StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() { 
            @Override 
            public void onResponse(String response) {
                progressDialog.dismiss();
    			try {
                    //Decrypt the data
    				AesCipher cipher = new AesCipher();
    				// The reply is decrypted before being parsed as JSON; its success field picks
    				// the branch.
    				String original = new String(cipher.decrypt(response));
                   	JSONObject json = new JSONObject(original);
                    int success = json.getInt("success");
                    
                    // Only success 1 fills the grid. Each opList entry supplies comCode as the id
                    // and oname as the name, and a missing key throws into the catch below.
                    if (success == 1){
                    	JSONArray opList = json.getJSONArray("opList");
    					operatorIds = new String[opList.length()];
    					operatorNames = new String[opList.length()];
                   	
    					for (int i = 0; i < opList.length(); i++) {
    		                JSONObject operator = opList.getJSONObject(i);
    		                operatorIds[i] = operator.getString("comCode");
    		                operatorNames[i] = operator.getString("oname");
    		                StringUtils.normalize(operatorNames[i].toLowerCase().replaceAll(" ", ""));
    		                operatorItems.add(new OperatorItem(operatorIds[i], operatorNames[i]));	                
    		            }
    					operatorAdapter = new OperatorAdapter(ac_N_Req_Card_2.this, operatorItems);
    					operatorRecycler.setAdapter(operatorAdapter);
    					operatorAdapter.notifyDataSetChanged();
    					TextView manualCodeForm = findViewById(R.id.manualCodeForm);
    					// The header shows the path taken, for example a countryName of France
    					// gives "France > Choose Operator:". An empty name gives just "Choose
    					// Operator:".
    					if(StringUtils.isNotEmpty(countryName)){
    						manualCodeForm.setText(countryName + " > Choose Operator:");
    					}
    					else{
    						manualCodeForm.setText("Choose Operator:");
    					}
                    }
                    else{
                        // 0 shows the server's error text and stays on this screen. 2, 3 and any
                        // other code show a toast and start FakeActivity with the task cleared.
                        if (success == 0){
                        	String error = json.getString("error");
                        	Toast.makeText(ac_N_Req_Card_2.this.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        }  
                        else if (success == 2)
                        {
                        	Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
    	        			Intent myIntent = new Intent(ac_N_Req_Card_2.this, FakeActivity.class);
    	        			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	        			startActivity(myIntent);
                    	}
                        else if (success == 3)
                        {
                        	Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
    	        			Intent myIntent = new Intent(ac_N_Req_Card_2.this, FakeActivity.class);
    	        			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	        			startActivity(myIntent);
                    	}
                    	else{
                    		Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
    	        			Intent myIntent = new Intent(ac_N_Req_Card_2.this, FakeActivity.class);
    	        			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	        			startActivity(myIntent);
                        }
                    }
                } catch (Exception e) {
                    // Decryption, JSON and missing-key failures end here with the exception text
                    // shown.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        },

            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Volley network, HTTP and timeout failures end here.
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
        // A queue is made for this single request and stopped as soon as the request finishes.
        rQueue.addRequestFinishedListener(request -> rQueue.stop());
        // Each attempt may wait 120000 ms before timing out. Retries and backoff use Volley's
        // defaults.
        sr.setRetryPolicy(new DefaultRetryPolicy(120000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        rQueue.add(sr); 
    }      
}
