/*
 * Gives typed access to the views of the quick_contact_badge_layout layout: a list view and an ad
 * view under a linear root, with no data variables. No fields are observed, so onFieldChange()
 * ignores every event and executeBindings() only clears the dirty bits. As a result,
 * hasPendingBindings() is true only from invalidateAll() until the next executeBindings() run.
 */
package tma.contactwidgetresizable2.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import tma.contactwidgetresizable2.R;

public class QuickContactBadgeLayoutBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final AdView adView;
    private final LinearLayout rootLayout;
    public final RecyclerView recycler;
    private long mDirtyFlags = -1;

    static {
        sViewsWithIds.put(R.id.recycler, 1);
        sViewsWithIds.put(R.id.adView, 2);
    }

    public QuickContactBadgeLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Three slots: slot 0 is the root, whose tag is cleared, and slots 1 and 2 are the ids
        // listed in sViewsWithIds.
        Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.adView = (AdView) bindings[2];
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.recycler = (RecyclerView) bindings[1];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1;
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

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
    }

    public static QuickContactBadgeLayoutBinding bind(View view, DataBindingComponent bindingComponent) {
        // Throws for any view whose tag is not this layout's tag, including a view that has no
        // tag.
        if ("layout/quick_contact_badge_layout_0".equals(view.getTag())) {
            return new QuickContactBadgeLayoutBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}
