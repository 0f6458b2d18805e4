/*
 * Backs a RecyclerView of converted tracks, reading every row straight from the shared
 * Track.convertedTracks list. Each row is a two-page pager card that shows the track name, a
 * progress percent and an output format label. The adapter also keeps a static list of page states
 * indexed like the tracks, a static selected row, and a SparseBooleanArray of checked rows;
 * removals and drag moves keep the page states and the selected row in step with the tracks. A tap
 * opens a BoostDialog, or the menu button's popup, which can remove, share, play or edit the track
 * or set it as a ringtone, notification or alarm sound. Clicks are refused while a conversion task
 * is active, and clicks, drags and moves touching the first row are refused while the worker
 * service is busy.
 */
package box.media.audiator.pager;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import box.media.audiator.audio.mp3.video.convert.ConvertFragment;
import box.media.audiator.audio.mp3.video.convert.R;
import box.media.audiator.audio.mp3.video.convert._INDEX_ACTIVITY;
import box.media.audiator.audio.mp3.video.convert._INDEX_APPLICATION;
import box.media.audiator.design.ViewPagerHBS;
import box.media.audiator.dialog.BoostDialog;
import box.media.audiator.dialog.PlayerDialog;
import box.media.audiator.model.Track;
import box.media.audiator.tools.AudioFormats;
import box.media.audiator.tools.IntentHelper;
import box.media.services.WorkerService;

