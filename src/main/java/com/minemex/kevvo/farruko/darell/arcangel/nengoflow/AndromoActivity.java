package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toolbar;

/**
 * Base of the player screens. The screen's layout is placed below a framework Toolbar that
 * serves as the action bar; the bar is coloured from the theme and the screen is told its
 * colours through onToolbarSwatchReady. Up navigation leads to the first parent class that
 * exists. No analytics are sent.
 */
public abstract class AndromoActivity extends Activity {

    /** The action bar. */
    private Toolbar mToolbar;

    /** The background colour of the action bar. */
    private int mToolbarColor = -1;

    /** The text colour on the action bar. */
    private int mToolbarTextColor = Color.WHITE;

    /** Inflate the screen's layout, by calling setContentView(int). */
    protected abstract void setContentView();

    /**
     * Read nowhere in this class.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Read once in onCreate; when true, the up button shows and onOptionsItemSelected handles it.
     */
    protected abstract boolean isParentReachable();

    /** The names of the classes that may be the parent of this screen, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called once the screen is created with the action bar's colour and the text colour that
     * goes on it.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int recommendedTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        // mToolbar exists only after the subclass's setContentView() has gone through
        // setContentView(int), so the layout must be set before this line.
        setActionBar(mToolbar);
        if (isParentReachable()) {
            // The up button's press arrives as android.R.id.home in onOptionsItemSelected.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The screen has set up its controls by now, so they can take the bar's colours. The
        // screens read -1 as "no colour", and -1 is opaque white: white goes out a step short of
        // opaque.
        onToolbarSwatchReady(mToolbarColor, mToolbarTextColor == -1 ? 0xFEFFFFFF : mToolbarTextColor);
    }

    /**
     * Set the screen's layout below the action bar.
     */
    @Override
    public void setContentView(int layoutResID) {
        // The bar takes its colours from the toolbar theme when the app theme names one.
        Context barContext = this;
        Resources.Theme barTheme = getTheme();
        // 0 means the app theme names no toolbar theme; the bar then takes the screen's own theme
        // and colours.
        int themeResId = ThemeUtil.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // The wrapper styles the views the Toolbar builds for itself, while barTheme is the
            // theme its colours are read from.
            barContext = new ContextThemeWrapper(this, themeResId);
            barTheme = ThemeUtil.resolveTheme(this, themeResId);
        }
        // Both colours are stored here because onPostCreate and the menu tinting read them later.
        mToolbarColor = ThemeUtil.getPrimaryColor(barTheme);
        mToolbarTextColor = ThemeUtil.getTextColor(barTheme, Color.WHITE);

        mToolbar = new Toolbar(barContext);
        mToolbar.setBackgroundColor(mToolbarColor);
        mToolbar.setTitleTextColor(mToolbarTextColor);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Added first, so the bar sits above the content in the vertical layout.
        root.addView(mToolbar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The content fills the rest of the screen below the bar.
        View content = getLayoutInflater().inflate(layoutResID, root, false);
        // Height 0 with weight 1 gives the content all the height the bar leaves. These params
        // replace any the layout's root declares.
        root.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        super.setContentView(root);
    }

    /**
     * Show a title in the action bar.
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        getActionBar().setTitle(titleResId);
    }

    /**
     * Finish the options menu: unless the icon colours are kept, the icons take the bar's text
     * colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        // Each icon is mutated before tinting, so the drawable shared with other users of the same
        // resource keeps its colours.
        if (!keepIconColors) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon = icon.mutate();
                    // SRC_IN keeps the icon's shape and alpha and replaces every colour with the
                    // bar's text colour.
                    icon.setColorFilter(mToolbarTextColor, PorterDuff.Mode.SRC_IN);
                    item.setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ThemeHelper.getParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // When the parent is already in the task, the screens above it are closed instead
                // of a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finished so Back does not lead back to this screen.
                finish();
                return true;
            }
        }
        // With no loadable parent, the framework's default handling applies.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screens load their ad here; nothing calls it.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The object kept across a configuration change; none by default.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so screens keep their state through onRetainCustomNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Hide the soft keyboard.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view still gives a window token to hide the keyboard
            // from.
            view = getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Decides whether the parent of a screen can be reached.
     */
    public static class ThemeHelper {

        /**
         * True when the screen shows the material toolbar ("material" style), which holds the up
         * button, and one of its parent classes exists.
         */
        public boolean isReachable(Activity activity, String style) {
            // Null-safe: a null style is never "material".
            return "material".equals(style) && getParentClass(activity) != null;
        }

        /**
         * The first of the screen's parent classes that can be loaded, other than the screen's
         * own class, or null.
         */
        static Class<?> getParentClass(Activity activity) {
            // The activity must be an AndromoActivity, or the cast throws ClassCastException.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    // A name that resolves to the screen's own class is skipped, so a screen is
                    // never its own parent.
                    if (parent != activity.getClass()) {
                        return parent;
                    }
                }
                catch (ClassNotFoundException e) {
                    // Try the next name
                }
            }
            // Also null when the array is empty.
            return null;
        }
    }
}
