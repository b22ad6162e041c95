package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Stand-in for the PinLockView library's (com.andrognito.pinlockview) PinLockView, written from
 * this app's calls: a keypad of buttons "1".."9", "0" and "Delete" that collects a PIN, shows its
 * length on the attached IndicatorDots and reports changes to the PinLockListener.
 */
public class PinLockView extends LinearLayout {

    /**
     * The delete key is a text button here, where the library draws it from its
     * deleteButtonDrawable attribute.
     */
    private static final String[][] KEYS = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {null, "0", "Delete"}};

    private final StringBuilder pin = new StringBuilder();
    private int pinLength = 4;
    private int textColor = Color.WHITE;
    private IndicatorDots indicatorDots;
    private PinLockListener listener;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (String[] row : KEYS) {
            LinearLayout line = new LinearLayout(context);
            for (final String key : row) {
                View cell;
                if (key == null) {
                    cell = new View(context);
                } else {
                    Button button = new Button(context);
                    button.setText(key);
                    // Key text size and colour are fixed here and change only through
                    // setTextColor; the library reads them from the keypadTextSize and
                    // keypadTextColor XML attributes, which this stub ignores.
                    button.setTextSize(key.length() == 1 ? 28 : 16);
                    button.setTextColor(textColor);
                    button.setBackgroundColor(Color.TRANSPARENT);
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onKey(key);
                        }
                    });
                    cell = button;
                }
                line.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private void onKey(String key) {
        if (key.equals("Delete")) {
            if (pin.length() == 0) {
                return;
            }
            pin.deleteCharAt(pin.length() - 1);
        } else if (pin.length() < pinLength) {
            pin.append(key);
        } else {
            return;
        }
        if (indicatorDots != null) {
            indicatorDots.updateDots(pin.length());
        }
        if (listener == null) {
            return;
        }
        if (pin.length() == 0) {
            listener.onEmpty();
        } else if (pin.length() == pinLength) {
            listener.onComplete(pin.toString());
        } else {
            listener.onPinChange(pin.length(), pin.toString());
        }
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        pin.setLength(0);
        if (indicatorDots != null) {
            indicatorDots.setPinLength(pinLength);
        }
    }

    public void setTextColor(int color) {
        textColor = color;
        for (int r = 0; r < getChildCount(); r++) {
            LinearLayout line = (LinearLayout) getChildAt(r);
            for (int c = 0; c < line.getChildCount(); c++) {
                if (line.getChildAt(c) instanceof Button) {
                    ((Button) line.getChildAt(c)).setTextColor(color);
                }
            }
        }
        if (indicatorDots != null) {
            // Unlike the library, whose dots take their look from their own background drawables,
            // the keypad text colour also recolours the dots in this stub.
            indicatorDots.setDotColor(color);
        }
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        indicatorDots = dots;
        dots.setDotColor(textColor);
        dots.setPinLength(pinLength);
        dots.updateDots(pin.length());
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    /** Clears the entered PIN without telling the listener. */
    public void resetPinLockView() {
        pin.setLength(0);
        if (indicatorDots != null) {
            indicatorDots.updateDots(0);
        }
    }
}
