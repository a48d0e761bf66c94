/*
 * Keeps one Application.ActivityLifecycleCallbacks adapter and relays every activity event it
 * receives to a list of observers, in the order they were added, logging each event. Observers can
 * be added or removed at any time: the adapter reads the list only when an event arrives, so an
 * observer added after registerToApplication still gets later events. registerToApplication must
 * be called once for any events to flow at all.
 */
package kr.co.callalin.npaccount;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.callalin.core.log.ToyLog;

import java.util.ArrayList;
import java.util.List;

public class NXPActivityLifecycleCallbackManager {
    /**
     * Created lazily by getInstance and never replaced after that.
     */
    private static NXPActivityLifecycleCallbackManager instance = null;

    private List<ActivityLifecycleCallbacks> activityLifecycleObserverList = new ArrayList<>();
    /**
     * Stays null until the first successful registerToApplication; once it is non-null, later
     * registrations are skipped.
     */
    private ActivityLifecycleCallbacks lifeCycleCallbacks;

    public static NXPActivityLifecycleCallbackManager getInstance() {
        // The second null check runs inside the class lock, so two threads that both saw null do
        // not each build an instance.
        if (instance == null) {
            synchronized (NXPActivityLifecycleCallbackManager.class) {
                if (instance == null) {
                    instance = new NXPActivityLifecycleCallbackManager();
                }
            }
        }

        return instance;
    }

    private NXPActivityLifecycleCallbackManager() {
    }

    public void addActivityLifecycleCallbacks(
            ActivityLifecycleCallbacks callbacks) {
        // Duplicates are found with equals, so adding the same observer twice only logs and it
        // still receives each event once.
        if(activityLifecycleObserverList.contains(callbacks)){
            ToyLog.d("Already exist. callback:" + callbacks);
        }else{
            activityLifecycleObserverList.add(callbacks);
        }
    }

    public void registerToApplication(@NonNull final Application application) {
        if (application == null) {
            ToyLog.d("In registerToApplication, application param is null.");
            return;
        }

        // After this is set, calling again with a different Application only logs; that
        // Application is not registered.
        if (lifeCycleCallbacks == null) {
            lifeCycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity,
                                              Bundle savedInstanceState) {
                    ToyLog.d("onActivityCreated. activity:" + activity);
                    // Observers must not add or remove observers from inside a callback, because
                    // the for-each iterator over the ArrayList would throw
                    // ConcurrentModificationException.
                    for(ActivityLifecycleCallbacks callbacks : activityLifecycleObserverList){
                        callbacks.onActivityCreated(activity, savedInstanceState);
                    }
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    ToyLog.d("onActivityDestroyed activity:" + activity);
                    for(ActivityLifecycleCallbacks callbacks : activityLifecycleObserverList){
                        callbacks.onActivityDestroyed(activity);
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    ToyLog.d("onActivityPaused activity:" + activity);
                    for(ActivityLifecycleCallbacks callbacks : activityLifecycleObserverList){
                        callbacks.onActivityPaused(activity);
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    ToyLog.d("onActivityResumed activity:" + activity);
                    for(ActivityLifecycleCallbacks callbacks : activityLifecycleObserverList){
                        callbacks.onActivityResumed(activity);
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity,
                                                        Bundle outState) {
                    ToyLog.d("onActivitySaveInstanceState activity:" + activity);
                    for(ActivityLifecycleCallbacks callbacks : activityLifecycleObserverList){
                        callbacks.onActivitySaveInstanceState(activity, outState);
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    ToyLog.d("onActivityStarted activity:" + activity);
                    for(ActivityLifecycleCallbacks callbacks : activityLifecycleObserverList){
                        callbacks.onActivityStarted(activity);
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    ToyLog.d("onActivityStopped activity:" + activity);
                    for(ActivityLifecycleCallbacks callbacks : activityLifecycleObserverList){
                        callbacks.onActivityStopped(activity);
                    }
                }

            };

            ToyLog.d("register ActivityLifeCycle to application");
            application.registerActivityLifecycleCallbacks(lifeCycleCallbacks);
        } else {
            ToyLog.d("lifecycleCallback is already added");
        }
    }

    public void removeActivityLifecycleCallbacks(ActivityLifecycleCallbacks callbacks) {
        // Removes the first equal entry and does nothing if it is absent; the adapter stays
        // registered with the Application.
        activityLifecycleObserverList.remove(callbacks);
    }
}
