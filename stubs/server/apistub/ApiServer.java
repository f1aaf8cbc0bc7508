/*
 * Stand-in for the app's backend (http://api.example), which can't be had: a small working server
 * that answers every path the app calls, computing each answer from stubs/data/catalog.json and
 * the request. It listens on 127.0.0.1 port 80; the JVM's hosts file (stubs/hosts) sends the app's
 * host names there. Tests and the start command run it in-process.
 */
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * One instance holds the parsed catalog and the per-device bookmarks. The static start and stop
 * manage the single HTTP server, which sends every request to handle.
 */
public final class ApiServer {
    /**
     * Page size of every product list: search, top products, new arrivals, bookmarks and deals.
     */
    static final int PRODUCTS_PER_PAGE = 10;
    /**
     * Blog page size used when a request gives no count parameter.
     */
    static final int POSTS_PER_PAGE = 5;
    private static final String DATA = "stubs/data/";
    /**
     * sApi outlives stop(), so bookmarks survive a stop and start; sServer is null while the
     * server is down.
     */
    private static ApiServer sApi;
    private static HttpServer sServer;

    private final JsonObject mData;
    private final Gson mGson = new Gson();
    /** Bookmarked product ids by device. */
    private final Map<String, Set<String>> mBookmarks = new ConcurrentHashMap<>();

    private ApiServer(JsonObject data) {
        mData = data;
    }

