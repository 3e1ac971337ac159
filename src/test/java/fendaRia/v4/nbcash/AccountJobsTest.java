package fendaRia.v4.nbcash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.DatabaseHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Server;

/** The account jobs: domain, register, login, dashboard, lock, password/PIN, profile, eCard and the small screens. */
public class AccountJobsTest extends AppTest {

    // ------------------------------------------------------------------ jobs

    @Test
    public void domainIsVerifiedStoredAndTheLauncherThenOpensLogin() {
        String url = prefs().getString("KEY_url", null);
        prefs().edit().remove("KEY_url").commit();
        DomainActivity domain = open(DomainActivity.class, follow(open(FakeActivity.class, new Intent(app, FakeActivity.class)), DomainActivity.class));
        domain.findViewById(R.id.btn_domain_submit).performClick();
        assertEquals("Enter valid domin.", text(domain, R.id.tv_domain_message));
        type(domain.getWindow().getDecorView(), R.id.et_domain, "127.0.0.1:" + server.port());
        domain.findViewById(R.id.btn_domain_submit).performClick();
        Intent launcher = follow(domain, FakeActivity.class);
        assertEquals(url, prefs().getString("KEY_url", null));
        follow(open(FakeActivity.class, launcher), ac_Main.class);
    }

    @Test
    public void registrationStoresTheApplicantWhoCanThenLogIn() {
        ac_Main main = open(ac_Main.class, new Intent(app, ac_Main.class));
        button(main.getWindow().getDecorView(), "Register").performClick();
        RegisterActivity form = open(RegisterActivity.class, follow(main, RegisterActivity.class));
        type(form.getWindow().getDecorView(), R.id.type_email, "new@example.com");
        type(form.getWindow().getDecorView(), R.id.mobileNumber, "1712345670");
        type(form.getWindow().getDecorView(), R.id.type_fullName, "New Shop");
        form.findViewById(R.id.btnSubmit).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Registered."));
        follow(form, FakeActivity.class);
        String[] reply = ShadowToast.getTextOfLatestToast().split("Username |, password |, PIN |\\.$");
        assertEquals("8801712345670", reply[1]);
        login(reply[1], reply[2], reply[3]);
        assertEquals("New Shop", prefs().getString("KEY_fullName", null));
    }

