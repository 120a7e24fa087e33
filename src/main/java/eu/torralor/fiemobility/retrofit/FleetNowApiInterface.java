/*
 * Declares the Retrofit endpoints of the driver mobile API; Retrofit builds the implementation,
 * and each method returns a Call that does nothing until it is executed or enqueued. Every request
 * is a form-encoded POST whose first field is the driver's email, followed by fields specific to
 * the call such as carid, form, condition or country. Typed calls are decoded into this package's
 * model classes, while calls returning ResponseBody leave parsing of the raw reply to the caller.
 */
package eu.torralor.fiemobility.retrofit;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Paths begin with a slash, so Retrofit resolves them from the root of the base URL's host and
 * drops any path the base URL has. A Call runs once; clone it to retry. A ResponseBody must be
 * read and closed by whoever receives it so the connection is freed.
 */
public interface FleetNowApiInterface {

    //auto-login
    @FormUrlEncoded
    @POST("/api/mobile/driver/autologin")
    Call<LoginModel> doAutoLogin(@Field("email") String email, @Field("device") String device, @Field("os") String os);

    // Retrofit: POST login
    @FormUrlEncoded
    @POST("/api/mobile/driver/login")
    Call<LoginModel> doLogin(@Field("email") String email, @Field("pw") String pw, @Field("device") String device, @Field("os") String os);

// Retrofit: POST user/id
//eredmeny UserModel obj
    @FormUrlEncoded
    @POST("/api/mobile/driver/user")
    Call<UserModel> refreshUser(@Field("email") String email);

// Retrofit: POST get cars/id
    @FormUrlEncoded
    @POST("/api/mobile/driver/cars")
    Call<ResponseBody> refreshCars(@Field("email") String email);

// Retrofit: POST get businessunit/id :
//eredmeny response: businessUnit id, name
    @FormUrlEncoded
    @POST("/api/mobile/driver/businessunit")
    Call<BusinessUnitModel> refreshBusinessUnit(@Field("email") String email);

// Retrofit: POST get country/id :
//eredmeny CountryModel obj
    @FormUrlEncoded
    @POST("/api/mobile/driver/country")
    Call<CountryModel> refreshCountry(@Field("email") String email);

