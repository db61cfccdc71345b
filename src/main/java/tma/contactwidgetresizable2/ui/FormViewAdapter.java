/*
 * Shows one image per entry of FormTypes.formImages and marks the first one with a check image.
 * Any tap goes to the listener with no position. The item count and the images both come from that
 * array, so the number of rows follows its length.
 */
package tma.contactwidgetresizable2.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import tma.contactwidgetresizable2.FormTypes;
import tma.contactwidgetresizable2.R;

public class FormViewAdapter extends RecyclerView.Adapter<FormViewAdapter.FormViewHolder> {

    private final OnFormClickListener listener;

    public FormViewAdapter(OnFormClickListener listener) {
        this.listener = listener;
    }

    @Override
    public FormViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FormViewHolder holder, int position) {
        bindFormView(holder, position);
    }

    @Override
    public int getItemCount() {
        return FormTypes.formImages.length;
    }

    public FormViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.form_view_layout, parent, false);
        return new FormViewHolder(view);
    }

    public void bindFormView(FormViewHolder holder, int position) {
        holder.formImage.setImageResource(FormTypes.formImages[position]);
        // Only position 0 ever shows the check, because taps don't change it. Visibility is set
        // both ways because holders are recycled.
        holder.checkImage.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
    }

    public class FormViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public final ImageView formImage;
        public final ImageView checkImage;

        public FormViewHolder(View itemView) {
            super(itemView);
            formImage = (ImageView) itemView.findViewById(R.id.form_view);
            checkImage = (ImageView) itemView.findViewById(R.id.check_view);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // No position or image is passed, so the listener gets the same call whichever form is
            // tapped.
            listener.onFormClick();
        }
    }

    public interface OnFormClickListener {
        void onFormClick();
    }
}
