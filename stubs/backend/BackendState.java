// Stand-in for the SDK's backend (its maker's server cannot be had): the state and the work of each action.
package backend;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's data, kept in memory from the seed on: devices, users and their network
 * bindings, each user's offers, code redemptions, contribution per day, purchases and
 * subscriptions, heartbeat sessions, push tokens with queued messages, and logs. A seed offer is
 * what a new user is sent; its keys cd_seconds, share_cd_seconds and share_prize only configure it.
 */
class BackendState {
    private static final Set<String> USER_ACTIONS = new HashSet<String>(Arrays.asList(
            "config_user_get", "user_bind", "user_unbind", "offerwall_list",
            "offerwall_download_get", "offerwall_download_accept", "offerwall_download_redeem",
            "offerwall_rate_accept", "offerwall_rate_redeem",
            "offerwall_code_redeem_get", "offerwall_code_redeem_redeem",
            "offerwall_facebook_invite_friend_get", "offerwall_facebook_invite_friend_share",
            "offerwall_facebook_invite_friend_redeem", "offerwall_retention_get",
            "offerwall_retention_redeem", "contribution_info", "contribution_redeem",
            "purchase_complete", "purchase_subscription_status"));
    private static final String[] SEED_ONLY_KEYS = {"cd_seconds", "share_cd_seconds", "share_prize"};
    private static final String[] URL_KEYS = {"logo_url", "app_link_url", "preview_image_url"};
    private static final int DAY = 86400;

    /** One account of the SDK and its progress. */
    private static class User {
        final String uid;
        final String token = UUID.randomUUID().toString().replace("-", "");
        String name;
        final Map<String, String> networkIds = new HashMap<String, String>();
        final Map<Integer, String> offerStatus = new HashMap<Integer, String>();
        final Map<Integer, Long> acceptDeadline = new HashMap<Integer, Long>();
        final Map<Integer, Integer> completeCount = new HashMap<Integer, Integer>();
        final Map<Integer, Long> lastComplete = new HashMap<Integer, Long>();
        final Set<String> codes = new HashSet<String>();
        int purchaseCount = 0;
        final Map<String, Long> subscriptionEnd = new HashMap<String, Long>();
        long signDay = -1;
        final Map<Long, Integer> contribution = new HashMap<Long, Integer>();

        User(String uid) {
            this.uid = uid;
            this.name = "Player " + uid;
        }

        int contributionOn(long day) {
            Integer value = contribution.get(day);
            return value == null ? 0 : value;
        }
    }

    private final JSONObject seed;
    private final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
    private final Map<String, String> deviceUsers = new HashMap<String, String>();
    private final Map<String, User> users = new HashMap<String, User>();
    /** network + "/" + network id -> uid */
    private final Map<String, String> bindings = new HashMap<String, String>();
    private final Map<String, Integer> codeUses = new HashMap<String, Integer>();
    private final Set<String> orderIds = new HashSet<String>();
    /** session id -> time of its last beat */
    private final Map<String, Long> sessions = new HashMap<String, Long>();
    private final Map<String, JSONObject> pushTokens = new HashMap<String, JSONObject>();
    private final Map<String, ArrayDeque<JSONObject>> messages = new HashMap<String, ArrayDeque<JSONObject>>();
    private final List<JSONObject> logs = new ArrayList<JSONObject>();
    private int nextUid = 100001;
    private String baseUrl = "";

    BackendState() {
        InputStream in = BackendState.class.getClassLoader().getResourceAsStream("backend/seed.json");
        if (in == null) {
            throw new IllegalStateException("backend/seed.json not on the class path");
        }
        try {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            in.close();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend/seed.json unreadable", e);
        }
    }

    synchronized JSONObject config() {
        return seed.optJSONObject("config");
    }

