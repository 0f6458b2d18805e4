package lib.recycler.touch.drag.helper;

/**
 * Implemented by the adapters whose rows can be dragged.
 */
public interface ItemTouchListener {

    void onItemRemoved(int adapterPosition);

    boolean onItemMove(int fromPosition, int toPosition);

    void onDragFinished();
}
