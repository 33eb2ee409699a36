// Stand-in for the rate prompt library, which can't be had here: a small working replacement that
// counts launches and days since install in SharedPreferences and shows a real rate dialog.
package app.rating.prompt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RatePrompt {

    private static final String PREFS = "rate_prompt";
    private static final String INSTALL_DATE = "install_date";
    private static final String LAUNCH_TIMES = "launch_times";
    private static final String REMIND_DATE = "remind_date";
    private static final String NEVER_AGAIN = "never_again";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static RatePrompt current;

    private final SharedPreferences prefs;
    private int installDays = 10;
    private int launchTimes = 10;
    private int remindInterval = 1;
    private boolean showLaterButton = true;
    private boolean debug;

    private RatePrompt(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static RatePrompt with(Context context) {
        current = new RatePrompt(context.getApplicationContext());
        return current;
    }

    public RatePrompt setInstallDays(int days) {
        installDays = days;
        return this;
    }

    public RatePrompt setLaunchTimes(int times) {
        launchTimes = times;
        return this;
    }

    public RatePrompt setRemindInterval(int days) {
        remindInterval = days;
        return this;
    }

    public RatePrompt setShowLaterButton(boolean show) {
        showLaterButton = show;
        return this;
    }

    public RatePrompt setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /** Counts this launch; the first one records the install date. */
    public void monitor() {
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(INSTALL_DATE)) editor.putLong(INSTALL_DATE, System.currentTimeMillis());
        editor.putInt(LAUNCH_TIMES, prefs.getInt(LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    public static boolean showRateDialogIfMeetsConditions(Activity activity) {
        if (current == null || !(current.debug || current.meetsConditions())) return false;
        current.showDialog(activity);
        return true;
    }

    private boolean meetsConditions() {
        long now = System.currentTimeMillis();
        return !prefs.getBoolean(NEVER_AGAIN, false)
                && prefs.getInt(LAUNCH_TIMES, 0) >= launchTimes
                && now - prefs.getLong(INSTALL_DATE, now) >= installDays * DAY_MILLIS
                && (!prefs.contains(REMIND_DATE) || now - prefs.getLong(REMIND_DATE, now) >= remindInterval * DAY_MILLIS);
    }

    private void showDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy playing, would you rate it? Thanks for your support!")
                .setPositiveButton("Rate it now", (dialog, which) -> {
                    prefs.edit().putBoolean(NEVER_AGAIN, true).apply();
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException ignored) {
                        // No store app on this device.
                    }
                })
                .setNegativeButton("No, thanks", (dialog, which) ->
                        prefs.edit().putBoolean(NEVER_AGAIN, true).apply());
        if (showLaterButton) {
            builder.setNeutralButton("Later", (dialog, which) ->
                    prefs.edit().putLong(REMIND_DATE, System.currentTimeMillis()).apply());
        }
        builder.show();
    }
}
