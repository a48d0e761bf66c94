package com.callalin.core.android;

import android.app.Application;

import com.callalin.core.log.ToyLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @file NXPApplictaionLifeCycleManager
 * @brief Application의 Life Cycle method와 연관된 interface
 * @details Application 생성 및 기타Application에 연관된 초기화 작업을 하기위해 필요한 interface
 *   ApplicationLifecycleCallbacks interface를 구현하여 생성된 instance를 등록 할 수 있다.
 *   연결된 interface는 {@code ApplicationLifecycleCallbacks} 에 따라 정해진 시점에 실행 된다.
 */
public class NXPApplictaionLifeCycleManager {
    /**
     * @brief Singleton 객체 생성
     */
    private static class Singleton {
        /**
         * The holder class is first loaded on the first getInstance call, and the JVM runs that
         * initialization once, so every caller gets the same instance without explicit locking.
         */
        private static final NXPApplictaionLifeCycleManager instance = new NXPApplictaionLifeCycleManager();
    }

    /**
     * @brief NXPApplictaionLifeCycleManager instance를 반환한다.
     * @return NXPApplictaionLifeCycleManager instance
     */
    public static NXPApplictaionLifeCycleManager getInstance() {
        return Singleton.instance;
    }

    /**
     * Callbacks run in the order they were added. Duplicates are not filtered, so a callback added
     * twice runs twice.
     */
    private List<ApplicationLifecycleCallbacks> callbackses = new ArrayList<>();

    /**
     * @brief {@link android.app.Application ApplicationLifecycleCallbacks}을 대신해 쓰이는interface
     * @details  Application의 Life Cycle에 따라 적절한 시기에 해당 interface를 구현한 instance를 실행한다.
     */
    public interface ApplicationLifecycleCallbacks {
        /**
         * @brief {@link android.app.Application#onCreate Application.onCreate}를 대신해 호출한다.
         * @param application {@link android.app.Application Application}를 상속받는 instance 입력
         */
        void onCreate(Application application);
    }

    /**
     * @brief ApplicationLifecycleCallbacks instance를 등록 시킨다.
     * @param callbacks ApplicationLifecycleCallbacks을 구현한 instance
     */
    public void addApplicationLifecycleCallbacks(ApplicationLifecycleCallbacks callbacks) {
        // A null callback is ignored, so onCreateApplication never calls onCreate on null.
        if(callbacks != null) {
            callbackses.add(callbacks);
        }
    }

    /**
     * @brief 등록된 ApplicationLifecycleCallbacks instance를 해제 시킨다.
     * @param callbacks ApplicationLifecycleCallbacks을 구현한 instance
     */
    public void removeApplicationLifeCycleCallbacks(ApplicationLifecycleCallbacks callbacks) {
        // ArrayList.remove(Object) drops only the first entry equal to callbacks. A callback added
        // twice stays registered once.
        callbackses.remove(callbacks);
    }

    /**
     * A callback must not add or remove callbacks from inside onCreate, or the iterator throws
     * ConcurrentModificationException.
     */
    public void onCreateApplication(Application application) {
        Iterator<ApplicationLifecycleCallbacks> iterator = callbackses.iterator();
        while(iterator.hasNext()) {
            ApplicationLifecycleCallbacks callbacks = iterator.next();
            callbacks.onCreate(application);
        }
    }

    public void onAttachBaseContext(Application application) {
        // 클래스가 있으면 미리 로드한다
        try {
            // Class.forName also runs the class's static initializer. If the class is absent, the
            // exception is only logged and attach continues.
            Class.forName("com.callalin.platform.auth.NXPVKontakte");
        } catch (Exception e) {
            ToyLog.d("Exception : " + e);
        }
    }
}
