package com.andrognito.pinlockview;

/**
 * Stand-in for the PinLockView library's (com.andrognito.pinlockview) listener, written from this
 * app's calls: told by PinLockView of each change of the entered PIN.
 */
public interface PinLockListener {

    /** The PIN has reached the length set with PinLockView.setPinLength. */
    void onComplete(String pin);

    /** The last digit was deleted. */
    void onEmpty();

    /** A digit was added or deleted and the PIN is neither empty nor complete. */
    void onPinChange(int pinLength, String intermediatePin);
}
