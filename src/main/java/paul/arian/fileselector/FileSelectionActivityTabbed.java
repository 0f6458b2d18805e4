/*
 * Lets the user pick media files from a pager of file lists, with one shared set of OK, all and
 * cancel buttons acting on whichever page is showing. onCreate resolves the starting folder into
 * the static currentPath and currentDir, and onBackPressed moves currentDir to its parent before
 * asking the first page to reload, stopping at a fixed folder. onClick chooses the fragment from
 * the pager's current index, casts it to that page's type, and either forwards OK to its
 * confirmSelection or toggles the checked state of its rows. onPostCreate closes the activity at
 * once if the start folder cannot be listed, and onPause picks the closing animation from
 * okPressed.
 */
package paul.arian.fileselector;

import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import box.media.audiator.audio.mp3.video.convert.ConvertFragment;
import box.media.audiator.audio.mp3.video.convert.R;
import box.media.audiator.audio.mp3.video.convert._INDEX_ACTIVITY;
import box.media.audiator.audio.mp3.video.convert._INDEX_APPLICATION;
import box.media.audiator.design.FileSwipeableViewPager;
import box.media.audiator.design.SlidingTabLayout;
import box.media.audiator.pager.FileSelectorPagerAdapter;
import box.media.audiator.tools.IntentHelper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

/**
 * Rendered file selection activity using multiple pages
 */
public class FileSelectionActivityTabbed extends AppCompatActivity implements View.OnClickListener {
    /**
     * Singleton instance
     */
    public static FileSelectionActivityTabbed instance = null;

    /**
     * Current directory
     */
    static public File currentDir = new File("" + Environment.getExternalStorageDirectory());
    /**
     * Current path
     */
    static public String currentPath = "" + Environment.getExternalStorageDirectory();

    /**
     * Page view used on this context
     */
    static public FileSwipeableViewPager viewPager;
    /**
     * Ads banner flag
     */
    public static boolean useAdsBanner=false;

    /* Pages structure */

    /**
     * Adapter to handle pages
     */
    private FileSelectorPagerAdapter pagerAdapter;

    /**
     * Sliding tab layout
     */
    SlidingTabLayout tabLayout;
    /**
     * Pages titles
     */
    CharSequence tabTitles[] = {"SD CARD","BIBLIO"};

    /**
     * Ad view component
     */
    AdView adView;

    /**
     * These three buttons serve every page, so each click handler looks up the current page
     * instead of holding a fragment.
     */
    Button okButton, allButton, cancelButton;
    /**
     * Both start at 0 and are passed, in this order, to setSelectionFromTop after moving up a
     * folder, to restore the list position.
     */
    int savedTop = 0, savedPosition = 0;
    /**
     * Set to true if the action is perfomed via ok button
     */
    boolean okPressed=false;

    /**
     * Overriden method to insert transition animations
     */
    @Override
    protected void onPause(){
        // okPressed is set to true by OK and back to false by cancel, so the exit animation
        // reflects the last of those buttons clicked before leaving.
        if(okPressed) {
            overridePendingTransition(R.anim.hold, R.anim.zoom_out_b_c);
        }else{
            overridePendingTransition(R.anim.hold, R.anim.zoom_out_b_r);

        }
        super.onPause();
    }

