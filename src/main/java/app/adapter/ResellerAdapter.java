/*
 * Shows a paged list of resellers in a RecyclerView and gives each row a tap menu for payments,
 * history, editing, rates and details. Entries that are null render as a loading row. A scroll
 * listener asks the owner for more rows near the end of the list. A row tap copies that row's data
 * and the stored login values into adapter fields that every later dialog and request reads. "Add
 * Payment" runs an amount dialog, then a PIN dialog, then an encrypted POST; "View Details" runs a
 * similar POST and fills a details dialog.
 */
package app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import fendaRia.v4.nbcash.FakeActivity;
import fendaRia.v4.nbcash.R;
import fendaRia.v4.nbcash.ac_H_RSR_Pay;
import fendaRia.v4.nbcash.ac_RSR_Edit;
import fendaRia.v4.nbcash.ac_RSR_RateEdit;
import fendaRia.v4.nbcash.ac_RSR_list;

/**
 * Holds two kinds of holder: ResellerViewHolder for real entries and ProgressViewHolder for null
 * placeholders, chosen per position by getItemViewType.
 */
public class ResellerAdapter extends RecyclerView.Adapter {

    private final Context context;
    /**
     * Backing list, shared with the caller by reference, so the caller adds entries (or a null
     * loading marker) and then notifies the adapter. Each non-null element is cast to ResellerItem
     * when bound.
     */
    private ArrayList items = new ArrayList<>();
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder; only
     * ITEM_VIEW_TYPE is tested there, so any other code gets the loading layout.
     */
    private final int ITEM_VIEW_TYPE = 1;
    private final int LOADING_VIEW_TYPE = 0;
    /**
     * How many rows before the end the last visible row may be before the next page is requested.
     */
    private final int LOAD_MORE_THRESHOLD = 5;
    /**
     * Overwritten on every bind and read only inside onBindViewHolder to pick the alternating row
     * shade.
     */
    private int rowType;

    /**
     * True from the moment a load-more request fires until the owner calls resetLoading(), so
     * scrolling during a load does not fire the listener again.
     */
    private boolean loading;
    private int totalItemCount;
    private int lastVisiblePosition;

    /**
     * Owner callback set through setLoadMoreListener; may stay null, in which case scrolling near
     * the end only sets loading.
     */
    private OnLoadMoreListener loadMoreListener;

    /**
     * Adapter-wide state filled by the most recent row tap; the payment, PIN and details code all
     * read these fields rather than the row, so they always reflect the last tapped reseller.
     */
    private String resellerId, resellerName, userName, deviceId;
    private String serverUrl, userKey;
    /**
     * Hex string of the encrypted request payload, set by submitPayment() or showDetails() and
     * read later when Volley builds the POST body in getParams().
     */
    private String encryptedData;
    private ProgressDialog loadingDialog;

    /**
     * Values gathered from the amount dialog and the PIN dialog; balance here is the tapped row's
     * balance, separate from the local balance in onBindViewHolder.
     */
    private String balance, amount, paymentType, description, userPin;
    private int userLevel;
    private NetworkChecker connectionChecker;
    /**
     * Connectivity snapshot taken at row-tap time and reused by the details option and the PIN
     * dialog's OK button without checking again.
     */
    private Boolean isConnected=false;

    /**
     * Stores the context and list, then hooks a scroll listener for paging. The context is later
     * cast to Activity after a successful payment, so it must be an Activity.
     */
    public ResellerAdapter(Context mContext, ArrayList itemList, RecyclerView recyclerView) {

        this.context = mContext;
        this.items = itemList;



        // Paging only works with a LinearLayoutManager (or a subclass); any other layout manager
        // gets no scroll listener and never triggers onLoadMore.
        if(recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Both values are refreshed on every scroll event, including small scrolls in
                    // either direction.
                    totalItemCount = layoutManager.getItemCount();
                    lastVisiblePosition   = layoutManager.findLastVisibleItemPosition();
                    // Example: with 20 items and the last visible position at 15, 20 <= 15 + 5 is
                    // true and a load is requested; at position 14, 20 <= 19 is false and nothing
                    // happens.
                    if (!loading && (totalItemCount <= (lastVisiblePosition + LOAD_MORE_THRESHOLD))) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();

                        }

                        // Set whether or not a listener is registered, so the check above stays
                        // false until resetLoading() is called.
                        loading = true;

                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than failing.
        int totalItem = ( items != null ) ? items.size() : 0;
        return totalItem;
    }

