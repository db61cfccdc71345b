package tma.contactwidgetresizable2.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import tma.contactwidgetresizable2.FormTypes;
import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.WidgetUtils;
import tma.contactwidgetresizable2.appwidget.WidgetProvider;
import tma.contactwidgetresizable2.appwidget.WidgetProviderFive;
import tma.contactwidgetresizable2.appwidget.WidgetProviderFour;
import tma.contactwidgetresizable2.appwidget.WidgetProviderStack;
import tma.contactwidgetresizable2.appwidget.WidgetProviderThree;
import tma.contactwidgetresizable2.appwidget.WidgetProviderTwo;
import tma.contactwidgetresizable2.loaders.ContactQueryHandler;
import tma.contactwidgetresizable2.loaders.GroupCursorLoader;
import tma.contactwidgetresizable2.loaders.WidgetContactsLoader;
import tma.contactwidgetresizable2.loaders.WidgetRowInserter;
import tma.contactwidgetresizable2.model.ContactData;
import tma.contactwidgetresizable2.model.WidgetOptions;
import tma.contactwidgetresizable2.provider.WidgetContract;

/**
 * Configuration and preview activity for widgets
 */
public class WidgetConfigurationActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
    WidgetRowInserter.Callback, WidgetContactsLoader.ContactsCallback, ContactSettingsDialog.ContactSettingListener,
  ContactGridAdapter.OnContactClickListener {

  private AdView adView;

  /**
   * Invalid Id reference.
   */
  private static final int INVALID_ID = 0;

  /**
   * Data loader identifier IDs
   */
  private static final int LOADER_GROUP_DIALOG = 0;
  private static final int LOADER_THEME = 1;

  /**
   * Flag set when we are waiting on permission checks to finish
   */
  private boolean permissionPending;

  /**
   * Id of the selected menu item in the contact add group.
   */
  private int selectedMenuId;

  /**
   * Current window width of the screen. Used for resizing.
   */
  private int screenWidth;

  /**
   * Identifier of the widget being configured.
   */
  private int appWidgetId = INVALID_ID;

  /**
   * Identifier indicating the widget type.
   */
  private int widgetType = INVALID_ID;

  /**
   * Adapter for the contacts recycler view.
   */
  private ContactGridAdapter contactAdapter;

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    handleLoaderResult(loader, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_widget_configuration);

    // Restores the pending flag so that a recreation while the permission prompt is open does not
    // start the contact load again before the user answers.
    if (savedInstanceState != null) {
      permissionPending = savedInstanceState.getBoolean("perm_state");
    }

    // Find views
    adView = (AdView) findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);

    Intent intent = getIntent();

    if (intent != null) {
      // Without this extra, appWidgetId stays INVALID_ID (0), and the contact load below is
      // skipped.
      appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, INVALID_ID);
    }

    // The width in pixels must be read before setupViews and saveWidgetConfig, because both size
    // their items from it.
    screenWidth = getResources().getDisplayMetrics().widthPixels;
    widgetType = WidgetUtils.getProviderType(this, appWidgetId);

    setupViews();
    setupFloatingButton();

    // On the host's configure launch, the cancel result is set first so that backing out leaves
    // the widget unconfigured. Only finishWithResult replaces it with RESULT_OK. The first launch
    // inserts the default theme row and does not load contacts.
    if (intent != null && AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(intent.getAction())) {
      setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));

      // Save the initial widget state so we can load it up for changes. A recreated activity
      // finds it stored, and loads the contacts added since, which needed the contacts permission.
      if (savedInstanceState == null) {
        saveWidgetConfig();
      } else if (WidgetUtils.hasContactsPermission(this)) {
        loadContactInfo();
      }
    } else if (appWidgetId != INVALID_ID && !permissionPending && ensurePermission(3)) {
      // Otherwise, we should already have the widget entry, but we just need to load up the contacts.
      loadContactInfo();
    }

    // The theme loader runs on both paths. It reads the row keyed by this appwidget_id and feeds
    // its options to the adapter.
    getLoaderManager().initLoader(LOADER_THEME, null, this);
  }

  @Override
  protected void onPause() {
   if (adView != null) {
      adView.pause();
    }

    // Pushes the current configuration to the home screen widget every time the activity leaves
    // the foreground, so edits appear without a separate save step.
    super.onPause();
    updateWidget();
  }

  @Override
  protected void onDestroy() {
   if (adView != null) {
      adView.destroy();
    }

    super.onDestroy();
  }

  @Override
  protected void onResume() {
   super.onResume();

    if (adView != null) {
      adView.resume();
    }
  }

  /**
   * Loads contacts for the current widget.
   */
  private void loadContactInfo() {
    // Results arrive through onContactsLoaded, which replaces the adapter's contacts.
    WidgetContactsLoader contactLoader = new WidgetContactsLoader(getContentResolver(), this, appWidgetId);
    contactLoader.execute();
  }

  /**
   * Save initial widget configuration state.
   */
  private void saveWidgetConfig() {
    // Default row for a newly configured widget. It is keyed by appwidget_id, which the theme
    // loader and the delete in ConfigurationAdapter also use.
    ContentValues values = new ContentValues();
    values.put("appwidget_id", appWidgetId);
    values.put("name_visibility", false);
    values.put("font_size", 14);
    values.put("quick_icon_vis", false);
    values.put("settings", true);
    values.put("settings_icon_color", false);

    int size;

    // The item size depends on the type. Type 0 gets half the width, capped at 720. A 1080 px
    // screen gives 540 and a 1600 px screen gives 720. Type 5 gets a fifth (1080 / 5 = 216). Every
    // other type gets a quarter (1080 / 4 = 270).
    switch (widgetType) {
      case 0:
        size = Math.min(screenWidth / 2, 720);
        break;
      case 5:
        size = screenWidth / 5;
        break;
      default:
        size = screenWidth / 4;
    }

    values.put("res", size);
    values.put("provider", widgetType);
    ContactQueryHandler handler = new ContactQueryHandler(getContentResolver());
    // The insert is queued rather than run inline, so the theme loader started in onCreate can run
    // before this row exists.
    handler.startInsert(-1, null, WidgetContract.ThemeContract.themeUri, values);
  }

  /**
   * Initializes views and settings
   */
  private void setupViews() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    toolbar.setNavigationIcon(R.drawable.ic_done_white_24dp);
    // The navigation button is the only way this activity reports RESULT_OK.
    toolbar.setNavigationOnClickListener(view -> finishWithResult());

    RecyclerView contactsView = (RecyclerView) findViewById(R.id.recycle_view);
    View emptyView = findViewById(R.id.empty_view);

    ItemTouchHelperCallback touchCallback;

    // Setup the right layout manager for the views based on the type of widget
    if (widgetType == 1 || widgetType == 0) {
      // Types 0 and 1 show one contact per row, with items sized to a third of the width capped at
      // 720 (1080 / 3 = 360).
      contactAdapter = new ContactGridAdapter(this, this, new WidgetOptions(),
          screenWidth, contactsView, emptyView, Math.min(720, screenWidth / 3));
      touchCallback = new ItemTouchHelperCallback(contactAdapter, false);
      contactsView.setLayoutManager(new LinearLayoutManager(this));
    } else {
      // Grid types use widgetType columns, and each cell is screenWidth / widgetType, capped at
      // 720 (e.g. 1080 / 4 = 270). The branch above keeps 0 out of this division.
      contactAdapter = new ContactGridAdapter(this, this, new WidgetOptions(),
          0, contactsView, emptyView, Math.min(720, screenWidth / widgetType));
      touchCallback = new ItemTouchHelperCallback(contactAdapter, true);
      contactsView.setLayoutManager(new GridLayoutManager(this, widgetType));
    }

    contactsView.setHasFixedSize(true);
    contactsView.setAdapter(contactAdapter);

    ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);
    touchHelper.attachToRecyclerView(contactsView);

    contactAdapter.notifyDataSetChanged();
  }

  /**
   * Completes activity and widget configuration
   */
  private void finishWithResult() {
    // The host expects EXTRA_APPWIDGET_ID echoed back in the result.
    setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
    finish();
  }

  /**
   * Forces update on the current widget type
   */
  private void updateWidget() {
    Context context = getApplicationContext();
    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

    // Each type maps to its own provider class. A type not listed here updates nothing.
    switch (widgetType) {
      case 1:
        WidgetProvider.updateWidget(context, appWidgetId, widgetManager, widgetType);
        break;
      case 2:
        WidgetProviderTwo.updateWidget(context, appWidgetId, widgetManager, widgetType);
        break;
      case 3:
        WidgetProviderThree.updateWidget(context, appWidgetId, widgetManager, widgetType);
        break;
      case 4:
        WidgetProviderFour.updateWidget(context, appWidgetId, widgetManager, widgetType);
        break;
      case 5:
        WidgetProviderFive.updateWidget(context, appWidgetId, widgetManager, widgetType);
        break;
      case 0:
        WidgetProviderStack.updateWidget(context, appWidgetId, widgetManager, widgetType);
        break;
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saved so that onCreate can tell whether a permission request was still open.
    outState.putBoolean("perm_state", permissionPending);
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.widget_configuration_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    if (item.getItemId() == R.id.menu_theme) {
      Intent intent = new Intent(this, ThemeManager.class);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      startActivity(intent);
      handled = true;
    } else {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * Setup the floating menu to add group/favorites/single contact entries.
   */
  private void setupFloatingButton() {
    FloatingActionButton button = (FloatingActionButton) findViewById(R.id.fab);
    button.setOnClickListener(view -> {
      PopupMenu menu = new PopupMenu(WidgetConfigurationActivity.this, view);
      menu.inflate(R.menu.contact_popup_menu);
      menu.setOnMenuItemClickListener(item -> {
        boolean handled = false;
        // Stored before the permission check so that onRequestPermissionsResult can resume the
        // same menu choice once request code 2 is granted.
        selectedMenuId = item.getItemId();

        // Adding any contact entry needs permission to read contacts
        if (ensurePermission(2)) {
          onContactMenuSelected();
          handled = true;
        }

        // Returns false while the permission prompt is showing. The action then continues from the
        // permission callback instead.
        return handled;
      });

      menu.show();
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only handle the one result from getting a single contact entry
    if (resultCode == RESULT_OK && requestCode == 1 && data != null) {
      // Only request code 1, the contact picker, is handled. Cancelled picks and null data are
      // ignored.
      handlePickedContact(data);
    }
  }

  /**
   * Saves a contact result into the adapter and database
   * @param data The selected contact
   */
  private void handlePickedContact(Intent data) {
    ContactData entry = new ContactData();
    entry.setLookupUri(data.getData());
    // Takes the next sort key so the picked contact is appended after the existing entries.
    entry.setOrder(contactAdapter.getNextSortKey());
    ContentResolver resolver = getContentResolver();
    Cursor cursor = resolver.query(entry.getLookupUri(), FormTypes.CONTACT_PROJECTION, null, null, null);

    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          // Column indexes follow FormTypes.CONTACT_PROJECTION: 0 is the label, 1 the photo URI
          // (may be null), 2 the lookup key and 3 the contact id.
          entry.setLookupKey(cursor.getString(2));
          entry.setLabel(cursor.getString(0));
          entry.setPhotoUri(cursor.isNull(1) ? null :
              Uri.parse(cursor.getString(1)));
          entry.setContactUri(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
              String.valueOf(cursor.getLong(3))));

          // The row is written before the adapter gets the entry, so the entry carries its row id.
          // ContactSettingsDialog later updates the row by that id.
          Uri uri = resolver.insert(WidgetContract.ContactsDataContract.contentUri, entry.toContentValues(appWidgetId));
          entry.setRowId(ContentUris.parseId(uri));
          contactAdapter.addContact(entry);
        }
      } finally {
        // The cursor is closed whether or not a row was found. An empty result adds nothing.
        cursor.close();
      }
    }
  }

  /**
   * Ensures that the app has permission to read contacts.
   * @param requestCode Request code to pass along for permission request
   * @return Flag indicating permission is granted or not
   */
  private boolean ensurePermission(int requestCode) {
    boolean allow = true;

    // If the permission is missing, this asks for it and returns false. The caller must not
    // continue; onRequestPermissionsResult resumes the work based on requestCode.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
      permissionPending = true;
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, requestCode);
      allow = false;
    }

    return allow;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Cleared on any answer, including a denial.
    permissionPending = false;

    switch (requestCode) {
      // Code 0 is the call permission asked for by the settings dialog. A denial only shows a
      // message.
      case 0:
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          Toast.makeText(this, R.string.missing_required_permission, Toast.LENGTH_SHORT).show();
        }
        break;
      // Codes 1 to 3 need read contacts, so a denial closes the activity. Granting code 1 has no
      // follow-up action here.
      case 1:
      case 2:
      case 3:
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          Toast.makeText(this, R.string.missing_required_permission, Toast.LENGTH_SHORT).show();
          finish();
        } else {
          // Continue the action that asked for the permission
          if (requestCode == 2) {
            onContactMenuSelected();
          } else if (requestCode == 3) {
            loadContactInfo();
          }
        }
        break;
    }
  }

  public ContactData getContactAt(int position) {
    return contactAdapter.getContact(position);
  }

  /**
   * Fired when the contact selection menu item is picked. This either shows
   * the group selector, adds the favorites or kicks off the contact picker.
   */
  private void onContactMenuSelected() {
    Intent intent;

    switch (selectedMenuId) {
      case R.id.c_menu_group:
        // initLoader reuses an existing loader with this id. The loader is destroyed after the
        // dialog is handled, so the next tap queries the groups again.
        getLoaderManager().initLoader(LOADER_GROUP_DIALOG, null, this);
        break;
      case R.id.c_menu_favorites:
        WidgetRowInserter rowInserter = new WidgetRowInserter(this, appWidgetId, getContentResolver(),
            ContactsContract.Contacts.CONTENT_URI,
            FormTypes.CONTACT_PROJECTION, ContactsContract.Contacts.STARRED + "=?",
            new String[]{String.valueOf(1)}, contactAdapter.getNextSortKey());
        rowInserter.execute();
        break;
      case R.id.c_menu_contact:
        intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

        try {
          // Request code 1 is the one onActivityResult matches.
          startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(this, R.string.missing_app, Toast.LENGTH_SHORT).show();
          e.printStackTrace();
        }

        break;
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    CursorLoader loader = null;
    Uri uri;

    switch (id) {
      case LOADER_GROUP_DIALOG:
        loader = new GroupCursorLoader(this);
        break;
      case LOADER_THEME:
        uri = WidgetContract.ThemeContract.themeUri;
        String[] selectionArgs = new String[]{String.valueOf(appWidgetId)};
        loader = new CursorLoader(this, uri, FormTypes.WIDGET_PROJECTION,
            "appwidget_id=?", selectionArgs, null);
        break;
    }

    return loader;
  }

  /**
   * Note this is called from the main UI thread so be wary to call into the database, or do
   * other time consuming operations
   * @param loader Source loader
   * @param cursor Resulting data cursor
   */
  public void handleLoaderResult(Loader<Cursor> loader, Cursor cursor) {
    // Runs on the main thread, so database work here would block the UI.
    switch (loader.getId()) {
      case LOADER_GROUP_DIALOG:
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (cursor != null && cursor.getCount() > 0) {
          ListView selectorView = new ListView(this);
          GroupPickerAdapter adapter = new GroupPickerAdapter(getApplicationContext(), cursor, false);
          selectorView.setAdapter(adapter);
          builder.setView(selectorView);
          final AlertDialog dialog = builder.create();
          selectorView.setOnItemClickListener((parent, view, position, id) -> {
            // The cursor belongs to the loader and is read at click time. The loader must stay
            // alive until a group is picked or the dialog is cancelled.
            cursor.moveToPosition(position);
            // Selects group membership data rows whose data1 equals the picked group's id, taken
            // from column 1.
            String[] args = new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                String.valueOf(cursor.getLong(1))};
            WidgetRowInserter rowInserter = new WidgetRowInserter(this, appWidgetId,
                getContentResolver(), getContactDataUri(), FormTypes.DATA_PROJECTION,
                "mimetype=? AND data1=?", args, contactAdapter.getNextSortKey());
            rowInserter.execute();
            dialog.dismiss();
            getLoaderManager().destroyLoader(LOADER_GROUP_DIALOG);
          });
          // Backing out of the dialog also ends the loader, so a later change does not show it again.
          dialog.setOnCancelListener(d -> getLoaderManager().destroyLoader(LOADER_GROUP_DIALOG));
          dialog.show();
        } else {
          // Show a message if we don't have groups on the device
          builder.setMessage(getResources().getString(R.string.group_empty_text));
          AlertDialog dialog = builder.create();
          dialog.show();
          // Destroyed right away because this dialog has no selection that needs the cursor.
          getLoaderManager().destroyLoader(LOADER_GROUP_DIALOG);
        }

        break;
      case LOADER_THEME:
        // With no theme row, the adapter keeps the default WidgetOptions it was created with.
        if (cursor != null && cursor.moveToFirst()) {
          WidgetOptions options = new WidgetOptions(cursor);
          contactAdapter.setDisplaySettings(options);
        }

        break;
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

  /**
   * Gets an uri to look up contact data.
   * @return URI to contact data.
   */
  private Uri getContactDataUri() {
    // Limits the data query to the default directory.
    return ContactsContract.Data.CONTENT_URI.buildUpon()
        .appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(ContactsContract.Directory.DEFAULT))
        .build();
  }

  @Override
  public void onContactClick(int position) {
    // Only the position is passed. The dialog fetches the contact through getContactAt, so the
    // position must still index the adapter when the dialog is created.
    ContactSettingsDialog.newInstance(position, appWidgetId)
        .show(getFragmentManager().beginTransaction(), "contact_dialog");
  }

  @Override
  public void onContactsLoaded(ArrayList<ContactData> contacts) {
    contactAdapter.setContacts(contacts);
  }

  @Override
  public void onDeleteContact(int position) {
    contactAdapter.removeContact(position);
  }

  @Override
  public void onReadContactsPermissionNeeded() {
    // Request code 1: a denial closes this activity.
    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
  }

  @Override
  public void onCallPermissionNeeded() {
    // Request code 0: a denial only shows a message.
    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 0);
  }

  @Override
  public void onContactsChanged() {
    contactAdapter.notifyDataSetChanged();
  }

  @Override
  public void onDone() {
    // Reloads every contact from the database after a batch insert completes.
    loadContactInfo();
  }
}
