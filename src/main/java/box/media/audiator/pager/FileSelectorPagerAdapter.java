/*
 * Supplies a three-tab file picker pager holding an audio, a video and a media fragment, in that
 * order, each built once in the constructor and given the same multiSelect flag. getItem returns
 * those instances and getCount their number, three. getPageTitle maps each position to a string
 * resource and returns an empty title for any other position. The titles array is stored in a
 * public field but is not used for the titles shown.
 */
package box.media.audiator.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import box.media.audiator.audio.mp3.video.convert.R;
import box.media.audiator.audio.mp3.video.convert._INDEX_APPLICATION;

import java.util.ArrayList;
import java.util.List;

import paul.arian.fileselector.AudioFileFragment;
import paul.arian.fileselector.MediaFileFragment;
import paul.arian.fileselector.VideoFileFragment;

public class FileSelectorPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public boolean multiSelect = false;
    public CharSequence titles[];

    public FileSelectorPagerAdapter(FragmentManager fm, CharSequence titles[], boolean multiSelect) {
        super(fm);
        this.multiSelect = multiSelect;

        this.titles = titles;
        this.fragments = new ArrayList<>();

        AudioFileFragment audioFileFragment = new AudioFileFragment();
        MediaFileFragment mediaFileFragment = new MediaFileFragment();
        VideoFileFragment videoFileFragment = new VideoFileFragment();

        // The flag is copied into each fragment at construction, so changing this adapter's
        // multiSelect field later does not reach them.
        audioFileFragment.multiSelect = multiSelect;
        mediaFileFragment.multiSelect = multiSelect;
        videoFileFragment.multiSelect = multiSelect;

        // This order must match the title switch: 0 audio with the tab_strip_file_sdcard title, 1
        // video, 2 media.
        fragments.add(audioFileFragment);
        fragments.add(videoFileFragment);
        fragments.add(mediaFileFragment);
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
                title = _INDEX_APPLICATION.appContext.getString(R.string.tab_strip_file_sdcard);
                break;
            case 1:
                title = _INDEX_APPLICATION.appContext.getString(R.string.tab_strip_file_video);
                break;
            case 2:
                title = _INDEX_APPLICATION.appContext.getString(R.string.tab_strip_file_media);
                break;
        }
        return title;
    }

}
