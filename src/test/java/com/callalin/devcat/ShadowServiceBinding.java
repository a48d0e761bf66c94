/*
 * Replaces Robolectric's context binding so a bound service really runs: the named class is built
 * and created, its onBind binder is registered with the shadow application so the superclass call
 * delivers it to the connection, and the controller is kept per connection until unbind tears the
 * service down.
 */
package com.callalin.devcat;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part in binding a service: creates the service named by the intent, hands its
 * onBind binder to the connection, and unbinds it again.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceBinding extends ShadowContextImpl {
    /** The service created by the latest bind, for reading its state after the run. */
    public static Service lastService;

    private final Map<ServiceConnection, ServiceController<? extends Service>> bound = new HashMap<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // create runs the service's onCreate before onBind, in the same order Android uses.
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
            lastService = controller.get();
            IBinder binder = lastService.onBind(intent);
            bound.put(conn, controller);
            // Without this registration the inherited bindService would not hand this binder to
            // the connection.
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        } catch (ClassNotFoundException e) {
            // A component naming no class on the classpath fails the bind outright instead of
            // returning false.
            throw new IllegalArgumentException(e);
        }
        return super.bindService(intent, conn, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        ServiceController<? extends Service> controller = bound.remove(conn);
        // An unknown connection only reaches the superclass; unbind then destroy runs the
        // service's onUnbind and onDestroy.
        if (controller != null) {
            controller.unbind().destroy();
        }
        super.unbindService(conn);
    }
}
