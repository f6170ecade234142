/*
 * Every HTTP request of the run goes to a local OperatorServer through the JVM proxy properties,
 * so the server answers whatever host the app asks for. The welcome screen runs until it has made
 * two requests and shows a dialog. Then the server address is stored, MainActivity is built, and
 * the run waits until programs are listed and the EPG requests are done.
 */
package com.dorravik.newvideotwo;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorravik.newvideotwo.module.main.MainActivity;
import com.dorravik.newvideotwo.module.welcome.WelcomeActivity;
import com.dorravik.wonderfulreplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.OperatorServer;

/**
 * The start (README): Robolectric as the host. Starts the operator stand-in server, launches the
 * launcher (WelcomeActivity) against it and prints what it shows, then opens MainActivity directly,
 * behind the licence gate, and prints its lists once channels and EPG have arrived. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server.port property picks a fixed port; when it is unset, 0 is passed.
        OperatorServer server = new OperatorServer(Integer.getInteger("server.port", 0));
        // The standard http.proxyHost and http.proxyPort properties make HttpURLConnection send
        // plain-HTTP requests to this server whatever host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.out.println("== operator stand-in on " + server.getAddress());

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        System.out.println("== WelcomeActivity: " + texts(welcome.findViewById(R.id.tv_version)));
        // Loop fails the run after 10 s if the welcome screen never makes two requests and shows a
        // dialog.
        Loop.until(() -> server.getRequests().size() >= 2 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        System.out.println("auth server asked: " + server.getRequests());
        printToasts();
        printDialog();
        // Clearing the shadow dialogs keeps the welcome dialog out of the later printDialog.
        ShadowDialog.reset();

        // commit writes synchronously, so the address is stored before MainActivity is created.
        NewDTVApp.preferences.edit().putString(NewDTVApp.KEY_SERVER_ADDRESS, server.getAddress()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView programs = main.findViewById(R.id.program_list);
        // 99 EPG requests is the count MainActivityTest asserts for one complete poll.
        Loop.until(() -> programs.getAdapter() != null && programs.getAdapter().getItemCount() > 0
                && server.getRequests().stream().filter("epg"::equals).count() >= 99);
        System.out.println("== MainActivity (server " + NewDTVApp.getServerAddress() + ")");
        System.out.println("dates:    " + texts(main.findViewById(R.id.date_list)));
        System.out.println("channels: " + texts(main.findViewById(R.id.channel_list)));
        System.out.println("channel_name: " + texts(main.findViewById(R.id.channel_name)));
        System.out.println("programs: " + texts(programs));
        printToasts();
        printDialog();
        server.stop();
    }

    /**
     * Resets after printing, so the next call shows only toasts raised since then.
     */
    private static void printToasts() {
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
    }

    private static void printDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
    }

    /** The texts shown in a view and its children, one list entry per row of a list. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                out.add(String.join(" ", texts(list.getChildAt(i))));
            }
        } else if (view instanceof TextView) {
            // Each "\r\n" pair becomes a space so the entry prints on one line.
            out.add(((TextView) view).getText().toString().replace("\r\n", " "));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
