/*
 * Binds one StringPair to a list row built from the quick_badge_item layout. It shows getSecond()
 * in nameText and getFirst() in numberText. setContact() stores the pair, registers it as observed
 * field 0 and marks it dirty. Later change events from the pair come back through onFieldChange()
 * and onChangeContact(), which set more dirty bits. executeBindings() takes and clears those bits
 * under the lock and refreshes only the text views whose bits are set. Bit 1 marks a new pair or a
 * change to the whole pair, bits 2 and 4 mark single-property changes, and bit 8 marks a full
 * invalidation.
 */
package tma.contactwidgetresizable2.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.model.StringPair;

public class QuickBadgeItemBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views that have ids but no binding expression go to fixed slots 3 to 6 of the array that
     * mapBindings() fills. Slots 0 to 2 hold the root and the two text views.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final ConstraintLayout rootView;
    public final Guideline guideline;
    public final TextView nameText;
    public final ImageView messageIcon;
    public final TextView numberText;
    public final ImageView phoneIcon;
    public final View divider;
    private StringPair contact;
    /**
     * -1 sets every bit until invalidateAll() in the constructor narrows the value to 8.
     */
    private long mDirtyFlags = -1;

    static {
        sViewsWithIds.put(R.id.phone, 3);
        sViewsWithIds.put(R.id.message, 4);
        sViewsWithIds.put(R.id.view, 5);
        sViewsWithIds.put(R.id.guideline2, 6);
    }

    public QuickBadgeItemBinding(DataBindingComponent bindingComponent, View view) {
        super(bindingComponent, view, 1);
        Object[] bindings = mapBindings(bindingComponent, view, 7, sIncludes, sViewsWithIds);
        this.rootView = (ConstraintLayout) bindings[0];
        this.rootView.setTag(null);
        this.guideline = (Guideline) bindings[6];
        this.nameText = (TextView) bindings[2];
        this.nameText.setTag(null);
        this.messageIcon = (ImageView) bindings[4];
        this.numberText = (TextView) bindings[1];
        this.numberText.setTag(null);
        this.phoneIcon = (ImageView) bindings[3];
        this.divider = (View) bindings[5];
        setRootTag(view);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Replaces the pending bits with bit 8 instead of ORing. Every mask in executeBindings() includes
            // bit 8.
            this.mDirtyFlags = 8;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    public void setContact(StringPair contact) {
        // Registers the pair under local field id 0, the only id onFieldChange() handles, so the
        // pair's change events reach onChangeContact().
        updateRegistration(0, contact);
        this.contact = contact;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeContact((StringPair) object, fieldId);
            default:
                return false;
        }
    }

    /**
     * Turns the pair's property id into a dirty bit: 0 marks the whole pair (bit 1), 1 marks only
     * nameText (bit 4) and 2 marks only numberText (bit 2). Returning true tells the base class
     * that a rebind is needed, and any other id is ignored.
     */
    private boolean onChangeContact(StringPair contact, int fieldId) {
        switch (fieldId) {
            case 0:
                synchronized (this) {
                    this.mDirtyFlags |= 1;
                }
                return true;
            case 1:
                synchronized (this) {
                    this.mDirtyFlags |= 4;
                }
                return true;
            case 2:
                synchronized (this) {
                    this.mDirtyFlags |= 2;
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void executeBindings() {
        String numberValue = null;
        long dirtyFlags = 0;
        synchronized (this) {
            // Taking and clearing the bits in one locked step means a change that arrives while
            // the views are updated sets fresh bits for the next pass instead of being lost.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        StringPair contact = this.contact;
        String labelValue = null;
        if ((dirtyFlags & 15) != 0) {
            // A null contact leaves both values null, so the views below are set to null rather
            // than skipped. nameText shows getSecond(), the label, and numberText getFirst().
            if ((dirtyFlags & 13) != 0 && contact != null) {
                labelValue = contact.getSecond();
            }
            if ((dirtyFlags & 11) != 0 && contact != null) {
                numberValue = contact.getFirst();
            }
        }
        // Mask 13 is bits 1, 4 and 8, and mask 11 is bits 1, 2 and 8. For example, a property-1
        // change leaves dirtyFlags at 4: 4 & 13 is 4, so nameText is refreshed, while 4 & 11 is 0,
        // so numberText is left alone.
        if ((dirtyFlags & 13) != 0) {
            TextViewBindingAdapter.setText(this.nameText, labelValue);
        }
        if ((dirtyFlags & 11) != 0) {
            TextViewBindingAdapter.setText(this.numberText, numberValue);
        }
    }

    public static QuickBadgeItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static QuickBadgeItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return DataBindingUtil.inflate(inflater, R.layout.quick_badge_item, root, attachToRoot, bindingComponent);
    }

    public static QuickBadgeItemBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a root view that carries this layout's own tag is accepted. Any other tag,
        // including null, throws.
        if ("layout/quick_badge_item_0".equals(view.getTag())) {
            return new QuickBadgeItemBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}
