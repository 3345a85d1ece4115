/*
 * Holds the callback through which a GestureView hands over each finished pattern.
 */
package com.zalsatec.view.gesture;

/** What a GestureView reports. */
public class GestureEvents {
    /**
     * Told the pattern drawn, as the numbers 1 to 9 of the points in drawing order (rows from the
     * top, left to right). A screen overrides one of the two methods: onGestureFinished hands the
     * pattern on to onComplete.
     */
    public static abstract class Callback {
        public void onGestureFinished(String gestureCode) {
            // Only this default forwards the pattern; an override of onGestureFinished that skips
            // super leaves onComplete uncalled.
            onComplete(gestureCode);
        }

        public void onComplete(String password) {
        }
    }
}
