/*
 * Holds two fixed lookup sets, one of country codes and one of installer package names, and a
 * helper that asks the package manager which package installed this app, picking the query by
 * platform level.
 */
package app.language;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;

public abstract class InstallerInfo {
    /**
     * Raw HashSet of lowercase two-letter codes, so contains checks are case-sensitive.
     */
    public static final HashSet restrictedCountries
        = new HashSet(Arrays.asList("ru", "by"));
    public static final HashSet trustedInstallers = new HashSet(Arrays.asList(
            /* Google Play */ "com.android.vending",
            /* RuStore */ "ru.vk.store",
            /* Huawei AppGallery */ "com.huawei.appmarket",
            /* Samsung Galaxy Store */ "com.sec.android.app.samsungapps",
            /* Amazon Appstore */ "com.amazon.venezia"));

    // package name of the installing store, or null if unknown
    public static String getInstallerPackage(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        String name = ctx.getPackageName(), installer = null;
        // Any exception, such as the package not being found, leaves installer null.
        try {
            // getInstallSourceInfo exists only from API 30 (R), so older devices use
            // getInstallerPackageName instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(name).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(name);
            }
        } catch (Exception ignored) {
        }
        return installer;
    }
}
