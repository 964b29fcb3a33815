/*
 * A replacement of the app's server for local runs and tests, since the real one can't be had. It is an
 * HTTPS server on 127.0.0.1:443 that answers every tagged POST the app sends (form-encoded or JSON, to any of
 * the code's host names, which stubs/hosts points at 127.0.0.1) from the accounts and contacts kept in a
 * plain JSON data file. The file is made by the server when it is missing, kept in memory while it runs and
 * rewritten on each change. The answers have the forms the app's callers parse: JSON objects whose "success"
 * and "error" are strings of numbers, and plain text bodies (the uid, the last export time, "Count=<n>",
 * "Done!").
 *
 * Start it alone with: java -cp <test class path> keeper.server.KeeperServer [data file]
 * (data file stubs/data/keeper-data.json if none is given), from the project's root, where it finds
 * stubs/server.p12.
 *
 * The key files were made with the JDK's keytool (bcprov-jdk18on 1.80 from Maven Central for BKS):
 *   keytool -genkeypair -alias keeper -keyalg RSA -keysize 2048 -validity 36500 -dname CN=backend.example
 *     -ext SAN=dns:backend.example,dns:api.keeper.example,dns:api.contacts.example,dns:cloud.example,
 *     dns:contacts-backup.example,dns:contacts-sync.example,dns:export.example (one argument, no spaces)
 *     -storetype PKCS12 -keystore stubs/server.p12 -storepass keeper-server -keypass keeper-server
 *   keytool -exportcert -alias keeper -keystore stubs/server.p12 -storepass keeper-server -rfc -file keeper.pem
 *   keytool -importcert -noprompt -alias keeper -file keeper.pem -keystore src/main/res/raw/sslcert.bks
 *     -storetype BKS -providerpath ~/.m2/repository/org/bouncycastle/bcprov-jdk18on/1.80/bcprov-jdk18on-1.80.jar
 *     -provider org.bouncycastle.jce.provider.BouncyCastleProvider -storepass KEYSTORE_PASSWORD
 */
