/*
 * Serves the device API and two HTML pages from one shared in-memory State, and reads the files an
 * upload placed in an ObjectStore. handle splits the path into segments and builds a route key
 * from the method and action. Registration and the three sign-in calls are answered without a
 * session. Every other call first goes through authenticate, which checks the client token and may
 * take a seat, and then runs its route. State is only read and written inside synchronized
 * (mState), so each request sees and changes it as one step. Errors are thrown as ApiError with an
 * HTTP status and an error code, and they propagate out of handle and handlePage.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.ApiError;

/** The /device/{protocol}/... API, the single sign-on page and the web portal login page. */
class DeviceApi {

    /** Calls a device may make while its password is expired or its seat is not in use. */
    private static final List<String> SEAT_FREE_ACTIONS = Arrays.asList("state", "reactivate", "clear_actions", "password");

    /**
     * Shared model of devices, users, seats, items, uploads and sent records. Each handler touches
     * it only while holding its lock.
     */
    private final State mState;
    /**
     * Only get is called on it here, to fetch the manifest, the data record and the attachments an
     * upload put under its folder.
     */
    private final ObjectStore mStore;

    DeviceApi(State state, ObjectStore store) {
        mState = state;
        mStore = store;
    }

    /**
     * The caller of a request as authenticate resolves it: the user named in the token, that
     * user's seat on this device, and the device id from the path.
     */
    private static class Session {
        State.User user;
        State.Seat seat;
        String deviceId;
    }

