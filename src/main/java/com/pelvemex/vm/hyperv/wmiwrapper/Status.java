/*
 * Maps a stored enabled-state code to text: only 2 reads "up"; null, which holds until set is
 * called, and every other code read "unknown".
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

public class Status {
    Long enabledState;

    public Status() {

    }

    public void set(Long state) {
        enabledState = state;
    }

    public String getState() {
        if (enabledState == null) {
            return "unknown";
        } else if (enabledState == 2) {
            return "up";
        } else {
            return "unknown";
        }
    }
}
