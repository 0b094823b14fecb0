/*
 * The app backend replacement's state and rules (see BackendServer): users and their sessions,
 * kids, toys and their agents, friendships and friend requests, voice messages, subscriptions and
 * uploaded files, all in memory. Replies follow the contract the app's request and response
 * classes read. See README, "Stand-ins".
 */
package example.appbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Keeps every account, session, kid, toy, agent setting, message and upload in maps and lists that
 * are reached only through the synchronized media and handle methods. handle routes each request
 * by method and by path with trailing slashes trimmed: agent paths come first, then the account
 * routes that need no sign-in, then the routes that need a session key mapped to a user, and last
 * PUT /kids/<id>. Handlers find objects by ids of 24 random hex characters and answer with JSON
 * built on the ok or error bodies; most refusals come back as HTTP 200 with ok false. A toy's
 * agent must have posted its settings before the app can register the toy, and a toy's replies go
 * to whoever last messaged it.
 */
class Backend {

    /**
     * blocked_status values: confirmed adult, birth year still owed, email confirmation owed,
     * under age, blocked.
     */
    static final int ALLOWED = 0;
    static final int NEEDS_AGE = 1;
    static final int NEEDS_CONFIRMATION = 2;
    static final int UNDER_AGE = 3;
    static final int BLOCKED = 4;

    private static final String BACKEND = "https://api.appbackend.example";
    private static final String AGENTS = "/agents/";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Map<String, Kid> kids = new LinkedHashMap<>();
    private final Map<String, Toy> toys = new LinkedHashMap<>();
    private final Map<String, JsonObject> agents = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Media> media = new LinkedHashMap<>();
    private long messageSequence;

    static class User {
        String id, name, email, password, fbId, photo;
        int status = NEEDS_AGE;
        final Set<String> friends = new LinkedHashSet<>();
        /**
         * Ids of the users who asked this one to be friends.
         */
        final Set<String> requestsFrom = new LinkedHashSet<>();
    }

    static class Kid {
        String id, parentId, name, dob, tz, photo, record, timestamp;
        int timezone;
        boolean subscribed;
    }

    static class Toy {
        String id, kidId, deviceId, agentUrl, model, timestamp;
    }

    /**
     * A message a user sent to a toy (toUserId null), or a toy's reply to a user.
     */
    static class Message {
        String id, fromUserId, toyId, toUserId, audio, createTime, model;
        /**
         * The kid the message was for or from when it was made, whatever later happens to its toy.
         */
        Kid kid;
        long sequence;
        boolean unread;
        /**
         * Whether the sender asked for the voice filter, which is applied when the toy plays it.
         */
        boolean filter;
    }

    static class Media {
        final String contentType;
        final byte[] bytes;