    /** Starts the server, once per JVM; a port already taken by it is left as it is. */
    public static synchronized void start() throws IOException {
        // The catalog is read only on the first start in this class loader, so later edits to
        // catalog.json are not seen by a running test run.
        if (sApi == null) {
            sApi = new ApiServer(new Gson().fromJson(
                    new InputStreamReader(Files.newInputStream(Paths.get(DATA + "catalog.json")), StandardCharsets.UTF_8),
                    JsonObject.class));
        }
        if (sServer != null) {
            return;
        }
        try {
            // A backlog of 0 lets the JDK server choose its default queue length.
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException e) {
            // Another class loader of this JVM (a second Robolectric sandbox) already serves it.
            return;
        }
        sServer.createContext("/", sApi::handle);
        // Daemon threads keep the handler pool from holding the JVM open after the tests end.
        sServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "api-stub");
            thread.setDaemon(true);
            return thread;
        }));
        sServer.start();
    }

    /** Stops answering, as a server that is down; start() brings it back with its state. */
    public static synchronized void stop() {
        if (sServer != null) {
            // A delay of 0 closes the listener without waiting for exchanges that are in progress.
            sServer.stop(0);
            sServer = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
            // The body is always read. For POST its form fields are merged over the query
            // parameters, so a field in the body wins over a query field of the same name.
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("POST".equals(exchange.getRequestMethod())) {
                p.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            }
            String path = exchange.getRequestURI().getPath();
            // Every .png path under /img/ gets the same logo file, including the product, deal and
            // post image URLs built below.
            if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(exchange, 200, "image/png", Files.readAllBytes(Paths.get(DATA + "logo.png")));
                return;
            }
            // answer gives null for an unknown path, which becomes a 404. Only the comments page
            // is a String and goes out as HTML; every other answer is serialized as JSON.
            Object answer = answer(path, p);
            if (answer == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof String) {
                send(exchange, 200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", mGson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            // Runtime failures, such as a catalog item missing a field read by str, become a 500
            // whose body is the exception text. IOException passes on to the HTTP server.
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object answer(String path, Map<String, String> p) {
        switch (path) {
            case "/api/products.php":
                // The query words feed the filter, the relevance order and the name highlighting.
                return products(p, search(p), sorter(p.get("sort_by"), words(p.get("q"))), words(p.get("q")));
            case "/api/top_products.php":
                // Top products and new arrivals ignore q and the price filters, but listed still
                // checks the API key, the currency and the excluded shops.
                return products(p, x -> true, sorter("popularity", null), null);
            case "/api/new_arrivals.php":
                return products(p, x -> true, sorter("newest", null), null);
            case "/api/bookmarks.php":
                Set<String> marked = bookmarks(p);
                // An unknown device gets the empty set, so a valid request returns an empty page.
                return products(p, x -> marked.contains(str(x, "id")), sorter("relevance", null), null);
            case "/api/bookmark.php":
                return bookmark(p);
            case "/api/deals.php":
                return deals(p);
            case "/api/autocomplete.php":
                return autocomplete(p.getOrDefault("term", ""));
            case "/api/translate.php":
                return translate(p.getOrDefault("text", ""), p.getOrDefault("to_lang", ""));
            case "/api/shops.php":
                JsonObject shops = new JsonObject();
                shops.add("shops", mData.get("shops"));
                return shops;
            case "/api/has_new_posts.php":
                JsonObject has = new JsonObject();
                // True when the first catalog post's id is greater than last_id; a missing or
                // unparsable last_id counts as 0. An empty posts array makes get(0) throw, which
                // handle turns into a 500.
                has.addProperty("has_new_posts", posts().get(0).getAsJsonObject().get("id").getAsInt() > num(p, "last_id"));
                return has;
            case "/api/disqus.php":
                return comments(p.getOrDefault("url", ""));
            case "/blog/api/get_category_index/":
                return categoryIndex();
            case "/blog/api/get_recent_posts/":
                return postPage(p, x -> true);
            case "/blog/api/get_category_posts/":
                int category = (int) num(p, "id");
                // The category comes from the id parameter and is matched against each post's
                // numeric category list.
                return postPage(p, x -> x.get("categories").getAsJsonArray().contains(new JsonPrimitive(category)));
            case "/blog/api/get_post/":
                return post((int) num(p, "post_id"));
            default:
                return null;
        }
    }

    // ---- products ----

    private Predicate<JsonObject> search(Map<String, String> p) {
        // Query words are lowercased, and price bounds are in the requested currency. For that
        // reason, catalog prices are multiplied by the same rate before they are compared.
        List<String> words = words(p.get("q"));
        double from = num(p, "price_from");
        double to = num(p, "price_to");
        double rate = rate(p);
        return x -> {
            String name = str(x, "name").toLowerCase(Locale.ROOT);
            double price = x.get("price").getAsDouble() * rate;
            // An empty query matches nothing. For q "phone case" with price_from 10, a name such
            // as "Phone case leather brown" passes if its converted price is at least 10. A bound
            // of 0, missing or unparsable, sets no limit.
            return !words.isEmpty() && words.stream().allMatch(name::contains)
                    && (from <= 0 || price >= from) && (to <= 0 || price <= to)
                    && (!"1".equals(p.get("in_stock")) || x.get("in_stock").getAsBoolean())
                    && (!"1".equals(p.get("free_shipping")) || str(x, "shipping").startsWith("free"));
        };
    }

    private static Comparator<JsonObject> sorter(String sortBy, List<String> words) {
        // Descending popularity; it is also the tie-break of relevance.
        Comparator<JsonObject> popular = Comparator.comparingInt((JsonObject x) -> x.get("popularity").getAsInt()).reversed();
        switch (sortBy == null ? "" : sortBy) {
            case "price_asc":
                return Comparator.comparingDouble(x -> x.get("price").getAsDouble());
            case "price_desc":
                return Comparator.comparingDouble((JsonObject x) -> x.get("price").getAsDouble()).reversed();
            case "newest":
                // Compares the added strings as text, greatest first.
                return Comparator.comparing((JsonObject x) -> str(x, "added")).reversed();
            case "popularity":
                return popular;
            default:
                // Relevance: names that start with a query word first, then the popular ones.
                return Comparator.comparingInt((JsonObject x) -> words == null
                        || words.stream().anyMatch(str(x, "name").toLowerCase(Locale.ROOT)::startsWith) ? 0 : 1).thenComparing(popular);
        }
    }

    private JsonObject products(Map<String, String> p, Predicate<JsonObject> filter, Comparator<JsonObject> order, List<String> highlight) {
        JsonObject page = new JsonObject();
        // listed writes is_valid_apikey, plus error_message when it refuses, into the page before
        // any filtering.
        List<JsonObject> found = listed("products", p, page, filter);
        found.sort(order);
        double rate = rate(p);
        Set<String> marked = bookmarks(p);
        JsonArray products = new JsonArray();
        // paged adds current_page, total_pages and total_products to the same page object.
        for (JsonObject x : paged(found, num(p, "page"), PRODUCTS_PER_PAGE, page, "total_products")) {
            JsonObject product = new JsonObject();
            String id = str(x, "id");
            product.addProperty("id", id);
            product.addProperty("name", str(x, "name"));
            // Only products.php passes words. An empty query yields no items, so highlight never
            // gets an empty word list here.
            if (highlight != null) {
                product.addProperty("name_highlight", highlight(str(x, "name"), highlight));
            }
            // Catalog prices are in the base currency; they are converted by the rate and rounded
            // to cents.
            product.addProperty("price", money(x.get("price").getAsDouble() * rate));
            product.addProperty("currency", currency(p));
            product.addProperty("short_url", "http://catalog.example/item.php?id=" + id);
            product.addProperty("logo_url", "http://api.example/img/" + id + ".png");
            product.add("in_stock", x.get("in_stock"));
            product.add("shipping", x.get("shipping"));
            product.addProperty("shop", shopDomain(x));
            // The bookmark flag depends on the device parameter, since bookmarks are kept per
            // device.
            product.addProperty("bookmark", marked.contains(id));
            product.addProperty("parser", "catalog");
            products.add(product);
        }
        page.add("products", products);
        return page;
    }

    private Object bookmark(Map<String, String> p) {
        String id = p.getOrDefault("product_id", "");
        // The device's set is created even when the action then fails.
        Set<String> marked = mBookmarks.computeIfAbsent(p.getOrDefault("device", ""), d -> ConcurrentHashMap.newKeySet());
        JsonObject result = new JsonObject();
        // add needs an id present in the catalog, while remove accepts any id. Any other action,
        // or add of an unknown id, returns only error_message, without result.
        if ("add".equals(p.get("action")) && product(id) != null) {
            marked.add(id);
        } else if ("remove".equals(p.get("action"))) {
            marked.remove(id);
        } else {
            result.addProperty("error_message", "Unknown action or product");
            return result;
        }
        result.addProperty("result", "ok");
        return result;
    }

    private JsonObject deals(Map<String, String> p) {
        JsonObject page = new JsonObject();
        List<JsonObject> found = listed("deals", p, page, x -> true);
        double rate = rate(p);
        JsonArray deals = new JsonArray();
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        for (JsonObject x : paged(found, num(p, "page"), PRODUCTS_PER_PAGE, page, "total_products")) {
            JsonObject deal = new JsonObject();
            double price = x.get("price").getAsDouble();
            double realPrice = x.get("real_price").getAsDouble();
            // ends_at is a time of day taken in UTC. If it has already passed today, the deal ends
            // tomorrow; for example, at 23:30 UTC an ends_at of 22:00 gives a time_left of 81000
            // seconds.
            LocalDateTime end = now.toLocalDate().atTime(LocalTime.parse(str(x, "ends_at")));
            if (!end.isAfter(now)) {
                end = end.plusDays(1);
            }
            deal.add("id", x.get("id"));
            deal.add("name", x.get("name"));
            deal.addProperty("price", money(price * rate));
            deal.addProperty("real_price", money(realPrice * rate));
            // The discount uses the unconverted prices, so it does not depend on currency. A price
            // of 15 against a real_price of 20 gives 25.0.
            deal.addProperty("discount", money((1 - price / realPrice) * 100));
            deal.addProperty("short_url", "http://catalog.example/deal.php?id=" + str(x, "id"));
            deal.addProperty("logo_url", "http://api.example/img/deal" + str(x, "id") + ".png");
            deal.add("type", x.get("type"));
            deal.addProperty("time_left", ChronoUnit.SECONDS.between(now, end));
            deal.add("bought", x.get("bought"));
            deal.addProperty("shop", shopDomain(x));
            deal.addProperty("currency", currency(p));
            deals.add(deal);
        }
        page.add("products", deals);
        return page;
    }

    /**
     * The items of this kind that the request may see, outside the shops it leaves out. A page
     * needs an API key and a currency of the rate table; otherwise it says why and lists nothing.
     */
    private List<JsonObject> listed(String kind, Map<String, String> p, JsonObject page, Predicate<JsonObject> filter) {
        // Any non-empty apikey counts as valid.
        boolean validKey = !p.getOrDefault("apikey", "").isEmpty();
        page.addProperty("is_valid_apikey", validKey);
        List<JsonObject> found = new ArrayList<>();
        if (!validKey) {
            page.addProperty("error_message", "Invalid API key");
        } else if (!rates().has(currency(p))) {
            page.addProperty("error_message", "The currency " + currency(p) + " is not supported");
        } else {
            Set<String> excluded = excludedShops(p);
            for (JsonElement e : mData.getAsJsonArray(kind)) {
                JsonObject x = e.getAsJsonObject();
                // Items are matched to excluded ids by their shop field, compared as strings.
                if (!excluded.contains(str(x, "shop")) && filter.test(x)) {
                    found.add(x);
                }
            }
        }
        return found;
    }

    private JsonObject autocomplete(String term) {
        // A blank term yields no suggestions. Otherwise the suggestions are distinct lowercased
        // names containing the term, in popularity order, capped at 10.
        String t = term.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> all = new ArrayList<>();
        mData.getAsJsonArray("products").forEach(e -> all.add(e.getAsJsonObject()));
        all.sort(sorter("popularity", null));
        JsonArray suggests = new JsonArray();
        for (JsonObject x : all) {
            String name = str(x, "name").toLowerCase(Locale.ROOT);
            if (!t.isEmpty() && name.contains(t) && !suggests.contains(new JsonPrimitive(name)) && suggests.size() < 10) {
                suggests.add(name);
            }
        }
        JsonObject result = new JsonObject();
        result.add("suggests", suggests);
        return result;
    }

    private JsonObject translate(String text, String toLang) {
        // Null when the catalog has no table for the language, in which case every word is kept as
        // written.
        JsonObject words = mData.getAsJsonObject("words").getAsJsonObject(toLang);
        StringBuffer out = new StringBuffer();
        Matcher m = Pattern.compile("\\p{L}+").matcher(text);
        while (m.find()) {
            String word = m.group().toLowerCase(Locale.ROOT);
            // Each run of letters is looked up lowercased. Words without an entry keep their
            // original case, and quoteReplacement makes a $ or backslash in a translation literal.
            m.appendReplacement(out, Matcher.quoteReplacement(words != null && words.has(word) ? str(words, word) : m.group()));
        }
        m.appendTail(out);
        JsonObject result = new JsonObject();
        result.addProperty("trans_text", out.toString());
        return result;
    }

    // ---- blog ----

    private JsonObject categoryIndex() {
        JsonArray categories = new JsonArray();
        for (JsonElement e : mData.getAsJsonArray("categories")) {
            categories.add(category(e.getAsJsonObject().get("id").getAsInt()));
        }
        JsonObject result = new JsonObject();
        result.addProperty("status", "ok");
        result.addProperty("count", categories.size());
        result.add("categories", categories);
        return result;
    }

    private JsonObject category(int id) {
        for (JsonElement e : mData.getAsJsonArray("categories")) {
            // The copy keeps the added parent and post_count out of the shared catalog data.
            JsonObject category = e.getAsJsonObject().deepCopy();
            if (category.get("id").getAsInt() == id) {
                category.addProperty("parent", 0);
                long count = 0;
                for (JsonElement post : posts()) {
                    // Counts the posts whose category list contains this id.
                    count += post.getAsJsonObject().get("categories").getAsJsonArray().contains(category.get("id")) ? 1 : 0;
                }
                category.addProperty("post_count", count);
                return category;
            }
        }
        return null;
    }

    private JsonArray posts() {
        return mData.getAsJsonArray("posts");
    }

    private JsonObject postPage(Map<String, String> p, Predicate<JsonObject> filter) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : posts()) {
            if (filter.test(e.getAsJsonObject())) {
                found.add(e.getAsJsonObject());
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("status", "ok");
        JsonArray page = new JsonArray();
        // count overrides the page size, and Math.max(1, ...) below keeps a count of 0 or less
        // from dividing by zero in paged.
        long perPage = p.containsKey("count") ? (long) num(p, "count") : POSTS_PER_PAGE;
        for (JsonObject x : paged(found, num(p, "page"), (int) Math.max(1, perPage), result, "count_total")) {
            page.add(postJson(x));
        }
        result.addProperty("count", page.size());
        // paged wrote total_pages; the blog answer calls that field pages.
        result.add("pages", result.remove("total_pages"));
        result.add("posts", page);
        return result;
    }

    private JsonObject post(int id) {
        JsonObject result = new JsonObject();
        for (JsonElement e : posts()) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                result.addProperty("status", "ok");
                result.add("post", postJson(e.getAsJsonObject()));
                return result;
            }
        }
        result.addProperty("status", "error");
        result.addProperty("error", "Not found.");
        return result;
    }

    private JsonObject postJson(JsonObject x) {
        JsonObject post = new JsonObject();
        post.add("id", x.get("id"));
        post.addProperty("type", "post");
        post.add("slug", x.get("slug"));
        post.addProperty("url", postUrl(x));
        post.add("title", x.get("title"));
        post.add("title_plain", x.get("title"));
        post.add("content", x.get("content"));
        String content = str(x, "content");
        // The excerpt is the content up to and including its first closing paragraph tag.
        post.addProperty("excerpt", content.substring(0, content.indexOf("</p>") + 4));
        post.add("date", x.get("date"));
        post.add("modified", x.get("date"));
        JsonObject author = new JsonObject();
        author.add("name", x.get("author"));
        post.add("author", author);
        post.add("comments", x.get("comments"));
        JsonArray categories = new JsonArray();
        for (JsonElement id : x.getAsJsonArray("categories")) {
            categories.add(category(id.getAsInt()));
        }
        post.add("categories", categories);
        JsonArray attachments = new JsonArray();
        JsonObject attachment = new JsonObject();
        // The /img/ branch of handle serves this URL as the logo.
        attachment.addProperty("url", "http://api.example/img/post" + str(x, "id") + ".png");
        attachments.add(attachment);
        post.add("attachments", attachments);
        return post;
    }

    private static String postUrl(JsonObject x) {
        return "http://catalog.example/blog/" + str(x, "slug") + "/";
    }

    private String comments(String url) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        for (JsonElement e : posts()) {
            JsonObject x = e.getAsJsonObject();
            // The app must pass exactly the URL postUrl builds for the post.
            if (postUrl(x).equals(url)) {
                html.append("<h3>").append(escape(str(x, "title"))).append("</h3>");
                for (JsonElement c : x.getAsJsonArray("comments")) {
                    JsonObject comment = c.getAsJsonObject();
                    html.append("<div class=\"comment\"><b>").append(escape(str(comment, "name"))).append("</b> ")
                            .append(escape(str(comment, "date"))).append("<p>")
                            .append(escape(str(comment, "content"))).append("</p></div>");
                }
                if (x.getAsJsonArray("comments").size() == 0) {
                    html.append("<p>No comments yet.</p>");
                }
                return html.append("</body></html>").toString();
            }
        }
        // An unmatched URL still gets a full HTML page, with status 200.
        return html.append("<p>No such post.</p></body></html>").toString();
    }

    // ---- helpers ----

    private static <T> List<T> paged(List<T> all, double pageParam, int perPage, JsonObject into, String totalKey) {
        // A page of 0 or less, or one that is missing or unparsable, becomes 1. With 23 items and
        // 10 per page, total_pages is (23+9)/10 = 3; page 3 returns items 20 to 22, and page 5
        // returns an empty list because from is capped at 23.
        int page = Math.max(1, (int) pageParam);
        into.addProperty("current_page", page);
        into.addProperty("total_pages", (all.size() + perPage - 1) / perPage);
        into.addProperty(totalKey, all.size());
        int from = Math.min(all.size(), (page - 1) * perPage);
        return all.subList(from, Math.min(all.size(), from + perPage));
    }

    private static String highlight(String name, List<String> words) {
        // One pass, longer words first, so no word rewrites the tags put in for another.
        String alternatives = words.stream().sorted(Comparator.comparingInt(String::length).reversed())
                .map(Pattern::quote).collect(Collectors.joining("|"));
        // For words case and phone, "Phone case leather" becomes "<b>Phone</b> <b>case</b>
        // leather"; the $1 group keeps the name's own case.
        return name.replaceAll("(?i)(" + alternatives + ")", "<b>$1</b>");
    }

    private static List<String> words(String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // A null or blank query gives an empty list. Otherwise the query is split on runs of
        // whitespace, so "  Phone   case " gives phone and case.
        return q.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(q.split("\\s+"));
    }

    private JsonObject rates() {
        return mData.getAsJsonObject("rates");
    }

    private static String currency(Map<String, String> p) {
        // An empty currency parameter counts as USD.
        return p.getOrDefault("currency", "USD").isEmpty() ? "USD" : p.get("currency");
    }

    private double rate(Map<String, String> p) {
        JsonElement rate = rates().get(currency(p));
        // A currency missing from the table converts at 1, but listed has already refused such a
        // request for product pages.
        return rate == null ? 1 : rate.getAsDouble();
    }

    private static double money(double value) {
        // Rounds to cents with Math.round, so 16.935 becomes 1693.5, rounds to 1694, and gives
        // 16.94.
        return Math.round(value * 100) / 100.0;
    }

    private static Set<String> excludedShops(Map<String, String> p) {
        Set<String> ids = new HashSet<>();
        // Ids are trimmed and blanks skipped, so "1, ,3" excludes 1 and 3, and an empty value
        // excludes nothing.
        for (String id : p.getOrDefault("exclude_shops", "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private Set<String> bookmarks(Map<String, String> p) {
        // Reads without creating, so lookups for unknown devices do not grow the map.
        return mBookmarks.getOrDefault(p.getOrDefault("device", ""), Collections.<String>emptySet());
    }

    private JsonObject product(String id) {
        for (JsonElement e : mData.getAsJsonArray("products")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private String shopDomain(JsonObject item) {
        for (JsonElement e : mData.getAsJsonArray("shops")) {
            if (str(e.getAsJsonObject(), "id").equals(str(item, "shop"))) {
                return str(e.getAsJsonObject(), "domain");
            }
        }
        return "";
    }

    private static String str(JsonObject object, String key) {
        // A missing member makes get return null, and the call then throws; handle answers that
        // with a 500.
        return object.get(key).getAsString();
    }

    private static double num(Map<String, String> p, String key) {
        try {
            // A missing or unparsable value gives 0, which the callers treat as no bound, page 1,
            // or no last id.
            return Double.parseDouble(p.getOrDefault(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String escape(String text) {
        // & is replaced first so that the entities added for < and > are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without = maps its key to an empty value. A key that repeats keeps its last
            // value.
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is sent up front, so the response is not chunked, and closing the stream ends
        // the exchange.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