package keeper.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeeperServer implements HttpHandler {

	private static final String KEY_FILE = "stubs/server.p12";
	private static final String KEY_PASSWORD = "keeper-server";
	private static final String EXPORT_PATH = "keeperExportAllMysqli.php";

	private HttpsServer server;
	private File dataFile;
	private JSONObject data;

	public static KeeperServer start(File dataFile) throws Exception {

		KeeperServer keeper = new KeeperServer();
		keeper.dataFile = dataFile;
		if (dataFile.exists()) {
			keeper.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		} else {
			keeper.data = new JSONObject();
			keeper.data.put("next_uid", 1);
			keeper.data.put("users", new JSONArray());
			keeper.save();
		}

		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(KEY_FILE);
		try {
			keys.load(in, KEY_PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, KEY_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		keeper.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		keeper.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		keeper.server.createContext("/", keeper);
		keeper.server.start();
		return keeper;
	}

	public void stop() {

		server.stop(0);
	}

	public static void main(String[] args) throws Exception {

		File file = new File(args.length > 0 ? args[0] : "stubs/data/keeper-data.json");
		start(file);
		System.out.println("KeeperServer on https://127.0.0.1:443, data in " + file);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {

		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();

		String answer;
		try {
			answer = answer(body, exchange.getRequestURI().getPath().endsWith(EXPORT_PATH));
		} catch (Exception e) {
			e.printStackTrace();
			answer = "error";
		}

		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		boolean json = answer.startsWith("{") || answer.startsWith("[");
		exchange.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + "; charset=UTF-8");
		exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	/**
	 * A JSON array (export, delete) is a list of requests, each with its own tag; their answers are
	 * returned one a line. A JSON object is one request, anything else a form.
	 */
	private String answer(String body, boolean export) throws Exception {

		if (body.startsWith("[")) {
			JSONArray requests = new JSONArray(body);
			StringBuilder answers = new StringBuilder();
			for (int i = 0; i < requests.length(); i++) {
				answers.append(i > 0 ? "\n" : "").append(request(requests.getJSONObject(i), false, export));
			}
			return answers.length() > 0 ? answers.toString() : "Done!";
		}
		if (body.startsWith("{")) {
			return request(new JSONObject(body), false, export);
		}
		JSONObject form = new JSONObject();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return request(form, true, export);
	}

	private String request(JSONObject r, boolean form, boolean export) throws Exception {

		String tag = r.optString("tag");
		JSONObject user;
		JSONObject contact;
		JSONArray contacts;

		// Account requests, by e-mail
		if (tag.equals("register_new")) {
			if (userByEmail(r.optString("email")) != null) {
				return failure(tag, 2, "User already existed");
			}
			String now = now();
			user = new JSONObject();
			user.put("uid", String.valueOf(data.getInt("next_uid")));
			data.put("next_uid", data.getInt("next_uid") + 1);
			user.put("name", r.optString("name"));
			user.put("email", r.optString("email").trim());
			user.put("password", r.optString("password"));
			user.put("msisdn", r.optString("msisdn"));
			user.put("visible", "1");
			user.put("web", "");
			user.put("bio", "");
			user.put("created_at", now);
			user.put("updated_at", now);
			user.put("last_export", "");
			user.put("contacts", new JSONArray());
			data.getJSONArray("users").put(user);
			save();
			return userAnswer(tag, user);
		}
		if (tag.equals("login") && form) {
			user = userByEmail(r.optString("email"));
			if (user == null || !user.getString("password").equals(r.optString("password"))) {
				return failure(tag, 1, "Incorrect email or password!");
			}
			return userAnswer(tag, user);
		}
		if (tag.equals("login") || tag.equals("add")) {
			// the uid alone, as plain text
			user = userByEmail(r.optString("email"));
			return user == null ? "" : user.getString("uid");
		}
		if (tag.equals("fpsw")) {
			if (userByEmail(r.optString("email")) == null) {
				return failure(tag, 1, "There is no user with this email");
			}
			JSONObject answer = new JSONObject();
			answer.put("tag", tag);
			answer.put("success", "1");
			answer.put("error", "0");
			return answer.toString();
		}
		if (tag.equals("search_users")) {
			String key = r.optString("key").toLowerCase(Locale.ROOT);
			JSONArray emails = new JSONArray();
			JSONArray users = data.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				String email = users.getJSONObject(i).getString("email");
				if (email.toLowerCase(Locale.ROOT).contains(key)) {
					emails.put(email);
				}
			}
			JSONObject answer = new JSONObject();
			answer.put("tag", tag);
			answer.put("success", "1");
			answer.put("error", "0");
			answer.put("user", emails);
			return answer.toString();
		}

		// Contacts requests, by uid
		user = userByUid(r.optString("uid"));
		if (tag.equals("view_in_cloud") || tag.equals("view_in_cloud_merge")) {
			return user == null ? "[]" : view(user, tag.equals("view_in_cloud_merge")).toString();
		}
		if (tag.equals("import")) {
			JSONObject answer = new JSONObject();
			if (user != null) {
				JSONArray view = view(user, true);
				for (int i = 0; i < view.length(); i++) {
					String name = view.getJSONObject(i).names().getString(0);
					answer.put(name, view.getJSONObject(i).getJSONObject(name));
				}
			}
			return answer.toString();
		}
		if (tag.equals("lastexporttime")) {
			return user == null ? "" : user.getString("last_export");
		}
		if (user == null) {
			return "error";
		}
		contacts = user.getJSONArray("contacts");
		String answer;
		if (tag.equals("addcontact") || tag.equals("editcontact")) {
			contact = tag.equals("editcontact") ? contactById(contacts, r.optString("raw_contact_id")) : null;
			if (contact == null) {
				contact = new JSONObject();
				contact.put("star", "0");
				contacts.put(contact);
			}
			contact.put("raw_contact_id", r.optString("raw_contact_id"));
			contact.put("name", r.optString("name"));
			contact.put("raw_contact_type", r.optString("raw_contact_type"));
			contact.put("raw_contact_account", r.optString("raw_contact_account"));
			contact.put("phones", r.optJSONArray("phones") != null ? r.getJSONArray("phones") : new JSONArray());
			contact.put("emails", r.optJSONArray("emails") != null ? r.getJSONArray("emails") : new JSONArray());
			if (export) {
				user.put("last_export", new SimpleDateFormat("dd-MM-yyyy kk:mm:ss", Locale.ROOT).format(new Date()));
			}
			answer = tag.equals("addcontact") ? "Count=" + contacts.length() : "Done!";
		} else if (tag.equals("deletecontact")) {
			if (!remove(contacts, r.optString("raw_contact_id"))) {
				return "error";
			}
			answer = "Count=" + contacts.length();
		} else if (tag.equals("delete")) {
			// a phonebook entry as view() gave it: its ids are those of its phones, e-mails and "0"
			List<String> ids = new ArrayList<String>();
			for (String list : new String[] {"plist", "elist"}) {
				JSONArray items = r.optJSONArray(list);
				for (int i = 0; items != null && i < items.length(); i++) {
					ids.add(items.getJSONObject(i).optString("id"));
				}
			}
			if (r.optJSONObject("0") != null) {
				ids.add(r.getJSONObject("0").optString("id"));
			}
			for (String id : ids) {
				remove(contacts, id);
			}
			answer = "Count=" + contacts.length();
		} else if (tag.equals("deleteall")) {
			user.put("contacts", new JSONArray());
			answer = "Count=0";
		} else if (tag.equals("addstar") || tag.equals("removestar")) {
			contact = contactById(contacts, r.optString("raw_contact_id"));
			if (contact == null) {
				return "error";
			}
			contact.put("star", tag.equals("addstar") ? "1" : "0");
			answer = "Done!";
		} else {
			return "error";
		}
		save();
		return answer;
	}

	/**
	 * The account's contacts sorted by name, each as {name: {plist, elist, raw_contact_type,
	 * raw_contact_account, star, "0": {id}}}. Merged, contacts of the same name are one entry with
	 * all their distinct phones and e-mails, starred if any of them is.
	 */
	private JSONArray view(JSONObject user, boolean merge) throws JSONException {

		List<JSONObject> contacts = new ArrayList<JSONObject>();
		JSONArray all = user.getJSONArray("contacts");
		for (int i = 0; i < all.length(); i++) {
			contacts.add(all.getJSONObject(i));
		}
		Collections.sort(contacts, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return a.optString("name").toUpperCase(Locale.ROOT).compareTo(b.optString("name").toUpperCase(Locale.ROOT));
			}
		});

		JSONArray view = new JSONArray();
		JSONObject last = null;
		String lastName = null;
		for (JSONObject contact : contacts) {
			String name = contact.getString("name");
			if (merge && name.equals(lastName)) {
				add(last.getJSONArray("plist"), contact.getJSONArray("phones"), "phone");
				add(last.getJSONArray("elist"), contact.getJSONArray("emails"), "email");
				if (contact.getString("star").equals("1")) {
					last.put("star", "1");
				}
				continue;
			}
			JSONObject entry = new JSONObject();
			entry.put("plist", new JSONArray());
			entry.put("elist", new JSONArray());
			add(entry.getJSONArray("plist"), contact.getJSONArray("phones"), "phone");
			add(entry.getJSONArray("elist"), contact.getJSONArray("emails"), "email");
			entry.put("raw_contact_type", contact.getString("raw_contact_type"));
			entry.put("raw_contact_account", contact.getString("raw_contact_account"));
			entry.put("star", contact.getString("star"));
			entry.put("0", new JSONObject().put("id", contact.getString("raw_contact_id")));
			view.put(new JSONObject().put(name, entry));
			last = entry;
			lastName = name;
		}
		return view;
	}

	// Appends the items of from whose key value to is still without
	private static void add(JSONArray to, JSONArray from, String key) throws JSONException {

		for (int i = 0; i < from.length(); i++) {
			boolean found = false;
			for (int j = 0; j < to.length() && !found; j++) {
				found = to.getJSONObject(j).optString(key).equals(from.getJSONObject(i).optString(key));
			}
			if (!found) {
				to.put(from.getJSONObject(i));
			}
		}
	}

	private static JSONObject contactById(JSONArray contacts, String id) throws JSONException {

		for (int i = 0; i < contacts.length(); i++) {
			if (contacts.getJSONObject(i).getString("raw_contact_id").equals(id.trim())) {
				return contacts.getJSONObject(i);
			}
		}
		return null;
	}

	private static boolean remove(JSONArray contacts, String id) throws JSONException {

		for (int i = 0; i < contacts.length(); i++) {
			if (contacts.getJSONObject(i).getString("raw_contact_id").equals(id.trim())) {
				contacts.remove(i);
				return true;
			}
		}
		return false;
	}

	private JSONObject userByEmail(String email) throws JSONException {

		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email.trim())) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	// The app keeps the uid as it read it, line by line with "\n" appended
	private JSONObject userByUid(String uid) throws JSONException {

		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("uid").equals(uid.trim())) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	private static String userAnswer(String tag, JSONObject user) throws JSONException {

		JSONObject answer = new JSONObject();
		answer.put("tag", tag);
		answer.put("success", "1");
		answer.put("error", "0");
		answer.put("uid", user.getString("uid"));
		JSONObject u = new JSONObject();
		for (String key : new String[] {"name", "email", "password", "msisdn", "visible", "web", "bio", "created_at", "updated_at"}) {
			u.put(key, user.getString(key));
		}
		answer.put("user", u);
		return answer.toString();
	}

	private static String failure(String tag, int error, String message) throws JSONException {

		JSONObject answer = new JSONObject();
		answer.put("tag", tag);
		answer.put("success", "0");
		answer.put("error", String.valueOf(error));
		answer.put("error_msg", message);
		return answer.toString();
	}

	private static String now() {

		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}

	private void save() throws IOException, JSONException {

		if (dataFile.getAbsoluteFile().getParentFile() != null) {
			dataFile.getAbsoluteFile().getParentFile().mkdirs();
		}
		Files.write(dataFile.toPath(), data.toString(2).getBytes(StandardCharsets.UTF_8));
	}
}
