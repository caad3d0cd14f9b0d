/*
 * Plays one Opus file with play/pause, stop, previous and next controls and a progress display
 * refreshed once a second. onCreate resolves the path from the launching intent. initPlayer then
 * shows the file name, startPlayer starts the shared OpusPlayer and wires the buttons, and
 * updatePlayer polls the position until the player stops working. The button runnables and the
 * polling loop share AUDIO_PATH, AUDIO_TRACK_POSITION and is_playing, all on the main thread.
 * Previous and next step through the list from FileUtility.getCachedFiles, and Revenue is driven
 * through the lifecycle.
 */
package grant.opus.file.player;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import grant.opus.file.player.revenue.Revenue;
import grant.opus.file.player.utility.FileUtility;
import grant.opus.file.player.utility.MusicUtility;

import java.util.ArrayList;
import java.util.Random;

import top.oply.opuslib.OpusPlayer;

public class OldOpusPlayerActivity extends AppCompatActivity {

    /**
     * Path passed to OpusPlayer.play. It stays null when the intent has neither data nor a
     * KEY_AUDIO_PATH extra, and initPlayer then skips setting the title.
     */
    private String AUDIO_PATH = "";
    /**
     * Index into FileUtility.getCachedFiles used by previous and next. OpusListActivity sends -1
     * for a file picked by path, so next then moves to index 0.
     */
    private int AUDIO_TRACK_POSITION = -1;

    /**
     * Tells the play button whether to pause or resume, and lets updatePlayer refresh the position
     * only while it is true.
     */
    boolean is_playing = false;
    boolean show_interstitial = true;

    public static String KEY_AUDIO_PATH = "KEY_AUDIO_PATH";
    public static String KEY_AUDIO_TRACK_POSITION = "KEY_AUDIO_TRACK_POSITION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opus_audio_player);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        getSupportActionBar().setSubtitle(getString(R.string.audio_player));

        // A data URI from another app is applied first, and a KEY_AUDIO_PATH extra checked below
        // overrides it.
        AUDIO_PATH = getIntent().getDataString();

        if (AUDIO_PATH != null && AUDIO_PATH.contains("file://")) {
            AUDIO_PATH = getIntent().getData().getPath();
            show_interstitial = false;
        }

        if (getIntent().hasExtra(KEY_AUDIO_PATH)) {
            // The extra is read as a CharSequence, which also accepts the String that
            // OpusListActivity puts.
            AUDIO_PATH = getIntent().getExtras().getCharSequence(KEY_AUDIO_PATH).toString();
            AUDIO_TRACK_POSITION = getIntent().getExtras().getInt(KEY_AUDIO_TRACK_POSITION);
        }

        initPlayer();

