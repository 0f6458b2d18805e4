/*
 * A ViewPager that adds no behaviour of its own; the two-argument constructor lets layouts inflate
 * it from XML.
 */
package box.media.audiator.design;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the file selector pages
 */
public class FileSwipeableViewPager extends ViewPager {

    public FileSwipeableViewPager(Context context) {
        super(context);
    }

    public FileSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
