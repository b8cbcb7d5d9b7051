/*
 * A ProgressBar that switches itself to indeterminate mode when built, so it spins without a
 * progress value.
 */
package toolkit.downloaderfortumblr.helperclass.BatchSpin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinner shown while a page loads in the browse screen; BatchSaveActivity only shows and
 * hides it.
 */
public class BatchSpinView extends ProgressBar {

    public BatchSpinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