    void handle(HttpExchange exchange, String rawPath, byte[] body) throws IOException {
        // The path /device/{protocol}/{deviceId}/{action}/... is split after dropping the leading
        // slash. Decoding happens only after the split, so characters that decoding produces never
        // add segments.
        String[] parts = rawPath.substring(1).split("/");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = StubServer.decode(parts[i]);
        }
        String method = exchange.getRequestMethod();
        // Only POST bodies are read as form fields. Other methods pass null to parseForm.
        Map<String, String> form = StubServer.parseForm("POST".equals(method) ? new String(body, StandardCharsets.UTF_8) : null);
        // With four or more segments the fourth is the action. With exactly three, as in
        // /device/{protocol}/register, the third segment is the action.
        String action = parts.length > 3 ? parts[3] : parts.length == 3 ? parts[2] : "";
        String sub = parts.length > 4 ? parts[4] : null;
        // The fifth segment is added to the route except for items and document, whose later
        // segments are ids. For example, POST .../upload_start/DataRecord gives "POST
        // upload_start/DataRecord", while GET .../items/FormDefinition/42 gives just "GET items".
        String route = method + " " + action + (sub != null && !"items".equals(action) && !"document".equals(action) ? "/" + sub : "");
        // Registration is the one call with no device id in its path, so it is matched before the
        // four-segment check.
        if (parts.length == 3 && "register".equals(action) && "POST".equals(method)) {
            register(exchange, form);
            return;
        }
        if (parts.length < 4) {
            throw new ApiError(404, "ObjectNotFound", "No such call: " + rawPath);
        }
        String deviceId = parts[2];
        // One lock covers token checks, seat changes and the route's own work, so two requests
        // cannot interleave, for example both taking the last free seat.
        synchronized (mState) {
            switch (route) {
                // These routes run before authenticate because they issue a session or need none.
                // auth/token and auth/social still require a registered device, but
                // recover_account does not.
                case "GET auth/token":
                    authToken(exchange, deviceId);
                    return;
                case "POST auth/social":
                    socialToken(exchange, deviceId, form);
                    return;
                case "POST recover_account":
                    recoverAccount(exchange, form);
                    return;
                default:
                    break;
            }
            // Every remaining route needs a valid token. The action is passed along so that
            // seat-free calls get through an expired password or an inactive seat.
            Session session = authenticate(exchange, deviceId, action);
            switch (route) {
                case "GET state":
                    StubServer.sendJson(exchange, 200, deviceState(session));
                    break;
                case "POST reactivate":
                    reactivate(exchange, session);
                    break;
                case "POST clear_actions":
                    // The actions field is a comma list of forced actions to drop:
                    // actions=sync,logout removes both. Names not pending are ignored. An absent
                    // field splits to a single empty string.
                    session.seat.forcedActions.removeAll(Arrays.asList(form.getOrDefault("actions", "").split(",")));
                    // Only the exact value "true" also clears the forced log level.
                    if ("true".equals(form.get("logLevel"))) {
                        session.seat.forcedLogLevel = null;
                    }
                    StubServer.sendJson(exchange, 200, new JsonObject());
                    break;
                case "GET items":
                    // items alone lists the catalogue, and items/{type}/{id} (six segments)
                    // returns one item's content. Any other shape is a 404.
                    if (parts.length == 4) {
                        items(exchange, session);
                    } else if (parts.length == 6) {
                        itemContent(exchange, session, parts[4], parts[5]);
                    } else {
                        throw new ApiError(404, "ObjectNotFound", "No such item path");
                    }
                    break;
                case "GET sent":
                    sentList(exchange, session);
                    break;
                case "GET document":
                    // Only document/{sentId}/{documentId} supplies ids. Any other shape passes
                    // empty strings through to the normal lookups instead of failing here.
                    document(exchange, session, parts.length == 6 ? parts[4] : "", parts.length == 6 ? parts[5] : "");
                    break;
                case "GET cloud_storage":
                    // Credentials for the device's own folder devices/{deviceId}/, with a new
                    // storage token on each call.
                    StubServer.sendJson(exchange, 200, dropbox("devices/" + deviceId + "/"));
                    break;
                case "POST upload_start/DataRecord":
                    uploadStart(exchange, session, form);
                    break;
                case "POST upload_complete/DataRecord":
                    // The record id is the sixth segment, as in upload_complete/DataRecord/{id}.
                    // If it is missing, an empty id is passed and the upload lookup gives 404.
                    uploadComplete(exchange, session, parts.length > 5 ? parts[5] : "");
                    break;
                case "POST edit/DataRecord":
                    edit(exchange, session, parts.length > 5 ? parts[5] : "");
                    break;
                case "POST password":
                    changePassword(exchange, session, form);
                    break;
                case "GET account":
                    StubServer.sendJsonWithEtag(exchange, accountDetails(session.user));
                    break;
                case "POST account/team":
                    updateTeam(exchange, session, form);
                    break;
                case "POST account/user":
                    updateUser(exchange, session, form);
                    break;
                case "POST generate_token":
                    generateToken(exchange, session, form);
                    break;
                default:
                    throw new ApiError(404, "ObjectNotFound", "No such call: " + method + " " + rawPath);
            }
        }
    }

    // region registration and sign-in

    private void register(HttpExchange exchange, Map<String, String> form) throws IOException {
        // deviceKey becomes the device id used in every later path. Registering again with the
        // same key updates that device instead of adding one.
        String key = form.get("deviceKey");
        if (key == null || key.isEmpty()) {
            throw new ApiError(400, "InvalidRequest", "deviceKey is required");
        }
        JsonObject result = new JsonObject();
        synchronized (mState) {
            // Reusing the stored Device keeps pushId across registrations. Every descriptive field
            // below is overwritten, and becomes null if the form omits it.
            State.Device device = mState.devices.containsKey(key) ? mState.devices.get(key) : new State.Device();
            device.id = key;
            device.os = form.get("os");
            device.osVersion = form.get("osVersion");
            device.model = form.get("model");
            device.modelNumber = form.get("modelNumber");
            device.client = form.get("prontoFormsClient");
            device.clientVersion = form.get("prontoFormsClientVersion");
            device.deviceType = form.get("deviceType");
            device.bundleId = form.get("bundleId");
            // A push id is made once, on the first registration that declares push support. It is
            // derived from the key alone: "push-" plus the first 16 characters of md5Hex of the
            // key.
            if (device.pushId == null && "true".equals(form.get("features.supportsPush"))) {
                device.pushId = "push-" + StubServer.md5Hex(key.getBytes(StandardCharsets.UTF_8)).substring(0, 16);
            }
            device.registered = System.currentTimeMillis();
            mState.devices.put(key, device);
            // Every SupportInfo item is added under the same supportInfo key, so with several
            // items the one met last in iteration order is the one returned.
            for (State.Item item : mState.items.values()) {
                if ("SupportInfo".equals(item.type)) {
                    result.add("supportInfo", mState.itemJson(item.identifier));
                }
            }
            result.addProperty("deviceId", device.id);
            result.addProperty("devicePushId", device.pushId);
            result.addProperty("googleClientId", mState.google.clientId);
        }
        StubServer.sendJson(exchange, 200, result);
    }

    /**
     * Each device call except register resolves its device here first. An unknown id is answered
     * with 404 UserDeviceNotFound.
     */
    private State.Device device(String deviceId) {
        State.Device device = mState.devices.get(deviceId);
        if (device == null) {
            throw new ApiError(404, "UserDeviceNotFound", "This device is not registered.");
        }
        return device;
    }

    private void authToken(HttpExchange exchange, String deviceId) throws IOException {
        device(deviceId);
        String[] credentials = basic(exchange);
        // A missing or malformed Basic header gives null credentials, which get the same 401 as a
        // wrong password.
        State.User user = credentials == null ? null : mState.user(credentials[0]);
        if (user == null || !user.password.equals(credentials[1])) {
            throw new ApiError(401, "UnauthorizedAccess", "Invalid username or password.");
        }
        // authenticate later accepts only the token held in tokens under the lowercased username,
        // a bar and this device id.
        StubServer.sendJson(exchange, 200, authTokenJson(user, mState.issueToken(user.username, deviceId)));
    }

    private void socialToken(HttpExchange exchange, String deviceId, Map<String, String> form) throws IOException {
        device(deviceId);
        // Only the google provider is accepted. Any other providerId, including none, is a 400.
        if (!"google".equals(form.get("providerId"))) {
            throw new ApiError(400, "InvalidRequest", "Unsupported provider: " + form.get("providerId"));
        }
        // Credentials sent with the code link the Google account to that user.
        String[] credentials = basic(exchange);
        if (credentials != null) {
            State.User user = mState.user(credentials[0]);
            if (user == null || !user.password.equals(credentials[1])) {
                throw new ApiError(401, "UnauthorizedAccess", "Invalid username or password.");
            }
            // The code is stored on the user, so a later call with only that code and no
            // credentials finds this user in the loop below.
            if (form.get("code") != null) {
                user.googleCodes.add(form.get("code"));
            }
        }
        // Finds the first user, in users order, whose stored codes include this code. With no
        // credentials and no earlier link this ends in 404 NoSocialLinkFound.
        for (State.User user : mState.users) {
            if (form.get("code") != null && user.googleCodes.contains(form.get("code"))) {
                StubServer.sendJson(exchange, 200, authTokenJson(user, mState.issueToken(user.username, deviceId)));
                return;
            }
        }
        throw new ApiError(404, "NoSocialLinkFound", "No user is linked to this Google account.");
    }

    /**
     * Response body shared by password sign-in, social sign-in and password change.
     */
    private static JsonObject authTokenJson(State.User user, String token) {
        JsonObject json = new JsonObject();
        json.addProperty("authToken", token);
        json.addProperty("username", user.username);
        return json;
    }

    /**
     * Splits at the first colon, so the password may contain colons: "ann:pa:ss" gives "ann" and
     * "pa:ss". Returns null for no header, another scheme, invalid Base64 or no colon.
     */
    private static String[] basic(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Checks "ProntoFormsClient base64(CLIENT::username:appId:token)" against the tokens issued for this
     * device, then the password expiry and the seat: a call that uses the service takes a seat.
     */
    private Session authenticate(HttpExchange exchange, String deviceId, String action) {
        device(deviceId);
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String[] fields = null;
        if (header != null && header.startsWith("ProntoFormsClient ")) {
            try {
                // 18 is the length of the scheme name plus its space. After decoding, the text
                // must start with "CLIENT::", and the rest is split into at most three fields, so
                // any further colons stay in the token.
                String decoded = new String(Base64.getDecoder().decode(header.substring(18).trim()), StandardCharsets.UTF_8);
                fields = decoded.startsWith("CLIENT::") ? decoded.substring(8).split(":", 3) : null;
            } catch (IllegalArgumentException e) {
                fields = null;
            }
        }
        // For example, "CLIENT::ann:dev1:abc" gives ann, dev1 and abc. ann must be a user, dev1
        // must equal the device id in the path, and abc must equal the token stored under
        // "ann|dev1". The fields are indexed only after user is non-null, which needs exactly
        // three fields.
        State.User user = fields != null && fields.length == 3 ? mState.user(fields[0]) : null;
        if (user == null || !fields[1].equals(deviceId)
                || !fields[2].equals(mState.tokens.get(user.username.toLowerCase() + "|" + deviceId))) {
            throw new ApiError(401, "UnauthorizedAccess", "The session is not valid; sign in again.");
        }
        Session session = new Session();
        session.user = user;
        session.deviceId = deviceId;
        session.seat = mState.seat(user.username, deviceId);
        // Seat-free calls skip both checks below and take no seat. This lets a user with an
        // expired password still reach the password change.
        if (!SEAT_FREE_ACTIONS.contains(action)) {
            if (user.passwordExpired) {
                throw new ApiError(412, "UserDevicePasswordExpired", "The password has expired and must be changed.");
            }
            // Only a Past seat is tested against the limit. With 3 seats allowed, a Past seat gets
            // 403 while 3 are active and proceeds while 2 are active.
            if ("Past".equals(session.seat.state) && mState.activeSeats() >= mState.team.deviceAllowedCount) {
                throw new ApiError(403, "ForbiddenAccess", "This device is no longer active.");
            }
            // Every other call takes the seat through State.activate, including seats that were
            // already active.
            mState.activate(session.seat);
        }
        return session;
    }

    // endregion

    // region device state

    private JsonObject deviceState(Session session) {
        // Built fresh on each call. deviceActiveCount is whatever activeSeats returns now, and
        // forcedActions and forcedLogLevel are those still left on the seat after any
        // clear_actions.
        State.Team team = mState.team;
        JsonObject json = new JsonObject();
        json.addProperty("deviceState", session.seat.state);
        json.addProperty("deviceAllowedCount", team.deviceAllowedCount);
        json.addProperty("deviceActiveCount", mState.activeSeats());
        json.addProperty("deviceAllowedReactivate", team.deviceAllowedReactivate);
        json.addProperty("userRole", session.user.role);
        json.addProperty("userVerified", session.user.accountVerified);
        json.addProperty("teamState", team.state);
        json.addProperty("teamTier", team.tier);
        json.addProperty("teamTrialDaysRemaining", team.trialDaysRemaining);
        json.add("forcedActions", StubServer.GSON.toJsonTree(session.seat.forcedActions));
        json.addProperty("forcedLogLevel", session.seat.forcedLogLevel);
        json.add("teamAlphaFeatures", StubServer.GSON.toJsonTree(team.alphaFeatures));
        json.add("passwordPolicy", StubServer.GSON.toJsonTree(team.passwordPolicy));
        json.addProperty("passwordExpired", session.user.passwordExpired);
        json.addProperty("requireMobilePasscodeLock", team.requireMobilePasscodeLock);
        return json;
    }

    private void reactivate(HttpExchange exchange, Session session) throws IOException {
        // Refused only when all three hold: the seat is not Active, no seat is free, and the team
        // disallows reactivation. With reactivation allowed, the seat is activated even when the
        // count is already reached.
        boolean seatFree = mState.activeSeats() < mState.team.deviceAllowedCount;
        if (!"Active".equals(session.seat.state) && !seatFree && !mState.team.deviceAllowedReactivate) {
            throw new ApiError(403, "ForbiddenAccess", "All device seats of the team are in use.");
        }
        mState.activate(session.seat);
        StubServer.send(exchange, 200, null, null);
    }

    // endregion

    // region items

    private void items(HttpExchange exchange, Session session) throws IOException {
        // Lists only the items visible to this user, each wrapped as an ItemReference.
        // dispatchMetadata, edit and disableDataRecordStorage are left out when null instead of
        // being sent as JSON null.
        JsonArray list = new JsonArray();
        for (State.Item item : mState.items.values()) {
            if (!mState.visibleTo(item, session.user.username)) {
                continue;
            }
            JsonObject ref = new JsonObject();
            ref.addProperty("type", item.type);
            ref.addProperty("identifier", item.identifier);
            ref.addProperty("name", item.name);
            ref.addProperty("topLevel", item.topLevel);
            ref.addProperty("lastUpdated", item.lastUpdated);
            ref.add("dependencies", StubServer.GSON.toJsonTree(item.dependencies));
            if (item.dispatchMetadata != null) {
                ref.add("dispatchMetadata", item.dispatchMetadata);
            }
            if (item.edit != null) {
                ref.addProperty("edit", item.edit);
            }
            ref.add("tags", StubServer.GSON.toJsonTree(item.tags));
            if (item.disableDataRecordStorage != null) {
                ref.addProperty("disableDataRecordStorage", item.disableDataRecordStorage);
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("type", "ItemReference");
            entry.add("itemRef", ref);
            list.add(entry);
        }
        StubServer.sendJsonWithEtag(exchange, list);
    }

    private void itemContent(HttpExchange exchange, Session session, String type, String id) throws IOException {
        State.Item item = mState.items.get(id);
        // The type in the path must match the item's type as well as its id. A known id under the
        // wrong type, or one the user cannot see, gets the same 404 as an unknown id.
        if (item == null || !item.type.equals(type) || !mState.visibleTo(item, session.user.username)) {
            throw new ApiError(404, "ObjectNotFound", "No " + type + " item " + id);
        }
        StubServer.send(exchange, 200, item.contentType, item.content);
    }

    // endregion

    // region sent items

    private void sentList(HttpExchange exchange, Session session) throws IOException {
        // Keeps only this user's sent items, comparing usernames without regard to case.
        List<State.SentItem> mine = new ArrayList<>();
        for (State.SentItem item : mState.sent.values()) {
            if (item.username.equalsIgnoreCase(session.user.username)) {
                mine.add(item);
            }
        }
        // b is compared with a, so the newest upload comes first.
        mine.sort((a, b) -> b.uploaded.compareTo(a.uploaded));
        StubServer.sendJson(exchange, 200, StubServer.GSON.toJsonTree(mine));
    }

    private State.SentItem sentItem(Session session, String id) {
        State.SentItem item = mState.sent.get(id);
        // An unknown id and another user's item both give the same 404.
        if (item == null || !item.username.equalsIgnoreCase(session.user.username)) {
            throw new ApiError(404, "ObjectNotFound", "No sent data record " + id);
        }
        return item;
    }

    private void document(HttpExchange exchange, Session session, String sentId, String documentId) throws IOException {
        // Searches the documents of the user's sent item by identifier and sends only the first
        // match.
        for (State.Document document : sentItem(session, sentId).documents) {
            if (document.identifier.equals(documentId)) {
                // Every character other than a letter, a digit, a space, a dot, an underscore or a
                // hyphen becomes an underscore before the extension is added. Name "Site/A:1" with
                // extension pdf gives "Site_A_1.pdf", so no quote can end the header value early.
                String filename = document.name.replaceAll("[^A-Za-z0-9 ._-]", "_") + "." + document.extension;
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + filename + "\"");
                StubServer.send(exchange, 200, document.mimeType + "; charset=UTF-8", document.data);
                return;
            }
        }
        throw new ApiError(404, "ObjectNotFound", "No document " + documentId);
    }

    /** Storage credentials for a folder: the access key and a fresh session token the storage accepts. */
    private JsonObject dropbox(String folder) {
        JsonObject authentication = new JsonObject();
        authentication.addProperty("key", mState.storage.accessKey);
        authentication.addProperty("secret", mState.storage.secretKey);
        // Every call adds one new token to storageTokens. The key, secret and bucket are the same
        // for every folder; only the folder and the token differ.
        String token = mState.newToken();
        mState.storageTokens.add(token);
        authentication.addProperty("token", token);
        JsonObject location = new JsonObject();
        location.addProperty("bucket", mState.storage.bucket);
        location.addProperty("folder", folder);
        JsonObject dropbox = new JsonObject();
        dropbox.add("authentication", authentication);
        dropbox.add("location", location);
        return dropbox;
    }

    private void uploadStart(HttpExchange exchange, Session session, Map<String, String> form) throws IOException {
        // The form field takes precedence. The client-unique-id request header is used only when
        // the field is absent.
        String clientUniqueId = form.getOrDefault("clientUniqueId", exchange.getRequestHeaders().getFirst("X-ProntoForms-ClientUniqueId"));
        String iterationId = form.get("iterationId");
        String dispatchId = form.get("dataRecordId");
        // dataRecordId is optional, while clientUniqueId and iterationId are required.
        if (clientUniqueId == null || clientUniqueId.isEmpty() || iterationId == null) {
            throw new ApiError(400, "InvalidRequest", "clientUniqueId and iterationId are required");
        }
        State.Item formItem = mState.items.get(iterationId);
        // iterationId must name a FormDefinition item this user can see.
        if (formItem == null || !"FormDefinition".equals(formItem.type) || !mState.visibleTo(formItem, session.user.username)) {
            throw new ApiError(404, "DataRecordFormNotFound", "The form " + iterationId + " is not available.");
        }
        // A client id that was already sent, or that belongs to a declined dispatch, is answered
        // with 409 DataRecordExists, so a retried upload is not stored twice.
        for (State.SentItem item : mState.sent.values()) {
            if (clientUniqueId.equals(item.clientId)) {
                throw new ApiError(409, "DataRecordExists", "This data record was already received.");
            }
        }
        if (mState.declined.contains(clientUniqueId)) {
            throw new ApiError(409, "DataRecordExists", "This data record was already received.");
        }
        // A null drsAllowed means the team has no limit. Otherwise, with a limit of 100 and
        // sentCount(null) at 100, the upload gets 403.
        if (mState.team.drsAllowed != null && mState.sentCount(null) >= mState.team.drsAllowed) {
            throw new ApiError(403, "ForbiddenAccess", "The team has reached its data record limit.");
        }
        String id;
        // A dispatch id is reused as the record id while it is still a DataRecord this user can
        // see. If it is gone from the inbox but present in sent, it was submitted before (409);
        // anything else is a 404. Without a dispatch id, newId supplies the id.
        if (dispatchId != null && !dispatchId.isEmpty()) {
            State.Item dispatch = mState.items.get(dispatchId);
            if (dispatch != null && "DataRecord".equals(dispatch.type) && mState.visibleTo(dispatch, session.user.username)) {
                id = dispatchId;
            } else if (mState.sent.containsKey(dispatchId)) {
                throw new ApiError(409, "DispatchAlreadySubmitted", "This dispatched data record was already submitted.");
            } else {
                throw new ApiError(404, "ObjectNotFound", "No dispatched data record " + dispatchId);
            }
        } else {
            id = mState.newId();
        }
        State.Upload upload = new State.Upload();
        upload.id = id;
        upload.username = session.user.username;
        upload.deviceId = session.deviceId;
        upload.clientUniqueId = clientUniqueId;
        upload.iterationId = iterationId;
        upload.name = form.get("name");
        upload.dispatchId = dispatchId;
        upload.bucket = mState.storage.bucket;
        // Each upload gets its own folder, for example devices/d1/records/42/c9/, and
        // uploadComplete reads the manifest, the record and the attachments from exactly there.
        upload.folder = "devices/" + session.deviceId + "/records/" + id + "/" + clientUniqueId + "/";
        upload.started = System.currentTimeMillis();
        // uploads is keyed by record id, so a second start for the same id replaces the pending
        // one.
        mState.uploads.put(id, upload);

        JsonObject result = new JsonObject();
        // The returned credentials name the upload folder rather than the device folder.
        result.add("dropbox", dropbox(upload.folder));
        JsonObject dataRecord = new JsonObject();
        dataRecord.addProperty("id", id);
        result.add("dataRecord", dataRecord);
        StubServer.sendJson(exchange, 200, result);
    }

    /** Collects what the upload put in storage and turns it into a sent item (or a declined dispatch). */
    private void uploadComplete(HttpExchange exchange, Session session, String id) throws IOException {
        State.Upload upload = mState.uploads.get(id);
        // Only the device and the user that started the upload may complete it. Anyone else gets
        // the same 404 as when no upload was started.
        if (upload == null || !upload.deviceId.equals(session.deviceId) || !upload.username.equalsIgnoreCase(session.user.username)) {
            throw new ApiError(404, "ObjectNotFound", "No upload was started for data record " + id);
        }
        byte[] manifestData = mStore.get(upload.bucket, upload.folder + "manifest.json");
        byte[] recordData = mStore.get(upload.bucket, upload.folder + "data-record.json");
        if (manifestData == null || recordData == null) {
            throw new ApiError(404, "ObjectNotFound", "manifest.json and data-record.json must be uploaded first.");
        }
        JsonObject manifest;
        JsonObject record;
        // getAsJsonObject also throws when the JSON is valid but not an object, and the catch
        // turns that into a 400 as well.
        try {
            manifest = JsonParser.parseString(new String(manifestData, StandardCharsets.UTF_8)).getAsJsonObject();
            record = JsonParser.parseString(new String(recordData, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "InvalidRequest", "The uploaded manifest or data record is not JSON: " + e.getMessage());
        }
        // Each manifest entry needs its file present under its uploadName, and when it states a
        // size the byte length must match exactly. Attachments keep manifest order, and a repeated
        // uploadName keeps the later entry's data.
        Map<String, State.Attachment> attachments = new LinkedHashMap<>();
        JsonArray listed = manifest.has("attachments") ? manifest.getAsJsonArray("attachments") : new JsonArray();
        for (JsonElement element : listed) {
            JsonObject entry = element.getAsJsonObject();
            State.Attachment attachment = new State.Attachment();
            attachment.uploadName = Documents.str(entry, "uploadName");
            attachment.fileName = Documents.str(entry, "fileName");
            attachment.data = mStore.get(upload.bucket, upload.folder + attachment.uploadName);
            if (attachment.data == null) {
                throw new ApiError(404, "ObjectNotFound", "The attachment " + attachment.uploadName + " was not uploaded.");
            }
            if (entry.has("size") && entry.get("size").getAsLong() != attachment.data.length) {
                throw new ApiError(400, "InvalidRequest", "The attachment " + attachment.uploadName + " is incomplete.");
            }
            attachments.put(attachment.uploadName, attachment);
        }
        // The pending upload and the dispatch are removed only after every check above has passed,
        // so a failed completion can be retried.
        mState.uploads.remove(id);
        if (upload.dispatchId != null) {
            removeDispatch(upload.dispatchId);
        }
        // A declined dispatch is not stored as sent. Only its client id is kept, and uploadStart
        // then rejects that id.
        if (record.has("declined") && record.get("declined").getAsBoolean()) {
            mState.declined.add(upload.clientUniqueId);
            StubServer.send(exchange, 200, null, null);
            return;
        }
        long now = System.currentTimeMillis();
        // Completing an id already in sent, such as an edited record, updates that item.
        // referenceNumber and created keep their first values, and version is the document count
        // plus one: a record sent once holds one document, so its edit becomes version 2.
        State.SentItem item = mState.sent.containsKey(id) ? mState.sent.get(id) : new State.SentItem();
        int version = item.documents.size() + 1;
        item.identifier = id;
        item.name = upload.name != null ? upload.name : Documents.str(record, "name");
        item.clientId = upload.clientUniqueId;
        // With no earlier value the reference number is "R" followed by the id, for example R42.
        item.referenceNumber = item.referenceNumber != null ? item.referenceNumber : "R" + id;
        item.iterationId = upload.iterationId;
        item.created = item.created != null ? item.created : State.utc(upload.started);
        item.uploaded = State.utc(now);
        item.lastUpdated = item.uploaded;
        // Tags are copied from the form definition as it stands now, not as it was at upload
        // start.
        item.tags = new ArrayList<>(mState.items.get(upload.iterationId).tags);
        item.username = upload.username;
        item.deviceId = upload.deviceId;
        item.record = record;
        item.attachments = attachments;
        // Completing clears any pending edit request.
        item.editRequested = false;
        // The documents list is replaced by the single document built for this version.
        item.documents = new ArrayList<>(Collections.singletonList(Documents.create(mState, item, version)));
        mState.sent.put(id, item);
        StubServer.send(exchange, 200, null, null);
    }

    /** Drops a dispatch from the inbox, with the attachment items an edit request made for it. */
    private void removeDispatch(String dispatchId) {
        // Removing through the iterator lets items drop out while their map is being walked. &&
        // binds tighter than ||, so the test matches either the DataRecord with this id or an
        // attachment item whose id starts with "{dispatchId}-attach_", the form linkAttachments
        // gives.
        Iterator<State.Item> iterator = mState.items.values().iterator();
        while (iterator.hasNext()) {
            State.Item item = iterator.next();
            if (item.identifier.equals(dispatchId) && "DataRecord".equals(item.type)
                    || "DataRecordAttachment".equals(item.type) && item.identifier.startsWith(dispatchId + "-attach_")) {
                iterator.remove();
            }
        }
    }

    /**
     * Sends a received record back to its user's inbox for editing: a DataRecord item with edit=true, and a
     * DataRecordAttachment item for each attachment, which the record's answers name by identifier.
     */
    private void edit(HttpExchange exchange, Session session, String id) throws IOException {
        State.SentItem sent = sentItem(session, id);
        // editable is set on the sent item outside this file; without it the request gets 403.
        if (!sent.editable) {
            throw new ApiError(403, "ForbiddenAccess", "This data record cannot be edited.");
        }
        // Works on a deep copy, so the stored record keeps its attachment data while the copy has
        // data removed and item ids added.
        JsonObject record = sent.record.deepCopy();
        record.addProperty("identifier", id);
        record.addProperty("name", sent.name);
        record.addProperty("iterationId", sent.iterationId);
        State.Item dispatch = new State.Item();
        dispatch.type = "DataRecord";
        dispatch.identifier = id;
        dispatch.name = sent.name;
        dispatch.topLevel = true;
        dispatch.edit = true;
        dispatch.tags = new ArrayList<>(sent.tags);
        // Only the record's owner sees the dispatch. It depends on the form, and linkAttachments
        // adds each attachment item it makes.
        dispatch.users.add(sent.username);
        dispatch.dependencies.add(sent.iterationId);
        linkAttachments(record.getAsJsonArray("pages"), "", sent, dispatch);
        dispatch.contentType = "application/json; charset=UTF-8";
        dispatch.content = StubServer.GSON.toJson(record).getBytes(StandardCharsets.UTF_8);
        mState.putItem(dispatch);
        // Marks the record so that its next completion, which clears the flag, is known to answer
        // this request.
        sent.editRequested = true;
        StubServer.send(exchange, 200, null, null);
    }

    /**
     * Walks pages, sections and answers, and recurses into each section row's own pages. postfix
     * collects row indexes so nested answers match the names used at upload. For question q7,
     * second value, inside row 2, postfix "_2" gives "attach_q7_2_1"; at the top level the first
     * value is "attach_q7_0".
     */
    private void linkAttachments(JsonArray pages, String postfix, State.SentItem sent, State.Item dispatch) {
        for (int p = 0; pages != null && p < pages.size(); p++) {
            JsonArray sections = pages.get(p).getAsJsonObject().getAsJsonArray("sections");
            for (int s = 0; sections != null && s < sections.size(); s++) {
                JsonObject section = sections.get(s).getAsJsonObject();
                JsonArray rows = section.getAsJsonArray("rows");
                for (int r = 0; rows != null && r < rows.size(); r++) {
                    linkAttachments(rows.get(r).getAsJsonObject().getAsJsonArray("pages"), postfix + "_" + r, sent, dispatch);
                }
                JsonArray answers = section.getAsJsonArray("answers");
                for (int a = 0; answers != null && a < answers.size(); a++) {
                    JsonObject answer = answers.get(a).getAsJsonObject();
                    JsonArray values = answer.has("answers") && answer.get("answers").isJsonArray() ? answer.getAsJsonArray("answers") : new JsonArray();
                    for (int i = 0; i < values.size(); i++) {
                        String uploadName = "attach_" + Documents.str(answer, "questionId") + postfix + "_" + i;
                        State.Attachment attachment = sent.attachments.get(uploadName);
                        // Values with no uploaded attachment of that name, or that are not
                        // objects, are left as they are.
                        if (attachment == null || !values.get(i).isJsonObject()) {
                            continue;
                        }
                        State.Item file = new State.Item();
                        file.type = "DataRecordAttachment";
                        // The item id is the sent id, a hyphen and the upload name, for example
                        // "42-attach_q7_0", the pattern removeDispatch matches.
                        file.identifier = sent.identifier + "-" + uploadName;
                        file.name = attachment.fileName;
                        file.users.add(sent.username);
                        file.contentType = "application/octet-stream";
                        file.content = attachment.data;
                        mState.putItem(file);
                        dispatch.dependencies.add(file.identifier);
                        // The value in the copy is rewritten to point at the new item. identifier
                        // and filename are set, and data is dropped.
                        JsonObject value = values.get(i).getAsJsonObject();
                        value.addProperty("identifier", file.identifier);
                        value.addProperty("filename", attachment.fileName);
                        value.remove("data");
                    }
                }
            }
        }
    }

    // endregion

    // region account

    private void changePassword(HttpExchange exchange, Session session, Map<String, String> form) throws IOException {
        String password = form.getOrDefault("password", "");
        // The old password must match exactly. A missing oldPassword never matches, because
        // equals(null) is false.
        if (!session.user.password.equals(form.get("oldPassword"))) {
            throw new ApiError(400, "InvalidPassword", "The current password is not correct.");
        }
        State.PasswordPolicy policy = mState.team.passwordPolicy;
        int digits = 0, lower = 0, upper = 0, special = 0;
        // Each character adds to at most one of digits, lower and upper. special counts anything
        // that is neither a letter nor a digit, so a space counts too. "Ab1!" gives 1 of each.
        for (char c : password.toCharArray()) {
            digits += Character.isDigit(c) ? 1 : 0;
            lower += Character.isLowerCase(c) ? 1 : 0;
            upper += Character.isUpperCase(c) ? 1 : 0;
            special += Character.isLetterOrDigit(c) ? 0 : 1;
        }
        // The new password must meet every minimum and must differ from the current one. A missing
        // password field is the empty string and fails any minimum above zero.
        if (password.length() < policy.minPasswordLength || digits < policy.minDigitChars || lower < policy.minLowerChars
                || upper < policy.minUpperChars || special < policy.minSpecialChars || password.equals(session.user.password)) {
            throw new ApiError(400, "PasswordPolicyViolation", String.format("The new password must differ from the current one and have"
                            + " at least %d characters: %d digits, %d lower case, %d upper case and %d special characters.",
                    policy.minPasswordLength, policy.minDigitChars, policy.minLowerChars, policy.minUpperChars, policy.minSpecialChars));
        }
        session.user.password = password;
        session.user.passwordExpired = false;
        // The "|" in the prefix keeps user ann from matching annie. This drops the user's tokens
        // on every device, then issues one for this device only, so other devices must sign in
        // again.
        mState.tokens.keySet().removeIf(key -> key.startsWith(session.user.username.toLowerCase() + "|"));
        StubServer.sendJson(exchange, 200, authTokenJson(session.user, mState.issueToken(session.user.username, session.deviceId)));
    }

    private void recoverAccount(HttpExchange exchange, Map<String, String> form) throws IOException {
        State.User user = form.get("email") == null ? null : mState.userByEmail(form.get("email"));
        if (user == null) {
            throw new ApiError(404, "UserNotFound", "No account uses this email address.");
        }
        // Appends a line to mails and needs no session. An unknown or missing email gives 404
        // UserNotFound.
        mState.mails.add(user.email + ": sign-in help for user " + user.username);
        JsonObject json = new JsonObject();
        json.addProperty("message", "Instructions to recover your account were sent to " + user.email + ".");
        StubServer.sendJson(exchange, 200, json);
    }

    private JsonObject accountDetails(State.User user) {
        State.Team team = mState.team;
        JsonObject teamJson = new JsonObject();
        teamJson.addProperty("id", team.id);
        teamJson.addProperty("organizationName", team.organizationName);
        teamJson.addProperty("tier", team.tier);
        teamJson.addProperty("state", team.state);
        teamJson.addProperty("problemContactEmail", team.problemContactEmail);
        teamJson.add("apiCalls", StubServer.GSON.toJsonTree(team.apiCalls));
        JsonObject drs = new JsonObject();
        drs.addProperty("used", mState.sentCount(null));
        // allowed is null when the team has no limit, the same case uploadStart treats as
        // unlimited.
        drs.addProperty("allowed", team.drsAllowed);
        teamJson.add("drs", drs);
        teamJson.addProperty("timeZone", team.timeZone);
        teamJson.addProperty("locale", team.locale);
        teamJson.add("eptt", team.eptt);
        teamJson.add("primaryContact", StubServer.GSON.toJsonTree(team.primaryContact));
        JsonObject userJson = new JsonObject();
        userJson.addProperty("id", user.id);
        userJson.addProperty("email", user.email);
        userJson.addProperty("username", user.username);
        userJson.addProperty("role", user.role);
        // Sent as a string here, while the state call sends userVerified as a boolean.
        userJson.addProperty("accountVerified", String.valueOf(user.accountVerified));
        userJson.addProperty("drs", mState.sentCount(user.username));
        userJson.addProperty("timeZone", user.timeZone);
        userJson.addProperty("locale", user.locale);
        userJson.addProperty("firstName", user.firstName);
        userJson.addProperty("lastName", user.lastName);
        userJson.addProperty("displayName", user.displayName);
        JsonObject json = new JsonObject();
        json.add("team", teamJson);
        json.add("user", userJson);
        return json;
    }

    private void updateTeam(HttpExchange exchange, Session session, Map<String, String> form) throws IOException {
        // Only the role ProntoAdmin, compared without regard to case, may change the team. Other
        // users get 403 before the form is looked at.
        if (!"ProntoAdmin".equalsIgnoreCase(session.user.role)) {
            throw new ApiError(403, "ForbiddenAccess", "Only an administrator can change the team.");
        }
        if (form.isEmpty()) {
            throw new ApiError(400, "InvalidRequest", "Nothing to change");
        }
        State.Team team = mState.team;
        // Fields are applied in the form map's iteration order. An unknown key throws after the
        // earlier fields were already set, so a rejected request can still have changed some of
        // them.
        for (Map.Entry<String, String> field : form.entrySet()) {
            String value = field.getValue();
            switch (field.getKey()) {
                case "problemContactEmail": team.problemContactEmail = value; break;
                case "primaryContact.email": team.primaryContact.email = value; break;
                case "primaryContact.name": team.primaryContact.name = value; break;
                case "primaryContact.phoneNumber": team.primaryContact.phoneNumber = value; break;
                case "locale": team.locale = value; break;
                case "timeZone": team.timeZone = value; break;
                default: throw new ApiError(400, "InvalidRequest", "Unknown team field " + field.getKey());
            }
        }
        StubServer.send(exchange, 200, null, null);
    }

    private void updateUser(HttpExchange exchange, Session session, Map<String, String> form) throws IOException {
        // Any signed-in user may change their own email, locale and time zone. As with the team,
        // an unknown key throws after earlier fields were already applied.
        if (form.isEmpty()) {
            throw new ApiError(400, "InvalidRequest", "Nothing to change");
        }
        for (Map.Entry<String, String> field : form.entrySet()) {
            String value = field.getValue();
            switch (field.getKey()) {
                case "email": session.user.email = value; break;
                case "locale": session.user.locale = value; break;
                case "timeZone": session.user.timeZone = value; break;
                default: throw new ApiError(400, "InvalidRequest", "Unknown user field " + field.getKey());
            }
        }
        StubServer.send(exchange, 200, null, null);
    }

    private void generateToken(HttpExchange exchange, Session session, Map<String, String> form) throws IOException {
        // The token maps to the user in portalTokens until handlePage removes it on first use.
        String token = mState.newToken();
        mState.portalTokens.put(token, session.user.username);
        String target = form.getOrDefault("target", "");
        JsonObject json = new JsonObject();
        // Built from the request's Host header, so the link points at this server as the client
        // reached it. The target is URL-encoded into the query.
        json.addProperty("loginUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/portal/login?token=" + token
                + "&target=" + URLEncoder.encode(target, StandardCharsets.UTF_8));
        StubServer.sendJson(exchange, 200, json);
    }

    // endregion

    // region pages

    /** GET /security/login/saml/device/{appId}?username=U and GET /portal/login?token=T&target=X. */
    void handlePage(HttpExchange exchange, String rawPath) throws IOException {
        Map<String, String> query = StubServer.parseForm(exchange.getRequestURI().getRawQuery());
        String title;
        String body;
        int status = 200;
        String redirect = null;
        synchronized (mState) {
            if (rawPath.startsWith("/portal/")) {
                // remove both reads and consumes the token, so each link signs in at most once.
                // Any later use gets the 403 page.
                String username = mState.portalTokens.remove(query.getOrDefault("token", ""));
                title = username != null ? "Web portal" : "Sign-in link expired";
                body = username != null ? "<p>Signed in as " + StubServer.html(username) + ". Page: "
                        + StubServer.html(query.get("target")) + "</p>" : "<p>This sign-in link is not valid.</p>";
                status = username != null ? 200 : 403;
            } else {
                // Everything after the fixed prefix, once decoded, is the device id.
                String deviceId = StubServer.decode(rawPath.substring("/security/login/saml/device/".length()));
                String username = query.get("username");
                State.User user = username == null ? null : mState.user(username);
                // Checked in this order: unknown device gives 404; no username shows a form that
                // submits back here by GET; unknown user gives 404. Otherwise a token is issued
                // for this device and the page sends the browser to the app's finish link with
                // username and token.
                if (!mState.devices.containsKey(deviceId)) {
                    title = "Device not registered";
                    body = "<p>This device is not registered.</p>";
                    status = 404;
                } else if (username == null || username.isEmpty()) {
                    title = "Single sign-on";
                    body = "<form method=\"get\"><label>Username <input name=\"username\"></label> <button>Continue</button></form>";
                } else if (user == null) {
                    title = "Unknown user";
                    body = "<p>No account named " + StubServer.html(username) + ".</p>";
                    status = 404;
                } else {
                    redirect = "pronto://finish?username=" + URLEncoder.encode(user.username, StandardCharsets.UTF_8)
                            + "&token=" + URLEncoder.encode(mState.issueToken(user.username, deviceId), StandardCharsets.UTF_8);
                    title = "Signed in";
                    body = "<p>Signed in as " + StubServer.html(user.username) + ". <a id=\"finish\" href=\""
                            + StubServer.html(redirect) + "\">Continue</a></p>";
                }
            }
        }
        // head stays empty when there is no redirect. Otherwise it carries both a meta refresh and
        // a script that set the location.
        String head = redirect == null ? "" : "<meta http-equiv=\"refresh\" content=\"0;url=" + StubServer.html(redirect) + "\">"
                + "<script>window.location.href = \"" + redirect + "\";</script>";
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title>" + head
                + "</head><body><h1>" + title + "</h1>" + body + "</body></html>\n";
        StubServer.send(exchange, status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // endregion
}
