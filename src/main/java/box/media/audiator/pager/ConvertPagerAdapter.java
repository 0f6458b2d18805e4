/*
 * Supplies a two-tab pager with a ConvertFragment at position 0 and a ResultListFragment at
 * position 1, both created once in the constructor and returned as the same instances by getItem.
 * Tab titles come from string resources by position, with an empty title for any other position;
 * the titles array passed in is stored but getPageTitle never reads it.
 */
package box.media.audiator.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import box.media.audiator.audio.mp3.video.convert.ConvertFragment;
import box.media.audiator.audio.mp3.video.convert.R;
import box.media.audiator.audio.mp3.video.convert.ResultListFragment;
import box.media.audiator.audio.mp3.video.convert._INDEX_APPLICATION;

import java.util.ArrayList;
import java.util.List;

public class ConvertPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Fixed page order, so getCount is always 2.
     */
    private List<Fragment> fragments;

    CharSequence titles[];

    public ConvertPagerAdapter(FragmentManager fm, CharSequence titles[]) {
        super(fm);

        this.titles = titles;
        this.fragments = new ArrayList<>();

        ConvertFragment convertFragment = new ConvertFragment();
        ResultListFragment resultListFragment = new ResultListFragment();
        fragments.add(convertFragment);
        fragments.add(resultListFragment);
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        switch (position) {
            case 0:
                title = _INDEX_APPLICATION.appContext.getString(R.string.tab_strip_convert);
                break;
            case 1:
                title = _INDEX_APPLICATION.appContext.getString(R.string.tab_strip_output);
                break;
        }
        return title;
    }

}
