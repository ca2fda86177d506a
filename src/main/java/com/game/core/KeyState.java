/*
 * Tracks phone key input as a bitmask of logical bits 0-18 mapped from key codes, plus press and
 * release timestamps. release clears the bit in keyMask and records how long the key was held,
 * while snapshot keeps the last press until clearSnapshot or reset, so a press released before the
 * next poll can still be seen.
 */
package com.game.core;

public class KeyState {
    int keyMask;
    int snapshot;
    long pressTime;
    long releaseTime;
    long holdTime;

    public int keyToBit(int keyCode) {
        // Digits '0'-'9' (codes 48-57) map to bits 0-9, '*' and '#' map to 15 and 16, and negative
        // device key codes map to 10-14, 17 and 18; anything else returns -1 and is ignored by
        // press and release.
        switch (keyCode) {
            case -7:
                return 18;
            case -6:
                return 17;
            case -5:
                return 14;
            case -4:
                return 12;
            case -3:
                return 10;
            case -2:
                return 13;
            case -1:
                return 11;
            case 35:
                return 16;
            case 42:
                return 15;
            case 48:
                return 0;
            case 49:
                return 1;
            case 50:
                return 2;
            case 51:
                return 3;
            case 52:
                return 4;
            case 53:
                return 5;
            case 54:
                return 6;
            case 55:
                return 7;
            case 56:
                return 8;
            case 57:
                return 9;
            default:
                return -1;
        }
    }

    public void reset() {
        this.keyMask = 0;
        this.snapshot = 0;
    }

    public void clearSnapshot() {
        this.snapshot = 0;
    }

    // Only the latest key is tracked: the mask is cleared before the new bit is set.
    public void press(int keyCode) {
        int bit = keyToBit(keyCode);
        if (bit >= 0) {
            this.keyMask = 0;
            if ((this.keyMask & (1 << bit)) != 0) {
                this.snapshot = this.keyMask;
                return;
            }
            this.keyMask |= 1 << bit;
            this.pressTime = System.currentTimeMillis();
            this.snapshot = this.keyMask;
        }
    }

    public void release(int keyCode) {
        int bit = keyToBit(keyCode);
        if (bit >= 0) {
            // XOR with -1 inverts the mask, so only this key's bit is cleared.
            this.keyMask &= (1 << bit) ^ -1;
            this.releaseTime = System.currentTimeMillis();
            // pressTime belongs to the latest press, so holdTime is measured from it even if a
            // different key is released.
            this.holdTime = this.releaseTime - this.pressTime;
        }
    }

    /**
     * Reads keyMask, not snapshot, so a press that has already been released reads false here.
     */
    public boolean isPressed(int bit) {
        return (this.keyMask & (1 << bit)) != 0;
    }
}
