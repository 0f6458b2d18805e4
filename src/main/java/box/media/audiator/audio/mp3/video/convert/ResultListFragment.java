/*
 * Shows the list of boosted tracks in a RecyclerView, with an image in its place when the list is
 * empty, and lets the user select rows in a contextual action mode to delete them or to select and
 * clear them all. Every touch on the list reaches a gesture detector through
 * onInterceptTouchEvent. A confirmed single tap is passed to onClick, and a long press starts the
 * action mode and selects the pressed row. The static fields actionMode, dragging, instance and
 * activity are shared with the hosting activity, which calls refresh and finishActionMode when its
 * pages change. onCreate sets the static activity that onCreateView uses to build the layout
 * manager, and onViewCreated attaches drag support to the adapter made in onCreateView.
 */
package box.media.audiator.audio.mp3.video.convert;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import lib.recycler.touch.drag.helper.DragCallback;
import lib.recycler.touch.drag.helper.ItemActionListener;

import box.media.audiator.model.Track;
import box.media.audiator.pager.PlaylistAdapter;
import box.media.audiator.tools.AlphaLinearLayoutManager;
import box.media.audiator.tools.IntentHelper;

import java.util.List;

public class ResultListFragment extends Fragment implements ItemActionListener
        , ActionMode.Callback
        , RecyclerView.OnItemTouchListener
        , View.OnClickListener {

    /**
     * Decides whether the next "check all" press selects every row or clears every row.
     */
    public Boolean allChecked = false;

    /**
     * True while a row is being dragged, so onLongPress does not also open selection mode. It is
     * static so finishActionMode can reset it without an instance.
     */
    public static boolean dragging = false;

    GestureDetectorCompat gestureDetector;

    public RecyclerView.LayoutManager             layoutManager;
    public RecyclerView                           recyclerView;
    public ImageView                              emptyView;
    /**
     * Set in onCreate; the hosting activity reaches this fragment through instance.
     */
    public static _INDEX_ACTIVITY activity;
    public static ResultListFragment                instance;
    public PlaylistAdapter                      adapter;
    private ItemTouchHelper touchHelper;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is created in onCreateView, which runs before onViewCreated, so it is
        // non-null here.
        DragCallback callback = new DragCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

    }
    public void updateVisibility() {
        // Reads the size of Track.boostedTracks, not the adapter's count, so callers must reload
        // that list first, as refresh does.
        if(Track.boostedTracks.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fargment_booster_list_resultor, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);

        layoutManager = new AlphaLinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        // Tracks are loaded before the adapter is built and before updateVisibility reads their
        // count.
        Track.loadBoostedTracks();

        adapter = new PlaylistAdapter(this);

        recyclerView.setAdapter(adapter);
        // With this fragment registered, every touch on the list passes through
        // onInterceptTouchEvent to the gesture detector.
        recyclerView.addOnItemTouchListener(this);

        emptyView = (ImageView) rootView.findViewById(R.id.my_recycler_view_bg);

        updateVisibility();

        return rootView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance   = this;
        activity   = (_INDEX_ACTIVITY) getActivity();
        this.setHasOptionsMenu(true);
        // Built here, before onCreateView registers the touch listener, so the detector exists
        // when the first touch arrives.
        gestureDetector = new GestureDetectorCompat(activity,
                new GestureListener());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        activity.getMenuInflater().inflate(R.menu.main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The title is set on the static actionMode. When no mode is open, that field is null, and the
     * exception is caught and printed after the adapter has already toggled the row.
     */
    public void toggleSelection(final int pPosition) {
        adapter.toggleSelection(pPosition);
        try {
            String title = adapter.getSelectedCount() + " " + getString(R.string.selected_count);
            actionMode.setTitle(title);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void selectItem(final int pPosition) {
        adapter.selectItem(pPosition);
    }

    private void deselectItem(final int pPosition) {
        adapter.deselectItem(pPosition);
    }

    @Override
    public boolean onInterceptTouchEvent(final RecyclerView recyclerView, final MotionEvent motionEvent) {
        // Returning false leaves each event to the RecyclerView, so scrolling and dragging keep
        // working while the detector watches for taps and long presses.
        gestureDetector.onTouchEvent(motionEvent);
        return false;
    }

    @Override
    public void onTouchEvent(final RecyclerView recyclerView, final MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(final boolean b) {
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_cab_recyclerviewdemoactivity, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        // Returning false tells the framework that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_delete: {
                // remove from the end so the remaining selected positions stay valid
                List<Integer> pSelectedItemPositions = adapter.getSelectedPositions();
                // For a list holding 1 then 3, removing 3 first leaves row 1 in place. Removing 1
                // first would shift the old row 3 to position 2.
                for (int i = pSelectedItemPositions.size() - 1; i >= 0; i--) {
                    int pPosition = pSelectedItemPositions.get(i);
                    adapter.removeItem(pPosition);
                }
                // finish triggers onDestroyActionMode, which clears the selection and resets
                // allChecked. updateVisibility then re-reads the track count to show the empty
                // image if needed.
                mode.finish();
                updateVisibility();
                return true;
            }
            case R.id.menu_checkall: {
                // allChecked flips on every press; onDestroyActionMode resets it, so each new mode
                // begins by selecting.
                if (allChecked == false) {
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        selectItem(i);
                    }
                } else {
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        deselectItem(i);
                    }
                }
                try {
                    mode.setTitle(adapter.getSelectedCount() + " "
                            + getString(R.string.selected_count));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Flipped only after the loop, so the second press in the same mode clears what
                // the first press selected.
                allChecked = !allChecked;
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {
        // With actionMode null, taps open results again and a later long press can start a new
        // mode.
        actionMode = null;
        allChecked = false;
        adapter.clearSelection();
    }

    /**
     * Reloads the tracks before updateVisibility and the adapter notification, so both see the
     * current list.
     */
    public void refresh() {
        Track.loadBoostedTracks();
        updateVisibility();
        adapter.resetPageStates();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.primaryContentCardView: {
                // While a mode is open, a tap toggles the tapped row instead of opening results.
                if(actionMode != null) {
                        toggleSelection(recyclerView.getChildAdapterPosition(view));
                } else {
                    IntentHelper.onResultClick(activity);
                    IntentHelper.afterResultClick(activity);
                    dragging = false;
                }
                break;
            }
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        dragging = true;
        touchHelper.startDrag(viewHolder);

    }

    @Override
    public void onStopDrag(RecyclerView.ViewHolder viewHolder) {
        dragging = false;

    }

    /**
     * Set by onLongPress, and cleared by onDestroyActionMode and finishActionMode.
     */
    public static ActionMode actionMode;

    /**
     * Called by the activity when pages switch; being static, it works even if no instance has the
     * mode open.
     */
    public static void finishActionMode() {
        dragging = false;
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent event) {
            // findChildViewUnder returns null when the tap falls outside any row, and then nothing
            // is clicked.
            View child = recyclerView.findChildViewUnder(event.getX(), event
                    .getY());
            if (child != null) {
                onClick(child);
            }
            // onSingleTapConfirmed fires only once the tap cannot become a double tap, so a double
            // tap is not handled as two clicks.
            return super.onSingleTapConfirmed(event);
        }

        @Override
        public void onLongPress(final MotionEvent event) {
            View child = recyclerView.findChildViewUnder(event.getX(), event
                    .getY());

            // Starts a mode only when none is open, the press landed on a row, and no drag is in
            // progress.
            if(actionMode == null && child != null && dragging == false) {
                // The result is stored before toggleSelection runs, so toggleSelection can set the
                // selected-count title on it.
                actionMode = _INDEX_ACTIVITY.instance.startSupportActionMode(ResultListFragment.this);
                int currentPosition = recyclerView.getChildAdapterPosition(child);
                toggleSelection(currentPosition);
                super.onLongPress(event);
            }
        }

    }
}
