package kr.co.callalin.npaccount.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;
import com.callalin.core.log.ToyLog;

import java.io.IOException;
import java.lang.ref.WeakReference;

import kr.co.callalin.android.sns.google.NPGoogleSignIn;
import kr.co.callalin.npaccount.listener.NPGCMListener;
import kr.co.callalin.npaccount.push.NXPPush;

/**
 * Gets a push token (GCM or FCM, chosen by the push service version) and caches it in
 * SharedPreferences together with the app versionCode it was issued under.
 */
public class NPGcmUtil {
    /**
     * GCM Registration Id를 저장할 Preference key 이름
     */
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * app version을 저장할 Preference key 이름
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * 로그에 사용될 tag
     */
    private static final String TAG = "NPGCM";

    /**
     * 발급받은 GCM Registration Id
     */
    private static String regid;

    /**
     * Every gcmInit call overwrites this, and the background registration reads it later, so the
     * sender ID from the latest call is used.
     */
    private static String senderID;

    /**
     * 리스너 없이 GCM을 초기화한다.
     */
    public static boolean gcmInit(Activity activity, String senderID) {
        // withListener is false here, so on failure the second isAvailable call below receives
        // true.
        return gcmInit(activity, null, false, senderID);
    }

    /**
     * GCM을 초기화한다. 초기화가 완료되면 파라미터로 넘어온 리스너를 통해 결과를 통보한다.
     *
     * @return 토큰 확인을 시작하면 true, Google Play 서비스를 사용할 수 없으면 false를 리턴한다.
     */
    public static boolean gcmInit(Activity activity, String senderID, NPGCMListener listener) {
        return gcmInit(activity, listener, true, senderID);
    }

