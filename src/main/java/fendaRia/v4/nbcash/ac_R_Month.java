/*
 * Fetches a per-service report from a server and renders it as table rows with running totals.
 * onCreate reads the user's settings from shared preferences and the report type and option from
 * the launching intent, sets up the toolbar and two tabs, then calls loadReport when a connection
 * is present. loadReport encrypts the user name, level and option and posts them to url +
 * /resReport through Volley. On success code 1 it fills parallel per-service arrays, adds a header
 * row and figure rows per service, and writes usage, cost and commission totals. Other non-zero
 * codes send the user to FakeActivity in a cleared task, and generateDailyReport reloads by
 * restarting the activity.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.DatabaseHelper;
import app.adapter.NetworkChecker;
import app.adapter.ReportMenu;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity holding the whole fetch-and-render cycle. All state lives in fields shared between
 * onCreate, loadReport and the Volley callbacks. Volley delivers those callbacks on the main
 * thread, so they can touch views directly.
 */
public class ac_R_Month extends AppCompatActivity {

    /**
     * Hex text of the encrypted request parameters. loadReport sets it before the request is
     * queued, and getParams reads it later when Volley builds the POST body.
     */
    String encryptedData;
    /**
     * Parallel arrays indexed by report entry: slot i of every array here and below comes from
     * report[i]. Each is reallocated to the report length on every successful response.
     */
    private String[] serviceIds, serviceNames;
    /**
     * Figures keep the server's text with commas stripped, so "1,234.5000" is held as "1234.5000"
     * and can go to Double.parseDouble. The "my" and "rs" pairs are shown in separate table
     * columns.
     */
    private String[] myusage, rsusage, mycost, rscost, mycom, rscom, mycharge, rscharge;
    /**
     * Commission minus charge per entry. It stays null when either input is missing, and then that
     * entry gets no profit row.
     */
    private String[] myprofit;

    /**
     * Running sums over all entries. They start at zero only because each load happens in a fresh
     * activity instance, and commTot later also takes in providerDiscount.
     */
    double usageTot = 0;
    double costTot = 0;
    double commTot = 0;

    /**
     * The report type is only shown as the date label text once a response arrives, while the
     * option is sent to the server as KEY_OPTION. Both come from the launching intent and are
     * passed on when the activity restarts.
     */
    String reportType = "";
    String reportOption = "";
    private DatabaseHelper localStore;

    Toolbar aToolbar;
    private ProgressDialog progressDialog;
    private NetworkChecker nc;
    /**
     * Sampled once in onCreate; a later change in connectivity does not trigger a load.
     */
    Boolean isInternetPresent = false;

    /**
     * Read from the "MyPref" shared preferences in onCreate, except userKey, which comes from the
     * intent extra KEY_userKey.
     */
    String userKey, userName, brand;
    int userType, lockStatus;
    String deviceId;
    /**
     * Server base address; loadReport appends /resReport to it.
     */
    String url;


    /**
     * Table that receives one header row and up to nine figure rows per report entry.
     */
    TableLayout reportLayout;

    /**
     * textDate shows the report type once a response arrives and supplies the window token for
     * hiding the keyboard. The other four views show the formatted totals.
     */
    TextView textDate, usageTotal, costTotal, commTotal, providerComm;
    EditText txtDate;
    /**
     * Text of the response's pcomm field. It is replaced on each successful load before being
     * parsed for the provider label and added to commTot.
     */
    String providerDiscount = "0.00";


    /**
     * True for text that holds something besides blanks and is not exactly the word null. For
     * example, " " and "null" are rejected while " 0.00 " passes, and since the null check does
     * not trim, " null" passes too. Every Double.parseDouble on a report figure is guarded by it,
     * and it also decides which rows appear.
     */
    private boolean isValueValid(String value) {
        return value != null && !value.trim().isEmpty() && value.trim().length() > 0 && !value.equals("null");
    }

