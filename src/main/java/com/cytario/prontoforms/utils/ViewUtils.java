/*
 * Static helpers for Android views: showing and hiding the soft keyboard through the input method
 * service, cross-fading sibling views, tinting drawables and menu icons, and setting sizes and
 * colour alpha. The fade helpers build on each other. fadeInView finds the target page and its
 * visible sibling, then crossFade animates both alphas, and the default listener hides the
 * faded-out view when its animation ends. Each tint helper wraps and mutates the drawable before
 * tinting it.
 */
package com.cytario.prontoforms.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewUtils
{
    public static void hideKeyboard(final View view)
    {
        if (view != null)
        {
            // Hiding is addressed by the view's window token rather than by the view itself, so
            // the view should be attached to a window.
            getInputMethodManager(view.getContext()).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(final View view)
    {
        if (view != null)
        {
            getInputMethodManager(view.getContext()).showSoftInput(view, 0);
        }
    }

    public static void toggleKeyboard(final Context context)
    {
        // A show flag of 0 asks for no special show behaviour, and HIDE_IMPLICIT_ONLY means a
        // keyboard the user opened explicitly is not hidden by the toggle.
        getInputMethodManager(context).toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private static InputMethodManager getInputMethodManager(final Context context)
    {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void crossFade(final View fadeIn, final View fadeOut)
    {
        // The default listener sets the faded-out view to GONE once its alpha reaches 0, so it
        // stops taking layout space and touches.
        crossFade(fadeIn, fadeOut, new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(final Animator animation)
            {
                fadeOut.setVisibility(View.GONE);
            }
        });
    }

    public static void crossFade(final View fadeIn, final View fadeOut, final AnimatorListenerAdapter listener)
    {
        // Set the content view to 0% opacity but visible, so that it is visible
        // but fully transparent during the animation.
        fadeIn.setVisibility(View.VISIBLE);
        // The view starts fully transparent but VISIBLE so the rise to full opacity can be seen.
        // Its animator listener is then cleared, because a view earlier faded out through the same
        // animator would otherwise still run that GONE callback when this fade-in ends.
        fadeIn.setAlpha(0f);
        
        // Animate the content view to 100% opacity, and clear listener on it
        fadeIn.animate().alpha(1f).setListener(null);
        
        // Animate the loading view to 0% opacity; the listener is notified
        // when the animation ends.
        fadeOut.setVisibility(View.VISIBLE);
        // The view is forced VISIBLE first so even a GONE view animates. Its alpha stays at 0
        // afterwards, and a later fade-in resets it.
        fadeOut.animate().alpha(0f).setListener(listener);
    }

    public static void fadeInView(final Activity activity, final int currentPageId)
    {
        // With a null activity the layout stays null, and the View overload then does nothing.
        View layout = null;
        if (activity != null)
        {
            final Window window = activity.getWindow();
            layout = window.getDecorView();
        }
        fadeInView(layout, currentPageId);
    }

    public static void fadeInView(final View layout, final int currentPageId)
    {
        if (layout != null)
        {
            final View fadeIn = layout.findViewById(currentPageId);
            if (fadeIn != null && fadeIn.getParent() instanceof ViewGroup)
            {
                final ViewGroup parent = (ViewGroup) fadeIn.getParent();
                boolean foundView = false;
                // Children are scanned from last index to first, i.e. from the topmost drawn. The
                // first visible sibling other than the target is cross-faded out, and every
                // sibling after it in the scan is hidden at once. E.g. children [A, B(target), C
                // visible, D invisible]: D is skipped, C cross-fades, B is skipped, A becomes
                // GONE. If no sibling is visible, nothing animates and the target's visibility is
                // left unchanged.
                for (int i = parent.getChildCount() - 1; i >= 0; i--)
                {
                    final View fadeOut = parent.getChildAt(i);
                    if (fadeOut.getId() != currentPageId)
                    {
                        if (foundView)
                        {
                            fadeOut.setVisibility(View.GONE);
                        }
                        else if (fadeOut.getVisibility() == View.VISIBLE)
                        {
                            crossFade(fadeIn, fadeOut);
                            foundView = true;
                        }
                    }
                }
            }
        }
    }

    public static Drawable getTintedDrawable(final Context context, final int drawableId, final int colorStateId)
    {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // Wrapping routes the tint through the compat layer. Mutating keeps the tint from changing
        // other drawables loaded from the same resource, which share state.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable.mutate(), ContextCompat.getColorStateList(context, colorStateId));
        return drawable;
    }

    public static Drawable getTintedDrawable(final Context context, final int drawableId, final String color)
    {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        drawable = DrawableCompat.wrap(drawable);
        // Color.parseColor accepts forms like "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for unparseable strings.
        DrawableCompat.setTint(drawable.mutate(), Color.parseColor(color));
        return drawable;
    }

    public static void setTintList(final ImageView imageView, final int colorStateId)
    {
        Drawable drawable = imageView.getDrawable();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable.mutate(), ContextCompat.getColorStateList(imageView.getContext(), colorStateId));
        // The tinted wrapper is set back on the view, since wrapping may return a different object
        // than the one the view holds.
        imageView.setImageDrawable(drawable);
    }

    public static void setDrawableLeftTintList(final TextView textView, final int colorStateId)
    {
        // Index 0 of getCompoundDrawables is the left drawable. The call below replaces the top,
        // right and bottom drawables with null.
        Drawable drawable = textView.getCompoundDrawables()[0];
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable.mutate(), ContextCompat.getColorStateList(textView.getContext(), colorStateId));
        textView.setCompoundDrawables(drawable, null, null, null); // left, top, right, bottom
    }

    public static void tintMenuIcon(final MenuItem menuItem, final int color)
    {
        Drawable drawable = menuItem.getIcon();
        // Items without an icon are left untouched.
        if (drawable == null)
        {
            return;
        }
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable.mutate(), color);
        menuItem.setIcon(drawable);
    }

    public static void setMenuItemEnabled(final MenuItem menuItem, final boolean enabled)
    {
        menuItem.setEnabled(enabled);
        // Dim the icon to about 50% opacity when disabled
        if (menuItem.getIcon() != null)
        {
            // An alpha of 125 out of 255 is about 49% opacity. Mutating keeps the dimming from
            // reaching other users of the same icon resource.
            menuItem.getIcon().mutate().setAlpha(enabled ? 255 : 125);
        }
    }

    public static void setHeight(final View v, final int height)
    {
        // The view must already have layout params. They are changed in place and then reassigned
        // so the view requests a new layout; height may be in pixels or a constant such as
        // MATCH_PARENT.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.height = height;
        v.setLayoutParams(lp);
    }

    public static void setWidth(final View v, final int width)
    {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = width;
        v.setLayoutParams(lp);
    }

    public static int getColorWithAlpha(final Context context, final int colorId, final int alpha)
    {
        final int color = ContextCompat.getColor(context, colorId);
        final int red = Color.red(color);
        final int blue = Color.blue(color);
        final int green = Color.green(color);
        // The alpha argument is a percentage from 0 to 100, scaled to 0–255 with integer division;
        // e.g. 50 gives 50*255/100 = 127. Any alpha in the resource colour is discarded.
        return Color.argb(alpha * 255 / 100, red, green, blue);
    }
}