    /**
     * Launch creation activity
     * @param savedInstanceState the saved state as a bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Recorded first, so the identity check in onDestroy can tell whether a newer activity has
        // since replaced this one.
        instance=this;
        super.onCreate(savedInstanceState);
        try {
            // The environment variable is tried first; when it is unset the external storage
            // directory is used instead.
            currentPath = System.getenv("EXTERNAL_STORAGE");

            if(currentPath==null) currentPath = "" + Environment.getExternalStorageDirectory();
            // An alias such as /sdcard is resolved, so going up passes the exit folder below.
            currentPath = new File(currentPath).getCanonicalPath();
        } catch (Exception e) {
            // Any exception, such as an IOException from getCanonicalPath, is only printed, and
            // currentPath keeps the last value assigned, which may not be canonical.
            e.printStackTrace();
        }
        // Built after the try block, so it follows whichever path survived.
        currentDir = new File(currentPath);

        _INDEX_APPLICATION.storage.applySettings(this);

        super.setContentView(R.layout.file_activity_file_selection_index_tab);
        // The new screen zooms in while the previous one holds still; onPause plays the matching
        // exit.
        overridePendingTransition(R.anim.zoom_in_b_r, R.anim.hold);
        this.adView = findViewById(R.id.MyAdViewA02);
        this.okButton = findViewById(R.id.ok);
        // Looked up with the support design library's id, the same id onClick matches against.
        this.allButton = findViewById(android.support.design.R.id.all);
        this.cancelButton = findViewById(R.id.cancel);

        this.okButton.setOnClickListener(this);
        this.allButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        // Multi-select, so the select-all button can keep several rows checked.
        this.pagerAdapter = new FileSelectorPagerAdapter(getSupportFragmentManager(), this.tabTitles, true);
        // The pager is kept in a static field so other code can read the current page; onDestroy
        // clears it.
        viewPager = findViewById(R.id.pager);

        viewPager.setAdapter(this.pagerAdapter);

        viewPager.addOnPageChangeListener(pageChangeListener);

        viewPager.requestDisallowInterceptTouchEvent(false);

        this.tabLayout = findViewById(R.id.tabs);

        this.tabLayout.setDistributeEvenly(true);

        this.tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // The indicator is white on every tab, whatever the position.
                return getResources().getColor(R.color.white);
            }

        });

        this.tabLayout.setViewPager(viewPager);

        // Full width, height wrapped to the content; onStart applies this again each time the
        // activity becomes visible.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        AdRequest adRequest = new AdRequest.Builder().build();

        this.adView.loadAd(adRequest);
        // The banner is shown only once an ad has loaded and hidden again when the ad is closed.
        this.adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClosed(){
                super.onAdClosed();
                adView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Clears the statics so they do not keep this finished activity and its views alive.
     */
    @Override
    protected void onDestroy() {
        // The ad view is destroyed before the superclass teardown.
        adView.destroy();
        // Only cleared when this activity is still the recorded one, so a newer instance that
        // already set the statics in its onCreate is not wiped.
        if (instance == this) {
            instance = null;
            viewPager = null;
        }
        super.onDestroy();
    }

    /**
     * Overriden method that moves one level up the file hierarchy, or back to the first page
     */
    @Override
    public void onBackPressed() {
        AudioFileFragment audioFileFragment;
        // Only the first page walks folders; the second page returns to the first, and any other
        // page ignores back.
        switch(viewPager.getCurrentItem()) {
            case 0:
                audioFileFragment = (AudioFileFragment) pagerAdapter.getItem(0);
                try {
                    // For example, with external storage at /storage/emulated/0 the exit folder is
                    // /storage: back moves to /storage/emulated, then to /storage, and the next
                    // back finishes.
                    if (currentDir.equals(Environment.getExternalStorageDirectory().getParentFile().getParentFile()))
                        finish();
                    else {
                        currentDir = currentDir.getParentFile();
                        audioFileFragment.loadDirectory();
                        audioFileFragment.listView.setSelectionFromTop(savedTop, savedPosition);
                    }
                } catch (Throwable throwable) {
                    // Any Throwable from the walk or the reload, such as a null parent at the
                    // filesystem root, is printed and the activity stays open.
                    throwable.printStackTrace();
                }
                break;

            case 1:
                // Falls through into the next case's break, which adds nothing.
                viewPager.setCurrentItem(0);
            case 2:
            default:
                break;
        }
    }

