/*
 * Builds VIN keyboard rows from a layout array and reports each press to one KeyListener.
 * setKeyboardLayout makes a view for each key and keeps the buttons, and setEnabledCharacters then
 * enables those views by character. A press flips the shared toggle flags for toggle keys and
 * sends the key's code with the current flags; repeatable keys keep resending while held. With no
 * listener set, a press only changes the flags.
 */
package com.oblato.vinwrapper.direct.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A keyboard for typing VINs. Its layout is rows of keys: a String is a character key, a
 * KeyboardButton a special key. A row is 20 units wide and a character key takes 2.
 * Pressed keys go to the KeyListener with their character code and the toggle flags that are on.
 */
public class VinKeyboardView extends LinearLayout {

    /**
     * Weight sum of each row. Each key's width is its weight, so ten character keys fill a row,
     * and shorter rows sit centred.
     */
    private static final int ROW_UNITS = 20;
    private static final int CHARACTER_KEY_UNITS = 2;
    private static final long REPEAT_DELAY_MS = 100;
    /**
     * Tint drawn over an icon key while its toggle flag is on; text keys only get the activated
     * state.
     */
    private static final int TOGGLED_TINT = Color.rgb(0x00, 0x79, 0x6B);

    public interface KeyListener {
        void onKey(int code, int toggleFlags);
    }

    /**
     * The keys of the current layout, each with the view that createKeyView made for it; cleared
     * when a new layout is set.
     */
    private final List<KeyboardButton> buttons = new ArrayList<>();
    private KeyListener keyListener;
    /**
     * Bits shared by all toggle keys and sent with every key code; each toggle key flips only its
     * own bits.
     */
    private int toggleFlags;

    public VinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setKeyboardLayout(Object[][] rows) {
        removeAllViews();
        buttons.clear();
        for (Object[] row : rows) {
            LinearLayout rowView = new LinearLayout(getContext());
            rowView.setGravity(Gravity.CENTER_HORIZONTAL);
            rowView.setWeightSum(ROW_UNITS);
            for (Object key : row) {
                // Any other key becomes a 2-unit character key labelled by its toString and
                // sending its first character, so "A" sends 65.
                KeyboardButton button = key instanceof KeyboardButton
                        ? (KeyboardButton) key : new KeyboardButton(CHARACTER_KEY_UNITS, key.toString());
                rowView.addView(createKeyView(button), new LayoutParams(0, LayoutParams.MATCH_PARENT, button.width));
                buttons.add(button);
            }
            addView(rowView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }

    public void setKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    /**
     * Enables the character keys whose character is in characters (upper case); keys that are
     * always enabled stay so.
     */
    public void setEnabledCharacters(String characters) {
        // A key that is not always enabled goes on only if its upper-cased code is in characters.
        // With "ABC", keys a and A are on, and a special key with code 0 is off.
        for (KeyboardButton button : buttons) {
            if (!button.alwaysEnabled) {
                button.view.setEnabled(characters.indexOf(Character.toUpperCase(button.code)) >= 0);
            }
        }
    }

    private View createKeyView(final KeyboardButton button) {
        if (button.icon != null) {
            ImageView image = new ImageView(getContext());
            image.setImageDrawable(button.icon);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            button.view = image;
        } else {
            Button key = new Button(getContext());
            key.setText(button.label);
            button.view = key;
        }
        if (button.background != null) {
            button.view.setBackground(button.background);
        }
        button.view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                press(button);
            }
        });
        // The first repeat comes REPEAT_DELAY_MS after the long press, and each run reposts itself
        // only while the view is still pressed, so releasing the key ends the chain. Repeats go
        // through send, so they never flip toggle flags.
        if (button.repeatable) {
            // held down: pressed once, then its character again every REPEAT_DELAY_MS until released
            button.view.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    press(button);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (button.view.isPressed()) {
                                send(button);
                                button.view.postDelayed(this, REPEAT_DELAY_MS);
                            }
                        }
                    }, REPEAT_DELAY_MS);
                    // Consuming the long click keeps the click listener from pressing the key
                    // again on release.
                    return true;
                }
            });
        }
        return button.view;
    }

    private void press(KeyboardButton button) {
        if (button.toggle) {
            // XOR flips only this key's bits: flags 0 with toggleFlag 1 become 1, and the next
            // press clears them.
            toggleFlags ^= button.toggleFlag;
            boolean on = (toggleFlags & button.toggleFlag) != 0;
            button.view.setActivated(on);
            if (button.view instanceof ImageView) {
                if (on) {
                    ((ImageView) button.view).setColorFilter(TOGGLED_TINT);
                } else {
                    ((ImageView) button.view).clearColorFilter();
                }
            }
        }
        send(button);
    }

    private void send(KeyboardButton button) {
        // Code 0 sends nothing, as for a pure toggle key; any other code goes out with the flags
        // as they are after the flip.
        if (button.code != 0 && keyListener != null) {
            keyListener.onKey(button.code, toggleFlags);
        }
    }

    /**
     * A special key: its width in units, its icon, and the character code it sends (0 for none,
     * 8 for backspace).
     */
    public static class KeyboardButton {
        private final int width;
        private final Drawable icon;
        private final String label;
        private final int code;
        private boolean alwaysEnabled;
        private boolean repeatable;
        private boolean toggle;
        private int toggleFlag;
        private Drawable background;
        /**
         * Set by createKeyView; null until the key is placed in a layout.
         */
        private View view;

        public KeyboardButton(int width, Drawable icon, int code) {
            this.width = width;
            this.icon = icon;
            this.label = null;
            this.code = code;
        }

        KeyboardButton(int width, String label) {
            this.width = width;
            this.icon = null;
            this.label = label;
            this.code = label.charAt(0);
        }

        public void setAlwaysEnabled(boolean alwaysEnabled) {
            this.alwaysEnabled = alwaysEnabled;
        }

        /**
         * A repeatable key keeps sending its character while held down.
         */
        public void setRepeatable(boolean repeatable) {
            this.repeatable = repeatable;
        }

        /**
         * A toggle key switches its toggle flag on and off.
         */
        public void setToggle(boolean toggle) {
            this.toggle = toggle;
        }

        public void setToggleFlag(int toggleFlag) {
            this.toggleFlag = toggleFlag;
        }

        public void setBackground(Drawable background) {
            this.background = background;
        }
    }
}
