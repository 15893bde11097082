/*
 * Builds the app's dark, remote-friendly look in code: a colour palette, density conversion, and
 * factories for text views, columns, spacers and buttons. button builds on title and text for its
 * label and on focusable for a state-list background with a focus ring and scale animation. insets
 * makes the window edge-to-edge and pads a root view for bars, cutouts, gesture areas and the
 * keyboard, while Art is a decorative view drawn on a canvas.
 */
package it.vela.iptv;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

final class Ui {
    static final int BG=Color.rgb(8,13,22), CARD=Color.rgb(18,29,44), TEXT=Color.rgb(247,248,245),
            MUTED=Color.rgb(151,167,183), ACCENT=Color.rgb(86,224,193), LINE=Color.rgb(42,58,76);

    /**
     * Rounds value times screen density, so 24 dp gives 48 px at density 2.0 and 36 px at 1.5.
     */
    static int dp(Context c,float value){return Math.round(value*c.getResources().getDisplayMetrics().density);}
    /**
     * True if the device declares the leanback feature or the current UI mode is television; a
     * null UiModeManager leaves only the feature check.
     */
    static boolean isTelevision(Context c){UiModeManager m=(UiModeManager)c.getSystemService(Context.UI_MODE_SERVICE);return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)||(m!=null&&m.getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION);}
    static GradientDrawable box(int color,int radius){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(radius);return d;}
    /**
     * Pressed is added before focused because a StateListDrawable takes the first matching entry,
     * so a focused view being pressed shows the pressed fill. The ring is TEXT on an ACCENT fill
     * and ACCENT otherwise, and only fills other than ACCENT and BG get a 1 dp LINE border. Touch
     * mode skips focus so a tap clicks at once, and the listener cancels any running animation
     * before scaling to 1.025 and adding 8 dp elevation.
     */
    static void focusable(View view,int fill,int radius){Context c=view.getContext();int r=dp(c,radius), ring=dp(c,3);StateListDrawable s=new StateListDrawable();GradientDrawable focus=box(fill,r);focus.setStroke(ring,fill==ACCENT?TEXT:ACCENT);GradientDrawable press=box(fill==ACCENT?0xff8af0da:0xff20384a,r);press.setStroke(ring,fill==ACCENT?TEXT:ACCENT);GradientDrawable normal=box(fill,r);if(fill!=ACCENT&&fill!=BG)normal.setStroke(dp(c,1),LINE);s.addState(new int[]{android.R.attr.state_pressed},press);s.addState(new int[]{android.R.attr.state_focused},focus);s.addState(new int[]{},normal);view.setBackground(s);view.setFocusable(true);view.setFocusableInTouchMode(false);view.setOnFocusChangeListener((v,f)->{v.animate().cancel();v.animate().scaleX(f?1.025f:1f).scaleY(f?1.025f:1f).setDuration(90).start();v.setElevation(f?dp(c,8):0);});}
    static TextView text(Context c,String s,int sp,int color){TextView t=new TextView(c);t.setText(s);t.setTextSize(sp);t.setTextColor(color);t.setFontFeatureSettings("kern");return t;}
    static TextView title(Context c,String s,int sp){TextView t=text(c,s,sp,TEXT);t.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));return t;}
    static LinearLayout column(Context c){LinearLayout l=new LinearLayout(c);l.setOrientation(LinearLayout.VERTICAL);return l;}
    /**
     * BG-coloured label on an ACCENT fill; the 48 dp minimum height keeps a usable touch target.
     */
    static TextView button(Context c,String s,Runnable run){TextView b=title(c,s,14);b.setTextColor(BG);b.setGravity(Gravity.CENTER);b.setMinHeight(dp(c,48));b.setPadding(dp(c,16),dp(c,10),dp(c,16),dp(c,10));focusable(b,ACCENT,14);b.setOnClickListener(v->run.run());return b;}

    /**
     * The root's padding is read once, outside the listener, so each inset pass adds to that base
     * instead of piling onto earlier passes. Each side takes the larger of the bar and keyboard
     * inset, and the insets are returned unconsumed so children still receive them. Insets are
     * requested again on attach so a root set up before attachment still gets padded.
     */
    static void insets(Activity a,View root){WindowCompat.setDecorFitsSystemWindows(a.getWindow(),false);WindowInsetsControllerCompat ic=WindowCompat.getInsetsController(a.getWindow(),root);ic.setAppearanceLightStatusBars(false);ic.setAppearanceLightNavigationBars(false);int l=root.getPaddingLeft(),t=root.getPaddingTop(),r=root.getPaddingRight(),b=root.getPaddingBottom();ViewCompat.setOnApplyWindowInsetsListener(root,(v,in)->{Insets bars=in.getInsets(WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.displayCutout()|WindowInsetsCompat.Type.mandatorySystemGestures());Insets ime=in.getInsets(WindowInsetsCompat.Type.ime());v.setPadding(l+Math.max(bars.left,ime.left),t+Math.max(bars.top,ime.top),r+Math.max(bars.right,ime.right),b+Math.max(bars.bottom,ime.bottom));return in;});root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){public void onViewAttachedToWindow(View v){ViewCompat.requestApplyInsets(v);}public void onViewDetachedFromWindow(View v){}});ViewCompat.requestApplyInsets(root);}
    /**
     * Adds a blank view 1 px wide and dp tall as a vertical gap in a column.
     */
    static void space(LinearLayout l,int dp){l.addView(new View(l.getContext()),new LinearLayout.LayoutParams(1,dp(l.getContext(),dp)));}

    static class Art extends View {
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        Art(Context c){super(c);setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
        /**
         * The shader is cleared before each solid-colour draw because a set shader overrides the
         * paint colour. The rounded clip keeps glow and curves inside the corners, and clipRect
         * then limits the nine curves to the right 46% of the width. Each curve sits 14 px further
         * right with alpha falling by 8, from 96 to 32, and restore drops both clips.
         */
        @Override protected void onDraw(Canvas c){super.onDraw(c);float w=getWidth(),h=getHeight();float r=dp(getContext(),24);paint.setShader(new LinearGradient(0,0,w,h,new int[]{0xff1b3448,0xff132239,0xff0d1728},null,Shader.TileMode.CLAMP));c.drawRoundRect(0,0,w,h,r,r,paint);paint.setShader(null);c.save();Path clip=new Path();clip.addRoundRect(0,0,w,h,r,r,Path.Direction.CW);c.clipPath(clip);paint.setShader(new RadialGradient(w*.81f,h*.30f,w*.43f,new int[]{0x33FF426D,0x00FF426D},null,Shader.TileMode.CLAMP));c.drawRect(0,0,w,h,paint);paint.setShader(null);c.clipRect(w*.54f,0,w,h);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(getContext(),1));for(int i=0;i<9;i++){paint.setColor(Color.argb(96-i*8,86,224,193));float off=w*.86f+i*14;Path p=new Path();p.moveTo(off-95,-25);p.cubicTo(off+80,h*.25f,off-120,h*.7f,off+35,h+25);c.drawPath(p,paint);}paint.setStyle(Paint.Style.FILL);paint.setColor(ACCENT);Path play=new Path();play.moveTo(w*.78f,h*.29f);play.lineTo(w*.78f,h*.67f);play.lineTo(w*.91f,h*.48f);play.close();c.drawPath(play,paint);c.restore();}
    }
}
