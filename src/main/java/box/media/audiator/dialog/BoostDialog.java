/*
 * Shows a dialog that renders a preview of one converted track in a chosen output format through a
 * native call, plays it back, and on OK writes the chosen format into that track or into every
 * converted track and saves it. newInstance stores a position into Track.convertedTracks, and
 * onCreateDialog resolves it to the track, wires the buttons, spinner and ad, and preselects the
 * track's stored format. Pressing play while nothing plays starts a BoostTask, which locks the
 * controls, runs runBoost off the UI thread, then loads the rendered temp file into the
 * MediaPlayer created in onCreate. The spinner's choice reaches rendering and applying only
 * through the static selectedIndex.
 */
package box.media.audiator.dialog;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import box.media.audiator.pager.BoostListAdapter;
import box.media.audiator.audio.mp3.video.convert.R;
import box.media.audiator.audio.mp3.video.convert._INDEX_ACTIVITY;
import box.media.audiator.audio.mp3.video.convert._INDEX_APPLICATION;
import box.media.audiator.model.Track;
import box.media.audiator.tools.AudioFormats;
import box.media.audiator.tools.IntentHelper;
import box.media.services.WorkerService;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;

import tn.com.alphalab.audia.core._INDEX_JNI;

/**
 * Preview-and-apply dialog for one converted track's output format, which can optionally be
 * applied to every converted track.
 */
public class BoostDialog extends DialogFragment implements MediaPlayer.OnCompletionListener, View.OnClickListener {

    /**
     * Static, so it is shared by all instances and outlives the dialog. It is an index into
     * AudioFormats.labels, extensions and names, and is also read from the BoostTask worker thread.
     */
    static int selectedIndex = 0;
    /**
     * Resolved from Track.convertedTracks in onCreateDialog; applyBoost looks up its current index
     * in that list to refresh its row.
     */
    Track song;
    View view;
    Button playButton;
    Button cancelButton;
    Button okButton;
    /**
     * Built from the track's originalPath; only its name is used, in the title.
     */
    File file;
    TextView titleView;
    CheckBox applyAllCheckBox;
    private MediaPlayer player;
    ProgressBar progressBar;
    /**
     * Mirrors the checkbox and is passed to applyBoost when OK is pressed.
     */
    boolean applyToAll = false;
    /**
     * Set to this in onCreate, which the fragment lifecycle runs before onCreateDialog, so the
     * cancel listener and the completion listener can use it.
     */
    BoostDialog dialog;
    ArrayAdapter<CharSequence> adapter;
    private AppCompatSpinner formatSpinner;
    AdView adView;

    /**
     * The position is stored under "_SELECTED" and read back in onCreateDialog as an index into
     * Track.convertedTracks, so it must still be in range of that list when the dialog is created.
     */
    public static BoostDialog newInstance(int position) {
        BoostDialog frag = new BoostDialog();
        Bundle args = new Bundle(1);
        args.putInt("_SELECTED", position);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Runs after onCreateDialog, so this full-width, content-height layout replaces the
     * full-screen layout set there.
     */
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            d.getWindow().setLayout(width, height);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws if the stored position no longer indexes convertedTracks.
        song = Track.convertedTracks.get(getArguments().getInt("_SELECTED"));
        file = new File(song.originalPath);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_editor, null);
        adView = (AdView) view.findViewById(R.id.MyAdViewA03);

        playButton = (Button) view.findViewById(R.id.diagPlay);
        applyAllCheckBox = (CheckBox) view.findViewById(R.id.check_all);