    /**
     * Hides the keyboard for textDate's window, then starts a new instance of this activity with
     * the same user key, report type and option and finishes this one. The report is therefore
     * fetched again with an empty table and totals back at zero.
     */
    public void generateDailyReport(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textDate.getWindowToken(), 0);
        startActivity(new Intent(this, ac_R_Month.class).putExtra("KEY_userKey", userKey).putExtra("KEY_REPORT_TYPE", reportType).putExtra("KEY_REPORT_OPTION", reportOption));
        finish();
    }



    /*
            1. Getting Report Data
            2. Setting the UI
            3. Putting those data on UI
         */
    private void loadReport() {

        // Only these three values are encrypted. The user key and device id travel outside the
        // encrypted payload as separate form fields added by getParams.
        final Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userType));
        params.put("KEY_OPTION", reportOption);

        // Prints no grouping separators and always two decimals, e.g. 1234.5 becomes "1234.50".
        DecimalFormat decimalFormat = new DecimalFormat("0.00"); //This will format a text value to two decimal.

        try {
            AesCipher aesCipher = new AesCipher();
            // The map's toString text is what gets encrypted, in the form {key=value, key=value}
            // with keys in HashMap iteration order. The server therefore receives that textual
            // form rather than JSON.
            byte[] encrypted = aesCipher.encrypt(params.toString());

            encryptedData = AesCipher.toHex(encrypted);
        } catch (Exception ex) {
            // A failure only raises a toast. Execution continues, and the request is still sent
            // with whatever encryptedData already held.
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }


        // The dialog is not cancelable, so it covers the screen until a callback dismisses it;
        // onResponse and onErrorResponse both do so.
        progressDialog.show();
        // POST to url + "/resReport". The response body is expected to be text that
        // AesCipher.decrypt turns into a JSON object.
        StringRequest strRequest = new StringRequest(Request.Method.POST, url + "/resReport", new Response.Listener<String>() {

            @Override
            public void onResponse(String strResponse) {

                AesCipher aesCipher;
                byte[] decrypted;

                // Dismissed first so the dialog closes whichever success code or exception
                // follows.
                progressDialog.dismiss();
                textDate.setText(reportType);
                int success;

                try {
                    JSONObject jsonObject;
                    aesCipher = new AesCipher();
                    // The decrypted bytes are read as a String in the default charset and parsed
                    // as JSON. Any failure here lands in the catch block below.
                    decrypted = aesCipher.decrypt(strResponse);
                    jsonObject = new JSONObject(new String(decrypted));
                    // getInt throws when success is absent or not numeric, which also ends in the
                    // catch block.
                    success = jsonObject.getInt("success");

                    // Code 1 renders the report, while 2, 3 and any other non-zero code leave for
                    // FakeActivity. Code 0 matches no branch, leaving an empty table and the
                    // layout's own total texts.
                    if (success == 1) {

                        // Read before the report array, so a missing pcomm aborts the render
                        // before any row is added.
                        providerDiscount = jsonObject.getString("pcomm");

                        // An empty array gives zero-length arrays and no rows. The totals then
                        // stay at zero except commission, which still gains the provider
                        // commission.
                        JSONArray report = jsonObject.getJSONArray("report");

                        // Fresh arrays replace any left from an earlier response in this instance.
                        serviceIds = new String[report.length()];
                        serviceNames = new String[report.length()];
                        myusage = new String[report.length()];
                        rsusage = new String[report.length()];
                        mycost = new String[report.length()];
                        rscost = new String[report.length()];
                        mycom = new String[report.length()];
                        rscom = new String[report.length()];
                        mycharge = new String[report.length()];
                        rscharge = new String[report.length()];
                        myprofit = new String[report.length()];

                        for (int i = 0; i < report.length(); i++) {
                            // getString throws on any missing key, so each entry must carry all
                            // ten fields or rendering stops at that entry.
                            JSONObject entry = report.getJSONObject(i);
                            serviceIds[i] = entry.getString("service_id");
                            serviceNames[i] = entry.getString("srv_name");
                            myusage[i] = entry.getString("myusage").replaceAll(",", "");
                            rsusage[i] = entry.getString("rsusage").replaceAll(",", "");
                            mycost[i] = entry.getString("mycost").replaceAll(",", "");
                            rscost[i] = entry.getString("rscost").replaceAll(",", "");
                            mycom[i] = entry.getString("mycomi").replaceAll(",", "");
                            rscom[i] = entry.getString("rscomi").replaceAll(",", "");
                            mycharge[i] = entry.getString("mychrg").replaceAll(",", "");
                            rscharge[i] = entry.getString("rschrg").replaceAll(",", "");

                            // Profit is commission minus charge, e.g. "12.5000" - "2.0000" gives
                            // 10.5, stored as "10.5". The ".0000" shortening below never matches
                            // this value. When either figure is missing the profit stays null and
                            // gets no row.
                            if (isValueValid(mycom[i]) && isValueValid(mycharge[i])) myprofit[i] = String.valueOf(Double.parseDouble(mycom[i]) - Double.parseDouble(mycharge[i]));
                            // Parsing happens before this entry's rows are built. A missing figure
                            // adds nothing; an unparsable one throws here, so earlier entries stay
                            // on screen and this and later entries are skipped.
                            if (isValueValid(myusage[i])) usageTot = usageTot + Double.parseDouble(myusage[i]);
                            if (isValueValid(mycost[i])) costTot = costTot + Double.parseDouble(mycost[i]);
                            if (isValueValid(mycom[i])) commTot = commTot + Double.parseDouble(mycom[i]);


                            // The table is looked up on each pass, and rows are appended in entry
                            // order after whatever the layout already holds.
                            reportLayout = (TableLayout) findViewById(R.id.mtable);
                            // Header row: service name, the word Amount and an empty third cell,
                            // all bold. The three cells set the column layout the figure rows
                            // below line up with.
                            TableRow rowA = new TableRow(ac_R_Month.this);
                            rowA.setBackgroundColor(getResources().getColor(R.color.custTableRow));
                            rowA.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            TextView txtServiceHeader = new TextView(ac_R_Month.this);
                            txtServiceHeader.setText(serviceNames[i]);
                            txtServiceHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            txtServiceHeader.setTypeface(null, Typeface.BOLD);
                            txtServiceHeader.setPadding(10, 5, 10, 5);
                            rowA.addView(txtServiceHeader);
                            TextView txtAmountHeader = new TextView(ac_R_Month.this);
                            txtAmountHeader.setText("Amount");
                            txtAmountHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            txtAmountHeader.setTypeface(null, Typeface.BOLD);
                            txtAmountHeader.setPadding(20, 5, 10, 5);
                            rowA.addView(txtAmountHeader);
                            TextView txtEmptyHeader = new TextView(ac_R_Month.this);
                            txtEmptyHeader.setText("");
                            txtEmptyHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            txtEmptyHeader.setTypeface(null, Typeface.BOLD);
                            txtEmptyHeader.setPadding(20, 5, 10, 5);
                            rowA.addView(txtEmptyHeader);
                            reportLayout.addView(rowA, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                            //region My Usage
                            if (isValueValid(myusage[i])) {
                                // "My" rows put the figure in the second column, under Amount, on
                                // a white background.
                                TableRow rowB = new TableRow(ac_R_Month.this);
                                rowB.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                rowB.setBackgroundColor(Color.WHITE);
                                TextView txtData = new TextView(ac_R_Month.this);
                                txtData.setText("My. Usage");
                                txtData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                txtData.setPadding(10, 5, 10, 5);
                                rowB.addView(txtData);
                                TextView txtFigure = new TextView(ac_R_Month.this);
                                // Every ".0000" in the text becomes ".00", so "500.0000" shows as
                                // "500.00" while "500.5000" is shown unchanged.
                                txtFigure.setText(myusage[i].replace(".0000", ".00"));
                                txtFigure.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                txtFigure.setPadding(10, 5, 10, 5);
                                txtFigure.setGravity(Gravity.RIGHT);
                                rowB.addView(txtFigure);
                                TextView txtEmpty = new TextView(ac_R_Month.this);
                                rowB.addView(txtEmpty);
                                rowB.setBackgroundColor(Color.WHITE);
                                reportLayout.addView(rowB, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            }
                            //endregion
                            //region Rs Usage
                            if (isValueValid(rsusage[i])) {
                                // "Rs" rows put an empty cell in column two and the figure in
                                // column three, so they read as a separate column from the "my"
                                // rows.
                                TableRow rowB = new TableRow(ac_R_Month.this);
                                rowB.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                rowB.setBackgroundColor(Color.WHITE);
                                TextView txtData = new TextView(ac_R_Month.this);
                                txtData.setText("Rs. Usage");
                                txtData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                txtData.setPadding(10, 5, 10, 5);
                                rowB.addView(txtData);
                                TextView txtEmpty = new TextView(ac_R_Month.this);
                                rowB.addView(txtEmpty);
                                TextView txtFigure = new TextView(ac_R_Month.this);
                                txtFigure.setText(rsusage[i].replace(".0000", ".00"));
                                txtFigure.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                txtFigure.setPadding(10, 5, 10, 5);
                                txtFigure.setGravity(Gravity.RIGHT);
                                rowB.addView(txtFigure);
                                // Overrides the white set when the row was created; the later call
                                // decides the colour.
                                rowB.setBackgroundColor(getResources().getColor(R.color.primaryDarkAlter));
                                reportLayout.addView(rowB, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            }
                            //endregion
                            //region My Cost
                            if (isValueValid(mycost[i])) {
                                TableRow rowB = new TableRow(ac_R_Month.this);
                                rowB.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                rowB.setBackgroundColor(Color.WHITE);
                                TextView txtData = new TextView(ac_R_Month.this);
                                txtData.setText("My. Cost");
                                txtData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                txtData.setPadding(10, 5, 10, 5);
                                rowB.addView(txtData);
                                TextView txtFigure = new TextView(ac_R_Month.this);
                                txtFigure.setText(mycost[i].replace(".0000", ".00"));
                                txtFigure.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                txtFigure.setPadding(10, 5, 10, 5);
                                txtFigure.setGravity(Gravity.RIGHT);
                                rowB.addView(txtFigure);
                                TextView txtEmpty = new TextView(ac_R_Month.this);
                                rowB.addView(txtEmpty);
                                rowB.setBackgroundColor(Color.WHITE);
                                reportLayout.addView(rowB, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            }
                            //endregion
                            //region Rs Cost
                            if (isValueValid(rscost[i])) {
                                TableRow rowB = new TableRow(ac_R_Month.this);
                                rowB.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                rowB.setBackgroundColor(Color.WHITE);
                                TextView txtData = new TextView(ac_R_Month.this);
                                txtData.setText("Rs. Cost");
                                txtData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                txtData.setPadding(10, 5, 10, 5);
                                rowB.addView(txtData);
                                TextView txtEmpty = new TextView(ac_R_Month.this);
                                rowB.addView(txtEmpty);
                                TextView txtFigure = new TextView(ac_R_Month.this);
                                txtFigure.setText(rscost[i].replace(".0000", ".00"));
                                txtFigure.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                txtFigure.setPadding(10, 5, 10, 5);
                                txtFigure.setGravity(Gravity.RIGHT);
                                rowB.addView(txtFigure);
                                rowB.setBackgroundColor(getResources().getColor(R.color.primaryDarkAlter));
                                reportLayout.addView(rowB, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            }

                            //endregion
                            //region My Comi
                            if (isValueValid(mycom[i])) {
                                // Shown whenever the entry's commission is present, even when the
                                // charge is missing and no profit row follows.
                                TableRow rowB = new TableRow(ac_R_Month.this);
                                rowB.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                rowB.setBackgroundColor(Color.WHITE);
                                TextView txtData = new TextView(ac_R_Month.this);
                                txtData.setText("My. Commi");
                                txtData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                txtData.setPadding(10, 5, 10, 5);
                                rowB.addView(txtData);
                                TextView txtFigure = new TextView(ac_R_Month.this);
                                txtFigure.setText(mycom[i].replace(".0000", ".00"));
                                txtFigure.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                txtFigure.setPadding(10, 5, 10, 5);
                                txtFigure.setGravity(Gravity.RIGHT);
                                rowB.addView(txtFigure);
                                TextView txtEmpty = new TextView(ac_R_Month.this);
                                rowB.addView(txtEmpty);
                                rowB.setBackgroundColor(Color.WHITE);
                                reportLayout.addView(rowB, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            }
                            //endregion
                            //region Rs Comi
                            if (isValueValid(rscom[i])) {
                                TableRow rowB = new TableRow(ac_R_Month.this);
                                rowB.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                rowB.setBackgroundColor(Color.WHITE);
                                TextView txtData = new TextView(ac_R_Month.this);
                                txtData.setText("Rs. Commi");
                                txtData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                txtData.setPadding(10, 5, 10, 5);
                                rowB.addView(txtData);
                                TextView txtEmpty = new TextView(ac_R_Month.this);
                                rowB.addView(txtEmpty);
                                TextView txtFigure = new TextView(ac_R_Month.this);
                                txtFigure.setText(rscom[i].replace(".0000", ".00"));
                                txtFigure.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                txtFigure.setPadding(10, 5, 10, 5);
                                txtFigure.setGravity(Gravity.RIGHT);
                                rowB.addView(txtFigure);
                                rowB.setBackgroundColor(getResources().getColor(R.color.primaryDarkAlter));
                                reportLayout.addView(rowB, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                            }
                            //endregion
                            //region My Charge
                            if (isValueValid(mycharge[i])) {
                                // A present charge with a missing commission still gets this row
                                // but no profit row.
                                TableRow rowB = new TableRow(ac_R_Month.this);
                                rowB.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                rowB.setBackgroundColor(Color.WHITE);
                                TextView txtData = new TextView(ac_R_Month.this);
                                txtData.setText("My. Charge");
                                txtData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                txtData.setPadding(10, 5, 10, 5);
                                rowB.addView(txtData);
                                TextView txtFigure = new TextView(ac_R_Month.this);
                                txtFigure.setText(mycharge[i].replace(".0000", ".00"));
                                txtFigure.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                txtFigure.setPadding(10, 5, 10, 5);
                                txtFigure.setGravity(Gravity.RIGHT);
                                rowB.addView(txtFigure);
                                TextView txtEmpty = new TextView(ac_R_Month.this);
                                rowB.addView(txtEmpty);
                                rowB.setBackgroundColor(Color.WHITE);
                                reportLayout.addView(rowB, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            }
                            //endregion
                            //region Rs Charge
                            if (isValueValid(rscharge[i])) {
                                TableRow rowB = new TableRow(ac_R_Month.this);
                                rowB.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                rowB.setBackgroundColor(Color.WHITE);
                                TextView txtData = new TextView(ac_R_Month.this);
                                txtData.setText("Rs. Charge");
                                txtData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                txtData.setPadding(10, 5, 10, 5);
                                rowB.addView(txtData);
                                TextView txtEmpty = new TextView(ac_R_Month.this);
                                rowB.addView(txtEmpty);
                                TextView txtFigure = new TextView(ac_R_Month.this);
                                txtFigure.setText(rscharge[i].replace(".0000", ".00"));
                                txtFigure.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                txtFigure.setPadding(10, 5, 10, 5);
                                txtFigure.setGravity(Gravity.RIGHT);
                                rowB.addView(txtFigure);
                                rowB.setBackgroundColor(getResources().getColor(R.color.primaryDarkAlter));
                                reportLayout.addView(rowB, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            }
                            //endregion
                            //region My Profit
                            if (isValueValid(myprofit[i])) {
                                TableRow rowB = new TableRow(ac_R_Month.this);
                                rowB.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                rowB.setBackgroundColor(Color.WHITE);
                                TextView txtData = new TextView(ac_R_Month.this);
                                txtData.setText("My. Profit");
                                txtData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                txtData.setPadding(10, 5, 10, 5);
                                rowB.addView(txtData);
                                TextView txtFigure = new TextView(ac_R_Month.this);
                                txtFigure.setText(myprofit[i].replace(".0000", ".00"));
                                txtFigure.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                txtFigure.setPadding(10, 5, 10, 5);
                                txtFigure.setGravity(Gravity.RIGHT);
                                rowB.addView(txtFigure);
                                TextView txtEmpty = new TextView(ac_R_Month.this);
                                rowB.addView(txtEmpty);
                                rowB.setBackgroundColor(Color.WHITE);
                                reportLayout.addView(rowB, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            }
                            //endregion
                        }

                        // After the loop the provider commission joins only the commission total.
                        // For example, entry commissions 10 and 5 plus pcomm "2.5" give 17.5,
                        // shown as "17.50".
                        commTot = commTot + Double.parseDouble(providerDiscount);

                        // Totals are written only after every entry has rendered, so an exception
                        // midway leaves these labels untouched.
                        usageTotal.setText(decimalFormat.format(usageTot));
                        costTotal.setText(decimalFormat.format(costTot));
                        // The provider commission is parsed again for display, so it shows with
                        // two decimals whatever the server's text looked like.
                        providerComm.setText(decimalFormat.format(Double.parseDouble(providerDiscount)));
                        commTotal.setText(decimalFormat.format(commTot));
                    } else if (success == 2) {
                        // Each of these branches starts FakeActivity with NEW_TASK and CLEAR_TASK,
                        // which removes this activity and the rest of its task; only the toast
                        // text differs.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_R_Month.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_R_Month.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success != 0) {
                        // Any code other than 0, 1, 2 and 3 is handled like code 2.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ac_R_Month.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // Covers decryption, JSON and number parsing errors. Rows already added stay
                    // in the table.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                    System.out.println("Exception :------->:: " + e);
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Reached when the request fails at the network level, including when both
                // attempts time out.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), volleyError.toString(), Toast.LENGTH_SHORT).show();
            }

        }) {
            @Override
            protected Map getParams() {
                Map parameters = new HashMap();
                parameters.put("KEY_USERKEY", userKey);
                parameters.put("KEY_DEVICE", deviceId);
                parameters.put("KEY_DATA", encryptedData);
                return parameters;
            }
        };

        // A new queue is created on each call to loadReport.
        RequestQueue queue = Volley.newRequestQueue(this);
        int socketTimeout = 120000;
        // With one retry and multiplier 1, Volley's DefaultRetryPolicy doubles the timeout on
        // retry: 120000 ms for the first attempt and 240000 ms for the second.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        strRequest.setRetryPolicy(policy);
        queue.add(strRequest);
    }

    /**
     * Order matters here. The layout is set before any findViewById, the progress dialog exists
     * before loadReport shows it, and the preferences, intent extras and total views are all read
     * before the request is sent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_my_usages_sub_a);

        localStore = new DatabaseHelper(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        nc = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once here and decides further down whether loadReport runs.
        isInternetPresent = nc.isConnected();

        TabHost host = findViewById(R.id.TabHost01);
        // TabHost.setup() must be called before addTab when the host is found by id rather than
        // supplied by a TabActivity.
        host.setup();
        TabHost.TabSpec spec = host.newTabSpec("Months Report");
        // The layout's tab1 and tab2 containers become the content of the first and second tab.
        spec.setContent(R.id.tab1);
        spec.setIndicator("Months Report");
        host.addTab(spec);
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);

        // Missing keys fall back to null for text and 0 for numbers, so userType and lockStatus
        // default to 0.
        SharedPreferences load = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = load.getString("KEY_brand", null);
        userName = load.getString("KEY_userName", null);
        userType = load.getInt("KEY_type", 0);
        deviceId = load.getString("KEY_deviceId", null);
        url = load.getString("KEY_url", null);
        lockStatus = load.getInt("KEY_lock", 0);
        Intent intent = getIntent();
        // Report type and option come only from the intent, and generateDailyReport passes them
        // back when it restarts.
        userKey = intent.getStringExtra("KEY_userKey");
        reportType = intent.getStringExtra("KEY_REPORT_TYPE");
        reportOption = intent.getStringExtra("KEY_REPORT_OPTION");

        aToolbar = findViewById(R.id.simpleToolbar);
        aToolbar.setTitle(brand);
        setSupportActionBar(aToolbar);



        ImageView ic_lock = aToolbar.findViewById(R.id.imageViewLock);

        // A lock value of 1 shows the closed lock icon; any other value shows the open one.
        if (lockStatus == 1) {
            ic_lock.setImageResource(R.drawable.ic_baseline_lock_24);
        } else {
            ic_lock.setImageResource(R.drawable.ic_baseline_lock_open_24);
        }

        // getSupportActionBar() returns this toolbar only after the setSupportActionBar call
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_24);
        aToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation opens SecondActivity in a cleared task with the user key instead
                // of calling finish. This activity is removed along with the old task.
                Intent intent = new Intent(ac_R_Month.this, SecondActivity.class).putExtra("KEY_userKey", userKey).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });


        // These views must be bound before loadReport runs, because the response callbacks write
        // to them.
        textDate = findViewById(R.id.txtDate);
        usageTotal = findViewById(R.id.txtTitle);
        costTotal = findViewById(R.id.usage_items_totalCost);
        commTotal = findViewById(R.id.commiTotal0);
        providerComm = findViewById(R.id.usage_providerCom);


        // ReportMenu receives the activity and user key; the instance is not stored here.
        new ReportMenu(this, userKey);

        // Without a connection only a toast appears. The table stays empty, and nothing retries
        // until the activity is started again.
        if (isInternetPresent) {
            loadReport();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

    }

}
