/*
 * Runs a screen for ordering a recharge or a priced offer for one service, country and operator.
 * On start it reads the user's id, name, level, device and server address from shared preferences
 * and the service, country and operator from the launching intent. It then posts a request
 * encrypted with AesCipher to /optAmountList and fills up to five tabs of tiles (drive, combo,
 * data, voice and plain recharge amounts) from the decrypted reply. Tapping a tile stores its
 * amount and discount in fields and opens a dialog whose Ok runs submitAmountEntry or
 * submitNumberEntry; these validate the entry, choose a rate sub type, price the order from local
 * rate rows and open a confirmation dialog. Confirming, after an optional pin, nid and sender
 * dialog, calls sendRecharge, which posts the encrypted order to /request. Nearly all state passes
 * between these steps through instance fields, so each step reads what the step before it left
 * there.
 */
package fendaRia.v4.nbcash;

import app.adapter.AesCipher;
import app.adapter.ComboAdapter;
import app.adapter.ComboItem;
import app.adapter.DataAdapter;
import app.adapter.DataItem;
import app.adapter.DatabaseHelper;
import app.adapter.DriveAdapter;
import app.adapter.DriveItem;
import app.adapter.NetworkChecker;
import app.adapter.RechargeAdapter;
import app.adapter.RechargeItem;
import app.adapter.ReportMenu;
import app.adapter.VoiceAdapter;
import app.adapter.VoiceItem;

