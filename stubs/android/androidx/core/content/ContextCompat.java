// Stand-in for androidx.core (ContextCompat), an outside library that no reachable registry
// serves. Only the members the app calls.
package androidx.core.content;

import android.content.Context;
import android.os.Build;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int id) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getColor(id) : context.getResources().getColor(id);
    }
}