    /**
     * The reply to one request body; baseUrl (scheme and host of this server) makes the seed's
     * "/..." URLs absolute.
     */
    synchronized JSONObject handle(String action, String body, String baseUrl) {
        this.baseUrl = baseUrl;
        try {
            JSONObject request = new JSONObject(body);
            String deviceId = request.optString("device_id");
            String dataString = request.optString("data");
            String appKey = request.optString("app_key");
            if (!appKey.equals(seed.getString("app_key")) || !request.optString("sign").toLowerCase(Locale.ROOT)
                    .equals(md5(action + appKey + deviceId + dataString + seed.getString("secret")))) {
                return fail("sign_error");
            }
            JSONObject data = new JSONObject(dataString);
            User user = users.get(request.optString("uid"));
            if (user != null && !user.token.equals(request.optString("token"))) {
                user = null;
            }
            if (user == null && USER_ACTIONS.contains(action)) {
                return fail("user_error");
            }
            return act(action, deviceId, user, data, System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            return fail("request_error");
        }
    }

    private JSONObject act(String action, String deviceId, User user, JSONObject data, long now) throws JSONException {
        switch (action) {
            case "device_report":
                JSONObject device = device(deviceId);
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    device.put(key, data.get(key));
                }
                return ok(new JSONObject());
            case "config_get":
                device(deviceId).put("open_count", data.optInt("open_count"));
                return ok(seed.getJSONObject("config"));
            case "config_user_get":
                return ok(new JSONObject().put("purchase_count", user.purchaseCount));
            case "user_login":
                return login(deviceId, data);
            case "user_get_by_network_user":
                User bound = users.get(bindings.get(data.optString("network") + "/" + data.optString("network_id")));
                JSONObject found = new JSONObject();
                if (bound != null) {
                    found.put("uid", bound.uid).put("token", bound.token);
                }
                return ok(new JSONObject().put("user", found));
            case "user_bind":
                return bind(user, data);
            case "user_unbind":
                String networkId = user.networkIds.remove(data.optString("network"));
                if (networkId == null) {
                    return fail("user_unbind_1");
                }
                bindings.remove(data.optString("network") + "/" + networkId);
                return ok(new JSONObject());
            case "offerwall_list":
                JSONArray wall = new JSONArray();
                JSONArray offers = seed.getJSONArray("offers");
                for (int i = 0; i < offers.length(); i++) {
                    wall.put(offerFor(user, offers.getJSONObject(i), now));
                }
                return ok(new JSONObject().put("reminder", seed.getString("reminder")).put("wall", wall));
            case "offerwall_download_get":
            case "offerwall_download_accept":
            case "offerwall_download_redeem":
                return download(action, user, findOffer("download", data.optInt("wall_id")), now);
            case "offerwall_rate_accept":
            case "offerwall_rate_redeem":
                return rate(action, user, findOffer("rate", -1), now);
            case "offerwall_code_redeem_get":
            case "offerwall_code_redeem_redeem":
                return codeRedeem(action, user, findOffer("code_redeem", -1), data.optString("code"), now);
            case "offerwall_retention_get":
            case "offerwall_retention_redeem":
                return retention(action, user, findOffer("retention", data.optInt("retention_id")), now);
            case "offerwall_facebook_invite_friend_get":
            case "offerwall_facebook_invite_friend_share":
            case "offerwall_facebook_invite_friend_redeem":
                return facebookInviteFriend(action, user, findOffer("facebook_invite_friend", -1), now);
            case "contribution_info":
                return contributionInfo(user, now);
            case "contribution_redeem":
                long today = now / DAY;
                if (user.signDay == today) {
                    return fail("contribution_redeem_1");
                }
                user.signDay = today;
                int signContribution = seed.getJSONObject("contribution").getInt("sign_contribution");
                user.contribution.put(today, user.contributionOn(today) + signContribution);
                return ok(new JSONObject().put("prize", seed.getJSONObject("contribution").getInt("sign_prize"))
                        .put("sign_contribution", signContribution).put("today_end_second", DAY - now % DAY));
            case "purchase_complete":
                return purchase(user, data, now);
            case "purchase_subscription_status":
                JSONObject infos = new JSONObject();
                for (String productId : data.optString("product_ids").split(",")) {
                    Long end = user.subscriptionEnd.get(productId);
                    long left = end == null ? 0 : Math.max(0, end - now);
                    infos.put(productId, new JSONObject().put("is_active", left > 0).put("seconds_to_expiration", left));
                }
                return ok(new JSONObject().put("infos", infos));
            case "heartbeat_beat":
                String sessionId = data.optString("session_id");
                if (!sessions.containsKey(sessionId)) {
                    sessionId = UUID.randomUUID().toString().replace("-", "");
                }
                sessions.put(sessionId, now);
                return ok(new JSONObject().put("session_id", sessionId));
            case "cm_register":
                if (!pushTokens.containsKey(deviceId)) {
                    queue(deviceId).add(seed.getJSONObject("welcome_message"));
                }
                pushTokens.put(deviceId, new JSONObject().put("type", data.optString("type")).put("token", data.optString("token")));
                return ok(new JSONObject());
            case "notification_get":
                JSONObject message = queue(deviceId).poll();
                if (message == null) {
                    return fail("notification_get_1");
                }
                return ok(new JSONObject().put("action", message.getString("action"))
                        .put("data", message.getJSONObject("data").toString()));
            case "exception_log":
            case "referrer_log":
            case "share_log":
            case "notification_log":
                logs.add(new JSONObject().put("action", action).put("device_id", deviceId)
                        .put("uid", user == null ? "" : user.uid).put("time", now).put("data", data));
                return ok(new JSONObject());
            default:
                return fail("action_error");
        }
    }