        Media(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    static class Reply {
        final int httpStatus;
        final JsonObject body;

        Reply(int httpStatus, JsonObject body) {
            this.httpStatus = httpStatus;
            this.body = body;
        }
    }

    synchronized Media media(String name) {
        return media.get(name);
    }

    synchronized Reply handle(BackendServer.Request request) {
        String route = request.method + " " + request.path.replaceAll("/+$", "");
        if (request.path.startsWith(AGENTS)) {
            return agent(request);
        }
        switch (route) {
            case "POST /signup":
                return signup(request);
            case "POST /signin":
                return signin(request);
            case "POST /forgot_pass":
                return forgotPassword(request);
            case "POST /settings/password":
                return changePassword(request);
            case "GET /confirm":
                return confirmEmail(request);
            case "POST /admin/block":
                return block(request);
            default:
                break;
        }
        User user = users.get(sessions.get(request.sessionKey));
        if (user == null) {
            return new Reply(401, error(401, "Please sign in"));
        }
        switch (route) {
            case "POST /signout":
                sessions.remove(request.sessionKey);
                return ok();
            case "POST /kids/ageCategory":
                return ageCategory(user, request);
            case "GET /user/info":
            case "GET /user/profile":
                return ok("user", profile(user));
            case "POST /user/photo":
                return userPhoto(user, request);
            case "GET /kids":
                return kidList(user, request.field("type"));
            case "POST /kids/create":
                return createKid(user, request);
            case "POST /kids/set_photo":
                return kidFile(user, request, false);
            case "POST /kids/record":
                return kidFile(user, request, true);
            case "POST /kids/remove":
                return removeKid(user, request.field("kid_id"));
            case "POST /kids/subscribe":
                return subscribe(user, request);
            case "POST /kids/unsubscribe_all":
                for (Kid kid : ownKids(user)) {
                    kid.subscribed = false;
                }
                return ok();
            case "GET /toys":
                return toyList(user);
            case "POST /toys/create":
                return createToy(user, request);
            case "GET /message/appmailbox":
                return mailbox(user);
            case "POST /message/create":
                return sendMessage(user, request);
            case "GET /message/mark_as_old_message":
                return markAsOld(user, request.field("id"));
            case "GET /users":
                return searchUsers(user, request.field("name"));
            case "GET /friends/requests":
                return friendRequests(user);
            case "POST /friends/add":
                return addFriend(user, request.field("id"));
            case "POST /friends/accept":
            case "POST /friends/reject":
                return replyToRequest(user, request.field("id"), route.endsWith("accept"));
            case "POST /friends/remove":
                return removeFriend(user, request.field("id"));
            case "POST /friends/invite":
                return invite(request.field("email"));
            default:
                break;
        }
        if (request.method.equals("PUT") && request.path.startsWith("/kids/")) {
            return updateKid(user, request);
        }
        return new Reply(404, error(404, "Not found"));
    }

    // ----- accounts

    private Reply signup(BackendServer.Request request) {
        String name = request.field("name");
        String email = request.field("email");
        String password = request.fields.get("password");
        if (name.isEmpty() || email.isEmpty() || password == null || password.isEmpty()) {
            return failure(500, "Name, email and password are required");
        }
        if (!password.equals(request.fields.get("c_password"))) {
            return failure(500, "The passwords don't match");
        }
        if (!email.contains("@")) {
            return failure(500, "That email address is not valid");
        }
        if (userByEmail(email) != null) {
            return failure(500, "An account with that email already exists");
        }
        User user = newUser(name, email);
        user.password = password;
        return ok();
    }

    private Reply signin(BackendServer.Request request) {
        User user;
        boolean newUser = false;
        String type = request.field("type");
        if (type.equals("TM")) {
            user = userByEmail(request.field("email"));
            if (user == null || user.password == null || !user.password.equals(request.fields.get("password"))) {
                return failure(500, "Wrong email or password");
            }
        } else if (type.equals("FB")) {
            String fbId = request.field("fb_id");
            if (fbId.isEmpty() || request.field("accessToken").isEmpty()) {
                return failure(500, "Facebook didn't sign you in");
            }
            user = null;
            for (User candidate : users.values()) {
                if (fbId.equals(candidate.fbId)) {
                    user = candidate;
                }
            }
            if (user == null) {
                user = userByEmail(request.field("email"));
            }
            if (user == null) {
                String email = request.field("email");
                user = newUser(email.contains("@") ? email.substring(0, email.indexOf('@')) : email, email);
                newUser = true;
            }
            user.fbId = fbId;
        } else {
            return failure(500, "Unknown login type");
        }
        String key = newId();
        sessions.put(key, user.id);
        JsonObject body = okBody();
        body.addProperty("session-key", key);
        body.addProperty("blocked_status", user.status);
        body.addProperty("new_user", newUser);
        return new Reply(200, body);
    }

    private Reply forgotPassword(BackendServer.Request request) {
        User user = userByEmail(request.field("email"));
        if (user == null) {
            return failure(400, "There is no account with that email");
        }
        return ok("err", "We sent you an email to reset your password");
    }

    private Reply changePassword(BackendServer.Request request) {
        User user = userByEmail(request.field("email"));
        String newPassword = request.fields.get("new_password");
        if (user == null || user.password == null || !user.password.equals(request.fields.get("old_password"))) {
            return failure(400, "Wrong email or password");
        }
        if (newPassword == null || newPassword.isEmpty()) {
            return failure(400, "Please enter a new password");
        }
        if (!newPassword.equals(request.fields.get("c_new_password"))) {
            return failure(400, "The new passwords don't match");
        }
        user.password = newPassword;
        return ok("err", "Your password has been changed");
    }

    /**
     * The link of the confirmation email.
     */
    private Reply confirmEmail(BackendServer.Request request) {
        User user = userByEmail(request.field("email"));
        if (user == null || user.status != NEEDS_CONFIRMATION) {
            return new Reply(404, error(404, "Nothing to confirm"));
        }
        user.status = ALLOWED;
        return ok();
    }

    /**
     * What an administrator does to an account.
     */
    private Reply block(BackendServer.Request request) {
        User user = userByEmail(request.field("email"));
        if (user == null) {
            return new Reply(404, error(404, "No such account"));
        }
        user.status = BLOCKED;
        return ok();
    }

    /**
     * above=true: an adult, who now owes the confirmation of the email just sent (sent again while
     * still owed); above=false: under age.
     */
    private Reply ageCategory(User user, BackendServer.Request request) {
        if (user.status != NEEDS_AGE && user.status != NEEDS_CONFIRMATION) {
            return failure(400, "The age is already known");
        }
        user.status = Boolean.parseBoolean(request.field("above")) ? NEEDS_CONFIRMATION : UNDER_AGE;
        return ok();
    }

    private Reply userPhoto(User user, BackendServer.Request request) {
        BackendServer.Upload file = request.files.get("file");
        if (file == null) {
            return failure(400, "No photo was sent");
        }
        user.photo = store(request.host, file);
        return ok();
    }

    // ----- kids

    private Reply kidList(User user, String type) {
        List<Kid> list = type.equals("2") ? ownKids(user) : visibleKids(user, type.equals("4"));
        JsonArray array = new JsonArray();
        for (Kid kid : list) {
            array.add(kidJson(user, kid));
        }
        return ok("kids", array);
    }

    private Reply createKid(User user, BackendServer.Request request) {
        String name = request.field("name");
        if (name.isEmpty()) {
            return failure(400, "The kid needs a name");
        }
        String dob = isoDate(request.field("dob"));
        if (dob == null) {
            return failure(400, "The birthday is not a date");
        }
        Kid kid = new Kid();
        kid.id = newId();
        kid.parentId = user.id;
        kid.name = name;
        kid.dob = dob;
        kid.tz = request.field("tz");
        kid.timezone = (int) Math.round(parseDouble(request.field("timezone")));
        kid.timestamp = now();
        kid.subscribed = true;
        if (request.files.containsKey("file")) {
            kid.photo = store(request.host, request.files.get("file"));
        }
        if (request.files.containsKey("record")) {
            kid.record = store(request.host, request.files.get("record"));
        }
        kids.put(kid.id, kid);
        return ok("kid", kidJson(user, kid));
    }

    private Reply updateKid(User user, BackendServer.Request request) {
        Kid kid = ownKid(user, request.path.substring("/kids/".length()));
        String dob = isoDate(request.field("dob"));
        if (kid == null) {
            return new Reply(404, error(404, "No such kid"));
        }
        if (request.field("name").isEmpty() || dob == null) {
            return new Reply(400, error(400, "A name and a birthday are required"));
        }
        kid.name = request.field("name");
        kid.dob = dob;
        return ok("kid", kidJson(user, kid));
    }

    private Reply kidFile(User user, BackendServer.Request request, boolean record) {
        Kid kid = ownKid(user, request.field("id"));
        BackendServer.Upload file = request.files.get("file");
        if (kid == null) {
            return new Reply(404, error(404, "No such kid"));
        }
        if (file != null) {
            String url = store(request.host, file);
            if (record) {
                kid.record = url;
            } else {
                kid.photo = url;
            }
        }
        return ok("kid", kidJson(user, kid));
    }

    private Reply removeKid(User user, String kidId) {
        Kid kid = ownKid(user, kidId);
        if (kid == null) {
            return failure(404, "No such kid");
        }
        kids.remove(kid.id);
        toys.values().removeIf(toy -> toy.kidId.equals(kid.id));
        return ok();
    }

    private Reply subscribe(User user, BackendServer.Request request) {
        Kid kid = ownKid(user, request.field("kid_id"));
        if (kid == null) {
            return failure(404, "No such kid");
        }
        kid.subscribed = request.field("subscribe").equals("yes");
        return ok("kid", kidJson(user, kid));
    }

    // ----- toys and their agents

    private Reply toyList(User user) {
        JsonArray array = new JsonArray();
        for (Kid kid : visibleKids(user, false)) {
            for (Toy toy : toysOf(kid)) {
                array.add(toyJson(user, toy));
            }
        }
        return ok("toys", array);
    }

    /**
     * A new toy for one of the user's kids, or with toy_id the user's toy given to another of them.
     */
    private Reply createToy(User user, BackendServer.Request request) {
        Kid kid = ownKid(user, request.field("kid_id"));
        if (kid == null) {
            return failure(404, "No such kid");
        }
        Toy toy;
        String toyId = request.field("toy_id");
        if (!toyId.isEmpty()) {
            toy = toys.get(toyId);
            if (toy == null || ownKid(user, toy.kidId) == null) {
                return failure(404, "No such toy");
            }
        } else {
            String deviceId = request.field("device_id");
            JsonObject agent = agents.get(deviceId);
            if (agent == null || !request.field("agent_url").equals(BACKEND + AGENTS + deviceId)) {
                return failure(400, "That toy has not been set up");
            }
            toy = toyOnDevice(deviceId);
            if (toy == null) {
                toy = new Toy();
                toy.id = newId();
                toy.deviceId = deviceId;
                toy.agentUrl = request.field("agent_url");
                toy.model = agent.get("model").getAsString();
                toy.timestamp = now();
                toys.put(toy.id, toy);
            }
        }
        toy.kidId = kid.id;
        JsonObject body = okBody();
        body.add("toy", toyJson(user, toy));
        body.add("kid", kidJson(user, kid));
        body.addProperty("agent_url", toy.agentUrl);
        return new Reply(200, body);
    }

    /**
     * The toy's agent: the toy posts its settings when it boots, the app reads them, and the toy
     * posts the kid's voice replies.
     */
    private Reply agent(BackendServer.Request request) {
        String[] parts = request.path.substring(AGENTS.length()).split("/");
        String deviceId = parts[0];
        String what = parts.length > 1 ? parts[1] : "";
        JsonObject settings = agents.get(deviceId);
        if (request.method.equals("POST") && what.equals("settings")) {
            JsonElement posted = JsonParser.parseString(new String(request.body, StandardCharsets.UTF_8));
            if (!posted.isJsonObject()) {
                return new Reply(400, error(400, "Settings must be a JSON object"));
            }
            if (settings == null) {
                settings = new JsonObject();
                agents.put(deviceId, settings);
            }
            for (Map.Entry<String, JsonElement> entry : posted.getAsJsonObject().entrySet()) {
                settings.add(entry.getKey(), entry.getValue());
            }
            return new Reply(200, settingsReply(settings));
        }
        if (settings == null) {
            return new Reply(404, error(404, "No such toy"));
        }
        if (request.method.equals("GET") && what.equals("settings")) {
            return new Reply(200, settingsReply(settings));
        }
        if (request.method.equals("POST") && what.equals("message")) {
            return toyReply(deviceId, request);
        }
        return new Reply(404, error(404, "Not found"));
    }

    private static JsonObject settingsReply(JsonObject settings) {
        JsonObject body = new JsonObject();
        body.add("settings", settings);
        return body;
    }

    /**
     * A kid's voice reply from the toy: it goes to whoever last sent the toy a message, or else to
     * the kid's parent.
     */
    private Reply toyReply(String deviceId, BackendServer.Request request) {
        Toy toy = toyOnDevice(deviceId);
        BackendServer.Upload file = request.files.get("file");
        if (toy == null || file == null) {
            return new Reply(400, error(400, "The toy has no kid or sent no audio"));
        }
        String recipient = kids.get(toy.kidId).parentId;
        for (Message message : messages) {
            if (toy.id.equals(message.toyId) && message.toUserId == null) {
                recipient = message.fromUserId;
            }
        }
        Message reply = newMessage(toy, store(request.host, file));
        reply.toUserId = recipient;
        reply.unread = true;
        return ok();
    }

    // ----- messages

    private Reply mailbox(User user) {
        JsonArray received = new JsonArray();
        JsonArray sent = new JsonArray();
        for (Message message : messages) {
            if (user.id.equals(message.toUserId)) {
                received.add(messageJson(message));
            } else if (message.toUserId == null && user.id.equals(message.fromUserId)) {
                sent.add(messageJson(message));
            }
        }
        JsonObject body = okBody();
        body.add("messages", received);
        body.add("sent", sent);
        body.addProperty("num_messages", received.size());
        return new Reply(200, body);
    }

    private Reply sendMessage(User user, BackendServer.Request request) {
        Toy toy = toys.get(request.field("toy_id"));
        BackendServer.Upload file = request.files.get("file");
        if (toy == null || !visibleKids(user, false).contains(kids.get(toy.kidId))) {
            return failure(404, "No such toy");
        }
        if (file == null || file.bytes.length == 0) {
            return failure(400, "The message is empty");
        }
        Message message = newMessage(toy, store(request.host, file));
        message.fromUserId = user.id;
        message.filter = request.field("filter").equals("1");
        Kid kid = message.kid;
        JsonObject body = okBody();
        body.addProperty("kid", kid.name);
        body.addProperty("parent", users.get(kid.parentId).name);
        body.add("message", messageJson(message));
        return new Reply(200, body);
    }

    private Reply markAsOld(User user, String messageId) {
        for (Message message : messages) {
            if (message.id.equals(messageId) && user.id.equals(message.toUserId)) {
                message.unread = false;
                return ok();
            }
        }
        return failure(404, "No such message");
    }

    private Message newMessage(Toy toy, String audio) {
        Message message = new Message();
        message.id = newId();
        message.sequence = ++messageSequence;
        message.toyId = toy.id;
        message.kid = kids.get(toy.kidId);
        message.model = toy.model;
        message.audio = audio;
        message.createTime = now();
        messages.add(message);
        return message;
    }

    // ----- friends

    private Reply searchUsers(User user, String name) {
        JsonArray array = new JsonArray();
        String query = name.toLowerCase(Locale.US);
        for (User candidate : users.values()) {
            if (!query.isEmpty() && candidate != user && candidate.name.toLowerCase(Locale.US).contains(query)) {
                array.add(profile(candidate));
            }
        }
        return ok("users", array);
    }

    private Reply friendRequests(User user) {
        JsonArray array = new JsonArray();
        for (String id : user.requestsFrom) {
            User from = users.get(id);
            JsonObject friend = new JsonObject();
            friend.addProperty("_id", from.id);
            friend.addProperty("name", from.name);
            friend.addProperty("email", from.email);
            array.add(friend);
        }
        return ok("friends", array);
    }

    private Reply addFriend(User user, String id) {
        User other = users.get(id);
        if (other == null || other == user) {
            return failure(404, "No such user");
        }
        if (user.friends.contains(id) || other.requestsFrom.contains(user.id)) {
            return failure(409, "You are already connected");
        }
        if (user.requestsFrom.remove(id)) {
            connect(user, other);
        } else {
            other.requestsFrom.add(user.id);
        }
        return ok();
    }

    private Reply replyToRequest(User user, String id, boolean accept) {
        if (!user.requestsFrom.remove(id)) {
            return failure(404, "No such request");
        }
        if (accept) {
            connect(user, users.get(id));
        }
        return ok();
    }

    private Reply removeFriend(User user, String id) {
        User other = users.get(id);
        if (other == null || !user.friends.remove(id)) {
            return failure(404, "You are not connected");
        }
        other.friends.remove(user.id);
        return ok();
    }

    private Reply invite(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return failure(400, "That email address is not valid");
        }
        return ok("err", "We sent an invitation to " + email);
    }

