/*
 * Lists configured widget instances in a RecyclerView and lets the user reopen or remove each one.
 * Every row shows the slot's contact photo, or a person icon with the contact's label, plus a size
 * tag taken from the slot's mode. setItems must run before any row appears: it replaces the list,
 * builds a photo cache sized to it and switches between the list and an empty-state button.
 * Removing a row updates the in-memory list first and then deletes the widget's stored rows
 * asynchronously, and mode values 0 to 5 pick which provider redraws a slot.
 */
package tma.contactwidgetresizable2.ui;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.WidgetUtils;
import tma.contactwidgetresizable2.appwidget.WidgetProvider;
import tma.contactwidgetresizable2.appwidget.WidgetProviderFive;
import tma.contactwidgetresizable2.appwidget.WidgetProviderFour;
import tma.contactwidgetresizable2.appwidget.WidgetProviderStack;
import tma.contactwidgetresizable2.appwidget.WidgetProviderThree;
import tma.contactwidgetresizable2.appwidget.WidgetProviderTwo;
import tma.contactwidgetresizable2.loaders.ContactQueryHandler;
import tma.contactwidgetresizable2.model.ContactData;
import tma.contactwidgetresizable2.model.WidgetSlot;
import tma.contactwidgetresizable2.provider.WidgetContract;
import tma.contactwidgetresizable2.utils.ContactPhotoCache;
import tma.contactwidgetresizable2.utils.PersonIconDrawable;

public class ConfigurationAdapter extends RecyclerView.Adapter<ConfigurationAdapter.ConfigurationViewHolder> {

  /**
   * Stays null until setItems is called, and getItemCount treats null as zero rows.
   */
  private ArrayList<WidgetSlot> items;
  /**
   * Null when the current list is empty, so onBindViewHolder falls back to the placeholder icon
   * without querying photos.
   */
  private ContactPhotoCache photoLoader = null;

  private final RecyclerView recyclerView;
  private final Button emptyView;
  private final Context context;
  /**
   * Half the screen width, used as the photo size for the cache; a 1080 px wide screen gives 540.
   */
  private final int previewWidth;

  public ConfigurationAdapter(Context context, RecyclerView recyclerView, Button emptyView) {
    this.recyclerView = recyclerView;
    this.emptyView = emptyView;
    this.context = context;
    this.previewWidth = this.context.getResources().getDisplayMetrics().widthPixels / 2;
  }