    /**
     * The user of a valid uid/token pair, else the device's own user, made at its first login.
     */
    private JSONObject login(String deviceId, JSONObject data) throws JSONException {
        User user = users.get(data.optString("uid"));
        boolean isNew = false;
        if (user == null || !user.token.equals(data.optString("token"))) {
            user = users.get(deviceUsers.get(deviceId));
            if (user == null) {
                user = new User(String.valueOf(nextUid++));
                users.put(user.uid, user);
                deviceUsers.put(deviceId, user.uid);
                isNew = true;
            }
        }
        return ok(new JSONObject().put("uid", user.uid).put("token", user.token).put("is_new", isNew ? "true" : "false"));
    }

    private JSONObject bind(User user, JSONObject data) throws JSONException {
        String network = data.optString("network");
        String networkId = data.optString("network_id");
        String boundUid = bindings.get(network + "/" + networkId);
        if (user.uid.equals(boundUid)) {
            return ok(new JSONObject());
        }
        if (boundUid != null) {
            return fail("user_bind_1");
        }
        if (user.networkIds.containsKey(network)) {
            return fail("user_bind_2");
        }
        bindings.put(network + "/" + networkId, user.uid);
        user.networkIds.put(network, networkId);
        if (!data.optString("name").equals("")) {
            user.name = data.optString("name");
        }
        return ok(new JSONObject());
    }

    /**
     * get: wall_info. accept: the install time starts (time_left). redeem: prize, once accepted
     * and in time.
     */
    private JSONObject download(String action, User user, JSONObject offer, long now) throws JSONException {
        if (offer == null) {
            return fail(action + "_1");
        }
        int id = offer.getInt("id");
        String status = status(user, offer, now);
        if (action.endsWith("_get")) {
            return ok(new JSONObject().put("wall_info", offerFor(user, offer, now)));
        } else if (action.endsWith("_accept")) {
            if (status.equals("complete")) {
                return fail(action + "_2");
            }
            if (status.equals("available")) {
                user.offerStatus.put(id, "accept");
                user.acceptDeadline.put(id, now + offer.getInt("time_left"));
            }
            return ok(new JSONObject().put("time_left", user.acceptDeadline.get(id) - now));
        }
        if (!status.equals("accept")) {
            return fail(action + "_2");
        }
        user.offerStatus.put(id, "complete");
        return ok(new JSONObject().put("prize", offer.getInt("prize")));
    }

    private JSONObject rate(String action, User user, JSONObject offer, long now) throws JSONException {
        if (offer == null) {
            return fail(action + "_1");
        }
        String status = status(user, offer, now);
        if (action.endsWith("_accept")) {
            if (status.equals("complete")) {
                return fail(action + "_2");
            }
            user.offerStatus.put(offer.getInt("id"), "accept");
            return ok(new JSONObject());
        }
        if (!status.equals("accept")) {
            return fail(action + "_2");
        }
        user.offerStatus.put(offer.getInt("id"), "complete");
        return ok(new JSONObject().put("prize", offer.getInt("prize")));
    }

