/*
 * Holds the drive-to-work state: intro text, distance to work, a yearly day limit and one item per
 * month. countDaysInYear adds up the days of all months that fall in a year, and
 * hasReachedAnnualLimit compares that total with the limit.
 */
package eu.torralor.fiemobility.drivetowork;

import java.util.ArrayList;

public class DriveToWorkData {

    public String intro = "";
    public Boolean canUpdateDistance = false;
    public Integer distanceToWork = 0;
    public Integer limitYear = 0;
    public ArrayList<DriveToWorkDataItem> items = new ArrayList<>();

    public Integer countDaysInYear(
            Integer year
    ) {
        Integer res = 0;
        for(DriveToWorkDataItem it : items) {
            res += it.countDaysInYear(year);
        }
        return res;
    }

    public Boolean hasReachedAnnualLimit(
            Integer year
    ) {
        Boolean result = false;

        // A limitYear of zero or less means no limit. With a limit of 20, exactly 20 counted days
        // already returns true.
        if(limitYear > 0) {
            if(countDaysInYear(year) >= limitYear) {
                result = true;
            }
        }

        return result;
    }

}