    /**
     * Implemented method to handle clicks on different buttons
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        AudioFileFragment audioFileFragment;
        VideoFileFragment videoFileFragment;
        MediaFileFragment mediaFileFragment;
        int i;

        // The page index decides which fragment type the adapter's item is cast to.
        switch(viewPager.getCurrentItem()) {
            case 0:
                audioFileFragment = (AudioFileFragment) pagerAdapter.getItem(0);
                switch (view.getId()) {
                    case R.id.ok:
                        okPressed=true;
                        audioFileFragment.confirmSelection();
                        break;
                    case android.support.design.R.id.all:
                        if (!audioFileFragment.allSelected) {
                            // Checking starts at directories.size(), so rows below that index keep
                            // their state; with 3 folders and 5 files, rows 3 to 7 are checked.
                            for (i = audioFileFragment.directories.size(); i < audioFileFragment.listView.getCount(); i++) {
                                audioFileFragment.listView.setItemChecked(i, true);
                            }
                            // The button now offers the opposite action, and allSelected records
                            // which one the next click performs.
                            allButton.setText(getString(R.string.none));
                            audioFileFragment.allSelected = true;
                        } else if (audioFileFragment.allSelected) {
                            for (i = audioFileFragment.directories.size(); i < audioFileFragment.listView.getCount(); i++) {
                                audioFileFragment.listView.setItemChecked(i, false);
                            }
                            allButton.setText(getString(R.string.all));
                            audioFileFragment.allSelected = false;
                        }
                        break;
                    case R.id.cancel:
                        okPressed=false;
                        finish();
                        break;
                }
                break;
            case 1:
                videoFileFragment = (VideoFileFragment) pagerAdapter.getItem(1);
                switch (view.getId()) {
                    case R.id.ok:
                        okPressed=true;
                        videoFileFragment.confirmSelection();
                        break;
                    case android.support.design.R.id.all:
                        if (!videoFileFragment.allSelected) {
                            // The video page has no folder rows to skip, so every row from 0 is
                            // toggled.
                            for (i = 0; i < videoFileFragment.listView.getCount(); i++) {
                                videoFileFragment.listView.setItemChecked(i, true);
                            }
                            allButton.setText(getString(R.string.none));
                            videoFileFragment.allSelected = true;
                        } else if (videoFileFragment.allSelected) {
                            for (i = 0; i < videoFileFragment.listView.getCount(); i++) {
                                videoFileFragment.listView.setItemChecked(i, false);
                            }
                            allButton.setText(getString(R.string.all));
                            videoFileFragment.allSelected = false;
                        }
                        break;
                    case R.id.cancel:
                        okPressed=false;
                        finish();
                        break;
                }
                break;

            case 2:
                // tabTitles names two pages, so this case is reached only if the adapter supplies
                // a third.
                mediaFileFragment = (MediaFileFragment) pagerAdapter.getItem(2);
                switch (view.getId()) {
                    case R.id.ok:
                        okPressed=true;
                        mediaFileFragment.confirmSelection();
                        break;
                    case android.support.design.R.id.all:
                        if (!mediaFileFragment.allSelected) {
                            for (i = 0; i < mediaFileFragment.listView.getCount(); i++) {
                                mediaFileFragment.listView.setItemChecked(i, true);
                            }
                            allButton.setText(getString(R.string.none));
                            mediaFileFragment.allSelected = true;
                        } else if (mediaFileFragment.allSelected) {
                            for (i = 0; i < mediaFileFragment.listView.getCount(); i++) {
                                mediaFileFragment.listView.setItemChecked(i, false);
                            }
                            allButton.setText(getString(R.string.all));
                            mediaFileFragment.allSelected = false;
                        }
                        break;
                    case R.id.cancel:
                        okPressed=false;
                        finish();
                        break;
                }
                break;
        }
    }

    /**
     * Overriden method to execute tasks once the activity is being created
     * @param savedInstanceState the saved state as a bundle
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // currentDir is rebuilt from currentPath, replacing any value left from an earlier session
        // in the static field.
        currentDir = new File(currentPath);
        // listFiles gives null when the path is not a directory or cannot be read; the selector
        // then clears the open flag, shows a message, refreshes the main pager and finishes.
        if (currentDir.listFiles() == null) {
            ConvertFragment.fileSelectionOpen=false;
            IntentHelper.showMessage(_INDEX_APPLICATION.appContext.getString(R.string.not_file_inv));
            _INDEX_ACTIVITY.refreshPager();
            finish();
        }
    }

    /**
     * Stardard listener object to listen to page changes
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Method overriden to restrain the size of the activity window
     */
    @Override
    public void onStart() {
        super.onStart();
        // Reapplied on every start so the window keeps full width and wrapped height after
        // returning to the activity.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