        revenue = new Revenue(this, findViewById(R.id.ad_layout));
        revenue.initializeAdmobSDK(false);
        revenue.setAdSpace(findViewById(R.id.ad_space));
        revenue.initialize();
    }

    /**
     * Shows the text after the last '/' as the title, so "/sdcard/a/b.opus" gives "b.opus", then
     * starts playback and polling. Previous and next call it again after changing AUDIO_PATH.
     */
    private void initPlayer() {

        if (AUDIO_PATH != null) {
            TextView titleTextView = findViewById(R.id.title);
            titleTextView.setText(AUDIO_PATH.substring(AUDIO_PATH.lastIndexOf("/") + 1));
        }

        startPlayer();
        updatePlayer();
    }

    /**
     * Polling delay in milliseconds for updatePlayer's postDelayed.
     */
    long ONE_SECOND = 1000;

    /**
     * Gets the OpusPlayer singleton, plays AUDIO_PATH and sets the seek bar maximum to the
     * reported duration, so updatePlayer can pass positions straight to setProgress. It also
     * registers every control listener again, replacing the earlier ones on each call.
     */
    private void startPlayer() {

        opusPlayer = OpusPlayer.getInstance();
        opusPlayer.play(AUDIO_PATH);

        is_playing = true;
        Toast.makeText(this, "Playing", Toast.LENGTH_SHORT).show();
        ((FloatingActionButton) findViewById(R.id.play)).setImageResource(R.drawable.pause_player);

        long duration = opusPlayer.getDuration();

        ((TextView) findViewById(R.id.audio_play_duration)).setText(getString(R.string.start_time));
        ((TextView) findViewById(R.id.audio_duration)).setText(MusicUtility.geTimeDisplay(duration));
        ((SeekBar) findViewById(R.id.audio_progress)).setMax((int) (duration));
        ((SeekBar) findViewById(R.id.audio_progress)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                opusPlayer.isWorking();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Each control hides itself and acts 50 ms later, so it cannot be tapped again
                // until the delayed work runs.
                view.setVisibility(View.INVISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        view.setVisibility(View.VISIBLE);
                        ArrayList<String> files = FileUtility.getCachedFiles(OldOpusPlayerActivity.this);
                        // Without a cached list there is nothing to step through.
                        if (files == null) {
                            return;
                        }

                        // Stepping back stops at the start instead of wrapping. From 0 or -1 the
                        // index clamps to 0 and returns without changing track, and from 3 it
                        // plays files[2].
                        AUDIO_TRACK_POSITION--;
                        if (AUDIO_TRACK_POSITION < 0) {
                            AUDIO_TRACK_POSITION = 0;
                            return;
                        }

                        // The current track is stopped before initPlayer starts the new one.
                        if (opusPlayer.isWorking()) {
                            opusPlayer.stop();
                        }

                        AUDIO_PATH = files.get(AUDIO_TRACK_POSITION);
                        initPlayer();

                    }
                }, 50);
            }
        });

        findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.setVisibility(View.INVISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        view.setVisibility(View.VISIBLE);

                        // Both branches call toggle, and is_playing only decides which toast, icon
                        // and follow-up apply.
                        if (is_playing) {
                            Toast.makeText(OldOpusPlayerActivity.this, "Paused", Toast.LENGTH_SHORT).show();
                            is_playing = false;
                            ((FloatingActionButton) findViewById(R.id.play)).setImageResource(R.drawable.play_player);
                            opusPlayer.toggle(AUDIO_PATH);
                        } else {
                            Toast.makeText(OldOpusPlayerActivity.this, "Playing", Toast.LENGTH_SHORT).show();
                            is_playing = true;
                            ((FloatingActionButton) findViewById(R.id.play)).setImageResource(R.drawable.pause_player);
                            opusPlayer.toggle(AUDIO_PATH);
                            // Resuming starts the progress polling again.
                            updatePlayer();
                        }

                    }
                }, 50);
            }
        });

        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.setVisibility(View.INVISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        view.setVisibility(View.VISIBLE);
                        Toast.makeText(OldOpusPlayerActivity.this, "Stopped", Toast.LENGTH_SHORT).show();
                        // Clearing is_playing stops updatePlayer from refreshing the position
                        // label.
                        is_playing = false;
                        opusPlayer.stop();
                    }
                }, 50);
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                view.setVisibility(View.INVISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        view.setVisibility(View.VISIBLE);

                        ArrayList<String> files = FileUtility.getCachedFiles(OldOpusPlayerActivity.this);
                        if (files == null) {
                            return;
                        }

                        // Next wraps around: with 5 files, index 4 becomes 5 and resets to 0, and
                        // from -1 it becomes 0 and plays the first file.
                        AUDIO_TRACK_POSITION++;

                        if (AUDIO_TRACK_POSITION >= files.size()) {
                            AUDIO_TRACK_POSITION = 0;
                        }

                        if (opusPlayer.isWorking()) {
                            opusPlayer.stop();
                        }

                        AUDIO_PATH = files.get(AUDIO_TRACK_POSITION);
                        initPlayer();

                    }
                }, 50);
            }
        });
    }

    /**
     * Returns a uniform integer in [min, max] inclusive. For min 1 and max 6, nextInt(6) yields
     * 0..5 and adding 1 gives 1..6.
     */
    private int getRandomNumber(int min, int max) {
        return (new Random()).nextInt((max - min) + 1) + min;
    }

    /**
     * Compares with != 0 rather than == 1 so that negative odd values count too, since -3 % 2 is
     * -1.
     */
    private boolean isOdd(int val) {
        return (val % 2 != 0);
    }

    /**
     * Assigned in startPlayer, and the lifecycle and menu methods use it without a null check.
     */
    private OpusPlayer opusPlayer = null;

    /**
     * Refreshes the position label and seek bar now, then checks again after ONE_SECOND. While the
     * player reports working it reschedules itself. Once it stops, it clears is_playing, moves the
     * display to the seek bar maximum and restores the play icon.
     */
    private void updatePlayer() {

        if (is_playing) {
            // Cast to int to match the seek bar, whose maximum came from getDuration, and both
            // values go through the same geTimeDisplay.
            int seconds = (int) opusPlayer.getPosition();
            ((TextView) findViewById(R.id.audio_play_duration)).setText(MusicUtility.geTimeDisplay(seconds));
            ((SeekBar) findViewById(R.id.audio_progress)).setProgress(seconds);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (opusPlayer.isWorking()) {
                    updatePlayer();
                } else {
                    is_playing = false;
                    int seconds = ((SeekBar) findViewById(R.id.audio_progress)).getMax();
                    ((TextView) findViewById(R.id.audio_play_duration)).setText(MusicUtility.geTimeDisplay(seconds));
                    ((SeekBar) findViewById(R.id.audio_progress)).setProgress(seconds);
                    ((FloatingActionButton) findViewById(R.id.play)).setImageResource(R.drawable.play_player);
                }
            }
        }, ONE_SECOND);
    }


    /**
     * Created at the end of onCreate, and each lifecycle forward below is skipped while it is
     * null.
     */
    Revenue revenue = null;

    @Override
    public void onStart() {
        super.onStart();
        if (revenue != null) {
            revenue.onStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (revenue != null) {
            revenue.onPause();
        }
        // Playback ends whenever the activity is paused.
        opusPlayer.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (revenue != null) {
            revenue.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (revenue != null) {
            revenue.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (revenue != null) {
            revenue.onDestroy();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The player is stopped and released before the interstitial and finish(), so no audio
        // continues after leaving. A file opened by another app shows no interstitial.
        if (item.getItemId() == android.R.id.home) {

            opusPlayer.stop();
            opusPlayer.release();

            if (show_interstitial) {
                revenue.onShowInterstitial();
            }

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
