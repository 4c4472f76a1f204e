/*
 * Holds a sound name and a timestamp, can be serialized, and is ordered by timestamp, so sorted
 * collections of these run earliest first.
 */
package net.landalor.timer;

import java.io.Serializable;

public class BackgroundTimerSound implements Serializable, Comparable<BackgroundTimerSound> {

    private String sound;
    private long timestamp;

    public BackgroundTimerSound(String sound, long timestamp) {
        this.sound = sound;
        this.timestamp = timestamp;
    }

    public String getSound() {
        return this.sound;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public int compareTo(BackgroundTimerSound entry) {
        // Long.compare avoids the overflow that subtraction could cause; equal timestamps compare
        // as 0 whatever the sound.
        return Long.compare(getTimestamp(), entry.getTimestamp());
    }

}
