/*
 * Lets a RecyclerView reorder rows by long-press drag, with swiping turned off, and passes each
 * step of a drag to the listener as adapter positions. Grid layouts drag in four directions and
 * lists drag only up and down.
 */
package tma.contactwidgetresizable2.ui;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

class ItemTouchHelperCallback
        extends ItemTouchHelper.Callback {

    public interface OnItemMoveListener {
        void onItemMove(int fromPosition, int toPosition);
    }

    private final OnItemMoveListener listener;
    private final boolean gridLayout;

    public ItemTouchHelperCallback(OnItemMoveListener listener,
                                   boolean gridLayout) {
        this.listener = listener;
        this.gridLayout = gridLayout;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        // The second argument, 0, gives no swipe directions, which matches isItemViewSwipeEnabled
        // returning false.
        return makeMovementFlags(
                gridLayout ? ItemTouchHelper.DOWN|ItemTouchHelper.UP
                                |ItemTouchHelper.LEFT|ItemTouchHelper.RIGHT
                        : ItemTouchHelper.DOWN|ItemTouchHelper.UP,
                0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // Rows of different view types are never swapped, and returning false leaves the dragged
        // row where it is.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // This can run several times in one drag, once for each target passed. Returning true
        // tells ItemTouchHelper the adapter has applied the move.
        listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Swipe is disabled
    }

}
