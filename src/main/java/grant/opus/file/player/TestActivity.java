/*
 * Starts ReminderService from onCreate without setting any layout of its own.
 */
package grant.opus.file.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import grant.opus.file.player.service.ReminderService;

/**
 * Starts ReminderService; the reminder's notification brings this screen back.
 */
public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 26 and later this requires the service to call startForeground promptly; on older
        // versions ContextCompat falls back to startService.
        ContextCompat.startForegroundService(this, new Intent(this, ReminderService.class));
    }
}
