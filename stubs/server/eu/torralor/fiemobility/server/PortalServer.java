/*
 * Stands in for the fleet portal's mobile API, which cannot be had here: the form-encoded POSTs
 * under /api/mobile/driver/ that FleetNowApiInterface names, and GET /download/<token> for the
 * profile and car pictures. It serves HTTPS on this machine only (localhost.p12 in this folder)
 * and keeps an in-memory state seeded from seed.json in this folder; every answer is computed
 * from that state, and writes change what later reads return. Status values: "1" success, "0"
 * failure.
 */
package eu.torralor.fiemobility.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {

	private static final String API = "/api/mobile/driver/";
	private static final char[] PASSWORD = "changeit".toCharArray();

	private final Path dir;
	private JsonObject state;
	private HttpsServer server;
	private ExecutorService pool;
	private int port;

	/** Reads seed.json and localhost.p12 from stubs/server (or the folder in -Dfiemobility.server.dir). */
	public PortalServer() {
		this.dir = Paths.get(System.getProperty("fiemobility.server.dir", "stubs/server"));
	}

	/** Starts on localhost with a fresh state from the seed; port 0 takes a free port. Returns the bound port. */
	public int start(int port) throws Exception {
		state = new JsonParser().parse(new String(Files.readAllBytes(dir.resolve("seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
		state.add("completed", new JsonArray());
		for (JsonElement u : arr("users")) {
			openMonths(u.getAsJsonObject());
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(dir.resolve("localhost.p12"))) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		pool = Executors.newFixedThreadPool(4);
		server.setExecutor(pool);
		server.start();
		this.port = server.getAddress().getPort();
		return this.port;
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Runs alone on the port given as argument or -Dfiemobility.server.port (default: a free one). */
	public static void main(String[] args) throws Exception {
		int port = new PortalServer().start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("fiemobility.server.port", 0));
		System.out.println("Portal stand-in listening on https://localhost:" + port + " (stop with Ctrl-C)");
	}

	private String host() {
		return "localhost:" + port;
	}

	private void handle(HttpExchange ex) {
		int code = 200;
		byte[] body;
		String type = "application/json; charset=utf-8";
		try {
			Map<String, String> f = form(ex);
			String path = ex.getRequestURI().getPath().trim();
			Object out = null;
			synchronized (this) {
				if (path.startsWith("/download/")) {
					out = download(path.substring("/download/".length()));
				} else if (path.startsWith(API)) {
					out = api(path.substring(API.length()), f);
				}
			}
			if (out == null) {
				code = 404;
				body = new byte[0];
			} else if (out instanceof byte[]) {
				body = (byte[]) out;
				type = body.length > 1 && body[0] == (byte) 0xFF ? "image/jpeg" : "image/png";
			} else {
				body = out.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (SecurityException e) {
			code = 401;
			body = obj("status", "0").toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			body = obj("status", "0").toString().getBytes(StandardCharsets.UTF_8);
		}
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Map<String, String> form(HttpExchange ex) throws Exception {
		Map<String, String> f = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				f.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return f;
	}

	/** One API call; null answers 404, an unknown email 401. */
	private Object api(String op, Map<String, String> f) throws Exception {
		JsonObject user = find(arr("users"), "email", get(f, "email"));
		switch (op) {
		case "whois":
			return obj("r", host());
		case "login": {
			boolean ok = user != null && user.get("isActive").getAsBoolean() && s(user, "password").equals(get(f, "pw"));
			if (ok && !devices(user).contains(new JsonPrimitive(get(f, "device")))) {
				devices(user).add(get(f, "device"));
			}
			return obj("status", ok ? "1" : "0", "server", host());
		}
		case "autologin": {
			boolean ok = user != null && devices(user).contains(new JsonPrimitive(get(f, "device")));
			return obj("status", ok ? "1" : "0", "server", host());
		}
		default:
			if (user == null) {
				throw new SecurityException("unknown user");
			}
			return userApi(op, user, f);
		}
	}

	private Object userApi(String op, JsonObject user, Map<String, String> f) throws Exception {
		long uid = user.get("id").getAsLong();
		switch (op) {
		case "user":
			return userModel(user);
		case "app-profile":
			return find(arr("profiles"), "id", s(user, "profile"));
		case "country":
			return find(arr("countries"), "id", s(user, "country"));
		case "businessunit":
			return find(arr("businessUnits"), "id", s(user, "businessUnit"));
		case "accident-management":
			return find(arr("accidentManagement"), "id", s(user, "accidentManagement"));
		case "content":
			return content(get(f, "type"));
		case "document":
			return document(user, get(f, "type"), get(f, "docId"));
		case "privacy-policy-accepted":
			user.remove("privacyPolicy");
			return obj("status", "1");
		case "save-profile-photo": {
			byte[] photo = decode(get(f, "file"));
			if (photo == null) {
				return obj("status", "0");
			}
			user.add("photo", obj("b64", b64(photo)));
			return obj("b64", b64(photo));
		}
		case "remove-profile-photo":
			user.remove("photo");
			return obj("status", "1");
		case "changepw": {
			boolean ok = s(user, "password").equals(get(f, "pw")) && !get(f, "newpw").isEmpty();
			if (ok) {
				user.addProperty("password", get(f, "newpw"));
			}
			return obj("status", ok ? "1" : "0");
		}
		case "cars":
			return cars("Driver_ID=" + uid);
		case "all-cars":
			return cars(get(f, "condition"));
		case "car": {
			JsonObject car = car(get(f, "carid"));
			return car == null ? null : car.get("data");
		}
		case "car-img": {
			JsonObject car = car(get(f, "carId"));
			return car == null || !car.has("image") ? null : obj("url", "/download/" + b64(("CARIMG|" + get(f, "carId") + "|CAR").getBytes(StandardCharsets.UTF_8)));
		}
		case "mileages":
			return series(car(get(f, "carid")), "mileages");
		case "cost":
			return series(car(get(f, "carid")), "costs");
		case "fuel_consumption":
			return series(car(get(f, "carid")), "fuelConsumption");
		case "driven_distances":
			return series(car(get(f, "carid")), "drivenDistances");
		case "fuel_consumption_avg":
			return average(carList(get(f, "carid")), "fuelConsumption");
		case "driven_distances_avg":
			return average(carList(get(f, "carid")), "drivenDistances");
		case "fuel_consumption_country_avg":
			return average(countryCars(get(f, "country")), "fuelConsumption");
		case "driven_distances_country_avg":
			return average(countryCars(get(f, "country")), "drivenDistances");
		case "add_mileage":
			return addMileage(uid, get(f, "carid"), get(f, "mileage"));
		case "all-drivers": {
			JsonArray out = new JsonArray();
			for (JsonElement u : arr("users")) {
				JsonObject driver = driver(u.getAsJsonObject());
				if (matches(get(f, "condition"), driver)) {
					out.add(driver);
				}
			}
			return out;
		}
		case "user-data": {
			JsonObject u = find(arr("users"), "id", get(f, "userid"));
			return u == null ? null : driver(u);
		}
		case "load-handover-form":
			return state.get("handoverForm");
		case "load-mobile-form":
			return state.getAsJsonObject("mobileForms").get(get(f, "form"));
		case "save-handover-form":
			return saveForm(uid, "handover", get(f, "form"), get(f, "content"));
		case "save-mobile-form":
			return saveForm(uid, "mobile", get(f, "form"), get(f, "content"));
		case "save-att-handover-form":
			return attach(record(uid, "handover", get(f, "id")), get(f, "content"));
		case "save-att-mobile-form":
			return attach(record(uid, "mobile", get(f, "id")), get(f, "content"));
		case "finish-handover-form":
			return finish(record(uid, "handover", get(f, "id")));
		case "finish-mobile-form":
			return finish(record(uid, "mobile", get(f, "id")));
		case "completed-handover-forms":
			return completed(uid, "handover", get(f, "condition"));
		case "completed-handover-forms-count":
			return obj("cnt", completed(uid, "handover", get(f, "condition")).size());
		case "completed-mobile-forms":
			return completed(uid, "mobile", get(f, "type").isEmpty() ? "" : "type=" + get(f, "type"));
		case "completed-mobile-forms-count":
			return obj("cnt", completed(uid, "mobile", "").size());
		case "driver-licenses": {
			JsonArray out = new JsonArray();
			for (JsonElement e : user.getAsJsonArray("licenses")) {
				JsonObject l = e.getAsJsonObject();
				out.add(obj("id", l.get("id"), "created_at", l.get("created_at"), "attachment_filename", l.get("attachment_filename"),
						"controlled_status", l.get("controlled_status"), "controlled_comment", l.get("controlled_comment")));
			}
			return out;
		}
		case "check-driver-license-hash":
			return obj("status", validHash(user, get(f, "hash")) ? "1" : "0");
		case "upload-driver-license-check-with-hash":
			if (!validHash(user, get(f, "hash"))) {
				return obj("status", "0");
			}
			return addLicense(user, get(f, "fileBase64"), "VALID", "Licence code checked in the app");
		case "upload-driver-license":
			return addLicense(user, get(f, "fileBase64"), "PENDING", "");
		case "drive-2-work-list":
			return driveToWork(user, get(f, "language"));
		case "drive-2-work-save":
			return saveDays(user.getAsJsonObject("driveToWork"), get(f, "year"), get(f, "month"), get(f, "days"));
		case "drive-2-work-distance-save": {
			JsonObject d = user.getAsJsonObject("driveToWork");
			boolean ok = d.get("update_distance").getAsBoolean() && get(f, "distance").matches("\\d{1,6}");
			if (ok) {
				d.addProperty("distance", Integer.parseInt(get(f, "distance")));
			}
			return obj("status", ok ? "1" : "0");
		}
		case "drive-2-work-close": {
			JsonObject m = month(user.getAsJsonObject("driveToWork"), get(f, "year"), get(f, "month"));
			boolean ok = m != null && "OPEN".equals(s(m, "status"));
			if (ok) {
				m.addProperty("status", "CLOSED");
			}
			return obj("status", ok ? "1" : "0");
		}
		default:
			return null;
		}
	}

	// ---- users

	private static JsonArray devices(JsonObject user) {
		if (!user.has("devices")) {
			user.add("devices", new JsonArray());
		}
		return user.getAsJsonArray("devices");
	}

	private static JsonObject userModel(JsonObject user) {
		JsonObject data = user.getAsJsonObject("driverData").deepCopy();
		data.addProperty("Has_Profile_Photo", user.has("photo") ? "1" : "0");
		data.addProperty("Privacy_Policy_Required", user.has("privacyPolicy") ? user.get("privacyPolicy").toString() : "");
		return obj("id", user.get("id"), "firstName", user.get("firstName"), "lastName", user.get("lastName"), "email", user.get("email"),
				"businessUnit", user.get("businessUnit"), "country", user.get("country"), "grade", user.get("grade"),
				"isActive", user.get("isActive"), "language", user.get("language"), "driverData", data);
	}

	/** The flat driver object of user-data and all-drivers: User_ID plus the driver data. */
	private static JsonObject driver(JsonObject user) {
		JsonObject out = obj("User_ID", user.get("id"));
		for (Map.Entry<String, JsonElement> e : user.getAsJsonObject("driverData").entrySet()) {
			out.add(e.getKey(), e.getValue());
		}
		out.addProperty("Has_Profile_Photo", user.has("photo") ? "1" : "0");
		return out;
	}

	private static String name(JsonObject user) {
		return user == null ? "-" : s(user, "firstName") + " " + s(user, "lastName");
	}

	// ---- portal content and files

	private JsonArray content(String type) {
		JsonArray out = new JsonArray();
		for (JsonElement e : arr("content")) {
			JsonObject c = e.getAsJsonObject();
			if (!s(c, "type").equals(type)) {
				continue;
			}
			JsonArray attachments = new JsonArray();
			for (JsonElement a : c.getAsJsonArray("attachments") == null ? new JsonArray() : c.getAsJsonArray("attachments")) {
				attachments.add(obj("id", a.getAsJsonObject().get("id"), "name", a.getAsJsonObject().get("name"), "filename", a.getAsJsonObject().get("filename")));
			}
			out.add(obj("id", c.get("id"), "title", s(c, "title"), "text", c.has("rows") ? c.get("rows").toString() : s(c, "text"),
					"params", c.get("params"), "attachments", attachments));
		}
		return out;
	}

	private Object document(JsonObject user, String type, String id) throws Exception {
		long uid = user.get("id").getAsLong();
		if (type.equals("CONTENT_ATTACHMENT")) {
			for (JsonElement e : arr("content")) {
				JsonObject c = e.getAsJsonObject();
				JsonObject a = c.has("attachments") ? find(c.getAsJsonArray("attachments"), "id", id) : null;
				if (a != null && "doc".equals(s(a, "name"))) {
					return obj("b64", b64(Documents.pdf(s(c, "title"), List.of(s(c, "text")))));
				} else if (a != null) {
					return obj("b64", b64(Documents.picture(s(a, "color"), 400, 240, "png")));
				}
			}
		} else if (type.equals("HANDOVER_PDF") || type.startsWith("MOBILE_FORM_PDF")) {
			JsonObject r = record(uid, type.equals("HANDOVER_PDF") ? "handover" : "mobile", id);
			return r == null ? null : obj("b64", b64(formPdf(r)));
		} else if (type.equals("DRIVER_LICENSE")) {
			JsonObject l = find(user.getAsJsonArray("licenses"), "id", id);
			return l == null ? null : obj("b64", b64(picture(l.getAsJsonObject("image"), 320, 200, "jpg")));
		}
		return null;
	}

	/** GET /download/<base64 of "PROFILEIMG|userId|PROFILE" or "CARIMG|carId|CAR">: the picture's bytes. */
	private Object download(String token) throws Exception {
		String[] key;
		try {
			key = new String(Base64.getMimeDecoder().decode(token), StandardCharsets.UTF_8).split("\\|");
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (key.length == 3 && key[0].equals("PROFILEIMG")) {
			JsonObject u = find(arr("users"), "id", key[1]);
			return u == null || !u.has("photo") ? null : picture(u.getAsJsonObject("photo"), 200, 200, "png");
		} else if (key.length == 3 && key[0].equals("CARIMG")) {
			JsonObject car = car(key[1]);
			return car == null || !car.has("image") ? null : picture(car.getAsJsonObject("image"), 480, 270, "png");
		}
		return null;
	}

	/** A stored picture: uploaded bytes ("b64") or a seed colour ("color"). */
	private static byte[] picture(JsonObject spec, int w, int h, String format) throws Exception {
		return spec.has("b64") ? Base64.getDecoder().decode(s(spec, "b64")) : Documents.picture(s(spec, "color"), w, h, format);
	}

	// ---- cars

	private JsonObject car(String id) {
		for (JsonElement e : arr("cars")) {
			if (s(e.getAsJsonObject().getAsJsonObject("data"), "carID").equals(id)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private List<JsonObject> carList(String id) {
		return car(id) == null ? List.of() : List.of(car(id));
	}

	private JsonArray cars(String condition) {
		JsonArray out = new JsonArray();
		for (JsonElement e : arr("cars")) {
			JsonObject data = e.getAsJsonObject().getAsJsonObject("data");
			if (matches(condition, data)) {
				out.add(data);
			}
		}
		return out;
	}

	private static JsonArray series(JsonObject car, String name) {
		return car == null ? new JsonArray() : car.getAsJsonArray(name);
	}

	/** The fleet cars whose driver belongs to that country; all cars when none does. */
	private List<JsonObject> countryCars(String country) {
		List<JsonObject> all = new ArrayList<>(), match = new ArrayList<>();
		for (JsonElement e : arr("cars")) {
			JsonObject driver = find(arr("users"), "id", s(e.getAsJsonObject().getAsJsonObject("data"), "Driver_ID"));
			all.add(e.getAsJsonObject());
			if (driver != null && s(driver, "country").equals(country)) {
				match.add(e.getAsJsonObject());
			}
		}
		return match.isEmpty() ? all : match;
	}

	/** {"avg": mean of the monthly values of those cars}, or {} when there are none. */
	private static JsonObject average(List<JsonObject> cars, String name) {
		double sum = 0;
		int n = 0;
		for (JsonObject car : cars) {
			for (JsonElement e : series(car, name)) {
				sum += e.getAsJsonObject().get("Numeric_Value").getAsDouble();
				n++;
			}
		}
		return n == 0 ? new JsonObject() : obj("avg", Math.round(sum / n * 100) / 100.0);
	}

	private JsonObject addMileage(long uid, String carId, String mileage) {
		JsonObject car = car(carId);
		if (car == null || !s(car.getAsJsonObject("data"), "Driver_ID").equals(String.valueOf(uid)) || !mileage.matches("\\d{1,7}")) {
			return obj("status", "0");
		}
		long id = 0;
		for (JsonElement c : arr("cars")) {
			id = Math.max(id, maxId(c.getAsJsonObject().getAsJsonArray("mileages"), "mileageID"));
		}
		car.getAsJsonArray("mileages").add(obj("mileageID", id + 1, "Information_Date", LocalDate.now().toString(),
				"meta_source_type", "DRIVER_APP", "Mileage", Integer.parseInt(mileage)));
		return obj("status", "1");
	}

	// ---- submitted forms

	/** Stores a submitted form; carID, type and the drivers are read from the content, whatever its exact shape. */
	private JsonObject saveForm(long uid, String kind, String form, String content) {
		JsonElement f = parse(form), c = parse(content);
		JsonObject definition = definition(kind, f);
		JsonArray pages = formPages(f, definition);
		Long carId = number(first(c, "carID"));
		if (kind.equals("handover") && carId == null) {
			return obj("status", "0");
		}
		String type = s(definition, "key");
		Long driver1 = null, driver2 = null;
		for (JsonObject page : completionPages(c)) {
			JsonObject formPage = formPage(pages, page);
			Long driver = number(first(page.get("params"), "driverID"));
			if (driver == null && page.has("user") && page.get("user").isJsonObject()) {
				JsonObject u = page.getAsJsonObject("user");
				driver = number(s(u, u.has("User_ID") ? "User_ID" : "id"));
			}
			if (s(formPage, "type").equals("DRIVER_1") && driver1 == null) {
				driver1 = driver;
			} else if (s(formPage, "type").equals("DRIVER_2") && driver2 == null) {
				driver2 = driver;
			} else if (kind.equals("handover") && s(formPage, "type").equals("LIST")) {
				type = first(page.get("params"), s(formPage, "name"));
			}
		}
		if (driver1 == null) {
			driver1 = number(first(c, "driverPreSelection"));
		}
		JsonArray records = arr("completed");
		long id = maxId(records, "id") + 1;
		records.add(obj("id", id, "kind", kind, "owner", uid, "created_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
				"carID", carId, "type", type == null ? "" : type, "driver1", driver1, "driver2", driver2, "form", form, "content", content,
				"attachments", new JsonArray(), "finished", false));
		return obj("status", "1", "id", id);
	}

	private JsonObject definition(String kind, JsonElement form) {
		if (kind.equals("handover")) {
			return state.getAsJsonObject("handoverForm");
		}
		JsonObject all = state.getAsJsonObject("mobileForms");
		String key = form.isJsonObject() ? s(form.getAsJsonObject(), "key") : "";
		if (all.has(key)) {
			return all.getAsJsonObject(key);
		}
		for (Map.Entry<String, JsonElement> e : all.entrySet()) {
			if (form.isJsonObject() && s(e.getValue().getAsJsonObject(), "id").equals(s(form.getAsJsonObject(), "id"))) {
				return e.getValue().getAsJsonObject();
			}
		}
		return all.entrySet().iterator().next().getValue().getAsJsonObject();
	}

	/** The pages of the submitted form (objects with a "type"), else those of the definition. */
	private static JsonArray formPages(JsonElement form, JsonObject definition) {
		JsonArray pages = firstArray(form, "pages");
		return pages != null && pages.size() > 0 && pages.get(0).isJsonObject() && pages.get(0).getAsJsonObject().has("type")
				? pages : definition.getAsJsonArray("pages");
	}

	private static JsonObject formPage(JsonArray pages, JsonObject completionPage) {
		Long idx = number(s(completionPage, completionPage.has("pageIndex") ? "pageIndex" : "idx"));
		return idx != null && idx >= 0 && idx < pages.size() ? pages.get(idx.intValue()).getAsJsonObject() : new JsonObject();
	}

	/** Every object below e that holds a "params" object (the completion pages), in order. */
	private static List<JsonObject> completionPages(JsonElement e) {
		List<JsonObject> out = new ArrayList<>();
		if (e.isJsonArray()) {
			for (JsonElement x : e.getAsJsonArray()) {
				out.addAll(completionPages(x));
			}
		} else if (e.isJsonObject() && e.getAsJsonObject().has("params") && e.getAsJsonObject().get("params").isJsonObject()) {
			out.add(e.getAsJsonObject());
		} else if (e.isJsonObject()) {
			for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
				out.addAll(completionPages(x.getValue()));
			}
		}
		return out;
	}

	/** The record of that kind and id that the user wrote or is a driver in, or null. */
	private JsonObject record(long uid, String kind, String id) {
		JsonObject r = find(arr("completed"), "id", id);
		return r != null && s(r, "kind").equals(kind) && involves(r, uid) ? r : null;
	}

	private static boolean involves(JsonObject r, long uid) {
		String u = String.valueOf(uid);
		return s(r, "owner").equals(u) || s(r, "driver1").equals(u) || s(r, "driver2").equals(u);
	}

	private static JsonObject attach(JsonObject record, String content) {
		if (record == null) {
			return obj("status", "0");
		}
		JsonElement a = parse(content);
		record.getAsJsonArray("attachments").add(obj("filename", first(a, "filename"), "type", first(a, "type"),
				"desc", first(a, "desc"), "image", first(a, "image")));
		return obj("status", "1");
	}

	private static JsonObject finish(JsonObject record) {
		if (record != null) {
			record.addProperty("finished", true);
		}
		return obj("status", record == null ? "0" : "1");
	}

	/** The rows of the completed-* lists: the user's records joined with car, creator and drivers, filtered by condition. */
	private JsonArray completed(long uid, String kind, String condition) {
		JsonArray out = new JsonArray();
		for (JsonElement e : arr("completed")) {
			JsonObject r = e.getAsJsonObject();
			if (!s(r, "kind").equals(kind) || !involves(r, uid)) {
				continue;
			}
			JsonObject car = car(s(r, "carID"));
			JsonObject data = car == null ? new JsonObject() : car.getAsJsonObject("data");
			JsonObject row = obj("id", r.get("id"), "created_at", r.get("created_at"), "carID", r.get("carID"), "type", r.get("type"),
					"Reg_No", s(data, "Reg_No"), "Make", s(data, "Make"), "Model", s(data, "Model"));
			String[][] people = {{"Creator", "owner"}, {"User_1", "driver1"}, {"User_2", "driver2"}};
			for (String[] p : people) {
				JsonObject u = find(arr("users"), "id", s(r, p[1]));
				if (u != null) {
					row.add(p[0] + "_First_Name", u.get("firstName"));
					row.add(p[0] + "_Last_Name", u.get("lastName"));
				}
			}
			if (matches(condition, row)) {
				out.add(row);
			}
		}
		return out;
	}

	/** The PDF of a submitted form: type, car, people, the inputs of every page and the photos with their comments. */
	private byte[] formPdf(JsonObject r) throws Exception {
		boolean handover = s(r, "kind").equals("handover");
		JsonElement form = parse(s(r, "form")), content = parse(s(r, "content"));
		JsonObject definition = definition(s(r, "kind"), form);
		JsonArray pages = formPages(form, definition);
		Map<String, String> labels = new HashMap<>();
		labels(definition, labels);
		labels(form, labels);
		JsonObject car = car(s(r, "carID"));
		JsonObject data = car == null ? new JsonObject() : car.getAsJsonObject("data");
		List<String> lines = new ArrayList<>();
		lines.add("Record no. " + s(r, "id") + ", submitted " + s(r, "created_at") + " by " + name(find(arr("users"), "id", s(r, "owner"))));
		lines.add("Status: " + (r.get("finished").getAsBoolean() ? "finished" : "not finished"));
		lines.add("Type: " + s(r, "type") + (labels.containsKey(s(r, "type")) ? " (" + labels.get(s(r, "type")) + ")" : ""));
		lines.add("Car: " + (car == null ? "-" : s(data, "Reg_No") + " " + s(data, "Make") + " " + s(data, "Model") + " (car no. " + s(data, "carID") + ")"));
		lines.add("Driver 1: " + name(find(arr("users"), "id", s(r, "driver1"))));
		lines.add("Driver 2: " + name(find(arr("users"), "id", s(r, "driver2"))));
		lines.add("");
		lines.add("Inputs");
		for (JsonObject page : completionPages(content)) {
			for (Map.Entry<String, JsonElement> p : page.getAsJsonObject("params").entrySet()) {
				if (!List.of("carID", "driverID", "driverPreSelection").contains(p.getKey())) {
					String value = s(page.getAsJsonObject("params"), p.getKey());
					lines.add("  " + labels.getOrDefault(p.getKey(), p.getKey()) + ": " + labels.getOrDefault(value, value));
				}
			}
		}
		List<String> signatureNames = new ArrayList<>(), photos = new ArrayList<>(), signatures = new ArrayList<>();
		for (JsonElement p : pages) {
			if (s(p.getAsJsonObject(), "type").startsWith("SINGATURE_")) {
				signatureNames.add(s(p.getAsJsonObject(), "name"));
			}
		}
		for (JsonElement e : r.getAsJsonArray("attachments")) {
			JsonObject a = e.getAsJsonObject();
			if (signatureNames.contains(s(a, "type")) || s(a, "filename").startsWith("Signature")) {
				signatures.add("  " + labels.getOrDefault(s(a, "type"), s(a, "type")));
			} else {
				photos.add("  " + s(a, "filename") + " (" + s(a, "type") + ")" + (s(a, "desc").isEmpty() ? "" : ": " + s(a, "desc")));
			}
		}
		lines.add("");
		lines.add("Photos: " + photos.size());
		lines.addAll(photos);
		lines.add("Signatures: " + signatures.size());
		lines.addAll(signatures);
		return Documents.pdf(handover ? "Handover protocol" : s(definition, "label.en").isEmpty() ? "Report" : s(definition, "label.en"), lines);
	}

	/** name (item, page or list value) to its English label, gathered from a form definition. */
	private static void labels(JsonElement e, Map<String, String> out) {
		if (e.isJsonArray()) {
			for (JsonElement x : e.getAsJsonArray()) {
				labels(x, out);
			}
		} else if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			String key = o.has("name") ? s(o, "name") : s(o, "value");
			JsonElement label = o.has("label") ? o.get("label") : o.get("title");
			if (!key.isEmpty() && label != null && label.isJsonObject() && label.getAsJsonObject().has("en")) {
				out.put(key, s(label.getAsJsonObject(), "en"));
			}
			for (Map.Entry<String, JsonElement> x : o.entrySet()) {
				labels(x.getValue(), out);
			}
		}
	}

	// ---- driver licences

	private static boolean validHash(JsonObject user, String hash) {
		for (JsonElement h : user.getAsJsonArray("licenseHashes")) {
			if (!hash.trim().isEmpty() && h.getAsString().equalsIgnoreCase(hash.trim())) {
				return true;
			}
		}
		return false;
	}

	private JsonObject addLicense(JsonObject user, String file, String status, String comment) {
		byte[] image = decode(file);
		if (image == null) {
			return obj("status", "0");
		}
		long id = 0;
		for (JsonElement u : arr("users")) {
			id = Math.max(id, maxId(u.getAsJsonObject().getAsJsonArray("licenses"), "id"));
		}
		String ext = image[0] == (byte) 0xFF ? "jpg" : image[0] == 'G' ? "gif" : "png";
		user.getAsJsonArray("licenses").add(obj("id", id + 1, "created_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
				"attachment_filename", "license-" + (id + 1) + "." + ext, "controlled_status", status, "controlled_comment", comment,
				"image", obj("b64", b64(image))));
		return obj("status", "1");
	}

	// ---- drive to work

	/** Every user has a drive-to-work record, with the current and the previous month listed (OPEN when new). */
	private static void openMonths(JsonObject user) {
		if (!user.has("driveToWork")) {
			user.add("driveToWork", obj("intro", new JsonObject(), "update_distance", true, "distance", 0, "limit_year", 0, "months", new JsonArray()));
		}
		JsonObject d = user.getAsJsonObject("driveToWork");
		for (YearMonth ym : List.of(YearMonth.now().minusMonths(1), YearMonth.now())) {
			if (month(d, String.valueOf(ym.getYear()), String.valueOf(ym.getMonthValue())) == null) {
				d.getAsJsonArray("months").add(obj("year", ym.getYear(), "month", ym.getMonthValue(), "status", "OPEN", "days", new JsonArray()));
			}
		}
	}

	private static JsonObject month(JsonObject d, String year, String month) {
		for (JsonElement e : d.getAsJsonArray("months")) {
			if (s(e.getAsJsonObject(), "year").equals(year.trim()) && s(e.getAsJsonObject(), "month").equals(month.trim())) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonObject driveToWork(JsonObject user, String language) {
		JsonObject d = user.getAsJsonObject("driveToWork");
		JsonObject intro = d.getAsJsonObject("intro");
		List<JsonObject> months = new ArrayList<>();
		for (JsonElement e : d.getAsJsonArray("months")) {
			months.add(e.getAsJsonObject());
		}
		months.sort(Comparator.comparingInt((JsonObject m) -> m.get("year").getAsInt() * 100 + m.get("month").getAsInt()).reversed());
		JsonArray items = new JsonArray();
		months.forEach(items::add);
		return obj("intro", s(intro, intro.has(language) ? language : "en"), "update_distance", d.get("update_distance"),
				"distance", d.get("distance"), "limit_year", d.get("limit_year"), "items", items);
	}

	/**
	 * Sets the days of an OPEN month (only days of that month count; the yearly limit holds) and
	 * answers that month alone, as the app reads items[0] as the stored days.
	 */
	private static JsonObject saveDays(JsonObject d, String year, String month, String days) {
		JsonObject m = month(d, year, month);
		if (m == null) {
			return obj("status", "0", "items", new JsonArray());
		}
		TreeSet<String> chosen = new TreeSet<>();
		String prefix = String.format("%04d-%02d-", m.get("year").getAsInt(), m.get("month").getAsInt());
		for (String day : days.split(",")) {
			try {
				if (day.trim().startsWith(prefix) && LocalDate.parse(day.trim()) != null) {
					chosen.add(day.trim());
				}
			} catch (Exception e) {
				// not a day of that month
			}
		}
		int inYear = chosen.size(), limit = d.get("limit_year").getAsInt();
		for (JsonElement e : d.getAsJsonArray("months")) {
			if (e != m && s(e.getAsJsonObject(), "year").equals(s(m, "year"))) {
				inYear += e.getAsJsonObject().getAsJsonArray("days").size();
			}
		}
		boolean ok = "OPEN".equals(s(m, "status")) && (limit <= 0 || inYear <= limit);
		if (ok) {
			JsonArray stored = new JsonArray();
			chosen.forEach(stored::add);
			m.add("days", stored);
		}
		JsonArray items = new JsonArray();
		items.add(m);
		return obj("status", ok ? "1" : "0", "items", items);
	}

	// ---- JSON helpers

	private JsonArray arr(String name) {
		return state.getAsJsonArray(name);
	}

	private static String get(Map<String, String> f, String key) {
		return f.getOrDefault(key, "");
	}

	/** The value as text ("" for missing or null); "a.b" reads a nested object. */
	private static String s(JsonObject o, String key) {
		int dot = key.indexOf('.');
		if (dot > 0 && o != null && o.has(key.substring(0, dot)) && o.get(key.substring(0, dot)).isJsonObject()) {
			return s(o.getAsJsonObject(key.substring(0, dot)), key.substring(dot + 1));
		}
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static JsonObject find(JsonArray a, String key, String value) {
		for (JsonElement e : a == null ? new JsonArray() : a) {
			if (e.isJsonObject() && value != null && s(e.getAsJsonObject(), key).equalsIgnoreCase(value.trim())) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** "key=value,key=value": every pair must match the object's value; "" matches everything. */
	private static boolean matches(String condition, JsonObject o) {
		for (String part : condition.split(",")) {
			int i = part.indexOf('=');
			if (i > 0 && !s(o, part.substring(0, i).trim()).equals(part.substring(i + 1).trim())) {
				return false;
			}
		}
		return true;
	}

	private static long maxId(JsonArray a, String key) {
		long max = 0;
		for (JsonElement e : a) {
			max = Math.max(max, e.getAsJsonObject().get(key).getAsLong());
		}
		return max;
	}

	/** The first plain value stored under key anywhere below e, or null. */
	private static String first(JsonElement e, String key) {
		if (e != null && e.isJsonObject()) {
			JsonElement v = e.getAsJsonObject().get(key);
			if (v != null && v.isJsonPrimitive()) {
				return v.getAsString();
			}
			for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
				String found = first(x.getValue(), key);
				if (found != null) {
					return found;
				}
			}
		} else if (e != null && e.isJsonArray()) {
			for (JsonElement x : e.getAsJsonArray()) {
				String found = first(x, key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static JsonArray firstArray(JsonElement e, String key) {
		if (e.isJsonObject()) {
			JsonElement v = e.getAsJsonObject().get(key);
			if (v != null && v.isJsonArray()) {
				return v.getAsJsonArray();
			}
			for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
				JsonArray found = firstArray(x.getValue(), key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Long number(String s) {
		try {
			return s == null ? null : Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static JsonElement parse(String json) {
		try {
			return new JsonParser().parse(json);
		} catch (Exception e) {
			return JsonNull.INSTANCE;
		}
	}

	/** Base64 as the app sends it (line breaks allowed); null when it is not base64 or empty. */
	private static byte[] decode(String b64) {
		try {
			byte[] bytes = Base64.getDecoder().decode(b64.replaceAll("\\s", ""));
			return bytes.length == 0 ? null : bytes;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static String b64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
					: v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
					: new JsonPrimitive(v.toString()));
		}
		return o;
	}

}
