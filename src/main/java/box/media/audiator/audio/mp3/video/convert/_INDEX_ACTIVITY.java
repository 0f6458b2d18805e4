/*
 * Hosts a two-page pager with sliding tabs, a toolbar and a banner ad that shows only after it
 * loads. The static instance, toolbar and pager are set in onCreate and used by the static helpers
 * and by other classes, so those helpers need onCreate to have run. The page change listener
 * closes the selection mode of the page being left and reloads the output list when page 1
 * appears. Settings are opened for a result, and their return relaunches this activity so the new
 * settings take effect. Back moves from page 1 to page 0, and on page 0 it asks before sending the
 * task to the background.
 */
package box.media.audiator.audio.mp3.video.convert;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import box.media.audiator.design.NonSwipeableViewPager;
import box.media.audiator.design.SlidingTabLayout;
import box.media.audiator.pager.ConvertPagerAdapter;
import box.media.audiator.tools.IntentHelper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class _INDEX_ACTIVITY extends AppCompatActivity {

    public static _INDEX_ACTIVITY instance;

    public static Toolbar toolbar;

    /**
     * The order of the titles matches pager positions 0 and 1, which onPageSelected and
     * onBackPressed use.
     */
    CharSequence titles[] = {"Boost", "Output"};

    private ConvertPagerAdapter pagerAdapter;

    public static NonSwipeableViewPager pager;
    SlidingTabLayout tabs;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so any code reached during it already finds the static
        // instance.
        instance = this;

        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_index);
        _INDEX_APPLICATION.storage.applySettings(this);
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        adView = (AdView) findViewById(R.id.MyAdViewA01);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.app_name_audiator);

        // Uses the height measured in the application's onCreate, which is -1 when the theme
        // attribute did not resolve.
        toolbar.setMinimumHeight(_INDEX_APPLICATION.actionBarHeight);

        toolbar.setLogo(null);
        // Creating The ViewPagerAdapter and Passing Fragment Manager and titles for the Tabs.
        pagerAdapter = new ConvertPagerAdapter(getSupportFragmentManager(), titles);

        // Assigning ViewPager View and setting the adapter
        pager = (NonSwipeableViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pageChangeListener);
        pager.requestDisallowInterceptTouchEvent(false);


        // Assiging the Sliding Tab Layout View
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space
        // Evenly in Available width

        // Setting Custom Color for the Scroll bar indicator of the Tab View
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.white);
            }
        });

        // Setting the ViewPager For the SlidingTabsLayout
        tabs.setViewPager(pager);

        final AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);

        // The ad view becomes visible only once an ad has loaded, and is hidden again when the ad
        // is closed.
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

    }

    @Override
    protected void onDestroy() {
        Log.e("BOOSTOR _INDEX_ACTIVITY", ">> onDestroy <<");
        // The ad view is destroyed before super.onDestroy so it is released while the activity is
        // still alive.
        adView.destroy();
        super.onDestroy();
    }
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // Every page switch closes the selection mode of the page left behind. Moving to the
            // output page also reloads its list, so files made on the first page show up.
            if (position == 1) {
                // Goes through ResultListFragment's static instance, so that fragment must already
                // have been created when page 1 is selected.
                ResultListFragment.instance.refresh();
                ConvertFragment.finishActionMode();
            } else {
                ResultListFragment.finishActionMode();
            }
        }
    };

    public void selectPage(int p) {
        pager.setCurrentItem(p, true);
    }

    /**
     * Settings are applied again before a fresh copy of this activity is started. CLEAR_TOP
     * finishes the copy already on the stack, so only the new one remains.
     */
    private void restart() {

        _INDEX_APPLICATION.storage.applySettings(instance);

        Intent mStartActivity = new Intent(instance, _INDEX_ACTIVITY.class);
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.startActivity(mStartActivity);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_settings) {

            Intent intent = new Intent();
            intent.setClass(instance, SettingsActivity.class);
            // Request code 4 is matched in onActivityResult, which restarts the activity whatever
            // result code comes back.
            startActivityForResult(intent, 4);
        } else if (id == R.id.action_result) {
            selectPage(1);
        } else if (id == R.id.action_pro) {
            new AlertDialog.Builder(instance)
                    .setTitle(_INDEX_APPLICATION.appContext.getString(R.string.index_pro_title))
                    .setMessage(_INDEX_APPLICATION.appContext.getString(R.string.index_pro_msg_conv))
                    .setNegativeButton(_INDEX_APPLICATION.appContext.getString(R.string.no), null)
                    .setPositiveButton(_INDEX_APPLICATION.appContext.getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                // The dialog is automatically dismissed when a dialog button is clicked.
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the app page for this package's name with ".pro"
                                    // appended; for example, "a.b" becomes "a.b.pro".
                                    IntentHelper.openAppPage(instance, _INDEX_APPLICATION.appContext.getPackageName() + ".pro");
                                }
                            })
                    .create().show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Every branch except the fallback handles its item and reports it as consumed.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        switch (requestCode) {
            case 4:

                restart();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Page 1 and any other page fall back to page 0. moveTaskToBack keeps the activity alive
        // instead of finishing it.
        switch (pager.getCurrentItem()) {
            case 0:
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.index_exit_title))
                        .setMessage(getString(R.string.index_exit_msg))
                        .setNegativeButton(getString(R.string.no), null)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            // The dialog is automatically dismissed when a dialog button is clicked.
                            public void onClick(DialogInterface dialog, int which) {
                                moveTaskToBack(true);
                            }
                        })
                        .create().show();
                break;
            case 1:
                selectPage(0);
                break;
            default:
                selectPage(0);
        }
    }

    /**
     * Redraws the main pager's pages.
     */
    public static void refreshPager() {
        // Needs the static pager, so it works only after onCreate has run.
        pager.getAdapter().notifyDataSetChanged();
    }

    public static void hideKeyboard() {
        // The pager is passed as the view whose window the keyboard is hidden from.
        IntentHelper.hideKeyboard(instance, pager);
    }
}
