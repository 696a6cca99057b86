package ui;

import android.animation.ValueAnimator;

import uk.co.dalrivio.tm.TmActivity;

/**
 * Redraws the dial as the rotation animator turns it.
 */
public class DialRotationListener implements ValueAnimator.AnimatorUpdateListener {

    public final TmActivity activity;

    public DialRotationListener(TmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // dialView is set in DialFragment2's onCreateView; the animator must not run before that.
        activity.dialView.invalidate();
    }
}
