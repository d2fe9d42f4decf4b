package com.galdalia.ramezgalal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the services that the app starts: each started intent is handed to the
 * one running instance of its service, created on first use.
 */
final class StartedServices {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, as on Android; get creates it and destroy removes it.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    // Robolectric lists bind intents among the started ones; Android starts no command for them
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;

    <T extends Service> T get(Class<T> cls) {
        return cls.cast(running.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get()));
    }

    /** Lets the app bind cls: binding hands it the running instance's binder. */
    void allowBinding(Class<? extends Service> cls) {
        final Intent intent = new Intent(app, cls);
        bindIntents.add(new Intent.FilterComparison(intent));
        // get(cls) creates and starts the service now if it is not yet running.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
            get(cls).onBind(intent));
    }

    /** Stops the service as Android would, so that the next get makes a new one. */
    void destroy(Class<? extends Service> cls) {
        final Service service = running.remove(cls);
        if (service != null) {
            service.onDestroy();
        }
    }

    /** Stops every service, so that none of them hears the next test's broadcasts. */
    void destroyAll() {
        // The keys are copied because destroy removes entries from running, which would break
        // iteration over the live key set.
        for (Class<?> cls : new ArrayList<>(running.keySet())) {
            destroy(cls.asSubclass(Service.class));
        }
    }

    void runStarted() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // FilterComparison ignores extras, so only a started intent equal to the bind intent
            // apart from its extras is skipped.
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                final Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
                get(cls).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs started services and the main looper until done holds; fails after 10 s. */
    void await(BooleanSupplier done) {
        final long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Services run before the looper idles, and the loop repeats, so work either one hands
            // to the other is picked up on a later pass.
            runStarted();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The deadline is checked after done, so a condition that holds on the last pass still
            // succeeds.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
