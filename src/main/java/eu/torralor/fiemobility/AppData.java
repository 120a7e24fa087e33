/*
 * Holds the app's shared in-memory state as one process-wide AppData object reached through
 * getInstance, which screens read and write directly through public fields: the signed-in user,
 * the settings profile, car lists, portal content, form drafts and module state. Most feature
 * checks read the same appProfile: each looks a setting up by name and turns its string value into
 * an on/off flag, so replacing appProfile changes every check at once. Module names and FAQ
 * categories map to label strings and drawables, with fallbacks for unknown names.
 * Handover-protocol and custom mobile-form drafts are kept in lists keyed by localId, serialized
 * as a whole to private files and read back by the init methods, which clear the list before
 * loading so entries are not doubled.
 */
package eu.torralor.fiemobility;

import android.content.Context;
import android.content.res.Resources;

import eu.torralor.fiemobility.data.dao.AccidentManagementSetting;
import eu.torralor.fiemobility.data.dao.BusinessUnit;
import eu.torralor.fiemobility.data.dao.Car;
import eu.torralor.fiemobility.data.dao.Country;
import eu.torralor.fiemobility.data.dao.Form;
import eu.torralor.fiemobility.data.dao.Garage;
import eu.torralor.fiemobility.data.dao.HandoverForm;
import eu.torralor.fiemobility.data.dao.HandoverFormController;
import eu.torralor.fiemobility.data.dao.MobileAppSetting;
import eu.torralor.fiemobility.data.dao.MobileAppSettingsProfile;
import eu.torralor.fiemobility.data.dao.MobileFormCompletion;
import eu.torralor.fiemobility.data.dao.MobileFormController;
import eu.torralor.fiemobility.data.dao.PortalContentItem;
import eu.torralor.fiemobility.data.dao.PrivacyPolicyDataItem;
import eu.torralor.fiemobility.data.dao.TempForm;
import eu.torralor.fiemobility.data.dao.User;
import eu.torralor.fiemobility.drivetowork.DriveToWorkData;
import eu.torralor.fiemobility.retrofit.DriverLicenseModel;
import eu.torralor.fiemobility.util.AppUtil;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class AppData {

    /**
     * Created eagerly when the class loads, so getInstance returns null only if setInstance was
     * given null; setInstance swaps the whole object, and code that goes through getInstance
     * afterwards, including the init, load and save helpers below, works on the new one.
     */
    private static AppData holder = new AppData();

    public String currentModule = "START";
    public User currentUser;
    /**
     * Source for the setting-based checks below; while it is null each canUse method returns
     * false, getFNOL returns null, getDLCLogic returns QR and the column getters return empty
     * lists.
     */
    public MobileAppSettingsProfile appProfile;
    public BusinessUnit businessUnit;
    public Country country;
    /**
     * The three car lists are searched in this order by findCarById, so a car present in more than
     * one list is returned from the first list that holds it.
     */
    public ArrayList<Car> cars = new ArrayList<>();
    public ArrayList<Car> allCarsSingle = new ArrayList<>();
    public ArrayList<Car> allCars = new ArrayList<>();
    public AccidentManagementSetting accidentManagementSetting = null;
    public ArrayList<PortalContentItem> news = new ArrayList<>();
    public ArrayList<PortalContentItem> contacts = new ArrayList<>();
    public ArrayList<PortalContentItem> faq = new ArrayList<>();
    public ArrayList<PortalContentItem> documents = new ArrayList<>();
    public ArrayList<Garage> autoshopsearch = new ArrayList<>();
    public ArrayList<DriverLicenseModel> driverlicense = new ArrayList<>();

    public Boolean newsLoaded = false;
    public Boolean servicesLoaded = false;
    public Boolean carDetailNeedsRefresh = true;
    public String profilePhoto = null;

    public Form handoverForm = null;
    public HandoverFormController handoverFormCompletion = null;
    public ArrayList<HandoverForm> handoverFormsCompleted = new ArrayList<>();
    public ArrayList<MobileFormCompletion> fnolFormsCompleted = new ArrayList<>();
    /**
     * Local drafts of handover protocols, one per localId as kept by
     * addToLocalHandoverProtocolList; saveHandoverProtocolsLocally writes those with a non-empty
     * localId to a private file and initHandoverProtocolList reads them back.
     */
    public ArrayList<TempForm> handoverFormsTemp = new ArrayList<>();

    public Form fnolForm = null;

    //Custom mobile forms
    public ArrayList<TempForm> mobileFormsTemp = new ArrayList<>();
    public MobileFormController mobileFormCompletion = null;

    public ArrayList<User> allDrivers = new ArrayList<>();
    public Boolean privacyPolicyRequired = false;
    public ArrayList<PrivacyPolicyDataItem> privacyPolicyItems = new ArrayList<>();

    public DriveToWorkData driveToWorkData = null;

    public static AppData getInstance() {
        return holder;
    }

    public static void setInstance(AppData aInstance) {
        holder = aInstance;
    }

    /**
     * Any non-null value other than the exact string 0 enables the driver log, so 1, 2 or even an
     * empty string count as on; a null profile, a null setting from getSettingByName or a null
     * value counts as off. The same rule holds for the other canUse methods that compare against
     * 0.
     */
    public Boolean canUseDriverLog() {
        MobileAppSetting    logSetting = appProfile!=null?appProfile.getSettingByName("DRIVER_LOG"):null;
        return (logSetting!=null &&logSetting.value!=null && !"0".equals(logSetting.value))?true:false;
    }

    public Boolean canUseAccidents() {
        MobileAppSetting    accidentsSetting = appProfile!=null?appProfile.getSettingByName("ACCIDENTS"):null;
        return (accidentsSetting!=null &&accidentsSetting.value!=null && !"0".equals(accidentsSetting.value))?true:false;
    }

    public Boolean canUseDriveToWork() {
        MobileAppSetting    driveToWorkSetting = appProfile!=null?appProfile.getSettingByName("DRIVE_TO_WORK"):null;
        return (driveToWorkSetting!=null && driveToWorkSetting.value!=null && !"0".equals(driveToWorkSetting.value))?true:false;
    }

    /**
     * Unlike the flags tested against 0, FNOL is on for any non-empty value, so a value of 0 still
     * enables it; the value itself is what getFNOL hands back.
     */
    public Boolean canUseFNOL() {
        MobileAppSetting fnolSetting = appProfile!=null?appProfile.getSettingByName("FNOL"):null;
        return (fnolSetting!=null &&fnolSetting.value!=null && !"".equals(fnolSetting.value))?true:false;
    }

    /**
     * Returns the raw FNOL setting value under the same non-empty test as canUseFNOL, and null in
     * every case where canUseFNOL is false, so callers can test for null instead of calling both.
     */
    public String getFNOL() {
        MobileAppSetting fnolSetting = appProfile!=null?appProfile.getSettingByName("FNOL"):null;
        return (fnolSetting!=null &&fnolSetting.value!=null && !"".equals(fnolSetting.value))?fnolSetting.value:null;
    }

    /**
     * Does not consult appProfile: parking is reported as off whatever the PARKING setting holds.
     */
    public Boolean canUseParking() {
        return false;
    }

    public Boolean canAddProfilePhoto() {
        MobileAppSetting    profilePhotoSetting = appProfile!=null?appProfile.getSettingByName("ADD_PROFILE_PHOTO"):null;
        return (profilePhotoSetting!=null &&profilePhotoSetting.value!=null && !"0".equals(profilePhotoSetting.value))?true:false;
    }

    public Boolean canUseCc() {
        MobileAppSetting ccSetting = appProfile!=null?appProfile.getSettingByName("CC"):null;
        return (ccSetting!=null &&ccSetting.value!=null && !"0".equals(ccSetting.value))?true:false;
    }

    public Boolean canUseDocuments() {
        MobileAppSetting setting = appProfile!=null?appProfile.getSettingByName("DOCUMENTS"):null;
        return (setting!=null &&setting.value!=null && !"0".equals(setting.value))?true:false;
    }

    public Boolean canUseHandoverProtocol() {
        MobileAppSetting setting = appProfile!=null?appProfile.getSettingByName("HANDOVERPROTOCOL"):null;
        return (setting!=null &&setting.value!=null && !"0".equals(setting.value))?true:false;
    }

    public Boolean canUseDriverLicense() {
        // DRIVER_LICENSE_CONTROL and DRIVER_LICENSE_UPLOAD are separate settings, so control can
        // be on while upload is off, as in the default profile.
        MobileAppSetting setting = appProfile!=null?appProfile.getSettingByName("DRIVER_LICENSE_CONTROL"):null;
        return (setting!=null &&setting.value!=null && !"0".equals(setting.value))?true:false;
    }

    /**
     * Only an exact, case-sensitive RFID value selects RFID; anything else, including rfid, a null
     * setting or a null profile, falls back to QR.
     */
    public String getDLCLogic() {
        MobileAppSetting setting = appProfile!=null?appProfile.getSettingByName("DLC_LOGIC"):null;
        return (setting!=null &&setting.value!=null && "RFID".equals(setting.value))?"RFID":"QR";
    }

    public Boolean canUseDriverLicenseUpload() {
        MobileAppSetting setting = appProfile!=null?appProfile.getSettingByName("DRIVER_LICENSE_UPLOAD"):null;
        return (setting!=null &&setting.value!=null && !"0".equals(setting.value))?true:false;
    }

    public Boolean canSubmitMileage() {
        MobileAppSetting setting = appProfile!=null?appProfile.getSettingByName("ADD_MILEAGE"):null;
        return (setting!=null &&setting.value!=null && !"0".equals(setting.value))?true:false;
    }

    public Boolean canShowCarCost() {
        MobileAppSetting setting = appProfile!=null?appProfile.getSettingByName("COSTS"):null;
        return (setting!=null &&setting.value!=null && !"0".equals(setting.value))?true:false;
    }

    public Boolean canUseUVV() {
        MobileAppSetting setting = appProfile!=null?appProfile.getSettingByName("UVV"):null;
        return (setting!=null &&setting.value!=null && !"0".equals(setting.value))?true:false;
    }

    public Boolean canUsePortal() {
        MobileAppSetting setting = appProfile!=null?appProfile.getSettingByName("PORTAL"):null;
        return (setting!=null &&setting.value!=null && !"0".equals(setting.value))?true:false;
    }

    public Boolean canUseFAQ() {
        MobileAppSetting setting = appProfile!=null?appProfile.getSettingByName("FAQ"):null;
        return (setting!=null &&setting.value!=null && !"0".equals(setting.value))?true:false;
    }

    public Boolean canUseAutoShopSearch() {
        MobileAppSetting setting = appProfile!=null?appProfile.getSettingByName("AUTOSHOPSEARCH"):null;
        return (setting!=null &&setting.value!=null && !"0".equals(setting.value))?true:false;
    }

    /**
     * Splits the DRIVER_FIELDS value at each comma, so A,B,C yields three entries, and
     * String.split drops trailing empty pieces, so A,B, yields two. A missing or empty setting
     * yields an empty list rather than null, so callers can iterate without a check.
     */
    public ArrayList<String> getDriverColumns() {
        ArrayList<String> driverColumns = new ArrayList<>();
        MobileAppSetting setting = appProfile!=null?appProfile.getSettingByName("DRIVER_FIELDS"):null;
        if (setting!=null && setting.value!=null && !"".equals(setting.value)) {
            driverColumns = AppUtil.stringArrayToArrayList(setting.value.split(","));
        }
        return driverColumns;
    }

    /**
     * Same parsing as getDriverColumns, applied to the CAR_FIELDS setting.
     */
    public ArrayList<String> getCarColumns() {
        ArrayList<String> carColumns = new ArrayList<>();
        MobileAppSetting setting = appProfile!=null?appProfile.getSettingByName("CAR_FIELDS"):null;
        if (setting!=null && setting.value!=null && !"".equals(setting.value)) {
            carColumns = AppUtil.stringArrayToArrayList(setting.value.split(","));
        }
        return carColumns;
    }

    /**
     * Maps a module name to its translated title; any name not listed, such as START, is returned
     * unchanged as its own label. moduleName must not be null, since equals is called on it.
     */
    public String getModuleLabel(String moduleName, Resources resources) {
        String label = moduleName;
        if      (moduleName.equals("CARS"))                      { label = resources.getString(R.string.my_cars); }
        else if (moduleName.equals("ACCIDENTS"))                 { label = resources.getString(R.string.damage_report); }
        else if (moduleName.equals("DRIVER_LOG"))                { label = resources.getString(R.string.driver_log); }
        else if (moduleName.equals("UVV"))                       { label = resources.getString(R.string.uvv); }
        else if (moduleName.equals("AUTOSHOPSEARCH"))            { label = resources.getString(R.string.autoshopsearch); }
        else if (moduleName.equals("FAQ"))                       { label = resources.getString(R.string.faq); }
        else if (moduleName.equals("SETTINGS"))                  { label = resources.getString(R.string.settings); }
        else if (moduleName.equals("PORTAL"))                    { label = resources.getString(R.string.driver_portal); }
        else if (moduleName.equals("PARKING"))                   { label = resources.getString(R.string.parking); }
        else if (moduleName.equals("DOCUMENTS"))                 { label = resources.getString(R.string.documents); }
        else if (moduleName.equals("DRIVER_LICENSE_CONTROL"))    { label = resources.getString(R.string.driver_license_control); }
        else if (moduleName.equals("CC"))                        { label = resources.getString(R.string.cc); }
        else if (moduleName.equals("HANDOVERPROTOCOL"))          { label = resources.getString(R.string.HANDOVERPROTOCOL); }
        else if (moduleName.equals("DRIVE_TO_WORK"))             { label = resources.getString(R.string.drive_to_work); }
        return label;
    }

    /**
     * Builds the resource name by appending _sub, so CARS looks up the string CARS_sub in the app
     * package. If no such string exists getIdentifier returns 0 and getString then throws
     * Resources.NotFoundException, so only names that have a matching _sub string may be passed.
     */
    public String getModuleSubLabel(String moduleName, Context context) {
        String resourceName = moduleName+"_sub";
        int resId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        return context.getResources().getString(resId);
    }

    /**
     * Returns a drawable id for the module; unknown names, and also CC, which has no branch here,
     * fall back to the cars image.
     */
    public int getModuleImage(String moduleName, Resources resources) {
        if      (moduleName.equals("CARS"))               { return R.drawable.module_cars; }
        else if (moduleName.equals("ACCIDENTS"))          { return R.drawable.module_accidents; }
        else if (moduleName.equals("DRIVER_LOG"))         { return R.drawable.module_driverlog; }
        else if (moduleName.equals("UVV"))                { return R.drawable.module_uvv; }
        else if (moduleName.equals("AUTOSHOPSEARCH"))     { return R.drawable.module_autoshopsearch; }
        else if (moduleName.equals("FAQ"))                { return R.drawable.module_faq; }
        else if (moduleName.equals("SETTINGS"))           { return R.drawable.module_settings; }
        else if (moduleName.equals("PORTAL"))             { return R.drawable.module_portal; }
        else if (moduleName.equals("PARKING"))            { return R.drawable.module_parking; }
        else if (moduleName.equals("DOCUMENTS"))          { return R.drawable.module_documents; }
        else if (moduleName.equals("DRIVER_LICENSE_CONTROL"))     { return R.drawable.module_driverlicense; }
        else if (moduleName.equals("HANDOVERPROTOCOL"))           { return R.drawable.module_handoverprotocol; }
        else if (moduleName.equals("DRIVE_TO_WORK"))              { return R.drawable.module_drive_to_work; }
        return R.drawable.module_cars;
    }

    // [Cars]
    public Car findCarById(Long carId) {
        // A null or non-positive id returns null without searching. Otherwise the first car whose
        // id equals carId is returned, checking cars, then allCarsSingle, then allCars, and cars
        // with a null id are skipped.
        if (carId!=null && carId>0) {
            for (Car car:cars) {
                if (car.id!=null && carId.equals(car.id)) {
                    return car;
                }
            }
            for (Car car:allCarsSingle) {
                if (car.id!=null && carId.equals(car.id)) {
                    return car;
                }
            }
            for (Car car:allCars) {
                if (car.id!=null && carId.equals(car.id)) {
                    return car;
                }
            }
        }
        return null;
    }

    /**
     * Maps an FAQ category key to a string id; keys other than CAR, CONTRACT, ACCIDENT and
     * CONTACT, including an empty key, fall back to the other label, and CONTACT is shown with the
     * hotlines label. The key must not be null.
     */
    public int getFAQCategoryLabel(String categoryKey) {
        int labelId = R.string.other;
        if      (categoryKey.equals("CAR")) labelId = R.string.car;
        else if (categoryKey.equals("CONTRACT")) labelId = R.string.contract;
        else if (categoryKey.equals("ACCIDENT")) labelId = R.string.accident;
        else if (categoryKey.equals("CONTACT")) labelId = R.string.hotlines;
        return labelId;
    }

    /**
     * Returns the first loaded FAQ item whose id equals faqId, or null when none does or the list
     * is empty.
     */
    public PortalContentItem getFAQById(Integer faqId) {
        for (PortalContentItem item:faq) {
            if (item.id.equals(faqId)) return item;
        }
        return null;
    }

    /**
     * Uses the same four keys and fallback as getFAQCategoryLabel, so the label and image stay
     * paired for each category.
     */
    public int getFAQCategoryImage(String categoryKey) {
        int faqCategoryImage = R.drawable.faq_category_other;
        if      (categoryKey.equals("CAR")) faqCategoryImage = R.drawable.faq_category_car;
        else if (categoryKey.equals("CONTRACT")) faqCategoryImage = R.drawable.faq_category_contract;
        else if (categoryKey.equals("ACCIDENT")) faqCategoryImage = R.drawable.faq_category_accident;
        else if (categoryKey.equals("CONTACT")) faqCategoryImage = R.drawable.faq_category_hotline;
        return faqCategoryImage;
    }

    /**
     * Builds a new profile on each call. Switched on by default are FAQ, PORTAL, DOCUMENTS,
     * PARKING, ADD_PROFILE_PHOTO and DRIVER_LICENSE_CONTROL; ACCIDENTS, DRIVER_LOG, UVV, CC,
     * AUTOSHOPSEARCH, ADD_MILEAGE, DRIVER_LICENSE_UPLOAD and HANDOVERPROTOCOL are set to 0.
     */
    public static MobileAppSettingsProfile getDefaultAppProfile() {
        MobileAppSettingsProfile profile = new MobileAppSettingsProfile();
        profile.id = 1;
        profile.name = "Default App Profile";

        MobileAppSetting settingAccidents = new MobileAppSetting();
        settingAccidents.name = "ACCIDENTS";
        settingAccidents.value = "0";
        profile.settings.add(settingAccidents);

        MobileAppSetting settingDriverLog = new MobileAppSetting();
        settingDriverLog.name = "DRIVER_LOG";
        settingDriverLog.value = "0";
        profile.settings.add(settingDriverLog);

        MobileAppSetting settingUVV = new MobileAppSetting();
        settingUVV.name = "UVV";
        settingUVV.value = "0";
        profile.settings.add(settingUVV);

        MobileAppSetting settingCC = new MobileAppSetting();
        settingCC.name = "CC";
        settingCC.value = "0";
        profile.settings.add(settingCC);

        MobileAppSetting settingAutoShopSearch = new MobileAppSetting();
        settingAutoShopSearch.name = "AUTOSHOPSEARCH";
        settingAutoShopSearch.value = "0";
        profile.settings.add(settingAutoShopSearch);

        MobileAppSetting settingFAQ = new MobileAppSetting();
        settingFAQ.name = "FAQ";
        settingFAQ.value = "1";
        profile.settings.add(settingFAQ);

        MobileAppSetting settingPortal = new MobileAppSetting();
        settingPortal.name = "PORTAL";
        settingPortal.value = "1";
        profile.settings.add(settingPortal);

       MobileAppSetting settingDocuments = new MobileAppSetting();
       settingDocuments.name = "DOCUMENTS";
       settingDocuments.value = "1";
       profile.settings.add(settingDocuments);

       MobileAppSetting settingParking = new MobileAppSetting();
       settingParking.name = "PARKING";
       settingParking.value = "1";
       profile.settings.add(settingParking);

        MobileAppSetting settingAddMileage = new MobileAppSetting();
        settingAddMileage.name = "ADD_MILEAGE";
        settingAddMileage.value = "0";
        profile.settings.add(settingAddMileage);

        MobileAppSetting settingAddProfilePhoto = new MobileAppSetting();
        settingAddProfilePhoto.name = "ADD_PROFILE_PHOTO";
        settingAddProfilePhoto.value = "1";
        profile.settings.add(settingAddProfilePhoto);

        MobileAppSetting settingContractStatus = new MobileAppSetting();
        settingContractStatus.name = "CONTRACT_STATUS";
        // Unlike the flags, this value is a comma-separated list; no method in this class reads
        // it.
        settingContractStatus.value = "RUNNING,ORDERED";
        profile.settings.add(settingContractStatus);

        MobileAppSetting settingDLCLogic = new MobileAppSetting();
        settingDLCLogic.name = "DLC_LOGIC";
        // Stored as QR, which is also what getDLCLogic returns for any value other than RFID.
        settingDLCLogic.value = "QR";
        profile.settings.add(settingDLCLogic);

        MobileAppSetting settingDLC = new MobileAppSetting();
        settingDLC.name = "DRIVER_LICENSE_CONTROL";
        settingDLC.value = "1";
        profile.settings.add(settingDLC);

        MobileAppSetting settingDLU = new MobileAppSetting();
        settingDLU.name = "DRIVER_LICENSE_UPLOAD";
        settingDLU.value = "0";
        profile.settings.add(settingDLU);

        MobileAppSetting settingHandoverProtoccol = new MobileAppSetting();
        settingHandoverProtoccol.name = "HANDOVERPROTOCOL";
        settingHandoverProtoccol.value = "0";
        profile.settings.add(settingHandoverProtoccol);

        return profile;
    }

    /**
     * Linear search of handoverFormsTemp returning the index of the first draft whose localId
     * equals the given one, or -1 when none does; each stored draft's localId must be non-null
     * since equals is called on it. For drafts with localIds a, b and a lookup of b, the loop
     * stops at index 1.
     */
    public Integer findHandoverProtocolByIndexLocalId(String localId) {
        int formIndex = -1;
        for (int i=0;i<handoverFormsTemp.size();i++) {
            TempForm tempForm = handoverFormsTemp.get(i);
            if (tempForm.localId.equals(localId)) {
                formIndex = i;
                break;
            }
        }
        return formIndex;
    }

    /**
     * Same search as findHandoverProtocolByIndexLocalId, run over mobileFormsTemp.
     */
    public Integer findMobileFormByIndexLocalId(String localId) {
        int formIndex = -1;
        for (int i=0;i<mobileFormsTemp.size();i++) {
            TempForm tempForm = mobileFormsTemp.get(i);
            if (tempForm.localId.equals(localId)) {
                formIndex = i;
                break;
            }
        }
        return formIndex;
    }

    /**
     * Inserts or replaces by localId: a draft whose localId is already present overwrites that
     * entry in place, keeping list order, otherwise it is appended. With drafts a, b stored,
     * adding a new version of a gives a', b, and adding c gives a, b, c. Only memory changes;
     * saveHandoverProtocolsLocally must run for the change to reach the file.
     */
    public void addToLocalHandoverProtocolList(TempForm tempForm) {
        Integer formIndex = findHandoverProtocolByIndexLocalId(tempForm.localId);
        if (formIndex>=0) {
            handoverFormsTemp.set(formIndex, tempForm);
        } else {
            handoverFormsTemp.add(tempForm);
        }
    }

    /**
     * Same insert-or-replace rule as addToLocalHandoverProtocolList, applied to mobileFormsTemp;
     * nothing is written to storage here.
     */
    public void addToLocalMobileFormsList(TempForm tempForm) {
        Integer formIndex = findMobileFormByIndexLocalId(tempForm.localId);
        if (formIndex>=0) {
            mobileFormsTemp.set(formIndex, tempForm);
        } else {
            mobileFormsTemp.add(tempForm);
        }
    }

    /**
     * Clears the list on the object returned by getInstance and then reloads it from the stored
     * file, so calling this twice does not double the drafts. The result is false when the file is
     * absent or unreadable, and the list is then left empty.
     */
    public Boolean initMobileFormList(Context context) {
        AppData.getInstance().mobileFormsTemp.clear();

        return loadLocalMobileForms(context);
    }

    /**
     * Same clear-then-load order as initMobileFormList, for handover protocols.
     */
    public Boolean initHandoverProtocolList(Context context) {
        AppData.getInstance().handoverFormsTemp.clear();

        return loadLocalHandoverProtocols(context);
    }

    /**
     * Reads the whole draft list as one serialized ArrayList from the app's private file named by
     * MobileFormController.tempStoreFilename. Any exception, such as FileNotFoundException before
     * the first save or a class that no longer matches the stored data, is printed and gives false
     * with nothing added. Entries are appended to the singleton's list, not swapped in, so callers
     * must clear it first as the init method does.
     */
    private Boolean loadLocalMobileForms(Context context) {
        Boolean success = false;
        ArrayList<TempForm> list = new ArrayList<>();
        ObjectInputStream inputStream = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(MobileFormController.tempStoreFilename);
            inputStream = new ObjectInputStream(fis);
            // The cast is unchecked, so element types are not verified at this point.
            list = (ArrayList<TempForm>) inputStream.readObject();
            // Closing the object stream also closes fis; the second close in the finally block
            // then has no effect, as repeated closes are allowed on Java streams.
            inputStream.close();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The file stream is closed, as the wrapper may have failed to open on it.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // list is only replaced after readObject succeeds, so after a failure it is still the
        // empty list and nothing is added; a null object read from the file is skipped by the null
        // test.
        if (list!=null && list.size()>0) {
            AppData.getInstance().mobileFormsTemp.addAll(list);
        }
        return success;
    }

    /**
     * Same read and append steps as loadLocalMobileForms, using
     * HandoverFormController.tempStoreFilename and handoverFormsTemp.
     */
    private Boolean loadLocalHandoverProtocols(Context context) {
        Boolean success = false;
        ArrayList<TempForm> list = new ArrayList<>();
        ObjectInputStream inputStream = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(HandoverFormController.tempStoreFilename);
            inputStream = new ObjectInputStream(fis);
            list = (ArrayList<TempForm>) inputStream.readObject();
            inputStream.close();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (list!=null && list.size()>0) {
            AppData.getInstance().handoverFormsTemp.addAll(list);
        }
        return success;
    }

    /**
     * Writes every mobile-form draft with a non-empty localId, as one ArrayList, to the private
     * file that loadLocalMobileForms reads; drafts whose localId is the empty string are left out
     * of the saved copy but stay in memory. A null localId throws from equals before any file is
     * touched.
     */
    public Boolean saveMobileFormsLocally(Context context) {
        ArrayList<TempForm> formsToSave = new ArrayList<>();
        for (TempForm tempForm:AppData.getInstance().mobileFormsTemp) {
            if (!tempForm.localId.equals("")) {
                formsToSave.add(tempForm);
            }
        }
        Boolean success = false;
        try {
            ObjectOutputStream outputStream = null;
            try {
                // MODE_PRIVATE replaces the file's previous contents, so a successful save leaves
                // exactly the filtered list in the file. Every TempForm must be serializable, or
                // writeObject throws and the method returns false.
                outputStream = new ObjectOutputStream(context.openFileOutput(MobileFormController.tempStoreFilename, Context.MODE_PRIVATE));
                outputStream.writeObject(formsToSave);
                outputStream.close();
                // success is set only after both the write and the close have completed without an
                // exception.
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure on this final close marks the save as failed even if the write
                        // had succeeded.
                        success = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Same filtering and write steps as saveMobileFormsLocally, for handoverFormsTemp and
     * HandoverFormController.tempStoreFilename, which loadLocalHandoverProtocols reads back.
     */
    public Boolean saveHandoverProtocolsLocally(Context context) {
        ArrayList<TempForm> formsToSave = new ArrayList<>();
        for (TempForm tempForm:AppData.getInstance().handoverFormsTemp) {
            if (!tempForm.localId.equals("")) {
                formsToSave.add(tempForm);
            }
        }
        Boolean success = false;
        try {
            ObjectOutputStream outputStream = null;
            try {
                outputStream = new ObjectOutputStream(context.openFileOutput(HandoverFormController.tempStoreFilename, Context.MODE_PRIVATE));
                outputStream.writeObject(formsToSave);
                outputStream.close();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

}
