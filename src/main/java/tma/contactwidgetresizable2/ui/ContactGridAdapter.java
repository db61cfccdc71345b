/*
 * Shows the widget's contacts in a RecyclerView grid and writes order changes and removals back to
 * the content provider in the background. The item touch callback reports drags to onItemMove.
 * That method gives the dragged contact a new sort key, sends an update for its row, then reorders
 * the in-memory list and notifies the view. Every change to the list size switches visibility
 * between the RecyclerView and the empty view. Binding takes a photo from a small cache, falls
 * back to a placeholder icon and always shows the name then. Taps reach the listener as adapter
 * positions.
 */
package tma.contactwidgetresizable2.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.loaders.ContactQueryHandler;
import tma.contactwidgetresizable2.model.ContactData;
import tma.contactwidgetresizable2.model.WidgetOptions;
import tma.contactwidgetresizable2.provider.WidgetContract;
import tma.contactwidgetresizable2.utils.ContactPhotoCache;
import tma.contactwidgetresizable2.utils.PersonIconDrawable;

public class ContactGridAdapter extends RecyclerView.Adapter<ContactGridAdapter.ContactViewHolder>
        implements ItemTouchHelperCallback.OnItemMoveListener {

    private final ContentResolver resolver;
    private final ContactPhotoCache photoLoader;
    private final PersonIconDrawable placeholder;
    private final int spacing;
    private final OnContactClickListener listener;
    private final RecyclerView recyclerView;
    private final View emptyView;

    /**
     * setContacts stores the caller's list as given, with no copy, so moves and removals here also
     * change that list.
     */
    private ArrayList<ContactData> contacts = new ArrayList<>();
    /**
     * Read on every bind for quick-icon, name visibility and font size, so it must be set before
     * the first bind.
     */
    private WidgetOptions displaySettings;

    public ContactGridAdapter(Context context, OnContactClickListener listener,
                              WidgetOptions displaySettings,
                              int spacing, RecyclerView recyclerView,
                              View emptyView, int iconSize) {
        resolver = context.getContentResolver();
        this.listener = listener;
        photoLoader = new ContactPhotoCache(context, 10, iconSize);
        placeholder = new PersonIconDrawable(context);
        this.spacing = spacing;
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
        this.displaySettings = displaySettings;
        // Runs here so the empty view shows before any data arrives, because the list starts
        // empty.
        updateEmptyState();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        bindContact(holder, position);
    }

    @Override
    public int getItemCount() {
        // setContacts may store null, and the item count then reads 0 rather than failing.
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // A drop back on the same slot returns early, so no sort key changes and no update is
        // sent.
        if (fromPosition == toPosition)
            return;
        ContactData contact = contacts.get(fromPosition);
        long newSortKey;
        // It's being moved to the top
        if (toPosition == 0) {
            // Keys are spaced 0x100000 apart, which leaves room for midpoints. Moving to the top
            // takes one step below the current first key, e.g. 0 becomes -1048576.
            newSortKey = contacts.get(0).getOrder() - 0x100000;
        // It's being moved at the end
        } else if (toPosition == contacts.size() - 1) {
            // Before the rotate, index toPosition still holds the current last contact, so the new
            // key is one step above it, e.g. 2097152 becomes 3145728.
            newSortKey = contacts.get(toPosition).getOrder() + 0x100000;
        } else if (fromPosition < toPosition) {
            // Moving down, it lands between the target and the contact after it
            newSortKey = (contacts.get(toPosition).getOrder()
                    + contacts.get(toPosition + 1).getOrder()) / 2;
        } else {
            // Else, the new sort key should be around the middle of the
            // two contacts that it is being moved between
            newSortKey = (contacts.get(toPosition - 1).getOrder()
                    + contacts.get(toPosition).getOrder()) / 2;
        }
        contact.setOrder(newSortKey);
        // Only the contacts_order column of this one row is written. Token -1 and a null cookie
        // mean the result isn't tracked.
        ContentValues values = new ContentValues();
        values.put("contacts_order", newSortKey);
        new ContactQueryHandler(resolver).startUpdate(-1, null,
                WidgetContract.ContactsDataContract.buildContactUri(contact.getRowId()),
                values, null, null);
        if (fromPosition > toPosition) {
            // Moving up, rotating by 1 brings the dragged last element of the range to its front,
            // e.g. from 3 to 1: B,C,D becomes D,B,C.
            Collections.rotate(contacts.subList(toPosition, fromPosition + 1), 1);
        } else {
            // Moving down, rotating by -1 sends the dragged first element to the range's end, e.g.
            // from 1 to 3: B,C,D becomes C,D,B.
            Collections.rotate(contacts.subList(fromPosition, toPosition + 1), -1);
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Appends to the list and view only and writes nothing to the provider. getNextSortKey gives a
     * key that places a new contact after the current last one.
     */
    public void addContact(ContactData contact) {
        contacts.add(contact);
        notifyItemInserted(getItemCount() - 1);
        updateEmptyState();
    }

    public void setContacts(ArrayList<ContactData> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * An empty list gives 0. Otherwise the key is one step past the last contact's key, e.g. last
     * 2097152 gives 3145728.
     */
    public long getNextSortKey() {
        int lastPosition = getItemCount();
        return lastPosition == 0
                ? 0
                : contacts.get(lastPosition - 1).getOrder() + 0x100000;
    }

    public ContactData getContact(int position) {
        return contacts.get(position);
    }

    public void removeContact(int position) {
        // The row id is read before the entry is removed, since it is needed for the delete after
        // the list no longer holds it.
        long rowId = contacts.get(position).getRowId();
        contacts.remove(position);
        notifyItemRemoved(position);
        updateEmptyState();
        new ContactQueryHandler(resolver).startDelete(-1, null,
                WidgetContract.ContactsDataContract.buildContactUri(rowId), null, null);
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

    public void setDisplaySettings(WidgetOptions displaySettings) {
        this.displaySettings = displaySettings;
        // Every visible item depends on these settings, so all of them are rebound.
        notifyDataSetChanged();
    }

    public ContactViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_grid_item, parent, false);
        return new ContactViewHolder(view);
    }

    /**
     * Holders are recycled, so each branch sets visibility explicitly. A quick action of 0 hides
     * the icon, 1 shows the phone icon and any other value shows the message icon. With a photo
     * the name follows the settings, and without one it is always shown.
     */
    public void bindContact(ContactViewHolder holder, int position) {
        final ContactData contact = contacts.get(position);
        // Quick action
        if (contact.getQuickAction() != 0
                && !displaySettings.isQuickIconHidden()) {
            holder.quickActionView.setVisibility(View.VISIBLE);
            holder.quickActionView.setImageResource(
                    contact.getQuickAction() == 1
                            ? R.drawable.ic_phone_white_24dp
                            : R.drawable.ic_message_white_24dp);
        } else {
            holder.quickActionView.setVisibility(View.GONE);
        }
        Bitmap photo = photoLoader.getContactPhoto(contact);
        if (photo != null) {
            holder.photoView.setImageBitmap(photo);
            // If the name is supposed to be visible, show it
            if (displaySettings.isNameVisible()) {
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setText(contact.getLabel());
                holder.nameView.setTextSize(displaySettings.getFontSize());
            } else {
                holder.nameView.setVisibility(View.GONE);
            }
        } else {
            holder.photoView.setImageDrawable(placeholder);
            holder.nameView.setVisibility(View.VISIBLE);
            holder.nameView.setText(contact.getLabel());
            holder.nameView.setTextSize(displaySettings.getFontSize());
        }
    }

    /**
     * The class is inner, not static, so it can read the adapter's spacing and listener.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private final TextView nameView;
        private final ImageView photoView, quickActionView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.contact_name);
            photoView = (ImageView) itemView.findViewById(R.id.contact_image);
            quickActionView = (ImageView) itemView.findViewById(R.id.contact_quick_action);
            // Apply padding to the item view if there's spacing
            if (spacing != 0) {
                // Apply horizontal padding to the frame
                int padding = spacing/3;
                View frameView = itemView.findViewById(R.id.frame);
                frameView.setPadding(
                        padding,
                        0,
                        padding,
                        0);
            }
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row animating out after its removal has no position left.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                listener.onContactClick(position);
            }
        }
    }

    public interface OnContactClickListener {
        void onContactClick(int adapterPosition);
    }

}
