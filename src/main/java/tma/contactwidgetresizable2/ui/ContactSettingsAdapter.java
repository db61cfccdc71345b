/*
 * Lists a contact's options as checkable rows, allows one selection at a time and reports the
 * tapped entry to the listener. Kind 0 entries show plain text. Other kinds get a call or message
 * icon plus the phone type label on a second line, sized from the number_size dimension.
 * selectedPosition comes from the constructor and from taps. Each bind compares it with the row
 * position to set the check, and a click rebinds every row.
 */
package tma.contactwidgetresizable2.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.model.ContactEntry;

public class ContactSettingsAdapter extends RecyclerView.Adapter<ContactSettingsAdapter.ContactSettingsHolder> {

    private final ContactEntry[] items;
    private final Drawable callIcon;
    private final Drawable messageIcon;
    private final int labelTextSize;
    private final OnContactSettingListener listener;
    private final Context context;

    // Position in the list of the selected item
    private int selectedPosition;

    public ContactSettingsAdapter(Context context, ContactEntry[] entries, int selectedItem,
                                  OnContactSettingListener listener) {
        items = entries;
        callIcon = ContextCompat.getDrawable(context, R.drawable.ic_call_black_24dp);
        messageIcon = ContextCompat.getDrawable(context, R.drawable.ic_message_black_24dp);
        selectedPosition = selectedItem;
        labelTextSize = context.getResources()
                .getDimensionPixelSize(R.dimen.number_size);
        this.listener = listener;
        this.context = context;
    }

    @Override
    public ContactSettingsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ContactSettingsHolder holder, int position) {
        bindContactSetting(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public ContactSettingsHolder createHolder(
                ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_settings_item_layout, parent, false);
        return new ContactSettingsHolder(view);
    }

    public void bindContactSetting(ContactSettingsHolder holder, int position) {
        ContactEntry entry = items[position];
        int kind = entry.getKind();
        holder.settingView.setText(entry.getText());
        // The drawables are cleared so a recycled holder doesn't keep the icon from an earlier
        // entry.
        if (kind == 0) {
            holder.settingView.setCompoundDrawables(null, null, null, null);
        } else {
            // Kind 1 gets the call icon and any other nonzero kind gets the message icon.
            holder.settingView.setCompoundDrawablesWithIntrinsicBounds(
                    kind == 1 ? callIcon : messageIcon,
                            null, null, null);
            // getTypeLabel gives the standard name for the phone type, or the entry's own label
            // when the type is custom.
            CharSequence label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                    entry.getPhoneType(), entry.getLabel());
            SpannableString styledLabel = new SpannableString(label);
            // The span covers the whole label. AbsoluteSizeSpan with one int argument reads the
            // size as pixels, matching getDimensionPixelSize.
            styledLabel.setSpan(
                    new AbsoluteSizeSpan(labelTextSize),
                    0,
                    label.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // The append follows setText, so the row reads as text, a line break, then the styled
            // label.
            holder.settingView.append(System.getProperty("line.separator"));
            holder.settingView.append(styledLabel);
        }
        holder.settingView.setChecked(selectedPosition == position);
    }

    public class ContactSettingsHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        final CheckedTextView settingView;

        public ContactSettingsHolder(View itemView) {
            super(itemView);
            settingView = (CheckedTextView) itemView
                    .findViewById(R.id.contact_settings_view);
            settingView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Mark the position as the selected item
            int adapterPosition = getAdapterPosition();
            // The stored position lets later binds check this row and uncheck the rest.
            selectedPosition = adapterPosition;
            // Send it back to the caller
            listener.onContactSettingSelected(items[adapterPosition]);
            // Rebind all views in order to un-mark the previous CheckedTextView
            notifyDataSetChanged();
        }

    }

    public interface OnContactSettingListener {
        void onContactSettingSelected(ContactEntry setting);
    }

}
