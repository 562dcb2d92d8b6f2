/*
 * Converts between a slider position from 0 to 10 and a range value from the fixed steps 0, 5, 50,
 * 100, 250, 500, 1000, 2000, 3000, 4000 and 5000. The two directions are separate switch tables
 * that must list the same pairs for round trips to hold.
 */
package com.galbevik.Config;

public class RangeSet {

    /**
     * For example, 250 gives 4. A value not among the steps, such as 300, matches no case and
     * returns 0, the same result as a range of 0.
     */
    public static int getProgressValue(int rangeValue) {

        int progress = 0;
        switch (rangeValue) {
            case 0:
                progress = 0;
                break;
            case 5:
                progress = 1;
                break;
            case 50:
                progress = 2;
                break;
            case 100:
                progress = 3;
                break;
            case 250:
                progress = 4;
                break;
            case 500:
                progress = 5;
                break;
            case 1000:
                progress = 6;
                break;
            case 2000:
                progress = 7;
                break;
            case 3000:
                progress = 8;
                break;
            case 4000:
                progress = 9;
                break;
            case 5000:
                progress = 10;
                break;

        }
        return progress;
    }

    /**
     * Inverse of getProgressValue: for example, 4 gives 250 and 7 gives 2000, which maps back to
     * 7. A progress outside 0 to 10 returns 0.
     */
    public static int getRangeValue(int progress) {

        int range = 0;
        switch (progress) {
            case 0:
                range = 0;
                break;
            case 1:
                range = 5;
                break;
            case 2:
                range = 50;
                break;
            case 3:
                range = 100;
                break;
            case 4:
                range = 250;
                break;
            case 5:
                range = 500;
                break;
            case 6:
                range = 1000;
                break;
            case 7:
                range = 2000;
                break;
            case 8:
                range = 3000;
                break;
            case 9:
                range = 4000;
                break;
            case 10:
                range = 5000;
                break;
        }
        return range;
    }
}
