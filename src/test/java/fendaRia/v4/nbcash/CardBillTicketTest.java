package fendaRia.v4.nbcash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Cards (category 2), bill payment (category 8) and tickets (category 9), started from the dashboard. */
public class CardBillTicketTest extends AppTest {

    /** The dashboard a user reaches after logging in, with its /dashboard answered. */
    private SecondActivity dashboard(String user, String pass, String pin) {
        SecondActivity home = (SecondActivity) open(SecondActivity.class, login(user, pass, pin));
        waitUntil(() -> ((TextView) home.findViewById(R.id.network_balance)).getText().length() > 0);
        return home;
    }

    /** The list item showing label. */
    private static View item(RecyclerView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(label + "\n")) return list.getChildAt(i);
        return null;
    }

    /** Taps the list item showing label, as a finger does (down and up on its middle). */
    private static void tap(RecyclerView list, String label) {
        waitUntil(() -> item(list, label) != null && item(list, label).getWidth() > 0);
        View v = item(list, label);
        float x = v.getLeft() + v.getWidth() / 2f - list.getScrollX(), y = v.getTop() + v.getHeight() / 2f - list.getScrollY();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps label in the list of from and opens the screen that starts. */
    private <T extends Activity> T tapAndOpen(Activity from, int list, String label, Class<T> next) {
        tap((RecyclerView) from.findViewById(list), label);
        Intent intent = nextStarted(from);
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return open(next, intent);
    }

    /** Taps a card value, sets the quantity (spinner position) and PIN in the confirm dialog and says Yes. */
    private static void buyCard(ac_N_Req_Card_3 values, String value, int quantityPosition, String pin) {
        tap(values.findViewById(R.id.amount_list), value);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) confirm.findViewById(R.id.quantity)).setSelection(quantityPosition);
        ((EditText) confirm.findViewById(R.id.pinInput)).setText(pin);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Card_3 for one operator, as Card_1 opens it when the service has a single country. */
    private ac_N_Req_Card_3 cardValues(String key, String opId, String opName) {
        return open(ac_N_Req_Card_3.class, screen(ac_N_Req_Card_3.class, key).putExtra("KEY_serviceId", 32)
                .putExtra("KEY_serviceName", "Gift Card").putExtra("KEY_opId", opId).putExtra("KEY_opName", opName).putExtra("KEY_countryName", ""));
    }

    /** The DESCO bill form as the provider list opens it. */
    private ac_N_Req_BLP_0 descoForm(String key) {
        return open(ac_N_Req_BLP_0.class, screen(ac_N_Req_BLP_0.class, key).putExtra("KEY_serviceId", 64).putExtra("KEY_serviceName", "Bill Pay")
                .putExtra("KEY_providerId", "1").putExtra("KEY_providerName", "DESCO").putExtra("KEY_reqFields", "{\"ac_name\":1,\"area_name\":1}"));
    }

    /** Waits for the form's loading to end, fills it and taps Pay. */
    private static void fillBill(Activity form, String name, String area, String amount) {
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        View root = form.getWindow().getDecorView();
        type(root, R.id.bPSOPEABR, "1029384756");
        if (name != null) type(root, R.id.bPSCOPEABR, name);
        if (area != null) type(root, R.id.bPFCOPEABR_2, area);
        type(root, R.id.bPFCOPEABR, amount);
        type(root, R.id.bPFCOPEABR_1, "June");
        form.findViewById(R.id.btn_bill_pay).performClick();
    }

    /** Confirms the shown request dialog; then, when a PIN dialog follows, types the PIN and submits. */
    private static void confirmWithPin(String pin) {
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_pur).performClick();
        if (pin == null) return;
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        assertTrue(pinDialog != confirm && pinDialog.findViewById(R.id.el_ln_ane_istate_1).getVisibility() == View.VISIBLE);
        ((EditText) pinDialog.findViewById(R.id.et_pin)).setText(pin);
        pinDialog.findViewById(R.id.btn_pur).performClick();
    }

    /** Opens the dashboard a request screen returned to and reads the balance it shows. */
    private String balanceAfter(Intent dashboard) {
        assertEquals(SecondActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, dashboard.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        SecondActivity home = open(SecondActivity.class, dashboard);
        TextView balance = home.findViewById(R.id.network_balance);
        waitUntil(() -> balance.getText().length() > 0);
        return balance.getText().toString();
    }

    @Test
    public void cardServiceWithOneCountryListsItsOperatorsAtOnce() {
        SecondActivity home = dashboard("reseller", "reseller123", "2222");
        ac_N_Req_Card_1 operators = tapAndOpen(home, R.id.recyclerview_service, "Game Card", ac_N_Req_Card_1.class);
        RecyclerView list = operators.findViewById(R.id.opList);
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(View.GONE, operators.findViewById(R.id.cList).getVisibility());
        assertEquals("Choose Operator:", ((TextView) operators.findViewById(R.id.manualCodeForm)).getText().toString());
        ac_N_Req_Card_3 values = tapAndOpen(operators, R.id.opList, "PUBG Mobile", ac_N_Req_Card_3.class);
        buyCard(values, "100", 0, "2222");
        waitForToast("Buy card successfully");
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("PUBG100-0001\n"));
    }

    @Test
    public void cardBoughtFromDashboardShowsSerialAndPinThenPrintsAndShares() throws Exception {
        // The printer as the printer screen stores it: a paired device, String.valueOf(device) and its name.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("POS-58");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        prefs().edit().putString("printer_id", String.valueOf(printer)).putString("printer_name", "POS-58").commit();

        // The launcher writes the brand and address the receipt prints.
        nextStarted(open(FakeActivity.class, new Intent(app, FakeActivity.class)));
        SecondActivity home = dashboard("reseller", "reseller123", "2222");
        ac_N_Req_Card_1 countries = tapAndOpen(home, R.id.recyclerview_service, "Gift Card", ac_N_Req_Card_1.class);
        ac_N_Req_Card_2 operators = tapAndOpen(countries, R.id.cList, "USA", ac_N_Req_Card_2.class);
        ac_N_Req_Card_3 values = tapAndOpen(operators, R.id.opList, "Google Play", ac_N_Req_Card_3.class);
        buyCard(values, "10", 0, "2222");
        waitForToast("Buy card successfully");
        Dialog popup = ShadowDialog.getLatestDialog();
        String shown = texts(popup.getWindow().getDecorView());
        assertTrue(shown, shown.contains("GPL10-0001\n") && shown.contains("7731009812664501\n"));

        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            try {
                for (int b; (b = sink.read()) >= 0; ) synchronized (printed) { printed.write(b); }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        popup.findViewById(R.id.print).performClick();
        waitUntil(() -> { synchronized (printed) { return printed.toString(StandardCharsets.US_ASCII).contains("Use: "); } });
        String receipt = printed.toString(StandardCharsets.US_ASCII);
        assertTrue(receipt, receipt.startsWith("\n\u001Ba\u0001\u001B!8NB Cash\n") && receipt.contains("PIN: 7731009812664501\n")
                && receipt.contains("Refer ID: GPL10-0001\n"));

        ShadowToast.reset();
        buyCard(values, "25", 0, "2222");
        waitForToast("Buy card successfully");
        popup = ShadowDialog.getLatestDialog();
        String pin = ((TextView) popup.findViewById(R.id.PIN)).getText().toString();
        popup.findViewById(R.id.share).performClick();
        Intent chooser = nextStarted(values);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, pin.length() > 0 && text.contains("Operator: Google Play\nAmount: 25\n") && text.contains("PIN: " + pin + "\n"));
    }

    @Test
    public void billPaidFromDashboardThroughProviderListDebitsBalance() {
        SecondActivity home = dashboard("reseller", "reseller123", "2222");
        ac_N_Req_BLP_1 providers = tapAndOpen(home, R.id.recyclerview_service, "Bill Pay", ac_N_Req_BLP_1.class);
        ac_N_Req_BLP_0 form = tapAndOpen(providers, R.id.recyclerViewId, "DESCO", ac_N_Req_BLP_0.class);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        AutoCompleteTextView area = form.findViewById(R.id.bPFCOPEABR_2);
        area.setText("Mir");
        boolean offered = false;
        for (int i = 0; i < area.getAdapter().getCount(); i++) offered |= "Mirpur".equals(area.getAdapter().getItem(i));
        assertTrue(offered);

        fillBill(form, "Rahim Uddin", "Mirpur", "500");
        String confirmed = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (String value : new String[]{"DESCO", "1029384756", "Rahim Uddin", "Mirpur", "500", "June"})
            assertTrue(confirmed, confirmed.contains("\n" + value + "\n"));
        confirmWithPin("2222");
        waitForToast("Bill of 500.00 paid to DESCO, reference BP1.");
        assertTrue(balanceAfter(nextStarted(form)).endsWith(" 19500.00"));
    }

    @Test
    public void singleProviderBillGoesStraightToFormAndPaysWithMinimumCharge() {
        SecondActivity home = dashboard("reseller", "reseller123", "2222");
        ac_N_Req_BLP_0 form = tapAndOpen(home, R.id.recyclerview_service, "Water Bill", ac_N_Req_BLP_0.class);
        waitUntil(() -> ((TextView) form.findViewById(R.id.istate_pk)).getText().toString().equals("Provider Name: Dhaka WASA"));
        fillBill(form, null, null, "100");
        confirmWithPin(null);
        waitForToast("Bill of 100.00 paid to Dhaka WASA, reference BP1.");
        // 0.5 % charge of 100 is raised to the 2.00 minimum.
        assertTrue(balanceAfter(nextStarted(form)).endsWith(" 19898.00"));
    }

    @Test
    public void ticketRequestedFromDashboardThroughProviderList() {
        SecondActivity home = dashboard("reseller", "reseller123", "2222");
        ac_N_Req_TKT_1 providers = tapAndOpen(home, R.id.recyclerview_service, "Air Ticket", ac_N_Req_TKT_1.class);
        ac_N_Req_TKT_0 form = tapAndOpen(providers, R.id.recyclerViewId, "US-Bangla", ac_N_Req_TKT_0.class);
        View root = form.getWindow().getDecorView();
        LocalDate day = LocalDate.now().plusDays(7);
        String journey = day.toString();
        type(root, R.id.tkt_number, "01710000009");
        type(root, R.id.tkt_from, "DAC");
        type(root, R.id.tkt_to, "CXB");
        // The journey date is picked: focus opens the date picker.
        form.findViewById(R.id.tkt_journey_date).requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ((TextView) form.findViewById(R.id.tkt_journey_date)).getText().toString().equals(journey));
        type(root, R.id.tkt_note, "Window seat");
        form.findViewById(R.id.btn_ticket_req).performClick();
        String confirmed = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (String value : new String[]{"US-Bangla", "01710000009", "DAC → CXB", journey + " / N/A", "Window seat"})
            assertTrue(confirmed, confirmed.contains(value + "\n"));
        confirmWithPin("2222");
        waitForToast("Ticket request received.");
        // A ticket request is priced later by staff: nothing is debited.
        assertTrue(balanceAfter(nextStarted(form)).endsWith(" 20000.00"));
    }

    @Test
    public void severalCardsReturnToDashboardAndEachIsDebited() {
        String key = loginKey("reseller", "reseller123", "2222");
        ac_N_Req_Card_3 values = cardValues(key, "101", "GP Scratch Card");
        buyCard(values, "50", 2, "2222");
        waitForToast("Buy card successfully");
        // Three cards of 50 at 1.5 % commission: 3 x 49.25.
        assertTrue(balanceAfter(nextStarted(values)).endsWith(" 19852.25"));
    }

    /** With no card type stored, Yes asks for one. */
    @Test
    public void cardWithoutAStoredTypeAsksForOne() {
        String key = loginKey("reseller", "reseller123", "2222");
        new DatabaseHelper(app).clearServiceModes();
        buyCard(cardValues(key, "101", "GP Scratch Card"), "50", 0, "2222");
        waitForToast("Please Select Type.");
    }

    /** With the backend out of reach (no branches, no provider), the area field and Pay keep the form running. */
    @Test
    public void billFormWithTheBackendOutOfReachKeepsRunning() {
        String key = loginKey("reseller", "reseller123", "2222");
        prefs().edit().putString("KEY_url", "http://127.0.0.1:1/app_v4_23_common").commit();
        ac_N_Req_BLP_0 form = descoForm(key);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        AutoCompleteTextView area = form.findViewById(R.id.bPFCOPEABR_2);
        area.setText("Mir");
        assertNotNull(area.getAdapter());
        ac_N_Req_BLP_0 water = open(ac_N_Req_BLP_0.class, screen(ac_N_Req_BLP_0.class, key).putExtra("KEY_serviceId", 128)
                .putExtra("KEY_serviceName", "Water Bill").putExtra("KEY_providerId", "no").putExtra("KEY_providerName", "no"));
        fillBill(water, null, null, "100");
        waitForToast("No Provider.");
    }

    @Test
    public void refusalsShowTheMessageAndStayAndAnExpiredSessionReturnsToLauncher() {
        String key = loginKey("reseller", "reseller123", "2222");
        ac_N_Req_Card_3 values = cardValues(key, "101", "GP Scratch Card");
        buyCard(values, "50", 0, "9999");
        waitForToast("Wrong PIN.");
        assertNull(shadowOf(values).getNextStartedActivity());

        ac_N_Req_BLP_0 form = descoForm(key);
        fillBill(form, "Rahim Uddin", "Mirpur", "5");
        assertTrue(texts(form.findViewById(R.id.ipl_a)).contains("Minimum Amount 10\n"));
        type(form.getWindow().getDecorView(), R.id.bPFCOPEABR, "50001");
        form.findViewById(R.id.btn_bill_pay).performClick();
        assertTrue(texts(form.findViewById(R.id.ipl_a)).contains("Maximum Amount 50000\n"));
        type(form.getWindow().getDecorView(), R.id.bPFCOPEABR, "25000");
        form.findViewById(R.id.btn_bill_pay).performClick();
        confirmWithPin("2222");
        waitForToast("Insufficient balance.");
        assertNull(shadowOf(form).getNextStartedActivity());

        ac_N_Req_BLP_0 stale = descoForm("expired-key");
        fillBill(stale, "Rahim Uddin", "Mirpur", "500");
        confirmWithPin("2222");
        waitForToast(" Time Out. ");
        assertEquals(FakeActivity.class.getName(), nextStarted(stale).getComponent().getClassName());
    }
}
