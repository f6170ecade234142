/*
 * Runs WelcomeActivity under Robolectric against OperatorServer, which refuses every activation
 * and login. It checks the refusal toast and MessageDialog, the order of the requests sent, that
 * empty or non-numeric result codes count as refusals, and the NetworkDialog that connectivity
 * broadcasts show and hide. Each test gets a new server on a free loopback port. The JVM HTTP
 * proxy properties send plain HTTP requests to it whatever host they name, so its request log
 * shows what the activity asked for.
 */
package com.dorravik.newvideotwo.module.welcome;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.dorravik.newvideotwo.Loop;
import com.dorravik.newvideotwo.NewDTVApp;
import com.dorravik.newvideotwo.api.ActivateResult;
import com.dorravik.newvideotwo.api.LoginResult;
import com.dorravik.newvideotwo.view.MessageDialog;
import com.dorravik.newvideotwo.view.NetworkDialog;
import com.dorravik.wonderfulreplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.OperatorServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private OperatorServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port. The proxy properties are set only after the server is bound,
        // so they carry its real port.
        server = new OperatorServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() {
        // Clearing the properties keeps later tests from sending HTTP to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Waits for the refusal's MessageDialog and checks it and the toast before it. */
    private Dialog refusal(Dialog before) {
        // ShadowDialog keeps returning the last dialog shown, so the wait also requires a dialog
        // other than `before`. Without that, an earlier refusal would end the wait at once.
        Loop.until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog
                && ShadowDialog.getLatestDialog() != before);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String fail = RuntimeEnvironment.getApplication().getString(R.string.activate_fail);
        assertEquals(fail, ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        // The toast joins activate_fail, a space and the server's info text.
        assertEquals(fail + " device not licensed", ShadowToast.getTextOfLatestToast());
        return dialog;
    }

    @Test
    public void activationAndLoginAreRefused() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        String version = ((TextView) welcome.findViewById(R.id.tv_version)).getText().toString();
        // The prefix "V:1.0\r\nMAC:" is 11 characters long, so a length above 12 needs at least
        // two more characters after it.
        assertTrue(version, version.startsWith("V:1.0\r\nMAC:") && version.length() > 12);
        Dialog first = refusal(null);
        // A refused activation is sent once more before the dialog appears.
        assertEquals(Arrays.asList("activate", "activate"), server.getRequests());

        // a stored uid, encrypted as CryptoUtil decrypts it
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("KEY_HERE".getBytes("UTF-8")), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        String uid = Base64.getEncoder().encodeToString(cipher.doFinal("4711".getBytes("UTF-8")));
        // commit writes synchronously, so the next activity already finds the uid.
        NewDTVApp.preferences.edit().putString("uid", uid).commit();
        // With a uid stored, the new activity logs in first. The server log keeps the first
        // activity's two requests ahead of its own.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertNotSame(first, refusal(first));
        // falling back to activation after the logins gives it its retry again
        assertEquals(Arrays.asList("activate", "activate", "login", "login", "activate", "activate"), server.getRequests());
    }

    @Test
    public void emptyOrNonNumericCodesAreFailures() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Dialog first = refusal(null);
        ActivateResult activated = new ActivateResult();
        activated.code = "";
        activated.info = "device not licensed";
        // Calling the callback directly sends no request, so the empty code alone must bring the
        // next refusal. info supplies the text that the toast is checked against.
        welcome.activateCallback.onResult(activated);
        Dialog second = refusal(first);
        LoginResult loggedIn = new LoginResult();
        loggedIn.code = "x";
        // This result has no info. The failed login falls back to activation, which the server
        // refuses twice more, giving the last two "activate" entries and the toast text that
        // refusal() checks.
        welcome.loginCallback.onResult(loggedIn);
        assertNotSame(second, refusal(second));
        assertEquals(Arrays.asList("activate", "activate", "activate", "activate"), server.getRequests());
    }

    @Test
    public void networkLossShowsNetworkDialog() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        refusal(null);
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);

        // With no active network, the activity shows a NetworkDialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        Dialog down = ShadowDialog.getLatestDialog();
        assertTrue(down instanceof NetworkDialog && down.isShowing());

        shadowOf(connectivity).setActiveNetworkInfo(up);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertFalse(down.isShowing());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        // Losing the network again reshows the same dialog object rather than building a new one.
        assertTrue(down.isShowing());
        down.findViewById(R.id.btn_settings).performClick();
        // The settings button opens the system Settings activity and dismisses the dialog.
        assertEquals("com.android.settings.Settings",
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertFalse(down.isShowing());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        Dialog again = ShadowDialog.getLatestDialog();
        // After the settings button, the next loss of network builds a new NetworkDialog instead
        // of reusing the dismissed one.
        assertTrue(again instanceof NetworkDialog && again != down && again.isShowing());
        again.findViewById(R.id.btn_exit).performClick();
        assertTrue(welcome.isFinishing());
    }
}
