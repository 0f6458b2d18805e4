/*
 * Turns ItemTouchHelper's gesture callbacks into calls on an ItemTouchListener. Each drag step
 * reports the source and target adapter positions. The end of a gesture is reported once the row
 * has been released.
 */
package lib.recycler.touch.drag.helper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Vertical drag and drop over an ItemTouchListener. Drags start from the handle through
 * ItemTouchHelper.startDrag, since a long press opens the selection mode.
 */
public class DragCallback extends ItemTouchHelper.Callback {

    private final ItemTouchListener listener;

    public DragCallback(ItemTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only up and down can drag, and the zero swipe flags mean no row can be swiped sideways.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // A true result tells ItemTouchHelper that the listener moved the row, so the drag goes on
        // from the target position.
        return listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemRemoved(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // ItemTouchHelper calls clearView after the row is dropped and its settle animation ends,
        // so onDragFinished follows the last onItemMove.
        super.clearView(recyclerView, viewHolder);
        listener.onDragFinished();
    }
}
