package fendaRia.v4.nbcash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.AesCipher;
import app.adapter.DatabaseHelper;
import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

/** Histories and reports: each screen shows what the stand-in recorded. */
public class HistoriesReportsTest extends AppTest {

    private String key;
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    // ------------------------------------------------------------------ histories

    @Test
    public void rechargeHistoryPagesRefreshesAndShowsRowDetails() throws Exception {
        Intent dashboard = login("reseller", "reseller123", "2222");
        key = dashboard.getStringExtra("KEY_userKey");
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        for (int i = 0; i < 22; i++) recharge("2", "017100010" + (10 + i), "50", "");
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati")); // the screen's today is a later day than the records'
        Activity second = open(SecondActivity.class, dashboard);
        AdapterView<?> menu = second.findViewById(R.id.gridView);
        for (int i = 0; i < menu.getCount(); i++)
            if (((core.MenuEntry) menu.getItemAtPosition(i)).getName().equals("History")) menu.performItemClick(null, i, i);
        HistoryFlexiActivity history = open(HistoryFlexiActivity.class, nextStarted(second));
        RecyclerView list = history.findViewById(R.id.recycler_view);
        waitUntil(() -> list.getChildCount() == 20);
        String first = texts(list.getChildAt(0));
        assertTrue(first, first.contains("01710001031") && first.contains("Flexiload") && first.contains("50.00")
                && first.contains("Complete") && first.contains("Cost: 48.75  Balance: 18927.50") && first.contains("By: reseller"));
        history.findViewById(R.id.fab_date).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        scrollToEnd(list);
        waitUntil(() -> list.getChildCount() == 22 && texts(list.getChildAt(21)).contains("01710001010"));
        scrollToEnd(list); // past the end: the loading row goes again and the rows stay
        rows(history, R.id.recycler_view, 22);
        pull(list);
        waitUntil(() -> list.getChildCount() == 20 && texts(list.getChildAt(0)).contains("01710001031"));
    }

