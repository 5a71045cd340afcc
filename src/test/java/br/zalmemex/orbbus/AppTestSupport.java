package br.zalmemex.orbbus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.zalmemex.orbbus.backend.BackendServer;
import br.zalmemex.orbbus.singletons.AppController;
import br.zalmemex.orbbus.ui.activities.LoginActivity;
import br.zalmemex.orbbus.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend stand-in, which moves vehicles only when a
 * test calls advance().
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestSupport {

    protected static BackendServer backend;
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        System.setProperty("backend.tickMillis", "0");
        backend = BackendServer.start();
    }

    @Before
    public void resetBackend() {
        backend.setFailing(null);
        backend.setEmpty(null);
        backend.reset();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper while the network threads work, until the condition holds. */
    protected static void pumpUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            pump(30);
        }
    }

    /** The stand-in answers only after the given delay, as over a network too slow for the app's timeouts. */
    protected static void slowNetwork(long millis) {
        System.setProperty("backend.latencyMillis", String.valueOf(millis));
    }

    protected static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Logs in through the login screen and returns the activity it opened. */
    protected static Intent login(String user, String password) {
        ActivityController<LoginActivity> controller = launch(LoginActivity.class, intent(LoginActivity.class));
        LoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.usuario)).setText(user);
        ((EditText) activity.findViewById(R.id.senha)).setText(password);
        activity.findViewById(R.id.entrar).performClick();
        pumpUntil(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Logs maria in, unless a session is stored already, and returns the route list's intent. */
    protected static Intent loginMaria() {
        if (!prefsEmpty("Token")) return intent(MainActivity.class);
        return login("maria", "onibus123");
    }

    /** The next activity the given one started that is of the given type, or null. */
    protected static Intent started(Activity activity, Class<?> type) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
        }
        return null;
    }

    protected static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller;
    }

    /**
     * The screens of a test go away with it, and its requests with them: nothing of one test
     * reaches the next one's main looper.
     */
    @After
    public void closeScreens() {
        System.clearProperty("backend.latencyMillis");
        for (int i = launched.size() - 1; i >= 0; i--) {
            try {
                launched.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        launched.clear();
        AppController.getInstance().getRequestQueue().cancelAll(request -> true);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return launch(type, intent).get();
    }

    protected static Intent intent(Class<?> type) {
        return new Intent(app(), type);
    }

    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The options menu an AppCompat activity built, read from its delegate's panel. */
    protected static Menu menu(AppCompatActivity activity) {
        try {
            Object delegate = activity.getDelegate();
            Method getPanelState = delegate.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
            getPanelState.setAccessible(true);
            Object panel = getPanelState.invoke(delegate, Window.FEATURE_OPTIONS_PANEL, false);
            Field menu = panel.getClass().getDeclaredField("menu");
            menu.setAccessible(true);
            return (Menu) menu.get(panel);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static boolean prefsEmpty(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE).getAll().isEmpty();
    }
}
