// Stand-in for androidx.appcompat (ActionBar), an outside library that no reachable registry
// serves. Only the members the app calls; each forwards to the framework action bar, if any.
package androidx.appcompat.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        if (bar != null) bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        if (bar != null) bar.setDisplayShowHomeEnabled(showHome);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        if (bar != null) bar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setHomeAsUpIndicator(int resId) {
        if (bar != null) bar.setHomeAsUpIndicator(resId);
    }

    public void setTitle(CharSequence title) {
        if (bar != null) bar.setTitle(title);
    }
}
