// Stand-in for eBay: the Trading API calls the back end makes (POST /ws/api.dll), answered from
// the Market. An unknown token, item, seller, site or message gives Ack Failure with
// Errors/LongMessage; GetItem of an item with a "warning" gives Ack Warning.
package ebay;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONObject;

public class TradingApi {
	private final Market market;

	TradingApi(Market market) {
		this.market = market;
	}

	static String esc(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void tag(StringBuilder b, String name, Object value) {
		b.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
	}

	private static String text(Element e, String path) {
		for (String name : path.split("/")) {
			e = e == null ? null : e.element(name);
		}
		return e == null ? null : e.getTextTrim();
	}

	private String failure(String call, String message) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + call + "Response xmlns=\"urn:ebay:apis:eBLBaseComponents\"><Timestamp>"
				+ Market.iso(Instant.now()) + "</Timestamp><Ack>Failure</Ack><Errors><ShortMessage>" + esc(message)
				+ "</ShortMessage><LongMessage>" + esc(message) + "</LongMessage><ErrorCode>10007</ErrorCode>"
				+ "<SeverityCode>Error</SeverityCode></Errors><Version>827</Version></" + call + "Response>";
	}

	private static String success(String call, CharSequence body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + call + "Response xmlns=\"urn:ebay:apis:eBLBaseComponents\"><Timestamp>"
				+ Market.iso(Instant.now()) + "</Timestamp><Ack>Success</Ack><Version>827</Version>" + body + "</" + call + "Response>";
	}

	String[] answer(String call, String siteId, String body) throws Exception {
		Element request = DocumentHelper.parseText(body).getRootElement();
		JSONObject caller = market.sellerByToken(text(request, "RequesterCredentials/eBayAuthToken"));
		String xml;
		if (caller == null) {
			xml = failure(call, "Invalid token: the auth token is not known.");
		} else if ("GetItem".equals(call)) {
			xml = getItem(request);
		} else if ("GetSellerList".equals(call)) {
			xml = getSellerList(request);
		} else if ("GetCategories".equals(call)) {
			xml = getCategories(siteId);
		} else if ("GetMyMessages".equals(call) || "ReviseMyMessages".equals(call) || "AddMemberMessageRTQ".equals(call)) {
			xml = messages(call, request, caller);
		} else {
			xml = failure(call, "Unsupported API call " + call + ".");
		}
		return new String[] { "200", "text/xml", xml };
	}

	private String categoryName(JSONObject item) {
		for (JSONObject c : market.list("categories")) {
			if (c.getString("id").equals(item.optString("categoryId")) && c.get("siteId").toString().equals(item.get("siteId").toString())) {
				return c.getString("name");
			}
		}
		return "";
	}

	private static List<JSONObject> variations(JSONObject item) {
		JSONObject v = item.optJSONObject("variations");
		return v == null ? List.of() : Market.list(v, "list");
	}

	private static int quantitySold(JSONObject item) {
		List<JSONObject> vs = variations(item);
		return vs.isEmpty() ? item.optInt("quantitySold") : vs.stream().mapToInt(v -> v.optInt("quantitySold")).sum();
	}

	private static String price(JSONObject item) {
		List<JSONObject> vs = variations(item);
		return item.has("price") || vs.isEmpty() ? item.optString("price", "0") : vs.stream()
				.map(v -> v.getString("price")).min((a, b) -> Double.compare(Double.parseDouble(a), Double.parseDouble(b))).get();
	}

	private String timeLeft(JSONObject item) {
		long seconds = Duration.between(Instant.now(), market.time(item.getString("endTime"))).getSeconds();
		return seconds <= 0 ? "PT0S" : Duration.ofSeconds(seconds).toString();
	}

