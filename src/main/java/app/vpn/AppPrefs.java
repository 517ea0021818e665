/*
 * Reads app settings from one SharedPreferences instance held in a static wrapper, and writes one
 * flag back. Each getter reads its own key with a fallback default, so a missing key yields "./",
 * "vpn" or "off" rather than null. getProfileLabel combines two keys, a JSON metadata string and
 * the active profile name, and uses the metadata label only when both name the same profile.
 */
package app.vpn;

import app.checks.Checks;
import app.core.Failure;
import app.core.LazyValue;
import app.providers.LazyProvider;
import app.strings.TextReplace;
import app.strings.Texts;
import app.update.ThrowableUtil;

import android.content.SharedPreferences;

import com.solvinix.client.bg.ProxyService;
import com.solvinix.client.bg.VPNService;

import org.json.JSONObject;

public abstract class AppPrefs {
    /**
     * getPrefs casts this value to SharedPreferences, so the provider must produce one.
     */
    public static final LazyValue prefs;
    public static String cachedText;

    static {
        LazyProvider lazyProvider = new LazyProvider(8);
        prefs = new LazyValue(lazyProvider);
    }

    public static SharedPreferences getPrefs() {
        return (SharedPreferences) prefs.getValue();
    }

    public static String getWorkingDir() {
        String str;
        str = getPrefs().getString("working_dir", "./");
        Checks.checkNotNull(str);
        return str;
    }

    public static Class getServiceClass() {
        String str;
        str = getPrefs().getString("flutter.service-mode", "vpn");
        Checks.checkNotNull(str);
        // Any stored value other than exactly "vpn", including "VPN", selects ProxyService.
        return str.equals("vpn") ? VPNService.class : ProxyService.class;
    }

    public static String getProxyMode() {
        String str;
        str = getPrefs().getString("flutter.per_app_proxy_mode", "off");
        Checks.checkNotNull(str);
        return str;
    }

    public static void setStartedByUser(boolean startedByUser) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so this returns without waiting.
        getPrefs().edit().putBoolean("flutter.started_by_user", startedByUser).apply();
    }

    // label of the active profile for the notification, "VPN" when missing or on error
    public static String getProfileLabel() {
        Object obj;
        try {
            String metadata = getPrefs().getString("flutter.notification_profile_metadata", "{}");
            JSONObject jSONObject = new JSONObject(metadata != null ? metadata : "{}");
            // optString returns "" for a missing key, and the active name also defaults to "", so
            // metadata of "{}" with no active profile still matches and ends as "VPN" through the
            // blank label check.
            String optString = jSONObject.optString("profileName");
            String string = getPrefs().getString("flutter.active_profile_name", "");
            Checks.checkNotNull(string);
            if (Checks.areEqual(optString, string)) {
                String optString2 = jSONObject.optString("label");
                Checks.checkNotNullValue(optString2, "optString(...)");
                // Line breaks become spaces before trimming, e.g. " Home\nWork\n" gives "Home
                // Work".
                String label = Texts.trim(TextReplace.replace(TextReplace.replace(optString2, '\n', ' '), '\r', ' ')).toString();
                if (!Texts.isBlank(label)) {
                    return label;
                }
            }
            return "VPN";
        } catch (Throwable th) {
            obj = ThrowableUtil.wrapFailure(th);
        }
        return (String) (!(obj instanceof Failure) ? obj : "VPN");
    }
}