    @Override
    public int getItemViewType(int position) {
        // A null element marks the loading row; anything else is a regular reseller row.
        return items.get(position) != null ? ITEM_VIEW_TYPE : LOADING_VIEW_TYPE;
    }

    /**
     * Must be called by the owner after each page finishes loading; until then the scroll listener
     * stays silent.
     */
    public void resetLoading() {
        loading = false;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Only regular rows carry data; the else branch handles the placeholder row, which just
        // spins.
        if ( holder instanceof ResellerViewHolder) {
            // Non-null elements must be ResellerItem or this cast fails.
            ResellerItem item = (ResellerItem) items.get(position);
            String id = item.getId();
            String name = item.getName();
            String balance = item.getBalance();
            String mobile = item.getMobile();
            String email = item.getEmail();
            int status = item.getStatus();
            rowType = item.getRowType();


            ResellerViewHolder userViewHolder = (ResellerViewHolder) holder;


            // A status below 1 gets its own background regardless of rowType; otherwise odd and
            // even rowType values alternate between two shades.
            if(status < 1) {
                userViewHolder.rowLayout.setBackgroundColor(Color.parseColor("#F7DCDC"));
            } else {
                if(rowType%2 != 0) {
                    userViewHolder.rowLayout.setBackgroundColor(Color.parseColor("#E8FAEA"));
                } else {
                    userViewHolder.rowLayout.setBackgroundColor(Color.parseColor("#DCFADE"));
                }
            }


            userViewHolder.iconView.setBackgroundResource(R.drawable.circles_1);
            userViewHolder.iconView.setImageResource(R.drawable.ic_people_black_24dp);

            userViewHolder.nameText.setText(name);

            // The pattern forces exactly two decimals with an optional integer part, e.g. "1234.5"
            // shows as "1234.50" and "0.5" shows as ".50".
            NumberFormat formatter = new DecimalFormat("#.00");


            // The balance string must parse as a double; a non-numeric or null value throws here
            // during binding.
            userViewHolder.balanceText.setText(formatter.format(Double.parseDouble(balance)));

            // An empty mobile or email shows a placeholder; the item's values must be non-null for
            // isEmpty() to work.
            String mobiles = mobile.isEmpty() ? " Not Added " : mobile;
            String emails = email.isEmpty() ? " Not Added " : email;

            userViewHolder.mobileText.setText(mobiles);
            userViewHolder.emailText.setText(emails);

            // Stored on the holder so the click handler reads the entry currently bound, since
            // holders are recycled across positions.
            userViewHolder.item = item;
        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }

    }

    /**
     * Replaces any previous listener; the scroll listener reads this field at each scroll event.
     */
    public void setLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder userViewHolder = null;

        // Inflates the reseller row for ITEM_VIEW_TYPE and the loading layout for every other view
        // type.
        if (viewType == ITEM_VIEW_TYPE) {
            View userView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_row, parent, false);
            userViewHolder = new ResellerViewHolder(userView);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            userViewHolder = new ProgressViewHolder(v);
        }

        return userViewHolder;

    }