    /**
     * Android Play Service 체크 및 install 여부 체크 후 token 생성까지 진행
     *
     * @return 토큰 확인을 시작하면 true, Google Play 서비스를 사용할 수 없으면 false를 반환
     */
    public static boolean gcmInit(final Activity activity, final NPGCMListener listener, boolean withListener, String senderID) {
        // The worker thread and the AsyncTask use the application context. The activity is still
        // captured for runOnUiThread.
        final Context ctx = activity.getApplicationContext();
        NPGcmUtil.senderID = senderID;
        boolean tokenGen = false;

        final int resultCode = NPGoogleSignIn.isAvailable(activity, false);
        // A SERVICE_MISSING result returns early only when the com.android.vending package is
        // absent. Otherwise it falls through to the non-SUCCESS branch below.
        if (resultCode == ConnectionResult.SERVICE_MISSING) {
            try {
                activity.getPackageManager().getApplicationInfo(
                    "com.android.vending", 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.i(TAG, "Android market is not installed");

                if (listener != null) {
                    listener.onResult(ConnectionResult.SERVICE_MISSING);
                }
                return tokenGen;
            }
        }

        if (resultCode != ConnectionResult.SUCCESS) {
            NPGoogleSignIn.isAvailable(activity, !withListener);

            if (listener != null) {
                listener.onResult(resultCode);
            }
            tokenGen = false;
        } else {
            // The instance is set on the caller's thread. RegisterTokenInBackground creates one
            // itself only if this field is still null.
            gcm = GoogleCloudMessaging.getInstance(activity);

            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    final SharedPreferences prefs = getGcmPreferences(ctx);
                    regid = prefs.getString(PROPERTY_REG_ID, "");

                    if ("".equalsIgnoreCase(regid)) {
                        Log.i(TAG, "Registration not found.");
                        regid = "";
                    }

                    // The Integer.MIN_VALUE default means an ID stored without a version is
                    // treated as stale.
                    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
                        Integer.MIN_VALUE);
                    // After an app update the cached ID is dropped and a new one is requested. For
                    // example, stored 12 against installed 13 triggers re-registration.
                    if (registeredVersion != getAppVersion(ctx)) {
                        Log.i(TAG, "App version changed.");
                        regid = "";
                    }

                    if ("".equalsIgnoreCase(regid)) {

                        // The AsyncTask is created and executed on the UI thread, as the AsyncTask
                        // contract requires.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "registerInBackground");
                                new RegisterTokenInBackground(ctx, listener).execute(null, null, null);
                            }
                        });
                    } else if (listener != null) {
                        // A cached ID is still valid here. The listener is called on this worker
                        // thread, not the UI thread.
                        listener.onResult(ConnectionResult.SUCCESS);
                    }
                }
            };

            // The preferences read and the version check run off the caller's thread. true is
            // returned before any token is known.
            new Thread(runnable).start();

            tokenGen = true;
        }

        return tokenGen;
    }

    private static class RegisterTokenInBackground extends AsyncTask<Void, Void, String> {

        private WeakReference<Context> ctx;

        /**
         * Held strongly: the caller may keep no other reference until onPostExecute.
         */
        private NPGCMListener listener;

        /**
         * SUCCESS unless the token request fails.
         */
        private int resultCode = ConnectionResult.SUCCESS;

        RegisterTokenInBackground(Context ctx, NPGCMListener listener) {
            this.ctx = new WeakReference<Context>(ctx);
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            String msg = "";
            try {
                // Version 1 registers with GCM. Any other version requests an FCM token for the
                // same sender ID with the "FCM" scope.
                if (NXPPush.getPushServiceVersion() == 1) {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(ctx.get());
                    }
                    regid = gcm.register(senderID);
                } else {
                    regid = FirebaseInstanceId.getInstance().getToken(senderID, "FCM");
                }
                msg = "Device registered, registration ID=" + regid;
                sendRegistrationIdToBackend();

                // Persist the regID - no need to register again.
                storeRegistrationId(ctx.get(), regid);
            } catch (IOException ex) {
                // On failure nothing is stored, so the next gcmInit tries again. onPostExecute
                // reports NETWORK_ERROR.
                msg = "Error :" + ex.getMessage();
                resultCode = ConnectionResult.NETWORK_ERROR;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                ToyLog.d(e.toString());
                resultCode = ConnectionResult.INTERNAL_ERROR;
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            Log.i(TAG, msg);
            if (listener != null) {
                listener.onResult(resultCode);
            }
        }
    }

    /**
     * 발급받은 Registration ID를 지운다.
     */
    public static void clearRegistrationId(Context context) {
        // This stores "" under the current versionCode. getRegistrationId then returns "", and the
        // next gcmInit registers again.
        storeRegistrationId(context, "");
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The unchecked exception spares callers from handling a missing own package.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return SharedPreferences.
     */
    private static SharedPreferences getGcmPreferences(Context context) {
        // Reads and writes all use the one private file "NPAccountGCMPref".
        return context.getSharedPreferences("NPAccountGCMPref",
            Context.MODE_PRIVATE);
    }

    /**
     * 발급받은 GCM Registration Id를 리턴한다.
     *
     * @return GCM Registration Id 또는, 이미 발급받은 Id가 없으면 ""을 리턴한다.
     */
    public static String getPushToken(Context ctx) {
        // Unlike getRegistrationId, this skips the versionCode check and may return an ID stored
        // by an older app version.
        final SharedPreferences prefs = getGcmPreferences(ctx);
        return prefs.getString(PROPERTY_REG_ID, "");
    }

    /**
     * Returns "" when no ID is stored or when it was stored under another versionCode, for example
     * 12 against installed 13.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if ("".equalsIgnoreCase(registrationId)) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
            Integer.MIN_VALUE);
        if (registeredVersion != getAppVersion(context)) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * 서버로의 Registration ID 전송은 구현되어 있지 않다.
     */
    private static void sendRegistrationIdToBackend() {
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously. During registration this runs in doInBackground, off the UI
        // thread.
        editor.commit();
    }

    /**
     * This field is shared by gcmInit and RegisterTokenInBackground across threads without
     * locking.
     */
    private static GoogleCloudMessaging gcm;
}
