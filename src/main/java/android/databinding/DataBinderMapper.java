/*
 * Chooses, by layout resource id, which generated binding class binds an inflated view. Only the
 * two quick-badge layouts are data-bound, and any other id yields null, so callers must treat null
 * as no binding for that layout.
 */
package android.databinding;

import android.view.View;

import tma.contactwidgetresizable2.R;
import tma.contactwidgetresizable2.binding.QuickBadgeItemBinding;
import tma.contactwidgetresizable2.binding.QuickContactBadgeLayoutBinding;

/**
 * The app's mapper from a data-bound layout to the binding class that serves it.
 */
class DataBinderMapper {

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.quick_badge_item:
                return QuickBadgeItemBinding.bind(view, bindingComponent);
            case R.layout.quick_contact_badge_layout:
                return QuickContactBadgeLayoutBinding.bind(view, bindingComponent);
            default:
                return null;
        }
    }
}
