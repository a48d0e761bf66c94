/*
 * Reports Play services as present exactly when their package is installed.
 */
package kr.co.callalin.android.sns.google;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for the SDK's Google sign-in part (a sign-in service, not rebuilt here): Play services
 * count as available when their package is installed. showDialog is not acted on.
 */
public class NPGoogleSignIn {
    public static int isAvailable(Activity activity, boolean showDialog) {
        try {
            activity.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
