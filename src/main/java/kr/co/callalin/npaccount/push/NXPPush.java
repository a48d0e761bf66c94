/*
 * Static holder of the push choice; nothing in the class reassigns the starting value 2.
 */
package kr.co.callalin.npaccount.push;

/**
 * The push service in use: 1 is GCM, any other value FCM.
 */
public class NXPPush {
    private static int pushServiceVersion = 2;

    public static int getPushServiceVersion() {
        return pushServiceVersion;
    }
}
