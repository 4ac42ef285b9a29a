/*
 * Reports network connectivity as an App Inventor non-visible component, both on demand through
 * IsConnected and as OnConnect and OnDisconnect events. The constructor gets the connectivity
 * service, builds a receiver for connectivity broadcasts, registers it with the activity and asks
 * the form to call onDestroy, which unregisters that same receiver. The receiver and IsConnected
 * both read the active network from the shared ConnectivityManager. The receiver hands event
 * dispatch to the UI thread.
 */
package com.talmevan.Net;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.OnDestroyListener;

@DesignerComponent(version = 1, description = "An extension to get some information about network<br>Developed by Alex Rivera", category = ComponentCategory.EXTENSION, nonVisible = true, iconName = "https://icons.example/extension-icon.png")
@SimpleObject(external = true)
public final class Net extends AndroidNonvisibleComponent implements OnDestroyListener {

    /**
     * Holds the same object as context, taken from container.$context(); it is used for receiver
     * registration and runOnUiThread.
     */
    public Activity activity;
    public Context context;
    /**
     * Set once in the constructor and shared by the receiver and IsConnected.
     */
    public ConnectivityManager connectivityManager;
    public NetworkInfo networkInfo;
    /**
     * Final because onDestroy must pass the exact instance that was registered; unregistering a
     * different instance would not match the registration.
     */
    public final BroadcastReceiver broadcastReceiver;

    public Net(ComponentContainer container) {
        super(container.$form());
        activity = container.$context();
        context = container.$context();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Raises OnConnect / OnDisconnect on the UI thread whenever connectivity changes
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent != null) {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            // The extras only gate the check. The state is read from the current
                            // active network, not from the broadcast.
                            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                            // No active network, and every state other than CONNECTED, including
                            // CONNECTING and SUSPENDED, raises OnDisconnect.
                            if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                                // runOnUiThread runs the runnable at once when already on the UI
                                // thread, otherwise it queues it there.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        OnConnect();
                                    }
                                });
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        OnDisconnect();
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure while querying is printed and swallowed, so that broadcast raises
                    // no event.
                    e.printStackTrace();
                }
            }
        };
        // The receiver is registered in the constructor, so events can fire as soon as the
        // component exists, and unregistered when the screen is destroyed. The filter admits only
        // CONNECTIVITY_ACTION broadcasts.
        activity.registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Without this registration onDestroy would never be called and the receiver would stay
        // registered after the screen closes.
        form.registerForOnDestroy(this);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in the constructor.
        activity.unregisterReceiver(broadcastReceiver);
    }

    @SimpleFunction(description = "Returns true if device is connected to internet (either using mobile connection or wifi)")
    public boolean IsConnected() {
        // Stays false when there is no active network or the query throws.
        boolean isConnected = false;
        try {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // Uses the active network's own connected flag; no remote host is contacted.
                isConnected = activeNetwork.isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConnected;
    }

    @SimpleEvent(description = "Event raised when device connects to internet")
    public void OnConnect() {
        // The event name string must match the block's event name for the dispatch to reach the
        // user's handler.
        EventDispatcher.dispatchEvent(this, "OnConnect");
    }

    @SimpleEvent(description = "Event raised when device disconnects from internet")
    public void OnDisconnect() {
        EventDispatcher.dispatchEvent(this, "OnDisconnect");
    }
}