    private static void connect(User one, User other) {
        one.friends.add(other.id);
        other.friends.add(one.id);
    }

    // ----- JSON of the app's models

    private JsonObject profile(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", user.id);
        json.addProperty("name", user.name);
        json.addProperty("email", user.email);
        json.addProperty("photo", orEmpty(user.photo));
        return json;
    }

    private JsonObject kidJson(User viewer, Kid kid) {
        User parent = users.get(kid.parentId);
        boolean own = parent == viewer;
        JsonObject json = new JsonObject();
        json.addProperty("_id", kid.id);
        json.addProperty("name", kid.name);
        json.addProperty("type", own ? "own" : "friend");
        json.addProperty("dob", kid.dob);
        json.addProperty("tz", kid.tz);
        json.addProperty("timezone", kid.timezone);
        json.addProperty("subscribe_flag", kid.subscribed);
        json.addProperty("timestamp", kid.timestamp);
        json.addProperty("photo", orEmpty(kid.photo));
        json.addProperty("record", orEmpty(kid.record));
        json.addProperty("parents", parent.id);
        json.addProperty("parentName", parent.name);
        json.addProperty("parentPhoto", orEmpty(parent.photo));
        json.addProperty("isParent", own);
        JsonArray toyIds = new JsonArray();
        for (Toy toy : toysOf(kid)) {
            toyIds.add(toy.id);
        }
        json.add("toys", toyIds);
        return json;
    }

