/*
 * Shows a profit and loss report for one date, broken down by service, as an Android screen.
 * onCreate reads the login values from shared preferences and the date and report option from the
 * launching intent, binds the views, and calls loadReport once if the device is online. loadReport
 * posts an encrypted request with Volley. Its response listener decrypts the reply, appends a
 * block of table rows for each service, and writes footer totals from fields that build up over
 * the loop. To show another date, the user picks it through showDatePicker, and
 * generateDailyReport then restarts this screen with that date instead of reloading in place.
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

import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance loads one report. The totals fields start at zero and are only ever added to, and
 * the table only grows, so a different date is shown by starting a fresh instance, as
 * generateDailyReport does.
 */
public class ac_R_ProfitLoss extends AppCompatActivity {

    private DatabaseHelper sessionHelper;

    private Toolbar toolbar;
    /**
     * brand, userName, deviceId and url come from the MyPref shared preferences, and userKey comes
     * from the launching intent; any of them is null when its key is absent. url is the base that
     * loadReport appends /resReport to.
     */
    private String brand, userName, userKey, deviceId, url;
    /**
     * userType is sent as KEY_USERLEVEL inside the encrypted map. A lockStatus of 1 picks the
     * unlock icon; any other value, including the default 0, picks the closed lock.
     */
    private int userType, lockStatus;
    /**
     * Created and made non-cancelable in onCreate before loadReport shows it, so the user cannot
     * close it while the request is pending.
     */
    private ProgressDialog progressDialog;

    private NetworkChecker connectionDetector;
    /**
     * Read once in onCreate. When it is false, loadReport is never called and the screen stays
     * without report data.
     */
    private Boolean isOnline = false;


    /**
     * Hex text of the encrypted parameter map. loadReport writes it before the request is queued,
     * and getParams reads it when Volley builds the POST body.
     */
    private String encryptedData;

    /**
     * These arrays and the figure arrays below are parallel: index i in each holds one field of
     * the i-th element of the report array. All of them are re-created at the reply's length.
     */
    private String[] serviceIds, serviceNames;

    /**
     * Figures are kept as strings with commas removed, so "1,250.50" is stored as "1250.50" and
     * can go to Double.parseDouble. A figure that fails StringUtils.isNotEmpty gets no row.
     */
    private String[] myUsage, rsUsage, myCost, rsCost, myCommission, rsCommission, myCharge, rsCharge, myProfit;
    private TableLayout reportTable;
    /**
     * Bound in onCreate before loadReport runs; the response listener writes to them, so the
     * binding has to come first.
     */
    private TextView usageHeading, totalUsageView, totalCostView, totalCommissionView, pcommView;
    /**
     * Running sums over every service in the reply, written to the footer after the loop, when
     * pcomm is also added to totalCommission. They are never reset, which works because each
     * instance loads only once.
     */
    private double totalUsage = 0, totalCost = 0, totalCommission = 0;

    /**
     * date is replaced by the intent extra in onCreate and by the typed value in
     * generateDailyReport. pcomm and bSell keep "0.00" until a success reply sets them; pcomm is
     * parsed after the loop.
     */
    private String date = "", pcomm = "0.00", bSell = "0.00";

    /**
     * A new dialog is built on every call to showDatePicker, replacing the previous reference.
     */
    private DatePickerDialog datePickerDialog;

    /**
     * Holds the date as year-month-day text when set by the picker; loadReport also writes the
     * requested date into it. In option mode it is hidden and its text is not read.
     */
    private EditText toDate;

    /**
     * Set from user_cat in the reply. Only the exact string "1" changes the Total Cost rows, which
     * then show the my cost alone.
     */
    private String userCategory = "0";

    /**
     * Taken from the KEY_REPORT_OPTION extra. When it fails StringUtils.isNotEmpty, the screen is
     * in date mode: the date field is shown with a picker and generateDailyReport reads it.
     * Otherwise the field is hidden and the date from the intent is kept.
     */
    private String reportOption;

    /**
     * Seeded from the current date in showDatePicker so the dialog opens on today; a pick does not
     * update them.
     */
    private int pickedYear;
    private int pickedMonth;
    private int pickedDay;
    private Calendar calendar;

    /**
     * Filled by the picker callback and padded to two digits before being joined into the date
     * field's text.
     */
    private String monthText;
    private String dayText;
    private String yearText;
    /**
     * Made visible only when pcomm parses above zero; otherwise it keeps the visibility the layout
     * gives it.
     */
    private TableRow pcommRow;


