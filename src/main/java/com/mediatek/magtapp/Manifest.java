/*
 * Holds one declared permission name as a string constant usable from code.
 */
package com.mediatek.magtapp;

public final class Manifest {
    /**
     * {@code <permission>} tags.
     */
    public static final class permission {
        public static final String START_MAGTEVENT_APP = "com.mediatek.magtevent.START_MAGTEVENT_APP";
    }
}
