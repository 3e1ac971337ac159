/*
 * Shows one complaint thread as a chat list and lets the user post replies to it. onCreate reads
 * session values from the "MyPref" shared preferences and the user key and complaint id from the
 * launching intent, builds the two tabs and the toolbar, then calls loadComplain, which POSTs an
 * AES-encrypted, hex-encoded map to url + "/complainView" and fills the list from the decrypted
 * JSON reply. Tapping send hides the button and calls sendReply, which POSTs to url +
 * "/complainReplay"; on success the activity starts a fresh copy of itself with the same extras,
 * so the thread, including the new reply, is reloaded from the server. Both requests write the
 * shared encryptedData field just before building the request, and getParams reads it back when
 * Volley sends the body. A success code of 2, 3 or any value other than 0 and 1 sends the user to
 * FakeActivity on a cleared task.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.ChatAdapter;
import app.adapter.ChatMessage;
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
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    private ListView chatList;
    private EditText messageInput;
    private ImageButton sendButton;
    /**
     * url is the server base that each endpoint path is appended to; message holds the text taken
     * from the input box by the send handler and is read by sendReply; encryptedData is
     * overwritten by every request and read later from getParams.
     */
    private String brand,url,deviceId,encryptedData,message;
    /**
     * lock equal to 1 selects the lock icon in the toolbar, and every other value, including the
     * default 0, selects the unlock icon.
     */
    private int userLevel,lock;

    private Toolbar toolbar;

    private ProgressDialog progressDialog;
    private NetworkChecker connectionChecker;

    private ChatAdapter chatAdapter;
    /**
     * Raw list of ChatMessage objects parsed from the server reply; it is created in onCreate
     * before loadComplain runs, because the response handler appends to it.
     */
    private ArrayList chatItems;
    private String userName,userKey,complainId,title;
    /**
     * Parallel arrays rebuilt for each reply, where index i of every array describes the same
     * message.
     */
    private String [] senders,times,messages,positions;

    /**
     * Connectivity snapshot taken once in onCreate.
     */
    private Boolean isConnected = false;

    /**
     * Selects the last row so the newest message is visible; with 5 messages it selects position
     * 4.
     */
    private void scrollToBottom(){
        chatList.setSelection(chatList.getCount() - 1);
    }
    /**
     * Fetches the complaint given by complainId and renders its messages; the progress dialog is
     * shown before the request and dismissed in each listener path.
     */
    private void loadComplain() {

        // HashMap.toString turns this into a brace-wrapped "key=value, ..." text with no fixed
        // entry order, and that text is what gets encrypted.
        Map<String, String> data = new HashMap<String, String>();
        data.put("KEY_USERNAME",userName);
        data.put("KEY_USERLEVEL", String.valueOf(userLevel));
        data.put("COMPLAINID",complainId);

        try {
            AesCipher cipher = new AesCipher();

            // If encryption throws, only a toast is shown and the request below still goes out
            // with whatever encryptedData held before, which is null on the first call.
            encryptedData = cipher.toHex(cipher.encrypt(data.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }

        // The dialog is non-cancelable, so the screen stays blocked until one of the listeners
        // dismisses it.
        progressDialog.show();
        // Building the path from two literals gives url + "/complainView".
        Request request = new StringRequest(Request.Method.POST, (url + "/complain" + "View"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        try{
                            AesCipher cipher = new AesCipher();
                            // The raw response body is decrypted first, and only then parsed as
                            // JSON.
                            String decryptData = new String(cipher.decrypt(response));

                            JSONObject object = new JSONObject(decryptData);

                            // 1 carries the thread, 0 carries an "error" text to show, 3 means the
                            // IP was refused, and 2 or any other value is treated as a time-out.
                            int success = object.getInt("success");
                            if (success == 1) {
                                JSONObject complain = object.getJSONObject("complain");
                                title = complain.getString("title");

                                JSONArray array = complain.getJSONArray("data");
                                if (!array.equals(null)) {

                                    // Each array is sized to the number of entries in this reply,
                                    // e.g. 3 messages give four arrays of length 3.
                                    senders = new String[array.length()];
                                    times = new String[array.length()];
                                    messages = new String[array.length()];
                                    positions = new String[array.length()];

                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        senders[i] = obj.getString("sender");
                                        times[i] = obj.getString("time");

                                        messages[i] = obj.getString("msg");

                                        positions[i] = obj.getString("position");
                                        // Entries go into chatItems first; they are shown only by
                                        // the second loop, once the adapter exists.
                                        chatItems.add(new ChatMessage(senders[i], times[i], messages[i], positions[i]));
                                    }
                                    // The adapter starts from an empty list and is filled one item
                                    // at a time through addChatItem, so each item triggers a
                                    // refresh and a scroll, and after the loop the last message is
                                    // selected (position 2 for 3 messages).
                                    chatAdapter= new ChatAdapter(ChatActivity.this,new ArrayList<ChatMessage>());
                                    chatList.setAdapter(chatAdapter);

                                    for (int i=0; i < chatItems.size() ; i++){
                                        ChatMessage data = (ChatMessage) chatItems.get(i);
                                        addChatItem(data);
                                    }
                                }
                            }else if (success == 0) {
                                String error = object.getString("error");
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ChatActivity.this, FakeActivity.class);
                                // NEW_TASK together with CLEAR_TASK removes every activity in the
                                // task, so Back cannot return to this screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ChatActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }else{
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ChatActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }catch (Exception e){
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }
        };

        // Add the request to the RequestQueue.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // 120000 ms timeout, one retry, and a backoff multiplier of 1, so the retry also waits 120
        // s.
        request.setRetryPolicy(new DefaultRetryPolicy(120000,1,1));
        requestQueue.add(request);
    }

    /**
     * Posts the typed message as a reply; no progress dialog is used here, and the hidden send
     * button serves as the busy state until a listener either restarts the activity or shows the
     * button again.
     */
    private void sendReply(){

        Map<String, String> data = new HashMap<String, String>();
        data.put("KEY_USERNAME",userName);
        data.put("KEY_USERLEVEL", String.valueOf(userLevel));
        data.put("COMPLAINID",complainId);
        // message must be set before this call; the send click handler assigns it just before
        // calling sendReply.
        data.put("MESSAGE",message);

        try {
            AesCipher cipher = new AesCipher();

            encryptedData = cipher.toHex(cipher.encrypt(data.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }

        Request request = new StringRequest(Request.Method.POST, (url + "/complain" + "Replay"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try{
                            AesCipher cipher = new AesCipher();
                            String decryptData = new String(cipher.decrypt(response));

                            JSONObject object = new JSONObject(decryptData);

                            int success = object.getInt("success");

                            if (success == 1) {
                                // Restarting with the same two extras makes the new instance run
                                // loadComplain again, and finish() removes this copy; NO_ANIMATION
                                // keeps the swap from showing a transition.
                                Intent intent = new Intent(ChatActivity.this, ChatActivity.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.putExtra("KEY_complainId", complainId);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                                finish();
                            }else if (success == 0) {
                                String error = object.getString("error");
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                                // The button is shown again so the user can retry after a refused
                                // reply; the catch block and the error listener do the same.
                                sendButton.setVisibility(View.VISIBLE);
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ChatActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ChatActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }else{
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ChatActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }catch (Exception e){
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                            sendButton.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                        sendButton.setVisibility(View.VISIBLE);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }
        };

        // Add the request to the RequestQueue.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        request.setRetryPolicy(new DefaultRetryPolicy(120000,1,1));
        requestQueue.add(request);
    }
    // Add a new Chat ChatItem to the Message adapter
    public void addChatItem(ChatMessage item) {
        // Each call refreshes the whole list view, then scrolls to the bottom.
        chatAdapter.addMessage(item);
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs_chat);
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        // The first tab shows the chatTab layout and the second shows reportsTab; the tag and the
        // label use the same text.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("View Complain");
        tabSpec.setContent(R.id.chatTab);
        tabSpec.setIndicator("View Complain");
        tabHost.addTab(tabSpec);

        TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Reports");
        tabSpec1.setContent(R.id.reportsTab);
        tabSpec1.setIndicator("Reports");
        tabHost.addTab(tabSpec1);

        // For Shared Preferences.
        SharedPreferences Pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = Pref.getString("KEY_brand", null);
        userName = Pref.getString("KEY_userName", null);
        userLevel = Pref.getInt("KEY_type", 0);
        deviceId = Pref.getString("KEY_deviceId", null);
        url = Pref.getString("KEY_url", null);
        lock = Pref.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        // Both extras are null if the starting intent did not supply them; they are sent as given
        // in every request.
        userKey = intent.getStringExtra("KEY_userKey");
        complainId = intent.getStringExtra("KEY_complainId");

        toolbar = findViewById(R.id.app_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView lockButton = toolbar.findViewById(R.id.lockButton);
        if (lock == 1) {
            lockButton.setImageResource(R.drawable.ic_lock);
        } else {
            lockButton.setImageResource(R.drawable.ic_unlock);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation starts SecondActivity with the user key on a cleared task, not
                // by finishing this activity.
                Intent intent = new Intent(ChatActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionChecker = new NetworkChecker(getApplicationContext());
        isConnected = connectionChecker.isConnected();

        // Constructed for its side effects on this activity; no reference to it is kept.
        new ReportMenu(this,userKey);

        chatItems = new ArrayList ();

        chatList = findViewById(R.id.listMessages);
        messageInput = findViewById(R.id.textMessage);
        sendButton = findViewById(R.id.sendButton);
        // The request runs asynchronously, so its response is handled after onCreate returns, and
        // it is sent whatever isConnected holds.
        loadComplain();
        sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
            public void onClick(View view) {
                message = messageInput.getText().toString();
                // TextUtils.isEmpty only checks for null or zero length, so a message made only of
                // spaces is still sent.
                if(TextUtils.isEmpty(message)){
                    return;
                }else{
                    // Hiding the button blocks a second send of the same text while the reply is
                    // pending. A failed or refused reply shows it again; the success path replaces
                    // the whole screen instead.
                    sendButton.setVisibility(View.INVISIBLE);
                    sendReply();
                }
            }
        });
    }
}
