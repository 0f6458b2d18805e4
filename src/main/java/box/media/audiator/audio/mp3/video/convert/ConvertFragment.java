/*
 * Shows the conversion queue, the shared Track.convertedTracks list, in a RecyclerView and ties
 * its three buttons to the file picker, WorkerService and the native interrupt flag. Picked paths
 * come back through onActivityResult, become tracks in AddTracksTask off the main thread, and are
 * appended to the list before a full redraw. The static handler turns numbered messages into row,
 * button or page updates on the main thread. A long press opens an action mode in which taps
 * toggle rows for deletion or check-all, while ItemTouchHelper with DragCallback reorders rows by
 * drag. The static fields are shared with code outside any one instance.
 */
package box.media.audiator.audio.mp3.video.convert;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import android.widget.Button;
import android.widget.ImageView;

import lib.recycler.touch.drag.helper.DragCallback;
import lib.recycler.touch.drag.helper.ItemActionListener;

import box.media.audiator.model.Track;
import box.media.audiator.pager.BoostListAdapter;
import box.media.audiator.tools.AlphaLinearLayoutManager;
import box.media.audiator.tools.IntentHelper;
import box.media.services.WorkerService;

import java.util.ArrayList;
import java.util.List;

import paul.arian.fileselector.FileSelectionActivityTabbed;
import tn.com.alphalab.audia.core._INDEX_JNI;

/**
 * The queue page: the tracks waiting for conversion, with the buttons that add files, start the
 * conversion and cancel it.
 */
