/*
 * Shows a centered logo and two lines of text on a full-window background, grows and fades that
 * group in over 650 ms, fades it out over 280 ms, then starts MainActivity and finishes itself.
 * The opened flag and the lifecycle checks stop the hand-off to the next screen from running twice
 * or after the activity has begun to close.
 */
package it.vela.iptv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SplashActivity extends Activity {
    /**
     * Set once the next screen has been started; both fadeAndOpen and open check it, so a late
     * animation callback cannot launch MainActivity a second time.
     */
    private boolean opened;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Ui.BG); setContentView(root); Ui.insets(this, root);
        LinearLayout box = Ui.column(this); box.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.ic_yuppi); box.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this,132), Ui.dp(this,132)));
        Ui.space(box, 18);
        TextView name = Ui.title(this, "YUPPI DU TV", 26); name.setGravity(Gravity.CENTER); name.setLetterSpacing(0.10f); box.addView(name);
        Ui.space(box, 8);
        TextView claim = Ui.text(this, "IL TUO CINEMA. LA TUA TV.", 10, Ui.ACCENT); claim.setGravity(Gravity.CENTER); claim.setLetterSpacing(0.16f); box.addView(claim);
        root.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Always play the intentional animation, then fade into the Home Screen.
        box.setAlpha(0f); box.setScaleX(.76f); box.setScaleY(.76f);
        // All three animators share the set's 650 ms duration and decelerating interpolator, so
        // the box reaches full opacity and scale 1 at the same moment.
        ObjectAnimator a = ObjectAnimator.ofFloat(box, View.ALPHA, 0f, 1f);
        ObjectAnimator x = ObjectAnimator.ofFloat(box, View.SCALE_X, .76f, 1f);
        ObjectAnimator y = ObjectAnimator.ofFloat(box, View.SCALE_Y, .76f, 1f);
        // onAnimationEnd also fires when the set is cancelled, so fadeAndOpen checks the activity
        // state again before it does anything.
        AnimatorSet s = new AnimatorSet(); s.playTogether(a,x,y); s.setDuration(650); s.setInterpolator(new DecelerateInterpolator()); s.addListener(new AnimatorListenerAdapter(){ public void onAnimationEnd(Animator animation){ fadeAndOpen(box); }}); s.start();
    }

    private void fadeAndOpen(View box){
        // Returns without animating if the screen is already leaving, for example after Back has
        // called finish() during the 650 ms intro.
        if(opened || isFinishing() || isDestroyed()) return;
        box.animate().alpha(0f).setDuration(280).withEndAction(this::open).start();
    }

    /**
     * The fade_in/fade_out pair replaces the default window transition, and finish() removes the
     * splash from the back stack so that Back from MainActivity does not return here.
     */
    private void open(){ if(opened || isFinishing()) return; opened=true; startActivity(new Intent(this, MainActivity.class)); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); finish(); }
    /**
     * Back closes the splash at once; isFinishing() is then true, so a pending animation end does
     * nothing.
     */
    @Override public void onBackPressed(){ finish(); }
}
