package cloud.torviria.mohamedomranbthl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the part of Android's work that Robolectric leaves out, and no more: each started intent
 * (a sent service PendingIntent among them) goes to the service of its component, created once and
 * kept while it runs; a bind of a given intent is answered with that service's binder; the
 * loopers are idled until nothing is left to do.
 */
final class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** Every started intent delivered so far, in order. */
    final List<Intent> delivered = new ArrayList<>();
    /** When set, run() leaves the other threads' loopers alone, so a test can act while one is busy. */
    boolean mainOnly;

    /** The running service of that class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Answers binds of each intent (action and component) with its service's binder. */
    AndroidHost answerBinds(Intent... intents) {
        for (Intent intent : intents) {
            Service service = service(serviceClass(intent.getComponent()));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), service.onBind(intent));
        }
        return this;
    }

    /** Destroys the running service of that class, as Android does when it stops. */
    void destroy(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = services.remove(serviceClass.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Delivers started intents and idles every looper until all is quiet. */
    void run() {
        for (int round = 0; round < 10000; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!mainOnly && looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                Class<? extends Service> serviceClass = serviceClass(started.getComponent());
                service(serviceClass);
                delivered.add(started);
                services.get(serviceClass.getName()).withIntent(started).startCommand(0, ++startId);
            } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new AssertionError("the app never went quiet");
    }

    /** Runs until the condition holds, for work that ends on a thread of its own. */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            run();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