public class ConvertFragment extends Fragment implements ItemActionListener
        , ActionMode.Callback
        , RecyclerView.OnItemTouchListener
        , View.OnClickListener {

    /**
     * WorkerService's messages: 0 progress tick, 1 a track finished, 2 busy changed, 3 queue done.
     */
    public static Handler handler;
    /**
     * Non-null while the picked files are being turned into tracks.
     */
    public static AsyncTask<String, Void, List<Track>> activeTask;
    public static boolean resetRequested = false;
    /**
     * Set when the picker is launched and cleared in onActivityResult for request 1, so repeated
     * taps on Add open only one picker.
     */
    public static boolean fileSelectionOpen = false;
    /**
     * Set in onCreate; the handler and the long-press path use it after the fragment's own
     * getActivity call.
     */
    public static _INDEX_ACTIVITY activity;
    /**
     * Non-null only while the selection action mode is shown; touch interception, taps and long
     * presses all branch on it.
     */
    public static ActionMode actionMode;
    /**
     * True from onStartDrag until onStopDrag, the next ACTION_DOWN or finishActionMode; while true
     * a long press does not open selection mode.
     */
    public static boolean dragging = false;

    /**
     * Direction of the next check-all: false selects every row, true deselects them all. It flips
     * after each use and is reset when the action mode ends.
     */
    public Boolean allChecked = false;

    GestureDetectorCompat gestureDetector;

    public RecyclerView recyclerView;
    public ImageView emptyView;
    public BoostListAdapter adapter;
    private ItemTouchHelper touchHelper;
    Button addButton, convertButton, cancelButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be an _INDEX_ACTIVITY; any other activity makes this cast throw.
        activity = (_INDEX_ACTIVITY) getActivity();
        this.setHasOptionsMenu(true);
        gestureDetector = new GestureDetectorCompat(activity, new GestureListener());
        // Bound to the main looper, so messages sent from a worker thread update views on the UI
        // thread. Each onCreate replaces the handler, so only the newest fragment receives them.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Only index 0 is marked, so the head of the queue is taken to be the track
                    // being converted; an empty list is skipped.
                    case 0:
                        if (Track.convertedTracks.size() > 0) {
                            Track.convertedTracks.get(0).options.status = _INDEX_JNI._PROGRESS;
                            adapter.refreshItem(0);
                        }
                        break;
                    case 1:
                        refreshList();
                        break;
                    case 2:
                        updateButtons();
                        break;
                    // ResultListFragment.instance must already exist here. Page 1 is then shown,
                    // so the user lands on the results.
                    case 3:
                        refreshList();
                        ResultListFragment.instance.refresh();
                        activity.selectPage(1);
                        break;
                }
            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_convert, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new AlphaLinearLayoutManager(activity));

        // Fills the shared list before the adapter is built and before updateVisibility reads its
        // size.
        Track.loadConvertedTracks();
        adapter = new BoostListAdapter(this);
        recyclerView.setAdapter(adapter);
        // Lets the fragment see every touch on the list, which feeds the gesture detector used for
        // tap-to-toggle and long press.
        recyclerView.addOnItemTouchListener(this);

        emptyView = (ImageView) rootView.findViewById(R.id.my_recycler_view_bg);
        addButton = (Button) rootView.findViewById(R.id.btn_add);
        convertButton = (Button) rootView.findViewById(R.id.btn_convert);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        addButton.setOnClickListener(this);
        convertButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Both need the views looked up above, so they can run only after those lookups.
        updateVisibility();
        updateButtons();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built here, once the adapter exists; onStartDrag uses this helper to start a drag.
        touchHelper = new ItemTouchHelper(new DragCallback(adapter));
        touchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        activity.getMenuInflater().inflate(R.menu.main, menu);
    }

    public void updateVisibility() {
        // With an empty queue the list is hidden and the background image shown; with one track or
        // more, the reverse.
        recyclerView.setVisibility(Track.convertedTracks.size() > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(Track.convertedTracks.size() > 0 ? View.GONE : View.VISIBLE);
    }

    void updateButtons() {
        // While WorkerService is busy only Cancel is enabled; otherwise Add and Convert are, and
        // Cancel is not.
        addButton.setEnabled(!WorkerService.busy);
        convertButton.setEnabled(!WorkerService.busy);
        cancelButton.setEnabled(WorkerService.busy);
    }

    /**
     * Redraws the whole queue from Track.convertedTracks.
     */
    public void refreshList() {
        // Selection states are reset before the redraw, so no highlight stays on a row whose
        // position now holds another track.
        adapter.resetStates();
        adapter.notifyDataSetChanged();
        updateVisibility();
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btn_add:
                // A new picker is refused while one is open or while the last batch of files is
                // still being added.
                if (!fileSelectionOpen && activeTask == null) {
                    fileSelectionOpen = true;
                    // Request code 1 is the one onActivityResult accepts.
                    startActivityForResult(new Intent(activity, FileSelectionActivityTabbed.class), 1);
                }
                break;
            case R.id.btn_convert:
                // An empty queue only shows a message; nothing is started.
                if (Track.convertedTracks.size() == 0) {
                    IntentHelper.showMessage(getString(R.string.queue_empty));
                    break;
                }
                // Closes selection mode first, so rows cannot be selected or deleted as the
                // conversion begins.
                finishActionMode();
                // Both the Java flag and the native one go back to 0, so a cancel from an earlier
                // run does not stop this one.
                _INDEX_JNI._INTERRUPT_JAVA = 0;
                _INDEX_JNI.naBoostInterrupt(0);
                WorkerService.getInstance().startBoost(activity, _INDEX_APPLICATION.storage.getOutputFolder());
                break;
            case R.id.btn_cancel:
                // Only raises the interrupt flags; the buttons change when the handler later gets
                // message 2.
                _INDEX_JNI._INTERRUPT_JAVA = 1;
                _INDEX_JNI.naBoostInterrupt(1);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes return early and leave fileSelectionOpen untouched.
        if (requestCode != 1) {
            return;
        }
        // Cleared whatever the result, so Add works again after the picker is cancelled.
        fileSelectionOpen = false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringArrayListExtra("upload") != null) {
            ArrayList<String> paths = data.getStringArrayListExtra("upload");
            // Set before execute, so Add and long press stay blocked until onPostExecute clears
            // it.
            activeTask = new AddTracksTask();
            activeTask.execute(paths.toArray(new String[paths.size()]));
        }
    }

    /**
     * Reads each picked file's tags and saves it as a queued track, off the main thread.
     */
    private class AddTracksTask extends AsyncTask<String, Void, List<Track>> {
        @Override
        protected List<Track> doInBackground(String... paths) {
            // Numbering continues after the last queued track. If the last order is 4, three files
            // get 5, 6 and 7; with an empty queue they get 0, 1 and 2.
            int order = Track.convertedTracks.size() > 0
                    ? Track.convertedTracks.get(Track.convertedTracks.size() - 1).order + 1 : 0;
            List<Track> tracks = new ArrayList<>();
            for (String path : paths) {
                Track track = new Track(path, order++);
                // Each track is written to the database here, on the background thread, before it
                // reaches the list.
                track.insertIntoDatabase();
                tracks.add(track);
            }
            return tracks;
        }

        @Override
        protected void onPostExecute(List<Track> tracks) {
            // The shared list is changed here on the main thread, not in doInBackground.
            Track.convertedTracks.addAll(tracks);
            activeTask = null;
            refreshList();
        }
    }

    /**
     * actionMode must be non-null. With three rows selected the title reads "3 " plus the
     * selected_count string.
     */
    public void toggleSelection(final int pPosition) {
        adapter.toggleSelection(pPosition);
        actionMode.setTitle(adapter.getSelectedCount() + " " + getString(R.string.selected_count));
    }

    @Override
    public boolean onInterceptTouchEvent(final RecyclerView recyclerView, final MotionEvent motionEvent) {
        // A drag that ItemTouchHelper took over ends with ACTION_CANCEL on the handle, not
        // onStopDrag, so each new touch starts with the flag cleared.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragging = false;
        }
        // The detector is fed here as well as in onTouchEvent, so taps and long presses are seen
        // even when the event goes on to the row.
        gestureDetector.onTouchEvent(motionEvent);
        // In selection mode the rows' own clicks are held back: a tap toggles the row instead.
        return actionMode != null;
    }

    @Override
    public void onTouchEvent(final RecyclerView recyclerView, final MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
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
        // false: the menu is left as onCreateActionMode built it.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_delete:
                List<Integer> positions = adapter.getSelectedPositions();
                // From the end, so the positions still to remove stay valid.
                for (int i = positions.size() - 1; i >= 0; i--) {
                    // Each row leaves the database before the adapter; afterwards the mode is
                    // closed. If every row is deleted, updateVisibility shows the empty image.
                    adapter.removeFromDatabase(positions.get(i));
                    adapter.removeItem(positions.get(i));
                }
                mode.finish();
                updateVisibility();
                return true;
            case R.id.menu_checkall:
                // On a 3-row list the first tap selects rows 0 to 2 and the second deselects them,
                // with the title count following.
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    if (allChecked) {
                        adapter.deselectItem(i);
                    } else {
                        adapter.selectItem(i);
                    }
                }
                mode.setTitle(adapter.getSelectedCount() + " " + getString(R.string.selected_count));
                allChecked = !allChecked;
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {
        // Runs whenever the mode ends, by finish or by the back key, so selection state is cleared
        // on every path.
        actionMode = null;
        allChecked = false;
        adapter.clearSelection();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Set before the drag starts, so a long press in the same gesture does not open selection
        // mode.
        dragging = true;
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public void onStopDrag(RecyclerView.ViewHolder viewHolder) {
        dragging = false;
    }

    /**
     * Static so it can be called without a fragment instance. It also clears dragging, and does
     * nothing more when no mode is open.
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
            // null when the tap falls between or below the rows, in which case nothing is toggled.
            View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
            if (actionMode != null && child != null) {
                toggleSelection(recyclerView.getChildAdapterPosition(child));
            }
            return super.onSingleTapConfirmed(event);
        }

        @Override
        public void onLongPress(final MotionEvent event) {
            View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
            // Not while a drag or a conversion runs.
            if (actionMode == null && child != null && !dragging && activeTask == null && !WorkerService.busy) {
                // The fragment is the callback for the new mode; the pressed row becomes its first
                // selection.
                actionMode = activity.startSupportActionMode(ConvertFragment.this);
                toggleSelection(recyclerView.getChildAdapterPosition(child));
            }
        }
    }
}
