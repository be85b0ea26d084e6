// Stand-in for eBay: one server answering the back end's calls from a Market. HTTPS on
// 127.0.0.1:443 for api.ebay.com (Trading, OAuth, Marketing; self-signed certificate in
// api.ebay.com.jks) and HTTP on 127.0.0.1:80 for svcs.ebay.com (Finding). It prints one line
// for each call it answers.
// Run: java ebay.EbayStandIn MARKET.json [KEYSTORE]
package ebay;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class EbayStandIn {
	public static final String PASSWORD = "changeit";
	private volatile Market market;
	private final HttpsServer https;
	private final HttpServer http;

	private EbayStandIn(Market market, File keystore) throws Exception {
		this.market = market;
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		for (HttpServer server : new HttpServer[] { https, http }) {
			server.createContext("/", this::handle);
			server.setExecutor(Executors.newFixedThreadPool(8));
			server.start();
		}
	}

	public static EbayStandIn start(Market market, File keystore) throws Exception {
		return new EbayStandIn(market, keystore);
	}

	/** Answers from this market from now on. */
	public void use(Market market) {
		this.market = market;
	}

	public void stop() {
		https.stop(0);
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		File keystore = new File(args.length > 1 ? args[1] : "stubs/ebay/api.ebay.com.jks");
		start(Market.load(Paths.get(args[0])), keystore);
		System.out.println("[eBay stand-in] answering on 127.0.0.1:443 and 127.0.0.1:80 from " + args[0]);
	}

	private void handle(HttpExchange ex) {
		Market market = this.market;
		String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
		int status = 500;
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = ex.getRequestURI().getPath();
			String[] answer;
			synchronized (market) {
				if (path.equals("/ws/api.dll")) {
					call = ex.getRequestHeaders().getFirst("X-EBAY-API-CALL-NAME");
					answer = new TradingApi(market).answer(call, ex.getRequestHeaders().getFirst("X-EBAY-API-SITEID"), body);
				} else if (path.equals("/services/search/FindingService/v1")) {
					call = ex.getRequestHeaders().getFirst("X-EBAY-SOA-OPERATION-NAME");
					answer = new FindingApi(market).answer(call, ex.getRequestHeaders().getFirst("X-EBAY-SOA-SECURITY-APPNAME"),
							ex.getRequestHeaders().getFirst("X-EBAY-SOA-GLOBAL-ID"), body);
				} else if (path.equals("/identity/v1/oauth2/token")) {
					answer = refreshToken(market, ex.getRequestHeaders().getFirst("Authorization"), form(body));
				} else if (path.equals("/sell/marketing/v1/promotion")) {
					answer = promotions(market, ex.getRequestHeaders().getFirst("Authorization"), form(ex.getRequestURI().getRawQuery()));
				} else {
					answer = new String[] { "404", "text/plain", "no such call" };
				}
			}
			status = Integer.parseInt(answer[0]);
			byte[] bytes = answer[2].getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", answer[1] + "; charset=utf-8");
			ex.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
				// the client has gone
			}
		} finally {
			ex.close();
			System.out.println("[eBay stand-in] " + call + " -> " + status);
		}
	}

	static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static String[] json(int status, JSONObject body) {
		return new String[] { String.valueOf(status), "application/json", body.toString() };
	}

	/** The OAuth refresh-token grant: a new access token for the seller whose refresh token it is. */
	private static String[] refreshToken(Market market, String authorization, Map<String, String> form) {
		JSONObject app = market.app();
		String basic = "Basic " + Base64.getEncoder().encodeToString(
				(app.getString("appId") + ":" + app.getString("certId")).getBytes(StandardCharsets.UTF_8));
		if (!basic.equals(authorization)) {
			return json(401, new JSONObject().put("error", "invalid_client").put("error_description", "client authentication failed"));
		}
		JSONObject seller = market.find("sellers", "refreshToken", form.get("refresh_token"));
		if (!"refresh_token".equals(form.get("grant_type")) || seller == null) {
			return json(400, new JSONObject().put("error", "invalid_grant")
					.put("error_description", "the provided authorization refresh token is invalid or was issued to another client"));
		}
		String token = "v^1.1#i^1#" + UUID.randomUUID().toString().replace("-", "");
		seller.put("accessToken", token);
		return json(200, new JSONObject().put("access_token", token).put("expires_in", 7200).put("token_type", "User Access Token"));
	}

	/** The Bearer token's promotions of the status and marketplace asked for, by start date. */
	private static String[] promotions(Market market, String authorization, Map<String, String> query) {
		JSONObject seller = authorization == null ? null
				: market.find("sellers", "accessToken", authorization.replaceFirst("^Bearer ", ""));
		if (seller == null) {
			return json(401, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("errorId", 1001)
					.put("message", "Invalid access token"))));
		}
		int limit = Integer.parseInt(query.getOrDefault("limit", "200"));
		List<JSONObject> found = Market.list(seller, "promotions").stream()
				.filter(p -> !query.containsKey("promotion_status") || p.getString("promotionStatus").equals(query.get("promotion_status")))
				.filter(p -> !query.containsKey("marketplace_id") || p.getString("marketplaceId").equals(query.get("marketplace_id")))
				.sorted(Comparator.comparing((JSONObject p) -> market.time(p.getString("startDate"))))
				.collect(Collectors.toList());
		JSONArray page = new JSONArray();
		for (JSONObject p : found.subList(0, Math.min(limit, found.size()))) {
			page.put(new JSONObject(p.toMap()).put("startDate", Market.iso(market.time(p.getString("startDate")))));
		}
		return json(200, new JSONObject().put("total", found.size()).put("limit", limit).put("offset", 0).put("promotions", page));
	}
}
