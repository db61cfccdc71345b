/*
 * Shows phone numbers, each held as a StringPair, in a RecyclerView and turns taps into call or
 * SMS requests on a Listener. setItems swaps the whole list and redraws every row. Each view
 * holder binds its pair through data binding. On a click it looks the pair up again by adapter
 * position, so the click acts on the list held at tap time.
 */
package tma.contactwidgetresizable2.quickbadge;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.binding.QuickBadgeItemBinding;
import tma.contactwidgetresizable2.model.StringPair;

public class QuickBadgeAdapter extends RecyclerView.Adapter<QuickBadgeAdapter.ContactViewHolder> {

    public interface Listener {
        void onCall(String number);

        void onSms(String number);
    }

    private final Listener listener;

    /**
     * Starts empty, so getItemCount returns 0 until the first setItems call.
     */
    private List<StringPair> items = Collections.emptyList();

    public QuickBadgeAdapter(Listener listener) {
        this.listener = listener;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        QuickBadgeItemBinding binding =
                QuickBadgeItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new ContactViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        holder.setContact(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<StringPair> items) {
        this.items = items;
        // The list is replaced as a whole, so every visible row is rebound; no per-item change is
        // computed.
        notifyDataSetChanged();
    }

    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final QuickBadgeItemBinding binding;

        public ContactViewHolder(QuickBadgeItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            binding.rootView.setOnClickListener(this);
            binding.messageIcon.setOnClickListener(this);
        }

        public void setContact(StringPair contact) {
            binding.setContact(contact);
            // Binds at once instead of on the next frame, so the row's views hold the new contact
            // before RecyclerView measures them.
            binding.executePendingBindings();
        }

        @Override
        public void onClick(View view) {
            StringPair contact = items.get(getAdapterPosition());
            // Only a clicked view whose id is message leads to onSms; any other registered view
            // leads to onCall. Both pass the pair's first string.
            if (view.getId() == R.id.message) {
                listener.onSms(contact.getFirst());
            } else {
                listener.onCall(contact.getFirst());
            }
        }
    }
}
