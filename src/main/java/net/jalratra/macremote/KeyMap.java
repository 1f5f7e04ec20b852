/*
 * Maps Android key codes that have no Unicode character to X11 keysyms for RFB KeyEvents.
 */
package net.jalratra.macremote;

import android.view.KeyEvent;

/** Tombol khusus Android → keysym X11; 0 bila tidak ada (pakai karakter Unicode). */
public final class KeyMap {
    private KeyMap() {}

    public static int fromKeyEvent(KeyEvent event) {
        return switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> 0xff0d; // Return
            case KeyEvent.KEYCODE_DEL         -> 0xff08; // BackSpace
            case KeyEvent.KEYCODE_FORWARD_DEL -> 0xffff; // Delete
            case KeyEvent.KEYCODE_TAB         -> 0xff09;
            case KeyEvent.KEYCODE_ESCAPE      -> 0xff1b;
            case KeyEvent.KEYCODE_MOVE_HOME   -> 0xff50;
            case KeyEvent.KEYCODE_DPAD_LEFT   -> 0xff51;
            case KeyEvent.KEYCODE_DPAD_UP     -> 0xff52;
            case KeyEvent.KEYCODE_DPAD_RIGHT  -> 0xff53;
            case KeyEvent.KEYCODE_DPAD_DOWN   -> 0xff54;
            case KeyEvent.KEYCODE_PAGE_UP     -> 0xff55;
            case KeyEvent.KEYCODE_PAGE_DOWN   -> 0xff56;
            case KeyEvent.KEYCODE_MOVE_END    -> 0xff57;
            default -> 0;
        };
    }
}
