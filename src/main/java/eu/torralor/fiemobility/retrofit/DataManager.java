/*
 * Wraps the server's HTTP API in one shared object whose methods each send one asynchronous
 * request and report back through a GenericCallback. Most public methods build a fresh Retrofit
 * client against the static server address, read the signed-in email from default shared
 * preferences under "email", and enqueue a single request. whois must succeed first, because it
 * resolves the login server from a separate lookup host and writes it into server and into
 * preferences, and every later call uses that address. Replies are turned into domain objects by
 * the static read helpers, from Gson-mapped models or from raw JSON text parsed with org.json. The
 * results are either passed to the callback or stored on the AppData singleton. Car images are
 * fetched one car at a time by a self-calling chain that is driven by the static imageLoadCnt
 * counter.
 */
package eu.torralor.fiemobility.retrofit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import eu.torralor.fiemobility.AppData;
import eu.torralor.fiemobility.data.dao.AccidentManagementSetting;
import eu.torralor.fiemobility.data.dao.BusinessUnit;
import eu.torralor.fiemobility.data.dao.Car;
import eu.torralor.fiemobility.data.dao.Cost;
import eu.torralor.fiemobility.data.dao.Country;
import eu.torralor.fiemobility.data.dao.DrivenDistance;
import eu.torralor.fiemobility.data.dao.Form;
import eu.torralor.fiemobility.data.dao.FormCompletionAttachment;
import eu.torralor.fiemobility.data.dao.FormPage;
import eu.torralor.fiemobility.data.dao.FormPageItem;
import eu.torralor.fiemobility.data.dao.FormPageListValue;
import eu.torralor.fiemobility.data.dao.FuelConsumption;
import eu.torralor.fiemobility.data.dao.Garage;
import eu.torralor.fiemobility.data.dao.HandoverForm;
import eu.torralor.fiemobility.data.dao.Mileage;
import eu.torralor.fiemobility.data.dao.MobileAppSetting;
import eu.torralor.fiemobility.data.dao.MobileAppSettingsProfile;
import eu.torralor.fiemobility.data.dao.MobileFormCompletion;
import eu.torralor.fiemobility.data.dao.PortalContentItem;
import eu.torralor.fiemobility.data.dao.PortalContentItemAttachment;
import eu.torralor.fiemobility.data.dao.PrivacyPolicyDataItem;
import eu.torralor.fiemobility.data.dao.TempForm;
import eu.torralor.fiemobility.data.dao.User;
import eu.torralor.fiemobility.drivetowork.DriveToWorkData;
import eu.torralor.fiemobility.drivetowork.DriveToWorkDataItem;
import eu.torralor.fiemobility.ui.util.ImageLoader;
import eu.torralor.fiemobility.util.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

// CHECKSTYLE:OFF
public class DataManager {
	
	/**
	 * Eagerly created shared instance returned by getInstance. The class has no instance fields,
	 * so the instance only serves as the call target, and the state that matters (server,
	 * imageLoadCnt) is static.
	 */
	private static final DataManager holder = new DataManager();
	public static DataManager getInstance() {return holder;}
	
	/**
	 * Base URL used only by whois. The JVM system property fiemobility.whois replaces the built-in
	 * default when it is set.
	 */
	public static final String whoIsServer = System.getProperty("fiemobility.whois", "https://demo.portal.example");
	public static String server = "https://demo.portal.example";
	/**
	 * Index of the next car in AppData.cars whose image loadAllCarImageUrls fetches. This class
	 * only increments it and never sets it back to 0, so a second pass over the car list starts
	 * wherever the previous pass stopped unless someone resets it.
	 */
	public static int imageLoadCnt = 0;

	/**
	 * Asks the lookup host which login server handles the given email and points all later calls
	 * at that server. The caller must wait for onSuccess before calling doLogin, because server
	 * changes only inside the response handler.
	 */
	public void whois(String email, final Context context, final GenericCallback callback) {
		
		// Built against whoIsServer rather than server, because the target server is not known
		// until this reply arrives.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(whoIsServer)
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		
		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);
		
		final Call<WhoisModel> call = service.getWhoisServer(email);
		
