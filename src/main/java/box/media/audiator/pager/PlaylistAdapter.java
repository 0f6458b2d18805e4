/*
 * Binds the shared static Track.boostedTracks list to RecyclerView rows, each row a two-page
 * ViewPager whose first page is the track card and whose second is a narrow side panel. A parallel
 * static pageStates list records, by adapter position, which page each row shows, so a recycled
 * row is restored on bind; removals and drag moves keep that list in step with the tracks. A
 * SparseBooleanArray keyed by position holds the multi-selection the fragment drives while its
 * action mode is open. Row clicks play the track, open a menu of sound, share, delete and preview
 * actions, or toggle selection, and drag moves swap the tracks' stored order values and save both.
 */
package box.media.audiator.pager;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import box.media.audiator.audio.mp3.video.convert.R;
import box.media.audiator.audio.mp3.video.convert.ResultListFragment;
import box.media.audiator.audio.mp3.video.convert._INDEX_ACTIVITY;
import box.media.audiator.audio.mp3.video.convert._INDEX_APPLICATION;
import lib.recycler.touch.drag.helper.ItemActionListener;
import lib.recycler.touch.drag.helper.ItemTouchListener;
import box.media.audiator.dialog.PlayerDialog;
import box.media.audiator.design.ViewPagerHBS;
import box.media.audiator.model.Track;
import box.media.audiator.tools.IntentHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> implements ItemTouchListener {

    /**
     * Position of the row whose play button shows the on icon, with -1 meaning none; being static,
     * it is shared by every adapter instance and read on each bind.
     */
    public static int playingPosition = -1;
    /**
     * Scratch slot that onItemMove uses to swap two tracks' order values.
     */
    int tempOrder = 0;

    /**
     * Most recently constructed adapter; the static holder class has no outer reference, so it
     * calls removeItem and notifyItemChanged through this.
     */
    public static PlaylistAdapter instance;
    /**
     * Fragment given to the last constructor, used for selection toggling, permission checks and
     * starting the share chooser; the no-argument constructor sets it to null.
     */
    public static ResultListFragment fragment;
    /**
     * Receives drag start and stop from the row handles; it is the fragment itself when the
     * fragment constructor is used.
     */
    private final ItemActionListener dragHelper;

    /**
     * Static so the nested holder class can update it from its page listener.
     */
    private static List<ContentState> pageStates;
    /**
     * Only selected positions are stored as true keys; deselecting deletes the key rather than
     * storing false.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Ordinals match the pager's page indices, 0 for the card and 1 for the side panel, and
     * onBindViewHolder passes them straight to setCurrentItem.
     */
    private enum ContentState {SHOWING_PRIMARY_CONTENT, SHOWING_SECONDARY_CONTENT };

    /**
     * Registers itself and the fragment in the static fields, then seeds one primary state per
     * current track so a bind can read pageStates at every existing position.
     */
    public PlaylistAdapter(ResultListFragment fragment) {
        PlaylistAdapter.instance = this;
        PlaylistAdapter.fragment = fragment;
        this.dragHelper = fragment;
        pageStates = new ArrayList<>();
        selectedItems = new SparseBooleanArray();

        resetPageStates();
    }

    /**
     * Has no fragment and no drag callback, and leaves pageStates as it was, since only the
     * fragment constructor creates that list.
     */
    public PlaylistAdapter() {
        PlaylistAdapter.instance = this;
        this.dragHelper = null;
        PlaylistAdapter.fragment = null;
        selectedItems = new SparseBooleanArray();
    }


    /**
     * RecyclerView.Adapter specific
     */

    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Appends one more primary state at the end of the shared list each time RecyclerView
        // creates a holder.
        pageStates.add(pageStates.size(), ContentState.SHOWING_PRIMARY_CONTENT);
        // The row layout's root view is the ViewPager itself; a different root type would make
        // this cast throw ClassCastException.
        ViewPager layoutView = (ViewPager) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.cardview_row_resultor, parent, false);

        return new PlaylistViewHolder(layoutView);
    }

    /**
     * Rebuilds pageStates so every current track starts on its card page; for example, three
     * tracks give three SHOWING_PRIMARY_CONTENT entries at indices 0 to 2.
     */
    public void resetPageStates(){
        pageStates.clear();
        // add a state for all the cards
        for(int i = 0; i < Track.boostedTracks.size(); i++) {
            pageStates.add(i, ContentState.SHOWING_PRIMARY_CONTENT);
        }
    }

    @Override
    public void onBindViewHolder(final PlaylistViewHolder holder, final int position) {
        Track track = Track.boostedTracks.get(position);

        holder.titleView.setText(track.outputFileName);
        holder.artistView.setText(Track.boostedTracks.get(position).artist);
        holder.durationView.setText(Track.boostedTracks.get(position).formatDuration());

        // Holders are recycled, so the off icon must be set explicitly on every row except the
        // playing one.
        if(position == playingPosition){
            holder.playButton.setImageResource(R.drawable.ic_play_wp_ii_on);
        }else{
            holder.playButton.setImageResource(R.drawable.ic_play_wp_ii_off);
        }

        // Background and page are restored from position-keyed state on each bind; if pageStates
        // has no entry for this position the exception is only logged and the pager keeps whatever
        // page the recycled view had.
        try {
            if (selectedItems.get(position, false)) {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(_INDEX_APPLICATION.appContext, R.color.accent));
            } else {
                holder.cardView.setCardBackgroundColor(Color.WHITE);
            }

            // For example, a row left on its side panel holds SHOWING_SECONDARY_CONTENT, ordinal
            // 1, so the pager reopens on page 1.
            holder.viewPager.setCurrentItem(pageStates.get(position).ordinal());

        }catch (Exception e){
            e.printStackTrace();
        }

        // The handle consumes all of its touches; a press starts a drag only when no action mode
        // is open, while a release always reports the drag as stopped.
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                final int action = MotionEventCompat.getActionMasked(ev);
                if (action == MotionEvent.ACTION_DOWN && ResultListFragment.actionMode == null) {
                    dragHelper.onStartDrag(holder);
                } if (action == MotionEvent.ACTION_UP) {
                    dragHelper.onStopDrag(holder);
                }
                return true;
            }
        });

        try {
            // A track with negative state and zero duration gets a red title, the same test
            // onClick uses to pick the failed-play menu.
            if(Track.boostedTracks.get(position).state < 0 && Track.boostedTracks.get(position).duration == 0){
                holder.titleView.setTextColor(ContextCompat.getColor(_INDEX_APPLICATION.appContext, R.color.my_red));
            }else{
                holder.titleView.setTextColor(ContextCompat.getColor(_INDEX_APPLICATION.appContext, R.color.black));
            }
        }catch(Exception e){ e.printStackTrace();}

    }

    @Override
    public int getItemCount() {
        // The count comes from the track list, not from pageStates, which can hold more entries
        // because each created holder appends one.
        return Track.boostedTracks.size();
    }

    /**
     * Caches the row's views and wires their listeners once per holder; as a static class it
     * reaches adapter data only through the static fields.
     */
    static public class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public TextView artistView;
        public TextView durationView;
        public ImageButton playButton;
        public ImageButton menuButton;
        public ImageView handleView;
        public CardView cardView;

        public ViewPagerHBS viewPager;
        ContentPagerAdapter pageAdapter;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.frg_tv_name);
            artistView = (TextView) itemView.findViewById(R.id.frg_tv_artist);
            durationView = (TextView) itemView.findViewById(R.id.frg_tv_time);
            playButton = (ImageButton) itemView.findViewById(R.id.frg_ply_ply);
            menuButton = (ImageButton) itemView.findViewById(R.id.frg_ply_menu);
            viewPager = (ViewPagerHBS) itemView.findViewById(R.id.viewPager);

            // Uses the same id that ContentPagerAdapter returns for page 0, so clicks and
            // background colour apply to the card page.
            cardView = (CardView) itemView.findViewById(R.id.primaryContentCardView);
            handleView = (ImageView) itemView.findViewById(R.id.handle);

            // set the page adapter
            pageAdapter = new ContentPagerAdapter();
            viewPager.setAdapter(pageAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Page last selected, used to ignore a repeated selection of the same page.
                int currentPage = 0;
                // The page shown when the user's drag began.
                int dragStartPage = 0;
                @Override
                public void onPageScrolled(int position, float offset, int offsetPixels) {
                    // Once a drag from the primary page passes 10% of the page width, the pager
                    // jumps to the next page, so a short swipe fully opens the secondary page. A
                    // swipe back from the secondary page is left to settle on the primary one.
                    if(dragStartPage == 0 && offset >= 0.1) {
                        viewPager.setCurrentItem(position + 1, true);
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // Stores the new page under the row's current adapter position so a later bind
                    // restores it; while the row is being removed getAdapterPosition returns -1,
                    // and the resulting exception is only logged.
                    if(position != currentPage) {
                        switch (position) {
                            case 0:
                                try{
                                    pageStates.set(getAdapterPosition(), ContentState.SHOWING_PRIMARY_CONTENT);
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                break;
                            case 1:
                                try{
                                    pageStates.set(getAdapterPosition(), ContentState.SHOWING_SECONDARY_CONTENT);
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                break;
                        }
                        currentPage = position;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Remembers the page a drag starts on, so onPageScrolled auto-advances only
                    // drags begun on the card page.
                    if(state == ViewPager.SCROLL_STATE_DRAGGING) dragStartPage = currentPage;
                }
            });

            artistView.setOnClickListener(this);
            titleView.setOnClickListener(this);
            playButton.setOnClickListener(this);
            menuButton.setOnClickListener(this);
            cardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // While an action mode is open, a click on any wired view toggles this row's selection
            // instead of acting.
            if(ResultListFragment.actionMode != null){
                fragment.toggleSelection(getAdapterPosition());

            }else {
                ResultListFragment.dragging = false;
                switch (view.getId()) {
                    case R.id.frg_ply_menu:
                        PopupMenu popup = new PopupMenu(_INDEX_ACTIVITY.instance, menuButton);
                        // Failed tracks, meaning negative state and zero duration, get the
                        // play_faild menu instead of the full one.
                        if(Track.boostedTracks.get(getAdapterPosition()).state < 0  && Track.boostedTracks.get(getAdapterPosition()).duration == 0){
                            popup.getMenuInflater().inflate(R.menu.play_faild, popup.getMenu());
                        }else {
                            popup.getMenuInflater().inflate(R.menu.play, popup.getMenu());
                        }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // MediaStore row for the sound actions, holding the file path, the
                                // title and a MIME type built from the extension, so an mp3
                                // extension gives audio/mp3; each sound case then adds its own
                                // flag.
                                ContentValues values = new ContentValues ();
                                values.put (MediaStore.MediaColumns.DATA, Track.boostedTracks.get(getAdapterPosition()).outputPath);
                                values.put (MediaStore.MediaColumns.TITLE, Track.boostedTracks.get(getAdapterPosition()).outputFileName);
                                values.put (MediaStore.MediaColumns.MIME_TYPE,  "audio/" + Track.boostedTracks.get(getAdapterPosition()).outputExtension);

                                switch (item.getItemId()) {
                                    case R.id.menu_play_call:
                                        values.put (MediaStore.Audio.Media.IS_RINGTONE, true);
                                        // The confirmation message is shown after setAsSound
                                        // returns, including when setAsSound only requested the
                                        // permission.
                                        setAsSound(RingtoneManager.TYPE_RINGTONE, values, getAdapterPosition());
                                        IntentHelper.showMessage(_INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_NOTIF_RINGTONE));
                                        break;
                                    case R.id.menu_play_alarm:
                                        values.put (MediaStore.Audio.Media.IS_ALARM, true);
                                        setAsSound(RingtoneManager.TYPE_ALARM, values, getAdapterPosition());
                                        IntentHelper.showMessage(_INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_NOTIF_ALARM));
                                        break;
                                    case R.id.menu_play_notif:
                                        values.put (MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                        setAsSound(RingtoneManager.TYPE_NOTIFICATION, values, getAdapterPosition());
                                        IntentHelper.showMessage(_INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_NOTIF_NOTIF));
                                        break;
                                    case R.id.menu_prev_share:
                                        Intent share = new Intent(Intent.ACTION_SEND);
                                        share.setType("audio/*");
                                        String filePath = Track.boostedTracks.get(getAdapterPosition()).outputPath;
                                        // Shares the output file as a file URI through a chooser
                                        // whose title comes from resources.
                                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                                        fragment.startActivity(Intent.createChooser(share, _INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_PREV_SHARE_DONE)));
                                        break;
                                    case R.id.menu_prev_rm:
                                        // Goes through the adapter so the database record and the
                                        // page state are removed along with the track.
                                        instance.removeItem(getAdapterPosition());
                                        IntentHelper.showMessage(_INDEX_APPLICATION.appContext.getString(R.string.STR_MENU_NOTIF_RM));
                                        break;

                                    case R.id.menu_prev_play:
                                        PlayerDialog.newInstance(Track.boostedTracks.get(getAdapterPosition()).outputPath)
                                                .show(_INDEX_ACTIVITY.instance.getSupportFragmentManager(),"Dialog Fragment");
                                        break;
                                    case R.id.menu_prev_play_orig:
                                        PlayerDialog.newInstance(Track.boostedTracks.get(getAdapterPosition()).originalPath)
                                                .show(_INDEX_ACTIVITY.instance.getSupportFragmentManager(),"Dialog Fragment");
                                        break;
                                }
                                return true;
                            }

                        });

                        popup.show();
                        break;
                    default:
                        // Both the old and the new playing rows are redrawn so the on icon moves
                        // from one to the other.
                        int previousPosition = playingPosition;
                        playingPosition = getAdapterPosition();
                        instance.notifyItemChanged(previousPosition);
                        instance.notifyItemChanged(playingPosition);

                        PlayerDialog.newInstance(Track.boostedTracks.get(getAdapterPosition()).outputPath)
                                .show(_INDEX_ACTIVITY.instance.getSupportFragmentManager(), "Dialog Fragment");
                        break;
                }
            }
        }

    }

    /**
     * SELECTIONS AND ACTIONS
     */

    public static void setAsSound(int type, ContentValues values, int position){

        // Without the permission that IntentHelper checks, it only requests it and sets no sound.
        if (!IntentHelper.checkPermission(fragment.getActivity())) {
            Log.e("PERM", "onClick 1");
            IntentHelper.requestPermission(fragment.activity, fragment.getView());
        } else {
            Log.e("PERM", "onClick 2");

            // Inserts the values into the audio table matching the file's storage location and
            // makes the returned row URI the system default for the given type, such as TYPE_ALARM
            // for the alarm menu item.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(Track.boostedTracks.get(position).outputPath);
            Uri newUri = _INDEX_ACTIVITY.instance.getContentResolver().insert(uri, values);

            RingtoneManager.setActualDefaultRingtoneUri(_INDEX_ACTIVITY.instance, type, newUri);

            _INDEX_ACTIVITY.instance.getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(Track.boostedTracks.get(position).outputPath), values);
        }
    }

    public void removeItem(int position) {
        // The database record is removed while the track can still be found at this position,
        // before it is dropped from the list.
        Track.boostedTracks.get(position).removeFromDatabase();

        Track.boostedTracks.remove(position);
        // The page states follow their tracks down by one.
        pageStates.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Flips one position's selection and redraws only that row so its card colour updates.
     */
    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        }
        else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    /**
     * Does nothing if the position is already selected, which avoids a needless redraw.
     */
    public void selectItem(int pos){
        if(!selectedItems.get(pos, false)) {
            selectedItems.put(pos, true);
            notifyItemChanged(pos);
        }
    }

    /**
     * Does nothing if the position is not selected, which avoids a needless redraw.
     */
    public void deselectItem(int pos){
        if(selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
            notifyItemChanged(pos);
        }
    }

    /**
     * Redraws every row, since any of them may have been highlighted.
     */
    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Equals the number of selected rows, because only selected keys are kept.
     */
    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Positions come out in ascending order because SparseBooleanArray keeps its keys sorted; for
     * example, selecting 4 and then 1 yields [1, 4].
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * Drag and drop -- ItemTouchListener
     */

    @Override
    public void onItemRemoved(int position) {
        Track.boostedTracks.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(Track.boostedTracks, fromPosition, toPosition);
        // The page states move with their tracks.
        Collections.swap(pageStates, fromPosition, toPosition);
        // After the swap the two tracks trade order values, so each keeps the order of the slot it
        // now holds: moving A (order 1) from 0 to 1 past B (order 2) leaves B at 0 with order 1
        // and A at 1 with order 2, and both are saved.
        tempOrder = Track.boostedTracks.get(fromPosition).order;
        Track.boostedTracks.get(fromPosition).order = Track.boostedTracks.get(toPosition).order;
        Track.boostedTracks.get(toPosition).order = tempOrder;
        Track.boostedTracks.get(toPosition).updateInDatabase();
        Track.boostedTracks.get(fromPosition).updateInDatabase();
        notifyItemMoved(fromPosition, toPosition);


        return true;
    }

    /**
     * Nothing is left to do when a drag ends, because onItemMove has already saved each step.
     */
    @Override
    public void onDragFinished() {
    }
}