    /**
     * Decodes a single accident-management settings object for the given email.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/accident-management")
    Call<AccidentManagementSettingModel> refreshAccidentManagementSettings(@Field("email") String email);

// Retrofit: POST get content
//eredmeny PortalContentModel list
    @FormUrlEncoded
    @POST("/api/mobile/driver/content")
    Call<List<PortalContentModel>> refreshPortalContent(@Field("email") String email, @Field("type") String type);

// Retrofit: POST get whoisServer
    @FormUrlEncoded
    @POST("/api/mobile/driver/whois")
    Call<WhoisModel> getWhoisServer(@Field("email") String email);

// Retrofit: POST get mileages
//eredmeny Mileage List
    @FormUrlEncoded
    @POST("/api/mobile/driver/mileages")
    Call<List<MileageModel>> loadMileages(@Field("email") String email, @Field("carid") String carid);

// Retrofit: POST get costs
//eredmeny Costs List
    @FormUrlEncoded
    @POST("/api/mobile/driver/cost")
    Call<List<CostModel>> loadCosts(@Field("email") String email, @Field("carid") String carid);

// Retrofit: POST get fuelconsumptions
//eredmeny fuelconsumption list
    @FormUrlEncoded
    @POST("/api/mobile/driver/fuel_consumption")
    Call<List<FuelConsumptionModel>> loadFuelConsumptions(@Field("email") String email, @Field("carid") String carid);

// Retrofit: POST get drivendistances
//eredmeny Driven distances list
    @FormUrlEncoded
    @POST("/api/mobile/driver/driven_distances")
    Call<List<DrivenDistanceModel>> loadDrivenDistances(@Field("email") String email, @Field("carid") String carid);


    //privacyPolicyAccepted
    @FormUrlEncoded
    @POST("/api/mobile/driver/privacy-policy-accepted")
    Call<ResponseBody> privacyPolicyAccepted(@Field("email") String email);

    //loadDocument
    @FormUrlEncoded
    @POST("/api/mobile/driver/document")
    Call<DocumentModel> loadDocument(@Field("email") String email, @Field("type") String type, @Field("docId") String docId);

    //saveProfilePhoto
    @FormUrlEncoded
    @POST("/api/mobile/driver/save-profile-photo")
    Call<DocumentModel> saveProfilePhoto(@Field("email") String email, @Field("file") String file);

    //removeProfilePhoto
    @FormUrlEncoded
    @POST("/api/mobile/driver/remove-profile-photo")
    Call<DocumentModel> removeProfilePhoto(@Field("email") String email);

// Retrofit: POST changepassword/id :
//eredmeny ChangePasswordModel obj
    @FormUrlEncoded
    @POST("/api/mobile/driver/changepw")
    Call<ChangePasswordModel> changePassword(@Field("email") String email, @Field("pw") String pw, @Field("newpw") String newpw);

    // Retrofit: POST get driver details
    @FormUrlEncoded
    @POST("/api/mobile/driver/user-data")
    Call<ResponseBody> loadDriver(@Field("email") String email, @Field("userid") String userid);

    // Retrofit: POST get car details
    @FormUrlEncoded
    @POST("/api/mobile/driver/car")
    Call<ResponseBody> loadCar(@Field("email") String email, @Field("carid") String carid);

    // Retrofit: POST get mobile-form with form type
    @FormUrlEncoded
    @POST("/api/mobile/driver/load-mobile-form")
    Call<ResponseBody> loadMobileForm(@Field("email") String email, @Field("form") String form);

    // Retrofit: POST to save the mobile form of a car
    @FormUrlEncoded
    @POST("/api/mobile/driver/save-mobile-form")
    Call<ResponseBody> submitMobileForm(@Field("email") String email, @Field("form") String form, @Field("content") String content);

    // Retrofit: POST to finish the mobile form of a car
    @FormUrlEncoded
    @POST("/api/mobile/driver/finish-mobile-form")
    Call<ResponseBody> finishMobileForm(@Field("email") String email, @Field("id") String formId);


    // Retrofit: POST get all forms
    @FormUrlEncoded
    @POST("/api/mobile/driver/completed-mobile-forms")
    Call<ResponseBody> loadAllMobileForms(@Field("email") String email, @Field("type") String type);

    // Retrofit: POST get all forms count
    @FormUrlEncoded
    @POST("/api/mobile/driver/completed-mobile-forms-count")
    Call<ResponseBody> loadAllMobileFormsCount(@Field("email") String email);

    // Retrofit: POST to save the mileage of a car
    @FormUrlEncoded
    @POST("/api/mobile/driver/add_mileage")
    Call<ResponseBody> saveMileage(@Field("email") String email, @Field("carid") String carid, @Field("mileage") String mileage);

    // Retrofit: POST get all drivers
    @FormUrlEncoded
    @POST("/api/mobile/driver/all-drivers")
    Call<ResponseBody> loadAllDrivers(@Field("email") String email, @Field("condition") String condition);

    /**
     * Returns the driver's license upload entries as a list of DriverLicenseModel and sends no
     * field besides the email.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/driver-licenses ")
    Call<List<DriverLicenseModel>> recentlyScannedDriverLicense (@Field("email") String email );

    /**
     * Raw reply with the average driven distance for one car id; the caller parses the body
     * itself.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/driven_distances_avg")
    Call<ResponseBody> loadDrivenDistancesAverage(@Field("email") String email, @Field("carid") String carid);

    /**
     * Same kind of average as the per-car call, but keyed by a country value instead of a car id.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/driven_distances_country_avg")
    Call<ResponseBody> loadDrivenDistancesAverageCountry(@Field("email") String email, @Field("country") String country);

    /**
     * Raw reply with the average fuel consumption for one car id.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/fuel_consumption_avg")
    Call<ResponseBody> loadFuelConsumptionAverage(@Field("email") String email, @Field("carid") String carid);

    /**
     * Country-level counterpart of the fuel consumption average, sent with a country field.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/fuel_consumption_country_avg")
    Call<ResponseBody> loadFuelConsumptionAverageCountry(@Field("email") String email, @Field("country") String country);

    /**
     * This email-only overload posts to load-handover-form, while the two-argument overload of the
     * same name posts to completed-handover-forms, so the argument count picks the endpoint.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/load-handover-form")
    Call<ResponseBody> loadAllHandoverForms(@Field("email") String email);

    /**
     * Overload with a condition field that lists completed handover forms; the caller's argument
     * count selects it over the email-only version.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/completed-handover-forms")
    Call<ResponseBody> loadAllHandoverForms(@Field("email") String email, @Field("condition") String condition);

    /**
     * Counts completed handover forms, taking the same condition value that the listing call
     * sends.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/completed-handover-forms-count")
    Call<ResponseBody> loadAllHandoverFormsCount(@Field("email") String email, @Field("condition") String condition);

    /**
     * Marks the handover form with the given id as finished, mirroring finishMobileForm for mobile
     * forms.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/finish-handover-form")
    Call<ResponseBody> finishHandoverForm(@Field("email") String email, @Field("id") String formId);

    /**
     * Saves handover form content under a form name, in parallel with submitMobileForm for mobile
     * forms.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/save-handover-form")
    Call<ResponseBody> submitHandoverForm(@Field("email") String email, @Field("form") String form, @Field("content") String content);

    /**
     * Lists cars filtered by a condition string and returns the reply raw, like loadAllDrivers.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/all-cars")
    Call<ResponseBody> loadAllCars(@Field("email") String email, @Field("condition") String condition);

    /**
     * Returns the image URL for a car; the field here is named carId, while the other car calls
     * send carid, so keep the exact spelling.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/car-img")
    Call<CarImageModel> loadCarImageUrl(@Field("email") String email, @Field("carId") String carId);

    /**
     * Decodes the driver's app profile with its name/value settings, which start as an empty list
     * if the key is absent.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/app-profile")
    Call<AppProfileModel> loadAppProfile(@Field("email") String email);

    /**
     * Raw drive-to-work list, with a language field sent alongside the email.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/drive-2-work-list")
    Call<ResponseBody> loadDriveToWorkList(@Field("email") String email, @Field("language") String language);


    /**
     * Attaches content to the mobile form identified by id, with both values sent as strings.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/save-att-mobile-form")
    Call<ResponseBody> saveMobileFormAttachment(@Field("email") String email, @Field("id") String id, @Field("content") String content);

    /**
     * Handover counterpart of the mobile form attachment upload, using the same id and content
     * fields.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/save-att-handover-form")
    Call<ResponseBody> saveHandoverFormAttachment(@Field("email") String email, @Field("id") String id, @Field("content") String content);

    /**
     * Uploads a driver license file, passed as text in the fileBase64 field.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/upload-driver-license")
    Call<ResponseBody> uploadDriverLicense(@Field("email") String email, @Field("fileBase64") String fileBase64);

    /**
     * Upload variant that sends a hash field together with the file text.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/upload-driver-license-check-with-hash")
    Call<ResponseBody> uploadDriverLicenseWithHash(@Field("email") String email, @Field("hash") String hash, @Field("fileBase64") String fileBase64);

    /**
     * Posts only the email and a hash, with no file attached.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/check-driver-license-hash")
    Call<ResponseBody> checkDriverLicenseWithHash(@Field("email") String email, @Field("hash") String hash);

    /**
     * Saves drive-to-work days for a month and year; all three are sent as strings, so the caller
     * must format them.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/drive-2-work-save")
    Call<ResponseBody> saveDriveToWork(@Field("email") String email, @Field("month") String month, @Field("year") String year, @Field("days") String days);

    /**
     * Saves a single drive-to-work distance value, sent as text.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/drive-2-work-distance-save")
    Call<ResponseBody> saveDriveToWorkDistance(@Field("email") String email, @Field("distance") String distance);

    /**
     * Closes drive-to-work for a month and year, using the same month and year fields as the save
     * call.
     */
    @FormUrlEncoded
    @POST("/api/mobile/driver/drive-2-work-close")
    Call<ResponseBody> closeDriveToWork(@Field("email") String email, @Field("month") String month, @Field("year") String year );

}