import lib.recycler.touch.drag.helper.ItemActionListener;
import lib.recycler.touch.drag.helper.ItemTouchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BoostListAdapter extends RecyclerView.Adapter implements ItemTouchListener {

    /**
     * One page state per track, indexed like Track.convertedTracks; it is static so the static
     * holder class below can write to it, and each constructor replaces it with a new list.
     */
    private static List<ContentState> states;

    /**
     * Set by each constructor to the newest adapter; holders and menu callbacks send their
     * notifications and removals through it.
     */
    public static BoostListAdapter instance;
    /**
     * Set only by the one-argument constructor; setRingtone and the share action read it.
     */
    public static ConvertFragment convertFragment;

    /**
     * Row whose play button shows the "on" drawable, or -1 for none; row clicks, removals and
     * moves update it.
     */
    public static int selectedPosition = -1;

    /**
     * Gets drag start and stop from row handles; the no-argument constructor leaves it null.
     */
    private final ItemActionListener listener;

    /**
     * Checked rows keyed by position; only true entries are kept, so its size is the checked
     * count.
     */
    private SparseBooleanArray checkedItems;

    /**
     * Scratch value for trading order numbers in onItemMove.
     */
    int swapTemp = 0;

    /**
     * Makes the fragment both the drag listener and the static fragment reference, then seeds one
     * primary-page state per current track.
     */
    public BoostListAdapter(ConvertFragment convertFragment) {
        this.instance = this;
        this.convertFragment = convertFragment;
        listener = convertFragment;
        states = new ArrayList<>();
        checkedItems = new SparseBooleanArray();
        resetStates();
    }

    /**
     * Leaves the static convertFragment as it was and builds no drag listener.
     */
    public BoostListAdapter() {
        listener = null;
        this.instance = this;
        states = new ArrayList<>();
        checkedItems = new SparseBooleanArray();
        resetStates();
    }

    /**
     * Makes states exactly one primary-page entry per track currently in Track.convertedTracks.
     */
    public void resetStates() {
        states.clear();
        for(int i=0; i<Track.convertedTracks.size(); i++)
            states.add(i, ContentState.SHOWING_PRIMARY_CONTENT);
    }

    /**
     * Holds one row's views, turns pager swipes into page states and taps into dialogs or the
     * popup menu; being static, it reaches adapter data only through the outer class's static
     * fields.
     */
    public static class BoostViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public TextView titleView;
        public TextView percentView;
        public TextView boostView;

        Button playButton;

        public ImageButton menuButton;

        public CardView card;

        public ImageView handle;

        public ProgressBar progressBar;

        /**
         * Page 0 is the primary content and page 1 the secondary, matching the ContentState
         * ordinals used in bindHolder.
         */
        public ViewPagerHBS pager;
        ContentPagerAdapter adapter;

        public BoostViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.frg_tv_name);
            progressBar = itemView.findViewById(R.id.frg_seek);
            percentView = itemView.findViewById(R.id.frg_tv_pgr);
            boostView = itemView.findViewById(R.id.frg_tv_boost);
            playButton = itemView.findViewById(R.id.frg_ply_ply);
            menuButton = itemView.findViewById(R.id.frg_ply_menu);
            pager = itemView.findViewById(R.id.viewPager);
            card = itemView.findViewById(R.id.primaryContentCardView);
            handle = itemView.findViewById(R.id.handle);

            adapter = new ContentPagerAdapter();

            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Last selected page, used to skip repeat selections and to record where each drag
                // starts.
                int lastPage = 0;
                // The page shown when the user's drag began.
                int dragStartPage = 0;
                @Override
                public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
                    // Once a swipe from the first page passes 10% of a page, the pager is pushed
                    // to the next page, so a short drag is enough to reveal the second page. A
                    // swipe back from the second page is left to settle on the first.
                    if(dragStartPage == 0 && positionOffset >= 0.1) {
                        pager.setCurrentItem(page+1, true);
                    }
                }

                @Override
                public void onPageSelected(int page) {
                    // Stores the new page at this row's position; when the holder is unbound
                    // getAdapterPosition returns -1 and states.set throws, which is caught and
                    // printed.
                    if(page != lastPage) {
                        switch (page) {
                            case 0:
                                try {
                                    states.set(getAdapterPosition(), ContentState.SHOWING_PRIMARY_CONTENT);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 1:
                                try {
                                    states.set(getAdapterPosition(), ContentState.SHOWING_SECONDARY_CONTENT);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                        lastPage = page;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Capturing the page at drag start lets onPageScrolled auto-advance only drags
                    // begun on page 0.
                    if(state == ViewPager.SCROLL_STATE_DRAGGING)
                        dragStartPage = lastPage;
                }
            });

            // All these views route to onClick, where every view except the menu button takes the
            // default branch.
            playButton.setOnClickListener(this);
            menuButton.setOnClickListener(this);
            titleView.setOnClickListener(this);
            percentView.setOnClickListener(this);
            card.setOnClickListener(this);
            boostView.setOnClickListener(this);

        }

        @Override
        public void onClick(final View v) {
            Log.e("CardAdp", "A");
            // No taps at all while a task is active, and none on the first row while the worker
            // service is busy.
            if(ConvertFragment.activeTask != null || (WorkerService.busy && getAdapterPosition() == 0))
                return;
            ConvertFragment.resetRequested = false;
            switch(v.getId()) {
                default:

                    // Example: selection at 2, tap on row 5: rows 2 and 5 are redrawn so their
                    // play drawables swap, then the BoostDialog opens for row 5.
                    int i = BoostListAdapter.selectedPosition;
                    BoostListAdapter.selectedPosition = getAdapterPosition();
                    BoostListAdapter.instance.notifyItemChanged(i);
                    BoostListAdapter.instance.notifyItemChanged(BoostListAdapter.selectedPosition);

                    BoostDialog.newInstance(BoostListAdapter.selectedPosition).
                            show(_INDEX_ACTIVITY.instance.getSupportFragmentManager(), "Dialog Fragment");
                    break;


                case R.id.frg_ply_menu:
                    Log.e("CardAdp", "B");
                    PopupMenu popup = new PopupMenu(_INDEX_ACTIVITY.instance, menuButton);
                    popup.getMenuInflater().inflate(R.menu.prev, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        public boolean onMenuItemClick(final MenuItem item) {

                            // These values are built for every menu item but used only by the
                            // three ringtone cases; the MIME type is "audio/" plus
                            // originalExtension, so extension mp3 gives audio/mp3.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, Track.convertedTracks.get(getAdapterPosition()).originalPath);
                            values.put(MediaStore.MediaColumns.TITLE, Track.convertedTracks.get(getAdapterPosition()).fileName);
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/" + Track.convertedTracks.get(getAdapterPosition()).originalExtension);

                            switch(item.getItemId()) {
                                case R.id.menu_prev_rm:
                                    // The database record must go first: removeItem drops the
                                    // track from the list, after which this position would point
                                    // at the next track.
                                    BoostListAdapter.instance.removeFromDatabase(getAdapterPosition());
                                    BoostListAdapter.instance.removeItem(getAdapterPosition());
                                    BoostListAdapter.convertFragment.refreshList();

                                    IntentHelper.showMessage(_INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_NOTIF_RM));

                                    break;
                                case R.id.menu_prev_share:
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setType("audio/*");

                                    String f_name = Track.convertedTracks.get(getAdapterPosition()).originalPath;

                                    // Shares the original file as a file Uri through a chooser
                                    // started from the fragment.
                                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(f_name)));
                                    convertFragment.startActivity(Intent.createChooser(share, _INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_PREV_SHARE_UNDONE)));
                                    break;
                                case R.id.menu_play_call:
                                    // Marks the MediaStore entry as a ringtone before setRingtone
                                    // inserts it; the notification and alarm cases below differ
                                    // only in this flag and the type passed.
                                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                    setRingtone(RingtoneManager.TYPE_RINGTONE, values, getAdapterPosition());

                                    IntentHelper.showMessage(_INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_NOTIF_RINGTONE));
                                    break;
                                case R.id.menu_play_notif:
                                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                    setRingtone(RingtoneManager.TYPE_NOTIFICATION, values, getAdapterPosition());

                                    IntentHelper.showMessage(_INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_NOTIF_NOTIF));
                                    break;
                                case R.id.menu_play_alarm:
                                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                                    setRingtone(RingtoneManager.TYPE_ALARM, values, getAdapterPosition());

                                    IntentHelper.showMessage(_INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_NOTIF_ALARM));
                                    break;
                                case R.id.menu_prev_play:
                                    PlayerDialog.newInstance(Track.convertedTracks.get(getAdapterPosition()).originalPath).
                                            show(_INDEX_ACTIVITY.instance.getSupportFragmentManager(), "Dialog Fragment");

                                    break;
                                case R.id.menu_prev_edit:
                                    BoostDialog.newInstance(getAdapterPosition()).
                                            show(_INDEX_ACTIVITY.instance.getSupportFragmentManager(), "Dialog Fragment");
                                    break;
                            }
                            return true;
                        }
                    });

                    popup.show();
                    break;
            }
        }

    }

    /**
     * Each created holder appends one primary-page entry to states; the layout root must be a
     * ViewPager for the cast to succeed.
     */
    public BoostViewHolder inflateHolder(ViewGroup parent, int viewType) {
        states.add(states.size(), ContentState.SHOWING_PRIMARY_CONTENT);
        ViewPager viewPager = (ViewPager) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_row_boostor, parent, false);
        return new BoostViewHolder(viewPager);
    }

    /**
     * Fills a row from the track at position and restores its pager page from states.
     */
    public void bindHolder(final BoostViewHolder holder, final int position) {

        holder.titleView.setText(Track.convertedTracks.get(position).fileName);

        // Only the selected row gets the "on" play drawable.
        if(position == selectedPosition)
            holder.playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_play_prp_on, 0, 0);
        else
            holder.playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_play_wp_ii_off, 0, 0);

        holder.progressBar.setProgress(Track.convertedTracks.get(position).options.status);

        try {
            // Checked rows get the accent card colour and others white; a states lookup past its
            // end throws here and is caught and printed.
            if (checkedItems.get(position, false)) {
                holder.card.setCardBackgroundColor(ContextCompat.getColor(_INDEX_APPLICATION.appContext, R.color.accent));
            } else {
                holder.card.setCardBackgroundColor(Color.WHITE);
            }

            holder.pager.setCurrentItem(states.get(position).ordinal());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Status 1 to 9 gets a leading zero: 7 gives "07%", while 0 gives "0%" and 42 gives "42%".
        String s = (Track.convertedTracks.get(position).options.status<10 && Track.convertedTracks.get(position).options.status>0) ?
                "0"+(Track.convertedTracks.get(position).options.status)+"%" :
                Track.convertedTracks.get(position).options.status+"%";
        holder.percentView.setText(s);

        // extensionIndex must be a valid index into AudioFormats.labels.
        holder.boostView.setText(AudioFormats.labels[Track.convertedTracks.get(position).options.extensionIndex]);

        // A drag starts on ACTION_DOWN under the same busy and active-task rule as clicks, but
        // against the position captured at bind time, not the current adapter position; returning
        // true consumes every handle event.
        holder.handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e("Dragging", String.valueOf(event.getActionMasked()));
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.e("Drag DOWN", "Called");
                        if(!(WorkerService.busy && position==0) && ConvertFragment.activeTask == null)
                            listener.onStartDrag(holder);
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.e("Drag UP", "Called");
                        listener.onStopDrag(holder);
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 int position) {
        bindHolder((BoostViewHolder) holder, position);
    }

    /**
     * The row count follows the shared track list, not states.
     */
    @Override
    public int getItemCount() {
        return Track.convertedTracks.size();
    }

    /**
     * Without storage permission it only requests it and sets nothing; with permission it inserts
     * values under the MediaStore content Uri for the track's output path and makes the returned
     * Uri the default sound for type, a RingtoneManager TYPE_ constant.
     */
    public static void setRingtone(int type, ContentValues values, int pos) {

        if(!IntentHelper.checkPermission(convertFragment.getActivity())) {
            Log.e("PERM", "onClick 1");
            IntentHelper.requestPermission(convertFragment.activity, convertFragment.getView());
        }
        else {
            Log.e("PERM", "onClick 2");
            Uri pathUri = MediaStore.Audio.Media.getContentUriForPath(Track.convertedTracks.get(pos).outputPath);
            Uri uri = _INDEX_ACTIVITY.instance.getContentResolver().insert(pathUri, values);
            RingtoneManager.setActualDefaultRingtoneUri(_INDEX_ACTIVITY.instance, type, uri);
            _INDEX_ACTIVITY.instance.getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(Track.convertedTracks.get(pos).outputPath),
                    values);
        }
    }



    public void refreshItem(int pos) {
        notifyItemChanged(pos);
    }
    /**
     * Deletes only the stored record; the list and rows are left unchanged.
     */
    public void removeFromDatabase(int pos) {
        Track.convertedTracks.get(pos).removeFromDatabase();
    }
    /**
     * Example: removing row 2 while row 5 is selected leaves row 4 selected, and removing the
     * selected row clears the selection; the range change rebinds later rows so their handle
     * listeners capture their new positions.
     */
    public void removeItem(int pos) {
        Track.convertedTracks.remove(pos);
        // The page states and the selected row follow their tracks down by one.
        states.remove(pos);
        if(selectedPosition == pos)
            selectedPosition = -1;
        else if(selectedPosition > pos)
            selectedPosition--;
        notifyItemRemoved(pos);
        notifyItemRangeChanged(pos, Track.convertedTracks.size());
    }

    /**
     * Flips one row's checked flag and redraws that row.
     */
    public void toggleSelection(int pos) {
        if (checkedItems.get(pos, false))
            checkedItems.delete(pos);
        else
            checkedItems.put(pos, true);
        notifyItemChanged(pos);
    }


    /**
     * Checks the row if it is unchecked, redrawing only when something changed.
     */
    public void selectItem(int pos) {
        if(!checkedItems.get(pos, false)) {
            checkedItems.put(pos, true);
            notifyItemChanged(pos);
        }
    }


    /**
     * Unchecks the row if it is checked, redrawing only when something changed.
     */
    public void deselectItem(int pos) {
        if (checkedItems.get(pos, false)) {
            checkedItems.delete(pos);
            notifyItemChanged(pos);
        }
    }

    /**
     * Redraws every row, since any of them may have been checked.
     */
    public void clearSelection() {
        checkedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return checkedItems.size();
    }

    /**
     * Positions come out in ascending order, because SparseBooleanArray keeps its keys sorted.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> items = new ArrayList<>(checkedItems.size());
        for (int i = 0; i < checkedItems.size(); i++)
            items.add(checkedItems.keyAt(i));
        return items;
    }

    /**
     * Removes the track from the shared list and its row only; unlike removeItem it deletes no
     * database record and leaves states, the checked rows and the selection as they were.
     */
    @Override
    public void onItemRemoved(int adapterPosition) {
        Track.convertedTracks.remove(adapterPosition);
        notifyItemRemoved(adapterPosition);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        boolean res;

        if((WorkerService.busy && fromPosition==0) || (WorkerService.busy && toPosition==0))
            res = false;
        else {
            Collections.swap(Track.convertedTracks, fromPosition, toPosition);
            // The page states and the selected row move with their tracks.
            Collections.swap(states, fromPosition, toPosition);
            if(selectedPosition == fromPosition)
                selectedPosition = toPosition;
            else if(selectedPosition == toPosition)
                selectedPosition = fromPosition;

            // After the list swap, trading order values keeps each position's order: with order 10
            // at row 3 and 11 at row 4, moving 3 to 4 leaves the moved track at 4 with 11 and the
            // other track at 3 with 10.
            swapTemp = Track.convertedTracks.get(fromPosition).order;
            Track.convertedTracks.get(fromPosition).order =
                    Track.convertedTracks.get(toPosition).order;
            Track.convertedTracks.get(toPosition).order =
                    swapTemp;

            Track.convertedTracks.get(toPosition).updateInDatabase();
            Track.convertedTracks.get(fromPosition).updateInDatabase();

            notifyItemMoved(fromPosition, toPosition);

            res = true;
        }

        return res;
    }

    @Override
    public void onDragFinished() {

    }


    /**
     * Ordinals double as pager page indices: 0 primary, 1 secondary.
     */
    private enum ContentState {
        SHOWING_PRIMARY_CONTENT, SHOWING_SECONDARY_CONTENT
    }
}
