/*
 * Switches a screen between three arrangements with one applyLayout call. That call resizes the
 * navigation rail, shows or hides the side bar, and sets the content row height, preview size and
 * title line count. Build it once with the views, then call applyLayout whenever the mode should
 * change; updatePreviewSize can also be called alone to resync the preview. The fields mode,
 * expanded and generation carry state between calls, and expanded records that a mode has already
 * been applied.
 */
package tv.clear.player;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies one of three screen layout modes: navigation rail width, side bar visibility,
 * content row height, preview size and title line count. When the mode changes after the
 * first layout, the content row slides from its old position into the new one.
 */
public final class PosterCardLayout {

    /** Layout modes, nav rail widths and content row heights in dp. */
    private static final int MODE_FULL=1,MODE_MID=2,MODE_MINI=3,
            WIDE_W=140,COMPACT_W=56,
            MINI_H=104,MID_H=118,FULL_H=130;

    public final LinearLayout frame,titleRow,sideBar,container;
    public final View hint;
    public final TextView logo;
    public final View preview;
    public final TextView titleView;
    public final List<Button>buttons;
    public boolean expanded;
    /**
     * mode starts as MODE_MINI but expanded starts false, so the first applyLayout always runs in
     * full, even for MODE_MINI, and never slides.
     */
    public int mode=MODE_MINI,generation;


    /** Keeps the views the layout modes resize and raises the rail and side bar above the content. */
    public PosterCardLayout(LinearLayout f,LinearLayout tr,View h,LinearLayout sb,LogoView l,
                     LinearLayout c,View p,TextView t,ArrayList<Button>b){
        frame=f;titleRow=tr;hint=h;sideBar=sb;logo=l;container=c;preview=p;titleView=t;buttons=b;
        frame.setTranslationZ(1f);sideBar.setTranslationZ(1f);
    }


    /** Convert the density-independent dimensions into physical pixels. */
    public int dpToPx(int dp){return Math.round(dp*frame.getResources().getDisplayMetrics().density);}
    /** Resize the 16:9 preview for the given mode while it sits in the content row. */
    public void updatePreviewSize(int mode){
        // A preview that has been moved out of the content row keeps whatever size it has there.
        if(preview.getParent()!=container)return;
        // Widths are in dp and the height keeps 16:9: 168dp gives 94.5, rounded to 95dp, and 224dp
        // gives 126dp.
        int w=mode==MODE_FULL?224:mode==MODE_MID?192:168;
        int h=dpToPx(Math.round(w*9f/16f));
        ViewGroup.LayoutParams p=preview.getLayoutParams();
        // Layout params are replaced only when the size differs, so repeated calls for the same
        // mode request no new layout.
        if(p==null||p.width!=dpToPx(w)||p.height!=h)
            preview.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(w),h));
    }

    /** Apply the given mode; the content row slides into place only when a mode was already applied. */
    public void applyLayout(int newMode,boolean animate){
        // Re-applying the current mode only resyncs the preview and skips the rail, side bar and
        // button work.
        if(expanded&&mode==newMode){updatePreviewSize(newMode);return;}
        View strip=(View)container.getParent();
        // The strip's X is read before any size changes, so a slide can start from where the row
        // was drawn under the old mode.
        float start=strip.getX();
        boolean slide=expanded&&animate&&strip.isLaidOut();
        // Each call bumps generation and passes the new value to the listener it registers, so a
        // later call's listener carries a different token.
        int token=++generation;
        strip.animate().cancel();
        // Without a slide, any translation left by an earlier cancelled slide is cleared so the
        // row rests at its laid-out position.
        if(!slide)strip.setTranslationX(0);
        mode=newMode;expanded=true;
        // Only MODE_MINI gets the wide 140dp rail; MODE_MID and MODE_FULL use 56dp, and MODE_FULL
        // also hides the side bar.
        boolean wideRail=newMode==MODE_MINI;frame.setVisibility(View.VISIBLE);
        sideBar.setVisibility(newMode==MODE_FULL?View.GONE:View.VISIBLE);
        ViewGroup.LayoutParams fp=frame.getLayoutParams();
        fp.width=dpToPx(wideRail?WIDE_W:COMPACT_W);frame.setLayoutParams(fp);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);hint.setVisibility(View.GONE);
        AppUtils.setLogoExpanded(logo,wideRail);logo.setTypeface(null,Typeface.BOLD);
        logo.setContentDescription(wideRail?"ViewGo":"ViewGo compact logo");
        for(Button b:buttons){NavButton.applyExpanded(b,wideRail);b.setGravity(Gravity.CENTER);b.setPadding(0,0,0,0);}
        ViewGroup.LayoutParams mp=container.getLayoutParams();
        // Heights by mode are MODE_FULL 130dp, MODE_MID 118dp and MODE_MINI 104dp; at density 2
        // that is 260, 236 and 208 pixels.
        mp.height=dpToPx(newMode==MODE_FULL?FULL_H:newMode==MODE_MID?MID_H:MINI_H);container.setLayoutParams(mp);
        updatePreviewSize(newMode);
        titleView.setMaxLines(newMode==MODE_FULL?3:newMode==MODE_MID?2:1);
        frame.setAlpha(1f);sideBar.setAlpha(1f);
        if(!slide)return;
        ViewTreeObserver observer=strip.getViewTreeObserver();
        // The listener is added after every size is set, so it runs at the next pre-draw once the
        // new layout is measured, and it receives the old X as its start.
        observer.addOnPreDrawListener(new TranslateOnPreDraw(this,observer,token,strip,start));
    }}
