// Stand-in for the app's PHP web service: the same endpoints under /sns/, data in memory, pictures as files
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {

	private static final String DOMAIN = "5e4c17cc-b2c8-4d38-be7e-05554ef8fc37";
	public static final int PAGE = 5;
	private static final Pattern NAME = Pattern.compile("\\[\"name\"\\] = \"((?:[^\"\\\\]|\\\\.)*)\"");

	public final Map<String, String> devices = Collections.synchronizedMap(new HashMap<>()); // userID -> GCM regID
	public final List<String> pushes = Collections.synchronizedList(new ArrayList<>()); // "from->to"

	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Set<String>> sync = new HashMap<>(); // syncID -> userIDs pending
	private final List<Story> stories = new ArrayList<>();
	private final List<Comment> comments = new ArrayList<>();
	private final File accounts;
	private final File pictureDir;
	private final HttpServer server;
	private int pictures;

	private static class User {
		String name, status = "", phone, pic = "";
	}

	private record Story(int id, String user, String photo, String when) {
	}

	private record Comment(String story, String user, String text, String when) {
	}

	public Backend(int port, File prosodyDataDir, File pictureDir) throws IOException {
		accounts = new File(prosodyDataDir, DOMAIN.replace("-", "%2d") + "/account_details");
		this.pictureDir = pictureDir;
		pictureDir.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sns/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/sns/".length());
		String type = "text/plain; charset=UTF-8";
		byte[] body = null;
		int code = 200;
		try {
			if (ex.getRequestMethod().equals("GET")) {
				File file = new File(pictureDir, name.substring(name.indexOf('/') + 1));
				if (name.startsWith("pictures/") && !name.contains("..") && file.isFile()) {
					body = Files.readAllBytes(file.toPath());
					type = "image/jpeg";
				}
			} else if (ex.getRequestMethod().equals("POST")) {
				String answer = answer(name, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				body = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
			}
			if (body == null) {
				code = 404;
				body = "Not Found".getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			code = 500;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return fields;
	}

	// the answer of an endpoint, null for an unknown one
	private String answer(String name, Map<String, String> f) throws Exception {
		User u;
		JSONArray rows = new JSONArray();
		switch (name) {
		case "getUser.php":
			if ("true".equals(f.get("clearSync"))) {
				pending(f.get("syncID")).remove(f.get("userID"));
			}
			u = users.get(f.get("userID"));
			if (u == null) {
				return "0";
			}
			return new JSONObject().put("name", u.name).put("StatusMsg", u.status).put("Phone", u.phone)
					.put("Pic", u.pic).toString();
		case "userRegister.php":
			if (users.containsKey(f.get("userID"))) {
				return "0";
			}
			u = new User();
			u.name = accountName(f.get("userID"));
			u.phone = f.getOrDefault("Phone", "");
			users.put(f.get("userID"), u);
			return "1";
		case "profile.php":
			u = users.get(f.get("userId"));
			if (u != null) {
				u.name = f.getOrDefault("userName", u.name);
				u.status = f.getOrDefault("message", u.status);
				if (!"NOCHANGE".equals(f.get("image"))) {
					u.pic = picture(f.get("image"));
				}
			}
			return "1";
		case "SearchUser.php":
			String query = f.get("query").toLowerCase(Locale.ROOT);
			for (Map.Entry<String, User> e : users.entrySet()) {
				u = e.getValue();
				if (!e.getKey().equals(f.get("myId")) && (u.name.toLowerCase(Locale.ROOT).contains(query)
						|| e.getKey().toLowerCase(Locale.ROOT).contains(query))) {
					rows.put(new JSONObject().put("userID", e.getKey()).put("name", u.name)
							.put("StatusMsg", u.status).put("Pic", u.pic));
				}
			}
			return rows.toString();
		case "setSync.php":
			pending(f.get("syncID")).add(f.get("userID"));
			return "1";
		case "getSync.php":
			for (String id : pending(f.get("syncID"))) {
				rows.put(new JSONObject().put("userID", id));
			}
			return rows.length() == 0 ? "0" : rows.toString();
		case "gcmRegister.php":
			devices.put(f.get("userID"), f.get("regID"));
			return "1";
		case "gcmUnregister.php":
			devices.remove(f.get("userID"));
			return "1";
		case "chatNotification.php":
			if (devices.containsKey(f.get("to_userID"))) {
				pushes.add(f.get("from_userID") + "->" + f.get("to_userID"));
			}
			return "1";
		case "Story.php":
			stories.add(new Story(stories.size() + 1, f.get("userId"), picture(f.get("image")), f.get("when")));
			return "1";
		case "getUserStory.php":
			List<Story> page = stories.stream().filter(s -> s.user.equals(f.get("userId")))
					.sorted(Comparator.comparingLong((Story s) -> Long.parseLong(s.when)).thenComparingInt(Story::id).reversed())
					.skip(Integer.parseInt(f.get("limit"))).limit(PAGE).toList();
			List<Comment> oldestFirst = new ArrayList<>(comments);
			oldestFirst.sort(Comparator.comparingLong(c -> Long.parseLong(c.when)));
			for (Story s : page) {
				rows.put(row(s.user, s.when).put("ID", String.valueOf(s.id)).put("photoPath", s.photo)
						.put("comment", JSONObject.NULL));
				for (Comment c : oldestFirst) {
					if (c.story.equals(String.valueOf(s.id))) {
						u = users.get(c.user);
						rows.put(row(c.user, c.when).put("comment", c.text).put("name", u == null ? "" : u.name));
					}
				}
			}
			return rows.toString();
		case "StoryComment.php":
			comments.add(new Comment(f.get("storyID"), f.get("userId"), f.get("comment"), f.get("whenComment")));
			return "1";
		case "deleteStoryComment.php":
			comments.removeIf(c -> c.story.equals(f.get("storyID")) && c.when.equals(f.get("whenComment")));
			return "1";
		default:
			return null;
		}
	}

	// the fields a story row and a comment row of getUserStory.php share
	private static JSONObject row(String user, String when) throws Exception {
		return new JSONObject().put("userId", user + "@" + DOMAIN).put("whenStory", when);
	}

	private Set<String> pending(String syncID) {
		return sync.computeIfAbsent(syncID, k -> new LinkedHashSet<>());
	}

	// stores a base64 JPEG in the picture folder; its path under /sns/
	private String picture(String base64) throws IOException {
		String file = ++pictures + ".jpg";
		Files.write(new File(pictureDir, file).toPath(), Base64.getMimeDecoder().decode(base64));
		return "pictures/" + file;
	}

	// the name given at sign-up, from prosody's account_details store ("" when absent)
	private String accountName(String user) throws IOException {
		File file = new File(accounts, user + ".dat");
		Matcher m = NAME.matcher(file.isFile() ? Files.readString(file.toPath(), StandardCharsets.ISO_8859_1) : "");
		return m.find() ? unescape(m.group(1)) : "";
	}

	// a Lua string body as prosody writes it: \n-style and \ddd byte escapes, UTF-8 bytes
	private static String unescape(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				c = s.charAt(++i);
				if (Character.isDigit(c)) {
					c = (char) Integer.parseInt(s.substring(i, i + 3));
					i += 2;
				} else if ("abfnrtv".indexOf(c) >= 0) {
					c = "\007\b\f\n\r\t\013".charAt("abfnrtv".indexOf(c));
				}
			}
			out.write(c);
		}
		return out.toString(StandardCharsets.UTF_8);
	}
}
