package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;

/**
 * The local store: services, service modes and rates refilled at every login, the saved-number
 * history and the dashboard notices. Query methods hand back the open cursor positioned before its
 * first row; callers read it and never close it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "nbcash.db";
    private static final int DATABASE_VERSION = 1;

    private static final String SERVICE_COLUMNS = "title, id, enable, country_id, cat_id, opt_type, logo";
    private static final String RATE_COLUMNS = "rate, commision, charge, enable, min_commision, max_commision, min_charge, max_charge";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE services (id INTEGER PRIMARY KEY, title TEXT, logo TEXT, enable INTEGER, require_pin INTEGER, "
                + "req_id INTEGER, req_idname INTEGER, country_id INTEGER, cat_id INTEGER, a_set TEXT, opt_type TEXT, num_len TEXT)");
        db.execSQL("CREATE TABLE service_modes (id INTEGER PRIMARY KEY, mode_id INTEGER, mode_name TEXT, srv_id INTEGER)");
        db.execSQL("CREATE TABLE rates (id INTEGER PRIMARY KEY, service_id INTEGER, type INTEGER, prefix TEXT, rate REAL, "
                + "commision REAL, min_commision REAL, max_commision REAL, charge REAL, min_charge REAL, max_charge REAL, "
                + "enable INTEGER, title TEXT, r_cnt INTEGER, r_opt TEXT, oname TEXT, type_name TEXT)");
        db.execSQL("CREATE TABLE saved_numbers (id INTEGER PRIMARY KEY, number TEXT)");
        db.execSQL("CREATE TABLE notifications (id INTEGER PRIMARY KEY, time TEXT, subject TEXT, message TEXT, "
                + "noti_id TEXT UNIQUE, status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS services");
        db.execSQL("DROP TABLE IF EXISTS service_modes");
        db.execSQL("DROP TABLE IF EXISTS rates");
        db.execSQL("DROP TABLE IF EXISTS saved_numbers");
        db.execSQL("DROP TABLE IF EXISTS notifications");
        onCreate(db);
    }

    // A null argument matches no row: the same columns come back from an empty result instead of
    // handing the null to rawQuery, which would throw.
    private Cursor query(String sql, String... args) {
        if (Arrays.asList(args).contains(null)) {
            return getReadableDatabase().rawQuery("SELECT * FROM (" + sql.replace("?", "NULL") + ") WHERE 0", null);
        }
        return getReadableDatabase().rawQuery(sql, args);
    }

    // ---- login refresh ----

    public void clearServices() {
        getWritableDatabase().execSQL("DELETE FROM services");
    }

    public void clearServiceModes() {
        getWritableDatabase().execSQL("DELETE FROM service_modes");
    }

    public void clearRates() {
        getWritableDatabase().execSQL("DELETE FROM rates");
    }

    // The notices belong to the account that received them; the saved numbers are kept.
    public void clearUserData() {
        getWritableDatabase().execSQL("DELETE FROM notifications");
    }

    // The login's "type" is the service id.
    public void insertService(String title, String logo, String type, String enable, String require_pin, String req_id,
                              String req_idname, String country_id, String cat_id, String a_set, String opt_type, String num_len) {
        getWritableDatabase().execSQL("INSERT INTO services(title, logo, id, enable, require_pin, req_id, req_idname, country_id, "
                        + "cat_id, a_set, opt_type, num_len) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{title, logo, type, enable, require_pin, req_id, req_idname, country_id, cat_id, a_set, opt_type, num_len});
    }

    public void insertServiceMode(String mode_id, String mode_name, String srv_id) {
        getWritableDatabase().execSQL("INSERT INTO service_modes(mode_id, mode_name, srv_id) VALUES (?,?,?)",
                new Object[]{mode_id, mode_name, srv_id});
    }

    public void insertRate(String service_id, String type, String prefix, String rate, String commision, String min_commision,
                           String max_commision, String charge, String min_charge, String max_charge, String enable, String title,
                           String r_cnt, String r_opt, String oname, String type_name) {
        getWritableDatabase().execSQL("INSERT INTO rates(service_id, type, prefix, rate, commision, min_commision, max_commision, "
                        + "charge, min_charge, max_charge, enable, title, r_cnt, r_opt, oname, type_name) "
                        + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{service_id, type, prefix, rate, commision, min_commision, max_commision, charge, min_charge,
                        max_charge, enable, title, r_cnt, r_opt, oname, type_name});
    }

    // ---- services ----

    // 0 title, 1 id, 2 enable, 3 country_id, 4 cat_id, 5 opt_type, 6 logo; disabled services included.
    public Cursor getServices() {
        return query("SELECT " + SERVICE_COLUMNS + " FROM services ORDER BY id");
    }

    public Cursor getServices(String catA, String catB) {
        return query("SELECT " + SERVICE_COLUMNS + " FROM services WHERE cat_id IN (?, ?) ORDER BY id", catA, catB);
    }

    // 0 require_pin, 1 req_id, 2 req_idname, 3 a_set, 4 opt_type
    public Cursor getServiceSettings(String serviceId) {
        return query("SELECT require_pin, req_id, req_idname, a_set, opt_type FROM services WHERE id = ?", serviceId);
    }

    public Cursor getLengthLimits(String serviceId) {
        return query("SELECT num_len FROM services WHERE id = ?", serviceId);
    }

    public Cursor getServiceName(String serviceId) {
        return query("SELECT title FROM services WHERE id = ?", serviceId);
    }

    // ---- service modes ----

    // 0 mode_id, 1 mode_name, in login order
    public Cursor getServiceTypes(String serviceId) {
        return query("SELECT mode_id, mode_name FROM service_modes WHERE srv_id = ? ORDER BY id", serviceId);
    }

    // ---- rates ----

    public Cursor getOperatorPrefixes(String serviceId, String type) {
        return query("SELECT DISTINCT prefix FROM rates WHERE service_id = ? AND type = ?", serviceId, type);
    }

    // 0 rate, 1 commission %, 2 charge %, 3 enable, 4 min commission, 5 max commission, 6 min charge, 7 max charge
    public Cursor getRates(String serviceId, String type, String prefix, String country, String operator) {
        return query("SELECT " + RATE_COLUMNS + " FROM rates WHERE service_id = ? AND type = ? AND prefix = ? AND r_cnt = ? "
                + "AND r_opt = ? ORDER BY id", serviceId, type, prefix, country, operator);
    }

    public Cursor getRates(String serviceId, String type, String prefix) {
        return query("SELECT " + RATE_COLUMNS + " FROM rates WHERE service_id = ? AND type = ? AND prefix = ? ORDER BY id",
                serviceId, type, prefix);
    }

    // 0 service_id, 1 type, 2 prefix, 3 rate, 4 commision, 5 charge, 6 enable, 7 title, 8 oname, 9 type_name
    public Cursor getRateCursor() {
        return query("SELECT service_id, type, prefix, rate, commision, charge, enable, title, oname, type_name FROM rates ORDER BY id");
    }

    // ---- saved numbers ----

    // Oldest first: index 0 is the one dropped when the history is over its bound.
    public Cursor getSavedNumbers() {
        return query("SELECT number FROM saved_numbers ORDER BY id ASC");
    }

    public void insertNumber(String number) {
        getWritableDatabase().execSQL("INSERT INTO saved_numbers(number) VALUES (?)", new Object[]{number});
    }

    // Removes every copy, so delete then insert moves a number to the newest place.
    public void deleteNumber(String number) {
        getWritableDatabase().execSQL("DELETE FROM saved_numbers WHERE number = ?", new Object[]{number});
    }

    // ---- notices ----

    // A notice already stored under its noti_id is not stored again, so a read mark survives.
    public void insertNotification(String time, String subject, String message, String notiId, String status) {
        getWritableDatabase().execSQL("INSERT OR IGNORE INTO notifications(time, subject, message, noti_id, status) VALUES (?,?,?,?,?)",
                new Object[]{time, subject, message, notiId, status});
    }

    // 0 id, 1 time, 2 subject, 3 message, 4 noti_id, 5 status; newest first
    public Cursor getNotices() {
        return query("SELECT id, time, subject, message, noti_id, status FROM notifications ORDER BY id DESC");
    }

    public void markAsRead(String reference, String status) {
        getWritableDatabase().execSQL("UPDATE notifications SET status = '1' WHERE noti_id = ?", new Object[]{reference});
    }
}