    @Test
    public void rechargeHistoryFiltersByNumberServiceAndDate() throws Exception {
        key = loginKey("reseller", "reseller123", "2222");
        recharge("2", "01710002001", "50", "");
        recharge("2", "01810002002", "60", "");
        recharge("16", "01910002003", "100", "2222");
        Activity all = open(HistoryFlexiActivity.class, screen(HistoryFlexiActivity.class, key).putExtra("KEY_number", "")
                .putExtra("KEY_from", "").putExtra("KEY_to", "").putExtra("KEY_service", ""));
        rows(all, R.id.recycler_view, 3);

        all.findViewById(R.id.fab_number).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.number_field)).setText("2002");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("01810002002", rows(follow(nextStarted(all)), R.id.recycler_view, 1));

        all.findViewById(R.id.fab_service).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner services = dialog.findViewById(R.id.service_spinner);
        for (int i = 0; i < services.getCount(); i++) if (services.getItemAtPosition(i).equals("Nagad")) services.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("01910002003", rows(follow(nextStarted(all)), R.id.recycler_view, 1));

        all.findViewById(R.id.fab_date).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rows(follow(nextStarted(all)), R.id.recycler_view, 3);
        all.findViewById(R.id.fab_date).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String yesterday = LocalDate.now().minusDays(1).toString();
        ((EditText) dialog.findViewById(R.id.from_date)).setText(yesterday);
        ((EditText) dialog.findViewById(R.id.to_date)).setText(yesterday);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity empty = follow(nextStarted(all));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        rows(empty, R.id.recycler_view, 0);

        new DatabaseHelper(app).clearServices(); // no services stored: the service filter asks for one
        Activity bare = open(HistoryFlexiActivity.class, screen(HistoryFlexiActivity.class, key).putExtra("KEY_number", "")
                .putExtra("KEY_from", "").putExtra("KEY_to", "").putExtra("KEY_service", ""));
        rows(bare, R.id.recycler_view, 3);
        bare.findViewById(R.id.fab_service).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Please Select Service.");
    }

    @Test
    public void smsHistoryPages() throws Exception {
        Intent dashboard = login("reseller", "reseller123", "2222");
        key = dashboard.getStringExtra("KEY_userKey");
        for (int i = 0; i < 21; i++)
            call("/sendmessege", "KEY_SERVICE", "1", "KEY_NUMBER", "017200030" + (10 + i), "KEY_SMS", "Hello " + i, "KEY_SENDER", "Shop");
        String[] ends = pages(dashboard, "SMS", R.id.recyclerview, 21);
        assertTrue(ends[0], ends[0].contains("01720003030") && ends[0].contains("Hello 20") && ends[0].contains("0.50"));
        assertTrue(ends[1], ends[1].contains("01720003010") && ends[1].contains("Hello 0"));
    }

    @Test
    public void cardHistoryPages() throws Exception {
        Intent dashboard = login("reseller", "reseller123", "2222");
        key = dashboard.getStringExtra("KEY_userKey");
        for (int i = 0; i < 21; i++)
            call("/buyCard", "KEY_SERVICE", "32", "KEY_OPERATOR", "101", "KEY_AMOUNT", "1001", "KEY_QTY", "1", "KEY_TYPE", "1", "KEY_PIN", "2222");
        String[] ends = pages(dashboard, "Prepaid", R.id.recycler_view, 21);
        assertTrue(ends[0], ends[0].contains("GP Scratch Card") && ends[0].contains("50.00") && ends[0].contains("Cost: 49.25"));
        assertTrue(ends[1], ends[1].contains("GP50-0001") && ends[1].contains("41520093386120"));
    }

    @Test
    public void billHistoryPages() throws Exception {
        Intent dashboard = login("reseller", "reseller123", "2222");
        key = dashboard.getStringExtra("KEY_userKey");
        for (int i = 0; i < 21; i++)
            call("/billPayReq", "KEY_SERVICE", "128", "KEY_PROVIDER", "3", "KEY_RECEIVER", "ACC" + (100 + i), "KEY_AMOUNT", "100",
                    "KEY_AC_TITLE", "N/A", "KEY_AC_AREA", "N/A", "KEY_NOTE", "", "KEY_PIN", "", "KEY_NID", "", "KEY_SENDER", "");
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        String[] ends;
        try {
            ends = pages(dashboard, "BillPay", R.id.rvResults, 21);
        } finally {
            System.setOut(console);
        }
        assertTrue(ends[0], ends[0].contains("ACC120") && ends[0].contains("Dhaka WASA") && ends[0].contains("Cost: 102.00"));
        assertTrue(ends[1], ends[1].contains("ACC100"));
        assertFalse(printed.toString(), printed.toString().contains("ACC1")); // no history reaches the device log
    }

    @Test
    public void ticketHistoryPages() throws Exception {
        Intent dashboard = login("reseller", "reseller123", "2222");
        key = dashboard.getStringExtra("KEY_userKey");
        String day = LocalDate.now().plusDays(3).toString();
        for (int i = 0; i < 21; i++)
            call("/ticketReq", "KEY_SERVICE", "256", "KEY_PROVIDER", "4", "KEY_NUMBER", "01710004000", "KEY_FLY_FROM", "Dhaka",
                    "KEY_FLY_TO", "City" + i, "KEY_FROM_DATE", day, "KEY_OUT_DATE", "N/A", "KEY_NOTE", "", "KEY_PIN", "2222",
                    "KEY_NID", "", "KEY_SENDER", "");
        String[] ends = pages(dashboard, "Ticket", R.id.recyclerView, 21);
        assertTrue(ends[0], ends[0].contains("Biman Bangladesh") && ends[0].contains("City20") && ends[0].contains(day)
                && ends[0].contains("Pending"));
        assertTrue(ends[1], ends[1].contains("City0"));
    }

    @Test
    public void paymentHistoryPagesAndFiltersByPaymentType() throws Exception {
        Intent dashboard = login("reseller", "reseller123", "2222");
        key = dashboard.getStringExtra("KEY_userKey");
        for (int i = 0; i < 21; i++) pay("1", String.valueOf(10 + i));
        pay("2", "100");
        call("/balance_add", "KEY_CARDPIN", "700100200302");
        String[] ends = pages(dashboard, "Payment", R.id.usersList, 21);
        assertTrue(ends[0], ends[0].contains("subres") && ends[0].contains("30.00") && ends[0].contains("Actual: -30.00")
                && ends[0].contains("Payment"));
        assertTrue(ends[1], ends[1].contains("Actual: -10.00"));
        Activity payments = open(HistoryPaymentActivity.class, screen(HistoryPaymentActivity.class, key).putExtra("KEY_payment_type", "1"));
        rows(payments, R.id.usersList, 20);
        payments.findViewById(R.id.fabMenuItem2).performClick();
        Activity returns = follow(nextStarted(payments));
        assertEquals("subres", rows(returns, R.id.usersList, 1));
        assertTrue(texts(returns.findViewById(R.id.usersList)).contains("Actual: 100.00"));
        payments.findViewById(R.id.fabMenuItem1).performClick();
        Activity cards = follow(nextStarted(payments));
        assertEquals("BC0000002", rows(cards, R.id.usersList, 1));
        assertTrue(texts(cards.findViewById(R.id.usersList)).contains("Actual: 100.00"));
        payments.findViewById(R.id.fabMenuItem3).performClick();
        assertEquals("subres", rows(follow(nextStarted(payments)), R.id.usersList, 20));
        payments.findViewById(R.id.fabMenuItem0).performClick();
        Activity all = follow(nextStarted(payments));
        assertEquals("BC0000002", rows(all, R.id.usersList, 20));

        Intent subDashboard = login("subres", "subres123", "3333");
        Activity received = follow(tile(open(SecondActivity.class, subDashboard), R.id.history_grid_view, "Receive"));
        assertEquals("reseller", rows(received, R.id.usersList, 20));
        assertTrue(texts(received.findViewById(R.id.usersList)).contains("Actual: 30.00"));
    }

    @Test
    public void balanceCardHistoryPages() throws Exception {
        Intent dashboard = login("reseller", "reseller123", "2222");
        key = dashboard.getStringExtra("KEY_userKey");
        for (int i = 0; i < 21; i++)
            call("/balanceCard_add", "KEY_NUMBER", "017100050" + (10 + i), "KEY_AMOUNT", "25", "KEY_USERPIN", "2222");
        String[] ends = pages(dashboard, "Balance Card", R.id.recyclerView, 21);
        assertTrue(ends[0], ends[0].contains("01710005030") && ends[0].contains("25.00") && ends[0].contains("Unused")
                && ends[0].contains("By: reseller"));
        assertTrue(ends[1], ends[1].contains("01710005010"));
    }

    @Test
    public void aLoadMoreThatFailsDropsItsLoadingRowAndTheNextScrollLoadsThePage() throws Exception {
        key = loginKey("reseller", "reseller123", "2222");
        for (int i = 0; i < 21; i++) {
            recharge("2", "017100120" + (10 + i), "50", "");
            call("/sendmessege", "KEY_SERVICE", "1", "KEY_NUMBER", "017200120" + (10 + i), "KEY_SMS", "Hi", "KEY_SENDER", "Shop");
            call("/buyCard", "KEY_SERVICE", "32", "KEY_OPERATOR", "101", "KEY_AMOUNT", "1001", "KEY_QTY", "1", "KEY_TYPE", "1", "KEY_PIN", "2222");
            call("/billPayReq", "KEY_SERVICE", "128", "KEY_PROVIDER", "3", "KEY_RECEIVER", "ACC" + (100 + i), "KEY_AMOUNT", "100",
                    "KEY_AC_TITLE", "N/A", "KEY_AC_AREA", "N/A", "KEY_NOTE", "", "KEY_PIN", "", "KEY_NID", "", "KEY_SENDER", "");
            pay("1", "10");
        }
        Intent[] screens = {
                screen(HistoryFlexiActivity.class, key).putExtra("KEY_number", "").putExtra("KEY_from", "").putExtra("KEY_to", "")
                        .putExtra("KEY_service", ""),
                screen(HistorySMSActivity.class, key), screen(HistoryCardActivity.class, key), screen(HistoryBillActivity.class, key),
                screen(HistoryPaymentActivity.class, key).putExtra("KEY_payment_type", "1"),
                screen(ac_H_RSR_Pay.class, key).putExtra("KEY_rsId", "3").putExtra("KEY_rsName", "subres").putExtra("KEY_payment_type", "1")};
        int[] lists = {R.id.recycler_view, R.id.recyclerview, R.id.recycler_view, R.id.rvResults, R.id.usersList, R.id.historyList2};
        ProxySelector direct = ProxySelector.getDefault();
        for (int i = 0; i < screens.length; i++) {
            Activity history = follow(screens[i]);
            RecyclerView list = history.findViewById(lists[i]);
            waitUntil(() -> list.getChildCount() == 20);
            ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1))); // the network fails
            try {
                scrollToEnd(list);
                rows(history, lists[i], 20);
            } finally {
                ProxySelector.setDefault(direct);
            }
            list.scrollBy(0, -100); // the user scrolls up a little and back to the end
            scrollToEnd(list);
            rows(history, lists[i], 21);
        }
    }

    @Test
    public void paymentHistoriesStopTheirRequestQueues() throws Exception {
        key = loginKey("reseller", "reseller123", "2222");
        pay("1", "10");
        long threads = volleyThreads();
        rows(open(HistoryPaymentActivity.class, screen(HistoryPaymentActivity.class, key).putExtra("KEY_payment_type", "1")),
                R.id.usersList, 1);
        rows(open(ac_H_RSR_Pay.class, screen(ac_H_RSR_Pay.class, key).putExtra("KEY_rsId", "3").putExtra("KEY_rsName", "subres")
                .putExtra("KEY_payment_type", "1")), R.id.historyList2, 1);
        waitUntil(() -> volleyThreads() <= threads);
    }

    // ------------------------------------------------------------------ reports

    @Test
    public void dailyReportSumsTheDaysRecordsAndAnotherDateShowsAnEmptyTable() throws Exception {
        key = loginKey("subres", "subres123", "3333");
        recharge("2", "01710006001", "100", "");
        Intent dashboard = login("reseller", "reseller123", "2222");
        key = dashboard.getStringExtra("KEY_userKey");
        recharge("2", "01710006002", "50", "");
        recharge("2", "01710006003", "60", "");
        recharge("16", "01910006004", "100", "2222");
        Activity daily = follow(tile(open(SecondActivity.class, dashboard), R.id.report_grid_view, "Daily Report"));
        waitUntil(() -> shown(daily, R.id.total_usage).equals("310.0"));
        assertEquals("207.25", shown(daily, R.id.total_cost));
        assertEquals("2.75", shown(daily, R.id.total_commission));
        String table = texts(daily.findViewById(R.id.report_table));
        assertTrue(table, table.contains("Flexiload\nAmount\nTotal\nMy. Usage\n110.00\nRs. Usage\n100.00\nTotal Usage\n210.0\nMy. Cost\n107.25")
                && table.contains("Nagad"));

        type(daily.getWindow().getDecorView(), R.id.toDate, LocalDate.now().minusDays(1).toString());
        button(daily, "Show").performClick();
        Activity yesterday = follow(nextStarted(daily));
        waitUntil(() -> shown(yesterday, R.id.total_usage).equals("0.0"));
        assertEquals(0, ((ViewGroup) yesterday.findViewById(R.id.report_table)).getChildCount());
        assertEquals(LocalDate.now().minusDays(1) + " - Usage", shown(yesterday, R.id.usage_heading));
    }

    @Test
    public void periodReportsFromReportMenuCoverTheirMonths() throws Exception {
        Intent dashboard = login("reseller", "reseller123", "2222");
        key = dashboard.getStringExtra("KEY_userKey");
        recharge("2", "01710007001", "50", "");
        Activity second = open(SecondActivity.class, dashboard);
        Activity month = follow(tile(second, R.id.report_grid_view, "This Month"));
        waitUntil(() -> shown(month, R.id.total_cost).equals("48.75"));
        assertEquals("This Month  - Usage", shown(month, R.id.usage_heading));
        Activity lastMonth = follow(tile(second, R.id.report_grid_view, "Last Month"));
        waitUntil(() -> shown(lastMonth, R.id.total_cost).equals("0.0"));
        assertEquals(0, ((ViewGroup) lastMonth.findViewById(R.id.report_table)).getChildCount());
    }

    @Test
    public void totalReportBalancesTheLedger() throws Exception {
        Intent dashboard = login("reseller", "reseller123", "2222");
        key = dashboard.getStringExtra("KEY_userKey");
        recharge("2", "01710008001", "50", "");
        pay("1", "500");
        pay("2", "100");
        call("/balanceCard_add", "KEY_NUMBER", "01710008002", "KEY_AMOUNT", "200", "KEY_USERPIN", "2222");
        call("/balance_add", "KEY_CARDPIN", "700100200302");
        Activity total = follow(tile(open(SecondActivity.class, dashboard), R.id.report_grid_view, "Total Report"));
        waitUntil(() -> shown(total, R.id.difference1).equals("0.00"));
        assertEquals("Flexiload\n50.0\n48.75\n", texts(((ViewGroup) total.findViewById(R.id.ledgerTable)).getChildAt(1)));
        assertEquals("48.75", shown(total, R.id.tSale11));
        assertEquals("19451.25", shown(total, R.id.SBalance1));
        assertEquals("600.0", shown(total, R.id.oSale1));
        assertEquals("20100.0", shown(total, R.id.tWithdraw1));
        assertEquals("20100.00", shown(total, R.id.dueUpto1));
        assertEquals("20100.0", shown(total, R.id.totalCredit11));
    }

    @Test
    public void resellerReportShowsTheChosenResellersLedger() throws Exception {
        key = loginKey("subres", "subres123", "3333");
        recharge("2", "01710009001", "100", "");
        Intent dashboard = login("reseller", "reseller123", "2222");
        key = dashboard.getStringExtra("KEY_userKey");
        pay("1", "500");
        pay("2", "100");
        Activity second = open(SecondActivity.class, dashboard);
        AdapterView<?> grid = second.findViewById(R.id.report_grid_view);
        for (int i = 0; i < grid.getCount(); i++) if (grid.getItemAtPosition(i).toString().equals("Reseller Report")) grid.performItemClick(null, i, i);
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.spinner1) != null));
        android.app.Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.spinner1) != null).findFirst().get();
        Spinner resellers = dialog.findViewById(R.id.spinner1);
        assertEquals(3, resellers.getCount());
        for (int i = 0; i < resellers.getCount(); i++) if (resellers.getItemAtPosition(i).equals("subres")) resellers.setSelection(i);
        dialog.findViewById(R.id.btn_confirm).performClick();
        Intent started = nextStarted(second);
        assertEquals("subres", started.getStringExtra("KEY_subUserName"));
        Activity report = follow(started);
        waitUntil(() -> shown(report, R.id.differenceAmount).equals("0.00"));
        assertEquals("Reseller: subres(1)", shown(report, R.id.selectedReseller));
        assertEquals("Flexiload\n100\n98\n", texts(((ViewGroup) report.findViewById(R.id.reportTable)).getChildAt(1)));
        assertEquals("98.00", shown(report, R.id.repotTotal));
        assertEquals("5302.0", shown(report, R.id.balance));
        assertEquals("5500.0", shown(report, R.id.loTotal));
        assertEquals("100.0", shown(report, R.id.loBack));
        assertEquals("5400.0", shown(report, R.id.netTotal));
        assertEquals("5400.00", shown(report, R.id.neTotal));
    }

    @Test
    public void monthReportByExplicitIntent() throws Exception {
        key = loginKey("reseller", "reseller123", "2222");
        recharge("2", "01710010001", "50", "");
        recharge("2", "01710010002", "60", "");
        Activity month = open(ac_R_Month.class, screen(ac_R_Month.class, key).putExtra("KEY_REPORT_TYPE", "This Month")
                .putExtra("KEY_REPORT_OPTION", "1"));
        waitUntil(() -> shown(month, R.id.txtTitle).equals("110.00"));
        assertEquals("107.25", shown(month, R.id.usage_items_totalCost));
        assertEquals("2.75", shown(month, R.id.commiTotal0));
        assertEquals("This Month", shown(month, R.id.txtDate));
        button(month, "Refresh").performClick();
        Intent again = nextStarted(month);
        assertEquals("1", again.getStringExtra("KEY_REPORT_OPTION"));
        assertTrue(month.isFinishing());
    }

    @Test
    public void reportRowsOfAServiceMissingLocallyShowNoOtherServicesName() throws Exception {
        key = loginKey("subres", "subres123", "3333");
        recharge("2", "01710012001", "100", "");
        recharge("16", "01910012002", "100", "3333");
        key = loginKey("reseller", "reseller123", "2222");
        recharge("2", "01710012003", "50", "");
        recharge("16", "01910012004", "100", "2222");
        new app.adapter.DatabaseHelper(app).getWritableDatabase().execSQL("DELETE FROM services WHERE id = 16");
        Object[][] reports = {{ac_R_Total.class, R.id.ledgerTable}, {ac_R_3Month.class, R.id.report_content},
                {ac_R_30Day.class, R.id.report_content}, {ac_R_RSR.class, R.id.reportTable}};
        for (Object[] r : reports) {
            @SuppressWarnings("unchecked") Class<Activity> c = (Class<Activity>) r[0];
            ViewGroup table = open(c, screen(c, key).putExtra("KEY_subUserName", "subres")).findViewById((int) r[1]);
            waitUntil(() -> table.getChildCount() == 3);
            assertTrue(c.getSimpleName(), texts(table.getChildAt(1)).startsWith("Flexiload\n"));
            assertTrue(c.getSimpleName(), texts(table.getChildAt(2)).startsWith("100"));
        }
    }

    @Test
    public void periodStatementsByExplicitIntent() throws Exception {
        key = loginKey("reseller", "reseller123", "2222");
        recharge("2", "01710011001", "200", "");
        recharge("2", "01710011002", "40", "");
        for (Class<? extends Activity> c : Arrays.asList(ac_R_3Month.class, ac_R_30Day.class)) {
            Activity report = open(c, screen(c, key));
            waitUntil(() -> shown(report, R.id.grandTotalAmount).equals("20000"));
            assertEquals("Flexiload\n240\n234\n", texts(((ViewGroup) report.findViewById(R.id.report_content)).getChildAt(1)));
            assertEquals("234", shown(report, R.id.totalAmount));
            assertEquals("19766", shown(report, R.id.balanceAmount));
            assertEquals("20000", shown(report, R.id.transferAmount));
            assertEquals("20000", shown(report, R.id.netAmount));
        }
        Activity last = open(ac_R_LastM.class, screen(ac_R_LastM.class, key));
        waitUntil(() -> shown(last, R.id.totalId).equals("19766"));
        assertEquals(1, ((ViewGroup) last.findViewById(R.id.table)).getChildCount());
        assertEquals("0", shown(last, R.id.totalcostId));
        assertEquals("0", shown(last, R.id.netId));
    }

    @Test
    public void bankPaymentReportListsRequestsAndShowsDetails() throws Exception {
        key = loginKey("reseller", "reseller123", "2222");
        call("/add_bankpment", "KEY_ACCID", "1", "KEY_AMOUNT", "1500", "KEY_DETAILS", "Slip 41");
        call("/add_bankpment", "KEY_ACCID", "2", "KEY_AMOUNT", "700", "KEY_DETAILS", "Slip 42");
        Activity report = open(ac_R_BPay.class, screen(ac_R_BPay.class, key));
        assertEquals("BRAC", rows(report, R.id.bank_report_list, 2));
        RecyclerView list = report.findViewById(R.id.bank_report_list);
        tap(list, list.getChildAt(1));
        android.app.Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("DBBL", ((TextView) details.findViewById(R.id.numberId)).getText().toString());
        assertEquals("1500.00", ((TextView) details.findViewById(R.id.amountId)).getText().toString());
        assertEquals("Pending", ((TextView) details.findViewById(R.id.statusId)).getText().toString());
        assertEquals("Slip 41", ((TextView) details.findViewById(R.id.extrasId)).getText().toString());
    }

    // ------------------------------------------------------------------ result codes

    @Test
    public void historiesAndReportsAnswerRefusalTimeOutAndBlock() throws Exception {
        key = loginKey("reseller", "reseller123", "2222");
        Activity bank = open(ac_R_BPay.class, screen(ac_R_BPay.class, key));
        waitForToast("No payment request.");
        assertNull(shadowOf(bank).peekNextStartedActivity());

        Activity stale = open(HistoryFlexiActivity.class, screen(HistoryFlexiActivity.class, "stale-key").putExtra("KEY_number", "")
                .putExtra("KEY_from", "").putExtra("KEY_to", "").putExtra("KEY_service", ""));
        waitForToast(" Time Out. ");
        assertRestarts(stale);

        prefs().edit().putString("KEY_deviceId", "blocked-device").commit();
        Activity blocked = open(ac_R_Total.class, screen(ac_R_Total.class, key));
        waitForToast(" Ops! Your IP was blocked! ");
        assertRestarts(blocked);
    }

    // ------------------------------------------------------------------ helpers

    /** Sends one request to the stand-in as the app does (form + encrypted KEY_DATA) and returns the decrypted reply. */
    private JSONObject call(String path, String... pairs) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("KEY_USERNAME", prefs().getString("KEY_userName", ""));
        data.put("KEY_USERLEVEL", String.valueOf(prefs().getInt("KEY_type", 0)));
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        String body = "KEY_USERKEY=" + enc(key) + "&KEY_DEVICE=" + enc(prefs().getString("KEY_deviceId", ""))
                + "&KEY_DATA=" + enc(AesCipher.toHex(new AesCipher().encrypt(data.toString())));
        HttpURLConnection c = (HttpURLConnection) new URL(prefs().getString("KEY_url", "") + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject json = new JSONObject(new String(new AesCipher().decrypt(reply)));
        assertEquals(path + " " + json, 1, json.getInt("success"));
        return json;
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private void recharge(String service, String number, String amount, String pin) throws Exception {
        call("/request", "KEY_SERVICE", service, "KEY_NUMBER", number, "KEY_AMOUNT", amount, "KEY_TYPE", "1", "KEY_PIN", pin);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T follow(Intent intent) throws Exception {
        return open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /**
     * Waits, letting the clock run (a short list asks for a next page at once, 2 s later), until the list
     * shows `count` rows and no loading row; returns the first line of its first row.
     */
    private static String rows(Activity screen, int listId, int count) {
        RecyclerView list = screen.findViewById(listId);
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (int i = 0; i < list.getChildCount(); i++) if (list.getAdapter().getItemViewType(i) == 0) return false;
            return list.getChildCount() == count;
        });
        return count == 0 ? "" : texts(list.getChildAt(0)).split("\n")[0];
    }

    /**
     * Opens the history behind the dashboard's ReportMenu tile, checks it shows a first page of 20 rows
     * and, after a scroll to the end, all `total`; returns the texts of the first and the last row.
     */
    private String[] pages(Intent dashboard, String label, int listId, int total) throws Exception {
        Activity history = follow(tile(open(SecondActivity.class, dashboard), R.id.history_grid_view, label));
        RecyclerView list = history.findViewById(listId);
        waitUntil(() -> list.getChildCount() == 20);
        String first = texts(list.getChildAt(0));
        scrollToEnd(list);
        waitUntil(() -> list.getChildCount() == total && list.getAdapter().getItemViewType(total - 1) != 0);
        return new String[]{first, texts(list.getChildAt(total - 1))};
    }

    /** Live dispatcher threads of Volley request queues. */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof NetworkDispatcher || t instanceof CacheDispatcher).count();
    }

    /** A payment (type 1) to, or return (type 2) from, the sub-reseller subres. */
    private void pay(String type, String amount) throws Exception {
        call("/addPayment", "RSID", "3", "RSUSERNAME", "subres", "AMOUNT", amount, "TYPE", type, "DESC", "test", "KEY_USERPIN", "2222");
    }

    /** The screen left for FakeActivity in a new, cleared task. */
    private static void assertRestarts(Activity screen) {
        Intent out = nextStarted(screen);
        assertEquals(FakeActivity.class.getName(), out.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, out.getFlags());
    }

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The visible button with this text. */
    private static View button(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v instanceof Button) return v;
        throw new AssertionError("no button " + text);
    }

    /** A finger tap on a list row. */
    private static void tap(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(down);
        list.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the ReportMenu tile with this label and returns the intent it starts. */
    private static Intent tile(Activity screen, int gridId, String label) {
        AdapterView<?> grid = screen.findViewById(gridId);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (grid.getAdapter().getItem(i).toString().equals(label)) {
                grid.performItemClick(null, i, i);
                return nextStarted(screen);
            }
        throw new AssertionError("no tile " + label);
    }

    /** Scrolls a list to its end, then lets the 2 s load-more delay pass. */
    private static void scrollToEnd(RecyclerView list) {
        list.scrollBy(0, 1000000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    /** Scrolls the list back to its top, then pulls a finger down its swipe-to-refresh layout. */
    private static void pull(RecyclerView list) {
        list.scrollTo(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View layout = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        float[] ys = {20, 80, 300, 500};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], 50, ys[i], 0);
            layout.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