    private JsonObject toyJson(User viewer, Toy toy) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", toy.id);
        json.addProperty("kid_id", toy.kidId);
        json.addProperty("device_id", toy.deviceId);
        json.addProperty("agent_url", toy.agentUrl);
        json.addProperty("model", toy.model);
        json.addProperty("timestamp", toy.timestamp);
        json.addProperty("isParent", kids.get(toy.kidId).parentId.equals(viewer.id));
        return json;
    }

    /**
     * A reply carries its kid's id and its audio in "reply"; a sent message names the kid and its
     * parent and carries its audio in "file_name".
     */
    private JsonObject messageJson(Message message) {
        Kid kid = message.kid;
        JsonObject json = new JsonObject();
        json.addProperty("_id", message.id);
        json.addProperty("message_id", message.sequence);
        json.addProperty("create_time", message.createTime);
        json.addProperty("model", message.model);
        json.addProperty("status_message", message.unread);
        json.addProperty("kid", kid.name);
        json.addProperty("parent", users.get(kid.parentId).name);
        json.addProperty("kid_photo", orEmpty(kid.photo));
        if (message.toUserId != null) {
            json.addProperty("kid_id", kid.id);
            json.addProperty("reply", message.audio);
        } else {
            json.addProperty("file_name", message.audio);
            json.addProperty("filter", message.filter);
        }
        return json;
    }