    /**
     * redeem fails with offerwall_code_redeem_redeem_1 for no such code, _2 when this user redeemed
     * it already, _3 when it is used up, and _8 without the offer.
     */
    private JSONObject codeRedeem(String action, User user, JSONObject offer, String code, long now) throws JSONException {
        if (action.endsWith("_get")) {
            return offer == null ? fail(action + "_1") : ok(new JSONObject().put("code_redeem_info", offerFor(user, offer, now)));
        }
        if (offer == null) {
            return fail(action + "_8");
        }
        JSONObject entry = null;
        JSONArray codes = seed.getJSONArray("codes");
        for (int i = 0; i < codes.length(); i++) {
            if (codes.getJSONObject(i).getString("code").equals(code)) {
                entry = codes.getJSONObject(i);
            }
        }
        if (entry == null) {
            return fail(action + "_1");
        }
        if (user.codes.contains(code)) {
            return fail(action + "_2");
        }
        int uses = codeUses.containsKey(code) ? codeUses.get(code) : 0;
        if (uses >= entry.getInt("max_uses")) {
            return fail(action + "_3");
        }
        codeUses.put(code, uses + 1);
        user.codes.add(code);
        return ok(new JSONObject().put("prize", entry.getInt("prize")));
    }

    private JSONObject retention(String action, User user, JSONObject offer, long now) throws JSONException {
        if (offer == null) {
            return fail(action + "_1");
        }
        if (action.endsWith("_get")) {
            return ok(new JSONObject().put("retention_info", offerFor(user, offer, now)));
        }
        if (coolDown(user, offer, "cd_seconds", now) > 0) {
            return fail(action + "_2");
        }
        complete(user, offer.getInt("id"), now);
        return ok(new JSONObject().put("prize", offer.getInt("prize")));
    }

    /**
     * A share after the cool-down makes share_prize redeemable (status "redeem"); the redeem pays
     * it and starts the cool-down again.
     */
    private JSONObject facebookInviteFriend(String action, User user, JSONObject offer, long now) throws JSONException {
        if (offer == null) {
            return fail(action + "_1");
        }
        int id = offer.getInt("id");
        String status = status(user, offer, now);
        if (action.endsWith("_get")) {
            return ok(new JSONObject().put("facebook_invite_friend_info", offerFor(user, offer, now)));
        } else if (action.endsWith("_share")) {
            if (status.equals("available") && coolDown(user, offer, "share_cd_seconds", now) == 0) {
                user.offerStatus.put(id, "redeem");
            }
            return ok(new JSONObject());
        }
        if (!status.equals("redeem")) {
            return fail(action + "_2");
        }
        user.offerStatus.put(id, "available");
        complete(user, id, now);
        return ok(new JSONObject().put("prize", offer.getInt("share_prize")));
    }

    private JSONObject contributionInfo(User user, long now) throws JSONException {
        long today = now / DAY;
        List<User> todayRanking = ranking(today);
        JSONArray rankList = new JSONArray();
        for (int i = 0; i < todayRanking.size() && i < 10; i++) {
            User ranked = todayRanking.get(i);
            rankList.put(new JSONObject().put("rank", i + 1).put("name", ranked.name)
                    .put("contribution", ranked.contributionOn(today)));
        }
        return ok(new JSONObject()
                .put("today_contribution", user.contributionOn(today))
                .put("today_rank", todayRanking.indexOf(user) + 1)
                .put("yesterday_contribution", user.contributionOn(today - 1))
                .put("yesterday_rank", ranking(today - 1).indexOf(user) + 1)
                .put("prize", seed.getJSONObject("contribution").getInt("sign_prize"))
                .put("can_redeem", user.signDay == today ? "false" : "true")
                .put("day_time_left", DAY - now % DAY)
                .put("rank_list", rankList));
    }

