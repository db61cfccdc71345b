/*
 * Runs the widget configuration screen: a two-column grid of widget slots filled by
 * ContactListLoader, plus an ad view and a menu for the pro upgrade, help and about. The contact
 * list is reloaded on each resume once READ_CONTACTS is granted. A resume without the permission
 * asks for it instead, and a denial closes the screen. When loading finishes, onContactsLoaded
 * gives the slots to the adapter and refreshes all widgets.
 */
package tma.contactwidgetresizable2.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.loaders.ContactListLoader;
import tma.contactwidgetresizable2.model.WidgetSlot;

public class ConfigurationActivity extends AppCompatActivity implements ContactListLoader.ContactListCallback {
    private ConfigurationAdapter adapter;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        Button emptyView = (Button) findViewById(R.id.empty_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new ConfigurationAdapter(this, recyclerView, emptyView);

        // A fixed size lets the recycler skip laying itself out again when item contents change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new SpacingItemDecoration(this, R.dimen.item_offset));
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.configuration_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so each handled case needs only a break; only the default case asks the
        // superclass.
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.buy_pro:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.buy_pro)
                        .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=tma.contactswidgetplus"));
                            startActivity(intent);
                            dialog.dismiss();
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.dismiss());
                builder.create().show();
                break;

            case R.id.menu_help:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer.example/contacts_widget/help")));
                break;

            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;

            default:
                isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        // A grant given in the permission dialog, which pauses this activity, leads to a load when
        // the activity resumes.
        if (checkContactsPermission()) {
            new ContactListLoader(getContentResolver(), this).execute();
        }
    }

    /**
     * Has a side effect: when the permission is missing, it also starts the request with code 0
     * and returns false, so the caller just skips loading.
     */
    private boolean checkContactsPermission() {
        boolean hasPermission = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }

        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // A grant needs no action here, because the resume that follows the dialog starts the
        // load. Only a denial or an empty result closes the screen.
        if (requestCode == 0 && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this, R.string.missing_required_permission, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onContactsLoaded(ArrayList<WidgetSlot> widgetSlots) {
        // setItems runs first, then refreshAllWidgets, so the widgets are refreshed after every
        // completed load.
        adapter.setItems(widgetSlots);
        adapter.refreshAllWidgets();
    }

    /**
     * Opens the same help page as the help menu item.
     */
    public void helpBtn(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer.example/contacts_widget/help")));
    }
}