    // ----- lookups and helpers

    private User newUser(String name, String email) {
        User user = new User();
        user.id = newId();
        user.name = name;
        user.email = email;
        users.put(user.id, user);
        return user;
    }

    private User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private List<Kid> ownKids(User user) {
        List<Kid> list = new ArrayList<>();
        for (Kid kid : kids.values()) {
            if (kid.parentId.equals(user.id)) {
                list.add(kid);
            }
        }
        return list;
    }

    private Kid ownKid(User user, String kidId) {
        Kid kid = kids.get(kidId);
        return kid != null && kid.parentId.equals(user.id) ? kid : null;
    }

    /**
     * The user's kids and their friends' kids, and with requests also the kids of those who asked
     * to be friends.
     */
    private List<Kid> visibleKids(User user, boolean withRequests) {
        List<Kid> list = new ArrayList<>();
        for (Kid kid : kids.values()) {
            if (kid.parentId.equals(user.id) || user.friends.contains(kid.parentId)
                    || (withRequests && user.requestsFrom.contains(kid.parentId))) {
                list.add(kid);
            }
        }
        return list;
    }

    private Toy toyOnDevice(String deviceId) {
        for (Toy toy : toys.values()) {
            if (toy.deviceId.equals(deviceId)) {
                return toy;
            }
        }
        return null;
    }

