/*
 * Names a group of settings and finds one by name: getSettingByName returns the first setting
 * whose name equals the argument exactly, or null when none matches or the list is null.
 */
package eu.torralor.fiemobility.data.dao;

import java.util.ArrayList;

public class MobileAppSettingsProfile {

    public Integer id = 0;
    public String name = "";
    public ArrayList<MobileAppSetting> settings = new ArrayList<>();

    public MobileAppSetting getSettingByName(String name){
        if (this.settings != null){
            for(MobileAppSetting setting : this.settings){
                if (setting.name.equals(name)){
                    return setting;
                }
            }
        }

        return null;
    }
}
