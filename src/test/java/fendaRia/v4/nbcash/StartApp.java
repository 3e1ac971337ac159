package fendaRia.v4.nbcash;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

/**
 * The app's start in its host: launches FakeActivity in Robolectric, types the domain into
 * DomainActivity (-Ddomain=host:port, else the stand-in this class starts), and prints the route
 * the launcher took and the texts of the screen it ends on. Run: mvn -B -q test -Dtest=StartApp
 */
public class StartApp extends AppTest {
    @Test
    public void start() {
        String domain = System.getProperty("domain", "127.0.0.1:" + server.port());
        prefs().edit().clear().commit();
        StringBuilder route = new StringBuilder("FakeActivity");
        Activity screen = open(FakeActivity.class, new Intent(app, FakeActivity.class));
        while (true) {
            Intent next = nextStarted(screen);
            route.append(" -> ").append(next.getComponent().getShortClassName().replaceFirst("^\\.", ""));
            screen = open(activityClass(next), next);
            if (screen instanceof DomainActivity) {
                type(screen.getWindow().getDecorView(), R.id.et_domain, domain);
                screen.findViewById(R.id.btn_domain_submit).performClick();
            } else if (!(screen instanceof FakeActivity)) {
                break;
            }
        }
        System.out.println("route: " + route);
        System.out.println("KEY_url: " + prefs().getString("KEY_url", ""));
        System.out.println("screen texts:\n" + texts(screen));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