    private List<Toy> toysOf(Kid kid) {
        List<Toy> list = new ArrayList<>();
        for (Toy toy : toys.values()) {
            if (toy.kidId.equals(kid.id)) {
                list.add(toy);
            }
        }
        return list;
    }

    /**
     * Keeps an upload and gives the address it is served at, on the host it was sent to.
     */
    private String store(String host, BackendServer.Upload file) {
        String name = newId() + "-" + file.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        media.put(name, new Media(file.contentType, file.bytes));
        return "https://" + host + "/media/" + name;
    }

    private String newId() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02x", b));
        }
        return id.toString();
    }

    private static String now() {
        return utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date());
    }

    /**
     * The app sends birthdays as M-DD-YYYY and reads them back as midnight of that day.
     */
    private static String isoDate(String monthDayYear) {
        SimpleDateFormat in = utcFormat("M-d-yyyy");
        in.setLenient(false);
        try {
            return utcFormat("yyyy-MM-dd'T'00:00:00.000'Z'").format(in.parse(monthDayYear));
        } catch (ParseException e) {
            return null;
        }
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static double parseDouble(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A picture or recording not given yet is an empty address, never a missing one.
     */
    private static String orEmpty(String url) {
        return url == null ? "" : url;
    }

    private static JsonObject okBody() {
        JsonObject body = new JsonObject();
        body.addProperty("ok", true);
        body.addProperty("status", 200);
        return body;
    }

    private static Reply ok() {
        return new Reply(200, okBody());
    }

    private static Reply ok(String key, JsonElement value) {
        JsonObject body = okBody();
        body.add(key, value);
        return new Reply(200, body);
    }

    private static Reply ok(String key, String value) {
        JsonObject body = okBody();
        body.addProperty(key, value);
        return new Reply(200, body);
    }

    /**
     * A refusal the app reads on its success path: HTTP 200 with ok false and the text in "err".
     */
    private static Reply failure(int status, String message) {
        return new Reply(200, error(status, message));
    }

    static JsonObject error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("ok", false);
        body.addProperty("status", status);
        body.addProperty("err", message);
        return body;
    }
}
