package fendaRia.v4.nbcash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.DatabaseHelper;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** SMS, international and domestic recharge, mobile banking and packages, started as the user starts them. */
public class ServiceRequestsTest extends AppTest {

    /** Waits for the list to fill, then taps the item showing a line equal to text, as a finger would. */
    private static void tap(Activity screen, int listId, String text) {
        RecyclerView list = screen.findViewById(listId);
        waitUntil(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (!("\n" + texts(child)).contains("\n" + text + "\n")) continue;
            list.scrollToPosition(list.getChildAdapterPosition(child));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // no double tap with the last one
            float x = child.getLeft() + child.getWidth() / 2f - list.getScrollX();
            float y = child.getTop() + child.getHeight() / 2f - list.getScrollY();
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("no item " + text + " in\n" + texts(list));
    }

    /** Follows the screen the tap started, checking its class. */
    private <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = nextStarted(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return open(screen, next);
    }

    private static void toast(String start) {
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(start));
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void type(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    private static void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private SecondActivity dashboard(String user, String pass, String pin) {
        return open(SecondActivity.class, login(user, pass, pin));
    }

    /** The balance the dashboard shows after a fresh /dashboard. */
    private String balance(String key) {
        SecondActivity d = open(SecondActivity.class, screen(SecondActivity.class, key));
        TextView shown = d.findViewById(R.id.network_balance);
        waitUntil(() -> shown.getText().length() > 0);
        return shown.getText().toString();
    }

    /** The indicators of RCG_3's offer tabs, once the offers have arrived (Robolectric's TabHost shows every panel). */
    private static String offerTabs(ac_N_Req_RCG_3 screen) {
        ShadowTabHost tabs = shadowOf((TabHost) screen.findViewById(R.id.service_hostproduct));
        waitUntil(() -> tabs.getSpecByTag("Recharge") != null);
        StringBuilder out = new StringBuilder();
        for (String tag : new String[]{"Drive Offer", "Combo", "Data Package", "Voice Package", "Recharge"})
            if (tabs.getSpecByTag(tag) != null) out.append(shadowOf(tabs.getSpecByTag(tag)).getIndicatorLabel()).append(' ');
        return out.toString().trim();
    }

    @Test
    public void smsFromTheServiceGridIsSentChargedAndClearsTheForm() {
        SecondActivity home = dashboard("reseller", "reseller123", "2222");
        String key = home.getIntent().getStringExtra("KEY_userKey");
        tap(home, R.id.recyclerview_service, "SMS");
        ac_N_Req_SMS sms = follow(home, ac_N_Req_SMS.class);
        View root = sms.getWindow().getDecorView();
        type(root, R.id.sender_et, "Shop");
        type(root, R.id.number_et, "01712345678");
        type(root, R.id.message_et, "Hello there, আপনার রিচার্জ সফল"); // non-ASCII text pads by its bytes
        sms.findViewById(R.id.send_sms_btn).performClick();
        toast("SMS sent to 01712345678 (1 part), cost 0.50.");
        ac_N_Req_SMS fresh = follow(sms, ac_N_Req_SMS.class);
        assertTrue(sms.isFinishing());
        assertEquals("", ((TextView) fresh.findViewById(R.id.message_et)).getText().toString());
        assertTrue(balance(key), balance(key).endsWith("19999.50"));
    }

    @Test
    public void internationalRechargeGoesCountryOperatorTileAndKeepsTheNumber() {
        SecondActivity home = dashboard("reseller", "reseller123", "2222");
        tap(home, R.id.recyclerview_service, "International");
        ac_N_Req_RCG_1 countries = follow(home, ac_N_Req_RCG_1.class);
        tap(countries, R.id.gridViewCountry, "Bangladesh");
        ac_N_Req_RCG_2 operators = follow(countries, ac_N_Req_RCG_2.class);
        tap(operators, R.id.operator_recycler, "Grameenphone");
        ac_N_Req_RCG_3 offers = follow(operators, ac_N_Req_RCG_3.class);
        assertEquals("DRV CM DAT MIN REC", offerTabs(offers));
        tap(offers, R.id.recharge_recycler, "0");
        Dialog entry = dialog();
        type(entry, R.id.number_input, "01712345678");
        type(entry, R.id.amount_input, "6000");
        ok(entry);
        assertTrue(texts(entry.getWindow().getDecorView()).contains("Maximum Amount 5000"));
        type(entry, R.id.amount_input, "50");
        ok(entry);
        Dialog confirm = dialog();
        assertEquals("Prepaid", text(confirm, R.id.type_field));
        assertEquals("48.75", text(confirm, R.id.price_field).trim());
        confirm.findViewById(R.id.proceed_button).performClick();
        toast("Request successful. 50.00 to 01712345678, cost 48.75");
        assertEquals(SecondActivity.class.getName(), nextStarted(offers).getComponent().getClassName());
        // the number is offered from the history on the next entry
        tap(offers, R.id.recharge_recycler, "20");
        AutoCompleteTextView number = dialog().findViewById(R.id.number_input);
        assertEquals("01712345678", number.getAdapter().getItem(0));
    }

    @Test
    public void offerPriceTakesCommissionAndDiscountInListConfirmAndChargeAndTilesNone() {
        SecondActivity home = dashboard("reseller", "reseller123", "2222");
        tap(home, R.id.recyclerview_service, "BD Recharge");
        ac_N_Req_RCG_2 operators = follow(home, ac_N_Req_RCG_2.class);
        tap(operators, R.id.operator_recycler, "Grameenphone");
        ac_N_Req_RCG_3 offers = follow(operators, ac_N_Req_RCG_3.class);
        offerTabs(offers);
        RecyclerView drive = offers.findViewById(R.id.mo_recycler);
        waitUntil(() -> drive.getChildCount() > 0);
        assertTrue(texts(drive), texts(drive).contains("Price: 92.55"));
        tap(offers, R.id.mo_recycler, "98");
        Dialog entry = dialog();
        type(entry, R.id.number_entry, "01812345678");
        ok(entry);
        Dialog confirm = dialog();
        assertEquals("92.55", text(confirm, R.id.price_field).trim());
        confirm.findViewById(R.id.proceed_button).performClick();
        toast("Request successful. 98.00 to 01812345678, cost 92.55");
        // a recharge tile after the offer carries no discount, as the server charges it
        tap(offers, R.id.recharge_recycler, "50");
        entry = dialog();
        type(entry, R.id.number_input, "01812345678");
        ok(entry);
        assertEquals("48.75", text(dialog(), R.id.price_field).trim());
        dialog().findViewById(R.id.proceed_button).performClick();
        toast("Request successful. 50.00 to 01812345678, cost 48.75");
    }

    /** Taps RCG_3's 50 tile and enters a number. */
    private static void enterTile50(ac_N_Req_RCG_3 offers) {
        tap(offers, R.id.recharge_recycler, "50");
        Dialog entry = dialog();
        type(entry, R.id.number_input, "01812345678");
        ok(entry);
    }

    /** Without the service's row a tile stops with a message; in a comma-decimal locale it confirms; with no type checked it asks for one. */
    @Test
    public void rechargeTileStopsWithoutServiceConfirmsInCommaLocaleAndAsksForType() {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("de", "DE"));
        try {
            SecondActivity home = dashboard("reseller", "reseller123", "2222");
            tap(home, R.id.recyclerview_service, "BD Recharge");
            ac_N_Req_RCG_2 operators = follow(home, ac_N_Req_RCG_2.class);
            tap(operators, R.id.operator_recycler, "Grameenphone");
            ac_N_Req_RCG_3 offers = follow(operators, ac_N_Req_RCG_3.class);
            new DatabaseHelper(app).clearServices();
            enterTile50(offers);
            toast("Service Not Available.");
            loginKey("reseller", "reseller123", "2222"); // stores the services again
            enterTile50(offers);
            assertEquals("48,75", text(dialog(), R.id.price_field).trim());
            new DatabaseHelper(app).clearServiceModes();
            enterTile50(offers);
            toast("Please Select Type.");
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void flexiloadChecksLengthAndTheModesLimitAndPricesByPrefix() {
        SecondActivity home = dashboard("reseller", "reseller123", "2222");
        tap(home, R.id.recyclerview_service, "Flexiload");
        ac_N_Req_MBank_0 form = follow(home, ac_N_Req_MBank_0.class);
        type(form.getWindow().getDecorView(), R.id.numberInput, "0171234567");
        type(form.getWindow().getDecorView(), R.id.amountInput, "2000");
        form.findViewById(R.id.submitButton).performClick();
        assertTrue(texts(form).contains("Minimum 11 digit"));
        type(form.getWindow().getDecorView(), R.id.numberInput, "01712345678");
        form.findViewById(R.id.submitButton).performClick();
        assertTrue(texts(form).contains("Maximum Amount 1000"));
        form.findViewById(R.id.radioGroup).findViewById(2).performClick();
        form.findViewById(R.id.submitButton).performClick();
        Dialog confirm = dialog();
        assertEquals("Postpaid", text(confirm, R.id.pType));
        assertEquals("1950.0", text(confirm, R.id.mCharge));
        confirm.findViewById(R.id.closeBtn).performClick();
        toast("Request successful. 2000.00 to 01712345678, cost 1950.00");
        assertEquals(SecondActivity.class.getName(), nextStarted(form).getComponent().getClassName());
    }

    /** After a number with a stored prefix, one without finds no rate; with no partner checked the form asks for one. */
    @Test
    public void flexiloadNumberWithoutStoredPrefixFindsNoRateAndUncheckedPartnerIsAskedFor() {
        String key = loginKey("retailer", "retailer123", "4444");
        Intent flexi = screen(ac_N_Req_MBank_0.class, key).putExtra("KEY_serviceId", 2).putExtra("KEY_serviceName", "Flexiload")
                .putExtra("KEY_number", "").putExtra("KEY_amount", "");
        ac_N_Req_MBank_0 form = open(ac_N_Req_MBank_0.class, flexi);
        type(form.getWindow().getDecorView(), R.id.amountInput, "100");
        type(form.getWindow().getDecorView(), R.id.numberInput, "01712345678");
        form.findViewById(R.id.submitButton).performClick();
        dialog().findViewById(R.id.cancelBtn).performClick();
        type(form.getWindow().getDecorView(), R.id.numberInput, "01112345678");
        form.findViewById(R.id.submitButton).performClick();
        toast("Rate Not Available.");
        new DatabaseHelper(app).clearServiceModes();
        form = open(ac_N_Req_MBank_0.class, flexi);
        type(form.getWindow().getDecorView(), R.id.numberInput, "01712345678");
        type(form.getWindow().getDecorView(), R.id.amountInput, "100");
        form.findViewById(R.id.submitButton).performClick();
        toast("Please Select Partner.");
    }

    @Test
    public void mobileBankingFromTheStripAsksPinAndFromFiveThousandNidAndSender() {
        String key = loginKey("reseller", "reseller123", "2222");
        ac_N_Req_SMS any = open(ac_N_Req_SMS.class, screen(ac_N_Req_SMS.class, key).putExtra("KEY_serviceName", "SMS"));
        tap(any, R.id.recycler_view, "bKash");
        ac_N_Req_MBank_0 form = follow(any, ac_N_Req_MBank_0.class);
        type(form.getWindow().getDecorView(), R.id.numberInput, "01912345678");
        type(form.getWindow().getDecorView(), R.id.amountInput, "4999");
        form.findViewById(R.id.submitButton).performClick();
        dialog().findViewById(R.id.closeBtn).performClick();
        Dialog pin = dialog();
        assertEquals(View.VISIBLE, pin.findViewById(R.id.pinLayout).getVisibility());
        assertEquals(View.GONE, pin.findViewById(R.id.nidLayout).getVisibility());
        type(pin, R.id.pinInput, "9999");
        pin.findViewById(R.id.closeBtn).performClick();
        toast("Wrong PIN.");
        assertNull(shadowOf(form).peekNextStartedActivity());
        type(form.getWindow().getDecorView(), R.id.amountInput, "5000");
        form.findViewById(R.id.submitButton).performClick();
        assertEquals("5000.0", text(dialog(), R.id.mCharge));
        dialog().findViewById(R.id.closeBtn).performClick();
        pin = dialog();
        assertEquals(View.VISIBLE, pin.findViewById(R.id.nidLayout).getVisibility());
        assertEquals(View.VISIBLE, pin.findViewById(R.id.senderLayout).getVisibility());
        type(pin, R.id.pinInput, "2222");
        type(pin, R.id.nidInput, "1990123456789");
        type(pin, R.id.senderInput, "Karim");
        pin.findViewById(R.id.closeBtn).performClick();
        toast("Request successful. 5000.00 to 01912345678");
        assertEquals(SecondActivity.class.getName(), nextStarted(form).getComponent().getClassName());
    }

    @Test
    public void mobileBankingWithMoreThanThreeModesTakesTheTypeFromTheSpinner() {
        SecondActivity home = dashboard("reseller", "reseller123", "2222");
        tap(home, R.id.recyclerview_service, "Upay");
        ac_N_Req_MBank_0 form = follow(home, ac_N_Req_MBank_0.class);
        Spinner modes = form.findViewById(R.id.partnerSpinner);
        assertEquals(4, modes.getCount());
        modes.setSelection(3);
        type(form.getWindow().getDecorView(), R.id.numberInput, "01812345678");
        type(form.getWindow().getDecorView(), R.id.amountInput, "1000");
        form.findViewById(R.id.submitButton).performClick();
        Dialog confirm = dialog();
        assertEquals("Send Money", text(confirm, R.id.pType));
        assertEquals("1010.0", text(confirm, R.id.mCharge));
        confirm.findViewById(R.id.closeBtn).performClick();
        toast("Request successful. 1000.00 to 01812345678, cost 1010.00");
    }

    @Test
    public void rechargeServiceAskingPinNidAndSenderTakesThemAfterTheConfirm() {
        SecondActivity home = dashboard("reseller", "reseller123", "2222");
        tap(home, R.id.recyclerview_service, "India Recharge");
        ac_N_Req_RCG_2 operators = follow(home, ac_N_Req_RCG_2.class);
        tap(operators, R.id.operator_recycler, "Airtel India");
        ac_N_Req_RCG_3 offers = follow(operators, ac_N_Req_RCG_3.class);
        tap(offers, R.id.recharge_recycler, "0");
        Dialog entry = dialog();
        type(entry, R.id.number_input, "9876543210");
        type(entry, R.id.amount_input, "200");
        ok(entry);
        Dialog confirm = dialog();
        assertEquals("279.85", text(confirm, R.id.price_field).trim());
        confirm.findViewById(R.id.proceed_button).performClick();
        Dialog pin = dialog();
        for (int panel : new int[]{R.id.pin_panel, R.id.nid_panel, R.id.sender_panel})
            assertEquals(View.VISIBLE, pin.findViewById(panel).getVisibility());
        type(pin, R.id.pin_input, "2222");
        type(pin, R.id.nid_input, "1990123456789");
        type(pin, R.id.sender_input, "Karim");
        pin.findViewById(R.id.proceed_button).performClick();
        toast("Request successful. 200.00 to 9876543210, cost 279.85");
        assertEquals(SecondActivity.class.getName(), nextStarted(offers).getComponent().getClassName());
    }

    @Test
    public void packageRechargePricesFromRatesAndRequests() {
        String key = loginKey("dealer", "dealer123", "1111");
        ac_N_Req_P_10 operators = open(ac_N_Req_P_10.class, screen(ac_N_Req_P_10.class, key)
                .putExtra("KEY_serviceId", 2).putExtra("KEY_serviceName", "Flexiload"));
        tap(operators, R.id.gridViewOperator, "Grameenphone");
        ac_N_Req_Pack_11 packs = follow(operators, ac_N_Req_Pack_11.class);
        tap(packs, R.id.recyclerView, "29");
        Dialog entry = dialog();
        type(entry, R.id.etNumberInput, "01712345678");
        ok(entry);
        Dialog confirm = dialog();
        assertEquals("28.13", text(confirm, R.id.dsePayableLbl));
        confirm.findViewById(R.id.dseNoBtn).performClick();
        // A number whose prefix is not stored is not priced with the number before it.
        tap(packs, R.id.recyclerView, "29");
        type(dialog(), R.id.etNumberInput, "01112345678");
        ok(dialog());
        toast("Rate Not Available.");
        tap(packs, R.id.recyclerView, "29");
        type(dialog(), R.id.etNumberInput, "01712345678");
        ok(dialog());
        dialog().findViewById(R.id.dseYesBtn).performClick();
        toast("Request successful. 29.00 to 01712345678, cost 28.13");
        assertEquals(SecondActivity.class.getName(), nextStarted(packs).getComponent().getClassName());
    }

    /** A refused request stays; code 2 (stale session) and 3 (blocked device) return to the launcher. */
    @Test
    public void requestResultCodes() {
        String key = loginKey("retailer", "retailer123", "4444");
        Intent flexi = screen(ac_N_Req_MBank_0.class, key).putExtra("KEY_serviceId", 2).putExtra("KEY_serviceName", "Flexiload")
                .putExtra("KEY_number", "01712345678").putExtra("KEY_amount", "2100");
        String[][] cases = {{key, "test-device-1", "Insufficient balance."}, {"stale", "test-device-1", " Time Out. "},
                {key, "blocked-device", " Ops! Your IP was blocked! "}};
        for (String[] c : cases) {
            prefs().edit().putString("KEY_deviceId", c[1]).commit();
            ac_N_Req_MBank_0 form = open(ac_N_Req_MBank_0.class, new Intent(flexi).putExtra("KEY_userKey", c[0]));
            form.findViewById(R.id.radioGroup).findViewById(2).performClick();
            form.findViewById(R.id.submitButton).performClick();
            dialog().findViewById(R.id.closeBtn).performClick();
            toast(c[2]);
            Intent next = shadowOf(form).getNextStartedActivity();
            if (c[2].startsWith("Insufficient")) assertNull(next);
            else assertEquals(FakeActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
