/*
 * Shows one fixed screen inflated from the activity_info layout; it keeps no state and does
 * nothing else when created.
 */
package garteno.app.battery;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells what the foreground-service permission and the ongoing notification are for.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
    }
}
