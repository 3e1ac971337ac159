package fendaRia.v4.nbcash;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Launcher. Writes the app's configuration into MyPref, then opens DomainActivity while no server
 * URL is set, otherwise the login screen, and finishes.
 */
public class FakeActivity extends Activity {

    // AesCipher takes the IV from characters 5-20 and the key from characters 21-36.
    public static final String encKey = "Ox6LqQjiTWffctXNr1HY51SV9uGjwJKP6GOsP";
    public static String countryCode = "BD";
    public static String dialCode = "+880";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("KEY_brand", getString(R.string.app_name));
        editor.putString("KEY_currency", getString(R.string.app_currency));
        editor.putString("KEY_server_brand", getString(R.string.app_server_brand));
        editor.putString("KEY_address", getString(R.string.app_address));
        editor.commit();

        Intent intent;
        if (pref.getString("KEY_url", null) == null) {
            intent = new Intent(this, DomainActivity.class);
        } else {
            intent = new Intent(this, ac_Main.class);
        }
        startActivity(intent);
        finish();
    }
}
