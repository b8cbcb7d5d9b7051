/*
 * Loads four view animations from resources and exposes them as public fields for callers to start
 * on views. Only the zoom-in animation gets a custom interpolator, which overshoots and settles
 * into a bounce. The other three keep whatever interpolator their resource defines.
 */
package toolkit.downloaderfortumblr.helperclass;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import toolkit.downloaderfortumblr.R;

public class AnimationHolder {
    public Animation zoomOut;
    public Animation zoomIn;
    public Animation fadeIn;
    public Animation fadeOut;

    public AnimationHolder(Context context) {
        zoomIn = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
        zoomOut = AnimationUtils.loadAnimation(context, R.anim.zoom_out);
        fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);

        // Damping 0.1 makes the envelope e^(-x/0.1) shrink fast: at x=0.5 it is e^-5, about
        // 0.0067, so the scale sits at its final size well before the animation ends.
        DampedCosineInterpolator interpolator = new DampedCosineInterpolator(0.1, 10);
        zoomIn.setInterpolator(interpolator);
    }

    // Oscillates around 1 with an exponentially decaying amplitude (bounce effect).
    private class DampedCosineInterpolator implements Interpolator {
        /**
         * Both defaults are always replaced by the constructor arguments.
         */
        double damping = 1.0;
        double frequency = 10.0;

        DampedCosineInterpolator(double damping, double frequency) {
            this.damping = damping;
            this.frequency = frequency;
        }

        @Override
        public float getInterpolation(float x) {
            // At x=0 this gives -1*1*1+1 = 0, the start value. With frequency 10 the cosine
            // crosses zero several times while the amplitude decays, so the value overshoots 1,
            // dips under it, and settles near 1 by x=1.
            double y = -1 * Math.pow(Math.E, -x / damping) * Math.cos(frequency * x) + 1;
            return (float) y;
        }
    }
}
