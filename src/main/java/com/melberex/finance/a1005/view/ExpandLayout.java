/*
 * A RelativeLayout that shows or hides itself with an animation picked by platform level: a
 * circular reveal above KitKat watch, a vertical slide above Gingerbread MR1, and a plain
 * visibility switch otherwise. The shared expanded flag sets the direction of each run and is
 * flipped when an animated run ends. Callers set the flag with setExpand or setExpandedAnimated,
 * then start a run through applyExpandState, expandContent or collapseContent, which all reach the
 * same dispatch.
 */
package com.melberex.finance.a1005.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

public class ExpandLayout extends RelativeLayout {

    /**
     * Set to this layout in initialize, so every animation moves the layout itself.
     */
    private View target;

    /**
     * Stays 0 until the posted runnable stores the measured height, and is written only while it
     * is zero or negative.
     */
    private int contentHeight;

    /**
     * Starts true and is passed to both animators as their collapse argument.
     */
    private boolean expanded;

    /**
     * Milliseconds; 300 unless setAnimationDuration changes it.
     */
    private long animationDuration;

    public ExpandLayout(Context context) {
        this(context, null);
    }

    public ExpandLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        target = this;
        expanded = true;
        animationDuration = 300;
        measureContentHeight();
    }

    /**
     * Only false starts a run, and with false the reveal or slide brings the view in; the end
     * listener then turns the flag to true.
     */
    public void setExpandedAnimated(boolean isExpanded) {
        expanded = isExpanded;
        if (!isExpanded) {
            applyVisibility();
        }
    }

    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    /**
     * Measure content height for later animation.
     */
    private void measureContentHeight() {
        // post defers the read until after construction, when a measure pass may have set the
        // height.
        target.post(new Runnable() {
            @Override
            public void run() {
                if (contentHeight <= 0) {
                    contentHeight = target.getMeasuredHeight();
                }
            }
        });
    }

    private void applyVisibility() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            animateCircularReveal(target, expanded);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            animateTranslationY(target, expanded);
        } else {
            // Without animators, true gives INVISIBLE and false gives VISIBLE, and the flag is not
            // flipped.
            target.setVisibility(expanded ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void animateCircularReveal(final View view, Boolean collapse) {

        // The circle is centred on the top-right corner, and its largest radius is the view's
        // diagonal, so it covers the whole view; a 300 by 400 view gives 500.
        int centerX = view.getWidth();
        int centerY = 0;

        int startRadius = 0;
        int endRadius;

        // Collapsing shrinks from the diagonal to 0; expanding makes the view visible first and
        // then grows from 0.
        if (collapse) {
            endRadius = (int) Math.sqrt(Math.pow(view.getHeight(), 2) + Math.pow(view.getWidth(), 2));
            startRadius = endRadius;
            endRadius = 0;
        } else {
            view.setVisibility(View.VISIBLE);
            endRadius = (int) Math.sqrt(Math.pow(view.getHeight(), 2) + Math.pow(view.getWidth(), 2));
        }

        Animator anim = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius,
                endRadius);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(animationDuration);
        anim.start();

        // When the flag is still true at the end, the view is set to GONE, then the flag is
        // inverted.
        anim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (expanded) {
                    view.setVisibility(View.GONE);
                }
                expanded = !expanded;
            }
        });
    }

    public void animateTranslationY(final View view, Boolean collapse) {

        // Collapsing slides the view from 0 up to minus its height, so a 200 px view ends at -200;
        // expanding runs the reverse.
        ObjectAnimator animator = ObjectAnimator.ofFloat(
                view, "translationY",
                collapse ? 0 : -view.getHeight(),
                collapse ? -view.getHeight() : 0)
                .setDuration(animationDuration);

        // The view is made visible before the slide-in starts, so the motion can be seen.
        if (!collapse) {
            view.setVisibility(View.VISIBLE);
        }

        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationStart(animation);
                if (expanded) {
                    view.setVisibility(View.GONE);
                }
                expanded = !expanded;
            }
        });
    }

    /**
     * Changes only the flag; nothing moves until a dispatch method runs.
     */
    public void setExpand(boolean isExpanded) {
        expanded = isExpanded;
    }

    public void expandContent() {
        applyVisibility();
    }

    public void collapseContent() {
        applyVisibility();
    }

    /**
     * Both branches call applyVisibility, so the flag alone sets the direction.
     */
    public void applyExpandState() {
        if (expanded) {
            expandContent();
        } else {
            collapseContent();
        }
    }
}