	/** The item's common elements; full adds what GetItem alone returns. */
	private void item(StringBuilder b, JSONObject item, boolean full) {
		String currency = item.getString("currency");
		JSONObject site = market.site(item.get("siteId").toString());
		b.append("<Item>");
		tag(b, "ItemID", item.getString("itemId"));
		b.append("<ListingDetails>");
		tag(b, "StartTime", Market.iso(market.time(item.getString("startTime"))));
		tag(b, "EndTime", Market.iso(market.time(item.getString("endTime"))));
		b.append("</ListingDetails>");
		tag(b, "Site", site == null ? "" : site.getString("name"));
		tag(b, "SKU", item.optString("sku"));
		tag(b, "Title", item.getString("title"));
		tag(b, "Location", item.optString("location"));
		tag(b, "Country", item.optString("country"));
		tag(b, "HitCount", item.optInt("hitCount"));
		tag(b, "Currency", currency);
		b.append("<StartPrice currencyID=\"").append(currency).append("\">").append(esc(price(item))).append("</StartPrice>");
		b.append("<SellingStatus>");
		tag(b, "QuantitySold", quantitySold(item));
		if (full) {
			b.append("<CurrentPrice currencyID=\"").append(currency).append("\">").append(esc(price(item))).append("</CurrentPrice>");
		}
		b.append("</SellingStatus>");
		tag(b, "TimeLeft", timeLeft(item));
		if (full) {
			tag(b, "ListingType", item.optString("listingType", "FixedPriceItem"));
			b.append("<PrimaryCategory>");
			tag(b, "CategoryID", item.optString("categoryId"));
			tag(b, "CategoryName", categoryName(item));
			b.append("</PrimaryCategory><PictureDetails>");
			JSONArray pictures = item.optJSONArray("pictures");
			for (int i = 0; pictures != null && i < pictures.length(); i++) {
				tag(b, "PictureURL", pictures.getString(i));
			}
			b.append("</PictureDetails><Seller>");
			tag(b, "UserID", item.getString("seller"));
			b.append("</Seller><ShippingDetails>");
			for (JSONObject s : Market.list(item, "shipping")) {
				String name = s.optBoolean("international") ? "InternationalShippingServiceOption" : "ShippingServiceOptions";
				b.append('<').append(name).append('>');
				tag(b, "ShippingService", s.getString("service"));
				b.append("<ShippingServiceCost currencyID=\"").append(currency).append("\">").append(esc(s.getString("cost")))
						.append("</ShippingServiceCost></").append(name).append('>');
			}
			b.append("</ShippingDetails>");
		}
		List<JSONObject> vs = variations(item);
		if (!vs.isEmpty()) {
			b.append("<Variations>");
			for (JSONObject v : vs) {
				b.append("<Variation>");
				if (full) {
					tag(b, "SKU", v.optString("sku"));
				}
				b.append("<StartPrice currencyID=\"").append(currency).append("\">").append(esc(v.getString("price"))).append("</StartPrice>");
				if (full) {
					b.append("<SellingStatus>");
					tag(b, "QuantitySold", v.optInt("quantitySold"));
					b.append("</SellingStatus><VariationSpecifics>");
					JSONObject specifics = v.getJSONObject("specifics");
					for (String name : specifics.keySet().stream().sorted().collect(Collectors.toList())) {
						b.append("<NameValueList>");
						tag(b, "Name", name);
						tag(b, "Value", specifics.getString(name));
						b.append("</NameValueList>");
					}
					b.append("</VariationSpecifics>");
				}
				b.append("</Variation>");
			}
			JSONObject pictures = item.getJSONObject("variations").optJSONObject("pictures");
			if (full && pictures != null) {
				b.append("<Pictures>");
				tag(b, "VariationSpecificName", item.getJSONObject("variations").getString("specificName"));
				for (String value : pictures.keySet().stream().sorted().collect(Collectors.toList())) {
					b.append("<VariationSpecificPictureSet>");
					tag(b, "VariationSpecificValue", value);
					tag(b, "PictureURL", pictures.getString(value));
					b.append("</VariationSpecificPictureSet>");
				}
				b.append("</Pictures>");
			}
			b.append("</Variations>");
		}
		b.append("</Item>");
	}

	private String getItem(Element request) {
		JSONObject item = market.item(text(request, "ItemID"));
		if (item == null) {
			return failure("GetItem", "The item ID " + text(request, "ItemID") + " is invalid or not found.");
		}
		StringBuilder b = new StringBuilder();
		item(b, item, true);
		String xml = success("GetItem", b);
		// An item with a warning answers Ack Warning, the warning beside the full item.
		return !item.has("warning") ? xml : xml.replace("<Ack>Success</Ack>", "<Ack>Warning</Ack><Errors><ShortMessage>"
				+ esc(item.getString("warning")) + "</ShortMessage><LongMessage>" + esc(item.getString("warning"))
				+ "</LongMessage><SeverityCode>Warning</SeverityCode></Errors>");
	}

	/** The seller's items that end within the window, one page of them. */
	private String getSellerList(Element request) {
		String userId = text(request, "UserID");
		if (market.seller(userId) == null) {
			return failure("GetSellerList", "The user " + userId + " is not found.");
		}
		Instant from = Instant.parse(text(request, "EndTimeFrom"));
		Instant to = Instant.parse(text(request, "EndTimeTo"));
		List<JSONObject> items = market.list("items").stream().filter(i -> i.getString("seller").equals(userId))
				.filter(i -> !market.time(i.getString("endTime")).isBefore(from) && !market.time(i.getString("endTime")).isAfter(to))
				.collect(Collectors.toList());
		int perPage = Integer.parseInt(text(request, "Pagination/EntriesPerPage"));
		String pageText = text(request, "Pagination/PageNumber");
		int page = pageText == null ? 1 : Integer.parseInt(pageText);
		int pages = (items.size() + perPage - 1) / perPage;
		StringBuilder b = new StringBuilder("<PaginationResult>");
		tag(b, "TotalNumberOfPages", pages);
		tag(b, "TotalNumberOfEntries", items.size());
		b.append("</PaginationResult><ItemArray>");
		for (JSONObject item : items.subList(Math.min((page - 1) * perPage, items.size()), Math.min(page * perPage, items.size()))) {
			item(b, item, false);
		}
		b.append("</ItemArray>");
		tag(b, "PageNumber", page);
		return success("GetSellerList", b);
	}

