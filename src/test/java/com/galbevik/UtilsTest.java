/*
 * Robolectric checks of how Utils reports errors to the user: a snackbar requested off the main
 * thread still appears, and a failed request while the network is up is shown as a server-side
 * error.
 */
package com.galbevik;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.galbevik.Config.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void snackBarShowsWhenCalledFromAWorkerThread() throws Exception {
        Activity activity = Robolectric.buildActivity(ActionActivity.class).setup().get();
        Thread worker = new Thread(() -> Utils.showSnackBar(activity, "Sorry, something went wrong"));
        worker.start();
        // join makes sure the worker's call has returned before the wait starts, so the snackbar
        // must come from work that call handed on.
        worker.join();
        assertEquals("Sorry, something went wrong", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(activity)));
    }

    @Test
    public void failedRequestWithTheNetworkUpBlamesTheServer() throws Exception {
        // build/hosts resolves the probe's google.com to this machine, as a working network would.
        Activity activity = Robolectric.buildActivity(ActionActivity.class).setup().get();
        Utils.isConnected(activity);
        assertEquals("Sorry, something went wrong", AppTestSupport.waitFor(() -> AppTestSupport.snackbar(activity)));
    }
}
