/*
 * Tests how the time fragment handles a place picked elsewhere. With request code 888, RESULT_OK
 * and a network that is connected or connecting, it stores the code and a place string, then
 * renders again. Another request code, a cancelled result, a disconnected network or no network at
 * all each store nothing.
 */
package veldedor.app.prayertimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class PlaceResultTest extends AppTestBase {

    /** Delivers a result to the fragment as the phone does after the fragment asked for one. */
    private void handBack(int requestCode, int resultCode) {
        // The fragment, not the activity, starts the request, so the result is routed back to it;
        // the shadow then answers that same request.
        Intent request = new Intent("veldedor.app.prayertimes.PICK_PLACE");
        activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                .startActivityForResult(request, requestCode);
        shadowOf(activity).receiveResult(request, resultCode,
                new Intent().putExtra("code", "WLY01").putExtra("place", "Kuala Lumpur"));
    }

    private static void setActiveNetwork(NetworkInfo info) {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
    }

    @Test
    public void storesThePlaceHandedBackAndRendersAgain() {
        startAt(3.139f, 101.6869f);
        placePrefs().edit().putString("city", "Kuala Lumpur").commit();

        handBack(888, Activity.RESULT_OK);

        assertEquals("WLY01", placePrefs().getString("code", null));
        assertEquals("Kuala Lumpur State Country", placePrefs().getString("place", null));
        assertEquals("KUALA LUMPUR STATE COUNTRY", text(R.id.tf_current_location));
    }

    @Test
    public void storesNothingOfflineOrForAnotherResult() {
        startAt(3.139f, 101.6869f);

        handBack(777, Activity.RESULT_OK);
        handBack(888, Activity.RESULT_CANCELED);
        // An active network that is DISCONNECTED, and later no active network at all, both fail
        // ConnectionDetector's connected-or-connecting check.
        setActiveNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        handBack(888, Activity.RESULT_OK);
        setActiveNetwork(null);
        handBack(888, Activity.RESULT_OK);

        // Four different reasons to drop a result, checked by one assertion: none of them may
        // write the code.
        assertFalse(placePrefs().contains("code"));
    }
}
