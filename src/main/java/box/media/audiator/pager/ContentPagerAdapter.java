/*
 * Pages two views that already sit inside the pager's layout, a primary card and a narrow
 * secondary panel; instantiateItem only looks them up by id rather than creating them.
 */
package box.media.audiator.pager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import box.media.audiator.audio.mp3.video.convert.R;

class ContentPagerAdapter extends PagerAdapter {


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int resId = 0;
        switch (position) {
            case 0:
                resId = R.id.primaryContentCardView;
                break;
            case 1:
                resId = R.id.secondaryContentFrameLayout;
                break;
        }
        return container.findViewById(resId);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public float getPageWidth(int position) {
        // Page 0 spans the whole width and page 1 gets 0.2 of it, so the second page shows as a
        // strip beside the card.
        float dist = 1;
        switch (position) {
            case 1:
                dist = 0.2f;
                break;
        }
        return dist;
    }
}