    @Test
    public void loginFillsTablesAndSessionAndRefusesWrongEmptyAndBlocked() {
        Intent home = login("reseller", "reseller123", "2222");
        assertEquals(SecondActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getStringExtra("KEY_userKey").length() > 10);
        DatabaseHelper db = new DatabaseHelper(app);
        assertEquals(14, rows(db.getServices()));
        assertEquals(2, rows(db.getServiceTypes("2")));
        assertTrue(rows(db.getRateCursor()) > 0);
        assertEquals("reseller", prefs().getString("KEY_userName", null));
        assertEquals(2, prefs().getInt("KEY_type", 0));
        assertEquals("20000.00", prefs().getString("KEY_balance", null));
        assertEquals("test-device-1", prefs().getString("KEY_deviceId", null));

        ac_Main main = refusedLogin("reseller", "wrong", "2222", "Invalid username, password or PIN.");
        type(main.getWindow().getDecorView(), R.id.GET_USERNAME, "");
        main.findViewById(R.id.btnLogin).performClick();
        assertTrue(texts(main.findViewById(R.id.usernameLayout)).contains(main.getString(R.string.err_msg_username)));

        // A blocked account is answered with code 3: the toast, then the launcher.
        assertEquals(FakeActivity.class.getName(), login("blocked", "blocked123", "5555").getComponent().getClassName());
        assertEquals(" Ops! Your IP was blocked! ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dashboardShowsAccountOffersNoticesMenusAndServices() {
        SecondActivity home = dashboard("reseller", "reseller123", "2222");
        assertEquals("Tk. 20000.00", text(home, R.id.network_balance));
        assertEquals("Rahim Reseller", text(home, R.id.network_name));
        assertEquals("GP Drive 5GB 7 days for 98 Tk |Robi 1GB 3 days for 30 Tk", text(home, R.id.offers));
        assertEquals(2, rows(new DatabaseHelper(app).getNotices()));
        assertEquals(2, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
        assertEquals("History\nReload\nResellers\nBalance Card\n", texts(home.findViewById(R.id.gridView)));
        assertEquals(14, ((RecyclerView) home.findViewById(R.id.recyclerview_service)).getChildCount());
        // The unlocked account is reminded to lock first; "Later" hands over to the notice.
        assertTrue(dialogTexts().contains("Your app is not locked"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dialogTexts().contains("Bill pay may be slow on Friday night during maintenance."));
        assertEquals(0, prefs().getInt("dialog_device", 1));
        assertEquals(0, prefs().getInt("dialog_notice", 1));
    }

    @Test
    public void lockAndUnlockWithThePinThenLogoutEndsTheSession() {
        SecondActivity home = dashboard("reseller", "reseller123", "2222");
        String key = home.getIntent().getStringExtra("KEY_userKey");
        lock(home, true, "9999");
        waitForToast("Wrong information");
        lock(home, true, "2222");
        waitForToast("Your device is locked successfully");
        assertEquals(1, prefs().getInt("KEY_lock", 0));
        SecondActivity locked = open(SecondActivity.class, home.getIntent());
        ImageView icon = locked.findViewById(R.id.imageView2);
        assertEquals(R.drawable.ic_profile_locked, shadowOf(icon.getDrawable()).getCreatedFromResId());
        shadowOf(locked).clickMenuItem(R.id.lock);
        assertTrue(dialogTexts().contains("Unlock Account"));
        lock(locked, false, "2222");
        waitForToast("Your device is unlocked successfully");
        assertEquals(0, prefs().getInt("KEY_lock", 1));

        shadowOf(locked).clickMenuItem(R.id.logout);
        press(DialogInterface.BUTTON_NEGATIVE);
        follow(locked, FakeActivity.class);
        assertEquals(Set.of("KEY_url"), prefs().getAll().keySet());
        // The stand-in has ended the session: the old key now times out (code 2).
        prefs().edit().putString("KEY_userName", "reseller").putString("KEY_deviceId", "test-device-1").commit();
        ac_Offers offers = open(ac_Offers.class, screen(ac_Offers.class, key));
        waitForToast(" Time Out. ");
        follow(offers, FakeActivity.class);
    }

    @Test
    public void passwordThenPinChangeLeaveOnlyTheNewOnesValid() {
        ac_Password password = open(ac_Password.class, screen(ac_Password.class, loginKey("reseller", "reseller123", "2222")));
        View form = password.getWindow().getDecorView();
        type(form, R.id.pField, "reseller123");
        type(form, R.id.npField, "newpass1");
        type(form, R.id.cfpField, "newpass1");
        password.findViewById(R.id.submitPassword).performClick();
        waitForToast("Password changed. Please log in again.");
        follow(password, FakeActivity.class);
        assertEquals(Set.of("KEY_url"), prefs().getAll().keySet());
        refusedLogin("reseller", "reseller123", "2222", "Invalid username, password or PIN.");

        ac_PIN pin = open(ac_PIN.class, screen(ac_PIN.class, loginKey("reseller", "newpass1", "2222")));
        View pinForm = pin.getWindow().getDecorView();
        type(pinForm, R.id.cpinField, "2222");
        // The minimum length comes from /options.
        waitUntil(() -> {
            type(pinForm, R.id.npinField, "123");
            return texts(pin.findViewById(R.id.newPinLayout)).contains("PIN not less then 4 character.");
        });
        type(pinForm, R.id.npinField, "5678");
        type(pinForm, R.id.cfpinField, "5678");
        pin.findViewById(R.id.submit).performClick();
        waitForToast("PIN changed. Please log in again.");
        follow(pin, FakeActivity.class);
        refusedLogin("reseller", "newpass1", "2222", "Invalid username, password or PIN.");
        login("reseller", "newpass1", "5678");
    }

    @Test
    public void profileShowsAndUpdatesWithTheCurrentPassword() {
        String key = loginKey("reseller", "reseller123", "2222");
        ac_Profile profile = open(ac_Profile.class, screen(ac_Profile.class, key));
        waitUntil(() -> text(profile, R.id.txtUserFullname).equals("Rahim Reseller"));
        assertEquals("01710000002", text(profile, R.id.txtUserMobile));
        assertEquals("reseller@example.com", text(profile, R.id.txtUserEmail));
        type(profile.getWindow().getDecorView(), R.id.txtUserFullname, "Rahim Traders");
        updateProfile(profile, "wrong");
        waitForToast("Wrong password.");
        updateProfile(profile, "reseller123");
        waitForToast("Profile updated.");
        follow(profile, SecondActivity.class);
        ac_Profile again = open(ac_Profile.class, screen(ac_Profile.class, key));
        waitUntil(() -> text(again, R.id.txtUserFullname).equals("Rahim Traders"));
    }

    @Test
    public void eCardTabListsStoredServicesAndRedeemsAnIssuedPinOnce() {
        login("reseller", "reseller123", "2222");
        ac_Main main = open(ac_Main.class, new Intent(app, ac_Main.class));
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(1);
        RecyclerView services = main.findViewById(R.id.ecard_list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(14, services.getChildCount());
        tap(services, "Flexiload");
        Intent request = follow(main, EPinActivity.class);
        assertEquals("2", request.getStringExtra("strServiceId"));
        for (String reply : new String[]{"Flexiload of 500.00 sent to 01712345678.", "Invalid eCard."}) {
            EPinActivity ePin = open(EPinActivity.class, request);
            type(ePin.getWindow().getDecorView(), R.id.et_ecard, "700100200301");
            type(ePin.getWindow().getDecorView(), R.id.et_ecard_number, "01712345678");
            ePin.findViewById(R.id.btn_epin_submit).performClick();
            waitForToast(reply);
        }
    }

    @Test
    public void noticesListAndMarkAsRead() {
        SecondActivity home = dashboard("reseller", "reseller123", "2222");
        shadowOf(home).clickMenuItem(R.id.mnu_all_notice);
        AllNoticeActivity notices = open(AllNoticeActivity.class, follow(home, AllNoticeActivity.class));
        RecyclerView list = notices.findViewById(R.id.cardViewNotice);
        waitUntil(() -> list.getChildCount() == 2);
        assertTrue(row(list, "Welcome").contains("Unread"));
        find(list, "Welcome").findViewById(R.id.ll_markasread).performClick();
        AllNoticeActivity again = open(AllNoticeActivity.class, follow(notices, AllNoticeActivity.class));
        RecyclerView list2 = again.findViewById(R.id.cardViewNotice);
        waitUntil(() -> list2.getChildCount() == 2);
        assertFalse(row(list2, "Welcome").contains("Unread"));
        assertTrue(row(list2, "Maintenance").contains("Unread"));
    }

    @Test
    public void getCodeIsCopiedAndShowsInTheAccessLogs() {
        String key = loginKey("reseller", "reseller123", "2222");
        GetCodeActivity code = open(GetCodeActivity.class, screen(GetCodeActivity.class, key));
        waitUntil(() -> text(code, R.id.codeText).matches("[0-9]{6}"));
        code.findViewById(R.id.copyButton).performClick();
        waitForToast("Code Copied");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(code, R.id.codeText), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        AccessLogsActivity logs = open(AccessLogsActivity.class, screen(AccessLogsActivity.class, key));
        RecyclerView list = logs.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getChildCount() == 2);
        assertTrue(texts(list.getChildAt(0)).contains("OTP"));
        assertTrue(texts(list.getChildAt(1)).contains("Login"));
    }

    @Test
    public void myRatesShowTheLocalTableAndSyncEndsTheSession() {
        String key = loginKey("reseller", "reseller123", "2222");
        ac_MyRate rates = open(ac_MyRate.class, screen(ac_MyRate.class, key));
        TableLayout table = rates.findViewById(R.id.baseId);
        assertEquals(1 + rows(new DatabaseHelper(app).getRateCursor()), table.getChildCount());
        shadowOf(rates).clickMenuItem(R.id.syncRate);
        waitForToast("Successfully Sync Your Rate. ");
        follow(rates, FakeActivity.class);
    }

    @Test
    public void offersTickerOpensTheOffersList() {
        SecondActivity home = dashboard("reseller", "reseller123", "2222");
        home.findViewById(R.id.offers).performClick();
        ac_Offers offers = open(ac_Offers.class, follow(home, ac_Offers.class));
        RecyclerView list = offers.findViewById(R.id.offer_list);
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals("Robi 1GB 3 days for 30 Tk\n", texts(list.getChildAt(1)));
    }

    @Test
    public void printerIsChosenFromTheBondedDevices() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("POS-58");
        shadowOf(bluetooth).setBondedDevices(Set.of(device));
        SecondActivity home = dashboard("retailer", "retailer123", "4444");
        // A type-1 account finds distributors where a reseller manages its resellers.
        assertEquals("History\nReload\nFind Distributor\nBalance Card\n", texts(home.findViewById(R.id.gridView)));
        shadowOf(home).clickMenuItem(R.id.mnu_printer);
        ac_Printer printers = open(ac_Printer.class, follow(home, ac_Printer.class));
        RecyclerView list = printers.findViewById(R.id.bt_list);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        assertEquals(String.valueOf(device), prefs().getString("printer_id", null));
        assertEquals("POS-58", prefs().getString("printer_name", null));
    }

    @Test
    public void testScreenShowsItsText() {
        TestActivity screen = open(TestActivity.class, new Intent(app, TestActivity.class).putExtra("TestText", "Hello printer"));
        assertEquals("Hello printer", text(screen, R.id.status));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void dashboardPromptsComeOneAtATimeInTheCodesOrder() throws Exception {
        serveWithExpiry("reseller", 2, 2);
        SecondActivity home = dashboard("reseller", "reseller123", "2222");
        assertTrue(dialogTexts().contains("Password expire within 2 days"));
        reload(home);
        assertTrue(dialogTexts().contains("PIN expire within 2 days"));
        home = reload(home);
        assertTrue(dialogTexts().contains("Your app is not locked"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogTexts().contains("Lock Account"));

        serveWithExpiry("reseller", 1, 5);
        home = dashboard("reseller", "reseller123", "2222");
        waitForToast(" Password Expired. ");
        follow(home, ac_Password.class);
    }

    // ------------------------------------------------------------------ helpers

    /** The dashboard as the launcher and login open it, once its /dashboard reply is shown. */
    private SecondActivity dashboard(String user, String password, String pin) {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        follow(open(FakeActivity.class, new Intent(app, FakeActivity.class)), ac_Main.class);
        return loaded(open(SecondActivity.class, login(user, password, pin)));
    }

    private static SecondActivity loaded(SecondActivity home) {
        waitUntil(() -> text(home, R.id.network_balance).startsWith("Tk. "));
        return home;
    }

    private SecondActivity reload(SecondActivity home) {
        return loaded(open(SecondActivity.class, home.getIntent()));
    }

    /** Restarts the stand-in from its seed with the user's password and PIN expiring in the given days. */
    private void serveWithExpiry(String user, int passDays, int pinDays) throws Exception {
        JSONObject seed;
        try (InputStream in = Server.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getString("username").equals(user))
                users.getJSONObject(i).put("pass_expire", LocalDate.now().plusDays(passDays).toString())
                        .put("pin_expire", LocalDate.now().plusDays(pinDays).toString());
        Path file = Files.createTempFile("seed", ".json");
        Files.writeString(file, seed.toString());
        server.stop();
        server = Server.start(0, file);
        prefs().edit().putString("KEY_url", "http://127.0.0.1:" + server.port() + "/app_v4_23_common").commit();
    }

    private ac_Main refusedLogin(String user, String password, String pin, String error) {
        ac_Main main = open(ac_Main.class, new Intent(app, ac_Main.class));
        type(main.getWindow().getDecorView(), R.id.GET_USERNAME, user);
        type(main.getWindow().getDecorView(), R.id.GET_PASSWORD, password);
        main.findViewById(R.id.btnLogin).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.GET_PIN)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(error);
        return main;
    }

    private static void lock(SecondActivity home, boolean lock, String pin) {
        shadowOf(home).clickMenuItem(R.id.lock);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.dialCheckBox)).setChecked(lock);
        ((TextView) dialog.findViewById(R.id.new_pin)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void updateProfile(ac_Profile profile, String password) {
        profile.findViewById(R.id.btnUpdateProfile).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.txt_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The next started intent, checked to open the given screen. */
    private static Intent follow(Activity from, Class<?> screen) {
        Intent next = nextStarted(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Presses a button of the latest alert dialog; its listener runs from the main looper. */
    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int rows(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    private static View find(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError("no row " + text + " in\n" + texts(list));
    }

    private static String row(RecyclerView list, String text) {
        return texts(find(list, text));
    }

    /** Taps the item showing this text, as a finger would. */
    private static void tap(RecyclerView list, String text) {
        View child = find(list, text);
        float x = child.getLeft() + child.getWidth() / 2f - list.getScrollX();
        float y = child.getTop() + child.getHeight() / 2f - list.getScrollY();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }
}
