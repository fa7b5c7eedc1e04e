/*
 * Starts property animations on a View and returns the running ObjectAnimator, so callers can
 * cancel it or chain onto it. fadeAnimate also manages visibility: a fade that starts at alpha 0
 * makes the view VISIBLE first, and a fade that ends at 0 sets it GONE when it finishes, so the
 * faded view stops taking layout space. translateAnimate and rotateAnimate animate translationX
 * and rotation between the given values, and attach the caller's listener only when it is not
 * null.
 */
package com.elvotra.siju;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimationUtils2 {

    public static ObjectAnimator fadeAnimate(final View view, float alphaStart, final float alphaEnd, int duration){

        // This is an exact comparison with 0. A start of 0.01 leaves visibility unchanged, so a
        // GONE view would animate without ever being shown.
        if(alphaStart == 0) view.setVisibility(View.VISIBLE);

        ObjectAnimator oa = ObjectAnimator.ofFloat(view, "alpha", alphaStart, alphaEnd);
        oa.setDuration(duration);
        oa.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                 super.onAnimationEnd(animation);

                 // The animator also calls onAnimationEnd when it is cancelled, so a cancelled
                 // fade-out still hides the view.
                 if(alphaEnd == 0)view.setVisibility(View.GONE);
            }
        });
        oa.start();

        return oa;
    }

    @SuppressWarnings("SameParameterValue")
    public static ObjectAnimator translateAnimate(View view,
                                                  @SuppressWarnings("SameParameterValue") float valueStart,
                                                  @SuppressWarnings("SameParameterValue") float valueEnd,
                                                  int duration,
                                                  final AnimatorListenerAdapter listener){
        ObjectAnimator oa = ObjectAnimator.ofFloat(view, "translationX", valueStart, valueEnd);
        oa.setDuration(duration);
        if(listener != null)oa.addListener(listener);
        oa.start();


        return oa;
    }




    @SuppressWarnings("SameParameterValue")
    public static ObjectAnimator rotateAnimate(View view, float rotationStart, float rotationEnd, int duration, AnimatorListenerAdapter listener){
        ObjectAnimator oa = ObjectAnimator.ofFloat(view, "rotation", rotationStart, rotationEnd);
        oa.setDuration(duration);
        if(listener != null)oa.addListener(listener);
        oa.start();

        return oa;
    }
}
