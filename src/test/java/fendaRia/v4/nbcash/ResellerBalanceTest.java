package fendaRia.v4.nbcash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionMenu;

import app.adapter.AesCipher;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ResellerBalanceTest extends AppTest {

    /** Clicks the dashboard grid entry with this name and returns the intent it starts. */
    private static Intent dashboard(SecondActivity home, String entry) {
        GridView grid = home.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (texts(grid.getAdapter().getView(i, null, grid)).contains(entry)) {
                grid.performItemClick(null, i, i);
                return nextStarted(home);
            }
        throw new AssertionError("no entry " + entry);
    }

    /** The first child of the group whose texts hold this text. */
    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError("no row " + text + " in\n" + texts(list));
    }

    /** Registers a new retailer under the stand-in's default parent ('reseller') through its /register endpoint. */
    private void register(String mobile) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/app_v4_23_common/register").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(("KEY_MOBILE=" + mobile + "&KEY_FULLNAME=Shop+" + mobile + "&KEY_EMAIL=" + mobile + "%40example.com").getBytes());
        assertTrue(new String(http.getInputStream().readAllBytes()).contains("\"success\":1"));
    }

    /** Sends one request as the app's screens send it (KEY_DATA encrypted with the app's AesCipher) and returns the decrypted reply. */
    private String send(String path, String key, Map<String, String> data) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(prefs().getString("KEY_url", null) + path).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(("KEY_USERKEY=" + key + "&KEY_DEVICE=" + URLEncoder.encode(prefs().getString("KEY_deviceId", ""), "UTF-8")
                + "&KEY_DATA=" + AesCipher.toHex(new AesCipher().encrypt(data.toString()))).getBytes());
        return new String(new AesCipher().decrypt(new String(http.getInputStream().readAllBytes())));
    }

    /** A tap (down, up) on the middle of the list's child, as a finger gives it. */
    private static void tap(RecyclerView list, View child) {
        long t = SystemClock.uptimeMillis();
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f - list.getScrollY();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The dashboard's balance line once the dashboard has loaded it. */
    private static String balance(SecondActivity home) {
        TextView view = home.findViewById(R.id.network_balance);
        waitUntil(() -> view.getText().toString().contains("."));
        return view.getText().toString();
    }

    /** The shown view under root whose text is exactly this text. */
    private static View labelled(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = labelled(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** waitForToast, naming the toast last shown when it times out. */
    private static void toast(String text) {
        try {
            waitForToast(text);
        } catch (AssertionError e) {
            throw new AssertionError("expected toast " + text + ", last was " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void typeIn(Dialog dialog, int id, String text) {
        type(dialog.getWindow().getDecorView(), id, text);
    }

    /** The reseller list as opened for this session, once its rows are shown. */
    private ac_RSR_list resellers(Intent intent, int rows) {
        ac_RSR_list list = open(ac_RSR_list.class, intent);
        RecyclerView view = list.findViewById(R.id.rsr_list);
        waitUntil(() -> view.getChildCount() == rows);
        return list;
    }

    /** Taps the reseller's row and picks this entry of its menu. */
    private static void rowMenu(ac_RSR_list list, String reseller, int item) {
        row(list.findViewById(R.id.rsr_list), reseller).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    @Test
    public void resellerPaymentMovesBothBalancesAndShowsInHistory() {
        SecondActivity home = open(SecondActivity.class, login("reseller", "reseller123", "2222"));
        ac_RSR_list list = resellers(dashboard(home, "Resellers"), 3);
        rowMenu(list, "subres", 0);
        Dialog pay = ShadowDialog.getLatestDialog();
        typeIn(pay, R.id.amountEditText, "500");
        typeIn(pay, R.id.descriptionEditText, "cash");
        pay.findViewById(R.id.paymentButton).performClick();
        pay.findViewById(R.id.submitButton).performClick();
        Dialog pin = ShadowDialog.getLatestDialog();
        typeIn(pin, R.id.pinEditText, "2222");
        pin.findViewById(R.id.okBtn).performClick();
        toast("Payment of 500.00 done. Your balance 19500.00.");
        list = resellers(nextStarted(list), 3);
        assertTrue(texts(row(list.findViewById(R.id.rsr_list), "subres")).contains("5500.00"));

        rowMenu(list, "subres", 1);
        ac_H_RSR_Pay history = open(ac_H_RSR_Pay.class, nextStarted(list));
        RecyclerView rows = history.findViewById(R.id.historyList2);
        waitUntil(() -> rows.getChildCount() > 0 && texts(rows).contains("Payment"));
        assertTrue(texts(rows), texts(rows).contains("500.00\nPayment") && texts(rows).contains("cash"));
        ((FloatingActionMenu) history.findViewById(R.id.actionMenu_Reports2)).getMenuIconView().performClick();
        history.findViewById(R.id.actionMenuType2_reporting).performClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        ac_H_RSR_Pay returns = open(ac_H_RSR_Pay.class, nextStarted(history));
        assertEquals("2", returns.getIntent().getStringExtra("KEY_payment_type"));
        waitUntil(() -> ShadowDialog.getLatestDialog() != shown && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((RecyclerView) returns.findViewById(R.id.historyList2)).getChildCount());
        assertTrue(balance(open(SecondActivity.class, home.getIntent())).endsWith(" 19500.00"));
    }

    @Test
    public void resellerEditSavesServicesAndDetailsShowThem() {
        String key = loginKey("reseller", "reseller123", "2222");
        ac_RSR_list list = resellers(screen(ac_RSR_list.class, key), 3);
        rowMenu(list, "retailer", 2);
        ac_RSR_Edit edit = open(ac_RSR_Edit.class, nextStarted(list));
        ViewGroup boxes = edit.findViewById(R.id.linearService);
        waitUntil(() -> boxes.getChildCount() > 0);
        CheckBox water = edit.findViewById(128);
        assertTrue(water.isChecked());
        water.setChecked(false);
        type(edit.getWindow().getDecorView(), R.id.edt_fullName, "Rina Shop Two");
        labelled(edit.findViewById(R.id.svEdit_Add), "Update").performClick();
        toast("Reseller retailer updated.");
        list = resellers(nextStarted(edit), 3);

        rowMenu(list, "retailer", 4);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.fullnameTextView) != null);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Rina Shop Two"));
        rowMenu(list, "retailer", 2);
        ac_RSR_Edit again = open(ac_RSR_Edit.class, nextStarted(list));
        waitUntil(() -> ((ViewGroup) again.findViewById(R.id.linearService)).getChildCount() > 0);
        assertFalse(((CheckBox) again.findViewById(128)).isChecked());
        assertTrue(((CheckBox) again.findViewById(64)).isChecked());
    }

    @Test
    public void resellerEditSaveAfterFailedDetailsAsksForServices() {
        String key = loginKey("reseller", "reseller123", "2222");
        server.stop();
        ac_RSR_Edit edit = open(ac_RSR_Edit.class, screen(ac_RSR_Edit.class, key).putExtra("KEY_rsId", "3").putExtra("KEY_rsName", "subres"));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        labelled(edit.findViewById(R.id.svEdit_Add), "Update").performClick();
        toast("Please Select Permission. ");
    }

    @Test
    public void resellerRateEditKeepsCommissionUnderOwn() {
        String key = loginKey("reseller", "reseller123", "2222");
        ac_RSR_list list = resellers(screen(ac_RSR_list.class, key), 3);
        rowMenu(list, "subres", 3);
        ac_RSR_RateEdit rates = open(ac_RSR_RateEdit.class, nextStarted(list));
        TableLayout table = rates.findViewById(R.id.rate_table);
        waitUntil(() -> table.getChildCount() > 1);
        row(table, "Robi").performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        typeIn(edit, R.id.rate_commission_input, "3");
        edit.findViewById(R.id.btn_rate_save).performClick();
        toast("The commission cannot be above your own (2.5).");
        typeIn(edit, R.id.rate_commission_input, "2.5");
        edit.findViewById(R.id.btn_rate_save).performClick();
        toast("Rate updated.");
        waitUntil(() -> table.getChildCount() > 1 && texts(row(table, "Robi")).contains("2.50"));
    }

    @Test
    public void findDistributorListsParentFirstFromDashboardAndAddBalance() {
        SecondActivity home = open(SecondActivity.class, login("subres", "subres123", "3333"));
        FindDistributorsActivity_Afer_Login found = open(FindDistributorsActivity_Afer_Login.class, dashboard(home, "Find Distributor"));
        RecyclerView rows = found.findViewById(R.id.distributor_list);
        waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("Rahim Reseller\n01710000002\nreseller@example.com\n", texts(rows.getChildAt(0)));
        assertTrue(texts(rows.getChildAt(1)).startsWith("Dhaka Dealer"));

        shadowOf(home).clickMenuItem(R.id.new_balance);
        AddBalanceActivity add = open(AddBalanceActivity.class, nextStarted(home));
        labelled(add.findViewById(R.id.tab_page), "Find Distributor").performClick();
        Intent next = nextStarted(add);
        assertEquals(FindDistributorsActivity_Afer_Login.class.getName(), next.getComponent().getClassName());
        assertEquals(add.getIntent().getStringExtra("KEY_userKey"), next.getStringExtra("KEY_userKey"));
    }

    @Test
    public void balanceCardMovesBalanceToTheCardAndAddBalanceBack() {
        SecondActivity home = open(SecondActivity.class, login("reseller", "reseller123", "2222"));
        BalanceCardActivity card = open(BalanceCardActivity.class, dashboard(home, "Balance Card"));
        type(card.findViewById(R.id.tab1), R.id.number_et, "01810000003");
        type(card.findViewById(R.id.tab1), R.id.amount_et, "300");
        card.findViewById(R.id.btn_pay).performClick();
        Dialog pin = ShadowDialog.getLatestDialog();
        typeIn(pin, R.id.pin_et, "2222");
        pin.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Balance card of 300.00 for 01810000003"));
        String cardPin = ShadowToast.getTextOfLatestToast().replaceAll(".*PIN (\\d+)\\.$", "$1");
        assertTrue(balance(open(SecondActivity.class, nextStarted(card))).endsWith(" 19700.00"));

        SecondActivity sub = open(SecondActivity.class, login("subres", "subres123", "3333"));
        shadowOf(sub).clickMenuItem(R.id.new_balance);
        AddBalanceActivity add = open(AddBalanceActivity.class, nextStarted(sub));
        type(add.findViewById(R.id.tab_page), R.id.etCardPin, cardPin);
        add.findViewById(R.id.btnAddBalance).performClick();
        toast("Balance of 300.00 added. Your balance 5300.00.");
        assertTrue(balance(open(SecondActivity.class, nextStarted(add))).endsWith(" 5300.00"));
    }

    @Test
    public void bankPaymentRequestShowsInBankReport() {
        SecondActivity home = open(SecondActivity.class, login("reseller", "reseller123", "2222"));
        shadowOf(home).clickMenuItem(R.id.mnu_info);
        AccountInfoActivity accounts = open(AccountInfoActivity.class, nextStarted(home));
        RecyclerView rows = accounts.findViewById(R.id.cardView);
        waitUntil(() -> rows.getChildCount() == 2);
        tap(rows, row(rows, "BRAC Bank"));
        ac_PayReq request = open(ac_PayReq.class, nextStarted(accounts));
        assertTrue(texts(request.findViewById(R.id.Tab2)).contains("1501200098765"));
        type(request.findViewById(R.id.Tab2), R.id.p_amount, "750");
        type(request.findViewById(R.id.Tab2), R.id.p_details, "Deposit slip 42");
        request.findViewById(R.id.btn_submit).performClick();
        toast("Payment request of 750.00 received; the balance is added once it is approved.");
        assertEquals(SecondActivity.class.getName(), nextStarted(request).getComponent().getClassName());

        shadowOf(home).clickMenuItem(R.id.mnu_bank_report);
        ac_R_BPay report = open(ac_R_BPay.class, nextStarted(home));
        RecyclerView list = report.findViewById(R.id.bank_report_list);
        waitUntil(() -> list.getChildCount() == 1);
        assertTrue(texts(list), texts(list).startsWith("BRAC\n") && texts(list).contains("750.00\nPending"));
        tap(list, list.getChildAt(0));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Deposit slip 42"));
    }

    @Test
    public void complaintIsOpenedListedAndAnsweredInChat() {
        SecondActivity home = open(SecondActivity.class, login("reseller", "reseller123", "2222"));
        shadowOf(home).clickMenuItem(R.id.complain);
        ComplainActivity complaints = open(ComplainActivity.class, nextStarted(home));
        RecyclerView rows = complaints.findViewById(R.id.recycler_view);
        waitUntil(() -> rows.getChildCount() == 1);
        assertTrue(texts(rows).contains("Recharge not received") && texts(rows).contains("Answered"));
        complaints.findViewById(R.id.FAB).performClick();
        ComplainNewActivity form = open(ComplainNewActivity.class, nextStarted(complaints));
        type(form.findViewById(R.id.complain_tab1), R.id.input_subject, "Card not delivered");
        type(form.findViewById(R.id.complain_tab1), R.id.input_complain, "Gift card for 500, no PIN received");
        form.findViewById(R.id.btn_complain_submit).performClick();
        toast("Complaint 2 opened.");
        ComplainActivity listed = open(ComplainActivity.class, nextStarted(form));
        RecyclerView rows2 = listed.findViewById(R.id.recycler_view);
        waitUntil(() -> rows2.getChildCount() == 2);
        assertTrue(texts(rows2.getChildAt(0)).contains("Card not delivered"));

        row(rows2, "Recharge not received").performClick();
        ChatActivity chat = open(ChatActivity.class, nextStarted(listed));
        ListView messages = chat.findViewById(R.id.listMessages);
        waitUntil(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 2);
        type(chat.findViewById(R.id.chatTab), R.id.textMessage, "Customer still has nothing");
        chat.findViewById(R.id.sendButton).performClick();
        ChatActivity again = open(ChatActivity.class, nextStarted(chat));
        ListView thread = again.findViewById(R.id.listMessages);
        waitUntil(() -> thread.getAdapter() != null && thread.getAdapter().getCount() == 3);
        assertEquals("Customer still has nothing", ((app.adapter.ChatMessage) thread.getAdapter().getItem(2)).getMessage());
    }

    @Test
    public void refusedChatReplyShowsTheSendButtonAgain() {
        ChatActivity chat = open(ChatActivity.class, screen(ChatActivity.class, loginKey("reseller", "reseller123", "2222")).putExtra("KEY_complainId", "1"));
        type(chat.findViewById(R.id.chatTab), R.id.textMessage, "  ");
        chat.findViewById(R.id.sendButton).performClick();
        toast("Write a message.");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.sendButton).getVisibility());
    }

    @Test
    public void resellerListPagesTwentyAtATime() throws Exception {
        for (int i = 10; i < 31; i++) register("016000000" + i);
        ac_RSR_list list = resellers(screen(ac_RSR_list.class, loginKey("reseller", "reseller123", "2222")), 20);
        RecyclerView rows = list.findViewById(R.id.rsr_list);
        assertTrue(texts(rows.getChildAt(19)).contains("01600000029"));
        rows.scrollBy(0, 100000);
        waitUntil(() -> rows.getChildCount() == 24 && texts(rows).contains("subres"));
        assertEquals(1, texts(rows).split("01600000029@example.com", -1).length - 1);
        assertTrue(texts(rows.getChildAt(20)).contains("01600000030"));
    }

    @Test
    public void refusedExpiredAndBlockedRepliesAreHandled() {
        String key = loginKey("reseller", "reseller123", "2222");
        ac_RSR_list list = resellers(screen(ac_RSR_list.class, key), 3);
        rowMenu(list, "subres", 0);
        Dialog pay = ShadowDialog.getLatestDialog();
        typeIn(pay, R.id.amountEditText, "6000");
        pay.findViewById(R.id.returButton).performClick();
        pay.findViewById(R.id.submitButton).performClick();
        Dialog pin = ShadowDialog.getLatestDialog();
        typeIn(pin, R.id.pinEditText, "2222");
        pin.findViewById(R.id.okBtn).performClick();
        toast("The reseller's balance is too low.");
        assertEquals(null, shadowOf(list).peekNextStartedActivity());

        ac_RSR_list expired = open(ac_RSR_list.class, screen(ac_RSR_list.class, "0123456789abcdef"));
        toast(" Time Out. ");
        assertEquals(FakeActivity.class.getName(), nextStarted(expired).getComponent().getClassName());

        prefs().edit().putString("KEY_deviceId", "blocked-device").commit();
        ComplainActivity blocked = open(ComplainActivity.class, screen(ComplainActivity.class, key));
        toast(" Ops! Your IP was blocked! ");
        assertEquals(FakeActivity.class.getName(), nextStarted(blocked).getComponent().getClassName());
    }

    @Test
    public void paymentHistoryPagesTwentyAtATimeAfterTheDelay() throws Exception {
        String key = loginKey("reseller", "reseller123", "2222");
        for (int i = 1; i <= 21; i++) {
            Map<String, String> pay = new HashMap<>();
            pay.put("KEY_USERNAME", "reseller");
            pay.put("RSID", "3");
            pay.put("RSUSERNAME", "subres");
            pay.put("AMOUNT", String.valueOf(i));
            pay.put("TYPE", "1");
            pay.put("DESC", "part " + i);
            pay.put("KEY_USERPIN", "2222");
            assertTrue(send("/addPayment", key, pay).contains("\"success\":1"));
        }
        ac_RSR_list list = resellers(screen(ac_RSR_list.class, key), 3);
        rowMenu(list, "subres", 1);
        ac_H_RSR_Pay history = open(ac_H_RSR_Pay.class, nextStarted(list));
        RecyclerView rows = history.findViewById(R.id.historyList2);
        waitUntil(() -> rows.getChildCount() == 20);
        assertTrue(texts(rows.getChildAt(0)).contains("21.00") && texts(rows.getChildAt(19)).contains("2.00"));
        rows.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitUntil(() -> rows.getChildCount() == 21 && texts(rows.getChildAt(20)).contains("part 1\n"));
    }
}