import util.StringUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ac_N_Req_RCG_3 extends AppCompatActivity {

    /**
     * Parallel arrays for the data-package tab: index i of each holds the id, amount, description
     * and discount of the i-th entry in the reply's list. The tile at RecyclerView position i
     * reads the same index, because these arrays and dataItems are filled in one loop.
     */
    private String[] dataAmounts;
    private String[] dataDiscounts;
    private String[] dataDescs;
    private String[] dataIds;
    /**
     * Parallel arrays for the drive-offer tab, filled in the same loop as driveItems, so a tapped
     * position reads the matching amount, discount and description.
     */
    private String[] driveAmounts;
    private String[] driveDiscounts;
    private String[] driveDescs;
    private String[] driveIds;
    /**
     * Parallel arrays for the combo tab; the tap handler reads amount, discount and description at
     * the tapped position.
     */
    private String[] comboAmounts;
    private String[] comboDiscounts;
    private String[] comboDescs;
    private String[] comboIds;
    /**
     * Parallel arrays for the voice tab; the tap handler reads amount, discount and description at
     * the tapped position.
     */
    private String[] voiceAmounts;
    private String[] voiceDiscounts;
    private String[] voiceDescs;
    private String[] voiceIds;
    /**
     * Ids and amounts of the plain recharge tiles. A tile amount of "0" lets the user type the
     * amount; any other amount is fixed.
     */
    private String[] rechargeIds;
    private String[] rechargeAmounts;
    /**
     * Raw start and end values of each drive offer, read as seconds since the epoch; a value of
     * one character or less is shown as "0" instead of a date.
     */
    private String[] driveStartTimes;
    private String[] driveEndTimes;
    /**
     * The single AlertDialog for the latest tile tap. Each tap handler replaces it, and both
     * submit methods cancel it once their checks pass.
     */
    private AlertDialog amountDialog;
    private DataAdapter dataAdapter;
    private NetworkChecker networkHelper;
    private VoiceAdapter voiceAdapter;
    private ComboAdapter comboAdapter;
    private DriveAdapter driveAdapter;
    private RechargeAdapter rechargeAdapter;
    private RecyclerView dataRecycler;
    private RecyclerView voiceRecycler;
    private RecyclerView comboRecycler;
    private RecyclerView driveRecycler;
    private RecyclerView rechargeRecycler;
    /**
     * Amount field of the recharge-tile dialog. It is editable and empty when the tile amount is
     * "0", and read-only with the tile amount filled in otherwise.
     */
    private EditText amountInput;
    /**
     * Number field of the recharge-tile dialog, read by checkNumberMinLength and
     * checkNumberMaxLength; the offer dialogs use numberInputAlt and the Alt checks instead.
     */
    private AutoCompleteTextView numberInput;
    private AutoCompleteTextView numberInputAlt;
    /**
     * Root view of the latest tile dialog; the submit methods look up the checked radio button
     * inside it by id, so it has to be the dialog whose Ok was pressed.
     */
    private View dialogView;
    private LinearLayout offersPanel;
    private LinearLayout drivePanel;
    private LinearLayout packagePanel;
    private DatabaseHelper database;
    /**
     * Item lists handed to the adapters. Each is created empty in onCreate and only appended to in
     * loadOptAmounts, in the same order as the parallel arrays.
     */
    private ArrayList rechargeItems;
    private ArrayList dataItems;
    private ArrayList voiceItems;
    private ArrayList comboItems;
    private ArrayList driveItems;
    private GridLayoutManager rechargeLayoutManager;
    private GridLayoutManager driveLayoutManager;
    private GridLayoutManager dataLayoutManager;
    private GridLayoutManager voiceLayoutManager;
    private GridLayoutManager comboLayoutManager;
    private TextInputLayout numberLayout;
    private TextInputLayout numberLayoutAlt;
    private TextInputLayout amountLayout;
    /**
     * Radio group of the latest tile dialog, holding one button per service type from
     * getServiceTypes; its checked id becomes typeCode.
     */
    private RadioGroup denominationGroup;
    /**
     * Reused as the button being built while the group is filled, and later set to the checked
     * button found in dialogView.
     */
    private RadioButton selectedRadio;
    private TabHost tabHostOne;
    private TabHost tabHostTwo;
    private TabHost.TabSpec tabSpec;
    private Toolbar toolbar;
    /**
     * Key from the launching intent; posted as KEY_USERKEY with every request and passed on to
     * SecondActivity.
     */
    private String userKey;
    private int userId;
    private String userName;
    private int userLevel;
    private String deviceId;
    private String brand;
    private String balance;
    /**
     * Read from preferences; 1 puts the lock icon in the toolbar, any other value the menu icon.
     */
    private int lockFlag;
    /**
     * Operator and country from the launching intent; both go into the encrypted requests and into
     * every getRates lookup.
     */
    private String operatorCode;
    private String operatorName;
    /**
     * Replaced in onCreate by the intent extra; compared with "-2" to decide whether the number's
     * prefix chooses the rate sub type.
     */
    private String countryId = "";
    private String countryName;
    /**
     * Currency text from preferences, shown after the price in both confirmation dialogs.
     */
    private String currency = "";
    private String productId;
    /**
     * Order amount as text: the tapped tile's amount, replaced by the typed value in
     * submitAmountEntry. Pricing parses it with Integer.parseInt, so it must be a whole digit
     * string.
     */
    private String amount = "";
    /**
     * Discount text from the last offer tapped; a recharge tap clears it.
     */
    private String discount = "";
    /**
     * Price worked out by the latest submit step, kept as a double until it is formatted into
     * formattedAmount.
     */
    private double finalAmount;
    private String extraText = "";
    private String number = "";
    private String selectedText = "";
    private String selectedLabel = "";
    /**
     * The checked radio button's id as decimal text; sent as KEY_TYPE and used in the prefix and
     * rate lookups.
     */
    private String typeCode = "";
    /**
     * Pin, nid and sender are only set in the pin dialog, and only for the values the service asks
     * for; otherwise they keep their earlier value, "" at start, and are still sent.
     */
    private String pin = "";
    private String nid = "";
    private String sender = "";
    /**
     * Rate sub type: "-1", or the longest stored prefix shorter than the number that the number
     * starts with.
     */
    private String subType = "";
    /**
     * Base address from preferences; each request appends its own path, /optAmountList or
     * /request.
     */
    private String serverUrl = "";
    /**
     * Length-limit JSON from getLengthLimits, read once in onCreate for min_len and max_len.
     */
    private String configJson = "";
    /**
     * Service type and per-type amount-limit JSON from getServiceSettings; submitAmountEntry
     * reloads both on each call, submitNumberEntry neither.
     */
    private String serviceType;
    private String serviceConfig = "";
    /**
     * Connectivity result taken once in onCreate; later checks read this value rather than testing
     * the network again.
     */
    private Boolean online = false;
    /**
     * Hex text of the encrypted /optAmountList parameters; getParams reads this field when Volley
     * builds the request body.
     */
    private String encryptedOptData;
    /**
     * Hex text of the encrypted /request parameters, read the same way by that request's
     * getParams.
     */
    private String encryptedRequest;
    /**
     * Prefixes gathered for matching; storedPrefixes is its array copy, rebuilt before each match.
     */
    private final List candidatePrefixes = new ArrayList();
    private String[] storedPrefixes;
    /**
     * Saved numbers as loaded for autocomplete when the latest dialog opened; it stays null until
     * a dialog opens with saved numbers present, and sendRecharge scans it to delete an existing
     * copy of the number.
     */
    private String[] savedNumberArray;
    /**
     * Array copy of savedNumbers taken after a successful send; its first element is the entry
     * deleted when savedCount passes 500.
     */
    private String[] savedNumberStore;
    /**
     * Cleared and refilled from getSavedNumbers on each tile tap to feed the autocomplete adapter.
     */
    private final List numberHistory = new ArrayList();
    /**
     * Filled from getSavedNumbers after a successful send; it is not cleared between fills, so
     * savedCount counts every entry added to it in this activity.
     */
    private final List savedNumbers = new ArrayList();
    private int savedCount = 0;
    /**
     * Array copies of radioIds and radioLabels; index i of both describes the same service type.
     */
    private Integer[] radioIdArray;
    private String[] radioLabelArray;
    /**
     * Service type ids and labels from getServiceTypes, cleared and reloaded on every tile tap.
     */
    private final List radioIds = new ArrayList();
    private final List radioLabels = new ArrayList();
    /**
     * Formats prices with at most two decimals and no trailing zeros: 96.0 gives "96" and 96.456
     * gives "96.46".
     */
    private DecimalFormat amountFormat = new DecimalFormat("#.##");
    /**
     * Formats drive offer start and end dates as day, short month name and year in the default
     * locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    /**
     * Number length limits from configJson. minLength falls back to 1 when the JSON is short or
     * lacks min_len; a maxLength of 0 turns the maximum check off.
     */
    private int minLength;
    private int maxLength;
    /**
     * Amount limits for the checked type from serviceConfig. They start at 0 and keep their
     * earlier values when the config has no usable entry for the type or for "-1".
     */
    private int minAmount;
    private int maxAmount;
    /**
     * Flags from getServiceSettings; a 1 in any of them adds the pin dialog step and renames the
     * confirm button to Next.
     */
    private int pinRequired;
    private int nidRequired;
    private int senderRequired;
    /**
     * Service id from the intent, 0 when the extra is missing; every database lookup and both
     * requests use it.
     */
    private int serviceId;
    private String serviceName;
    /**
     * Checked radio button id at submit time, -1 when none is checked.
     */
    private int selectedId;
    /**
     * finalAmount in "#.##" form, shown in the confirmation dialogs with the currency.
     */
    private String formattedAmount;
    /**
     * One non-cancelable loading dialog shared by both requests; each response and error path
     * dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Returns true when the amount passes the upper limit. With minAmount positive, an empty field
     * counts as 0 and the value must be at most maxAmount: with maxAmount 1000, "2000" shows
     * "Maximum Amount 1000" and focuses the field. With minAmount 0 or less only a non-empty field
     * is needed, so maxAmount is not applied. submitAmountEntry calls it after checkAmountMin.
     */
    private boolean checkAmountMax() {
        int typedAmount = 0;
        if (minAmount > 0) {
            if (StringUtils.isNotEmpty(amountInput.getText().toString().trim())) {
                // The key listener admits only digits, so parseInt sees a digit string; one beyond
                // int range makes parseInt throw NumberFormatException, which is not caught here.
                typedAmount = Integer.parseInt(amountInput.getText().toString());
            }
            if (typedAmount <= maxAmount) {
                amountLayout.setErrorEnabled(false);
                return true;
            } else {
                amountLayout.setError("Maximum Amount " + maxAmount);
                focusView(amountInput);
                return false;
            }
        } else {
            if (StringUtils.isNotEmpty(amountInput.getText().toString().trim())) {
                return true;
            }
            amountLayout.setError("Enter valid Amount");
            focusView(amountInput);
            return false;
        }
    }

    /**
     * Returns false, with an error and focus on the number field, when the number holds more than
     * maxLength characters; a maxLength of 0 or less skips the check. With maxLength 11, a
     * 12-digit number shows "Maximum 11 digit".
     */
    private boolean checkNumberMaxLength() {
        if (maxLength > 0) {
            if (numberInput.getText().toString().length() > maxLength) {
                numberLayout.setError("Maximum " + maxLength + " digit");
                focusView(numberInput);
                return false;
            } else {
                // Turning the error off also removes the "Count:" text set by the text watcher.
                numberLayout.setErrorEnabled(false);
            }
        }
        return true;
    }

    /**
     * Same maximum-length rule as checkNumberMaxLength, applied to numberInputAlt and its layout
     * in the offer dialogs.
     */
    private boolean checkNumberMaxLengthAlt() {
        if (maxLength > 0) {
            if (numberInputAlt.getText().toString().length() > maxLength) {
                numberLayoutAlt.setError("Maximum " + maxLength + " digit");
                focusView(numberInputAlt);
                return false;
            } else {
                numberLayoutAlt.setErrorEnabled(false);
            }
        }
        return true;
    }

    /**
     * Returns true when the amount meets the lower limit. With minAmount positive an empty field
     * counts as 0, so with minAmount 10 both "" and "5" show "Minimum Amount 10". With minAmount 0
     * or less the field must hold a number above 0, so "0" shows "Enter valid Amount".
     */
    private boolean checkAmountMin() {
        int typedAmount = 0;
        if (minAmount > 0) {
            if (StringUtils.isNotEmpty(amountInput.getText().toString().trim())) {
                typedAmount = Integer.parseInt(amountInput.getText().toString());
            }
            if (typedAmount >= minAmount) {
                amountLayout.setErrorEnabled(false);
                return true;
            } else {
                amountLayout.setError("Minimum Amount " + minAmount);
                focusView(amountInput);
                return false;
            }
        } else {
            // The && stops at an empty field, so parseInt runs only on non-empty text.
            if (StringUtils.isNotEmpty(amountInput.getText().toString().trim()) && Integer.parseInt(amountInput.getText().toString()) > 0) {
                return true;
            }
            amountLayout.setError("Enter valid Amount");
            focusView(amountInput);
            return false;
        }
    }

    /**
     * Fails when the number is shorter than minLength: with minLength 11, "0171" (4 digits) shows
     * "Minimum 11 digit". With the default minLength of 1 an empty field fails; a minLength of 0
     * lets it pass.
     */
    private boolean checkNumberMinLength() {
        if (numberInput.getText().toString().length() < minLength) {
            numberLayout.setError("Minimum " + minLength + " digit");
            focusView(numberInput);
            return false;
        } else {
            numberLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Same minimum-length rule as checkNumberMinLength, applied to numberInputAlt and its layout
     * in the offer dialogs.
     */
    private boolean checkNumberMinLengthAlt() {
        if (numberInputAlt.getText().toString().length() < minLength) {
            numberLayoutAlt.setError("Minimum " + minLength + " digit");
            focusView(numberInputAlt);
            return false;
        } else {
            numberLayoutAlt.setErrorEnabled(false);
        }
        return true;
    }

    private class ViewIdWatcher implements TextWatcher {
        private final View view;

        private ViewIdWatcher(View view) {
            this.view = view;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            view.getId();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }

    /**
     * Moves focus to the field whose check failed and, only when the view takes focus, sets the
     * window's soft input mode to always visible so the keyboard shows for correction; the Cancel
     * buttons set it back to always hidden.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Runs for Ok in the recharge-tile dialog. It reloads the service settings, reads the checked
     * type, loads that type's amount limits, then runs the four checks; when they pass it copies
     * number and amount from the fields, closes the dialog, picks the rate sub type, prices the
     * order and opens showPurchaseConfirm. A failed step returns early with a message and leaves
     * the dialog as it is.
     */
    private void submitAmountEntry() {
        Cursor sCursor = database.getServiceSettings(String.valueOf(serviceId));
        if (sCursor.getCount() > 0) {
            // When several settings rows come back, the values of the last row are the ones kept.
            while (sCursor.moveToNext()) {
                pinRequired = sCursor.getInt(0);
                nidRequired = sCursor.getInt(1);
                senderRequired = sCursor.getInt(2);
                serviceConfig = sCursor.getString(3);

                serviceType = sCursor.getString(4);
            }

        } else {
            // Without the service's settings nothing can be checked or priced, so the entry stops
            // here and the dialog stays open.
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
            return;
        }

        // find the radioButton by returned id
        selectedId = denominationGroup.getCheckedRadioButtonId();
        // getCheckedRadioButtonId gives -1 when nothing is checked, and findViewById(-1) gives
        // null, which the next test catches.
        selectedRadio = dialogView.findViewById(selectedId);
        // No type starts checked when none has id 1, or when the service has no types.
        if (selectedRadio == null) {
            Toast.makeText(getApplicationContext(), "Please Select Type.", Toast.LENGTH_SHORT).show();
            return;
        }
        selectedText = selectedRadio.getText().toString();

        // The radio id is the service type id, so the type code is its decimal text, for example
        // "1".
        typeCode = String.valueOf(selectedId);
        selectedLabel = selectedText;

        // A config of four characters or fewer counts as missing: a warning shows, but the flow
        // goes on with whatever minAmount and maxAmount already hold.
        if (serviceConfig.length() > 4) {
            try {
                JSONObject jsSet = new JSONObject(serviceConfig);

                // The checked type's own entry wins: with {"1":{"min":10,"max":1000}} and type 1
                // checked, the limits become 10 and 1000. A type with no key falls back to the
                // "-1" entry, and the limits change only when both min and max are present.
                if (jsSet.has(String.valueOf(selectedId))) {
                    JSONObject jsTypeSet = jsSet.optJSONObject(String.valueOf(selectedId));

                    if (jsTypeSet.has("min") && jsTypeSet.has("max")) {
                        minAmount = jsTypeSet.getInt("min");
                        maxAmount = jsTypeSet.getInt("max");
                    }
                } else if (jsSet.has("-1")) {
                    JSONObject jsTypeSet = jsSet.optJSONObject("-1");

                    if (jsTypeSet.has("min") && jsTypeSet.has("max")) {
                        minAmount = jsTypeSet.getInt("min");
                        maxAmount = jsTypeSet.getInt("max");
                    }
                }
            } catch (Throwable e) {
                // A malformed config is only logged; the checks below then use the limits already
                // held.
                System.out.println("Throwable =================>>> " + e);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Service Configuration Wrong ", Toast.LENGTH_SHORT).show();
        }

        // The checks run in this order and stop at the first failure, so only one field shows a
        // validation error and takes focus at a time.
        if (!checkNumberMinLength()) {
            return;
        } else if (!checkNumberMaxLength()) {
            return;
        } else if (!checkAmountMin()) {
            return;
        } else if (!checkAmountMax()) {
            return;
        } else {
            number = numberInput.getText().toString();
            amount = amountInput.getText().toString();

            // The dialog closes before the rate lookup, so a missing rate is reported by toast
            // after it is gone.
            amountDialog.cancel();

            // Service type "3" skips prefix matching and prices with sub type "-1".
            if (serviceType.equals("3")) {
                subType = "-1";
            } else {
                // Only country id "-2" uses stored operator prefixes; every other country prices
                // with sub type "-1".
                if (countryId.equals("-2")) {
                    Cursor pCursor = database.getOperatorPrefixes(String.valueOf(serviceId), typeCode);
                    // candidatePrefixes is a field and is not cleared here, so it keeps entries
                    // from earlier submissions in this activity; a repeated entry only repeats a
                    // comparison. The "-1" entry is added even when no stored prefixes exist.
                    candidatePrefixes.add("-1");
                    // A number that matches no stored prefix is priced with the "-1" (any number)
                    // rate, not with an earlier number's prefix.
                    subType = "-1";
                    // With no stored prefixes for this service and type, the loop is skipped and
                    // subType stays "-1".
                    if (pCursor.getCount() > 0) {
                        while (pCursor.moveToNext()) {
                            String prefixSet = pCursor.getString(0);
                            candidatePrefixes.add(prefixSet);
                        }

                        // The array copy holds every prefix gathered in this activity so far, "-1"
                        // among them.
                        storedPrefixes = (String[]) candidatePrefixes.toArray(new String[candidatePrefixes.size()]);
                        // Worked example: number "01712345678" with stored prefix "0171". Each
                        // pass drops one trailing digit before comparing, so the full number
                        // itself is never compared; the tries run "0171234567", "017123456", and
                        // so on until "0171" matches and becomes subType. Matching stops at the
                        // first hit, which is the longest matching prefix.
                        int numberLength = number.length();
                        String longString = number;
                        boolean isFound = false;

                        // shorten the number one digit at a time until it matches a stored prefix
                        for (int ins = 0; ins < numberLength && !isFound; ins++) {
                            longString = longString.substring(0, longString.length() - 1);

                            for (int j = 0; j < storedPrefixes.length; j++) {
                                if (storedPrefixes[j].equals(longString)) {
                                    subType = longString;
                                    isFound = true;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    subType = "-1";
                }
            }

            // Rates are looked up by service, type, sub type, country and operator; when several
            // rows match, the loop leaves finalAmount from the last row.
            Cursor rCursor = database.getRates(String.valueOf(serviceId), typeCode, subType, countryId, operatorCode);

            if (rCursor.getCount() > 0) {
                double discountActual = 0;
                while (rCursor.moveToNext()) {
                    double baseRate = rCursor.getDouble(0);
                    double agentRate = rCursor.getDouble(1);
                    double dealerRate = rCursor.getDouble(2);
                    int enabled = rCursor.getInt(3);

                    double agentMin = rCursor.getDouble(4);
                    double agentMax = rCursor.getDouble(5);
                    double dealerMin = rCursor.getDouble(6);
                    double dealerMax = rCursor.getDouble(7);

                    // Worked example: amount "100", base rate 1.0, agent rate 3, agent min 5,
                    // agent max 0, dealer rate 1, dealer min and max 0. Base cost is 100, the
                    // agent bonus 3 is raised to its minimum 5, no cap applies since the max is 0,
                    // the dealer bonus is 1, so finalAmount is 100 - 5 + 1 = 96.
                    double baseCost = Integer.parseInt(amount) * baseRate;

                    double tempAgentBonus = ((baseCost * agentRate) / 100);
                    double agentBonus;

                    // A bound of 0 or less means no bound. The minimum is applied first and the
                    // maximum second, so when the minimum exceeds the maximum the maximum wins.
                    if (agentMin > 0 && tempAgentBonus < agentMin) {
                        agentBonus = agentMin;

                    } else {
                        agentBonus = tempAgentBonus;
                    }

                    if (agentMax > 0 && agentBonus > agentMax) {
                        agentBonus = agentMax;
                    }

                    // The dealer bonus follows the same bound rules as the agent bonus, but it is
                    // added to the price rather than subtracted.
                    double tempDealerBonus = ((baseCost * dealerRate) / 100);
                    double dealerBonus;

                    if (dealerMin > 0 && tempDealerBonus < dealerMin) {
                        dealerBonus = dealerMin;

                    } else {
                        dealerBonus = tempDealerBonus;
                    }

                    if (dealerMax > 0 && dealerBonus > dealerMax) {
                        dealerBonus = dealerMax;
                    }
                    // The recharge tile handler clears discount, so on this path discountActual
                    // stays 0.
                    if (!discount.isEmpty()) {
                        discountActual = Double.parseDouble(discount);
                    }

                    finalAmount = (baseCost - agentBonus) + dealerBonus - discountActual;
                }

                // "#.##" keeps at most two decimals, so 96.0 appears as "96" in the confirmation.
                formattedAmount = amountFormat.format(finalAmount);
                showPurchaseConfirm();
            } else {
                Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the offer lists for this user, country and operator and builds the tabs and tiles
     * from them. The four parameters are encrypted into encryptedOptData, which getParams posts
     * with the user key and device id. The reply is decrypted and parsed as JSON, and each
     * non-empty list under opt_amounts adds one tab to tabHostTwo and fills its arrays, item list
     * and adapter. onCreate calls it once, and only when online was true.
     */
    private void loadOptAmounts() {
        // Building parameters
        HashMap parmObj = new HashMap();
        parmObj.put("KEY_USERNAME", String.valueOf(userName));
        parmObj.put("KEY_USERLEVEL", String.valueOf(userLevel));
        parmObj.put("KEY_COUNTRY", countryId);
        parmObj.put("KEY_OPARATOR", operatorCode);

        try {
            AesCipher aes = new AesCipher();
            // HashMap.toString gives the "{KEY=value, ...}" form with entries in the map's own
            // iteration order, and that text is what gets encrypted.
            byte[] encrypted = aes.encrypt(parmObj.toString());

            encryptedOptData = AesCipher.toHex(encrypted);

        } catch (Exception e) {
            // When encryption throws, only a toast shows; the request below is still built and
            // queued with whatever encryptedOptData held before, null on first use.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // Shown before the request is queued; each response and error path dismisses it.
        progressDialog.show();

        String url = "/optAmountList";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl + url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String serverResponse) {
                        // Volley delivers responses on the main thread, so views and fields are
                        // changed here directly.
                        progressDialog.dismiss();
                        try {
                            AesCipher aes = new AesCipher();
                            byte[] decrypted = aes.decrypt(serverResponse);
                            // new String(byte[]) decodes with the platform's default charset.
                            String decryptedOptData = new String(decrypted);

                            JSONObject job = new JSONObject(decryptedOptData);
                            // success chooses the outcome: 1 builds the tabs, 0 only dismisses the
                            // progress dialog, and 2, 3 or any other value shows a message and
                            // opens FakeActivity in a new task that clears this one.
                            int r = job.getInt("success");

                            if (r == 1) {
                                JSONObject optAmounts = job.getJSONObject("opt_amounts");

                                // Lists are read in the order "5", "4", "3", "2", "1", so tabs
                                // reach tabHostTwo in the order DRV, CM, DAT, MIN, REC, each only
                                // when its list is non-empty.
                                if (optAmounts.has("5")) {
                                    JSONArray moAmounts = optAmounts.getJSONArray("5");
                                    System.out.print(moAmounts);

                                    if (moAmounts.length() > 0) {
                                        drivePanel = findViewById(R.id.mo_panel);
                                        drivePanel.setVisibility(View.VISIBLE);

                                        tabSpec = tabHostTwo.newTabSpec("Drive Offer");
                                        tabSpec.setContent(R.id.mo_panel);
                                        tabSpec.setIndicator("DRV");
                                        tabHostTwo.addTab(tabSpec);

                                        driveIds = new String[moAmounts.length()];
                                        driveAmounts = new String[moAmounts.length()];
                                        driveDescs = new String[moAmounts.length()];

                                        driveDiscounts = new String[moAmounts.length()];
                                        driveStartTimes = new String[moAmounts.length()];
                                        driveEndTimes = new String[moAmounts.length()];

                                        NumberFormat priceFormat = new DecimalFormat("#.##");
                                        // Every offer list is priced with the rates for type "4"
                                        // and sub type "-1", fetched once before its loop. With
                                        // several matching rows the last row's values are used;
                                        // with none every rate stays 0, so the price before any
                                        // discount is 0.
                                        Cursor rCursor = database.getRates(String.valueOf(serviceId), "4", "-1", countryId, operatorCode);

                                        double baseRate = 0;
                                        double agentRate = 0; //agent discount
                                        double dealerRate = 0; //distributor
                                        double agentMin = 0; //agent discount minimum
                                        double agentMax = 0; //agent discount maximum
                                        double dealerMin = 0; //distributor discount minimum
                                        double dealerMax = 0; //distributor discount maximum

                                        if (rCursor.getCount() > 0) {
                                            while (rCursor.moveToNext()) {
                                                baseRate = rCursor.getDouble(0);
                                                agentRate = rCursor.getDouble(1);
                                                dealerRate = rCursor.getDouble(2);
                                                agentMin = rCursor.getDouble(4);
                                                agentMax = rCursor.getDouble(5);
                                                dealerMin = rCursor.getDouble(6);
                                                dealerMax = rCursor.getDouble(7);
                                            }
                                        }

                                        for (int i = 0; i < moAmounts.length(); i++) {
                                            JSONObject moInfo = moAmounts.getJSONObject(i);

                                            driveIds[i] = moInfo.getString("id");
                                            driveAmounts[i] = moInfo.getString("amount");
                                            driveDescs[i] = moInfo.getString("p_desc");

                                            driveDiscounts[i] = moInfo.getString("p_disc");
                                            driveStartTimes[i] = moInfo.getString("start_time");
                                            driveEndTimes[i] = moInfo.getString("end_time");

                                            // Amounts must be whole digit strings, since parseInt
                                            // throws on anything else and the catch at the end
                                            // then stops the rest of the reply from being read.
                                            double baseCost = Integer.parseInt(driveAmounts[i]) * baseRate;

                                            double tempAgentBonus = ((baseCost * agentRate) / 100);
                                            double agentBonus;

                                            if (agentMin > 0 && tempAgentBonus < agentMin) {
                                                agentBonus = agentMin;

                                            } else {
                                                agentBonus = tempAgentBonus;
                                            }
                                            if (agentMax > 0 && agentBonus > agentMax) {
                                                agentBonus = agentMax;
                                            }

                                            double tempDealerBonus = ((baseCost * dealerRate) / 100);
                                            double dealerBonus;

                                            if (dealerMin > 0 && tempDealerBonus < dealerMin) {
                                                dealerBonus = dealerMin;
                                            } else {
                                                dealerBonus = tempDealerBonus;
                                            }

                                            if (dealerMax > 0 && dealerBonus > dealerMax) {
                                                dealerBonus = dealerMax;
                                            }

                                            // Worked example: amount 50, base rate 1, agent rate
                                            // 2, no bounds and no dealer share give finalPrice 49;
                                            // p_disc "3" then gives price text "46" and discount
                                            // text "3". A discount of 0 or less leaves the
                                            // discount text "0".
                                            double finalPrice = (baseCost - agentBonus) + dealerBonus;

                                            double agentDiscount = Double.parseDouble(driveDiscounts[i]);
                                            String agentDiscountText = "0";

                                            if (agentDiscount > 0) {
                                                agentDiscountText = priceFormat.format(agentDiscount);
                                            }

                                            String priceText = priceFormat.format(finalPrice - agentDiscount);

                                            String startTime = "0";
                                            String endTime = "0";

                                            // A value of one character or less, such as "0", stays
                                            // "0"; longer values are seconds, multiplied by 1000
                                            // for the millisecond Date constructor.
                                            if (driveStartTimes[i].length() > 1) {
                                                long stime = Long.parseLong(driveStartTimes[i]);
                                                Date startDate = new Date(stime * 1000L); // *1000 is to convert seconds to milliseconds
                                                startTime = dateFormat.format(startDate);
                                            }

                                            if (driveEndTimes[i].length() > 1) {
                                                long etime = Long.parseLong(driveEndTimes[i]);
                                                Date endDate = new Date(etime * 1000L); // *1000 is to convert seconds to milliseconds
                                                endTime = dateFormat.format(endDate);
                                            }

                                            // The arrays and driveItems grow in the same loop, so
                                            // tile position i matches index i of each array in the
                                            // tap handler.
                                            driveItems.add(new DriveItem(driveAmounts[i], driveDescs[i], priceText, agentDiscountText, startTime, endTime));
                                        }

                                        // A new adapter wrapping the whole driveItems list is set
                                        // on each call.
                                        driveAdapter = new DriveAdapter(ac_N_Req_RCG_3.this, driveItems);
                                        driveRecycler.setAdapter(driveAdapter);
                                        driveAdapter.notifyDataSetChanged();
                                    }
                                }

                                if (optAmounts.has("4")) {
                                    JSONArray coAmounts = optAmounts.getJSONArray("4");

                                    if (coAmounts.length() > 0) {
                                        // drivePanel is reused to hold the combo panel; it only
                                        // serves to make the panel visible.
                                        drivePanel = findViewById(R.id.combo_panel);
                                        drivePanel.setVisibility(View.VISIBLE);

                                        tabSpec = tabHostTwo.newTabSpec("Combo");
                                        tabSpec.setContent(R.id.combo_panel);
                                        tabSpec.setIndicator("CM");
                                        tabHostTwo.addTab(tabSpec);

                                        comboIds = new String[coAmounts.length()];
                                        comboAmounts = new String[coAmounts.length()];
                                        comboDescs = new String[coAmounts.length()];
                                        comboDiscounts = new String[coAmounts.length()];

                                        NumberFormat priceFormat = new DecimalFormat("#.##");
                                        Cursor rCursor = database.getRates(String.valueOf(serviceId), "4", "-1", countryId, operatorCode);

                                        double baseRate = 0;
                                        double agentRate = 0; //agent discount
                                        double dealerRate = 0; //distributor
                                        double agentMin = 0; //agent discount minimum
                                        double agentMax = 0; //agent discount maximum
                                        double dealerMin = 0; //distributor discount minimum
                                        double dealerMax = 0; //distributor discount maximum

                                        if (rCursor.getCount() > 0) {
                                            while (rCursor.moveToNext()) {
                                                baseRate = rCursor.getDouble(0);
                                                agentRate = rCursor.getDouble(1);
                                                dealerRate = rCursor.getDouble(2);
                                                agentMin = rCursor.getDouble(4);
                                                agentMax = rCursor.getDouble(5);
                                                dealerMin = rCursor.getDouble(6);
                                                dealerMax = rCursor.getDouble(7);
                                            }
                                        }

                                        for (int i = 0; i < coAmounts.length(); i++) {
                                            JSONObject coInfo = coAmounts.getJSONObject(i);

                                            comboIds[i] = coInfo.getString("id");
                                            comboAmounts[i] = coInfo.getString("amount");
                                            comboDescs[i] = coInfo.getString("p_desc");
                                            comboDiscounts[i] = coInfo.getString("p_disc");

                                            double baseCost = Integer.parseInt(comboAmounts[i]) * baseRate;

                                            double tempAgentBonus = ((baseCost * agentRate) / 100);
                                            double agentBonus;

                                            if (agentMin > 0 && tempAgentBonus < agentMin) {
                                                agentBonus = agentMin;

                                            } else {
                                                agentBonus = tempAgentBonus;
                                            }
                                            if (agentMax > 0 && agentBonus > agentMax) {
                                                agentBonus = agentMax;
                                            }

                                            double tempDealerBonus = ((baseCost * dealerRate) / 100);
                                            double dealerBonus;

                                            if (dealerMin > 0 && tempDealerBonus < dealerMin) {
                                                dealerBonus = dealerMin;

                                            } else {
                                                dealerBonus = tempDealerBonus;
                                            }
                                            if (dealerMax > 0 && dealerBonus > dealerMax) {
                                                dealerBonus = dealerMax;
                                            }

                                            // Unlike drive tiles, the combo price text does not
                                            // take off p_disc; the discount is stored in
                                            // comboDiscounts and taken off in submitNumberEntry
                                            // when a combo tile is confirmed.
                                            String priceText = priceFormat.format((baseCost - agentBonus) + dealerBonus);
                                            comboItems.add(new ComboItem(comboAmounts[i], comboDescs[i], priceText));
                                        }

                                        comboAdapter = new ComboAdapter(ac_N_Req_RCG_3.this, comboItems);
                                        comboRecycler.setAdapter(comboAdapter);
                                        comboAdapter.notifyDataSetChanged();
                                    }
                                }

                                if (optAmounts.has("3")) {
                                    JSONArray dpAmounts = optAmounts.getJSONArray("3");

                                    if (dpAmounts.length() > 0) {
                                        // packagePanel is reused for the data, voice and recharge
                                        // panels in turn, only to make each one visible.
                                        packagePanel = findViewById(R.id.data_panel);
                                        packagePanel.setVisibility(View.VISIBLE);

                                        tabSpec = tabHostTwo.newTabSpec("Data Package");
                                        tabSpec.setContent(R.id.data_panel);
                                        tabSpec.setIndicator("DAT");
                                        tabHostTwo.addTab(tabSpec);

                                        dataIds = new String[dpAmounts.length()];
                                        dataAmounts = new String[dpAmounts.length()];
                                        dataDescs = new String[dpAmounts.length()];
                                        dataDiscounts = new String[dpAmounts.length()];

                                        NumberFormat priceFormat = new DecimalFormat("#.##");
                                        Cursor rCursor = database.getRates(String.valueOf(serviceId), "4", "-1", countryId, operatorCode);

                                        double baseRate = 0;
                                        double agentRate = 0; //agent discount
                                        double dealerRate = 0; //distributor
                                        double agentMin = 0; //agent discount minimum
                                        double agentMax = 0; //agent discount maximum
                                        double dealerMin = 0; //distributor discount minimum
                                        double dealerMax = 0; //distributor discount maximum

                                        if (rCursor.getCount() > 0) {
                                            while (rCursor.moveToNext()) {
                                                baseRate = rCursor.getDouble(0);
                                                agentRate = rCursor.getDouble(1);
                                                dealerRate = rCursor.getDouble(2);
                                                agentMin = rCursor.getDouble(4);
                                                agentMax = rCursor.getDouble(5);
                                                dealerMin = rCursor.getDouble(6);
                                                dealerMax = rCursor.getDouble(7);
                                            }
                                        }

                                        for (int i = 0; i < dpAmounts.length(); i++) {
                                            JSONObject dpInfo = dpAmounts.getJSONObject(i);

                                            dataIds[i] = dpInfo.getString("id");
                                            dataAmounts[i] = dpInfo.getString("amount");
                                            dataDescs[i] = dpInfo.getString("p_desc");
                                            dataDiscounts[i] = dpInfo.getString("p_disc");

                                            double baseCost = Integer.parseInt(dataAmounts[i]) * baseRate;

                                            double tempAgentBonus = ((baseCost * agentRate) / 100);
                                            double agentBonus;

                                            if (agentMin > 0 && tempAgentBonus < agentMin) {
                                                agentBonus = agentMin;

                                            } else {
                                                agentBonus = tempAgentBonus;
                                            }
                                            if (agentMax > 0 && agentBonus > agentMax) {
                                                agentBonus = agentMax;
                                            }

                                            double tempDealerBonus = ((baseCost * dealerRate) / 100);
                                            double dealerBonus;

                                            if (dealerMin > 0 && tempDealerBonus < dealerMin) {
                                                dealerBonus = dealerMin;

                                            } else {
                                                dealerBonus = tempDealerBonus;
                                            }
                                            if (dealerMax > 0 && dealerBonus > dealerMax) {
                                                dealerBonus = dealerMax;
                                            }

                                            // As with combos, the shown data price leaves out
                                            // p_disc, which submitNumberEntry subtracts when the
                                            // tile is confirmed.
                                            String priceText = priceFormat.format((baseCost - agentBonus) + dealerBonus);
                                            dataItems.add(new DataItem(dataAmounts[i], dataDescs[i], priceText));
                                        }

                                        dataAdapter = new DataAdapter(ac_N_Req_RCG_3.this, dataItems);
                                        dataRecycler.setAdapter(dataAdapter);
                                        dataAdapter.notifyDataSetChanged();
                                    }
                                }

                                if (optAmounts.has("2")) {
                                    JSONArray vpAmounts = optAmounts.getJSONArray("2");

                                    if (vpAmounts.length() > 0) {
                                        packagePanel = findViewById(R.id.voice_panel);
                                        packagePanel.setVisibility(View.VISIBLE);

                                        tabSpec = tabHostTwo.newTabSpec("Voice Package");
                                        tabSpec.setContent(R.id.voice_panel);
                                        tabSpec.setIndicator("MIN");
                                        tabHostTwo.addTab(tabSpec);

                                        voiceIds = new String[vpAmounts.length()];
                                        voiceAmounts = new String[vpAmounts.length()];
                                        voiceDescs = new String[vpAmounts.length()];
                                        voiceDiscounts = new String[vpAmounts.length()];

                                        NumberFormat priceFormat = new DecimalFormat("#.##");
                                        Cursor rCursor = database.getRates(String.valueOf(serviceId), "4", "-1", countryId, operatorCode);

                                        double baseRate = 0;
                                        double agentRate = 0; //agent discount
                                        double dealerRate = 0; //distributor
                                        double agentMin = 0; //agent discount minimum
                                        double agentMax = 0; //agent discount maximum
                                        double dealerMin = 0; //distributor discount minimum
                                        double dealerMax = 0; //distributor discount maximum

                                        if (rCursor.getCount() > 0) {
                                            while (rCursor.moveToNext()) {
                                                baseRate = rCursor.getDouble(0);
                                                agentRate = rCursor.getDouble(1);
                                                dealerRate = rCursor.getDouble(2);
                                                agentMin = rCursor.getDouble(4);
                                                agentMax = rCursor.getDouble(5);
                                                dealerMin = rCursor.getDouble(6);
                                                dealerMax = rCursor.getDouble(7);
                                            }
                                        }

                                        for (int i = 0; i < vpAmounts.length(); i++) {
                                            JSONObject vpInfo = vpAmounts.getJSONObject(i);

                                            voiceIds[i] = vpInfo.getString("id");
                                            voiceAmounts[i] = vpInfo.getString("amount");
                                            voiceDescs[i] = vpInfo.getString("p_desc");
                                            voiceDiscounts[i] = vpInfo.getString("p_disc");

                                            double baseCost = Integer.parseInt(voiceAmounts[i]) * baseRate;

                                            double tempAgentBonus = ((baseCost * agentRate) / 100);
                                            double agentBonus;

                                            if (agentMin > 0 && tempAgentBonus < agentMin) {
                                                agentBonus = agentMin;

                                            } else {
                                                agentBonus = tempAgentBonus;
                                            }
                                            if (agentMax > 0 && agentBonus > agentMax) {
                                                agentBonus = agentMax;
                                            }

                                            double tempDealerBonus = ((baseCost * dealerRate) / 100);
                                            double dealerBonus;

                                            if (dealerMin > 0 && tempDealerBonus < dealerMin) {
                                                dealerBonus = dealerMin;

                                            } else {
                                                dealerBonus = tempDealerBonus;
                                            }
                                            if (dealerMax > 0 && dealerBonus > dealerMax) {
                                                dealerBonus = dealerMax;
                                            }

                                            String priceText = priceFormat.format((baseCost - agentBonus) + dealerBonus);
                                            voiceItems.add(new VoiceItem(voiceAmounts[i], voiceDescs[i], priceText));
                                        }

                                        voiceAdapter = new VoiceAdapter(ac_N_Req_RCG_3.this, voiceItems);
                                        voiceRecycler.setAdapter(voiceAdapter);
                                        voiceAdapter.notifyDataSetChanged();
                                    }
                                }

                                if (optAmounts.has("1")) {
                                    JSONArray rcAmounts = optAmounts.getJSONArray("1");

                                    if (rcAmounts.length() > 0) {
                                        packagePanel = findViewById(R.id.recharge_panel);
                                        packagePanel.setVisibility(View.VISIBLE);

                                        tabSpec = tabHostTwo.newTabSpec("Recharge");
                                        tabSpec.setContent(R.id.recharge_panel);
                                        tabSpec.setIndicator("REC");
                                        tabHostTwo.addTab(tabSpec);

                                        rechargeIds = new String[rcAmounts.length()];
                                        rechargeAmounts = new String[rcAmounts.length()];

                                        // Recharge tiles carry only an amount; their price is
                                        // worked out when the entry is submitted.
                                        for (int i = 0; i < rcAmounts.length(); i++) {
                                            JSONObject rcInfo = rcAmounts.getJSONObject(i);

                                            rechargeIds[i] = rcInfo.getString("id");
                                            rechargeAmounts[i] = rcInfo.getString("amount");

                                            rechargeItems.add(new RechargeItem(rechargeAmounts[i]));
                                        }

                                        rechargeAdapter = new RechargeAdapter(ac_N_Req_RCG_3.this, rechargeItems);
                                        rechargeRecycler.setAdapter(rechargeAdapter);
                                        rechargeAdapter.notifyDataSetChanged();

                                        // The title is set only when the recharge list is
                                        // non-empty; a blank countryName drops the country part,
                                        // giving "operatorName > Choose Amount:".
                                        TextView titleText = findViewById(R.id.title_text);

                                        if (StringUtils.isNotEmpty(countryName)) {
                                            titleText.setText(countryName + " > " + operatorName + " > Choose Amount:");
                                        } else {
                                            titleText.setText(operatorName + " > Choose Amount:");
                                        }
                                    }
                                }
                            } else if (r == 0) {
                                // The progress dialog was already dismissed at the top of
                                // onResponse, so a 0 result leaves the screen with the tabs it
                                // had.
                                progressDialog.dismiss();
                            } else if (r == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                // FakeActivity starts in a new task that replaces this one, with
                                // no extras.
                                Intent iFake = new Intent(ac_N_Req_RCG_3.this, FakeActivity.class);
                                iFake.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(iFake);
                            } else if (r == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent iFake = new Intent(ac_N_Req_RCG_3.this, FakeActivity.class);
                                iFake.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(iFake);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent iFake = new Intent(ac_N_Req_RCG_3.this, FakeActivity.class);
                                iFake.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(iFake);
                            }
                        } catch (Exception e) {
                            // A decryption, JSON or number failure anywhere above stops the
                            // remaining lists from being read; tabs already added stay in place.
                            progressDialog.dismiss();
                            // Jika terjadi Error atau Exception, tampilkan Pesan Exception-nya
                            Toast.makeText(ac_N_Req_RCG_3.this, e.toString(), Toast.LENGTH_SHORT).show();
                            System.out.println("Exception =========== >>> " + e);
                        }
                    }
                },
                // ketika koneksi timeout atau ada Error lainnya
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors and timeouts arrive here once the retry policy is used
                        // up; no tabs are built.
                        progressDialog.dismiss();
                        // Jika terjadi Error atau Exception, tampilkan Pesan Exception-nya
                        Toast.makeText(ac_N_Req_RCG_3.this, error.toString(), Toast.LENGTH_SHORT).show();
                        System.out.println("VolleyError =========== >>> " + error);
                    }
                }
        ) {
            // Volley calls getParams when it builds the POST body after the request is queued, so
            // the field value at send time is the one posted.
            @Override
            protected Map getParams() {
                // Posting parameters ke post url
                Map param = new HashMap();
                param.put("KEY_USERKEY", userKey);
                param.put("KEY_DEVICE", deviceId);
                param.put("KEY_DATA", encryptedOptData);
                return param;
            }
        };

        // A new request queue is created on each call.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // 120 s timeout with one retry; with backoff multiplier 1, Volley doubles the timeout for
        // the retry to 240 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                1,
                1.0F));

        requestQueue.add(stringRequest);

    }

    /**
     * Posts the order held in the fields (number, amount, type, country, operator, pin, nid and
     * sender, with user and service ids) to /request in encrypted form. On 1 it shows the server's
     * message, refreshes the saved-number history with this number and returns to SecondActivity
     * in a cleared task; 0 shows the server's message and stays; 2, 3 or other values open
     * FakeActivity. The confirm and pin dialogs call it only after a submit method has set those
     * fields.
     */
    private void sendRecharge() {
        System.out.println("<<<===== sendRequestForInterFlexi() ======>>>");
        // Building parameters
        HashMap parmObj = new HashMap();
        parmObj.put("KEY_USERID", String.valueOf(userId));
        parmObj.put("KEY_USERNAME", userName);
        parmObj.put("KEY_USERLEVEL", String.valueOf(userLevel));
        parmObj.put("KEY_SERVICE", String.valueOf(serviceId));
        parmObj.put("KEY_NUMBER", number);
        parmObj.put("KEY_AMOUNT", amount);
        parmObj.put("KEY_TYPE", typeCode);
        parmObj.put("KEY_COUNTRY", countryId);
        parmObj.put("KEY_OPERATOR", operatorCode);
        parmObj.put("KEY_PIN", pin);
        parmObj.put("KEY_NID", nid);
        parmObj.put("KEY_SENDER", sender);

        try {
            AesCipher aes = new AesCipher();
            byte[] encrypted = aes.encrypt(parmObj.toString());

            encryptedRequest = AesCipher.toHex(encrypted);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();

        String url = "/request";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl + url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String serverResponse) {
                        progressDialog.dismiss();
                        try {
                            AesCipher aes = new AesCipher();
                            byte[] decrypted = aes.decrypt(serverResponse);
                            String decryptedText = new String(decrypted);

                            JSONObject job = new JSONObject(decryptedText);
                            int r = job.getInt("success");

                            if (r == 1) {
                                // The message for both 1 and 0 replies comes from the reply's
                                // "error" key.
                                String msg = job.getString("error");
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

                                // Deleting any stored copy first and inserting after means the
                                // number ends up stored once, from this insert.
                                if (savedNumberArray != null) {
                                    for (String savedNum : savedNumberArray) {
                                        if (savedNum.equals(number)) {
                                            database.deleteNumber(savedNum);
                                        }
                                    }
                                }

                                Cursor nCursor = database.getSavedNumbers();

                                if (nCursor.getCount() > 0) {

                                    while (nCursor.moveToNext()) {
                                        String numberTemp = nCursor.getString(0);
                                        savedNumbers.add(numberTemp);
                                    }

                                    savedNumberStore = (String[]) savedNumbers.toArray(new String[savedNumbers.size()]);
                                    savedCount = savedNumberStore.length;
                                }

                                // Only one entry is removed per save. For example, 501 entries
                                // become 500, and then 501 again after insertNumber.
                                if (savedCount > 500) {
                                    database.deleteNumber(savedNumberStore[0]);
                                }

                                database.insertNumber(number);

                                // Success leaves this screen: SecondActivity receives the user key
                                // and starts in a cleared task.
                                Intent i = new Intent(ac_N_Req_RCG_3.this, SecondActivity.class);
                                i.putExtra("KEY_userKey", userKey);
                                // clear whole transition stack
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);

                            } else if (r == 0) {
                                // On 0 the screen stays open and the fields keep their values, so
                                // the order can be tried again.
                                String msg = job.getString("error");
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                            } else if (r == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent iFake = new Intent(ac_N_Req_RCG_3.this, FakeActivity.class);
                                iFake.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(iFake);
                            } else if (r == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent iFake = new Intent(ac_N_Req_RCG_3.this, FakeActivity.class);
                                iFake.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(iFake);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent iFake = new Intent(ac_N_Req_RCG_3.this, FakeActivity.class);
                                iFake.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(iFake);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            // Jika terjadi Error atau Exception, tampilkan Pesan Exception-nya
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                // ketika koneksi timeout atau ada Error lainnya
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // Jika terjadi Error atau Exception, tampilkan Pesan Exception-nya
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map getParams() {
                // Posting parameters ke post url
                Map param = new HashMap();

                param.put("KEY_USERKEY", userKey);
                param.put("KEY_DEVICE", deviceId);
                param.put("KEY_DATA", encryptedRequest);

                return param;
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Same timeout as in loadOptAmounts, but no retry, so the encrypted body reaches
        // /request once.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                0,
                1.0F));

        requestQueue.add(stringRequest);
    }

    /**
     * Runs for Ok in the drive, combo, data and voice dialogs. It reloads the pin, nid and sender
     * flags, reads the checked type and checks only the number length with the Alt checks. When
     * they pass it closes the dialog, picks the sub type, prices the tapped offer's fixed amount
     * minus its discount and opens showNumberConfirm; amount limits and serviceType are not read
     * here.
     */
    private void submitNumberEntry() {
        Cursor sCursor = database.getServiceSettings(String.valueOf(serviceId));
        if (sCursor.getCount() > 0) {
            while (sCursor.moveToNext()) {
                pinRequired = sCursor.getInt(0);
                nidRequired = sCursor.getInt(1);
                // Only the three flags are read; serviceConfig and serviceType keep their earlier
                // values.
                senderRequired = sCursor.getInt(2);
            }

        } else {
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
            return;
        }

        // find the radioButton by returned id
        selectedId = denominationGroup.getCheckedRadioButtonId();
        selectedRadio = dialogView.findViewById(selectedId);
        // No type starts checked when none has id 1, or when the service has no types.
        if (selectedRadio == null) {
            Toast.makeText(getApplicationContext(), "Please Select Type.", Toast.LENGTH_SHORT).show();
            return;
        }
        selectedText = selectedRadio.getText().toString();

        typeCode = String.valueOf(selectedId);
        selectedLabel = selectedText;

        // Both checks must pass; a minimum-length failure returns before the maximum check runs.
        if (!(checkNumberMinLengthAlt() && checkNumberMaxLengthAlt())) {
            return;
        } else {
            // amount is not read from a field; it is still the amount of the tapped offer tile.
            number = numberInputAlt.getText().toString();

            amountDialog.cancel();

            if (countryId.equals("-2")) {
                // This path does not seed candidatePrefixes with "-1". The prefix matching then
                // works as in submitAmountEntry, with "-1" when no prefix matches.
                Cursor pCursor = database.getOperatorPrefixes(String.valueOf(serviceId), typeCode);
                // subType is reset before matching, so a number with no matching prefix gets "-1"
                // rather than an earlier number's prefix.
                subType = "-1";
                if (pCursor.getCount() > 0) {
                    while (pCursor.moveToNext()) {
                        String prefixSet = pCursor.getString(0);
                        candidatePrefixes.add(prefixSet);
                    }

                    // Only prefixes stored for this service are in the list unless an earlier
                    // recharge-tile submit added "-1".
                    storedPrefixes = (String[]) candidatePrefixes.toArray(new String[candidatePrefixes.size()]);

                    int numberLength = number.length();
                    String longString = number;
                    boolean isFound = false;

                    // shorten the number one digit at a time until it matches a stored prefix
                    for (int ins = 0; ins < numberLength && !isFound; ins++) {
                        longString = longString.substring(0, longString.length() - 1);

                        for (int j = 0; j < storedPrefixes.length; j++) {
                            if (storedPrefixes[j].equals(longString)) {
                                subType = longString;
                                isFound = true;
                                break;
                            }
                        }
                    }
                }
            } else {
                subType = "-1";
            }

            // Same lookup as for recharge tiles, using the type checked in the offer dialog.
            Cursor rCursor = database.getRates(String.valueOf(serviceId), typeCode, subType, countryId, operatorCode);

            if (rCursor.getCount() > 0) {
                double discountActual = 0;
                while (rCursor.moveToNext()) {
                    double baseRate = rCursor.getDouble(0);
                    double agentRate = rCursor.getDouble(1);
                    double dealerRate = rCursor.getDouble(2);
                    int enabled = rCursor.getInt(3);

                    double agentMin = rCursor.getDouble(4);
                    double agentMax = rCursor.getDouble(5);
                    double dealerMin = rCursor.getDouble(6);
                    double dealerMax = rCursor.getDouble(7);

                    double baseCost = Integer.parseInt(amount) * baseRate;

                    double tempAgentBonus = ((baseCost * agentRate) / 100);
                    double agentBonus;

                    if (agentMin > 0 && tempAgentBonus < agentMin) {
                        agentBonus = agentMin;

                    } else {
                        agentBonus = tempAgentBonus;
                    }

                    if (agentMax > 0 && agentBonus > agentMax) {
                        agentBonus = agentMax;
                    }

                    double tempDealerBonus = ((baseCost * dealerRate) / 100);
                    double dealerBonus;

                    if (dealerMin > 0 && tempDealerBonus < dealerMin) {
                        dealerBonus = dealerMin;

                    } else {
                        dealerBonus = tempDealerBonus;
                    }

                    if (dealerMax > 0 && dealerBonus > dealerMax) {
                        dealerBonus = dealerMax;
                    }

                    // discount is the tapped offer's p_disc text: with base cost 100 and bonuses
                    // giving 96, a discount of "2" makes finalAmount 94. parseDouble throws on
                    // non-numeric text.
                    if (!discount.isEmpty()) {
                        discountActual = Double.parseDouble(discount);
                    }

                    finalAmount = (baseCost - agentBonus) + dealerBonus - discountActual;
                }

                // The price shown next already has the offer's discount taken off.
                formattedAmount = amountFormat.format(finalAmount);
                showNumberConfirm();
            } else {
                Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the confirmation for a recharge-tile order: country, operator, amount, type label,
     * number and price. Proceed goes to showPinDialog when any of the three flags is 1, and
     * otherwise sends the order if online was true at start. Back only closes this dialog, leaving
     * the entered values in the fields.
     */
    private void showPurchaseConfirm() {
        final Dialog dialog = new Dialog(ac_N_Req_RCG_3.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.do_c_12_req_confirm);
        // Not cancelable, so the back key does not close it; only its two buttons do.
        dialog.setCancelable(false);

        dialog.show();

        TextView countryField = dialog.findViewById(R.id.country_field);
        TextView operatorField = dialog.findViewById(R.id.operator_field);
        TextView amountField = dialog.findViewById(R.id.amount_field);
        TextView typeField = dialog.findViewById(R.id.type_field);
        TextView priceField = dialog.findViewById(R.id.price_field);
        TextView customerNumber = dialog.findViewById(R.id.number_field);

        countryField.setText(countryName);
        operatorField.setText(operatorName);
        amountField.setText(amount);
        // selectedLabel is the checked button's text, not its id.
        typeField.setText(selectedLabel);
        customerNumber.setText(number);
        // formattedAmount is already in amountFormat's form (and the locale's decimal separator).
        priceField.setText(formattedAmount + " " + currency);

        Button proceedButton = dialog.findViewById(R.id.proceed_button);
        View cancelBt = dialog.findViewById(R.id.back_button);

        // The button text tells the user that another step follows before sending.
        if (pinRequired == 1 || nidRequired == 1 || senderRequired == 1) {
            proceedButton.setText("Next");
        }

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // The flags are those loaded by the submit step that opened this dialog.
                if (pinRequired == 1 || nidRequired == 1 || senderRequired == 1) {
                    showPinDialog();
                } else {
                    // online is the snapshot taken in onCreate.
                    if (online) {
                        sendRecharge();
                    } else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Collects the extra values the service asks for. Only panels whose flag is 1 are shown, and
     * on proceed only those fields are copied into pin, nid and sender before sendRecharge runs;
     * values that are not asked for keep what they held before.
     */
    private void showPinDialog() {
        final Dialog dialog = new Dialog(ac_N_Req_RCG_3.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.do_c_12_req_pin);
        dialog.setCancelable(false);

        dialog.show();

        LinearLayout pinPanel = dialog.findViewById(R.id.pin_panel);
        LinearLayout nidPanel = dialog.findViewById(R.id.nid_panel);
        LinearLayout senderPanel = dialog.findViewById(R.id.sender_panel);

        final EditText pinInput = dialog.findViewById(R.id.pin_input);
        final EditText nidInput = dialog.findViewById(R.id.nid_input);
        final EditText senderInput = dialog.findViewById(R.id.sender_input);
        Button proceedButton = dialog.findViewById(R.id.proceed_button);
        View cancelBt = dialog.findViewById(R.id.back_button);

        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // DigitsKeyListener.getInstance(false, false) accepts only the digits 0 to 9, with no sign
        // or decimal point; the sender field gets no such limit.
        pinInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

        nidInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        nidInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

        pinInput.requestFocus();

        if (pinRequired == 1) {
            pinPanel.setVisibility(View.VISIBLE);
        }

        if (nidRequired == 1) {
            nidPanel.setVisibility(View.VISIBLE);
        }

        if (senderRequired == 1) {
            senderPanel.setVisibility(View.VISIBLE);
        }

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A field whose flag is not 1 is not read, even if text was typed in it.
                if (pinRequired == 1) {
                    pin = pinInput.getText().toString();
                }

                if (nidRequired == 1) {
                    nid = nidInput.getText().toString();
                }

                if (senderRequired == 1) {
                    sender = senderInput.getText().toString();
                }
                dialog.dismiss();
                sendRecharge();
            }
        });

        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Same confirmation step for offer orders, except that the first line shows serviceName
     * instead of countryName and the extra step it opens is showNumberDialog.
     */
    private void showNumberConfirm() {
        final Dialog dialog = new Dialog(ac_N_Req_RCG_3.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.do_c_11_req_confirm);
        dialog.setCancelable(false);

        dialog.show();

        TextView serviceField = dialog.findViewById(R.id.service_field);
        TextView operatorField = dialog.findViewById(R.id.operator_field);
        TextView amountField = dialog.findViewById(R.id.amount_field);
        TextView typeField = dialog.findViewById(R.id.type_field);
        TextView priceField = dialog.findViewById(R.id.price_field);
        TextView customerNumber = dialog.findViewById(R.id.number_field);

        serviceField.setText(serviceName);
        operatorField.setText(operatorName);
        amountField.setText(amount);
        typeField.setText(selectedLabel);
        customerNumber.setText(number);
        priceField.setText(formattedAmount + " " + currency);

        Button proceedButton = dialog.findViewById(R.id.proceed_button);
        View cancelBt = dialog.findViewById(R.id.back_button);

        if (pinRequired == 1 || nidRequired == 1 || senderRequired == 1) {
            proceedButton.setText("Next");
        }

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                if (pinRequired == 1 || nidRequired == 1 || senderRequired == 1) {
                    showNumberDialog();
                } else {
                    if (online) {
                        sendRecharge();
                    } else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Same pin, nid and sender step as showPinDialog, on the same layout, reached from the offer
     * confirmation.
     */
    private void showNumberDialog() {
        final Dialog dialog = new Dialog(ac_N_Req_RCG_3.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.do_c_12_req_pin);
        dialog.setCancelable(false);

        dialog.show();

        LinearLayout pinPanel = dialog.findViewById(R.id.pin_panel);
        LinearLayout nidPanel = dialog.findViewById(R.id.nid_panel);
        LinearLayout senderPanel = dialog.findViewById(R.id.sender_panel);

        final EditText pinInput = dialog.findViewById(R.id.pin_input);
        final EditText nidInput = dialog.findViewById(R.id.nid_input);
        final EditText senderInput = dialog.findViewById(R.id.sender_input);
        Button proceedButton = dialog.findViewById(R.id.proceed_button);
        View cancelBt = dialog.findViewById(R.id.back_button);

        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

        nidInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        nidInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

        pinInput.requestFocus();

        if (pinRequired == 1) {
            pinPanel.setVisibility(View.VISIBLE);
        }

        if (nidRequired == 1) {
            nidPanel.setVisibility(View.VISIBLE);
        }

        if (senderRequired == 1) {
            senderPanel.setVisibility(View.VISIBLE);
        }

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pinRequired == 1) {
                    pin = pinInput.getText().toString();
                }

                if (nidRequired == 1) {
                    nid = nidInput.getText().toString();
                }

                if (senderRequired == 1) {
                    sender = senderInput.getText().toString();
                }
                dialog.dismiss();
                sendRecharge();
            }
        });

        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Sets up the screen in order: the layout, the user from preferences and the service, country
     * and operator from the intent, both tab hosts, the toolbar, the progress dialog, the
     * connectivity snapshot, the five recycler views and the number length limits. Then it starts
     * loadOptAmounts and registers one tap handler per recycler. The views and lists must exist
     * before loadOptAmounts runs, because its response fills them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_c_6_request);

        // The database helper and the five item lists must exist before loadOptAmounts, whose
        // response reads rates from the one and appends to the others.
        database = new DatabaseHelper(this);

        // list initiate
        driveItems = new ArrayList<>();
        comboItems = new ArrayList<>();
        dataItems = new ArrayList<>();
        voiceItems = new ArrayList<>();
        rechargeItems = new ArrayList<>();

        // Values stored elsewhere under "MyPref"; missing strings come back null, except currency,
        // which falls back to "".
        SharedPreferences sharedPref = getSharedPreferences("MyPref",
                MODE_PRIVATE);
        userId = sharedPref.getInt("KEY_id", 0);
        userName = sharedPref.getString("KEY_userName", null);
        userLevel = sharedPref.getInt("KEY_type", 0);
        deviceId = sharedPref.getString("KEY_deviceId", null);
        brand = sharedPref.getString("KEY_brand", null);
        balance = sharedPref.getString("KEY_balance", null);
        serverUrl = sharedPref.getString("KEY_url", null);
        lockFlag = sharedPref.getInt("KEY_lock", 0);
        currency = sharedPref.getString("KEY_currency", "");

        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        // serviceId falls back to 0 when the extra is missing; the string extras fall back to
        // null.
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        countryId = intent.getStringExtra("KEY_countryId");
        countryName = intent.getStringExtra("KEY_countryName");
        operatorCode = intent.getStringExtra("KEY_operatorCode");
        operatorName = intent.getStringExtra("KEY_operatorName");
        productId = intent.getStringExtra("KEY_pId");

        // A TabHost found by findViewById needs setup() before tabs can be added.
        tabHostOne = findViewById(R.id.service_host);
        tabHostOne.setup();

        TabHost.TabSpec serviceSpec = tabHostOne.newTabSpec(serviceName);
        serviceSpec.setContent(R.id.service_panel);
        serviceSpec.setIndicator(serviceName);
        tabHostOne.addTab(serviceSpec);

        TabHost.TabSpec reportSpec = tabHostOne.newTabSpec("Reports");
        reportSpec.setContent(R.id.report_panel);
        reportSpec.setIndicator("Reports");
        tabHostOne.addTab(reportSpec);

        // The offer tab host is set up here, but its tabs are added only when the /optAmountList
        // reply arrives.
        tabHostTwo = findViewById(R.id.service_hostproduct);
        tabHostTwo.setup();

        // make a toolbar
        toolbar = findViewById(R.id.toolbar);
        // The brand name from preferences becomes the toolbar title.
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView image = (ImageView) toolbar.findViewById(R.id.dotsImage);

        if (lockFlag == 1) {
            image.setImageResource(R.drawable.msg_lock);

        } else {
            image.setImageResource(R.drawable.mini_menu);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.arrow_back);

        // The toolbar's back arrow opens SecondActivity in a cleared task rather than finishing
        // this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ac_N_Req_RCG_3.this, SecondActivity.class);
                i.putExtra("KEY_userKey", userKey);
                // clear whole transition stack
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

        // Created once here and shared by both requests; being non-cancelable, the back key cannot
        // close it while a request runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkHelper = new NetworkChecker(getApplicationContext());
        online = networkHelper.isConnected();

        // Both are constructed with this activity and the user key; their instances are not kept
        // in fields.
        new ReportMenu(this, userKey);
        new ServiceListManager(this, userKey);

        // Offer lists use one column; the recharge amounts below use three.
        driveLayoutManager = new GridLayoutManager(this, 1);
        driveRecycler = findViewById(R.id.mo_recycler);
        driveRecycler.setHasFixedSize(true);
        driveRecycler.setLayoutManager(driveLayoutManager);

        comboLayoutManager = new GridLayoutManager(this, 1);
        comboRecycler = findViewById(R.id.combo_recycler);
        comboRecycler.setHasFixedSize(true);
        comboRecycler.setLayoutManager(comboLayoutManager);

        dataLayoutManager = new GridLayoutManager(this, 1);
        dataRecycler = findViewById(R.id.data_recycler);
        dataRecycler.setHasFixedSize(true);
        dataRecycler.setLayoutManager(dataLayoutManager);

        voiceLayoutManager = new GridLayoutManager(this, 1);
        voiceRecycler = findViewById(R.id.voice_recycler);
        voiceRecycler.setHasFixedSize(true);
        voiceRecycler.setLayoutManager(voiceLayoutManager);

        rechargeLayoutManager = new GridLayoutManager(this, 3);
        rechargeRecycler = findViewById(R.id.recharge_recycler);
        rechargeRecycler.setHasFixedSize(true);
        rechargeRecycler.setLayoutManager(rechargeLayoutManager);

        offersPanel = findViewById(R.id.offers_panel);

        // If several rows come back, the JSON of the last row is kept.
        Cursor dcursor = database.getLengthLimits(String.valueOf(serviceId));
        if (dcursor.getCount() > 0) {
            while (dcursor.moveToNext()) {
                configJson = dcursor.getString(0);
            }
        }

        // A JSON of four characters or fewer counts as missing and minLength becomes 1. A parse
        // failure is ignored, so minLength keeps 0 on a fresh screen unless min_len was read
        // before the failure.
        if (configJson.length() > 4) {
            try {
                JSONObject scSet = new JSONObject(configJson);
                if (scSet.has("min_len")) {
                    minLength = scSet.getInt("min_len");
                } else {
                    minLength = 1;
                }

                if (scSet.has("max_len")) {
                    maxLength = scSet.getInt("max_len");
                }

            } catch (Throwable e) {

            }
        } else {
            minLength = 1;
        }

        // Without a connection at start no offer tabs are built, so there are no tiles to tap.
        if (online) {
            loadOptAmounts();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

        // Recharge tile tap: position indexes rechargeAmounts in the order the reply listed them.
        // The handler clears any offer discount, rebuilds the type list and builds a new dialog
        // with number and amount fields whose Ok runs submitAmountEntry.
        rechargeRecycler.addOnItemTouchListener(new RecyclerTapListener(this, new RecyclerTapListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                amount = rechargeAmounts[position];
                // Clearing discount keeps a previously tapped offer's discount out of this
                // recharge price.
                discount = "";

                // The lists are cleared first so types from an earlier tap are not added twice.
                radioIds.clear();
                radioLabels.clear();

                Cursor typeCursor = database.getServiceTypes(String.valueOf(serviceId));
                if (typeCursor.getCount() > 0) {
                    while (typeCursor.moveToNext()) {
                        int idSet = typeCursor.getInt(0);
                        String labelSet = typeCursor.getString(1);
                        radioIds.add(idSet);
                        radioLabels.add(labelSet);
                    }
                }

                LayoutInflater inflater = getLayoutInflater();
                // A fresh dialog view is inflated on each tap, and dialogView, denominationGroup
                // and the input fields are reassigned to it.
                dialogView = inflater.inflate(R.layout.do_u_4_r_option, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(ac_N_Req_RCG_3.this);
                builder.setView(dialogView);
                builder.setCancelable(false);

                TextView operatorText = dialogView.findViewById(R.id.operator_text);
                // The heading joins the country and operator names with " > ".
                operatorText.setText(countryName + " > " + operatorName);

                denominationGroup = dialogView.findViewById(R.id.radio_options);

                // With no service types the group stays empty, and the submit step then reports
                // "Please Select Type.".
                if (radioIds.size() > 0) {
                    radioIdArray = (Integer[]) radioIds.toArray(new Integer[radioIds.size()]);
                    radioLabelArray = (String[]) radioLabels.toArray(new String[radioLabels.size()]);

                    for (int i = 0; i < radioIdArray.length; i++) {
                        // dynamically create radioButtons
                        selectedRadio = new RadioButton(ac_N_Req_RCG_3.this);
                        selectedRadio.setTextSize(12);

                        // More than three types shrink the label text from 12 to 8.
                        if (radioIdArray.length > 3) {
                            selectedRadio.setTextSize(8);
                        }

                        selectedRadio.setTextColor(getResources().getColor(R.color.black));
                        // The radio id is the type id from getServiceTypes, and submitAmountEntry
                        // reads it back as the type code.
                        selectedRadio.setId(radioIdArray[i]);
                        selectedRadio.setText(radioLabelArray[i]);
                        // Type id 1 starts checked; when no type has id 1, nothing starts checked.
                        selectedRadio.setChecked(radioIdArray[i] == 1);

                        // A single type is checked and disabled, so it applies without a choice.
                        if (radioIdArray.length == 1) {
                            selectedRadio.setChecked(true);
                            selectedRadio.setEnabled(false);
                        }

                        // add radioButton to radioGroup
                        ViewGroup.MarginLayoutParams layoutParam = new RadioGroup.LayoutParams(
                                RadioGroup.LayoutParams.WRAP_CONTENT,
                                RadioGroup.LayoutParams.WRAP_CONTENT);
                        layoutParam.setMargins(0, 0, 5, 0);

                        // setMargins takes left, top, right and bottom in pixels, so each button
                        // gets 5 px on its right.
                        denominationGroup.addView(selectedRadio, layoutParam);
                    }
                }

                // These ids come from the recharge dialog layout; checkNumberMinLength and
                // checkNumberMaxLength read the fields set here.
                numberLayout = dialogView.findViewById(R.id.number_layout);
                numberInput = dialogView.findViewById(R.id.number_input);
                // The number field takes digits only, from both the number keyboard and the key
                // listener.
                numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                numberInput.addTextChangedListener(new ViewIdWatcher(numberInput));
                numberInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
                // Shows the current length as error text on each change, for example "Count: 7"; a
                // failed length check replaces it with its own message.
                numberInput.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        int length = numberInput.getText().toString().length();
                        numberLayout.setError("Count: " + length);
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        int length = numberInput.getText().toString().length();
                        numberLayout.setError("Count: " + length);
                    }
                });

                amountLayout = dialogView.findViewById(R.id.amount_layout);
                amountInput = dialogView.findViewById(R.id.amount_input);
                amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                amountInput.addTextChangedListener(new ViewIdWatcher(amountInput));
                amountInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

                TextView infoText = dialogView.findViewById(R.id.info_text);

                // A tile amount of "0" means the user types the amount, which checkAmountMin and
                // checkAmountMax then test; any other amount is filled in read-only and still goes
                // through the same checks.
                if (amount.equals("0")) {
                    amountInput.setEnabled(true);
                    amountInput.setText("");

                    infoText.setText("[ Make sure given amount is valid. ]");

                } else {
                    amountInput.setEnabled(false);
                    amountInput.setText(amount);

                    infoText.setText("");
                }

                // The history is reloaded on each tap, so numbers saved by earlier sends appear as
                // suggestions.
                numberHistory.clear();
                Cursor nCursor = database.getSavedNumbers();

                if (nCursor.getCount() > 0) {

                    while (nCursor.moveToNext()) {
                        String numberTemp = nCursor.getString(0);
                        numberHistory.add(numberTemp);
                    }

                    if (numberHistory != null) {
                        savedNumberArray = (String[]) numberHistory.toArray(new String[numberHistory.size()]);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                                (ac_N_Req_RCG_3.this, android.R.layout.select_dialog_item, savedNumberArray);
                        // Suggestions from the saved numbers appear once five characters are
                        // typed.
                        numberInput.setThreshold(5);
                        numberInput.setAdapter(adapter);
                    }
                }

                // Done on the amount keyboard runs the same submission as Ok.
                amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            amountDialog.cancel();
                            submitAmountEntry();
                            return true;
                        }
                        return false;
                    }
                });

                // The empty handler still makes the dialog create an Ok button; its real click
                // listener is set after show().
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        amountDialog.cancel();
                        // Keeps the keyboard hidden after cancelling, undoing the mode that
                        // focusView may have set.
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });

                amountDialog = builder.create();
                amountDialog.show();

                // replaces the default positive button handler so the dialog stays open on failed validation
                amountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitAmountEntry();
                    }
                });

            }
        }));

        // Drive tile tap: loads the amount, p_disc and description at the tapped position and
        // opens the offer dialog, which has a number field but no amount field; Ok runs
        // submitNumberEntry.
        driveRecycler.addOnItemTouchListener(new RecyclerTapListener(this, new RecyclerTapListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                amount = driveAmounts[position];
                discount = driveDiscounts[position];
                String amountDesc = driveDescs[position];

                radioIds.clear();
                radioLabels.clear();

                Cursor typeCursor = database.getServiceTypes(String.valueOf(serviceId));
                if (typeCursor.getCount() > 0) {
                    while (typeCursor.moveToNext()) {
                        int idSet = typeCursor.getInt(0);
                        String labelSet = typeCursor.getString(1);
                        radioIds.add(idSet);
                        radioLabels.add(labelSet);
                    }
                }

                LayoutInflater inflater = getLayoutInflater();
                // The offer layout has the number field under number_entry; numberInputAlt and
                // numberLayoutAlt are pointed at it.
                dialogView = inflater.inflate(R.layout.do_u_4_num_option, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(ac_N_Req_RCG_3.this);
                builder.setView(dialogView);
                builder.setCancelable(false);

                TextView operatorText = dialogView.findViewById(R.id.operator_text);
                operatorText.setText(operatorName + " > Amount: " + amount);

                TextView actionText = dialogView.findViewById(R.id.action_text);
                actionText.setText(amountDesc);

                denominationGroup = dialogView.findViewById(R.id.radio_options);

                if (radioIds.size() > 0) {
                    radioIdArray = (Integer[]) radioIds.toArray(new Integer[radioIds.size()]);
                    radioLabelArray = (String[]) radioLabels.toArray(new String[radioLabels.size()]);

                    for (int i = 0; i < radioIdArray.length; i++) {
                        // dynamically create radioButtons
                        selectedRadio = new RadioButton(ac_N_Req_RCG_3.this);
                        selectedRadio.setTextSize(12);

                        if (radioIdArray.length > 3) {
                            selectedRadio.setTextSize(8);
                        }

                        selectedRadio.setTextColor(getResources().getColor(R.color.black));
                        selectedRadio.setId(radioIdArray[i]);
                        selectedRadio.setText(radioLabelArray[i]);

                        // Offer dialogs start with type id 4 checked, or id 1. When both exist,
                        // RadioGroup keeps only the last checked button added, so the order of
                        // getServiceTypes rows decides which one stays checked.
                        if (radioIdArray[i] == 4) {
                            selectedRadio.setChecked(true);
                        } else {
                            selectedRadio.setChecked(radioIdArray[i] == 1);
                        }

                        // A single type is checked and disabled, overriding the id rules above.
                        if (radioIdArray.length == 1) {
                            selectedRadio.setChecked(true);
                            selectedRadio.setEnabled(false);
                        }

                        // add radioButton to radioGroup
                        ViewGroup.MarginLayoutParams layoutParam = new RadioGroup.LayoutParams(
                                RadioGroup.LayoutParams.WRAP_CONTENT,
                                RadioGroup.LayoutParams.WRAP_CONTENT);
                        layoutParam.setMargins(0, 0, 5, 0);

                        denominationGroup.addView(selectedRadio, layoutParam);
                    }
                }

                numberLayoutAlt = dialogView.findViewById(R.id.number_layout);
                numberInputAlt = dialogView.findViewById(R.id.number_entry);
                // Unlike the recharge dialog, the input type is not changed here; the key listener
                // alone limits entry to digits.
                numberInputAlt.addTextChangedListener(new ViewIdWatcher(numberInputAlt));
                numberInputAlt.setKeyListener(DigitsKeyListener.getInstance(false, false));
                numberInputAlt.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        int length = numberInputAlt.getText().toString().length();
                        numberLayoutAlt.setError("Count: " + length);
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        int length = numberInputAlt.getText().toString().length();
                        numberLayoutAlt.setError("Count: " + length);
                    }
                });

                // Reloaded on each tap; savedNumberArray from here is also what sendRecharge scans
                // later.
                numberHistory.clear();
                Cursor nCursor = database.getSavedNumbers();

                if (nCursor.getCount() > 0) {

                    while (nCursor.moveToNext()) {
                        String numberTemp = nCursor.getString(0);
                        numberHistory.add(numberTemp);
                    }

                    if (numberHistory != null) {
                        savedNumberArray = (String[]) numberHistory.toArray(new String[numberHistory.size()]);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                                (ac_N_Req_RCG_3.this, android.R.layout.select_dialog_item, savedNumberArray);
                        numberInputAlt.setThreshold(5);
                        numberInputAlt.setAdapter(adapter);
                    }
                }

                // Done on the number keyboard runs the same submission as Ok.
                numberInputAlt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {

                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            amountDialog.cancel();
                            submitNumberEntry();
                            return true;
                        }
                        return false;
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        amountDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });


                amountDialog = builder.create();
                amountDialog.show();

                // getButton returns the button only once the dialog has been shown, so its
                // listener is replaced here; submitNumberEntry then decides whether the dialog
                // closes.
                amountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitNumberEntry();
                    }
                });

            }
        }));

        // Combo tile tap: the same offer dialog, filled from the combo arrays; the combo discount
        // is taken off only in the confirmed price.
        comboRecycler.addOnItemTouchListener(new RecyclerTapListener(this, new RecyclerTapListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                amount = comboAmounts[position];
                discount = comboDiscounts[position];
                String amountDesc = comboDescs[position];

                radioIds.clear();
                radioLabels.clear();

                Cursor typeCursor = database.getServiceTypes(String.valueOf(serviceId));
                if (typeCursor.getCount() > 0) {
                    while (typeCursor.moveToNext()) {
                        int idSet = typeCursor.getInt(0);
                        String labelSet = typeCursor.getString(1);
                        radioIds.add(idSet);
                        radioLabels.add(labelSet);
                    }
                }

                LayoutInflater inflater = getLayoutInflater();
                dialogView = inflater.inflate(R.layout.do_u_4_num_option, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(ac_N_Req_RCG_3.this);
                builder.setView(dialogView);
                builder.setCancelable(false);

                TextView operatorText = dialogView.findViewById(R.id.operator_text);
                operatorText.setText(operatorName + " > Amount: " + amount);

                TextView actionText = dialogView.findViewById(R.id.action_text);
                actionText.setText(amountDesc);

                denominationGroup = dialogView.findViewById(R.id.radio_options);

                if (radioIds.size() > 0) {
                    radioIdArray = (Integer[]) radioIds.toArray(new Integer[radioIds.size()]);
                    radioLabelArray = (String[]) radioLabels.toArray(new String[radioLabels.size()]);

                    for (int i = 0; i < radioIdArray.length; i++) {
                        // dynamically create radioButtons
                        selectedRadio = new RadioButton(ac_N_Req_RCG_3.this);
                        selectedRadio.setTextSize(12);

                        if (radioIdArray.length > 3) {
                            selectedRadio.setTextSize(8);
                        }

                        selectedRadio.setTextColor(getResources().getColor(R.color.black));
                        selectedRadio.setId(radioIdArray[i]);
                        selectedRadio.setText(radioLabelArray[i]);

                        // As for drive tiles, type 4 starts checked, else type 1.
                        if (radioIdArray[i] == 4) {
                            selectedRadio.setChecked(true);
                        } else {
                            selectedRadio.setChecked(radioIdArray[i] == 1);
                        }

                        if (radioIdArray.length == 1) {
                            selectedRadio.setChecked(true);
                            selectedRadio.setEnabled(false);
                        }

                        // add radioButton to radioGroup
                        ViewGroup.MarginLayoutParams layoutParam = new RadioGroup.LayoutParams(
                                RadioGroup.LayoutParams.WRAP_CONTENT,
                                RadioGroup.LayoutParams.WRAP_CONTENT);
                        layoutParam.setMargins(0, 0, 5, 0);

                        denominationGroup.addView(selectedRadio, layoutParam);
                    }
                }

                // The ids are the same as in the drive dialog, because the same offer layout is
                // inflated.
                numberLayoutAlt = dialogView.findViewById(R.id.number_layout);
                numberInputAlt = dialogView.findViewById(R.id.number_entry);
                numberInputAlt.addTextChangedListener(new ViewIdWatcher(numberInputAlt));
                numberInputAlt.setKeyListener(DigitsKeyListener.getInstance(false, false));
                numberInputAlt.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        int length = numberInputAlt.getText().toString().length();
                        numberLayoutAlt.setError("Count: " + length);
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        int length = numberInputAlt.getText().toString().length();
                        numberLayoutAlt.setError("Count: " + length);
                    }
                });

                numberHistory.clear();
                Cursor nCursor = database.getSavedNumbers();

                if (nCursor.getCount() > 0) {

                    while (nCursor.moveToNext()) {
                        String numberTemp = nCursor.getString(0);
                        numberHistory.add(numberTemp);
                    }

                    if (numberHistory != null) {
                        savedNumberArray = (String[]) numberHistory.toArray(new String[numberHistory.size()]);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                                (ac_N_Req_RCG_3.this, android.R.layout.select_dialog_item, savedNumberArray);
                        numberInputAlt.setThreshold(5);
                        numberInputAlt.setAdapter(adapter);
                    }
                }

                numberInputAlt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {

                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            amountDialog.cancel();
                            submitNumberEntry();
                            return true;
                        }
                        return false;
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        amountDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });


                amountDialog = builder.create();
                amountDialog.show();

                amountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitNumberEntry();
                    }
                });

            }
        }));

        // Data tile tap: the same offer dialog, filled from the data arrays; like combos, the
        // discount shows only in the confirmed price.
        dataRecycler.addOnItemTouchListener(new RecyclerTapListener(this, new RecyclerTapListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                amount = dataAmounts[position];
                discount = dataDiscounts[position];
                String amountDesc = dataDescs[position];

                radioIds.clear();
                radioLabels.clear();

                Cursor typeCursor = database.getServiceTypes(String.valueOf(serviceId));
                if (typeCursor.getCount() > 0) {
                    while (typeCursor.moveToNext()) {
                        int idSet = typeCursor.getInt(0);
                        String labelSet = typeCursor.getString(1);
                        radioIds.add(idSet);
                        radioLabels.add(labelSet);
                    }
                }

                LayoutInflater inflater = getLayoutInflater();
                dialogView = inflater.inflate(R.layout.do_u_4_num_option, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(ac_N_Req_RCG_3.this);
                builder.setView(dialogView);
                builder.setCancelable(false);

                TextView operatorText = dialogView.findViewById(R.id.operator_text);
                operatorText.setText(operatorName + " > Amount: " + amount);

                TextView actionText = dialogView.findViewById(R.id.action_text);
                actionText.setText(amountDesc);

                denominationGroup = dialogView.findViewById(R.id.radio_options);

                if (radioIds.size() > 0) {
                    radioIdArray = (Integer[]) radioIds.toArray(new Integer[radioIds.size()]);
                    radioLabelArray = (String[]) radioLabels.toArray(new String[radioLabels.size()]);

                    for (int i = 0; i < radioIdArray.length; i++) {
                        // dynamically create radioButtons
                        selectedRadio = new RadioButton(ac_N_Req_RCG_3.this);
                        selectedRadio.setTextSize(12);

                        if (radioIdArray.length > 3) {
                            selectedRadio.setTextSize(8);
                        }

                        selectedRadio.setTextColor(getResources().getColor(R.color.black));
                        selectedRadio.setId(radioIdArray[i]);
                        selectedRadio.setText(radioLabelArray[i]);

                        // As for the other offer tiles, type 4 starts checked, else type 1.
                        if (radioIdArray[i] == 4) {
                            selectedRadio.setChecked(true);
                        } else {
                            selectedRadio.setChecked(radioIdArray[i] == 1);
                        }

                        if (radioIdArray.length == 1) {
                            selectedRadio.setChecked(true);
                            selectedRadio.setEnabled(false);
                        }

                        // add radioButton to radioGroup
                        ViewGroup.MarginLayoutParams layoutParam = new RadioGroup.LayoutParams(
                                RadioGroup.LayoutParams.WRAP_CONTENT,
                                RadioGroup.LayoutParams.WRAP_CONTENT);
                        layoutParam.setMargins(0, 0, 5, 0);

                        denominationGroup.addView(selectedRadio, layoutParam);
                    }
                }

                numberLayoutAlt = dialogView.findViewById(R.id.number_layout);
                numberInputAlt = dialogView.findViewById(R.id.number_entry);
                numberInputAlt.addTextChangedListener(new ViewIdWatcher(numberInputAlt));
                numberInputAlt.setKeyListener(DigitsKeyListener.getInstance(false, false));
                numberInputAlt.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        int length = numberInputAlt.getText().toString().length();
                        numberLayoutAlt.setError("Count: " + length);
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        int length = numberInputAlt.getText().toString().length();
                        numberLayoutAlt.setError("Count: " + length);
                    }
                });

                numberHistory.clear();
                Cursor nCursor = database.getSavedNumbers();

                if (nCursor.getCount() > 0) {

                    while (nCursor.moveToNext()) {
                        String numberTemp = nCursor.getString(0);
                        numberHistory.add(numberTemp);
                    }

                    if (numberHistory != null) {
                        savedNumberArray = (String[]) numberHistory.toArray(new String[numberHistory.size()]);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                                (ac_N_Req_RCG_3.this, android.R.layout.select_dialog_item, savedNumberArray);
                        numberInputAlt.setThreshold(5);
                        numberInputAlt.setAdapter(adapter);
                    }
                }

                numberInputAlt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {

                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            amountDialog.cancel();
                            submitNumberEntry();
                            return true;
                        }
                        return false;
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        amountDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });


                amountDialog = builder.create();
                amountDialog.show();

                amountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitNumberEntry();
                    }
                });

            }
        }));

        // Voice tile tap: the same offer dialog, filled from the voice arrays; the discount is
        // taken off in submitNumberEntry.
        voiceRecycler.addOnItemTouchListener(new RecyclerTapListener(this, new RecyclerTapListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                amount = voiceAmounts[position];
                discount = voiceDiscounts[position];
                String amountDesc = voiceDescs[position];

                radioIds.clear();
                radioLabels.clear();

                Cursor typeCursor = database.getServiceTypes(String.valueOf(serviceId));
                if (typeCursor.getCount() > 0) {
                    while (typeCursor.moveToNext()) {
                        int idSet = typeCursor.getInt(0);
                        String labelSet = typeCursor.getString(1);
                        radioIds.add(idSet);
                        radioLabels.add(labelSet);
                    }
                }

                LayoutInflater inflater = getLayoutInflater();
                dialogView = inflater.inflate(R.layout.do_u_4_num_option, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(ac_N_Req_RCG_3.this);
                builder.setView(dialogView);
                builder.setCancelable(false);

                TextView operatorText = dialogView.findViewById(R.id.operator_text);
                operatorText.setText(operatorName + " > Amount: " + amount);

                TextView actionText = dialogView.findViewById(R.id.action_text);
                actionText.setText(amountDesc);

                denominationGroup = dialogView.findViewById(R.id.radio_options);

                if (radioIds.size() > 0) {
                    radioIdArray = (Integer[]) radioIds.toArray(new Integer[radioIds.size()]);
                    radioLabelArray = (String[]) radioLabels.toArray(new String[radioLabels.size()]);

                    for (int i = 0; i < radioIdArray.length; i++) {
                        // dynamically create radioButtons
                        selectedRadio = new RadioButton(ac_N_Req_RCG_3.this);
                        selectedRadio.setTextSize(12);

                        if (radioIdArray.length > 3) {
                            selectedRadio.setTextSize(8);
                        }

                        selectedRadio.setTextColor(getResources().getColor(R.color.black));
                        selectedRadio.setId(radioIdArray[i]);
                        selectedRadio.setText(radioLabelArray[i]);

                        // As for the other offer tiles, type 4 starts checked, else type 1.
                        if (radioIdArray[i] == 4) {
                            selectedRadio.setChecked(true);
                        } else {
                            selectedRadio.setChecked(radioIdArray[i] == 1);
                        }

                        if (radioIdArray.length == 1) {
                            selectedRadio.setChecked(true);
                            selectedRadio.setEnabled(false);
                        }

                        // add radioButton to radioGroup
                        ViewGroup.MarginLayoutParams layoutParam = new RadioGroup.LayoutParams(
                                RadioGroup.LayoutParams.WRAP_CONTENT,
                                RadioGroup.LayoutParams.WRAP_CONTENT);
                        layoutParam.setMargins(0, 0, 5, 0);

                        denominationGroup.addView(selectedRadio, layoutParam);
                    }
                }

                numberLayoutAlt = dialogView.findViewById(R.id.number_layout);
                numberInputAlt = dialogView.findViewById(R.id.number_entry);
                numberInputAlt.addTextChangedListener(new ViewIdWatcher(numberInputAlt));
                numberInputAlt.setKeyListener(DigitsKeyListener.getInstance(false, false));
                numberInputAlt.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        int length = numberInputAlt.getText().toString().length();
                        numberLayoutAlt.setError("Count: " + length);
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        int length = numberInputAlt.getText().toString().length();
                        numberLayoutAlt.setError("Count: " + length);
                    }
                });

                numberHistory.clear();
                Cursor nCursor = database.getSavedNumbers();

                if (nCursor.getCount() > 0) {

                    while (nCursor.moveToNext()) {
                        String numberTemp = nCursor.getString(0);
                        numberHistory.add(numberTemp);
                    }

                    if (numberHistory != null) {
                        savedNumberArray = (String[]) numberHistory.toArray(new String[numberHistory.size()]);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                                (ac_N_Req_RCG_3.this, android.R.layout.select_dialog_item, savedNumberArray);
                        numberInputAlt.setThreshold(5);
                        numberInputAlt.setAdapter(adapter);
                    }
                }

                numberInputAlt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {

                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            amountDialog.cancel();
                            submitNumberEntry();
                            return true;
                        }
                        return false;
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        amountDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });


                amountDialog = builder.create();
                amountDialog.show();

                amountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitNumberEntry();
                    }
                });

            }
        }));

    }
}
