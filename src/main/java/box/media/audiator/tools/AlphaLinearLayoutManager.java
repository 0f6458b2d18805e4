package box.media.audiator.tools;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The vertical layout manager of the track lists.
 */
public class AlphaLinearLayoutManager extends LinearLayoutManager {

    public AlphaLinearLayoutManager(Context context) {
        super(context);
    }
}
