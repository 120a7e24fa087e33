package eu.torralor.fiemobility.data.dao;

import java.util.ArrayList;

/**
 * Accident manager of the driver's company. phone stays null when there is no number, which
 * keeps the emergency call button inactive; the other fields start non-null.
 */
public class AccidentManagementSetting {

    public Integer id = 0;
    public String name = "";
    public String phone;
    public ArrayList<String> emails = new ArrayList<>();

}
