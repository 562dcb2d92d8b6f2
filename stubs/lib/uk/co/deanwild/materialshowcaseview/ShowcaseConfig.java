/*
 * Stand-in for the materialshowcaseview library (not served): the settings a
 * MaterialShowcaseSequence applies to its items. Only the delay is called.
 */
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {

    private long delay;

    /** Milliseconds before each item of the sequence shows. */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    long getDelay() {
        return delay;
    }
}
