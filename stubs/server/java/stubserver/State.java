package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The server's in-memory state, seeded from the data folder. Handlers lock this object while they read
 * or change it; tests may do the same to inspect or adjust it (e.g. a seat's forced actions).
 */
public class State {

    public static class Team {
        public String id, organizationName, tier, state, problemContactEmail, timeZone, locale;
        public int trialDaysRemaining;
        public Contact primaryContact;
        public Usage apiCalls;
        /** Data records the team may keep; null = no limit. */
        public Long drsAllowed;
        /** Push-to-talk applications, [{name, bundleId}]. */
        public JsonArray eptt = new JsonArray();
        public int deviceAllowedCount;
        public boolean deviceAllowedReactivate;
        public List<String> alphaFeatures = new ArrayList<>();
        public PasswordPolicy passwordPolicy;
        public boolean requireMobilePasscodeLock;
    }

    public static class Contact {
        public String name, email, phoneNumber;
    }

    public static class Usage {
        public long used;
        public Long allowed;
    }

    public static class PasswordPolicy {
        public long lastUpdatedDate;
        public int minPasswordLength, minDigitChars, minLowerChars, minUpperChars, minSpecialChars;
    }

    public static class Google {
        public String clientId;
    }

    public static class Storage {
        public String bucket, accessKey, secretKey;
    }

    public static class User {
        public String id, username, password, email, role, firstName, lastName, displayName, timeZone, locale;
        public boolean accountVerified = true;
        public boolean passwordExpired;
        /** Google sign-in codes linked to this user. */
        public List<String> googleCodes = new ArrayList<>();
    }

    /** One user on one device: the device seat. state is NeverUsed, Active or Past. */
    public static class Seat {
        public String username, deviceId, state = "NeverUsed";
        public List<String> forcedActions = new ArrayList<>();
        public String forcedLogLevel;
        public long activeSince;
    }

    public static class Device {
        public String id, pushId, os, osVersion, model, modelNumber, client, clientVersion, deviceType, bundleId;
        public long registered;
    }

    /** An item of the device's item list, with its content. */
    public static class Item {
        public String type, identifier, name, lastUpdated, contentType;
        public boolean topLevel;
        public List<String> dependencies = new ArrayList<>();
        public JsonObject dispatchMetadata;
        public Boolean edit, disableDataRecordStorage;
        public List<String> tags = new ArrayList<>();
        /** Users who see the item; empty = everyone. */
        public List<String> users = new ArrayList<>();
        /** Seed only: content file (relative to the data folder) or a generated image. */
        public String file;
        public ImageSpec image;
        public transient byte[] content;
    }

    public static class ImageSpec {
        public int width = 64, height = 64;
        public String color = "#336699", accent = "#ffffff";
    }

    public static class Document {
        public String identifier, name, type, extension, mimeType;
        public transient byte[] data;
    }

    /** A data record received from a device (or seeded), as listed by /sent. */
    public static class SentItem {
        public String identifier, name, clientId, referenceNumber, iterationId, state = "Success",
                sentboxState = "Success", errorMessage, created, uploaded, lastUpdated;
        public boolean keepData, editable = true;
        public List<Document> documents = new ArrayList<>();
        public List<String> tags = new ArrayList<>();
        public transient String username, deviceId;
        /** The uploaded data-record.json. */
        public transient JsonObject record;
        /** Attachments by upload name. */
        public transient Map<String, Attachment> attachments = new LinkedHashMap<>();
        public transient boolean editRequested;
    }

    public static class Attachment {
        public String uploadName, fileName;
        public byte[] data;
    }

    /** A started upload, waiting for upload_complete. */
    public static class Upload {
        public String id, username, deviceId, clientUniqueId, iterationId, name, dispatchId, bucket, folder;
        public long started;
    }

    public final File dataDir;
    public Team team;
    public Google google;
    public Storage storage;
    public final List<User> users = new ArrayList<>();
    public final List<Seat> seats = new ArrayList<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    public final Map<String, Item> items = new LinkedHashMap<>();
    public final Map<String, SentItem> sent = new LinkedHashMap<>();
    public final Map<String, Upload> uploads = new LinkedHashMap<>();
    /** "username|deviceId" to token. */
    public final Map<String, String> tokens = new LinkedHashMap<>();
    /** Session tokens handed out with storage credentials. */
    public final List<String> storageTokens = new ArrayList<>();
    /** One-time web portal tokens to username. */
    public final Map<String, String> portalTokens = new LinkedHashMap<>();
    /** Client unique ids of declined dispatch records received. */
    public final List<String> declined = new ArrayList<>();
    /** Mails the server would have sent (account recovery), "to: text". */
    public final List<String> mails = new ArrayList<>();
    private long mNextId = 5000;

    private static final SecureRandom RANDOM = new SecureRandom();

    State(File dataDir) {
        this.dataDir = dataDir;
    }

    static State load(File dataDir) throws IOException {
        State state = new State(dataDir);
        JsonObject teamFile = state.readJson("team.json").getAsJsonObject();
        state.team = StubServer.GSON.fromJson(teamFile.get("team"), Team.class);
        state.google = StubServer.GSON.fromJson(teamFile.get("google"), Google.class);
        state.storage = StubServer.GSON.fromJson(teamFile.get("storage"), Storage.class);
        state.users.addAll(StubServer.GSON.fromJson(state.readJson("users.json"), new TypeToken<List<User>>() { }.getType()));
        state.seats.addAll(StubServer.GSON.fromJson(state.readJson("seats.json"), new TypeToken<List<Seat>>() { }.getType()));
        List<Item> items = StubServer.GSON.fromJson(state.readJson("items.json"), new TypeToken<List<Item>>() { }.getType());
        for (Item item : items) {
            if (item.image != null) {
                item.content = Png.render(item.image);
                item.contentType = "image/png";
            } else {
                item.content = Files.readAllBytes(new File(dataDir, item.file).toPath());
                if (item.contentType == null) {
                    item.contentType = "application/json; charset=UTF-8";
                }
            }
            state.items.put(item.identifier, item);
        }
        JsonArray sent = state.readJson("sent.json").getAsJsonArray();
        for (JsonElement element : sent) {
            JsonObject seed = element.getAsJsonObject();
            SentItem item = StubServer.GSON.fromJson(seed, SentItem.class);
            item.username = seed.get("username").getAsString();
            item.record = state.readJson(seed.get("recordFile").getAsString()).getAsJsonObject();
            item.documents.add(Documents.create(state, item, item.documents.size() + 1));
            state.sent.put(item.identifier, item);
        }
        return state;
    }

    JsonElement readJson(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    // region lookups

    public synchronized User user(String username) {
        for (User user : users) {
            if (user.username.equalsIgnoreCase(username)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User userByEmail(String email) {
        for (User user : users) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    /** The seat of a user on a device, created NeverUsed when missing. */
    public synchronized Seat seat(String username, String deviceId) {
        for (Seat seat : seats) {
            if (seat.username.equalsIgnoreCase(username) && seat.deviceId.equals(deviceId)) {
                return seat;
            }
        }
        Seat seat = new Seat();
        seat.username = username;
        seat.deviceId = deviceId;
        seats.add(seat);
        return seat;
    }

    public synchronized int activeSeats() {
        int count = 0;
        for (Seat seat : seats) {
            count += "Active".equals(seat.state) ? 1 : 0;
        }
        return count;
    }

    /**
     * Makes the seat Active. When every seat of the team is taken, the longest active other seat
     * becomes Past to free one.
     */
    public synchronized void activate(Seat seat) {
        if ("Active".equals(seat.state)) {
            return;
        }
        if (activeSeats() >= team.deviceAllowedCount) {
            Seat oldest = null;
            for (Seat other : seats) {
                if ("Active".equals(other.state) && (oldest == null || other.activeSince < oldest.activeSince)) {
                    oldest = other;
                }
            }
            if (oldest != null) {
                oldest.state = "Past";
            }
        }
        seat.state = "Active";
        seat.activeSince = System.currentTimeMillis();
    }

    public synchronized boolean visibleTo(Item item, String username) {
        if (item.users.isEmpty()) {
            return true;
        }
        for (String user : item.users) {
            if (user.equalsIgnoreCase(username)) {
                return true;
            }
        }
        return false;
    }

    public synchronized JsonObject itemJson(String identifier) {
        Item item = items.get(identifier);
        return item == null ? null : JsonParser.parseString(new String(item.content, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // endregion

    // region changes

    /** Adds or replaces an item; its lastUpdated always moves forward. */
    public synchronized void putItem(Item item) {
        Item old = items.get(item.identifier);
        long last = old != null && old.lastUpdated != null ? Long.parseLong(old.lastUpdated) : 0;
        item.lastUpdated = String.valueOf(Math.max(System.currentTimeMillis(), last + 1));
        items.put(item.identifier, item);
    }

    public synchronized String newToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public synchronized String issueToken(String username, String deviceId) {
        String token = newToken();
        tokens.put(username.toLowerCase() + "|" + deviceId, token);
        seat(username, deviceId);
        return token;
    }

    public synchronized String newId() {
        String id;
        do {
            id = String.valueOf(++mNextId);
        } while (sent.containsKey(id) || items.containsKey(id) || uploads.containsKey(id));
        return id;
    }

    public synchronized long sentCount(String username) {
        long count = 0;
        for (SentItem item : sent.values()) {
            count += username == null || username.equalsIgnoreCase(item.username) ? 1 : 0;
        }
        return count;
    }

    // endregion

    static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
