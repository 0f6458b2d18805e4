/*
 * Shows SettingsFragment in the content area. It is added only on a fresh start; after recreation
 * the fragment manager restores the existing one, so no second copy is stacked.
 */
package box.media.audiator.audio.mp3.video.convert;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts SettingsFragment; the main activity restarts when this one returns.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
