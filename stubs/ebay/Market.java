// Stand-in for eBay: the market the stand-in answers from, loaded from a JSON file (sites,
// categories, sellers with their tokens, messages and promotions, items, the app's ids). Changes
// the calls make (read flags, replies, access tokens) are kept in it for later calls.
package ebay;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Market {
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	public final JSONObject root;
	private final Instant loaded = Instant.now();

	public Market(JSONObject root) {
		this.root = root;
	}

	public static Market load(Path file) throws Exception {
		return new Market(new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
	}

	public JSONObject app() {
		return root.getJSONObject("app");
	}

	public List<JSONObject> list(String name) {
		return list(root, name);
	}

	public static List<JSONObject> list(JSONObject owner, String name) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray array = owner.optJSONArray(name);
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	/** The first object of the named list whose field holds the value, or null. */
	public JSONObject find(String name, String field, Object value) {
		return find(root, name, field, value);
	}

	/** The first object of owner's named list whose field holds the value, or null. */
	public static JSONObject find(JSONObject owner, String name, String field, Object value) {
		for (JSONObject o : list(owner, name)) {
			if (value != null && String.valueOf(value).equals(o.optString(field, null))) {
				return o;
			}
		}
		return null;
	}

	public JSONObject seller(String userId) {
		return find("sellers", "userId", userId);
	}

	public JSONObject sellerByToken(String token) {
		return find("sellers", "token", token);
	}

	public JSONObject item(String itemId) {
		return find("items", "itemId", itemId);
	}

	public JSONObject site(String siteId) {
		return find("sites", "siteId", siteId);
	}

	public JSONObject siteByGlobalId(String globalId) {
		return find("sites", "globalId", globalId);
	}

	/** A time of the market: ISO text, or "+N"/"-N" hours from when the market was loaded. */
	public Instant time(String text) {
		if (text.startsWith("+") || text.startsWith("-")) {
			return loaded.plusSeconds((long) (Double.parseDouble(text) * 3600));
		}
		return Instant.parse(text);
	}

	public static String iso(Instant t) {
		return ISO.format(t);
	}
}