    /**
     * Sends the report request for the current date and option, then renders the reply. The four
     * plain parameters go into a map whose text is encrypted, so the POST itself carries only the
     * user key, the device id and that ciphertext. The reply is ciphertext too and is decrypted
     * before any JSON is read.
     */
    private void loadReport() {
        // HashMap.toString yields text of the form {KEY_DATE=..., KEY_OPTION=...}, with the entry
        // order left to the map; that whole string is the plaintext encrypted below.
        Map param = new HashMap();
        param.put("KEY_USERNAME", userName);
        param.put("KEY_USERLEVEL", String.valueOf(userType));
        param.put("KEY_DATE", date);
        param.put("KEY_OPTION", reportOption);
        System.out.println("para========>>> " + param);

        // If encryption throws, only a toast shows the error. The request below is still queued
        // with whatever encryptedData holds, which is null if it was never set.
        try {
            AesCipher cipher = new AesCipher();
            byte[] encryptedBytes = cipher.encrypt(param.toString());
            encryptedData = AesCipher.toHex(encryptedBytes);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // Shown before queuing. Each listener path dismisses it, because setCancelable(false)
        // leaves the user no other way to close it.
        progressDialog.show();

        // The listeners run after the reply arrives, on the main thread where Volley delivers by
        // default, so they can update views directly.
        StringRequest request = new StringRequest(Request.Method.POST, url + "/resReport",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed first, so a later exception or a jump to another screen never
                        // leaves the spinner up.
                        progressDialog.dismiss();

                        // These run before decryption, so the heading and the field show the
                        // requested date even when the reply cannot be read.
                        usageHeading.setText(date + " - Usage");
                        toDate.setText(date);
                        try {
                            AesCipher cipher = new AesCipher();
                            // decrypt takes the response text as received; new String turns the
                            // bytes back into text using the platform default charset.
                            byte[] decryptedBytes = cipher.decrypt(response);
                            String decryptedString = new String(decryptedBytes);
                            System.out.println("Report_ProfitLoss_Activity response ====>>" + decryptedString);

                            final JSONObject jsonObject = new JSONObject(decryptedString);

                            // getInt throws JSONException when success is missing, which lands in
                            // the catch below with a toast and no table.
                            int success = jsonObject.getInt("success");  /// json response success code
                            // Code 1 builds the table. Codes 2 and 3 and any unlisted code show a
                            // message and replace the task with FakeActivity. Code 0 does nothing
                            // beyond the heading set above.
                            switch (success) {
                                case 0:
                                    break;
                                case 1:
                                    ////  read array name  from server
                                    pcomm = jsonObject.getString("pcomm").replaceAll(",", "");
                                    // Top-level values have commas stripped just like the
                                    // per-service figures. bSell is stored in its field; pcomm is
                                    // parsed after the loop and feeds the commission total.
                                    bSell = jsonObject.getString("bSell").replaceAll(",", "");
                                    // Read before the loop because the Total Cost rows inside the
                                    // loop test userCategory.
                                    userCategory = jsonObject.getString("user_cat").replaceAll(",", "");
                                    // getJSONArray throws if report is absent. An empty array
                                    // gives zero-length arrays, no service blocks, and footer
                                    // totals of 0.0, with pcomm added to commission.
                                    JSONArray report = jsonObject.getJSONArray("report");

                                    // Every array is sized to the reply before filling, replacing
                                    // any earlier arrays.
                                    serviceIds = new String[report.length()];
                                    serviceNames = new String[report.length()];
                                    myUsage = new String[report.length()];
                                    rsUsage = new String[report.length()];
                                    myCost = new String[report.length()];
                                    rsCost = new String[report.length()];
                                    myCommission = new String[report.length()];
                                    rsCommission = new String[report.length()];
                                    myCharge = new String[report.length()];
                                    rsCharge = new String[report.length()];
                                    myProfit = new String[report.length()];

                                    ////  loop over the report entries given by server
                                    for (int i = 0; i < report.length(); i++) {
                                            /* Getting json object */
                                        JSONObject c = report.getJSONObject(i);
                                        //// getting data form  current json object

                                        serviceIds[i] = c.getString("service_id").replaceAll(",", "");
                                        // getString throws when an entry lacks a key, which ends
                                        // the loop in the catch with earlier service blocks
                                        // already drawn. A JSON number comes back as its text, so
                                        // numeric fields also work.
                                        serviceNames[i] = c.getString("srv_name").replaceAll(",", "");
                                        myUsage[i] = c.getString("myusage").replaceAll(",", "");
                                        rsUsage[i] = c.getString("rsusage").replaceAll(",", "");
                                        myCost[i] = c.getString("mycost").replaceAll(",", "");
                                        rsCost[i] = c.getString("rscost").replaceAll(",", "");
                                        myCommission[i] = c.getString("mycomi").replaceAll(",", "");
                                        rsCommission[i] = c.getString("rscomi").replaceAll(",", "");
                                        myCharge[i] = c.getString("mychrg").replaceAll(",", "");
                                        rsCharge[i] = c.getString("rschrg").replaceAll(",", "");
                                        // Profit is the my-commission text copied unchanged, so
                                        // the My. Profit row at the end of each block shows the
                                        // same figure as My. Commi.
                                        myProfit[i] = myCommission[i];

                                        // An empty value adds nothing; parseDouble throws on a
                                        // non-numeric one. That ends the loop in the catch below,
                                        // and the rows already added stay on screen. Usage counts
                                        // both my and rs figures, but cost and commission count
                                        // only the "my" side. For example my 100 and rs 50 add 150
                                        // to totalUsage.
                                        if (StringUtils.isNotEmpty(myUsage[i])) totalUsage = totalUsage + Double.parseDouble(myUsage[i]);
                                        if (StringUtils.isNotEmpty(rsUsage[i])) totalUsage = totalUsage + Double.parseDouble(rsUsage[i]);
                                        if (StringUtils.isNotEmpty(myCost[i])) totalCost = totalCost + Double.parseDouble(myCost[i]);
                                        if (StringUtils.isNotEmpty(myCommission[i])) totalCommission = totalCommission + Double.parseDouble(myCommission[i]);

                                        ///////////  setup table

                                        reportTable = (TableLayout) findViewById(R.id.report_table);

                                        // Each service block opens with an orange header of three
                                        // cells: the service name, then "Amount" and "Total",
                                        // which label the two figure columns of the rows below it.
                                        TableRow header_row = new TableRow(ac_R_ProfitLoss.this);
                                        header_row.setBackgroundColor(getResources().getColor(R.color.Orange));
                                        // The FrameLayout.LayoutParams set here are replaced by
                                        // the TableLayout.LayoutParams that addView receives
                                        // below.
                                        header_row.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                        TextView serviceName_view_header = new TextView(ac_R_ProfitLoss.this);
                                        serviceName_view_header.setText(serviceNames[i]);
                                        serviceName_view_header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                        serviceName_view_header.setTypeface(null, Typeface.BOLD);
                                        // setPadding takes pixels, so the spacing changes with
                                        // screen density; only the text sizes use sp.
                                        serviceName_view_header.setPadding(10, 10, 10, 10);
                                        header_row.addView(serviceName_view_header);

                                        TextView amount_view_header = new TextView(ac_R_ProfitLoss.this);
                                        amount_view_header.setText("Amount");
                                        amount_view_header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                        amount_view_header.setTypeface(null, Typeface.BOLD);
                                        amount_view_header.setPadding(20, 10, 10, 10);
                                        header_row.addView(amount_view_header);

                                        TextView total_view_header = new TextView(ac_R_ProfitLoss.this);
                                        total_view_header.setText("Total");
                                        total_view_header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                        total_view_header.setTypeface(null, Typeface.BOLD);
                                        total_view_header.setPadding(20, 10, 10, 10);
                                        header_row.addView(total_view_header);

                                        reportTable.addView(header_row, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                                        ///////////////////////////////////////////////  end Table Header

                                        if (StringUtils.isNotEmpty(myUsage[i])) {
                                            // Detail rows put the figure in the middle Amount
                                            // column and leave Total empty. The total rows further
                                            // down do the reverse, so each kind lines up under its
                                            // header.
                                            TableRow rowA = new TableRow(ac_R_ProfitLoss.this);
                                            rowA.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                            rowA.setBackgroundColor(Color.WHITE);

                                            TextView serviceName_view = new TextView(ac_R_ProfitLoss.this);
                                            serviceName_view.setText("My. Usage");
                                            serviceName_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            serviceName_view.setPadding(10, 5, 10, 5);
                                            rowA.addView(serviceName_view);

                                            TextView figure_view = new TextView(ac_R_ProfitLoss.this);
                                            // String.valueOf on a String returns that string, so
                                            // the figure shows exactly as the server sent it,
                                            // minus commas.
                                            figure_view.setText(String.valueOf(myUsage[i]));
                                            figure_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            figure_view.setPadding(10, 5, 10, 5);
                                            figure_view.setGravity(Gravity.RIGHT);
                                            rowA.addView(figure_view);

                                            // The empty third cell keeps every row at three
                                            // columns to match the header.
                                            TextView empty_view = new TextView(ac_R_ProfitLoss.this);
                                            empty_view.setText("");
                                            empty_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            empty_view.setPadding(10, 5, 10, 5);
                                            empty_view.setGravity(Gravity.RIGHT);
                                            rowA.addView(empty_view);

                                            rowA.setBackgroundColor(Color.WHITE);
                                            reportTable.addView(rowA, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                                        }

                                        // Same layout as the My. Usage row, for the rs figure.
                                        if (StringUtils.isNotEmpty(rsUsage[i])) {
                                            TableRow rowA = new TableRow(ac_R_ProfitLoss.this);
                                            rowA.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                            rowA.setBackgroundColor(Color.WHITE);

                                            TextView serviceName_view = new TextView(ac_R_ProfitLoss.this);
                                            serviceName_view.setText("Rs. Usage");
                                            serviceName_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            serviceName_view.setPadding(10, 5, 10, 5);
                                            rowA.addView(serviceName_view);

                                            TextView figure_view = new TextView(ac_R_ProfitLoss.this);
                                            figure_view.setText(String.valueOf(rsUsage[i]));
                                            figure_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            figure_view.setPadding(10, 5, 10, 5);
                                            figure_view.setGravity(Gravity.RIGHT);
                                            rowA.addView(figure_view);

                                            TextView empty_view = new TextView(ac_R_ProfitLoss.this);
                                            empty_view.setText("");
                                            empty_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            empty_view.setPadding(10, 5, 10, 5);
                                            empty_view.setGravity(Gravity.RIGHT);
                                            rowA.addView(empty_view);

                                            rowA.setBackgroundColor(Color.WHITE);
                                            reportTable.addView(rowA, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                                        }


                                        // Drawn when either side has a value. A missing side
                                        // counts as 0.0, so my 100 alone gives a total of 100.0.
                                        if (StringUtils.isNotEmpty(rsUsage[i]) || StringUtils.isNotEmpty(myUsage[i])) {
                                            TableRow rowA = new TableRow(ac_R_ProfitLoss.this);
                                            rowA.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                            rowA.setBackgroundColor(Color.WHITE);

                                            Double rsUsed = 0.0;
                                            Double myUsed = 0.0;
                                            if (StringUtils.isNotEmpty(rsUsage[i])) {
                                                rsUsed = Double.parseDouble(rsUsage[i]);
                                            }

                                            if (StringUtils.isNotEmpty(myUsage[i])) {
                                                myUsed = Double.parseDouble(myUsage[i]);
                                            }

                                            // This local sum is shown in the row only; the footer
                                            // totals are not touched here.
                                            // For example rs 50 and my 100 give 150.0.
                                            Double totalUsed = rsUsed + myUsed;

                                            // Total rows use larger 16 sp coloured text on a
                                            // Gainsboro background, which sets them apart from the
                                            // white detail rows.
                                            TextView serviceName_view = new TextView(ac_R_ProfitLoss.this);
                                            serviceName_view.setText("Total Usage");
                                            serviceName_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                            serviceName_view.setTextColor(Color.BLUE);
                                            serviceName_view.setPadding(10, 5, 10, 5);
                                            rowA.addView(serviceName_view);

                                            TextView empty_view = new TextView(ac_R_ProfitLoss.this);
                                            empty_view.setText("");
                                            empty_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            empty_view.setPadding(10, 5, 10, 5);
                                            empty_view.setGravity(Gravity.RIGHT);
                                            rowA.addView(empty_view);

                                            TextView figure_view = new TextView(ac_R_ProfitLoss.this);
                                            // String.valueOf of a Double always prints a decimal
                                            // part and switches to exponent form from ten million
                                            // upward, so 150 prints as 150.0 and 12345678 as
                                            // 1.2345678E7.
                                            figure_view.setText(String.valueOf(totalUsed));
                                            figure_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                            figure_view.setTextColor(Color.BLUE);
                                            figure_view.setPadding(10, 5, 10, 5);
                                            figure_view.setGravity(Gravity.RIGHT);
                                            rowA.addView(figure_view);

                                            rowA.setBackgroundColor(getResources().getColor(R.color.Gainsboro));
                                            reportTable.addView(rowA, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

                                        }


                                        // The my cost shown here is the only cost that goes into
                                        // the footer total.
                                        if (StringUtils.isNotEmpty(myCost[i])) {
                                            TableRow rowB = new TableRow(ac_R_ProfitLoss.this);
                                            rowB.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                            rowB.setBackgroundColor(Color.WHITE);

                                            TextView serviceName_view = new TextView(ac_R_ProfitLoss.this);
                                            serviceName_view.setText("My. Cost");
                                            serviceName_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            serviceName_view.setPadding(10, 5, 10, 5);
                                            rowB.addView(serviceName_view);

                                            TextView figure_view = new TextView(ac_R_ProfitLoss.this);
                                            figure_view.setText(String.valueOf(myCost[i]));
                                            figure_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            figure_view.setPadding(10, 5, 10, 5);
                                            figure_view.setGravity(Gravity.RIGHT);
                                            rowB.addView(figure_view);

                                            TextView empty_view = new TextView(ac_R_ProfitLoss.this);
                                            empty_view.setText("");
                                            empty_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            empty_view.setPadding(10, 5, 10, 5);
                                            empty_view.setGravity(Gravity.RIGHT);
                                            rowB.addView(empty_view);

                                            rowB.setBackgroundColor(Color.WHITE);
                                            reportTable.addView(rowB, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                                        }


                                        /////////////////////////////////////////////////////////////

                                        if (StringUtils.isNotEmpty(rsCost[i])) {
                                            // The rs cost appears as a detail row but is never
                                            // added to the footer total cost.
                                            TableRow rowC = new TableRow(ac_R_ProfitLoss.this);
                                            rowC.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                            rowC.setBackgroundColor(Color.WHITE);

                                            TextView serviceName_view = new TextView(ac_R_ProfitLoss.this);
                                            serviceName_view.setText("Rs. Cost");
                                            serviceName_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            serviceName_view.setPadding(10, 5, 10, 5);
                                            rowC.addView(serviceName_view);

                                            TextView figure_view = new TextView(ac_R_ProfitLoss.this);
                                            figure_view.setText(String.valueOf(rsCost[i]));
                                            figure_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            figure_view.setPadding(10, 5, 10, 5);
                                            figure_view.setGravity(Gravity.RIGHT);
                                            rowC.addView(figure_view);

                                            TextView empty_view = new TextView(ac_R_ProfitLoss.this);
                                            empty_view.setText("");
                                            empty_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            empty_view.setPadding(10, 5, 10, 5);
                                            empty_view.setGravity(Gravity.RIGHT);
                                            rowC.addView(empty_view);

                                            rowC.setBackgroundColor(Color.WHITE);
                                            reportTable.addView(rowC, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                                        }


                                        // Unlike the usage total, this row total depends on
                                        // userCategory. In category "1" it shows the my cost
                                        // alone, so my 98 and rs 49 give 98.0 instead of the sum.
                                        if (StringUtils.isNotEmpty(rsCost[i]) || StringUtils.isNotEmpty(myCost[i])) {
                                            TableRow rowB = new TableRow(ac_R_ProfitLoss.this);
                                            rowB.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                            rowB.setBackgroundColor(Color.WHITE);

                                            Double rscost = 0.0;
                                            Double mycost = 0.0;
                                            if (StringUtils.isNotEmpty(rsCost[i])) {
                                                rscost = Double.parseDouble(rsCost[i]);
                                            }

                                            if (StringUtils.isNotEmpty(myCost[i])) {
                                                mycost = Double.parseDouble(myCost[i]);
                                            }

                                            // This local shadows the field totalCost. For
                                            // example my 98 and rs 49 give 147.0.
                                            Double totalCost = rscost + mycost;

                                            // userCategory cannot be null here, since it holds
                                            // either the getString result read before the loop or
                                            // its "0" default.
                                            if (userCategory.equals("1")) {
                                                totalCost = mycost;
                                            }

                                            TextView serviceName_view = new TextView(ac_R_ProfitLoss.this);
                                            serviceName_view.setText("Total Cost");
                                            serviceName_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                            serviceName_view.setTextColor(Color.RED);
                                            serviceName_view.setPadding(10, 5, 10, 5);
                                            rowB.addView(serviceName_view);

                                            TextView empty_view = new TextView(ac_R_ProfitLoss.this);
                                            empty_view.setText("");
                                            empty_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            empty_view.setPadding(10, 5, 10, 5);
                                            empty_view.setGravity(Gravity.RIGHT);
                                            rowB.addView(empty_view);

                                            TextView figure_view = new TextView(ac_R_ProfitLoss.this);
                                            figure_view.setText(String.valueOf(totalCost));
                                            figure_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                            figure_view.setTextColor(Color.RED);
                                            figure_view.setPadding(10, 5, 10, 5);
                                            figure_view.setGravity(Gravity.RIGHT);
                                            rowB.addView(figure_view);

                                            rowB.setBackgroundColor(getResources().getColor(R.color.Gainsboro));
                                            reportTable.addView(rowB, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

                                        }


                                        /////////////////////////////////////////////////////////////

                                        if (StringUtils.isNotEmpty(myCommission[i])) {
                                            // Commission detail rows follow the same Amount-column
                                            // pattern as cost and usage.
                                            TableRow rowD = new TableRow(ac_R_ProfitLoss.this);
                                            rowD.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                            rowD.setBackgroundColor(Color.WHITE);

                                            TextView serviceName_view = new TextView(ac_R_ProfitLoss.this);
                                            serviceName_view.setText("My. Commi");
                                            serviceName_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            serviceName_view.setPadding(10, 5, 10, 5);
                                            rowD.addView(serviceName_view);

                                            TextView figure_view = new TextView(ac_R_ProfitLoss.this);
                                            figure_view.setText(String.valueOf(myCommission[i]));
                                            figure_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            figure_view.setPadding(10, 5, 10, 5);
                                            figure_view.setGravity(Gravity.RIGHT);
                                            rowD.addView(figure_view);

                                            TextView empty_view = new TextView(ac_R_ProfitLoss.this);
                                            empty_view.setText("");
                                            empty_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            empty_view.setPadding(10, 5, 10, 5);
                                            empty_view.setGravity(Gravity.RIGHT);
                                            rowD.addView(empty_view);

                                            rowD.setBackgroundColor(Color.WHITE);
                                            reportTable.addView(rowD, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                                        }

                                        if (StringUtils.isNotEmpty(rsCommission[i])) {
                                            TableRow rowE = new TableRow(ac_R_ProfitLoss.this);
                                            rowE.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                            rowE.setBackgroundColor(Color.WHITE);

                                            TextView serviceName_view = new TextView(ac_R_ProfitLoss.this);
                                            serviceName_view.setText("Rs. Commi");
                                            serviceName_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            serviceName_view.setPadding(10, 5, 10, 5);
                                            rowE.addView(serviceName_view);

                                            TextView figure_view = new TextView(ac_R_ProfitLoss.this);
                                            figure_view.setText(String.valueOf(rsCommission[i]));
                                            figure_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            figure_view.setPadding(10, 5, 10, 5);
                                            figure_view.setGravity(Gravity.RIGHT);
                                            rowE.addView(figure_view);

                                            TextView empty_view = new TextView(ac_R_ProfitLoss.this);
                                            empty_view.setText("");
                                            empty_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            empty_view.setPadding(10, 5, 10, 5);
                                            empty_view.setGravity(Gravity.RIGHT);
                                            rowE.addView(empty_view);

                                            reportTable.addView(rowE, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                                        }


                                        // Drawn when either commission side has a value, but the
                                        // figure is the my commission only: my 5 and rs 3 show
                                        // 5.0, and with only rs set the row shows 0.0.
                                        if (StringUtils.isNotEmpty(rsCommission[i]) || StringUtils.isNotEmpty(myCommission[i])) {
                                            TableRow rowB = new TableRow(ac_R_ProfitLoss.this);
                                            rowB.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                            rowB.setBackgroundColor(Color.WHITE);

                                            Double rsCommisn = 0.0;
                                            Double myCommisn = 0.0;
                                            // The rs value is still parsed here, so a non-numeric
                                            // rs commission throws and ends the loop even though
                                            // the total row does not show it.
                                            if (StringUtils.isNotEmpty(rsCommission[i])) {
                                                rsCommisn = Double.parseDouble(rsCommission[i]);
                                            }

                                            if (StringUtils.isNotEmpty(myCommission[i])) {
                                                myCommisn = Double.parseDouble(myCommission[i]);
                                            }

                                            Double totalCommisn = myCommisn;

                                            TextView serviceName_view = new TextView(ac_R_ProfitLoss.this);
                                            serviceName_view.setText("Total Comm");
                                            serviceName_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            serviceName_view.setTextColor(Color.BLUE);
                                            serviceName_view.setPadding(10, 5, 10, 5);
                                            rowB.addView(serviceName_view);

                                            TextView empty_view = new TextView(ac_R_ProfitLoss.this);
                                            empty_view.setText("");
                                            empty_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            empty_view.setPadding(10, 5, 10, 5);
                                            empty_view.setGravity(Gravity.RIGHT);
                                            rowB.addView(empty_view);

                                            TextView figure_view = new TextView(ac_R_ProfitLoss.this);
                                            figure_view.setText(String.valueOf(totalCommisn));
                                            figure_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            figure_view.setTextColor(Color.BLUE);
                                            figure_view.setPadding(10, 5, 10, 5);
                                            figure_view.setGravity(Gravity.RIGHT);
                                            rowB.addView(figure_view);

                                            rowB.setBackgroundColor(getResources().getColor(R.color.Gainsboro));
                                            reportTable.addView(rowB, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

                                        }


                                        /////////////////////////////////////////////////////////////
                                        if (StringUtils.isNotEmpty(myCharge[i])) {
                                            // Charge rows mirror the commission rows: my and rs as
                                            // detail rows, then a total. No charge figure reaches
                                            // any footer total.
                                            TableRow rowF = new TableRow(ac_R_ProfitLoss.this);
                                            rowF.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                            rowF.setBackgroundColor(Color.WHITE);

                                            TextView serviceName_view = new TextView(ac_R_ProfitLoss.this);
                                            serviceName_view.setText("My. Charge");
                                            serviceName_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            serviceName_view.setPadding(10, 5, 10, 5);
                                            rowF.addView(serviceName_view);

                                            TextView figure_view = new TextView(ac_R_ProfitLoss.this);
                                            figure_view.setText(String.valueOf(myCharge[i]));
                                            figure_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            figure_view.setPadding(10, 5, 10, 5);
                                            figure_view.setGravity(Gravity.RIGHT);
                                            rowF.addView(figure_view);

                                            TextView empty_view = new TextView(ac_R_ProfitLoss.this);
                                            empty_view.setText("");
                                            empty_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            empty_view.setPadding(10, 5, 10, 5);
                                            empty_view.setGravity(Gravity.RIGHT);
                                            rowF.addView(empty_view);

                                            rowF.setBackgroundColor(Color.WHITE);
                                            reportTable.addView(rowF, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                                        }

                                        if (StringUtils.isNotEmpty(rsCharge[i])) {
                                            TableRow rowG = new TableRow(ac_R_ProfitLoss.this);
                                            rowG.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                            rowG.setBackgroundColor(Color.WHITE);

                                            TextView serviceName_view = new TextView(ac_R_ProfitLoss.this);
                                            serviceName_view.setText("Rs. Charge");
                                            serviceName_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            serviceName_view.setPadding(10, 5, 10, 5);
                                            rowG.addView(serviceName_view);

                                            TextView figure_view = new TextView(ac_R_ProfitLoss.this);
                                            figure_view.setText(String.valueOf(rsCharge[i]));
                                            figure_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            figure_view.setPadding(10, 5, 10, 5);
                                            figure_view.setGravity(Gravity.RIGHT);
                                            rowG.addView(figure_view);

                                            TextView empty_view = new TextView(ac_R_ProfitLoss.this);
                                            empty_view.setText("");
                                            empty_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            empty_view.setPadding(10, 5, 10, 5);
                                            empty_view.setGravity(Gravity.RIGHT);
                                            rowG.addView(empty_view);

                                            rowG.setBackgroundColor(Color.WHITE);
                                            reportTable.addView(rowG, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                                        }


                                        // As with commission, the total row shows only the my
                                        // charge, or 0.0 when only rs is set; rs is still parsed
                                        // and can throw.
                                        if (StringUtils.isNotEmpty(rsCharge[i]) || StringUtils.isNotEmpty(myCharge[i])) {
                                            TableRow rowB = new TableRow(ac_R_ProfitLoss.this);
                                            rowB.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                            rowB.setBackgroundColor(Color.WHITE);

                                            Double rsCharg = 0.0;
                                            Double myCharg = 0.0;
                                            if (StringUtils.isNotEmpty(rsCharge[i])) {
                                                rsCharg = Double.parseDouble(rsCharge[i]);
                                            }

                                            if (StringUtils.isNotEmpty(myCharge[i])) {
                                                myCharg = Double.parseDouble(myCharge[i]);
                                            }

                                            Double totalCharg = myCharg;

                                            TextView serviceName_view = new TextView(ac_R_ProfitLoss.this);
                                            serviceName_view.setText("Total Charge");
                                            serviceName_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            serviceName_view.setTextColor(Color.RED);
                                            serviceName_view.setPadding(10, 5, 10, 5);
                                            rowB.addView(serviceName_view);

                                            TextView empty_view = new TextView(ac_R_ProfitLoss.this);
                                            empty_view.setText("");
                                            empty_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            empty_view.setPadding(10, 5, 10, 5);
                                            empty_view.setGravity(Gravity.RIGHT);
                                            rowB.addView(empty_view);

                                            TextView figure_view = new TextView(ac_R_ProfitLoss.this);
                                            figure_view.setText(String.valueOf(totalCharg));
                                            figure_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            figure_view.setTextColor(Color.RED);
                                            figure_view.setPadding(10, 5, 10, 5);
                                            figure_view.setGravity(Gravity.RIGHT);
                                            rowB.addView(figure_view);

                                            rowB.setBackgroundColor(getResources().getColor(R.color.Gainsboro));
                                            reportTable.addView(rowB, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

                                        }

                                        // Closes each service block. Its figure is the unparsed
                                        // my-commission text in larger 18 sp blue type, and it
                                        // appears exactly when My. Commi does.
                                        if (StringUtils.isNotEmpty(myProfit[i])) {
                                            TableRow rowH = new TableRow(ac_R_ProfitLoss.this);
                                            rowH.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                            rowH.setBackgroundColor(Color.WHITE);

                                            TextView serviceName_view = new TextView(ac_R_ProfitLoss.this);
                                            serviceName_view.setText("My. Profit");
                                            serviceName_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            serviceName_view.setPadding(10, 5, 10, 5);
                                            rowH.addView(serviceName_view);

                                            TextView empty_view = new TextView(ac_R_ProfitLoss.this);
                                            empty_view.setText("");
                                            empty_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                            empty_view.setPadding(10, 5, 10, 5);
                                            empty_view.setGravity(Gravity.RIGHT);
                                            rowH.addView(empty_view);

                                            TextView figure_view = new TextView(ac_R_ProfitLoss.this);
                                            figure_view.setText(String.valueOf(myProfit[i]));
                                            figure_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                            figure_view.setTextColor(Color.BLUE);
                                            figure_view.setPadding(10, 5, 10, 5);
                                            figure_view.setGravity(Gravity.RIGHT);
                                            rowH.addView(figure_view);

                                            rowH.setBackgroundColor(getResources().getColor(R.color.Gainsboro));
                                            reportTable.addView(rowH, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                                        }
                                    }

                                    // Runs once after the loop. If pcomm is not numeric,
                                    // parseDouble throws and the footer below is never written.
                                    // For example, commissions 12.5 and 7.5 with pcomm 2.50 give
                                    // 22.5.
                                    totalCommission = totalCommission + Double.parseDouble(pcomm);
                                    DecimalFormat formatter = new DecimalFormat("0.00");

                                    // A zero or negative pcomm leaves its row as the layout set
                                    // it. A positive one is shown as its raw text, such as 2.50,
                                    // not reformatted.
                                    if (Double.parseDouble(pcomm) > 0) {
                                        pcommRow.setVisibility(View.VISIBLE);
                                        pcommView.setText(String.valueOf(pcomm));
                                    }

                                    /////  show the totals
                                    totalUsageView.setText(String.valueOf(totalUsage));
                                    // totalCost here is the field, not the local of the same name
                                    // inside the loop, so it holds the my-cost sum only.
                                    totalCostView.setText(String.valueOf(totalCost));
                                    totalCommissionView.setText(String.valueOf(totalCommission));

                                    break;
                                // Code 3 toasts the blocked-IP message and then starts
                                // FakeActivity with NEW_TASK and CLEAR_TASK, which drops this
                                // screen and the rest of the back stack.
                                case 3:
                                    Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                    Intent intent9 = new Intent(ac_R_ProfitLoss.this, FakeActivity.class);
                                    intent9.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent9);
                                    break;
                                // Code 2 and the default branch behave the same way: a Time Out
                                // toast followed by the same task-clearing start of FakeActivity.
                                case 2:
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent intent8 = new Intent(ac_R_ProfitLoss.this, FakeActivity.class);
                                    intent8.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent8);
                                    break;
                                default:
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(ac_R_ProfitLoss.this, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                            }

                        } catch (Exception e) {
                            // Any JSON, decryption or number-parse error ends up here. Rows drawn
                            // before the error stay on screen, the footer keeps its earlier text,
                            // and the exception text is toasted.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                            System.out.println("Exception :------->:: " + e);
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Called for network failures and for timeouts once the single retry is
                        // used up. Only a toast follows, and the table stays empty.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            // Volley calls this while building the POST body, so the fields are read at that
            // point, after encryptedData was set above. These three form fields are all that is
            // sent; the date, option and user name travel only inside KEY_DATA.
            @Override
            protected Map<String, String> getParams() {
                Map param = new HashMap();
                param.put("KEY_USERKEY", userKey);
                param.put("KEY_DEVICE", deviceId);
                param.put("KEY_DATA", encryptedData);

                return param;
            }
        };

        // A new request queue is made on each call; loadReport runs once per instance, which means
        // one queue per screen.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // A 120000 ms timeout, one retry and a backoff multiplier of 1.0, so the retry also waits
        // 120 s. An unresponsive server can keep the spinner up for about four minutes.
        request.setRetryPolicy(new DefaultRetryPolicy(
                120000, 1, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Starts a new instance of this screen for the chosen date and finishes the current one,
     * because this screen's table and totals only grow. The View parameter is not read. In date
     * mode it hides the keyboard and takes the typed date; in option mode it keeps the date from
     * the intent.
     */
    public void generateDailyReport(View v) {

        if (!StringUtils.isNotEmpty(reportOption)) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(toDate.getWindowToken(), 0);

            // Taken as typed or picked, with no format check, and later sent inside the encrypted
            // map.
            date = toDate.getText().toString();
        }

        Intent intent = new Intent(this, ac_R_ProfitLoss.class);
        intent.putExtra("KEY_userKey", userKey);
        intent.putExtra("KEY_date", date);
        // An empty option puts the new instance in date mode, even when this instance was opened
        // with an option.
        intent.putExtra("KEY_REPORT_OPTION", "");
        startActivity(intent);
        // finish removes this instance, so Back does not return to the previous date's report.
        finish();
    }


    /**
     * Builds the screen in an order the later steps depend on: the progress dialog, tabs, stored
     * login values, intent extras, toolbar and views are all ready before loadReport is called at
     * the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to contain every id looked up here and in loadReport, including tabHost,
        // report_table and the footer views.
        setContentView(R.layout.activity_report);

        sessionHelper = new DatabaseHelper(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        connectionDetector = new NetworkChecker(getApplicationContext());
        // Connectivity is checked only once, so coming online later does not start a load.
        isOnline = connectionDetector.isConnected();

        TabHost host = (TabHost) findViewById(R.id.tabHost);
        // setup must run before any tab is added, because this TabHost is found by id rather than
        // hosted by a TabActivity.
        host.setup();


        //Tab 1
        TabHost.TabSpec spec1 = host.newTabSpec("Daily Report");
        // Tab contents are views already in the layout, tab1 and tab2, not separate activities.
        spec1.setContent(R.id.tab1);
        spec1.setIndicator("Daily Report");
        host.addTab(spec1);

        //Tab 2
        TabHost.TabSpec spec2 = host.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        host.addTab(spec2);

        // MyPref is private to the app. Missing strings come back null and missing ints come back
        // 0.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        userType = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockStatus = sharedPreferences.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        // Each of these three extras is null when the launching intent did not include it.
        userKey = intent.getStringExtra("KEY_userKey");
        date = intent.getStringExtra("KEY_date");
        reportOption = intent.getStringExtra("KEY_REPORT_OPTION");
        ///     init Toolbar
        toolbar = findViewById(R.id.toolbar_main);
        toolbar.setTitle(brand);
        // setSupportActionBar has to come before the getSupportActionBar calls below, which return
        // null without it.
        setSupportActionBar(toolbar);
        ImageView lockIcon = (ImageView) toolbar.findViewById(R.id.lock_icon);
        if (lockStatus == 1) {
            lockIcon.setImageResource(R.drawable.ic_action_unlock);
        } else {
            lockIcon.setImageResource(R.drawable.ic_action_lock_closed);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        // The back arrow opens SecondActivity as a fresh task, clearing this screen and everything
        // under it, and passes the user key along.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ac_R_ProfitLoss.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        //// layout  views id
        toDate = (EditText) findViewById(R.id.toDate);
        usageHeading = (TextView) findViewById(R.id.usage_heading);
        totalUsageView = (TextView) findViewById(R.id.total_usage);
        totalCostView = (TextView) findViewById(R.id.total_cost);
        totalCommissionView = (TextView) findViewById(R.id.total_commission);
        pcommView = (TextView) findViewById(R.id.pcommission);
        pcommRow = (TableRow) findViewById(R.id.pcomm_row);

        //// show the date picker when the date field gets focus
        if (!StringUtils.isNotEmpty(reportOption)) {
            // In date mode the picker opens whenever the field gains focus, and the border colour
            // follows focus. A second tap while the field keeps focus does not reopen it.
            toDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        v.setBackgroundResource(R.drawable.border_cornered_border_orange);
                        showDatePicker();
                    } else {
                        v.setBackgroundResource(R.drawable.border_cornered_border_blue);
                    }
                }
            });
        } else {
            // In option mode the field is hidden, so the date from the intent is the only one
            // used.
            toDate.setVisibility(View.GONE);
        }
        // Constructed with this activity and the user key after the views are bound; no reference
        // to it is kept.
        new ReportMenu(this, userKey);


        // The request is sent only when the earlier check found a connection; the views are
        // already bound because the reply writes to them.
        if (isOnline) {
            loadReport();             //// calling method to get report
        } else
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();

    }

    //////  getting date from user
    public void showDatePicker() {

        // Hides the keyboard that focusing the text field may raise, so it does not cover the
        // dialog.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(toDate.getWindowToken(), 0);

        // Get Current Date
        calendar = Calendar.getInstance();
        // The dialog always opens on today's date, not on the date already in the field.
        pickedDay = calendar.get(Calendar.DAY_OF_MONTH);
        pickedMonth = calendar.get(Calendar.MONTH);
        pickedYear = calendar.get(Calendar.YEAR);


        // Styled with MyTimePickerDialogTheme. The listener only writes the field; the report
        // reloads only when generateDailyReport runs.
        datePickerDialog = new DatePickerDialog(this, R.style.MyTimePickerDialogTheme,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year_X,
                                          int monthOfYear, int dayOfMonth) {
                        yearText = String.valueOf(year_X);
                        // DatePicker months are zero-based, so 1 is added: month index 2 becomes
                        // "3", then "03" after padding.
                        monthText = String.valueOf((monthOfYear + 1));
                        dayText = String.valueOf(dayOfMonth);

                        if (monthText.length() < 2) {
                            monthText = "0" + monthText;
                        }

                        // Days below 10 get a leading zero, so 7 becomes "07", which keeps the
                        // date text fixed-width.
                        if (dayText.length() < 2) {
                            dayText = "0" + dayText;
                        }

                        // This joined text is what generateDailyReport later takes as the date and
                        // sends as KEY_DATE.
                        toDate.setText(yearText + "-" + monthText + "-" + dayText);
                    }
                }, pickedYear, pickedMonth, pickedDay);
        datePickerDialog.show();
    }

}
