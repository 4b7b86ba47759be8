/*
 * Shows a custom VIN keyboard in a PopupWindow over the activity's content area and tears it down
 * again. showKeyboard inflates the keyboard layout, gives the VinKeyboardView a four-row key grid,
 * binds it to the target EditText through a KeyboardBinder with a VinPredictor, shows the popup
 * anchored bottom-left, starts a slide-and-fade entrance and returns a controller holding the
 * popup and binder. dismiss unbinds and closes them; a dismissed controller cannot show the
 * keyboard again.
 */
package com.seldabex.manheimconcierge.vinscan.ManualVinEntry;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.seldabex.manheimconcierge.R;
import com.oblato.vinwrapper.direct.keyboard.KeyboardBinder;
import com.oblato.vinwrapper.direct.keyboard.VinKeyboardView;
import com.oblato.vinwrapper.direct.keyboard.VinPredictor;

/**
 * Shows the VIN keyboard in a popup window and dismisses it again.
 */
public class VinKeyboardController {

    private PopupWindow window;
    private KeyboardBinder binder;

    private boolean isDismissed = false;

    private static final int ANIM_DURATION = 300;

    private VinKeyboardController(PopupWindow window,
                                  KeyboardBinder binder) {

        this.window = window;
        this.binder = binder;

    }

    /**
     * Because window and binder are nulled inside the block, repeated calls only set the flag
     * again and unbind and dismiss run once.
     */
    public void dismiss() {
        isDismissed = true;
        if (window != null) {

            binder.unbind();

            window.dismiss();
            window = null;
            binder = null;
        }
    }

    public boolean isDismissed() {
        return isDismissed;
    }

    /**
     * The window must already be laid out: the popup takes its size from the content view's
     * measured width and height, which are zero before the first measure pass.
     */
    public static VinKeyboardController showKeyboard(Window window, final EditText vin) {
            final Context ctx = window.getContext();
            final View mainContent = window.getDecorView().findViewById(android.R.id.content);

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View keyboardView = inflater.inflate(R.layout.keyboard_layout, null);

            VinKeyboardView keyboard = (VinKeyboardView) keyboardView.findViewById(R.id.keyboard);
            keyboard.setKeyboardLayout(buildKeyboardLayout(ctx.getResources()));

            KeyboardBinder binder = new KeyboardBinder();
            binder.bind(keyboard, vin);
            binder.setTextPredictor(new VinPredictor(keyboard));

            // The popup covers the whole content area, which is why touches landing on its view
            // are forwarded to the activity below.
            PopupWindow popupWindow = new PopupWindow(keyboardView, mainContent.getMeasuredWidth(), mainContent.getMeasuredHeight());
            popupWindow.showAtLocation(mainContent, Gravity.BOTTOM | Gravity.LEFT, 0, 0);

            keyboardView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Forward the touch to the root view, shifted into screen coordinates.

                    int[] location = new int[2];
                    v.getLocationOnScreen(location);

                    // Local coordinates become screen coordinates by adding the view's on-screen
                    // offset, e.g. a touch at (10, 20) in a view placed at (0, 600) is sent as
                    // (10, 620); returning false leaves the event unconsumed here.
                    event.setLocation(event.getX() + location[0], event.getY() + location[1]);
                    vin.getRootView().dispatchTouchEvent(event);
                    return false;
                }
            });

            final VinKeyboardController singleton = new VinKeyboardController(popupWindow, binder);
            keyboard.startAnimation(buildShowAnimation());

            return singleton;
    }

    /**
     * Rows mix plain String keys with KeyboardButton objects, which is why the layout is typed
     * Object[][].
     */
    private static Object[][] buildKeyboardLayout(Resources res) {
        // Delete key
        VinKeyboardView.KeyboardButton deleteKey = new VinKeyboardView.KeyboardButton(3, res.getDrawable(R.drawable.keyboard_delete_icon), 8);

        deleteKey.setAlwaysEnabled(true);
        deleteKey.setRepeatable(true);
        deleteKey.setBackground(res.getDrawable(R.drawable.keyboard_alt_button));

        // Caps lock key
        VinKeyboardView.KeyboardButton shiftLockKey = new VinKeyboardView.KeyboardButton(3, res.getDrawable(R.drawable.keyboard_lock_icon), 0);

        shiftLockKey.setAlwaysEnabled(true);
        shiftLockKey.setRepeatable(true);
        shiftLockKey.setToggle(true);
        shiftLockKey.setToggleFlag(1);
        shiftLockKey.setBackground(res.getDrawable(R.drawable.keyboard_alt_button));


        return new Object[][] {
                { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
                { "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"},
                { "A", "S", "D", "F", "G", "H", "J", "K", "L" },
                { shiftLockKey, "Z", "X", "C", "V", "B", "N", "M", deleteKey }
        };
    }

    /**
     * Fades from transparent to opaque while sliding up from one full own height below to the
     * resting position, both decelerating over 300 ms.
     */
    private static Animation buildShowAnimation() {
        AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);

        TranslateAnimation transAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);

        // false means the set does not share one interpolator, so each child keeps the
        // DecelerateInterpolator set on it below; the set's duration applies to both children.
        AnimationSet showAnim = new AnimationSet(false);
        showAnim.setDuration(ANIM_DURATION);

        showAnim.addAnimation(alphaAnim);
        showAnim.addAnimation(transAnim);

        alphaAnim.setInterpolator(new DecelerateInterpolator());
        transAnim.setInterpolator(new DecelerateInterpolator());

        return showAnim;
    }

}