  @Override
  public ConfigurationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    final View view = LayoutInflater.from(context).inflate(R.layout.configuration_item_layout, viewGroup, false);
    return new ConfigurationViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ConfigurationViewHolder configurationViewHolder, int position) {
    WidgetSlot item = items.get(position);
    ContactData contact = item.getContact();
    // A missing cache and a missing photo both end in a null bitmap, which takes the placeholder
    // branch below.
    Bitmap bitmap = photoLoader == null ? null : photoLoader.getContactPhoto(contact);

    if (bitmap != null) {
      configurationViewHolder.photoView.setImageBitmap(bitmap);
      // The photo already identifies the contact, so the label is hidden; the else branch shows it
      // again because holders are recycled.
      configurationViewHolder.nameText.setVisibility(View.GONE);
    } else {
      configurationViewHolder.photoView.setImageDrawable(new PersonIconDrawable(context));
      configurationViewHolder.nameText.setVisibility(View.VISIBLE);
      configurationViewHolder.nameText.setText(contact.getLabel());
    }

    // Mode 0 is shown as "2x2"; any other mode is the number followed by "x", so mode 3 reads
    // "3x".
    configurationViewHolder.typeText.setText(item.getMode() == 0
        ? "2x2" : String.valueOf(item.getMode()) + "x");
  }

  @Override
  public int getItemCount() {
    return items == null ? 0 : items.size();
  }

  public void setItems(ArrayList<WidgetSlot> items) {
    // The argument must not be null, since its size is read before assignment. The cache is
    // rebuilt on each call with capacity equal to the item count, and an empty list leaves it
    // null.
    photoLoader = items.size() > 0 ? new ContactPhotoCache(context, items.size(), previewWidth) : null;
    this.items = items;
    notifyDataSetChanged();
    // Runs after the data change so the visibility check sees the new count.
    updateEmptyState();
  }

  private void updateEmptyState() {
    if (getItemCount() > 0) {
      recyclerView.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
    } else {
      recyclerView.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A mode outside 0 to 5 matches no case and the widget is left as it is.
   */
  private void updateWidgetInstance(WidgetSlot slot, AppWidgetManager manager) {
    switch (slot.getMode()) {
      case 1:
        WidgetProvider.updateWidget(context, slot.getAppWidgetId(), manager, slot.getMode());
        break;
      case 2:
        WidgetProviderTwo.updateWidget(context, slot.getAppWidgetId(), manager, slot.getMode());
        break;
      case 3:
        WidgetProviderThree.updateWidget(context, slot.getAppWidgetId(), manager, slot.getMode());
        break;
      case 4:
        WidgetProviderFour.updateWidget(context, slot.getAppWidgetId(), manager, slot.getMode());
        break;
      case 5:
        WidgetProviderFive.updateWidget(context, slot.getAppWidgetId(), manager, slot.getMode());
        break;
      case 0:
        WidgetProviderStack.updateWidget(context, slot.getAppWidgetId(), manager, slot.getMode());
        break;
    }
  }

  /**
   * One AppWidgetManager is shared across every slot. With no items set the count is zero, and
   * nothing is redrawn.
   */
  public void refreshAllWidgets() {
    final int count = getItemCount();
    AppWidgetManager manager = AppWidgetManager.getInstance(context);

    for (int i = 0; i < count; i++) {
      WidgetSlot slot = items.get(i);
      updateWidgetInstance(slot, manager);
    }
  }

  /**
   * One listener serves both the whole row and its menu button; onClick tells them apart by view
   * id.
   */
  class ConfigurationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView typeText;
    private final ImageButton menuButton;
    private final TextView nameText;
    private final ImageView photoView;

    public ConfigurationViewHolder(View itemView) {
      super(itemView);

      typeText = (TextView) itemView.findViewById(R.id.type);
      menuButton = (ImageButton) itemView.findViewById(R.id.menu);
      nameText = (TextView) itemView.findViewById(R.id.contact_name);
      photoView = (ImageView) itemView.findViewById(R.id.contact_image);

      itemView.setOnClickListener(this);
      menuButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      final int id = v.getId();
      // The adapter position is read at click time rather than at bind time, so earlier removals
      // do not shift it to the wrong slot.
      final int position = getAdapterPosition();
      // A row animating out after its removal has no position left.
      if (position == RecyclerView.NO_POSITION) {
        return;
      }
      // The slot is captured before any removal so the delete callbacks below still have its
      // widget id.
      final WidgetSlot slot = items.get(position);

      if (id == R.id.menu) {
        final PopupMenu popup = new PopupMenu(context, v);
        popup.inflate(R.menu.configuration_item_menu);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            boolean handled = false;

            if (item.getItemId() == R.id.menu_remove) {
              // The same captured index is used for the list removal and the notification, which
              // keeps the adapter and its list in step.
              items.remove(position);
              ConfigurationAdapter.this.notifyItemRemoved(position);
              updateEmptyState();

              // Remove from widget + data table
              String[] args = new String[]{String.valueOf(slot.getAppWidgetId())};
              ContactQueryHandler handler = new ContactQueryHandler(context.getContentResolver());
              // Theme and contact rows are both keyed by appwidget_id, and both are removed for
              // this widget. Each delete gets its own handler; the deletes run in order, and the
              // widget is redrawn once the second one is done.
              handler.startDelete(-1, null, WidgetContract.ThemeContract.themeUri, "appwidget_id=?", args);
              handler = new ContactQueryHandler(context.getContentResolver()) {
                @Override
                protected void onDeleteComplete(int token, Object cookie, int result) {
                  updateWidgetInstance(slot, AppWidgetManager.getInstance(context));
                }
              };
              handler.startDelete(-1, null, WidgetContract.ContactsDataContract.contentUri, "appwidget_id=?", args);
              handled = true;
            }

            return handled;
          }
        });

        popup.show();
      } else {
        // A result of -1 means no provider type is known for this widget id, so the user sees a
        // toast instead of the configuration screen.
        int configType = WidgetUtils.getProviderType(context, slot.getAppWidgetId());

        if (configType != -1) {
          Intent intent = new Intent(context, WidgetConfigurationActivity.class);
          // The configuration activity reads this extra to decide which widget it edits.
          intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, slot.getAppWidgetId());
          context.startActivity(intent);
        } else {
          Toast.makeText(context, R.string.invalid_widget, Toast.LENGTH_LONG).show();
        }
      }
    }
  }
}
