/*
 * Re-exports the package-private modifier masks publicly, so outside code can test modifier state
 * with bitwise AND.
 */
package com.jediterm.core.input;

public final class InputEvent {

    /**
     * Shift plus Ctrl gives 64 | 128 = 192.
     */
    public static final int SHIFT_DOWN_MASK       = Event.SHIFT_DOWN_MASK;

    public static final int CTRL_DOWN_MASK        = Event.CTRL_DOWN_MASK  ;

    public static final int META_DOWN_MASK        = Event.META_DOWN_MASK  ;

    public static final int ALT_DOWN_MASK         = Event.ALT_DOWN_MASK   ;

    public static final int ALT_GRAPH_DOWN_MASK   = Event.ALT_GRAPH_DOWN_MASK;
}
