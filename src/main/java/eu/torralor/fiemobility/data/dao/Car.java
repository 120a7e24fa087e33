package eu.torralor.fiemobility.data.dao;

import android.graphics.Bitmap;

import eu.torralor.fiemobility.util.AppUtil;

import java.util.Date;
import java.util.HashMap;

/**
 * A car as the portal sends it: every value is kept as a string in carData, and the getters read
 * it from there ("" for a missing key, see README "Data: the car keys"). image stays null until
 * the car picture has been loaded; the other fields start non-null.
 */
public class Car {

    public Long id = 0L;
    public HashMap<String, String> carData = new HashMap<>();
    public Bitmap image;
    public Boolean imageLoaded = false;

    /**
     * Returns "" rather than null for a null map, a missing key or a null value.
     */
    public String getValue(String key) {
        if (carData != null && carData.containsKey(key) && carData.get(key) != null) {
            return carData.get(key);
        }
        return "";
    }

    /**
     * Make and model, e.g. "VW Golf"; either may be missing.
     */
    public String getMainDescription() {
        return (getMake() + " " + getModel()).trim();
    }

    /**
     * Share of the contract already elapsed, from 0 to 1, computed from Contract_Start_Date and
     * Contract_End_Date (yyyy-MM-dd). Missing or unreadable dates give 0.
     */
    public Double getContractDurationProgress() {
        Date start = AppUtil.mysqlDateStringToDate(getValue("Contract_Start_Date"));
        Date end = AppUtil.mysqlDateStringToDate(getValue("Contract_End_Date"));
        if (start == null || end == null) {
            return 0.0;
        }
        Integer total = AppUtil.dateDiffInDays(start, end);
        if (total <= 0) {
            return 1.0;
        }
        Double progress = AppUtil.dateDiffInDays(start, new Date()) / (double) total;
        return Math.max(0.0, Math.min(1.0, progress));
    }

    public String getKw() {
        return getValue("Power_KW");
    }

    /**
     * CO2 emission in g/km.
     */
    public String getCo2() {
        return getValue("CO2_Emission");
    }

    /**
     * Stated fuel consumption in l/100 km.
     */
    public String getFuelConsumption() {
        return getValue("Fuel_Consumption");
    }

    public String getRegNoSystem() {
        return getValue("Reg_No");
    }

    public String getModel() {
        return getValue("Model");
    }

    public String getMake() {
        return getValue("Make");
    }

    /**
     * The User_ID of the car's driver, or null when the car has no (numeric) Driver_ID.
     */
    public Long getDriverID() {
        String driverID = getValue("Driver_ID");
        return AppUtil.isLong(driverID) ? Long.parseLong(driverID) : null;
    }

    public String getContractStatus() {
        return getValue("Contract_Status");
    }

}