		// enqueue returns at once and the reply comes later on Retrofit's callback executor, which
		// is the main thread on Android. Code placed right after the whois call therefore still
		// sees the old server value.
		call.enqueue(new Callback<WhoisModel>() {
			@Override public void onResponse(Call<WhoisModel> call, Response<WhoisModel> response) {
				// An error status carries no body and ends like a failed call.
				if (response.body() == null) {
					callback.onError(call);
					return;
				}
				DataManager.server = "https://"+response.body().getLoginServer();
				// The resolved address is stored under "server" so that it outlives this process.
				// apply writes asynchronously, so the in-memory field is what the immediate
				// callback relies on.
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				final SharedPreferences.Editor e = prefs.edit();
				e.putString("server", DataManager.server);
				e.apply();
				
				
				// Success receives the whole Response, not the parsed WhoisModel.
				callback.onSuccess(response);
			}
			@Override public void onFailure(Call<WhoisModel> call, Throwable t) {
				// On failure the Call, not the Throwable, is passed as the error object, as in
				// most methods below.
				callback.onError(call);
			}
		});
		
	}
	
	/**
	 * Sends the username and password with the device id and OS version to the current server.
	 * Both outcomes are passed through unchanged, so the caller has to check the Response status
	 * and body itself.
	 */
	public void doLogin(String username, String password, String deviceId, String osVersion, final GenericCallback callback) {
		
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		
		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);
		
		final Call<LoginModel> call = service.doLogin(username, password, deviceId, osVersion);
		
		call.enqueue(new Callback<LoginModel>() {
			@Override public void onResponse(Call<LoginModel> call, Response<LoginModel> response) {
				// Every HTTP reply reaches onSuccess here, including 4xx and 5xx statuses, whose
				// body is null in Retrofit.
				callback.onSuccess(response);
			}
			@Override public void onFailure(Call<LoginModel> call, Throwable t) {
				// Unlike most methods here, the error object is the Throwable, so the caller can
				// read the transport error.
				callback.onError(t);
			}
		});
	}
	
	/**
	 * Login variant that sends the email with the device details but no password. The reply is
	 * forwarded unchanged, like in doLogin, but a transport failure reports the Call rather than
	 * the Throwable.
	 */
	public void doAutoLogin(String email, String deviceId, String osVersion, final GenericCallback callback) {
		
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		
		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);
		
		final Call<LoginModel> call = service.doAutoLogin(email, deviceId, osVersion);
		
		call.enqueue(new Callback<LoginModel>() {
			@Override public void onResponse(Call<LoginModel> call, Response<LoginModel> response) {
				callback.onSuccess(response);
			}
			@Override public void onFailure(Call<LoginModel> call, Throwable t) {
				callback.onError(call);
			}
		});
	}
	
	/**
	 * Fetches the user record for the given email and stores it as AppData's current user before
	 * notifying the caller, so code in onSuccess can already read it.
	 */
	public void refreshUser(String email, final GenericCallback callback) {
		
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		
		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);
		
		final Call<UserModel> call = service.refreshUser(email);
		
		call.enqueue(new Callback<UserModel>() {
			@Override public void onResponse(Call<UserModel> call, Response<UserModel> response) {
				// readUser also clears and refills the privacy-policy fields on AppData, so this
				// assignment updates the user and the policy state together.
				AppData.getInstance().currentUser = readUser(response.body());
				callback.onSuccess(response);
			}
			@Override public void onFailure(Call<UserModel> call, Throwable t) {
				callback.onError(call);
			}
		});
		
	}

	/**
	 * Loads the app settings profile for the stored email into AppData.appProfile. readAppProfile
	 * falls back to the default profile when the reply carries no usable id.
	 */
	public void loadAppProfile(final Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// The signed-in email stored under "email"; it is null when nothing was stored and is sent
		// as it is. Almost every method below reads the same key in the same way.
		final String username = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<AppProfileModel> call = service.loadAppProfile(username);

		call.enqueue(new Callback<AppProfileModel>() {
			@Override public void onResponse(Call<AppProfileModel> call, Response<AppProfileModel> response) {
				AppData.getInstance().appProfile = readAppProfile(response.body());
				callback.onSuccess(response);
			}
			@Override public void onFailure(Call<AppProfileModel> call, Throwable t) {
				callback.onError(call);
			}
		});

	}

	/**
	 * Loads the driver licences recently scanned for the stored email into AppData.driverlicense.
	 */
	public void recentlyScannedDriverLicense(final Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<List<DriverLicenseModel>> call = service.recentlyScannedDriverLicense(email);

		call.enqueue(new Callback<List<DriverLicenseModel>>() {
			@Override public void onResponse(Call<List<DriverLicenseModel>> call, Response<List<DriverLicenseModel>> response) {
				// Gson fills List bodies with an ArrayList, which is why the downcast holds. A
				// body-less reply stores null.
				AppData.getInstance().driverlicense = (ArrayList<DriverLicenseModel>) response.body();
				callback.onSuccess(response);
			}
			@Override public void onFailure(Call<List<DriverLicenseModel>> call, Throwable t) {
				callback.onError(call);
			}
		});

	}

	/**
	 * Loads the user's country settings (distance unit, VAT, currency symbol) into AppData.country
	 * through readCountry, which reads the model directly.
	 */
	public void refreshCountry(final Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<CountryModel> call = service.refreshCountry(email);

		call.enqueue(new Callback<CountryModel>() {
			@Override public void onResponse(Call<CountryModel> call, Response<CountryModel> response) {
				AppData.getInstance().country = readCountry(response.body());
				callback.onSuccess(response);
			}
			@Override public void onFailure(Call<CountryModel> call, Throwable t) {
				callback.onError(call);
			}
		});

	}

	/**
	 * Loads the user's business unit id and name into AppData.businessUnit.
	 */
	public void refreshBusinessUnit(final Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<BusinessUnitModel> call = service.refreshBusinessUnit(email);

		call.enqueue(new Callback<BusinessUnitModel>() {
			@Override public void onResponse(Call<BusinessUnitModel> call, Response<BusinessUnitModel> response) {
				AppData.getInstance().businessUnit = readBusinessUnit(response.body());
				callback.onSuccess(response);
			}
			@Override public void onFailure(Call<BusinessUnitModel> call, Throwable t) {
				callback.onError(call);
			}
		});

	}

	/**
	 * Loads the accident management contact data (name, phone, list of emails) into
	 * AppData.accidentManagementSetting.
	 */
	public void refreshAccidentManagementSettings(final Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<AccidentManagementSettingModel> call = service.refreshAccidentManagementSettings(email);

		call.enqueue(new Callback<AccidentManagementSettingModel>() {
			@Override public void onResponse(Call<AccidentManagementSettingModel> call, Response<AccidentManagementSettingModel> response) {
				AppData.getInstance().accidentManagementSetting = readAccidentManagementSetting(response.body());
				callback.onSuccess(response);
			}
			@Override public void onFailure(Call<AccidentManagementSettingModel> call, Throwable t) {
				callback.onError(call);
			}
		});

	}

	/**
	 * Loads NEWS portal content, stores it on AppData and sorts it newest first before the caller
	 * is told.
	 */
	public void refreshNews(final Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		// The second argument picks the content category. The same endpoint serves CONTACT, FAQ,
		// DOCUMENT and GARAGES in the methods below.
		final Call<List<PortalContentModel>> call = service.refreshPortalContent(email, "NEWS");

		call.enqueue(new Callback<List<PortalContentModel>>() {
			@Override public void onResponse(Call<List<PortalContentModel>> call, Response<List<PortalContentModel>> response) {
				AppData.getInstance().news = readPortalContentItems(response.body());
				// Sorts the list held by AppData in place, so any reader of AppData.news sees the
				// ordered list by the time onSuccess runs.
				Collections.sort(AppData.getInstance().news, new Comparator<PortalContentItem>() {
					// Orders items by their "date" param, newest first: the later of two dates
					// returns -1 and comes first. Items with a date come before items without one.
					// Two undated items, equal times, or a date that converts to null all compare
					// as 0, and Collections.sort is stable, so these keep their server order.
					public int compare(PortalContentItem item1, PortalContentItem item2)
					{
						String itemDate1 = item1.getParamByName("date");
						String itemDate2 = item2.getParamByName("date");
						if (itemDate1 != null && itemDate2 != null) {
							Date date1 = AppUtil.mysqlDateStringToDate(itemDate1);
							Date date2 = AppUtil.mysqlDateStringToDate(itemDate2);
							if (date1 != null && date2 != null) {
								if (date1.getTime() > date2.getTime()) return -1;
								if (date1.getTime() < date2.getTime()) return  1;
							}
						} else if (itemDate1 != null && itemDate2 == null){
							// A dated item sorts ahead of an undated one; the next branch is the
							// mirror case.
							return -1;
						} else if (itemDate1 == null && itemDate2 != null) {
							return 1;
						}
						return 0;
					}
				});
				callback.onSuccess(response);
			}
			@Override public void onFailure(Call<List<PortalContentModel>> call, Throwable t) {
				callback.onError(call);
			}
		});

	}

	/**
	 * Loads CONTACT portal content into AppData.contacts in the order the server sends it, with no
	 * sorting.
	 */
	public void refreshContacts(final Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<List<PortalContentModel>> call = service.refreshPortalContent(email, "CONTACT");

		call.enqueue(new Callback<List<PortalContentModel>>() {
			@Override public void onResponse(Call<List<PortalContentModel>> call, Response<List<PortalContentModel>> response) {
				AppData.getInstance().contacts = readPortalContentItems(response.body());
				callback.onSuccess(response);
			}
			@Override public void onFailure(Call<List<PortalContentModel>> call, Throwable t) {
				callback.onError(call);
			}
		});

	}

	/**
	 * Loads FAQ portal content into AppData.faq in server order.
	 */
	public void refreshFAQ(final Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<List<PortalContentModel>> call = service.refreshPortalContent(email, "FAQ");

		call.enqueue(new Callback<List<PortalContentModel>>() {
			@Override public void onResponse(Call<List<PortalContentModel>> call, Response<List<PortalContentModel>> response) {
				AppData.getInstance().faq = readPortalContentItems(response.body());
				callback.onSuccess(response);
			}
			@Override public void onFailure(Call<List<PortalContentModel>> call, Throwable t) {
				callback.onError(call);
			}
		});

	}

	/**
	 * Loads the user's cars from the raw body, because each car is read as a free-form key/value
	 * map by readCars rather than mapped by Gson.
	 */
	public void refreshCars(final Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.refreshCars(email);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				// The body becomes text first. readCars catches its own parse errors and returns
				// the cars read up to the failure, so AppData.cars is replaced even when the text
				// is empty, missing or not an array.
				final String jsonString = AppUtil.responseToString(response);
				AppData.getInstance().cars = readCars(jsonString);
				callback.onSuccess(response);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(call);
			}
		});

	}

	/**
	 * Loads DOCUMENT portal content into AppData.documents in server order.
	 */
	public void refreshDocuments(final Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<List<PortalContentModel>> call = service.refreshPortalContent(email, "DOCUMENT");

		call.enqueue(new Callback<List<PortalContentModel>>() {
			@Override public void onResponse(Call<List<PortalContentModel>> call, Response<List<PortalContentModel>> response) {
				AppData.getInstance().documents = readPortalContentItems(response.body());
				callback.onSuccess(response);
			}
			@Override public void onFailure(Call<List<PortalContentModel>> call, Throwable t) {
				callback.onError(call);
			}
		});

	}

	/**
	 * Loads GARAGES portal content. Each item's text holds a JSON array of rows, and every row
	 * with usable coordinates becomes a Garage that is added to AppData.autoshopsearch. That list
	 * is then passed to the callback.
	 */
	public void refreshAutoshop(final Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<List<PortalContentModel>> call = service.refreshPortalContent(email, "GARAGES");

		call.enqueue(new Callback<List<PortalContentModel>>() {
			@Override public void onResponse(Call<List<PortalContentModel>> call, Response<List<PortalContentModel>> response) {
				ArrayList<PortalContentItem> list = readPortalContentItems(response.body());
				// New garages are appended to whatever autoshopsearch already holds; this method
				// does not clear it first.
				if (list != null && !list.isEmpty()) {
					for (PortalContentItem item : list) {
						try {
							// item.text must be an array of arrays. Text that does not parse skips
							// the whole item and logs the error, and the next item is still
							// processed.
							final JSONArray arrArr = new JSONArray(item.text);
							for (int i = 0; i < arrArr.length(); i++){
								// Each row is positional: 0 name, 1 street, 2 zip, 3 city, 4
								// state, 5 phone, 6 fax, 7 email, 8 latitude, 9 longitude, 10
								// link. A row with fewer than 11 entries throws in getString, and
								// the inner catch drops only that row.
								final JSONArray arr = arrArr.getJSONArray(i);
								try {
									final Garage garage = new Garage();
									garage.name = arr.getString(0);
									garage.street = arr.getString(1);
									garage.zip = arr.getString(2);
									garage.city = arr.getString(3);
									garage.state = arr.getString(4);
									garage.phone = arr.getString(5);
									garage.fax = arr.getString(6);
									garage.email = arr.getString(7);
									// optDouble gives NaN when the entry is missing or cannot be
									// read as a number. Only then is the string form checked with
									// AppUtil.isDouble and parsed, so coordinates arrive either as
									// JSON numbers or as numeric text.
									final Double latitude = arr.optDouble(8);
									if (!latitude.isNaN()) {
										garage.latitude = latitude;
									} else {
										final String latitudeString = arr.optString(8);
										if (latitudeString != null && AppUtil.isDouble(latitudeString)) {
											garage.latitude = Double.parseDouble(latitudeString);
										}
									}
									final Double longitude = arr.optDouble(9);
									if (!longitude.isNaN()) {
										garage.longitude = longitude;
									} else {
										final String longitudeString = arr.optString(9);
										if (longitudeString != null && AppUtil.isDouble(longitudeString)) {
											garage.longitude = Double.parseDouble(longitudeString);
										}
									}
									garage.link = arr.getString(10);
									// The item's "color" param with a leading "#", so a param of
									// ff0000 becomes #ff0000. All rows of one item share that
									// color.
									garage.color = "#"+item.params.get("color");
									// A row is added only if both coordinates were read and
									// neither is exactly 0.0. For example, latitude 48.2 with
									// longitude 0.0 is left out.
									if (garage.latitude != null 
										&& garage.longitude != null
										&& !garage.latitude.equals(0.0)
										&& !garage.longitude.equals(0.0)) {
										
										AppData.getInstance().autoshopsearch.add(garage);
										
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
				// Passes the shared AppData list itself, with all garages gathered so far, rather
				// than the Response.
				callback.onSuccess(AppData.getInstance().autoshopsearch);
			}
			@Override public void onFailure(Call<List<PortalContentModel>> call, Throwable t) {
				callback.onError(call);
			}
		});

	}

	/**
	 * Requests one document by type and file id. onSuccess gets the parsed DocumentModel, which is
	 * null when the reply has an error status.
	 */
	public void loadDocument(String documentType, String fileId, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<DocumentModel> call = service.loadDocument(email, documentType, fileId);

		call.enqueue(new Callback<DocumentModel>() {
			@Override public void onResponse(Call<DocumentModel> call, Response<DocumentModel> response) {
				final DocumentModel document = response.body();
				callback.onSuccess(document);
			}
			@Override public void onFailure(Call<DocumentModel> call, Throwable t) {
				callback.onError(call);
			}
		});

	}

	/**
	 * Loads one car as raw JSON and parses it with readCar. A non-JSON body or a transport failure
	 * both end in onError(null).
	 */
	public void loadCar(String carID, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.loadCar(email, carID);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				final String jsonString = AppUtil.responseToString(response);
				// Stays null if the text does not parse as a JSON object, which leads to onError
				// below.
				Car car = null;
				try {
					final JSONObject obj = new JSONObject(jsonString);
					car = readCar(obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (car != null) {
					callback.onSuccess(car);
				} else {
					callback.onError(null);
				}
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(null);
			}
		});

	}

	/**
	 * Loads one driver as raw JSON. A body that is not a JSON object, or one without User_ID (for
	 * which readUserPlain returns null), ends in onError(null).
	 */
	public void loadDriver(String driverID, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.loadDriver(email, driverID);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				final String jsonString = AppUtil.responseToString(response);
				User user = null;
				try {
					JSONObject obj = new JSONObject(jsonString);
					user = readUserPlain(obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (user != null) {
					callback.onSuccess(user);
				} else {
					callback.onError(null);
				}
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(null);
			}
		});

	}

	/**
	 * Builds a User from a flat driver JSON object. User_ID is required, email and names are
	 * copied only when their keys exist, and without User_ID the result is null.
	 */
	private User readUserPlain(JSONObject obj) {

		User user = null;
		if (obj != null) {
			try {
				if (obj.has("User_ID")) {
					// only handed out once fully read, a parse error yields null
					final User newUser = new User();
					// getLong also accepts numeric text such as "42". A non-numeric id throws, and
					// the catch below leaves the result null.
					newUser.id = obj.getLong("User_ID");
					if (obj.has("Driver_Email")) newUser.email = obj.getString("Driver_Email");
					if (obj.has("Employee_First_Name")) newUser.firstName = obj.getString("Employee_First_Name");
					if (obj.has("Employee_Last_Name")) newUser.lastName = obj.getString("Employee_Last_Name");
					// Copies every key into driverData, including those already mapped above, so
					// driverData mirrors the whole object. optString turns numbers into text, so 7
					// is stored as "7".
					final Iterator<String> keys = obj.keys();
					while (keys.hasNext()) {
						final String key = keys.next();
						final String value = obj.optString(key);
						newUser.driverData.put(key, value);
					}
					user = newUser;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return user;

	}

	/**
	 * Asks the server whether a licence matching the hash exists. onSuccess(true) happens only for
	 * a JSON reply whose status is "1"; any other reply, parse error or failure calls
	 * onError(null).
	 */
	public void checkDriverLicenseWithHash(String hash, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.checkDriverLicenseWithHash(email, hash);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				final String jsonString = AppUtil.responseToString(response);
				try {
					final JSONObject obj = new JSONObject(jsonString);
					// getString turns a numeric status of 1 into "1", so both the number and the
					// text count as success. A status of 0 or "0" goes to onError.
					if (obj.has("status") && "1".equals(obj.getString("status"))) {
						callback.onSuccess(true);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				callback.onError(null);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(null);
			}
		});

	}

	/**
	 * Uploads the base64 image together with the hash. The reply is judged like in
	 * checkDriverLicenseWithHash: status "1" gives onSuccess(true), and anything else gives
	 * onError(null).
	 */
	public void uploadDriverLicenseWithHash(String hash, String b64, Context context, final GenericCallback callback) {

		// A dedicated OkHttp client gives the connect, read and write phases up to 120 seconds
		// each. The other methods use Retrofit's default client with OkHttp's 10-second defaults.
		final OkHttpClient.Builder b = new OkHttpClient().newBuilder()
			.readTimeout(120, TimeUnit.SECONDS)
			.writeTimeout(120, TimeUnit.SECONDS)
			.connectTimeout(120, TimeUnit.SECONDS);
		
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.client(b.build())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.uploadDriverLicenseWithHash(email, hash, b64);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				final String jsonString = AppUtil.responseToString(response);
				try {
					final JSONObject obj = new JSONObject(jsonString);
					if (obj.has("status") && "1".equals(obj.getString("status"))) {
						callback.onSuccess(true);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				callback.onError(null);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(null);
			}
		});

	}

	/**
	 * Uploads the base64 licence image without a hash. It uses the default client timeouts, so a
	 * slow upload can fail sooner than with uploadDriverLicenseWithHash. The reply is judged by
	 * status "1" in the same way.
	 */
	public void uploadDriverLicense(String b64, Context context, final GenericCallback callback) {
		
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.uploadDriverLicense(email, b64);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				final String jsonString = AppUtil.responseToString(response);
				try {
					final JSONObject obj = new JSONObject(jsonString);
					if (obj.has("status") && "1".equals(obj.getString("status"))) {
						callback.onSuccess(true);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				callback.onError(null);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(null);
			}
		});
		
	}

	/**
	 * Fetches a car's mileage history and passes the converted list straight to the callback
	 * without storing it on AppData.
	 */
	public void loadMileages(String carID, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<List<MileageModel>> call = service.loadMileages(email, carID);

		call.enqueue(new Callback<List<MileageModel>>() {
			@Override public void onResponse(Call<List<MileageModel>> call, Response<List<MileageModel>> response) {
				// readMileages loops over the body directly, so this relies on a non-null list,
				// which Retrofit gives only for a 2xx reply.
				callback.onSuccess(readMileages(response.body()));
			}
			@Override public void onFailure(Call<List<MileageModel>> call, Throwable t) {
				callback.onError(null);
			}
		});

	}

	/**
	 * Fetches driven distances per period for a car and passes the converted list to the callback.
	 */
	public void loadDrivenDistances(String carID, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<List<DrivenDistanceModel>> call = service.loadDrivenDistances(email, carID);

		call.enqueue(new Callback<List<DrivenDistanceModel>>() {
			@Override public void onResponse(Call<List<DrivenDistanceModel>> call, Response<List<DrivenDistanceModel>> response) {
				callback.onSuccess(readDrivenDistances(response.body()));
			}
			@Override public void onFailure(Call<List<DrivenDistanceModel>> call, Throwable t) {
				callback.onError(null);
			}
		});

	}

	/**
	 * Fetches fuel consumption per period for a car and passes the converted list to the callback.
	 */
	public void loadFuelConsumptions(String carID, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<List<FuelConsumptionModel>> call = service.loadFuelConsumptions(email, carID);

		call.enqueue(new Callback<List<FuelConsumptionModel>>() {
			@Override public void onResponse(Call<List<FuelConsumptionModel>> call, Response<List<FuelConsumptionModel>> response) {
				callback.onSuccess(readFuelConsumptions(response.body()));
			}
			@Override public void onFailure(Call<List<FuelConsumptionModel>> call, Throwable t) {
				callback.onError(null);
			}
		});

	}

	/**
	 * Fetches a car's cost records and passes the converted list to the callback.
	 */
	public void loadCosts(String carID, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<List<CostModel>> call = service.loadCosts(email, carID);

		call.enqueue(new Callback<List<CostModel>>() {
			@Override public void onResponse(Call<List<CostModel>> call, Response<List<CostModel>> response) {
				callback.onSuccess(readCosts(response.body()));
			}
			@Override public void onFailure(Call<List<CostModel>> call, Throwable t) {
				callback.onError(null);
			}
		});

	}

	/**
	 * Uploads a base64 profile photo for the stored email. The Response is forwarded unchanged, so
	 * the caller checks its status.
	 */
	public void saveProfilePhoto(String b64, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<DocumentModel> call = service.saveProfilePhoto(email, b64);

		call.enqueue(new Callback<DocumentModel>() {
			@Override public void onResponse(Call<DocumentModel> call, Response<DocumentModel> response) {
				callback.onSuccess(response);
			}
			@Override public void onFailure(Call<DocumentModel> call, Throwable t) {
				callback.onError(call);
			}
		});

	}

	/**
	 * Reads one "avg" value from the reply for a car. The callback gets 0.0 when the key is
	 * missing, the body is not JSON or the value does not parse, so such cases look like a real
	 * zero average.
	 */
	public void loadDrivenDistancesAverage(String carID, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.loadDrivenDistancesAverage(email, carID);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				final String jsonString = AppUtil.responseToString(response);
				Double avg = 0.0d;
				try {
					final JSONObject obj = new JSONObject(jsonString);
					if (obj.has("avg")) {
						// Going through toString accepts both numbers and numeric text: 1234.5 and
						// "1234.5" both give 1234.5.
						avg = Double.parseDouble(obj.get("avg").toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onSuccess(avg);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(call);
			}
		});

	}

	/**
	 * Country-wide counterpart of loadDrivenDistancesAverage, keyed by country id, with the same
	 * 0.0 fallback and the same parsing of "avg".
	 */
	public void loadDrivenDistancesCountryAverage(String countryID, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.loadDrivenDistancesAverageCountry(email, countryID);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				final String jsonString = AppUtil.responseToString(response);
				Double avg = 0.0d;
				try {
					final JSONObject obj = new JSONObject(jsonString);
					if (obj.has("avg")) {
						avg = Double.parseDouble(obj.get("avg").toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onSuccess(avg);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(call);
			}
		});

	}

	/**
	 * Average fuel consumption for one car. It reads "avg" the same way and falls back to 0.0.
	 */
	public void loadFuelConsumptionAverage(String carID, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.loadFuelConsumptionAverage(email, carID);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				final String jsonString = AppUtil.responseToString(response);
				Double avg = 0.0d;
				try {
					final JSONObject obj = new JSONObject(jsonString);
					if (obj.has("avg")) {
						avg = Double.parseDouble(obj.get("avg").toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onSuccess(avg);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(call);
			}
		});

	}

	/**
	 * Country-wide average fuel consumption keyed by country id, with the same "avg" parsing and
	 * 0.0 fallback.
	 */
	public void loadFuelConsumptionCountryAverage(String countryID, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.loadFuelConsumptionAverageCountry(email, countryID);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				final String jsonString = AppUtil.responseToString(response);
				Double avg = 0.0d;
				try {
					final JSONObject obj = new JSONObject(jsonString);
					if (obj.has("avg")) {
						avg = Double.parseDouble(obj.get("avg").toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onSuccess(avg);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(call);
			}
		});

	}

	/**
	 * Hands the URL and callback to an ImageLoader and starts it with execute(). Neither Retrofit
	 * nor the stored email is involved.
	 */
	public void loadImageFromURL(String imageURL, GenericCallback callback) {
		ImageLoader imageLoader = new ImageLoader(imageURL, callback);
		imageLoader.execute();
	}

	/**
	 * Asks the server to delete the stored user's profile photo. There is no callback parameter,
	 * so the caller learns nothing about the outcome.
	 */
	public void removeProfilePhoto(Context context) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<DocumentModel> call = service.removeProfilePhoto(email);

		call.enqueue(new Callback<DocumentModel>() {
			@Override public void onResponse(Call<DocumentModel> call, Response<DocumentModel> response) {
			}
			@Override public void onFailure(Call<DocumentModel> call, Throwable t) {
			}
		});

	}

	/**
	 * Sends the old and new password for the stored email. onSuccess gets the parsed
	 * ChangePasswordModel, which is null for an error status, and a transport failure passes the
	 * Throwable.
	 */
	public void changePassword(String oldPassword, String newPassword, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ChangePasswordModel> call = service.changePassword(email, oldPassword, newPassword);

		call.enqueue(new Callback<ChangePasswordModel>() {
			@Override public void onResponse(Call<ChangePasswordModel> call, Response<ChangePasswordModel> response) {
				callback.onSuccess(response.body());
			}
			@Override public void onFailure(Call<ChangePasswordModel> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Looks up the image path of one car. onSuccess gets the model's url field, which
	 * loadAllCarImageUrls appends to server to form the download address.
	 */
	public void loadCarImageUrl(String carId, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<CarImageModel> call = service.loadCarImageUrl(email, carId);

		call.enqueue(new Callback<CarImageModel>() {
			@Override public void onResponse(Call<CarImageModel> call, Response<CarImageModel> response) {
				if (response != null) {
					CarImageModel carImageModel = response.body();
					if (carImageModel != null) {
						callback.onSuccess(carImageModel.url);
					} else {
						// A reply without a body, as with an error status, is reported as
						// onError(null).
						callback.onError(null);
					}
				}
			}
			@Override public void onFailure(Call<CarImageModel> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Fetches images for AppData.cars one at a time. Each round looks up the path for
	 * cars[imageLoadCnt], downloads the image, marks the car, increments the counter and calls
	 * this method again, and once the counter reaches the car count it reports onSuccess(null).
	 * With 3 cars and the counter at 0, rounds run for indices 0, 1 and 2, and the fourth call
	 * ends the chain.
	 */
	public void loadAllCarImageUrls(final Context context, final GenericCallback callback) {
		// index of the car handled by this round
		final int idx = imageLoadCnt;
		// The chain ends when the index reaches the list size. A failed round still advances the
		// counter, so one car that fails does not hold up the rest.
		if (AppData.getInstance().cars.size() > idx) {
			loadCarImageUrl(AppData.getInstance().cars.get(idx).id.toString(), context, new GenericCallback() {
				@Override
				public void onSuccess(Object object) {
					String url = (String) object;
					// The returned path is appended to server as it stands. whois sets server
					// without a trailing slash, so the path needs its own leading slash to form a
					// valid URL.
					String fullUrl = DataManager.server + url;
					DataManager.getInstance().loadImageFromURL(fullUrl, new GenericCallback() {
						@Override
						public void onSuccess(Object object) {
							// A result that is not a Bitmap leaves image and imageLoaded as they
							// were, but the chain still moves on to the next car.
							if (object != null && object instanceof Bitmap) {
								Bitmap image = (Bitmap) object;
								AppData.getInstance().cars.get(idx).image = image;
								AppData.getInstance().cars.get(idx).imageLoaded = true;
							}
							// The counter only advances after this car's download has finished,
							// which keeps the rounds strictly one after another.
							imageLoadCnt++;
							loadAllCarImageUrls(context, callback);
						}
						@Override
						public void onError(Object errorMessage) {
							// A failed download marks the car as loaded with a null image, so its
							// imageLoaded flag still turns true.
							AppData.getInstance().cars.get(idx).image = null;
							AppData.getInstance().cars.get(idx).imageLoaded = true;
							imageLoadCnt++;
							loadAllCarImageUrls(context, callback);
						}
					});
				}
				@Override
				public void onError(Object errorMessage) {
					// A failed path lookup is treated like a failed download: no image, loaded
					// flag set, next car.
					AppData.getInstance().cars.get(idx).image = null;
					AppData.getInstance().cars.get(idx).imageLoaded = true;
					imageLoadCnt++;
					loadAllCarImageUrls(context, callback);
				}
			});
		} else {
			callback.onSuccess(null);
		}
	}

	/**
	 * Maps the Gson user model into a User. As a side effect it rebuilds AppData's privacy-policy
	 * state from driverData. The model must not be null.
	 */
	public static User readUser(UserModel object) {

		User user = new User();
		user.id = object.id;
		user.countryId = object.country;
		user.businessUnitId = object.businessUnit;
		user.gradeId = object.grade;
		user.firstName = object.firstName;
		user.lastName = object.lastName;
		user.email = object.email;
		user.active = object.isActive;
		user.language = object.language;
		user.driverData = object.driverData;
		// Has_Profile_Photo counts only when it is exactly the text "1". Any other value, a
		// missing key or a null driverData leaves it false.
		user.hasProfilePhoto = false;
		if (user.driverData != null
				&& user.driverData.containsKey("Has_Profile_Photo")
				&& user.driverData.get("Has_Profile_Photo") != null
				&& "1".equals(user.driverData.get("Has_Profile_Photo"))) {
			user.hasProfilePhoto = true;
		}

		// Cleared first so that no items from an earlier user remain. privacyPolicyRequired stays
		// false unless the field below is present and non-empty.
		AppData.getInstance().privacyPolicyItems.clear();
		AppData.getInstance().privacyPolicyRequired = false;
		if (user.driverData != null
				&& user.driverData.containsKey("Privacy_Policy_Required")
				&& user.driverData.get("Privacy_Policy_Required") != null
				&& !"".equals(user.driverData.get("Privacy_Policy_Required"))) {
			// Set before parsing, so a value that is not a valid JSON array still marks the policy
			// as required while leaving the item list empty or partly filled.
			AppData.getInstance().privacyPolicyRequired = true;
			try {
				// The field holds JSON array text whose objects have a type, a text and an
				// optional link. A missing type or text throws and stops parsing at that item.
				final JSONArray arr = new JSONArray(user.driverData.get("Privacy_Policy_Required"));
				for (int i = 0; i < arr.length(); i++) {
					final JSONObject obj = arr.getJSONObject(i);
					final PrivacyPolicyDataItem item = new PrivacyPolicyDataItem();
					item.type = obj.getString("type");
					item.text = obj.getString("text");
					item.link = null;
					// A missing link or a JSON null link stays null rather than becoming the text
					// "null".
					if (obj.has("link") && !obj.isNull("link")) {
						item.link = obj.getString("link");
					}
					AppData.getInstance().privacyPolicyItems.add(item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return user;

	}

	/**
	 * Copies id, name and each name/value setting from the model. A null model, a null id, or an
	 * id of 0 or less returns AppData.getDefaultAppProfile() instead.
	 */
	public static MobileAppSettingsProfile readAppProfile(AppProfileModel object) {

		MobileAppSettingsProfile profile = new MobileAppSettingsProfile();
		// For example, id 5 keeps the server profile, while id 0 or a body-less reply falls back
		// to the default profile.
		if (object != null && object.id != null && object.id.intValue() > 0) {
			profile.id = object.id;
			profile.name = object.name;
			if (object.settings != null && object.settings.size() > 0) {
				for (AppProfileSettingModel settingModel : object.settings) {
					MobileAppSetting setting = new MobileAppSetting();
					setting.name = settingModel.name;
					setting.value = settingModel.value;
					profile.settings.add(setting);
				}
			}
		} else {
			profile = AppData.getDefaultAppProfile();
		}

		return profile;

	}

	public static Country readCountry(CountryModel countryModel) {
		Country country = new Country();
		country.id = countryModel.id;
		// The model's name field is what fills isoCountryCode; the other fields copy over one to
		// one.
		country.isoCountryCode = countryModel.name;
		country.distanceUnit =  countryModel.distanceUnit;
		country.vat =  countryModel.vat;
		country.currencySymbol =  countryModel.currencySymbol;
		return country;
	}

	/**
	 * Copies id and name; the model must not be null.
	 */
	public static BusinessUnit readBusinessUnit(BusinessUnitModel businessUnitModel) {
		BusinessUnit businessUnit = new BusinessUnit();
		businessUnit.id = businessUnitModel.id;
		businessUnit.name = businessUnitModel.name;
		return  businessUnit;
	}

	public static AccidentManagementSetting readAccidentManagementSetting(AccidentManagementSettingModel accidentManagementSettingModel) {
		AccidentManagementSetting accidentManagementSetting = new AccidentManagementSetting();
		accidentManagementSetting.id = accidentManagementSettingModel.id;
		accidentManagementSetting.name = accidentManagementSettingModel.name;
		accidentManagementSetting.phone = accidentManagementSettingModel.phone;
		// The emails are copied one by one into the setting's own list. A null list adds nothing,
		// and emails stays as the AccidentManagementSetting constructor left it.
		if (accidentManagementSettingModel.email != null) {
			for (String emailItem : accidentManagementSettingModel.email) {
				accidentManagementSetting.emails.add(emailItem);
			}
		}
		return accidentManagementSetting;
	}

	/**
	 * Converts each Gson model in order. The input must not be null, and an empty list gives an
	 * empty result.
	 */
	public static ArrayList<PortalContentItem> readPortalContentItems(List<PortalContentModel> portalContentModels) {
		ArrayList<PortalContentItem> portalContentItems = new ArrayList<PortalContentItem>();
		for (PortalContentModel portalContentModel : portalContentModels) {
			portalContentItems.add(readPortalContentItem(portalContentModel));
		}
		return portalContentItems;
	}

	public static PortalContentItem readPortalContentItem(PortalContentModel portalContentModel) {
		PortalContentItem item = new PortalContentItem();
		item.title = portalContentModel.title;
		item.id = portalContentModel.id;
		// params is the same map object as the model's, not a copy. Attachments, by contrast, are
		// rebuilt as new PortalContentItemAttachment objects.
		item.params = portalContentModel.params;
		item.text = portalContentModel.text;
		if (portalContentModel.attachments != null) {
			for (PortalContentAttachmentModel portalContentAttachmentModel : portalContentModel.attachments) {
				PortalContentItemAttachment attachment = new PortalContentItemAttachment();
				attachment.id = portalContentAttachmentModel.id;
				attachment.filename = portalContentAttachmentModel.filename;
				attachment.name = portalContentAttachmentModel.name;
				item.attachments.add(attachment);
			}
		}
		return item;
	}

	/**
	 * Parses a JSON array of car objects. A parse error on any element stops the loop and returns
	 * the cars read before it, so bad input gives an empty or partial list rather than an
	 * exception.
	 */
	public static ArrayList<Car> readCars(String jsonString) {
		ArrayList<Car> cars = new ArrayList<>();
		try {
			final JSONArray arr = new JSONArray(jsonString);
			for (int i = 0; i < arr.length(); i++) {
				cars.add(readCar(arr.getJSONObject(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cars;
	}

	/**
	 * Copies every key of the object as text into a fresh carData map, then takes the id from its
	 * "carID" entry. A missing or empty carID leaves id unset.
	 */
	public static Car readCar(JSONObject json) {

		Car car = new Car();
		final Iterator<String> keys = json.keys();
		car.carData = new HashMap<>();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				// getString turns numbers into text, so every carData value is a string; 123 is
				// stored as "123".
				car.carData.put(key, json.getString(key));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// carID has to be an integer string: "12" gives id 12, while a non-numeric value throws
		// NumberFormatException out of readCar.
		String carId = car.getValue("carID");
		if (carId != null && !"".equals(carId)) {
			car.id = Long.parseLong(carId);
		}

		return car;
	}

	/**
	 * Field-by-field copy of each model in order; metaSourceType becomes source. The list must not
	 * be null.
	 */
	public static ArrayList<Mileage> readMileages(List<MileageModel> models) {
		ArrayList<Mileage> mileages = new ArrayList<>();
		for (MileageModel model : models) {
			Mileage mileage = new Mileage();
			mileage.id = model.id;
			mileage.informationDate = model.informationDate;
			mileage.source = model.metaSourceType;
			mileage.mileage = model.mileage;
			mileages.add(mileage);
		}
		return mileages;
	}

	/**
	 * Each model's value becomes distance, paired with its period.
	 */
	public static ArrayList<DrivenDistance> readDrivenDistances(List<DrivenDistanceModel> models) {
		ArrayList<DrivenDistance> drivenDistances = new ArrayList<>();
		for (DrivenDistanceModel model : models) {
			DrivenDistance dd = new DrivenDistance();
			dd.period = model.period;
			dd.distance = model.value;
			drivenDistances.add(dd);
		}
		return drivenDistances;
	}

	/**
	 * Each model's value becomes fuelConsumption, paired with its period.
	 */
	public static ArrayList<FuelConsumption> readFuelConsumptions(List<FuelConsumptionModel> models) {
		ArrayList<FuelConsumption> fuelConsumptions = new ArrayList<>();
		for (FuelConsumptionModel model : models) {
			FuelConsumption fc = new FuelConsumption();
			fc.period = model.period;
			fc.fuelConsumption = model.value;
			fuelConsumptions.add(fc);
		}
		return fuelConsumptions;
	}

	/**
	 * Copies each cost record field by field, keeping the server's amounts, rate and dates
	 * unchanged.
	 */
	public static ArrayList<Cost> readCosts(List<CostModel> models) {
		ArrayList<Cost> costs = new ArrayList<>();
		for (CostModel model : models) {
			Cost c = new Cost();
			c.currency = model.currency;
			c.expenseCode = model.expenseCode;
			c.expenseDate = model.expenseDate;
			c.fxRate = model.fxRate;
			c.grossAmount = model.grossAmount;
			c.netAmount = model.netAmount;
			c.vatAmount = model.vatAmount;
			c.id = model.id;
			c.invoiceDate = model.invoiceDate;
			c.provider = model.provider;
			costs.add(c);
		}
		return costs;
	}

	/**
	 * Posts a new mileage reading for a car. The mileage must not be null and is sent as decimal
	 * text.
	 */
	public void saveMileage(String carID, Integer mileage, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		// The Integer goes out as text, so 45000 becomes "45000".
		final Call<ResponseBody> call = service.saveMileage(email, carID, mileage.toString());

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				// An error status means the mileage was not saved; the body is not read.
				if (!response.isSuccessful()) {
					callback.onError(response);
					return;
				}
				// Any 2xx status counts as success, and the body is ignored.
				callback.onSuccess(null);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Counts the handover forms matching filter using the reply's "cnt" field. The count is 0 when
	 * the body is empty, is not JSON or lacks the key.
	 */
	public void loadAllHandoverFormsCount(final String filter, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.loadAllHandoverFormsCount(email, filter);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				Integer cnt = 0;
				try {
					final String str = AppUtil.responseToString(response);
					if (str != null && !"".equals(str)) {
						JSONObject obj = new JSONObject(str);
						// getInt also accepts numeric text, so "3" and 3 both give 3.
						if (obj.has("cnt")) {
							cnt = obj.getInt("cnt");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onSuccess(cnt);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Replaces AppData.handoverFormsCompleted with the list parsed from the reply. An empty body
	 * keeps the previous list, and onSuccess(null) follows either way.
	 */
	public void loadAllHandoverForms(final String filter, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.loadAllHandoverForms(email, filter);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					final String str = AppUtil.responseToString(response);
					if (str != null && !"".equals(str)) {
						AppData.getInstance().handoverFormsCompleted = readHandoverCompleted(str);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onSuccess(null);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Parses the completed mobile forms. Entries without a non-null id are skipped, and a failure
	 * on any entry ends parsing, returning what was read before it.
	 */
	private static ArrayList<MobileFormCompletion> readMobileFormCompleted(String jsonString) {
		ArrayList<MobileFormCompletion> formsCompleted = new ArrayList<>();
		try {
			final JSONArray array = new JSONArray(jsonString);
			for (int i = 0; i < array.length(); i++) {
				final JSONObject obj = array.getJSONObject(i);
				// The id check is the only per-entry filter. type, Reg_No, Make, Model and
				// created_at are then required, and a missing one ends parsing for all later
				// entries.
				if (obj.has("id") && !obj.isNull("id")) {
					final MobileFormCompletion item = new MobileFormCompletion();
					item.id = obj.getLong("id");
					item.createdAt = obj.getString("created_at");
					// carID is optional here, unlike in readHandoverCompleted where it is
					// required.
					if (obj.has("carID") && !obj.isNull("carID")) item.carId = obj.getLong("carID");
					item.type = obj.getString("type");
					item.regNo = obj.getString("Reg_No");
					item.make = obj.getString("Make");
					item.model = obj.getString("Model");
					if (obj.has("Creator_First_Name") && !obj.isNull("Creator_First_Name")
							&& obj.has("Creator_Last_Name") && !obj.isNull("Creator_Last_Name")) {
						// The creator is the first letter of the first name, a dot, a space and
						// the last name, so first name F... with last name L gives "F. L". An
						// empty first name makes charAt throw, which ends parsing.
						item.creator = obj.getString("Creator_First_Name").charAt(0)+". "+obj.getString("Creator_Last_Name");
					}
					formsCompleted.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return formsCompleted;
	}

	/**
	 * Same pattern as readMobileFormCompleted, but for handover forms. carID is required, and up
	 * to two participant names are read besides the creator's.
	 */
	private static ArrayList<HandoverForm> readHandoverCompleted(String jsonString) {
		ArrayList<HandoverForm> formsCompleted = new ArrayList<>();
		try {
			final JSONArray array = new JSONArray(jsonString);
			for (int i = 0; i < array.length(); i++) {
				final JSONObject obj = array.getJSONObject(i);
				if (obj.has("id") && !obj.isNull("id")) {
					final HandoverForm item = new HandoverForm();
					item.id = obj.getLong("id");
					// getLong throws when carID is missing or null, which ends parsing of this and
					// every later entry.
					item.carID = obj.getLong("carID");
					item.type = obj.getString("type");
					item.createdAt = obj.getString("created_at");
					item.regNo = obj.getString("Reg_No");
					item.make = obj.getString("Make");
					item.model = obj.getString("Model");
					if (obj.has("Creator_First_Name") && !obj.isNull("Creator_First_Name")
							&& obj.has("Creator_Last_Name") && !obj.isNull("Creator_Last_Name")) {
						item.creator = obj.getString("Creator_First_Name").charAt(0)+". "+obj.getString("Creator_Last_Name");
					}
					if (obj.has("User_1_First_Name") && !obj.isNull("User_1_First_Name")
							&& obj.has("User_1_Last_Name") && !obj.isNull("User_1_Last_Name")) {
						// Participant names use the same initial-and-last-name format. A missing
						// or null name pair leaves that field unset.
						item.user1 = obj.getString("User_1_First_Name").charAt(0)+". "+obj.getString("User_1_Last_Name");
					}
					if (obj.has("User_2_First_Name") && !obj.isNull("User_2_First_Name")
							&& obj.has("User_2_Last_Name") && !obj.isNull("User_2_Last_Name")) {
						item.user2 = obj.getString("User_2_First_Name").charAt(0)+". "+obj.getString("User_2_Last_Name");
					}
					formsCompleted.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return formsCompleted;
	}

	/**
	 * Fetches the handover form definition. When the reply is a JSON object with a positive id,
	 * both the parsed Form and its raw text go to AppData.handoverForm, and any other reply keeps
	 * the previous form.
	 */
	public void loadHandoverForm(Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		// The service is called with only the email here, which returns the form definition rather
		// than the filtered list that loadAllHandoverForms receives.
		final Call<ResponseBody> call = service.loadAllHandoverForms(email);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					final String str = AppUtil.responseToString(response);
					// startsWith("{") screens out arrays and plain-text bodies before JSONObject
					// parsing is tried.
					if (str != null && !"".equals(str) && str.startsWith("{")) {
						JSONObject obj = new JSONObject(str);
						if (obj.has("id") && !obj.isNull("id")) {
							// An id of 0 or less counts as no form, so the stored form is left
							// unchanged.
							if (obj.getInt("id") > 0) {
								AppData.getInstance().handoverForm = readForm(str);
								AppData.getInstance().handoverForm.json = str;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onSuccess(null);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Builds a Form from JSON. id is required, key defaults to "" when missing or null, label and
	 * finish are copied key by key into string maps, and pages are parsed in order.
	 */
	private static Form readForm(String jsonString) {
		Form form = null;
		if (jsonString != null) {
			try {
				JSONObject obj = new JSONObject(jsonString);
				// only handed out once fully read, a parse error yields null
				Form newForm = new Form();
				newForm.id = obj.getInt("id");
				// Both a missing key and a JSON null key give "", so key is never null after this
				// line.
				newForm.key = obj.has("key") && !obj.isNull("key") ? obj.getString("key") : "";
				if (obj.has("label")) {
					JSONObject objLabel = obj.getJSONObject("label");
					Iterator<String> keys = objLabel.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						String value = objLabel.getString(key);
						newForm.label.put(key, value);
					}
				}
				if (obj.has("finish")) {
					JSONObject objFinish = obj.getJSONObject("finish");
					Iterator<String> keys = objFinish.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						String value = objFinish.getString(key);
						newForm.finishLabels.put(key, value);
					}
				}
				if (obj.has("pages")) {
					JSONArray arrPages = obj.getJSONArray("pages");
					for (int i = 0; i < arrPages.length(); i++) {
						JSONObject objPage = arrPages.getJSONObject(i);
						FormPage formPage = readFormPage(objPage);
						// idx is the page's position in the list, so pages get 0, 1, 2 and so on
						// in array order.
						formPage.idx = newForm.pages.size();
						newForm.pages.add(formPage);
					}
				}
				form = newForm;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return form;
	}

	/**
	 * Reads the optional page fields one by one. A type error stops at that field and returns the
	 * page with whatever was read so far; the result is never null.
	 */
	private static FormPage readFormPage(JSONObject objPage) {
		FormPage formPage = new FormPage();
		try {
			if (objPage.has("type")) formPage.type = objPage.getString("type");
			if (objPage.has("name")) formPage.name = objPage.getString("name");
			if (objPage.has("min")) formPage.min = objPage.getInt("min");
			if (objPage.has("gallery")) formPage.gallery = objPage.getBoolean("gallery");
			if (objPage.has("image_hint")) formPage.imageHint = objPage.getString("image_hint");
			if (objPage.has("query")) formPage.query = objPage.getString("query");
			if (objPage.has("condition")) {
				// optJSONArray gives null when condition is not an array, so a value of another
				// type is ignored instead of aborting the page.
				JSONArray arrCondition = objPage.optJSONArray("condition");
				if (arrCondition != null) {
					formPage.condition = readFormPageCondition(arrCondition);
				}
			}
			if (objPage.has("note")) {
				JSONObject objNote = objPage.getJSONObject("note");
				Iterator<String> keys = objNote.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = objNote.getString(key);
					formPage.note.put(key, value);
				}
			}
			if (objPage.has("title")) {
				JSONObject objTitle = objPage.getJSONObject("title");
				Iterator<String> keys = objTitle.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = objTitle.getString(key);
					formPage.title.put(key, value);
				}
			}
			if (objPage.has("values")) {
				JSONArray arrValues = objPage.getJSONArray("values");
				for (int i = 0; i < arrValues.length(); i++) {
					JSONObject objValue = arrValues.getJSONObject(i);
					FormPageListValue formPageListValue = readFormPageListValue(objValue);
					formPage.values.add(formPageListValue);
				}
			}
			if (objPage.has("items")) {
				JSONArray arrItems = objPage.getJSONArray("items");
				for (int i = 0; i < arrItems.length(); i++) {
					JSONObject objItem = arrItems.getJSONObject(i);
					FormPageItem pageItem = readFormPageItem(objItem);
					formPage.items.add(pageItem);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return formPage;
	}

	/**
	 * Reads one item of a page. Like readFormPage, it returns a partly filled item when a field
	 * fails to parse.
	 */
	private static FormPageItem readFormPageItem(JSONObject objPageItem) {
		FormPageItem pageItem = new FormPageItem();
		try {
			if (objPageItem.has("name")) pageItem.name = objPageItem.getString("name");
			if (objPageItem.has("type")) pageItem.type = objPageItem.getString("type");
			if (objPageItem.has("content")) pageItem.content = objPageItem.getString("content");
			if (objPageItem.has("fill")) pageItem.fill = objPageItem.getString("fill");
			if (objPageItem.has("min")) pageItem.min = objPageItem.getInt("min");
			if (objPageItem.has("required") && !objPageItem.isNull("required")) {
				// required becomes true only for "1", or numeric 1, which getString turns into
				// "1"; any other value sets it false. A missing or null value leaves the item's
				// default.
				final String required = objPageItem.getString("required");
				if ("1".equals(required)) {
					pageItem.required = true;
				} else {
					pageItem.required = false;
				}
			}
			if (objPageItem.has("label")) {
				JSONObject objLabel = objPageItem.getJSONObject("label");
				Iterator<String> keys = objLabel.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = objLabel.getString(key);
					pageItem.label.put(key, value);
				}
			}
			if (objPageItem.has("error")) {
				JSONObject objError = objPageItem.getJSONObject("error");
				Iterator<String> keys = objError.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = objError.getString(key);
					pageItem.error.put(key, value);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pageItem;
	}

	/**
	 * Reads one list choice: its value and its label map, returning a partly filled value on
	 * error.
	 */
	private static FormPageListValue readFormPageListValue(JSONObject objValue) {
		FormPageListValue value = new FormPageListValue();
		try {
			if (objValue.has("value")) value.value = objValue.getString("value");
			if (objValue.has("label")) {
				JSONObject objLabel = objValue.getJSONObject("label");
				Iterator<String> keys = objLabel.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String v = objLabel.getString(key);
					value.label.put(key, v);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Turns an array of {name, value} objects into a name-to-value map. Entries missing either key
	 * are skipped, and a later entry with the same name overwrites an earlier one.
	 */
	private static HashMap<String, String> readFormPageCondition(JSONArray arrCondition) {
		HashMap<String, String> map = new HashMap<>();
		try {
			for (int i = 0; i < arrCondition.length(); i++) {
				JSONObject objCondition = arrCondition.getJSONObject(i);
				// Both keys are required, so an entry like {"name": "a"} alone adds nothing.
				if (objCondition.has("value") && objCondition.has("name")) {
					String value = objCondition.getString("value");
					String name = objCondition.getString("name");
					map.put(name, value);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Replaces AppData.allDrivers with drivers parsed by readUserPlain when the reply is a JSON
	 * array. An entry without User_ID adds a null element.
	 */
	public void loadAllDrivers(String filter, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.loadAllDrivers(email, filter);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					final String str = AppUtil.responseToString(response);
					if (str != null && !"".equals(str) && str.startsWith("[")) {
						// The list is replaced before parsing starts, so a parse error leaves it
						// holding only the drivers read so far.
						AppData.getInstance().allDrivers = new ArrayList<>();
						JSONArray array = new JSONArray(str);
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							AppData.getInstance().allDrivers.add(readUserPlain(obj));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onSuccess(null);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	public void loadAllCars(String filter, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.loadAllCars(email, filter);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					final String str = AppUtil.responseToString(response);
					// Only array replies replace AppData.allCars; an empty body or an object body
					// keeps the previous list.
					if (str != null && !"".equals(str) && str.startsWith("[")) {
						JSONArray jsonArray = new JSONArray(str);
						AppData.getInstance().allCars = readAllCars(jsonArray);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onSuccess(null);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Works like readCars, but on an already parsed array. A failing element ends the loop and
	 * returns the cars read before it.
	 */
	private ArrayList<Car> readAllCars(JSONArray arr) {
		ArrayList<Car> cars = new ArrayList<>();
		try {
			for (int i = 0; i < arr.length(); i++) {
				Car car = readCar(arr.getJSONObject(i));
				if (car != null) {
					cars.add(car);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cars;
	}

	/**
	 * Sends the form definition and its completion as JSON text. A reply with status "1" passes
	 * the new record id to onSuccess; the attachment and finish calls take that id as dbID.
	 */
	public void submitHandoverForm(final TempForm tempForm, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		// Both toJSON calls run before the request is built, so tempForm needs form and
		// formCompletion set.
		final String formJSON = tempForm.form.toJSON();
		final String formCompletionJSON = tempForm.formCompletion.toJSON();

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.submitHandoverForm(email, formJSON, formCompletionJSON);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					final String str = AppUtil.responseToString(response);
					if (str != null && !"".equals(str) && str.startsWith("{")) {
						JSONObject json = new JSONObject(str);
						if (json.has("status")) {
							String status = json.getString("status");
							// Any status other than "1" is reported as onError(null).
							if ("1".equals(status)) {
								if (json.has("id")) {
									Long id = json.getLong("id");
									callback.onSuccess(id);
								}
							} else {
								callback.onError(null);
							}
						} else {
							callback.onError(null);
						}
					} else {
						// Replies that are not JSON objects, such as an empty body from an error
						// status, count as errors.
						callback.onError(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Uploads one attachment as JSON for the record dbID. Every HTTP reply counts as success and
	 * passes dbID back, which lets the caller chain several attachments for the same record.
	 */
	public void saveHandoverFormAttachment(final Long dbID, FormCompletionAttachment attachment, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		String attachmentJSON = attachment.toJSON();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.saveHandoverFormAttachment(email, dbID.toString(), attachmentJSON);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					// The body and status are not read; reaching onResponse is enough.
					callback.onSuccess(dbID);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Marks the record dbID as finished. As with the attachment call, every HTTP reply is reported
	 * as success with dbID.
	 */
	public void finishHandoverForm(final Long dbID, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.finishHandoverForm(email, dbID.toString());

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				callback.onSuccess(dbID);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Mobile-form counterpart of loadHandoverForm. It is selected by formType and stored as
	 * AppData.fnolForm together with its raw JSON, under the same object and positive-id checks.
	 */
	public void loadMobileForm(String formType, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.loadMobileForm(email, formType);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					final String str = AppUtil.responseToString(response);
					if (str != null && !"".equals(str) && str.startsWith("{")) {
						JSONObject obj = new JSONObject(str);
						if (obj.has("id") && !obj.isNull("id")) {
							if (obj.getInt("id") > 0) {
								AppData.getInstance().fnolForm = readForm(str);
								AppData.getInstance().fnolForm.json = str;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onSuccess(null);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Marks the mobile form record dbID as finished. Every HTTP reply is reported as success with
	 * dbID.
	 */
	public void finishMobileForm(final Long dbID, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.finishMobileForm(email, dbID.toString());

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				callback.onSuccess(dbID);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Uploads one attachment for the mobile form record dbID. Every HTTP reply counts as success
	 * and passes dbID back.
	 */
	public void saveMobileFormAttachment(final Long dbID, FormCompletionAttachment attachment, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		String attachmentJSON = attachment.toJSON();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.saveMobileFormAttachment(email, dbID.toString(), attachmentJSON);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					callback.onSuccess(dbID);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Mobile-form counterpart of submitHandoverForm, with the same status "1" and id handling of
	 * the reply.
	 */
	public void submitMobileForm(final TempForm tempForm, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final String formJSON = tempForm.form.toJSON();
		final String formCompletionJSON = tempForm.formCompletion.toJSON();

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.submitMobileForm(email, formJSON, formCompletionJSON);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					final String str = AppUtil.responseToString(response);
					if (str != null && !"".equals(str) && str.startsWith("{")) {
						JSONObject json = new JSONObject(str);
						if (json.has("status")) {
							String status = json.getString("status");
							if ("1".equals(status)) {
								if (json.has("id")) {
									Long id = json.getLong("id");
									callback.onSuccess(id);
								}
							} else {
								callback.onError(null);
							}
						} else {
							callback.onError(null);
						}
					} else {
						callback.onError(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Tells the server that the stored user accepted the privacy policy. Every HTTP reply counts
	 * as success, and AppData's privacy fields are not changed here.
	 */
	public void privacyPolicyAccepted(Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.privacyPolicyAccepted(email);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					callback.onSuccess(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Counts the stored user's mobile forms using "cnt". The count is 0 when the body is empty, is
	 * not JSON or lacks the key.
	 */
	public void loadAllMobileFormsCount(Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.loadAllMobileFormsCount(email);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				Integer cnt = 0;
				try {
					final String str = AppUtil.responseToString(response);
					if (str != null && !"".equals(str)) {
						JSONObject obj = new JSONObject(str);
						if (obj.has("cnt")) {
							cnt = obj.getInt("cnt");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onSuccess(cnt);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Fills AppData.fnolFormsCompleted through readMobileFormCompleted. There is no startsWith
	 * check, so non-array text yields an empty list that replaces the old one.
	 */
	public void loadAllMobileForms(String filter, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.loadAllMobileForms(email, filter);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					final String str = AppUtil.responseToString(response);
					if (str != null && !"".equals(str)) {
						AppData.getInstance().fnolFormsCompleted = readMobileFormCompleted(str);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onSuccess(null);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Loads the drive-to-work overview into AppData.driveToWorkData. An empty body keeps the
	 * previous data.
	 */
	public void loadDriveToWorkList(Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		// The language argument is fixed to "en" rather than taken from the user's settings.
		final Call<ResponseBody> call = service.loadDriveToWorkList(email, "en");

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					final String str = AppUtil.responseToString(response);
					if (str != null && !"".equals(str)) {
						AppData.getInstance().driveToWorkData = readDriveToWorkData(str);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onSuccess(null);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Each top-level field falls back to a default ("", false or 0) when it is missing or null. A
	 * type error on any field skips all fields after it, which keep the values DriveToWorkData
	 * starts with.
	 */
	private static DriveToWorkData readDriveToWorkData(String jsonString) {
		final DriveToWorkData data = new DriveToWorkData();
		try {
			final JSONObject obj = new JSONObject(jsonString);

			// intro is read first, so a malformed intro also prevents the distance, limit and
			// items from being read.
			if (obj.has("intro") && !obj.isNull("intro")) {
				data.intro = obj.getString("intro");
			} else {
				data.intro = "";
			}

			if (obj.has("update_distance") && !obj.isNull("update_distance")) {
				data.canUpdateDistance = obj.getBoolean("update_distance");
			} else {
				data.canUpdateDistance = false;
			}

			if (obj.has("distance") && !obj.isNull("distance")) {
				data.distanceToWork = obj.getInt("distance");
			} else {
				data.distanceToWork = 0;
			}

			if (obj.has("limit_year") && !obj.isNull("limit_year")) {
				data.limitYear = obj.getInt("limit_year");
			} else {
				data.limitYear = 0;
			}

			if (obj.has("items") && !obj.isNull("items")) {
				JSONArray arr = obj.getJSONArray("items");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject subObj = arr.getJSONObject(i);
					DriveToWorkDataItem subItem = readDriveToWorkDataItem(subObj);
					// Items without a month, or ones that fail to parse, come back null and are
					// left out, so the list holds only complete items.
					if (subItem != null) data.items.add(subItem);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * month decides whether an item is read at all. year, status and days are then required, and a
	 * missing one makes the method log the error and return null. days are kept as text in array
	 * order.
	 */
	private static DriveToWorkDataItem readDriveToWorkDataItem(JSONObject subObj) {
		if (subObj.has("month") && !subObj.isNull("month")) {
			final DriveToWorkDataItem item = new DriveToWorkDataItem();
			try {
				item.month = subObj.getInt("month");
				item.year = subObj.getInt("year");
				item.status = subObj.getString("status");
				JSONArray daysArr = subObj.getJSONArray("days");
				for (int i = 0; i < daysArr.length(); i++) {
					item.days.add(daysArr.getString(i));
				}
				return item;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Sends the distance text as given, without parsing it. Every HTTP reply counts as success.
	 */
	public void saveDriveToWorkDistance(String distance, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.saveDriveToWorkDistance(email, distance);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				callback.onSuccess(null);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Closes one month of drive-to-work records. month and year must not be null and are sent as
	 * decimal text, so March 2024 goes out as "3" and "2024".
	 */
	public void closeDriveToWork(Integer month, Integer year, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.closeDriveToWork(email, month.toString(), year.toString());

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				callback.onSuccess(null);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

	/**
	 * Saves the selected days for a month. On a 2xx reply the body is parsed as fresh
	 * drive-to-work data and passed to onSuccess, or null is passed when the body is empty.
	 */
	public void saveDriveToWork(Integer month, Integer year, String days, Context context, final GenericCallback callback) {

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(DataManager.server)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String email = prefs.getString("email", null);

		final FleetNowApiInterface service = retrofit.create(FleetNowApiInterface.class);

		final Call<ResponseBody> call = service.saveDriveToWork(email, month.toString(), year.toString(), days);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				// An error status means the days were not saved.
				if (!response.isSuccessful()) {
					callback.onError(response);
					return;
				}
				// Unlike loadDriveToWorkList, the parsed data is handed to the caller and not
				// stored on AppData.
				DriveToWorkData data = null;
				try {
					final String str = AppUtil.responseToString(response);
					if (str != null && !"".equals(str)) {
						data = readDriveToWorkData(str);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onSuccess(data);
			}
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				callback.onError(t);
			}
		});

	}

}
// CHECKSTYLE:ON
