/*
 * Static getters and setters, one preference key each, for login state, energy points, the day of
 * the last start, the first-run flag, the user's number and the card stack layout. Most values
 * live in the private file named by PREFS and are read fresh on every call. The three animation
 * switches go through Pref instead, which works only after App has initialised it. Setters use
 * apply(), so a getter called next in the same process already sees the new value while the disk
 * write happens later. Until a setter runs, each getter returns its default.
 */
package in.fenlaro.wachatroom.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tramsun.libs.prefcompat.Pref;

/**
 * Static helpers over the app's SharedPreferences, one key each. The card-stack switches go
 * through Pref, under the keys that HomeAdapter.onCheckedChanged writes.
 */
public class SharedP {
    /**
     * The preferences file name; changing it makes every getter fall back to its default.
     */
    private static final String PREFS = "wachatroom";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean getIsLoggedIn(Context context) {
        return prefs(context).getBoolean("isLoggedIn", false);
    }

    public static void setIsLoggedIn(Context context, boolean isLoggedIn) {
        prefs(context).edit().putBoolean("isLoggedIn", isLoggedIn).apply();
    }

    /**
     * Stores and returns any int; tests show HomeActivity clamping it to 0 to 25 on start, not
     * this class.
     */
    public static int getUserPoints(Context context) {
        return prefs(context).getInt("userPoints", 0);
    }

    public static void setUserPoints(Context context, int points) {
        prefs(context).edit().putInt("userPoints", points).apply();
    }

    /** The day ("dd MM") of the last start; "" before the first one. */
    public static String getDate(Context context) {
        return prefs(context).getString("date", "");
    }

    public static void setDate(Context context, String date) {
        prefs(context).edit().putString("date", date).apply();
    }

    /** True once the energy notice of the first added group has been shown. */
    public static boolean getFirstRun(Context context) {
        return prefs(context).getBoolean("firstRun", false);
    }

    public static void setFirstRun(Context context, boolean firstRun) {
        prefs(context).edit().putBoolean("firstRun", firstRun).apply();
    }

    /** The signed-in user's own phone number, which reports carry. */
    public static String getUserNumber(Context context) {
        return prefs(context).getString("userNumber", "");
    }

    public static void setUserNumber(Context context, String number) {
        prefs(context).edit().putString("userNumber", number).apply();
    }

    /**
     * Defaults 10, 80 and 24 are what the layout card shows until changed, and what card positions
     * in HomeTest are computed from.
     */
    public static int getParallaxScale(Context context) {
        return prefs(context).getInt("parallaxScale", 10);
    }

    /** In dp. */
    public static int getCardGap(Context context) {
        return prefs(context).getInt("cardGap", 80);
    }

    /** In dp. */
    public static int getCardGapBottom(Context context) {
        return prefs(context).getInt("cardGapBottom", 24);
    }

    /**
     * Defaults true; of the three switches, only reverse click has a setter here.
     */
    public static boolean isShowInitAnimationEnabled() {
        return Pref.getBoolean("showInitAnimation", true);
    }

    public static boolean isParallaxEnabled() {
        return Pref.getBoolean("parallaxEnabled", true);
    }

    public static boolean isReverseClickAnimationEnabled() {
        return Pref.getBoolean("reverseClickAnimation", false);
    }

    public static void setReverseClickAnimationEnabled(boolean enabled) {
        Pref.putBoolean("reverseClickAnimation", enabled);
    }
}
