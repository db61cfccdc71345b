package tma.contactwidgetresizable2.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import tma.contactwidgetresizable2.FormTypes;
import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.WidgetUtils;
import tma.contactwidgetresizable2.loaders.ContactQueryHandler;
import tma.contactwidgetresizable2.model.ContactData;
import tma.contactwidgetresizable2.model.ContactEntry;
import tma.contactwidgetresizable2.provider.WidgetContract;

/**
 * Dialog fragment used to configure and display setting options for a contact.
 */
public class ContactSettingsDialog extends DialogFragment implements ContactSettingsAdapter.OnContactSettingListener {

  /**
   * Listener interface for change or clicks in this dialog.
   */
  public interface ContactSettingListener {
    /**
     * Users active requested to have this contact removed from the widget.
     * @param position Position of the item in the main configuration activity.
     */
    void onDeleteContact(int position);

    /**
     * An operation requested the permission to read contacts but the user has
     * not granted it.
     */
    void onReadContactsPermissionNeeded();

    /**
     * An operation requested the permission to call contacts but the user has
     * not granted it.
     */
    void onCallPermissionNeeded();

    /**
     * Called when this item changes settings. Intended to persist changes and
     * refresh widget state.
     */
    void onContactsChanged();
  }

  /**
   * Position of the active contact in the main configuration activity.
   */
  private int position;
  /**
   * Active application widget ID.
   */
  private int appWidgetId;

  /**
   * Selected contact's data.
   */
  private ContactData contact;

  /**
   * Menu items to display for this dialog. Without the contacts permission it stays empty.
   */
  private ContactEntry[] settingItems = new ContactEntry[0];

  /**
   * Flag set to indicate this entry has something changed and needs to be saved.
   */
  private boolean changed;

  /**
   * Dialog listener for this hosting fragment.
   */
  private ContactSettingListener listener;

  /**
   * Selected item index
   */
  private int selectedIndex;

  /**
   * Creates a new fragment with the needed arguments to identify this contact.
   * @param position Position of the contact item in the host activity.
   * @param appWidgetId Active widget ID.
   * @return New instance of this dialog.
   */
  static ContactSettingsDialog newInstance(int position, int appWidgetId) {
    // Only the position and the widget id go into the arguments. The contact is fetched from the
    // host when the dialog is created.
    ContactSettingsDialog dialog = new ContactSettingsDialog();
    Bundle args = new Bundle();
    args.putInt("position", position);
    args.putInt("appWidgetId", appWidgetId);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restored with a recreated host, whose contacts are not loaded yet: the dialog closes, and a
    // tap opens it again.
    if (savedInstanceState != null) {
      dismiss();
      return;
    }
    Bundle args = getArguments();
    position = args.getInt("position");
    appWidgetId = args.getInt("appWidgetId");
    // The host must be WidgetConfigurationActivity, otherwise this cast throws.
    contact = ((WidgetConfigurationActivity) getActivity()).getContactAt(position);

    if (WidgetUtils.hasContactsPermission(getActivity())) {
      // Query arguments: the first value is matched against LOOKUP_KEY, and the second limits rows
      // to phone entries.
      String[] selectionArgs = new String[]{contact.getLookupKey(), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
      Cursor cursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
          FormTypes.PHONE_PROJECTION, ContactsContract.Data.LOOKUP_KEY + "=? AND "
              + ContactsContract.Data.MIMETYPE + "=?", selectionArgs, null);

      if (cursor != null) {
        try {
          // Slot 0 holds the header, followed by two entries per phone row. For example, 3 numbers
          // give 7 slots.
          settingItems = new ContactEntry[cursor.getCount() * 2 + 1];
          settingItems[0] = new ContactEntry(getResources().getString(R.string.quick_action_menu));
          String phoneId = contact.getPhoneId();
          int kind = contact.getQuickAction();
          int item = 1;

          while (cursor.moveToNext()) {
            ContactEntry setting = new ContactEntry(cursor.getString(1),
                String.valueOf(cursor.getLong(0)), cursor.getInt(2), cursor.getString(3));

            // When a phone row matches the saved one, kind 1 selects the first entry of the pair
            // and any other kind selects the second. With no match, the index stays 0.
            if (phoneId.equals(setting.getPhoneId())) {
              selectedIndex = kind == 1 ? item : item + 1;
            }

            settingItems[item] = setting;
            // The second entry of each pair is built from the first.
            settingItems[item + 1] = new ContactEntry(setting);
            item += 2;
          }
        } finally {
          cursor.close();
        }
      } else {
        // With no cursor, only the header is offered.
        settingItems = new ContactEntry[1];
        settingItems[0] = new ContactEntry(getResources().getString(R.string.quick_action_menu));
      }
    } else {
      // The listener is already set, because onAttach runs before onCreate.
      listener.onReadContactsPermissionNeeded();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.contact_settings_dialog_layout, container, false);
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

    ImageButton button = (ImageButton) view.findViewById(R.id.delete);
    button.setOnClickListener(v -> {
      // Clearing the flag stops onPause from writing back a contact that was just removed.
      listener.onDeleteContact(position);
      changed = false;
      dismiss();
    });

    button = (ImageButton) view.findViewById(R.id.done);
    button.setOnClickListener(v -> dismiss());

    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.contact_settings_recycler);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.setAdapter(new ContactSettingsAdapter(getActivity(), settingItems, selectedIndex, this));

    return view;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      // The host must implement ContactSettingListener, or attaching fails with this message.
      listener = (ContactSettingListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement ContactSettingListener");
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Update the database with the new quick action and reload
    if (changed) {
      // Writes back only when a setting was picked. This runs on every pause, including dismissal.
      ContactQueryHandler handler = new ContactQueryHandler(getActivity().getContentResolver());
      handler.startUpdate(-1, null, WidgetContract.ContactsDataContract.buildContactUri(contact.getRowId()),
          contact.toContentValues(appWidgetId), null, null);
      // Lets the host refresh its list after the update is queued.
      listener.onContactsChanged();
    }
  }

  @Override
  public void onContactSettingSelected(ContactEntry item) {
    changed = true;
    contact.setQuickAction(item.getKind());
    contact.setPhoneId(item.getPhoneId());

    // Kind 1 needs the call permission. The choice is kept, and the host is asked to request the
    // permission.
    if (item.getKind() == 1 && !WidgetUtils.hasCallPermission(getActivity())) {
      listener.onCallPermissionNeeded();
    }
  }
}