    /**
     * Users with a contribution on that day, highest first.
     */
    private List<User> ranking(final long day) {
        List<User> ranked = new ArrayList<User>();
        for (User user : users.values()) {
            if (user.contributionOn(day) > 0) {
                ranked.add(user);
            }
        }
        Collections.sort(ranked, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                int byContribution = Integer.compare(b.contributionOn(day), a.contributionOn(day));
                return byContribution != 0 ? byContribution : a.uid.compareTo(b.uid);
            }
        });
        return ranked;
    }

    /**
     * billing_payload is the store's purchase JSON: it must name a product of the catalogue and an
     * orderId not completed before (_1 unreadable, _2 unknown product, _3 order done).
     */
    private JSONObject purchase(User user, JSONObject data, long now) throws JSONException {
        JSONObject payload;
        try {
            payload = new JSONObject(data.getString("billing_payload"));
            data.getString("billing_signature");
        } catch (JSONException e) {
            return fail("purchase_complete_1");
        }
        JSONObject product = null;
        JSONArray products = seed.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("product_id").equals(payload.optString("productId"))) {
                product = products.getJSONObject(i);
            }
        }
        if (product == null) {
            return fail("purchase_complete_2");
        }
        String orderId = payload.optString("orderId");
        if (orderId.equals("") || orderIds.contains(orderId)) {
            return fail("purchase_complete_3");
        }
        orderIds.add(orderId);
        user.purchaseCount++;
        if (product.getString("type").equals("subs")) {
            user.subscriptionEnd.put(product.getString("product_id"), now + product.getLong("period_seconds"));
        }
        return ok(new JSONObject().put("price", product.getLong("price_amount_micros") / 1000000d)
                .put("name", product.getString("title")).put("order_id", orderId)
                .put("product_id", product.getString("product_id")));
    }

    /**
     * The seed offer as this user sees it.
     */
    private JSONObject offerFor(User user, JSONObject seedOffer, long now) throws JSONException {
        JSONObject offer = new JSONObject(seedOffer.toString());
        for (String key : SEED_ONLY_KEYS) {
            offer.remove(key);
        }
        for (String key : URL_KEYS) {
            if (offer.optString(key).startsWith("/")) {
                offer.put(key, baseUrl + offer.getString(key));
            }
        }
        int id = offer.getInt("id");
        String type = offer.getString("type");
        String status = status(user, seedOffer, now);
        offer.put("status", status);
        if (type.equals("download") && status.equals("accept")) {
            offer.put("time_left", user.acceptDeadline.get(id) - now);
        } else if (type.equals("retention")) {
            offer.put("complete_count", count(user, id)).put("cd", coolDown(user, seedOffer, "cd_seconds", now));
        } else if (type.equals("facebook_invite_friend")) {
            offer.put("complete_count", count(user, id))
                    .put("rewarded_share_cd", coolDown(user, seedOffer, "share_cd_seconds", now))
                    .put("prize", status.equals("redeem") ? seedOffer.getInt("share_prize") : 0);
        }
        return offer;
    }

    /**
     * An accepted download whose time ran out is available again.
     */
    private String status(User user, JSONObject offer, long now) {
        int id = offer.optInt("id");
        String status = user.offerStatus.get(id);
        if (status == null || (status.equals("accept") && offer.optString("type").equals("download")
                && user.acceptDeadline.get(id) <= now)) {
            return "available";
        }
        return status;
    }

    /**
     * Seconds until the offer may be done again: the seed's period from the last completion.
     */
    private long coolDown(User user, JSONObject offer, String periodKey, long now) {
        Long last = user.lastComplete.get(offer.optInt("id"));
        return last == null ? 0 : Math.max(0, last + offer.optLong(periodKey) - now);
    }

    private int count(User user, int id) {
        Integer count = user.completeCount.get(id);
        return count == null ? 0 : count;
    }

    private void complete(User user, int id, long now) {
        user.completeCount.put(id, count(user, id) + 1);
        user.lastComplete.put(id, now);
    }

    /**
     * The seed offer of that type and id; id -1 takes the first of the type.
     */
    private JSONObject findOffer(String type, int id) throws JSONException {
        JSONArray offers = seed.getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            if (offer.getString("type").equals(type) && (id == -1 || offer.getInt("id") == id)) {
                return offer;
            }
        }
        return null;
    }

    private JSONObject device(String deviceId) {
        if (!devices.containsKey(deviceId)) {
            devices.put(deviceId, new JSONObject());
        }
        return devices.get(deviceId);
    }

    private ArrayDeque<JSONObject> queue(String deviceId) {
        if (!messages.containsKey(deviceId)) {
            messages.put(deviceId, new ArrayDeque<JSONObject>());
        }
        return messages.get(deviceId);
    }

    private static JSONObject ok(JSONObject data) {
        return reply(true, "success", data);
    }

    private static JSONObject fail(String resultCode) {
        return reply(false, resultCode, new JSONObject());
    }

    private static JSONObject reply(boolean result, String resultCode, JSONObject data) {
        try {
            return new JSONObject().put("result", result).put("resultCode", resultCode).put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
