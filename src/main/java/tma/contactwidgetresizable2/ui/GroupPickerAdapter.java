/*
 * Binds a cursor of contact groups to list rows that show the group title, the account name in
 * parentheses and a pluralized member count. newView inflates each row once and caches its three
 * text views in a tag holder, and bindView refills them as CursorAdapter recycles rows. Columns
 * are read by fixed index: 0 account name, 2 title, 3 count. The query's projection must keep that
 * order.
 */
package tma.contactwidgetresizable2.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import tma.contactwidgetresizable2.R;

class GroupPickerAdapter extends CursorAdapter {

    private static class GroupPickerViewHolder {
        TextView groupTitle, accountName, groupCount;
    }

    private final LayoutInflater inflater;

    /**
     * The three-argument CursorAdapter constructor is deprecated. autoRequery is passed through
     * unchanged.
     */
    @SuppressWarnings("deprecation")
    public GroupPickerAdapter(Context context, Cursor cursor,
                              boolean autoRequery) {
        super(context, cursor, autoRequery);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(
                R.layout.group_picker_list_item, parent, false);
        GroupPickerViewHolder holder =
                new GroupPickerViewHolder();
        holder.accountName = (TextView) view.findViewById(R.id.account_name);
        holder.groupTitle = (TextView) view.findViewById(R.id.group_title);
        holder.groupCount = (TextView) view.findViewById(R.id.group_count);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        GroupPickerViewHolder holder = (GroupPickerViewHolder) view.getTag();
        // A count of 3 gives "3 " followed by the plural string chosen for quantity 3.
        String count = cursor.getInt(3) + " "
                + context.getResources().getQuantityString(
                R.plurals.group_list_num_contacts_in_group,
                cursor.getInt(3));
        String title = cursor.getString(2);
        // Only this exact, case-sensitive title is replaced with the localized favorites text. All
        // other titles show as stored.
        if (title.equals("Starred in Android"))
            title = context.getResources().getString(R.string.favorites_text);
        holder.groupTitle.setText(title);
        holder.accountName.setText(String.format("(%s)", cursor.getString(0)));
        holder.groupCount.setText(count);
    }

}
