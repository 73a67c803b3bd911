package net.dorlarix.driver.Util.Custom;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.card.MaterialCardView;

import net.dorlarix.driver.R;

/**
 * Snackbar whose layout is inflated into a parent found from the given view; this class keeps the
 * state and never adds itself to that parent.
 */
public class CustomSnackbar extends FrameLayout {

    private Context context;
    private Activity activity;
    private String text;
    private int duration = 0;
    /**
     * Static, so all instances share one handler; restartHandler clears only this instance's
     * pending hide.
     */
    private static Handler handler = new Handler();
    private TextView textView;
    private View mView;
    private MaterialCardView cardSnackbar;

    /**
     * Durations are milliseconds; 0 (unset) means LENGTH_DEFAULT and LENGTH_INDEFINITE means no
     * auto-hide.
     */
    public static int LENGTH_INDEFINITE = 1;
    public static int LENGTH_SHORT = 7000;
    public static int LENGTH_LONG = 10000;
    public static int LENGTH_DEFAULT = LENGTH_SHORT;

    private boolean isShowing;

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public CustomSnackbar(Context context, Activity activity, View view) {
        super(context);
        this.activity = activity;
        this.context = context;
        this.mView = view;
        init();
    }

    private void init() {
        // Each snackbar adds its own copy of the layout to the parent, and the lookups below
        // search only that copy.
        ViewGroup parent = findSuitableParent(mView);
        View v = activity.getLayoutInflater().inflate(R.layout.layout_custom_snackbar, parent, false);
        parent.addView(v);
        textView = v.findViewById(R.id.customSnackbarTextview);
        cardSnackbar = v.findViewById(R.id.cardSnackbar);
        cardSnackbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
    }

    public void setText(String text) {
        this.text = text;
        textView.setText(text);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void show() {
        // Needed because a previous hide leaves the text GONE.
        textView.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.SlideInLeft).duration(200).playOn(textView);
        isShowing = true;
        if (duration == 0) {
            restartHandler(LENGTH_DEFAULT);
        } else if (duration == LENGTH_INDEFINITE) {
            // No timer: it stays until hide() runs, such as on a tap.
        } else {
            restartHandler(duration);
        }
    }

    public void hide() {
        // Guard stops a second slide-out; the flag clears at once, while the view only becomes
        // GONE when the animation ends.
        if (isShowing) {
            YoYo.with(Techniques.SlideOutLeft).duration(200).withListener(new HideSnackbarListener()).playOn(textView);
            isShowing = false;
        }

    }

    public boolean isShowing() {
        return isShowing;
    }

    public void setMargin(int left, int top, int right, int bottom) {
        // Replaces any params from XML: full width, wrapped height, no gravity.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(left, top, right, bottom);
        cardSnackbar.setLayoutParams(params);
    }

    public void setBackColor(int color) {
        // Takes a color resource id, not a color value.
        textView.setBackgroundColor(context.getResources().getColor(color));
    }

    private class HideSnackbarListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // A show() during the slide-out keeps the text.
            if (!isShowing) textView.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    public void restartHandler(int duration) {
        // The new timer replaces this snackbar's earlier one; other snackbars keep theirs.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, duration);
    }

    /*
    This method finds a suitable parent for the snackbar
     */
    public static ViewGroup findSuitableParent(View view) {
        // Returns a CoordinatorLayout or the content frame as soon as one is met; otherwise the
        // highest FrameLayout passed, or null if none.
        ViewGroup fallback = null;
        do {
            if (view instanceof CoordinatorLayout) {
                // We've found a CoordinatorLayout, use it
                return (ViewGroup) view;
            } else if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    return (ViewGroup) view;
                } else {
                    // Save the fallback to return it at the end of the loop.
                    fallback = (ViewGroup) view;
                }
            }
            if (view != null) {
                // Else, we will loop and crawl up the view hierarchy and try to find a parent
                final ViewParent parent = view.getParent();
                // The top of the tree has a parent that is not a View, which ends the loop.
                view = parent instanceof View ? (View) parent : null;
            }
        } while (view != null);
        // If we reach here then we didn't find a CoordinatorLayout or a content view so we'll return the fallback now
        return fallback;
    }

}
