/*
 * Puts a single TimeFragment into the window's content area when the activity is first created;
 * all further screen work is left to that fragment.
 */
package veldedor.app.prayertimes;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import veldedor.app.prayertimes.fragments.TimeFragment;

/**
 * The launcher activity: shows TimeFragment as its whole content.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a re-creation, such as a rotation, the fragment manager restores the earlier fragment
        // itself, so adding one again would stack a second TimeFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new TimeFragment())
                    .commit();
        }
    }
}
