/*
 * Offers the user a list of installed browser apps, other than this one, that can open an external
 * HTTPS URL, then opens the URL in the browser they pick. The activity state, the caller's active
 * flag and the URL check are tested before the query and again when an item is tapped. If no
 * browser qualifies, or starting the chosen one fails, the caller's fallback runs instead.
 */
package net.ixvatra.yike.h5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

final class BrowserLauncher {
    private BrowserLauncher() {
    }

    static void choose(Activity activity, String url, BooleanSupplier active, Runnable fallback) {
        // When any check fails the method returns without running the fallback.
        if (activity.isFinishing() || activity.isDestroyed() || !active.getAsBoolean()
                || !HostPolicy.isExternalHttps(url)) return;
        PackageManager packages = activity.getPackageManager();
        Intent browserQuery = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER);
        // A TreeMap keyed by package lists each package once, sorted by name; its keys and values
        // iterate in the same order, so dialog index which matches the package at that position.
        TreeMap<String, String> labels = new TreeMap<>();
        for (ResolveInfo resolved : packages.queryIntentActivities(browserQuery, 0)) {
            String browserPackage = resolved.activityInfo.packageName;
            if (browserPackage.equals(activity.getPackageName())) continue;
            // Only offer browsers that can actually open this URL.
            Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(browserPackage);
            if (packages.resolveActivity(viewIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) continue;
            // If a package matches more than once, the later label overwrites the earlier one.
            labels.put(browserPackage, resolved.loadLabel(packages).toString() + "\n" + browserPackage);
        }
        if (labels.isEmpty()) {
            fallback.run();
            return;
        }
        List<String> packageNames = new ArrayList<>(labels.keySet());
        new AlertDialog.Builder(activity)
                .setTitle("\u9009\u62e9\u6d4f\u89c8\u5668")
                .setItems(labels.values().toArray(new String[0]), (dialog, which) -> {
                    // Re-check state, since the dialog may outlive the original request.
                    if (activity.isFinishing() || activity.isDestroyed() || !active.getAsBoolean()
                            || !HostPolicy.isExternalHttps(url)) return;
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .setPackage(packageNames.get(which)));
                    } catch (ActivityNotFoundException | SecurityException ignored) {
                        // The fallback also covers a browser removed or blocked after the list was
                        // built.
                        fallback.run();
                    }
                })
                .setNegativeButton("\u53d6\u6d88", null)
                .show();
    }
}
