/*
 * Lists the Opus files found on storage, filters them by name as the user types, and opens a
 * chosen file in OldOpusPlayerActivity. On Android M and later the storage scan waits for the
 * write-storage permission, and on older versions it runs at once. scanStorage hands the views to
 * FileUtility and fills the RecyclerView from its cached list, while search reads the FileList
 * singleton through filterFilesByName. pickFileDialog and pickFile let the user browse internal
 * storage or the first SD card path instead, and menu items cover refresh, ads, sharing and exit.
 */
package grant.opus.file.player;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.obsez.android.lib.filechooser.ChooserDialog;

import grant.opus.file.player.adapter.OpusListAdapter;
import grant.opus.file.player.cache.FileList;
import grant.opus.file.player.revenue.Revenue;
import grant.opus.file.player.utility.DialogUtility;
import grant.opus.file.player.utility.FileUtility;
import grant.opus.file.player.utility.MenuOptionsUtility;
import grant.opus.file.player.utility.SdCardUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class OpusListActivity extends AppCompatActivity {

    /**
     * Last submitted search text, reset to empty when the search view closes.
     */
    String query = "";
    Revenue revenue = null;
    /**
     * Shared by scanning, search and refresh, which each replace or update its OpusListAdapter.
     */
    RecyclerView rv = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setHasFixedSize(true);

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The button hides itself and opens the picker 50 ms later, so it cannot be tapped
                // twice meanwhile.
                view.setVisibility(View.INVISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        view.setVisibility(View.VISIBLE);

                        pickFileDialog();
                    }
                }, 50);
            }
        });

        // Runtime permission requests apply from M on, so older versions scan immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions();
        } else {
            scanStorage();
        }

        revenue = new Revenue(this, findViewById(R.id.ad_layout));
        revenue.setAdSpace(findViewById(R.id.ad_space));
        revenue.initialize();
    }

    /**
     * Passes the list, the loading and no-media views and the extension to FileUtility. It then
     * sets a new adapter built from FileUtility.getCachedFiles, replacing any previous one.
     */
    public void scanStorage() {
        FileUtility.scanStorage(this, rv, findViewById(R.id.loading), findViewById(R.id.no_media), FILE_EXTENTION);
        rv.setAdapter(new OpusListAdapter(this, FileUtility.getCachedFiles(this)));
    }

    /**
     * Extension without a dot, handed to the storage scan, while pickFile checks the ".opus"
     * suffix on its own.
     */
    protected static final String FILE_EXTENTION = "opus";

    /**
     * With no SD card path the chooser opens straight on external storage. Otherwise a
     * single-choice dialog lets the user pick between external storage and the first SD card path.
     */
    public void pickFileDialog() {

        ArrayList<String> sd_card_paths = SdCardUtility.getSdCardPaths(this);
        String sd_card_path = null;

        if (sd_card_paths.size() > 0) {
            sd_card_path = sd_card_paths.get(0);
        }

        if (sd_card_path == null) {

            pickFile(Environment.getExternalStorageDirectory().getAbsolutePath());

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_file_source);

            final String finalSd_card_path = sd_card_path;
            // Item 0 is preselected and maps to external storage, and item 1 maps to the SD card.
            // Any other index does nothing but still dismisses the dialog.
            builder.setSingleChoiceItems(R.array.storage, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case 0:
                            pickFile(Environment.getExternalStorageDirectory().getAbsolutePath());
                            break;

                        case 1:
                            pickFile(finalSd_card_path);
                            break;

                        default:
                            break;
                    }

                    dialog.dismiss();
                }
            }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                // The positive button carries the cancel label and only closes the dialog.
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Opens a file chooser starting at path. A choice ending in .opus in any case, such as
     * "Memo.OPUS", opens the player with that path and track position -1, so the player's next
     * button begins at index 0. Any other choice shows the wrong-file dialog.
     */
    public void pickFile(String path) {
        new ChooserDialog(this)
                .withFilter(false, false)
                .withStringResources(
                        getString(R.string.prompt_pick_a_file),
                        getString(R.string.okay),
                        getString(R.string.cancel)
                )
                .withStartFile(path)
                .withChosenListener(new ChooserDialog.Result() {
                    @Override
                    public void onChoosePath(String path, File pathFile) {
                        if (path.toLowerCase(Locale.getDefault()).endsWith(".opus")) {
                            Intent intent = new Intent(OpusListActivity.this, OldOpusPlayerActivity.class);
                            intent.putExtra(OldOpusPlayerActivity.KEY_AUDIO_PATH, path);
                            intent.putExtra(OldOpusPlayerActivity.KEY_AUDIO_TRACK_POSITION, -1);
                            startActivity(intent);
                        } else {
                            DialogUtility.showDialog(OpusListActivity.this, getString(R.string.prompt_wrong_file));
                        }
                    }
                })
                .withOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.cancel();
                    }
                })
                .build()
                .show();
    }

    /**
     * Returns, in list order, each path in the FileList cache whose file name (the part after the
     * last '/') contains name, ignoring case. For example, "voice" matches "/music/Voice_01.opus".
     * An empty name matches every entry, which is how closing the search restores the full list.
     */
    public static ArrayList<String> filterFilesByName(String name) {
        ArrayList<String> filtered_files = new ArrayList<>();

        for (int i = 0; i < FileList.instance().file_list.size(); i++) {
            String path = FileList.instance().file_list.get(i);
            String file_name = path.substring(path.lastIndexOf("/") + 1);
            if (file_name.toLowerCase(Locale.getDefault()).contains(name.toLowerCase(Locale.getDefault()))) {
                filtered_files.add(path);
            }
        }

        return filtered_files;
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    protected static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            scanStorage();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_list_menu, menu);
        // The search item's action view is a SearchView whose listeners filter the list again on
        // each change.
        final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        final SearchView actionView = (SearchView) myActionMenuItem.getActionView();

        actionView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // Closing clears the query and collapses the item, then filters with the empty
                // string so every cached file comes back.
                query = "";
                myActionMenuItem.collapseActionView();

                ArrayList<String> files = filterFilesByName(query);

                // The no-media view shows only when the filter leaves nothing.
                if (files.size() > 0) {
                    findViewById(R.id.no_media).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.no_media).setVisibility(View.VISIBLE);
                }

                // An existing adapter is updated in place, and a new one is created only if none
                // is set yet.
                if (rv.getAdapter() != null) {
                    OpusListAdapter adapter = (OpusListAdapter) rv.getAdapter();
                    adapter.setFiles(files);
                    adapter.notifyDataSetChanged();
                } else {
                    rv.setAdapter(new OpusListAdapter(OpusListActivity.this, files));
                }

                // Returning false lets the SearchView go on with its default close behaviour of
                // clearing and dismissing.
                return false;
            }
        });

        actionView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only stores the submitted text, since onQueryTextChange has already filtered.
                // Returning false lets the SearchView apply its default submit action.
                OpusListActivity.this.query = query;
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke, so typing "ca" keeps only files whose name contains
                // "ca" in any case.
                ArrayList<String> files = filterFilesByName(newText);

                if (files.size() > 0) {
                    findViewById(R.id.no_media).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.no_media).setVisibility(View.VISIBLE);
                }

                if (rv.getAdapter() != null) {
                    OpusListAdapter adapter = (OpusListAdapter) rv.getAdapter();
                    adapter.setFiles(files);
                    adapter.notifyDataSetChanged();
                } else {
                    rv.setAdapter(new OpusListAdapter(OpusListActivity.this, files));
                }
                return false;
            }
        });

        Revenue.manageMenuList(this, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The SearchView action view handles search, so nothing more is done here.
        if (id == R.id.action_search) {
            return true;
        }

        if (id == R.id.action_refresh) {
            Toast.makeText(this, getString(R.string.prompt_scanning_folder), Toast.LENGTH_SHORT).show();
            // An empty adapter clears the list before scanStorage sets a fresh one.
            ArrayList<String> files = new ArrayList<>();

            rv.setAdapter(new OpusListAdapter(this, files));
            scanStorage();

            return true;
        }

        if (id == R.id.remove_ads) {
            if (revenue != null) {
                revenue.removeAds();
            }
            return true;
        }

        if (id == R.id.action_share) {
            MenuOptionsUtility.shareApp(this);
            return true;
        }

        if (id == R.id.action_rate_us) {
            MenuOptionsUtility.rateUs(this);
            return true;
        }

        if (id == R.id.action_more_apps) {
            MenuOptionsUtility.moreApps(this);
            return true;
        }

        if (id == R.id.action_privacy_policy) {
            MenuOptionsUtility.showPrivacyPolicy(this);
            return true;
        }

        if (id == R.id.action_exit) {
            // Closes only this activity.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each lifecycle callback from here on is forwarded to Revenue once it exists.
     */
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
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the storage request code is handled, and any other is ignored.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                boolean all_granted = grantResults.length > 0;
                // all_granted starts as whether any result came back, so a cancelled request with
                // an empty array counts as denied. Each result is then ANDed in: [GRANTED] stays
                // true and [GRANTED, DENIED] turns false.
                for (int result : grantResults) {
                    boolean permission_granted = (result == PackageManager.PERMISSION_GRANTED);
                    all_granted = (all_granted & permission_granted);
                }
                // A denial closes the activity rather than showing an unscanned list.
                if (all_granted) {
                    // permission granted, scan for files
                    scanStorage();
                } else {
                    // permission denied
                    finish();
                }
                return;
            }
        }
    }
}
