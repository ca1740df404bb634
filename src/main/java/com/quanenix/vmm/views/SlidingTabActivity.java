/*
 * Puts an activity's view inside a SlidingMenu. The order matters: onCreate makes the menu so a
 * subclass can call setBehindContentView or getSlidingMenu right after super.onCreate, and
 * onPostCreate does the wrapping once that subclass code has run. When only the content is
 * wrapped, onContentChanged wraps again each time the content is replaced, and findViewById falls
 * back to the menu's views.
 */
package com.quanenix.vmm.views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * An activity with a slide menu. The screen's content is set as usual with setContentView, as many
 * times as a subclass likes; the menu layout with setBehindContentView. Once onCreate is done the
 * SlidingMenu takes the window's top view (the action bar and the content), or with the sliding
 * action bar disabled only the content view, as the view it slides aside to show the menu.
 */
public class SlidingTabActivity extends AppCompatActivity {

    private SlidingMenu slidingMenu;
    private boolean slidingActionBarEnabled = true;
    /**
     * Set in onPostCreate before the first wrap, so setContentView calls inside a subclass's
     * onCreate do not make onContentChanged wrap too early.
     */
    private boolean menuAttached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before a subclass's onCreate body runs, since that body calls super.onCreate
        // first.
        slidingMenu = new SlidingMenu(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        menuAttached = true;
        // Wrapped once here; with the action bar sliding, later content changes happen inside the
        // wrapped view and need no new wrap.
        wrap(slidingActionBarEnabled ? ((ViewGroup) getWindow().getDecorView()).getChildAt(0) : contentView());
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Without the sliding action bar, a content view set later has taken the menu's place.
        if (menuAttached && !slidingActionBarEnabled) wrap(contentView());
    }

    private View contentView() {
        // The first child of the android.R.id.content frame is the view passed to setContentView,
        // or the SlidingMenu once it has been wrapped there.
        return ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The SlidingMenu takes the place of the view it is to slide, with its layout params.
     */
    private void wrap(View above) {
        ViewGroup parent = (ViewGroup) above.getParent();
        int index = parent.indexOfChild(above);
        ViewGroup.LayoutParams params = above.getLayoutParams();
        // Index and params are read before removal so the SlidingMenu lands in the same slot with
        // the same size rules; the view is detached first because an Android view can have only
        // one parent.
        parent.removeViewAt(index);
        slidingMenu.setContent(above);
        parent.addView(slidingMenu, index, params);
    }

    public void setBehindContentView(int layoutResID) {
        // Inflating against slidingMenu gives the root the right layout params, and false leaves
        // attaching it to setMenu.
        slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    /**
     * Whether the action bar slides with the content. Takes effect when onCreate is done.
     */
    public void setSlidingActionBarEnabled(boolean enabled) {
        slidingActionBarEnabled = enabled;
    }

    /**
     * Opens the menu when it is closed, closes it when it is open.
     */
    public void toggle() {
        slidingMenu.toggle();
    }

    /**
     * Also finds the views of the menu, which joins the window only when onCreate is done.
     */
    @Override
    public <T extends View> T findViewById(int id) {
        T view = super.findViewById(id);
        // The null check covers calls made before onCreate has created the menu.
        if (view == null && slidingMenu != null) view = slidingMenu.findViewById(id);
        return view;
    }
}