        formatSpinner = (AppCompatSpinner) view.findViewById(R.id.spin_vol);
        progressBar = (ProgressBar) view.findViewById(R.id.diagProg);
        okButton = (Button) view.findViewById(R.id.ok);
        cancelButton = (Button) view.findViewById(R.id.cnc);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyBoost(BoostListAdapter.instance, applyToAll);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        applyAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyToAll = isChecked;
            }
        });

        // Spinner positions follow AudioFormats.labels one to one, so position i is used directly
        // as the index into extensions and names.
        adapter = new ArrayAdapter<CharSequence>(_INDEX_ACTIVITY.instance,
                R.layout.spinner_item, AudioFormats.labels);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        formatSpinner.setAdapter(adapter);
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only records the choice; nothing is rendered until play is pressed, and
                // applyBoost reads the value on OK.
                selectedIndex = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Opens on the track's stored format rather than the last value left in the static
        // selectedIndex.
        formatSpinner.setSelection(song.options.extensionIndex);

        playButton.setOnClickListener(this);
        playButton.setTag(Boolean.valueOf(false));
        titleView = (TextView) view.findViewById(R.id.diagTtl);
        titleView.setText(_INDEX_APPLICATION.appContext.getString(R.string.preview) +
                " " + _INDEX_APPLICATION.appContext.getString(R.string.prep_for) + " " + file.getName());
        builder.setView(view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad view changes visibility only through these callbacks: shown once an ad loads,
        // hidden when it is closed.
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
        Dialog dialog = builder.create();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = this;
        // One player serves the whole fragment; each preview reuses it through reset in
        // onBoostFinished, and onDestroy releases it.
        player = new MediaPlayer();
        player.setOnCompletionListener(dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The ic_play_prp_ii_on icon marks the idle state (stopped, paused or finished), while
            // ic_play_prp_ii_off is shown during rendering and playback. Exceptions here are only
            // printed.
            playButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_prp_ii_on, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.diagPlay:
                // A press while playing only pauses. Any other press renders a new preview from
                // scratch, so a paused preview is not resumed but rendered and played again from
                // its start.
                if (player.isPlaying()) {
                    ((Button) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_prp_ii_on, 0);
                    player.pause();
                } else {
                    // While WorkerService.busy is set, no preview is rendered and only a message
                    // is shown.
                    if (!WorkerService.busy) {
                        ((Button) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_prp_ii_off, 0);
                        new BoostTask().execute();
                    } else {
                        IntentHelper.showMessage(_INDEX_APPLICATION.appContext.getString(R.string.sys_basy));
                    }
                }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player; it must not be used after this.
        player.release();
        adView.destroy();
    }

    /**
     * With forAll false, only this dialog's track changes, and its own row is refreshed, whether
     * a row tap or the row menu opened the dialog. Both branches dismiss the dialog.
     */
    public void applyBoost(BoostListAdapter adapter, boolean forAll) {
        // The row refresh is requested before the track's fields change and are saved.
        if (!forAll) {
            adapter.refreshItem(Track.convertedTracks.indexOf(song));
            song.options.extensionIndex = selectedIndex;
            song.outputExtension = AudioFormats.extensions[selectedIndex];
            song.updateInDatabase();
        } else {
            for (int v = 0; v < Track.convertedTracks.size(); v++) {
                // While the worker service is busy, the track at index 0 is left unchanged and
                // every other track gets the selected format; e.g. with three tracks and busy set,
                // only tracks 1 and 2 change.
                if (!WorkerService.busy || v != 0) {
                    Track.convertedTracks.get(v).outputExtension = AudioFormats.extensions[selectedIndex];
                    Track.convertedTracks.get(v).options.extensionIndex = selectedIndex;
                    adapter.refreshItem(v);
                    Track.convertedTracks.get(v).updateInDatabase();
                }
            }
        }
        this.dismiss();
    }

    /**
     * Runs on the BoostTask worker thread and blocks until the native call returns. setPreviewFileName
     * is called before prevFileName is read for the output path. onBoostFinished does not use the
     * returned code.
     */
    public int runBoost() {
        // Logs the format name, then boost level, gain, rate and limit from storage, joined by
        // dashes.
        Log.e("Prev Param:", AudioFormats.names[selectedIndex] + "-" +
                _INDEX_APPLICATION.storage.getBoostLevel()
                + "-" + _INDEX_APPLICATION.storage.getBoostGain() + "-" +
                _INDEX_APPLICATION.storage.getBoostRate() + "-" +
                _INDEX_APPLICATION.storage.getBoostLimit() + "-");
        // prevFileName is an application-wide field, so onBoostFinished finds the file by reading
        // the name set here.
        _INDEX_APPLICATION.setPreviewFileName(song.fileName, 3, AudioFormats.extensions[selectedIndex]);
        // Reads the original file and writes to the temp folder plus prevFileName; the native log
        // goes to log.txt in the same folder. The level, gain, rate and limit come from storage,
        // and the 1d and false arguments are fixed.
        int res = _INDEX_JNI.naBoost(song.originalPath, _INDEX_APPLICATION.storage.getTempFolder() +
                        _INDEX_APPLICATION.prevFileName,
                1d,
                _INDEX_APPLICATION.storage.getBoostLevel(),
                _INDEX_APPLICATION.storage.getBoostGain(),
                _INDEX_APPLICATION.storage.getBoostRate(),
                _INDEX_APPLICATION.storage.getBoostLimit(),
                false,
                _INDEX_APPLICATION.storage.getTempFolder() + "log.txt");
        Log.e(">>GC : BOOST RES:", "RES:" + res);
        return res;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Restores the idle icon when a preview plays to its end; the next press renders the
        // preview again before playing.
        playButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_prp_ii_on, 0);
    }

    // true locks the spinner and the play button while a preview is being prepared
    public void setControlsLocked(boolean locked) {
        if (locked) {
            formatSpinner.setClickable(false);
            playButton.setClickable(false);
        } else {
            formatSpinner.setClickable(true);
            playButton.setClickable(true);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and touch views, while doInBackground
     * runs on a worker thread and only calls runBoost. Locking the play button during rendering
     * keeps presses from starting a second task.
     */
    public class BoostTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            Log.d("MyAsyncTask", "MyAsyncTask Started");
            progressBar.setVisibility(View.VISIBLE);
            setControlsLocked(true);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return boostInBackground(params);
        }

        protected Integer boostInBackground(Integer... params) {
            return runBoost();
        }

        @Override
        protected void onProgressUpdate(Integer... value) {
            showProgress(value);
        }

        protected void showProgress(Integer... value) {
            // Reads value[0], so it needs at least one value.
            Log.e("MyAsyncTask", "onProgressUpdate - " + value[0]);
        }

        @Override
        protected void onPostExecute(Integer res) {
            onBoostFinished(res);
        }

        protected void onBoostFinished(Integer res) {
            try {
                // Controls are unlocked first, so even a failed preview leaves them usable.
                setControlsLocked(false);
                playButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_prp_ii_off, 0);
                player.reset();
                try {
                    player.setDataSource(_INDEX_APPLICATION.storage.getTempFolder() +
                            _INDEX_APPLICATION.prevFileName);
                    // Synchronous prepare on the UI thread. Data source or prepare errors are only
                    // logged. start then fails into the outer catch, which shows formatUnknow.
                    player.prepare();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Hidden before start, so a failing start still leaves the bar hidden.
                progressBar.setVisibility(View.INVISIBLE);
                player.start();
                // The preview plays either way; for a name not ending in MP3 or AAC, compared
                // without case (e.g. "x.ogg"), the formatUnknow message is shown during playback.
                if (!_INDEX_APPLICATION.prevFileName.toUpperCase().endsWith("MP3")
                        && !_INDEX_APPLICATION.prevFileName.toUpperCase().endsWith("AAC"))
                    IntentHelper.showMessage(_INDEX_APPLICATION.appContext.getString(R.string.formatUnknow));
            } catch (Exception e) {
                IntentHelper.showMessage(_INDEX_APPLICATION.appContext.getString(R.string.formatUnknow));
                // Nothing plays here, so the idle icon is restored.
                playButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_prp_ii_on, 0);
                e.printStackTrace();
            }
        }
    }
}
