/*
 * Gives Robolectric tests a fresh StubServer for each test, running on a copy of stubs/data in a
 * temporary folder. It adds helpers that launch and follow activities, drive the main looper and
 * read the texts on screen. startServer sets app, data and server before each test, and stopServer
 * stops the server and closes any socket that answerEveryRequestWith opened. The https handler
 * reads the port property each time it opens a URL, so changing that property sends the app's
 * requests elsewhere partway through a test.
 */
package api.stupidsid.studyresources;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in server, serving a fresh copy of stubs/data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    /**
     * Its folders are deleted after each test, so forms posted under data never reach the next
     * one.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected StubServer server;
    protected File data;
    protected Application app;
    /**
     * Null until answerEveryRequestWith runs; closing it also ends that method's accept loop.
     */
    private ServerSocket raw;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        data = tmp.newFolder("data");
        // Copying keeps whatever a test posts out of stubs/data.
        server = StubServer.startOnCopy(new File("stubs/data"), data);
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
        if (raw != null) raw.close();
    }

    /** Points the app's https:// URLs at a server that answers every request with these bytes, then hangs up. */
    protected void answerEveryRequestWith(String response) throws IOException {
        raw = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The thread keeps this socket rather than the field, so a later call that replaces raw
        // leaves it serving the old socket.
        ServerSocket socket = raw;
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket s = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    // Drops the request line and the headers up to the blank line; any body is
                    // ignored.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) { }
                    s.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
                } catch (IOException closed) { }
            }
        });
        thread.setDaemon(true);
        thread.start();
        // From here on the app's https requests reach this socket instead of the StubServer.
        System.setProperty(StubServer.PORT_PROPERTY, String.valueOf(socket.getLocalPort()));
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        // Each pass runs the queued main-looper tasks before checking, so posted callbacks get to
        // run; with 10 ms sleeps that makes about 1000 passes.
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // A condition that throws, or an interrupted sleep, fails the test with what as the
            // message.
            throw new AssertionError(what, e);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launches the activity that the app asked Android to start last. */
    protected Activity follow() {
        Intent intent = nextStarted();
        try {
            // The intent must name a component class, and it is passed on whole so the activity
            // receives its extras.
            return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected Intent nextStarted() {
        // Each started intent is handed out only once, so a second call sees another intent or
        // fails.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue("an activity was started", intent != null);
        return intent;
    }

    protected void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected void goOffline() {
        // A test that comes back online must have saved the NetworkInfo before calling this.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    protected void prefs(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    /** The texts of the visible TextViews below the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view cuts off its whole subtree, and empty TextViews are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The text of the Snackbar the activity shows, or null. */
    protected static String snackbar(Activity activity) {
        // The id is searched across the whole window, and null means no Snackbar view is attached.
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : String.valueOf(text.getText());
    }

    protected static List<String> screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
