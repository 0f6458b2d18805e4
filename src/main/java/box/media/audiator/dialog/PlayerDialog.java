/*
 * Plays one audio file, given by path, in a dialog with play/pause, a seek bar and elapsed and
 * total time labels. newInstance stores the path; onCreateDialog builds the view and title from
 * it, and onActivityCreated prepares and starts the MediaPlayer created in onCreate, then starts a
 * runnable that refreshes the labels and seek bar every 100 ms through the Handler. Dragging the
 * seek bar stops that runnable, seeks when released and starts it again.
 */
package box.media.audiator.dialog;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import box.media.audiator.audio.mp3.video.convert.R;
import box.media.audiator.audio.mp3.video.convert._INDEX_APPLICATION;
import box.media.audiator.tools.IntentHelper;
import box.media.audiator.tools.TimeFormatter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class PlayerDialog extends DialogFragment implements MediaPlayer.OnCompletionListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    View view;
    ImageButton playButton;
    File file;
    TextView titleView;
    SeekBar seekBar;
    private MediaPlayer player;
    /**
     * Created with the fragment and bound to the creating thread's looper, where progressUpdater's
     * posts run and update views.
     */
    private Handler handler = new Handler();
    private TimeFormatter timeFormatter;
    private TextView currentTimeView;
    private TextView totalTimeView;
    AdView adView;

    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            d.getWindow().setLayout(width, height);
        }
    }

    /**
     * The path is stored under "PATH"; onCreateDialog turns it into a File for the title, and
     * onActivityCreated plays its absolute path.
     */
    public static PlayerDialog newInstance(String originalPath) {
        PlayerDialog frag = new PlayerDialog();
        Bundle args = new Bundle(1);
        args.putString("PATH", originalPath);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        file = new File(getArguments().getString("PATH"));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_player, null);
        adView = (AdView) view.findViewById(R.id.MyAdViewA03);
        playButton = (ImageButton) view.findViewById(R.id.diagPlay);
        playButton.setOnClickListener(this);
        playButton.setTag(Boolean.valueOf(false));
        seekBar = (SeekBar) view.findViewById(R.id.diagSeek);
        seekBar.setOnSeekBarChangeListener(this);
        titleView = (TextView) view.findViewById(R.id.diagTtl);
        titleView.setText(file.getName());
        currentTimeView = (TextView) view.findViewById(R.id.songCurrentDurationLabel);
        totalTimeView = (TextView) view.findViewById(R.id.songTotalDurationLabel);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                adView.setVisibility(View.GONE);
            }
        });
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        timeFormatter = new TimeFormatter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Runs after onCreateDialog, so file and the views exist. prepare is synchronous on
            // the UI thread; any failure in these steps shows formatUnknow, restores the idle icon
            // and starts no progress updates.
            player.reset();
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
            player.start();
            playButton.setImageResource(R.drawable.ic_play_prp_ii_off);
            seekBar.setProgress(0);
            // Gives the bar a 0 to 100 scale, which getProgressPercent fills and
            // progressToPosition reads back.
            seekBar.setMax(100);
            startProgressUpdates();
        } catch (Exception e) {
            IntentHelper.showMessage(_INDEX_APPLICATION.appContext.getString(R.string.formatUnknow));
            playButton.setImageResource(R.drawable.ic_play_prp_ii_on);
            e.printStackTrace();
        }
    }

    public void startProgressUpdates() {
        // Schedules one run; because the runnable reposts itself, each call starts an update chain
        // that lasts until removed or until it throws.
        handler.postDelayed(progressUpdater, 100);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.diagPlay:
                // Pause and start keep the current position, so play/pause resumes where it
                // stopped.
                if (player.isPlaying()) {
                    ((ImageButton) v).setImageResource(R.drawable.ic_play_prp_ii_on);
                    ((ImageButton) v).setTag(Boolean.valueOf(false));
                    player.pause();
                } else {
                    ((ImageButton) v).setImageResource(R.drawable.ic_play_prp_ii_off);
                    ((ImageButton) v).setTag(Boolean.valueOf(true));
                    player.start();
                }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        player.release();
        adView.destroy();
    }

    /**
     * Reads duration and position in milliseconds, updates both labels and the bar, then reposts
     * itself. The repost is the last step in the try, so any exception, e.g. after the player is
     * released, ends the chain silently. Example: at 30000 of 120000 ms the bar shows
     * getProgressPercent(30000, 120000).
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                long d = player.getDuration();
                long c = player.getCurrentPosition();
                totalTimeView.setText(timeFormatter.formatDuration(d));
                currentTimeView.setText(timeFormatter.formatDuration(c));
                int p = timeFormatter.getProgressPercent(c, d);
                seekBar.setProgress(p);
                handler.postDelayed(this, 100);
            } catch (Exception e){}
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops updates while the user drags so the runnable does not move the thumb under the
        // finger.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Removing before startProgressUpdates below leaves a single update chain; the bar's 0 to
        // 100 value is turned back into milliseconds for seekTo.
        handler.removeCallbacks(progressUpdater);
        int totalDuration = player.getDuration();
        int currentPosition = timeFormatter.progressToPosition(seekBar.getProgress(), totalDuration);

        player.seekTo(currentPosition);


        startProgressUpdates();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The full bar marks the end; a later play press calls start, which on a completed
        // MediaPlayer plays again from the beginning.
        playButton.setImageResource(R.drawable.ic_play_prp_ii_on);
        seekBar.setProgress(100);
    }
}
