/*
 * Checks Net against Robolectric's ConnectivityManager. Each test sets the active network's state,
 * then either reads IsConnected or sends the connectivity broadcast and reads which events reached
 * the screen. A test Form subclass records every event name it is handed, so a broadcast's outcome
 * is the ordered list of names. setUp builds a fresh activity and Net for each test. The last test
 * also destroys the activity to check that no event follows.
 */
package com.talmevan.Net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetTest {

    public static class Screen extends Form {
        /**
         * One list serves every broadcast in a test, so a later broadcast's names are appended
         * after earlier ones rather than replacing them.
         */
        final List<String> events = new ArrayList<String>();

        @Override
        public void dispatchEvent(AndroidNonvisibleComponent component, String eventName) {
            events.add(eventName);
        }
    }

    private ActivityController<Screen> controller;
    private Screen screen;
    private Net net;
    private ConnectivityManager connectivityManager;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Screen.class).setup();
        screen = controller.get();
        net = new Net(screen);
        connectivityManager = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setActiveNetwork(NetworkInfo.DetailedState state) {
        // Null clears the active network. Otherwise the network is Wi-Fi and available, and it is
        // marked connected only for CONNECTED, so CONNECTING gives a network that exists but is
        // not connected.
        NetworkInfo info = state == null ? null : ShadowNetworkInfo.newInstance(state,
                ConnectivityManager.TYPE_WIFI, 0, true, state == NetworkInfo.DetailedState.CONNECTED);
        shadowOf(connectivityManager).setActiveNetworkInfo(info);
    }

    private List<String> broadcast(boolean withExtras) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (withExtras) {
            // Without this extra no event is expected, as the last test checks.
            intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
        screen.sendBroadcast(intent);
        // Runs the queued main-looper work so the receiver has handled the broadcast before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.events;
    }

    @Test
    public void isConnectedFollowsTheActiveNetwork() {
        setActiveNetwork(NetworkInfo.DetailedState.CONNECTED);
        assertTrue(net.IsConnected());
        setActiveNetwork(NetworkInfo.DetailedState.DISCONNECTED);
        assertFalse(net.IsConnected());
        setActiveNetwork(null);
        assertFalse(net.IsConnected());
    }

    @Test
    public void connectivityBroadcastRaisesOnConnectWhenConnected() {
        setActiveNetwork(NetworkInfo.DetailedState.CONNECTED);
        assertEquals(List.of("OnConnect"), broadcast(true));
    }

    @Test
    public void connectivityBroadcastRaisesOnDisconnectForAnyOtherState() {
        // CONNECTING serves as an example of any state other than CONNECTED.
        setActiveNetwork(NetworkInfo.DetailedState.CONNECTING);
        assertEquals(List.of("OnDisconnect"), broadcast(true));
    }

    @Test
    public void connectivityBroadcastRaisesOnDisconnectWithoutActiveNetwork() {
        setActiveNetwork(null);
        assertEquals(List.of("OnDisconnect"), broadcast(true));
    }

    @Test
    public void noEventWithoutExtrasOrAfterTheScreenIsDestroyed() {
        setActiveNetwork(NetworkInfo.DetailedState.CONNECTED);
        assertTrue(broadcast(false).isEmpty());
        // Destroying runs Form.onDestroy, which calls each listener registered through
        // registerForOnDestroy; after that, a broadcast even with extras adds nothing.
        controller.destroy();
        assertTrue(broadcast(true).isEmpty());
    }
}
