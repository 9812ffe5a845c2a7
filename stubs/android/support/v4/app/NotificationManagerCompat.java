/*
 * Returns the package names of enabled notification listeners, parsed from the secure setting.
 */
package android.support.v4.app;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for the support-library NotificationManagerCompat: only the enabled listener lookup. */
public class NotificationManagerCompat {

    /** Packages of the enabled notification listeners, read from the secure setting. */
    public static Set<String> getEnabledListenerPackages(Context context) {
        Set<String> packages = new HashSet<String>();
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (listeners != null) {
            for (String listener : listeners.split(":")) {
                ComponentName component = ComponentName.unflattenFromString(listener);
                if (component != null) {
                    packages.add(component.getPackageName());
                }
            }
        }
        return packages;
    }
}
