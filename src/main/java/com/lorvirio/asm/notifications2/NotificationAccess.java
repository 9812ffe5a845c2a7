/*
 * Asks the user to grant this app notification listener access when that notification mode is on,
 * the Lollipop check passes and access is still missing. It enables the listener component, then
 * opens the system listener settings, either directly or through an explanation dialog that opens
 * them when dismissed. When no settings screen can handle the intent, it only shows a dialog
 * asking the user to grant access by hand.
 */
package com.lorvirio.asm.notifications2;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;

import com.lorvirio.asm.R;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.volume.SdkChecks;

public class NotificationAccess {
    private static void startActivitySafely(Context context, Intent intent) {
        // NEW_TASK lets this start from a Context that is not an Activity. The intent is launched
        // only when some activity resolves it, so a missing screen is skipped instead of throwing.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Returns true when no request was needed, that is, the feature is off, the device is below
     * Lollipop, or access is already granted. Returns false after prompting, so callers should
     * wait for the user. When explainFirst is true, an explanation dialog is shown before the
     * settings screen opens.
     */
    public static boolean requestNotificationAccess(final Context context, boolean explainFirst) {
        if (AppPreferences.isLollipopNotificationMode(context)) {
            if (SdkChecks.isLollipop()) {
                // Access counts as granted when this package appears among the enabled listener
                // packages.
                if (!NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName())) {
                    PackageManager pm = context.getPackageManager();
                    // The listener component is switched on before prompting, without killing the
                    // app, so that it can appear in the settings list the user is sent to.
                    pm.setComponentEnabledSetting(
                            new ComponentName(context, "com.lorvirio.asm.lollipop.NotificationListener"),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                    // This action string is the value of
                    // Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS.
                    final Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    if (explainFirst) {
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setTitle(R.string.LA_PERMISSION_NOTIFICATION_TITLE)
                                    .setMessage(R.string.LA_PERMISSION_NOTIFICATION_SUMMARY)
                                    .setPositiveButton(R.string.DG_OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .setIcon(R.drawable.ic_info_outline)
                                    .create();
                            dialog.show();
                            // The dismiss listener is set after show(). Any dismissal, whether by
                            // OK, back or touching outside, opens the settings screen.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    startActivitySafely(context, intent);
                                }
                            });
                        } else {
                            // When no settings screen resolves, the message asks the user to grant
                            // access by hand and nothing is launched.
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.LA_PERMISSION_NOTIFICATION_TITLE)
                                    .setMessage(R.string.LA_PERMISSION_NOTIFICATION_MANUALLY)
                                    .setPositiveButton(R.string.DG_OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .setIcon(R.drawable.ic_info_outline)
                                    .show();
                        }
                    } else {
                        startActivitySafely(context, intent);
                    }
                    // Every prompting path returns false, including the manual one, so callers
                    // wait for the user.
                    return false;
                }
            }
        }
        return true;
    }
}