// View Holder Start

    public class ResellerViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set in onBindViewHolder and read by the click handler; it changes each time the holder
         * is rebound.
         */
        public ResellerItem item;
        public LinearLayout rowLayout;
        public ImageView iconView;
        public TextView nameText, balanceText, mobileText, emailText;


        /**
         * Looks up the row widgets once and installs the tap handler that drives all reseller
         * actions for this holder.
         */
        public ResellerViewHolder(View itemView) {
            super(itemView);
            // Create Layout Widgets
            rowLayout = itemView.findViewById(R.id.layoutID);
            iconView = itemView.findViewById(R.id.imageView);
            nameText = itemView.findViewById(R.id.nameTextView);
            balanceText = itemView.findViewById(R.id.balanceTextView);
            mobileText = itemView.findViewById(R.id.mobileTextView);
            emailText = itemView.findViewById(R.id.emailTextView);

            // Each tap refreshes the adapter-wide fields from this row and from stored
            // preferences, then shows the action menu.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new ac_RSR_list();
                    // The user key comes from a static field on ac_RSR_list and is passed to every
                    // activity and request started below.
                    userKey = ac_RSR_list.userKey;

                    // Copies the bound item's values into adapter fields so later dialogs and
                    // requests use this reseller.
                    resellerId = item.getId();
                    resellerName = item.getName();
                    balance = item.getBalance();

                    // The array index is the which value checked below: 0 add payment, 1 history,
                    // 2 edit, 3 rates, 4 details.
                    final String[] options = new String[]{
                            "Add Payment", "Payment History", "Edit Reseller", "View/Edit Rates", "View Details"
                    };

                    // Login values are re-read from "MyPref" on every tap; missing strings come
                    // back null and missing KEY_type comes back 0.
                    final SharedPreferences sharedPreferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                    userName = sharedPreferences.getString("KEY_userName", null);
                    userLevel = sharedPreferences.getInt("KEY_type", 0);
                    deviceId = sharedPreferences.getString("KEY_deviceId", null);
                    serverUrl = sharedPreferences.getString("KEY_url", null);

                    //Creating and Building the Dialog
                    loadingDialog = new ProgressDialog(context);
                    // Created per tap and shared by submitPayment() and showDetails(); not
                    // cancelable, so only their response or error handlers close it.
                    loadingDialog.setMessage("Loading.....");
                    loadingDialog.setCancelable(false);


                    // Taken once here; the details option and the PIN dialog both use this value
                    // later.
                    connectionChecker = new NetworkChecker(context);
                    isConnected = connectionChecker.isConnected();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("User: " + resellerName);
                    // Each option is handled by its own if block, so exactly one runs for a given
                    // which.
                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Add Payment: shows the amount dialog; a valid submit stores the
                            // values and moves on to the PIN dialog.
                            if(which == 0) {
                                final Dialog dialog1 = new Dialog(context);
                                dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog1.setContentView(R.layout.custom_balance_payment_dialog);
                                // The window is sized twice: once before show and again after show
                                // by copying the attributes and setting wrap-content width and
                                // height.
                                dialog1.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                dialog1.setCancelable(false);
                                dialog1.show();

                                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                                Window window = dialog1.getWindow();
                                params.copyFrom(window.getAttributes());
                                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                window.setAttributes(params);

                                TextView titleText = dialog1.findViewById(R.id.titleTextView);

                                final EditText amountEditText = dialog1.findViewById(R.id.amountEditText);
                                final EditText descriptionEditText = dialog1.findViewById(R.id.descriptionEditText);

                                final RadioGroup radioGroup = dialog1.findViewById(R.id.radioGroup);
                                final RadioButton paymentButton = dialog1.findViewById(R.id.paymentButton);
                                final RadioButton returnButton = dialog1.findViewById(R.id.returButton);

                                final Button submitBtn = dialog1.findViewById(R.id.submitButton);
                                final Button cancelBtn = dialog1.findViewById(R.id.cancelButton);

                                // Allows a sign and a decimal point in the amount, so entries such
                                // as "-12.5" are accepted by the field.
                                amountEditText.setKeyListener(DigitsKeyListener.getInstance(true, true));

                                titleText.setText(resellerName);

                                submitBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // idx is the checked button's position inside the group
                                        // plus one, so the first child gives 1 and the second
                                        // gives 2; showPinDialog() maps "1" to Payment and "2" to
                                        // Return.
                                        int radioId = radioGroup.getCheckedRadioButtonId();
                                        View radioButton = radioGroup.findViewById(radioId);
                                        int idx = radioGroup.indexOfChild(radioButton) + 1;


                                        // Only an empty or blank amount is rejected; the dialog
                                        // stays open and nothing is stored.
                                        if(amountEditText.getText().toString().trim().isEmpty()) {
                                            Toast.makeText(context, "Enter Amount.", Toast.LENGTH_LONG).show();
                                        } else {
                                            paymentType = String.valueOf(idx);
                                            amount = amountEditText.getText().toString();
                                            description = descriptionEditText.getText().toString();

                                            // The amount dialog closes before the PIN dialog
                                            // opens, so cancelling the PIN dialog discards the
                                            // entered amount.
                                            dialog1.dismiss();

                                            showPinDialog();
                                        }

                                    }
                                });

                                // Cancel just closes the dialog; nothing has been stored yet at
                                // this point.
                                cancelBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog1.dismiss();

                                    }
                                });

                            }

                            // History screen is opened with a fixed payment type of "1" along with
                            // the reseller's key, id and name.
                            if(which == 1) {
                                Intent payIntent = new Intent(context, ac_H_RSR_Pay.class);
                                payIntent.putExtra("KEY_userKey", userKey);
                                payIntent.putExtra("KEY_rsId", resellerId);
                                payIntent.putExtra("KEY_rsName", resellerName);
                                payIntent.putExtra("KEY_payment_type", "1");
                                context.startActivity(payIntent);
                            }

                            // Edit and rate screens get the same three extras as the history
                            // screen.
                            if(which == 2) {
                                Intent editRsIntent = new Intent(context, ac_RSR_Edit.class);
                                editRsIntent.putExtra("KEY_userKey", userKey);
                                editRsIntent.putExtra("KEY_rsId", resellerId);
                                editRsIntent.putExtra("KEY_rsName", resellerName);
                                context.startActivity(editRsIntent);
                            }

                            if(which == 3) {
                                Intent editRateIntent = new Intent(context, ac_RSR_RateEdit.class);
                                editRateIntent.putExtra("KEY_userKey", userKey);
                                editRateIntent.putExtra("KEY_rsId", resellerId);
                                editRateIntent.putExtra("KEY_rsName", resellerName);
                                context.startActivity(editRateIntent);
                            }

                            // Uses the connectivity snapshot taken when the row was tapped.
                            if(which == 4) {
                                if(isConnected) {
                                    // Open Dialog Box
                                    showDetails();
                                } else {
                                    Toast.makeText(context, "No Internet Connection.", Toast.LENGTH_LONG).show();
                                }
                            }

                        }
                    });

                    builder.create().show();

                }
            });
        }

        /**
         * Builds the payment payload from the adapter fields, encrypts it, and posts it with no
         * retry. Relies on amount, paymentType, description and userPin having been set by the two
         * dialogs first.
         */
        private void submitPayment() {

            //Creating Encrypted String
            Map postData = new HashMap();
            // The map's toString() form is what gets encrypted, so the server receives the
            // key=value text produced by HashMap, in its own key order.
            postData.put("KEY_USERNAME", userName);
            postData.put("KEY_USERLEVEL", String.valueOf(userLevel));

            postData.put("RSID", resellerId);
            postData.put("RSUSERNAME", resellerName);
            postData.put("AMOUNT", amount);
            postData.put("TYPE", String.valueOf(paymentType));
            postData.put("DESC", description);
            postData.put("KEY_USERPIN", userPin);

            // If encryption throws, a toast is shown and the request below is still sent with
            // whatever encryptedData held before.
            try {
                AesCipher aes = new AesCipher();
                byte[] encryptedInput = aes.encrypt(postData.toString());
                encryptedData = AesCipher.toHex(encryptedInput);

            } catch (Exception e) {
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            }

            // Shown before queuing; every response branch and the error listener dismiss it.
            loadingDialog.show();

            // The reply body is encrypted too and is decrypted before being parsed as JSON.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl + "/addPayment", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    loadingDialog.dismiss();
                    try {

                        AesCipher aes = new AesCipher();
                        byte[] decryptedBytes = aes.decrypt(response);
                        String decryptedString = new String(decryptedBytes);

                        JSONObject object = new JSONObject(decryptedString);
                        // success drives the outcome: 1 done, 0 server-reported error, 2 and 3 and
                        // any other value send the user to FakeActivity in a fresh task.
                        int success = object.getInt("success");

                        if (success == 1) {
                            // On success the server's message is read from the "error" key and
                            // shown.
                            String message = object.getString("error");

                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                            // Reopens the list with the user key so the new balance is loaded,
                            // then finishes the current screen; the cast requires the context to
                            // be an Activity.
                            Intent intent = new Intent(context, ac_RSR_list.class);
                            intent.putExtra("KEY_userKey", userKey);
                            context.startActivity(intent);
                            // finish previous acitivity
                            ((Activity)context).finish();

                        } else if (success == 0) {
                            loadingDialog.dismiss();
                            String error_msg = object.getString("error");

                            Toast.makeText(context, error_msg, Toast.LENGTH_LONG).show();

                        } else if (success == 2) {
                            // Codes 2 and 3 show their own message; any other value is handled the
                            // same as 2. All three clear the task and start FakeActivity.
                            Toast.makeText(context, " Time Out. ", Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(context, FakeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);

                        } else if(success == 3) {
                            Toast.makeText(context, " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(context, FakeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);

                        } else {
                            Toast.makeText(context, " Time Out. ", Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(context, FakeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);

                        }

                    }catch (Exception e) {
                        // Covers decryption, JSON parsing and missing keys; the exception text is
                        // shown as a toast.
                        loadingDialog.dismiss();

                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();

                    }


                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Network or timeout errors from Volley end here; nothing is retried.
                    loadingDialog.dismiss();


                    Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
                }
            })
            {
                // Called by Volley when the body is built, so it reads userKey, deviceId and
                // encryptedData from the adapter fields at send time.
                @Override
                protected Map<String, String> getParams() {
                    Map params = new HashMap();

                    params.put("KEY_USERKEY", userKey);
                    params.put("KEY_DEVICE", deviceId);
                    params.put("KEY_DATA", encryptedData);

                    return params;
                }
            };

            RequestQueue requestQueue = Volley.newRequestQueue(context);

            // 120 000 ms socket timeout for the single attempt.
            int socketTime = 120 * 1000;
            // No retry: a payment the server took but answered late must not be sent again.
            RetryPolicy policy = new DefaultRetryPolicy(socketTime, 0, 1f);

            stringRequest.setRetryPolicy(policy);

            requestQueue.add(stringRequest);
        }

        /**
         * Fetches one reseller's details and shows them in a full-width dialog. It uses the same
         * encryption and parameters as submitPayment().
         */
        private void showDetails() {

            //Creating Encrypted String
            Map postData = new HashMap();
            // Same login fields as the payment payload, plus only the reseller id and name; no
            // amount or PIN is sent.
            postData.put("KEY_USERNAME", userName);
            postData.put("KEY_USERLEVEL", String.valueOf(userLevel));

            postData.put("RSID", resellerId);
            postData.put("RSUSERNAME", resellerName);

            try {
                AesCipher aes = new AesCipher();
                byte[] encryptedInput = aes.encrypt(postData.toString());
                encryptedData = AesCipher.toHex(encryptedInput);

            } catch (Exception e) {
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            }

            loadingDialog.show();

            // Posts to the rsDetails endpoint with the same three form fields as the payment
            // request.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl + "/rsDetails", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    loadingDialog.dismiss();
                    try {

                        AesCipher aes = new AesCipher();
                        byte[] decryptedBytes = aes.decrypt(response);
                        String decryptedString = new String(decryptedBytes);

                        JSONObject object = new JSONObject(decryptedString);
                        int success = object.getInt("success");

                        // On success every field below is required; a missing key throws and lands
                        // in the catch block, and no dialog is shown.
                        if (success == 1) {
                            JSONObject detailsObj = object.getJSONObject("details");

                            // user info
                            String rsName = detailsObj.getString("username");
                            String rsType = detailsObj.getString("user_type");
                            String rsBalance = detailsObj.getString("balance");
                            int rsStatus = detailsObj.getInt("status");
                            String rsFullname = detailsObj.getString("fullname");
                            String rsMobile = detailsObj.getString("mobile");
                            String rsEmail = detailsObj.getString("email");
                            String rsCreationDate = detailsObj.getString("creationdate");
                            String rsLastLogin = detailsObj.getString("last_login");
                            String rsPassExpire = detailsObj.getString("pass_expire");
                            String rsPinExpire = detailsObj.getString("pin_expire");
                            int rsApiEnable = detailsObj.getInt("api_enable");
                            int rsLock = detailsObj.getInt("lock");

                            // Initiate Dialog
                            final Dialog detailDialog = new Dialog(context);
                            detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            detailDialog.setContentView(R.layout.custom_reseller_details_dialog);
                            // Sized full screen before showing, then the attributes are reset to
                            // full width and wrap-content height, so the final dialog is as wide
                            // as the screen and as tall as its content.
                            detailDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                            detailDialog.setCancelable(false);
                            detailDialog.show();

                            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                            Window window = detailDialog.getWindow();
                            params.copyFrom(window.getAttributes());
                            params.width = WindowManager.LayoutParams.MATCH_PARENT;
                            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            window.setAttributes(params);

                            TextView nameText = detailDialog.findViewById(R.id.detailNameTextView);
                            TextView balanceText = detailDialog.findViewById(R.id.detailBalanceTextView);
                            TextView statusText = detailDialog.findViewById(R.id.statusTextView);
                            TextView fullnameText = detailDialog.findViewById(R.id.fullnameTextView);

                            TextView mobileText = detailDialog.findViewById(R.id.mobileTextView);
                            TextView emailText = detailDialog.findViewById(R.id.emailTextView);
                            TextView creationDateText = detailDialog.findViewById(R.id.creationDateTextView);
                            TextView lastLoginText = detailDialog.findViewById(R.id.lastLoginTextView);

                            TextView passexpText = detailDialog.findViewById(R.id.passExpireTextView);
                            TextView pinexpText = detailDialog.findViewById(R.id.pinExpireTextView);
                            TextView apiEnableText = detailDialog.findViewById(R.id.apiEnableTextView);
                            TextView lockText = detailDialog.findViewById(R.id.lockTextView);

                            final Button okBtn = detailDialog.findViewById(R.id.okButton);

                            // Assigning Values

                            nameText.setText(rsName+" ("+rsType+")");
                            balanceText.setText(rsBalance);

                            // Only 0, 1 and 3 are mapped; any other status leaves the status view
                            // with its layout text and color.
                            if(rsStatus == 0) {
                                statusText.setText("Inactive");
                                statusText.setTextColor(Color.RED);
                            }

                            if(rsStatus == 1) {
                                statusText.setText("Active");
                                statusText.setTextColor(ContextCompat.getColor(context, R.color.green));
                            }

                            if(rsStatus == 3) {
                                statusText.setText("Deleted");
                                statusText.setTextColor(Color.DKGRAY);
                            }

                            fullnameText.setText(rsFullname);

                            mobileText.setText(rsMobile);
                            emailText.setText(rsEmail);
                            creationDateText.setText(rsCreationDate);
                            lastLoginText.setText(rsLastLogin);
                            passexpText.setText(rsPassExpire);
                            pinexpText.setText(rsPinExpire);

                            // Any value other than 1 shows as inactive.
                            if(rsApiEnable == 1) {
                                apiEnableText.setText("Active");
                                apiEnableText.setTextColor(ContextCompat.getColor(context, R.color.green));
                            } else {
                                apiEnableText.setText("Inactive");
                                apiEnableText.setTextColor(Color.RED);
                            }

                            // Any value other than 1 shows as open.
                            if(rsLock == 1) {
                                lockText.setText("Locked");
                                lockText.setTextColor(ContextCompat.getColor(context, R.color.green));
                            } else {
                                lockText.setText("Open");
                                lockText.setTextColor(Color.RED);
                            }

                            // Pressing Button Operation

                            okBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog is not cancelable, so this button is the only way
                                    // to close it.
                                    detailDialog.dismiss();
                                }
                            });


                        } else if (success == 0) {
                            // Code 0 here means the reseller was not found; the remaining codes
                            // match the payment handler.
                            Toast.makeText(context, "No record is found.", Toast.LENGTH_LONG).show();

                        } else if (success == 2) {
                            Toast.makeText(context, " Time Out. ", Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(context, FakeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);

                        } else if(success == 3) {
                            Toast.makeText(context, " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(context, FakeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);

                        } else {
                            Toast.makeText(context, " Time Out. ", Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(context, FakeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);

                        }

                    }catch (Exception e) {
                        loadingDialog.dismiss();

                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();

                    }


                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    loadingDialog.dismiss();


                    Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
                }
            })
            {
                @Override
                protected Map<String, String> getParams() {
                    Map params = new HashMap();

                    params.put("KEY_USERKEY", userKey);
                    params.put("KEY_DEVICE", deviceId);
                    params.put("KEY_DATA", encryptedData);

                    return params;
                }
            };

            RequestQueue requestQueue = Volley.newRequestQueue(context);

            int socketTime = 120 * 1000;
            // Unlike payments, details may be retried: Volley's default retry count with a backoff
            // of 1 doubles the timeout for the retry, 120 000 ms then 240 000 ms.
            RetryPolicy policy = new DefaultRetryPolicy(socketTime, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f);

            stringRequest.setRetryPolicy(policy);

            requestQueue.add(stringRequest);

        }

        /**
         * Shows a confirmation with the reseller, balance, amount, type and description, and asks
         * for the PIN; OK with a non-empty PIN stores it and calls submitPayment().
         */
        private void showPinDialog() {

            final Dialog dialog2 = new Dialog(context);
            dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog2.setContentView(R.layout.custom_pin_dialog);
            dialog2.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog2.setCancelable(false);
            dialog2.show();

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            Window window = dialog2.getWindow();
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);

            TextView rsNameText = dialog2.findViewById(R.id.rsNameTextView);
            TextView balanceText = dialog2.findViewById(R.id.pinBalanceTextView);
            TextView amountText = dialog2.findViewById(R.id.amountTextView);
            TextView typeText = dialog2.findViewById(R.id.typeTextView);
            TextView descriptionText = dialog2.findViewById(R.id.descriptionTextView);
            final EditText pinText = dialog2.findViewById(R.id.pinEditText);

            final Button okBtn = dialog2.findViewById(R.id.okBtn);
            final Button cancelBtn = dialog2.findViewById(R.id.cancelBtn);

            // PIN input accepts digits only, with no sign or decimal point.
            pinText.setKeyListener(DigitsKeyListener.getInstance(false, false));
            pinText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The keyboard request is posted so it runs after the current UI pass, once
                    // the field can take input.
                    pinText.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(pinText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            });

            // Requesting focus triggers the listener above, which opens the keyboard as the dialog
            // appears.
            pinText.requestFocus();


            // Shows the stored level minus one next to the name, e.g. a stored KEY_type of 3 shows
            // "(2)".
            int uLevel = userLevel-1;
            rsNameText.setText(resellerName+" ("+uLevel+")");
            balanceText.setText(balance);
            amountText.setText(amount);
            // Maps the index-based type from the amount dialog: "1" shows Payment, "2" shows
            // Return; other values leave the layout's text.
            if(paymentType.contains("1")) {
                typeText.setText("Payment");
            }
            if(paymentType.contains("2")) {
                typeText.setText("Return");
            }
            descriptionText.setText(String.valueOf(description));

            // The keyboard's Done key runs the same path as pressing OK.
            pinText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Done Action
                        okBtn.performClick();
                        return true;
                    }
                    return false;
                }
            });

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A blank PIN keeps the dialog open and shows a prompt.
                    if(pinText.getText().toString().trim().isEmpty()) {
                        Toast.makeText(context, "Enter Your PIN.", Toast.LENGTH_LONG).show();

                    } else {
                        userPin = pinText.getText().toString();

                        // Uses the connectivity snapshot from the row tap; when offline the
                        // payment is dropped with a toast.
                        if(isConnected) {
                            submitPayment();

                        } else {
                            Toast.makeText(context,"No Internet Connection.", Toast.LENGTH_LONG).show();
                        }

                        // The dialog closes once a PIN is given, whether or not the request was
                        // sent.
                        dialog2.dismiss();

                    }

                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog2.dismiss();
                }
            });
        }

    }

    /**
     * Holder for null entries; it only exposes the spinner, which onBindViewHolder sets to
     * indeterminate.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }
}
