package com.talmevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts Screen1 under Robolectric as Android starts an activity, then sends the connectivity
// broadcast that the device sends when its network changes. The README's start command runs it.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Screen1 screen = Robolectric.buildActivity(Screen1.class).setup().get();
        // Net raises no event for a connectivity broadcast without this extra.
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        // The receiver runs on the main looper, so without idling the test ends before Net raises
        // its event.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
