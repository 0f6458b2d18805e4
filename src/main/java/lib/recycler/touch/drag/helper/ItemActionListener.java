package lib.recycler.touch.drag.helper;

import android.support.v7.widget.RecyclerView;

/**
 * Told when a row's drag handle is pressed and released.
 */
public interface ItemActionListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

    void onStopDrag(RecyclerView.ViewHolder viewHolder);
}