	private String getCategories(String siteId) {
		if (siteId == null || market.site(siteId) == null) {
			return failure("GetCategories", "Site " + siteId + " is not known.");
		}
		List<JSONObject> categories = market.list("categories").stream().filter(c -> c.get("siteId").toString().equals(siteId))
				.collect(Collectors.toList());
		StringBuilder b = new StringBuilder("<CategoryArray>");
		for (JSONObject c : categories) {
			b.append("<Category>");
			tag(b, "CategoryID", c.getString("id"));
			tag(b, "CategoryLevel", c.getInt("level"));
			tag(b, "CategoryName", c.getString("name"));
			tag(b, "CategoryParentID", c.optString("parentId", c.getString("id")));
			tag(b, "LeafCategory", c.optBoolean("leaf"));
			b.append("</Category>");
		}
		b.append("</CategoryArray>");
		tag(b, "CategoryCount", categories.size());
		return success("GetCategories", b);
	}

	private String messages(String call, Element request, JSONObject seller) {
		if ("AddMemberMessageRTQ".equals(call)) {
			String parent = text(request, "MemberMessage/ParentMessageID");
			JSONObject message = Market.find(seller, "messages", "externalMessageId", parent);
			if (message == null) {
				return failure(call, "The parent message " + parent + " is not found.");
			}
			message.append("replies", new JSONObject().put("itemId", text(request, "ItemID"))
					.put("recipientId", text(request, "MemberMessage/RecipientID")).put("body", text(request, "MemberMessage/Body"))
					.put("emailCopyToSender", text(request, "MemberMessage/EmailCopyToSender")));
			message.put("replied", true);
			return success(call, "");
		}
		String id = text(request, "MessageIDs/MessageID");
		JSONObject message = Market.find(seller, "messages", "messageId", id);
		if (id != null && message == null) {
			return failure(call, "The message ID " + id + " is invalid.");
		}
		if ("ReviseMyMessages".equals(call)) {
			message.put("read", Boolean.parseBoolean(text(request, "Read")));
			message.put("flagged", Boolean.parseBoolean(text(request, "Flagged")));
			return success(call, "");
		}
		boolean full = "ReturnMessages".equals(text(request, "DetailLevel"));
		StringBuilder b = new StringBuilder("<Messages>");
		for (JSONObject m : full ? List.of(message) : Market.list(seller, "messages")) {
			message(b, m, seller, full);
		}
		b.append("</Messages>");
		return success(call, b);
	}

	private void message(StringBuilder b, JSONObject m, JSONObject seller, boolean full) {
		JSONObject item = market.item(m.optString("itemId"));
		b.append("<Message>");
		tag(b, "Sender", m.getString("sender"));
		tag(b, "SendingUserID", m.optString("sendingUserId", m.getString("sender")));
		tag(b, "RecipientUserID", seller.getString("userId"));
		tag(b, "SendToName", seller.getString("userId"));
		tag(b, "Subject", m.getString("subject"));
		tag(b, "MessageID", m.getString("messageId"));
		tag(b, "ExternalMessageID", m.optString("externalMessageId"));
		tag(b, "Flagged", m.optBoolean("flagged"));
		tag(b, "Read", m.optBoolean("read"));
		tag(b, "ReceiveDate", Market.iso(market.time(m.getString("receiveDate"))));
		tag(b, "ExpirationDate", Market.iso(market.time(m.getString("receiveDate")).plus(Duration.ofDays(365))));
		tag(b, "ItemID", m.optString("itemId"));
		b.append("<ResponseDetails>");
		tag(b, "ResponseEnabled", m.optBoolean("responseEnabled", true));
		tag(b, "ResponseURL", "https://contact.ebay.com/ws/eBayISAPI.dll?M2MContact&item=" + m.optString("itemId"));
		b.append("</ResponseDetails><Folder>");
		tag(b, "FolderID", m.optInt("folderId"));
		b.append("</Folder>");
		tag(b, "MessageType", m.optString("messageType", "AskSellerQuestion"));
		tag(b, "QuestionType", m.optString("questionType", "General"));
		tag(b, "Replied", m.optBoolean("replied"));
		tag(b, "ItemEndTime", item == null ? "" : Market.iso(market.time(item.getString("endTime"))));
		tag(b, "ItemTitle", item == null ? "" : item.getString("title"));
		if (full) {
			tag(b, "Text", m.getString("text"));
			tag(b, "Content", m.optString("content", m.getString("text").replaceAll("<[^>]*>", "")));
		}
		b.append("</Message>");
	}
}
