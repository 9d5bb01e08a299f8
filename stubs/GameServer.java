// Stand-in for the Pelvevex game server, used so the app can be run and tested here.
// Written from the app's own callers and models (api/, api/model/, GameViewModel, ReplayViewModel).
// JDK only, data in memory. Run: java stubs/GameServer.java --port 8080 [--night-seconds 60]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class GameServer {

    static final int GRID = 20;
    static final int TICK_SECONDS = 10;
    static final int NIGHT_TICKS = 60;
    static final int RECENT_NIGHTS = 10;
    static final String COOKIE = "PVXSID";
    static int nightSeconds = 900;

    // ---- Building catalogue ------------------------------------------------------------------

    record Cost(int wood, int metal, int stone, int food, int seconds) {
        Cost times(int k) { return new Cost(wood * k, metal * k, stone * k, food * k, seconds * k); }
    }

    record Type(int id, String code, String name, String description, String category, int requiresHq,
                int maxLevel, int baseHp, int damage, int range, double fireRate, int w, int h,
                int wood, int metal, int stone, int food, Cost cost) {}

    // Production and damage scale with level; the cost of reaching level L is cost × L.
    static final List<Type> TYPES = List.of(
        new Type(1, "hq", "Necropolis HQ", "Heart of the city. Its level unlocks buildings.", "core",
            1, 10, 1000, 0, 0, 0, 2, 2, 0, 0, 0, 0, new Cost(150, 50, 150, 0, 30)),
        new Type(2, "sawmill", "Sawmill", "Produces wood.", "production",
            1, 10, 200, 0, 0, 0, 1, 1, 10, 0, 0, 0, new Cost(30, 0, 20, 0, 10)),
        new Type(3, "quarry", "Quarry", "Produces stone.", "production",
            1, 10, 250, 0, 0, 0, 1, 1, 0, 0, 8, 0, new Cost(40, 0, 0, 0, 10)),
        new Type(4, "mine", "Mine", "Produces metal.", "production",
            2, 10, 300, 0, 0, 0, 1, 1, 0, 5, 0, 0, new Cost(60, 0, 40, 0, 15)),
        new Type(5, "farm", "Farm", "Produces food.", "production",
            1, 10, 150, 0, 0, 0, 2, 2, 0, 0, 0, 10, new Cost(40, 0, 10, 0, 10)),
        new Type(6, "wall", "Wall", "Holds zombies back until it breaks.", "defense",
            1, 10, 400, 0, 0, 0, 1, 1, 0, 0, 0, 0, new Cost(0, 0, 30, 0, 5)),
        new Type(7, "mg_turret", "MG Turret", "Shoots zombies every tick of the night.", "defense",
            1, 10, 300, 12, 4, 2.0, 1, 1, 0, 0, 0, 0, new Cost(40, 40, 30, 0, 20)));

    static Type typeByCode(String code) {
        for (Type t : TYPES) if (t.code.equals(code)) return t;
        return null;
    }

    // ---- State ---------------------------------------------------------------------------------

    static class User {
        int id, level = 1, xp;
        String username, email, salt, passHash;
        long createdAt, lastLoginAt;
        City city;
    }

    static class City {
        int id, wood = 400, metal = 150, stone = 300, food = 200, nightNumber, nightsSurvived;
        User user;
        long createdAt, updatedAt, lastTickAt, lastNightAt, nextNightAt;
        final List<Building> buildings = new ArrayList<>();
        final List<Night> nights = new ArrayList<>();

        Building hq() {
            for (Building b : buildings) if (b.type.code.equals("hq")) return b;
            throw new IllegalStateException("city without hq");
        }
    }

    static class Building {
        int id, level = 1, hp, x, y, toLevel;
        boolean constructing;
        long endAt, createdAt, updatedAt;
        City city;
        Type type;

        int hpMax() { return type.baseHp * level; }
        boolean covers(int cx, int cy) { return cx >= x && cx < x + type.w && cy >= y && cy < y + type.h; }
    }

    static class Night {
        int id, number, hordeSize, killed, damaged, destroyed, lostWood, lostMetal, lostStone, lostFood, xp;
        long seed, startedAt;
        String result;
        City city;
        List<Object> horde = new ArrayList<>(), replay = new ArrayList<>();
    }

    static class Session {
        String token;
        User user;
    }

    static final SecureRandom RND = new SecureRandom();
    static final Map<String, Session> SESSIONS = new HashMap<>();
    static final List<User> USERS = new ArrayList<>();
    static final Map<Integer, Night> NIGHTS = new HashMap<>();
    static int userSeq, citySeq, buildingSeq, nightSeq;

    static class ApiError extends RuntimeException {
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    // ---- Entry point and dispatch ------------------------------------------------------------

    public static void main(String[] args) throws IOException {
        int port = 8080;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--port") && i + 1 < args.length) port = Integer.parseInt(args[++i]);
            else if (a.equals("--night-seconds") && i + 1 < args.length) nightSeconds = Integer.parseInt(args[++i]);
            else {
                System.err.println("usage: java stubs/GameServer.java --port 8080 [--night-seconds 60]");
                System.exit(2);
            }
        }
        if (nightSeconds < 1) throw new IllegalArgumentException("--night-seconds must be >= 1");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GameServer::handle);
        server.start(); // default executor: one thread, so the in-memory state needs no locking
        System.out.println("GameServer stand-in on http://127.0.0.1:" + port + "/ (night every " + nightSeconds + " s)");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod().toUpperCase();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Session s = currentSession(ex);
            if (path.equals("/login")) {
                loginPage(ex, s);
                return;
            }
            Map<String, Object> body = Map.of();
            if (method.equals("POST")) {
                String header = ex.getRequestHeaders().getFirst("X-CSRF-Token");
                if (s == null || header == null || !header.equals(s.token))
                    throw new ApiError(403, "CSRF token missing or invalid");
                body = parseBody(ex.getRequestBody().readAllBytes());
            }
            String action = q.getOrDefault("action", "");
            long now = System.currentTimeMillis();
            Object reply = switch (path) {
                case "/api/auth" -> auth(ex, method, action, s, body, now);
                case "/api/city" -> {
                    need(method, "GET", action, "state");
                    yield cityState(requireUser(s, now), now);
                }
                case "/api/building" -> {
                    need(method, "POST", action, action.equals("upgrade") ? "upgrade" : "build");
                    User u = requireUser(s, now);
                    yield action.equals("build") ? build(u.city, body, now) : upgrade(u.city, body, now);
                }
                case "/api/night", "/api/night.php" -> {
                    need(method, "GET", action, action.equals("replay") ? "replay" : "status");
                    User u = requireUser(s, now);
                    yield action.equals("status") ? nightStatus(u.city, now) : replay(u.city, q.get("id"));
                }
                default -> throw new ApiError(404, "Not found: " + path);
            };
            send(ex, 200, "application/json", toJson(reply));
        } catch (ApiError e) {
            send(ex, e.status, "application/json", toJson(obj("ok", false, "error", e.getMessage())));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json", toJson(obj("ok", false, "error", "Internal error: " + e)));
        }
    }

    static void need(String method, String wantMethod, String action, String wantAction) {
        if (!action.equals(wantAction)) throw new ApiError(400, "Unknown action: " + action);
        if (!method.equals(wantMethod)) throw new ApiError(405, "Method not allowed, use " + wantMethod);
    }

    static User requireUser(Session s, long now) {
        if (s == null || s.user == null) throw new ApiError(401, "Not authenticated");
        advance(s.user.city, now);
        return s.user;
    }

    // ---- Session, CSRF and the login page ------------------------------------------------------

    static Session currentSession(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && SESSIONS.containsKey(kv[1])) return SESSIONS.get(kv[1]);
            }
        return null;
    }

    static void loginPage(HttpExchange ex, Session s) throws IOException {
        if (s == null) {
            String sid = randomHex(16);
            s = new Session();
            s.token = randomHex(24);
            SESSIONS.put(sid, s);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/; HttpOnly; SameSite=Lax");
        }
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n"
            + "<meta name=\"csrf-token\" content=\"" + s.token + "\">\n"
            + "<title>Pelvevex - Login</title></head>\n<body><h1>Pelvevex</h1><p>Stand-in server. "
            + (s.user == null ? "Not logged in." : "Logged in as " + esc(s.user.username) + ".")
            + "</p></body></html>\n";
        send(ex, 200, "text/html", html);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return hex(md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Auth -----------------------------------------------------------------------------------

    static Object auth(HttpExchange ex, String method, String action, Session s, Map<String, Object> body, long now) {
        switch (action) {
            case "me" -> {
                need(method, "GET", action, "me");
                if (s == null || s.user == null) return obj("ok", true, "authenticated", false, "user", null);
                return obj("ok", true, "authenticated", true, "user", userJson(s.user));
            }
            case "signup" -> {
                need(method, "POST", action, "signup");
                String username = str(body, "username"), email = str(body, "email"), password = str(body, "password", false);
                if (username.isEmpty() || email.isEmpty() || password.isEmpty())
                    throw new ApiError(400, "username, email and password are required");
                for (User u : USERS) {
                    if (u.username.equalsIgnoreCase(username)) throw new ApiError(409, "Username already taken");
                    if (u.email.equalsIgnoreCase(email)) throw new ApiError(409, "Email already registered");
                }
                User u = createUser(username, email, password, now);
                s.user = u;
                return obj("ok", true, "authenticated", true, "user", userJson(u));
            }
            case "login" -> {
                need(method, "POST", action, "login");
                String login = str(body, "login"), password = str(body, "password", false);
                if (login.isEmpty() || password.isEmpty()) throw new ApiError(400, "login and password are required");
                for (User u : USERS) {
                    boolean match = u.username.equalsIgnoreCase(login) || u.email.equalsIgnoreCase(login);
                    if (match && u.passHash.equals(hash(u.salt, password))) {
                        u.lastLoginAt = now;
                        s.user = u;
                        return obj("ok", true, "authenticated", true, "user", userJson(u));
                    }
                }
                throw new ApiError(401, "Invalid login or password");
            }
            case "logout" -> {
                need(method, "POST", action, "logout");
                SESSIONS.values().remove(s);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
                return obj("ok", true, "authenticated", false, "user", null);
            }
            default -> throw new ApiError(400, "Unknown action: " + action);
        }
    }

    static User createUser(String username, String email, String password, long now) {
        User u = new User();
        u.id = ++userSeq;
        u.username = username;
        u.email = email;
        u.salt = randomHex(8);
        u.passHash = hash(u.salt, password);
        u.createdAt = u.lastLoginAt = now;
        City c = new City();
        c.id = ++citySeq;
        c.user = u;
        c.createdAt = c.updatedAt = c.lastTickAt = now;
        c.nextNightAt = now + nightSeconds * 1000L;
        u.city = c;
        Type hq = typeByCode("hq");
        Building b = newBuilding(c, hq, (GRID - hq.w) / 2, (GRID - hq.h) / 2, now);
        b.hp = b.hpMax();
        USERS.add(u);
        return u;
    }

    static Building newBuilding(City c, Type t, int x, int y, long now) {
        Building b = new Building();
        b.id = ++buildingSeq;
        b.city = c;
        b.type = t;
        b.x = x;
        b.y = y;
        b.createdAt = b.updatedAt = now;
        c.buildings.add(b);
        return b;
    }

    // ---- Buildings ---------------------------------------------------------------------------

    static Object build(City c, Map<String, Object> body, long now) {
        String code = str(body, "type");
        int x = num(body, "x"), y = num(body, "y");
        Type t = typeByCode(code);
        if (t == null) throw new ApiError(400, code.isEmpty() ? "type is required" : "Unknown building type: " + code);
        if (t.code.equals("hq")) throw new ApiError(409, "A city has only one HQ");
        if (hqLevel(c) < t.requiresHq)
            throw new ApiError(403, t.name + " requires HQ level " + t.requiresHq);
        if (x < 0 || y < 0 || x + t.w > GRID || y + t.h > GRID)
            throw new ApiError(400, "Position outside the " + GRID + "x" + GRID + " grid");
        for (Building o : c.buildings)
            for (int dx = 0; dx < t.w; dx++)
                for (int dy = 0; dy < t.h; dy++)
                    if (o.covers(x + dx, y + dy))
                        throw new ApiError(409, "Cell occupied by " + o.type.code + " #" + o.id);
        Cost cost = t.cost;
        pay(c, cost);
        Building b = newBuilding(c, t, x, y, now);
        b.hp = b.hpMax();
        startConstruction(b, 1, cost, now);
        return obj("ok", true, "building_id", b.id, "construction_end_at", fmt(b.endAt), "error", null);
    }

    static Object upgrade(City c, Map<String, Object> body, long now) {
        int id = num(body, "building_id");
        Building b = null;
        for (Building o : c.buildings) if (o.id == id) b = o;
        if (b == null) throw new ApiError(404, "Building not found: " + id);
        if (b.constructing) throw new ApiError(409, "Building is already under construction");
        if (b.level >= b.type.maxLevel) throw new ApiError(409, "Building is at max level " + b.type.maxLevel);
        Cost cost = b.type.cost.times(b.level + 1);
        pay(c, cost);
        startConstruction(b, b.level + 1, cost, now);
        return obj("ok", true, "building_id", b.id, "construction_end_at", fmt(b.endAt), "error", null);
    }

    static void pay(City c, Cost cost) {
        if (c.wood < cost.wood || c.metal < cost.metal || c.stone < cost.stone || c.food < cost.food)
            throw new ApiError(400, "Not enough resources: need wood " + cost.wood + ", metal " + cost.metal
                + ", stone " + cost.stone + ", food " + cost.food);
        c.wood -= cost.wood;
        c.metal -= cost.metal;
        c.stone -= cost.stone;
        c.food -= cost.food;
    }

    static void startConstruction(Building b, int toLevel, Cost cost, long now) {
        b.constructing = true;
        b.toLevel = toLevel;
        b.endAt = now + cost.seconds * 1000L;
        b.updatedAt = b.city.updatedAt = now;
    }

    static int hqLevel(City c) { return c.hq().level; }

    // ---- Time: constructions, production ticks and nights, evaluated lazily --------------------

    static void advance(City c, long now) {
        while (true) {
            Building next = null;
            for (Building b : c.buildings) if (b.constructing && (next == null || b.endAt < next.endAt)) next = b;
            long tBuild = next == null ? Long.MAX_VALUE : next.endAt;
            long tTick = c.lastTickAt + TICK_SECONDS * 1000L;
            long t = Math.min(tBuild, Math.min(tTick, c.nextNightAt));
            if (t > now) return;
            if (t == tBuild) {
                next.constructing = false;
                next.level = next.toLevel;
                next.hp = next.hpMax();
                next.updatedAt = t;
            } else if (t == c.nextNightAt) {
                fightNight(c, t);
            } else {
                for (Building b : c.buildings) {
                    if (b.constructing) continue;
                    c.wood += b.type.wood * b.level;
                    c.metal += b.type.metal * b.level;
                    c.stone += b.type.stone * b.level;
                    c.food += b.type.food * b.level;
                }
                c.lastTickAt = tTick;
            }
            c.updatedAt = t;
        }
    }

    static final String[] Z_TYPE = {"shambler", "runner", "brute"};
    static final int[] Z_HP = {20, 12, 60}, Z_DMG = {1, 2, 4}, Z_ARRIVAL = {30, 15, 40};

    static class Zombie {
        int id, kind, hp, arrive;
    }

    static void fightNight(City c, long t) {
        Night n = new Night();
        n.id = ++nightSeq;
        n.city = c;
        n.number = c.nightNumber + 1;
        n.startedAt = t;
        n.seed = RND.nextInt(Integer.MAX_VALUE);
        Random r = new Random(n.seed);
        for (Building b : c.buildings) b.hp = b.hpMax(); // the city faces each night repaired

        int size = 6 + 4 * n.number;
        int brutes = n.number >= 3 ? size / 8 : 0, runners = n.number >= 2 ? size / 4 : 0;
        int[] counts = {size - runners - brutes, runners, brutes};
        List<Zombie> zs = new ArrayList<>();
        for (int k = 0; k < 3; k++) {
            if (counts[k] > 0) n.horde.add(obj("type", Z_TYPE[k], "count", counts[k]));
            for (int i = 0; i < counts[k]; i++) {
                Zombie z = new Zombie();
                z.kind = k;
                z.hp = Z_HP[k];
                z.arrive = 1 + r.nextInt(Z_ARRIVAL[k]);
                zs.add(z);
            }
        }
        zs.sort((a, b) -> Integer.compare(a.arrive, b.arrive));
        for (int i = 0; i < zs.size(); i++) zs.get(i).id = i + 1;

        Building hq = c.hq();
        int firepower = 0;
        List<Building> walls = new ArrayList<>();
        for (Building b : c.buildings) {
            if (b.constructing) continue;
            firepower += b.type.damage * b.level;
            if (b.type.code.equals("wall")) walls.add(b);
        }
        Set<Building> damaged = new HashSet<>();
        for (int tick = 1; tick <= NIGHT_TICKS && hq.hp > 0; tick++) {
            int pool = firepower;
            for (Zombie z : zs) {
                if (pool <= 0) break;
                if (z.hp <= 0 || z.arrive > tick) continue;
                int hit = Math.min(pool, z.hp);
                z.hp -= hit;
                pool -= hit;
                if (z.hp == 0) {
                    n.killed++;
                    n.replay.add(obj("t", tick, "e", "kill", "z", z.id, "type", Z_TYPE[z.kind]));
                }
            }
            int hqDamage = 0;
            for (Zombie z : zs) {
                if (z.hp <= 0 || z.arrive > tick) continue;
                Building wall = null;
                for (Building w : walls) if (w.hp > 0) { wall = w; break; }
                if (wall == null) { hqDamage += Z_DMG[z.kind]; continue; }
                wall.hp = Math.max(0, wall.hp - Z_DMG[z.kind]);
                damaged.add(wall);
                if (wall.hp == 0) {
                    n.destroyed++;
                    n.replay.add(obj("t", tick, "e", "wall_break", "b", wall.id));
                }
            }
            if (hqDamage > 0) {
                hq.hp = Math.max(0, hq.hp - hqDamage);
                damaged.add(hq);
                if (hq.hp == 0) n.destroyed++;
                n.replay.add(obj("t", tick, "e", "hq_hit", "dmg", hqDamage, "hp", hq.hp));
            }
        }

        int hqLost = hq.hpMax() - hq.hp;
        n.result = hq.hp == 0 ? "total_defeat"
            : hqLost == 0 && n.killed == size ? "victory"
            : hqLost * 2 <= hq.hpMax() ? "partial" : "defeat";
        double lossShare = hq.hp == 0 ? 0.5 : hqLost / (2.0 * hq.hpMax());
        n.lostWood = (int) (c.wood * lossShare);
        n.lostMetal = (int) (c.metal * lossShare);
        n.lostStone = (int) (c.stone * lossShare);
        n.lostFood = (int) (c.food * lossShare);
        c.wood -= n.lostWood;
        c.metal -= n.lostMetal;
        c.stone -= n.lostStone;
        c.food -= n.lostFood;
        n.hordeSize = size;
        n.damaged = damaged.size();
        n.xp = n.killed * 2 + (n.result.equals("victory") ? 10 * n.number : 0);
        c.user.xp += n.xp;
        c.user.level = 1 + c.user.xp / 100;
        c.nightNumber = n.number;
        if (n.result.equals("victory") || n.result.equals("partial")) c.nightsSurvived++;
        c.lastNightAt = t;
        c.nextNightAt = t + nightSeconds * 1000L;
        c.nights.add(n);
        NIGHTS.put(n.id, n);
    }

    // ---- Night endpoints ----------------------------------------------------------------------

    static Object nightStatus(City c, long now) {
        return obj("ok", true, "now", fmt(now), "next_night_at", fmt(c.nextNightAt),
            "seconds_until", Math.max(0L, (c.nextNightAt - now) / 1000L),
            "night_number", c.nightNumber, "nights_survived", c.nightsSurvived, "error", null);
    }

    static Object replay(City c, String idParam) {
        int id;
        try {
            id = Integer.parseInt(idParam == null ? "" : idParam.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "id must be a number");
        }
        Night n = NIGHTS.get(id);
        if (n == null || n.city != c) throw new ApiError(404, "Night not found: " + id);
        Map<String, Object> night = nightJson(n);
        night.put("horde", n.horde);
        night.put("replay", n.replay);
        return obj("ok", true, "night", night, "error", null);
    }

    // ---- JSON shapes (keys as in api/model/*.kt) ----------------------------------------------

    static Object cityState(User u, long now) {
        City c = u.city;
        List<Object> buildings = new ArrayList<>(), types = new ArrayList<>(), nights = new ArrayList<>();
        for (Building b : c.buildings) buildings.add(buildingJson(b));
        for (Type t : TYPES) types.add(typeJson(t));
        for (int i = c.nights.size() - 1; i >= 0 && nights.size() < RECENT_NIGHTS; i--) nights.add(nightJson(c.nights.get(i)));
        return obj("ok", true, "now", fmt(now), "user", userJson(u), "city", cityJson(c, now),
            "hq_level", hqLevel(c), "buildings", buildings, "building_types", types, "recent_nights", nights,
            "config", obj("night_seconds", nightSeconds, "tick_seconds", TICK_SECONDS));
    }

    static Map<String, Object> userJson(User u) {
        return obj("id", u.id, "username", u.username, "email", u.email, "commander_level", u.level,
            "commander_xp", u.xp, "gems", 0, "last_login_at", fmt(u.lastLoginAt), "created_at", fmt(u.createdAt));
    }

    static Map<String, Object> cityJson(City c, long now) {
        return obj("id", c.id, "user_id", c.user.id, "name", c.user.username + "'s Necropolis",
            "hq_level", hqLevel(c), "grid_size_x", GRID, "grid_size_y", GRID,
            "wood", c.wood, "metal", c.metal, "stone", c.stone, "food", c.food,
            "next_night_at", fmt(c.nextNightAt), "next_night_at_iso", iso(c.nextNightAt), "next_night_at_ts", c.nextNightAt,
            "last_night_at", c.lastNightAt == 0 ? null : fmt(c.lastNightAt),
            "last_tick_at", fmt(c.lastTickAt), "last_tick_at_iso", iso(c.lastTickAt), "last_tick_at_ts", c.lastTickAt,
            "night_number", c.nightNumber, "nights_survived", c.nightsSurvived, "shield_until", null,
            "server_time_ts", now, "created_at", fmt(c.createdAt), "updated_at", fmt(c.updatedAt));
    }

    static Map<String, Object> costJson(Cost k) {
        return obj("wood", k.wood, "metal", k.metal, "stone", k.stone, "food", k.food, "seconds", k.seconds);
    }

    static Map<String, Object> typeJson(Type t) {
        return obj("id", t.id, "code", t.code, "name", t.name, "description", t.description, "category", t.category,
            "requires_hq_level", t.requiresHq, "max_level", t.maxLevel, "base_hp", t.baseHp, "base_damage", t.damage,
            "base_range", t.range, "base_fire_rate", t.fireRate, "grid_w", t.w, "grid_h", t.h,
            "prod_wood_per_tick", t.wood, "prod_metal_per_tick", t.metal, "prod_stone_per_tick", t.stone,
            "prod_food_per_tick", t.food, "sprite", t.code, "build_cost", costJson(t.cost));
    }

    static Map<String, Object> buildingJson(Building b) {
        Type t = b.type;
        int lv = b.level;
        return obj("id", b.id, "city_id", b.city.id, "type_id", t.id, "code", t.code, "name", t.name,
            "category", t.category, "level", lv, "max_level", t.maxLevel, "hp", b.hp, "hp_max", b.hpMax(),
            "pos_x", b.x, "pos_y", b.y, "grid_w", t.w, "grid_h", t.h, "is_constructing", b.constructing ? 1 : 0,
            "construction_end_at", b.constructing ? fmt(b.endAt) : null,
            "construction_end_at_iso", b.constructing ? iso(b.endAt) : null,
            "construction_end_at_ts", b.constructing ? b.endAt : 0L,
            "construction_to_level", b.constructing ? b.toLevel : null,
            "base_damage", t.damage * lv, "prod_wood_per_tick", t.wood * lv, "prod_metal_per_tick", t.metal * lv,
            "prod_stone_per_tick", t.stone * lv, "prod_food_per_tick", t.food * lv,
            "next_upgrade_cost", lv < t.maxLevel ? costJson(t.cost.times(lv + 1)) : null,
            "sprite", t.code, "requires_hq_level", t.requiresHq,
            "created_at", fmt(b.createdAt), "updated_at", fmt(b.updatedAt));
    }

    static Map<String, Object> nightJson(Night n) {
        return obj("id", n.id, "city_id", n.city.id, "night_number", n.number,
            "started_at", fmt(n.startedAt), "started_at_iso", iso(n.startedAt), "ended_at", fmt(n.startedAt),
            "result", n.result, "horde_size", n.hordeSize, "zombies_killed", n.killed,
            "buildings_damaged", n.damaged, "buildings_destroyed", n.destroyed,
            "resources_lost_wood", n.lostWood, "resources_lost_metal", n.lostMetal,
            "resources_lost_stone", n.lostStone, "resources_lost_food", n.lostFood,
            "xp_gained", n.xp, "seed", n.seed, "created_at", fmt(n.startedAt));
    }

    static final DateTimeFormatter SQL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    static String fmt(long ms) { return SQL_TIME.format(Instant.ofEpochMilli(ms)); }

    static String iso(long ms) { return Instant.ofEpochMilli(ms).toString(); }

    // ---- HTTP helpers ---------------------------------------------------------------------------

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseBody(byte[] raw) {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return Map.of();
        Object v;
        try {
            JsonReader p = new JsonReader(text);
            v = p.value();
            p.skipSpace();
            if (p.i != text.length()) throw new IllegalArgumentException("trailing data");
        } catch (RuntimeException e) {
            throw new ApiError(400, "Invalid JSON body");
        }
        if (!(v instanceof Map)) throw new ApiError(400, "JSON body must be an object");
        return (Map<String, Object>) v;
    }

    static String str(Map<String, Object> body, String key) { return str(body, key, true); }

    static String str(Map<String, Object> body, String key, boolean trim) {
        Object v = body.get(key);
        if (v == null) return "";
        if (!(v instanceof String s)) throw new ApiError(400, key + " must be a string");
        return trim ? s.trim() : s;
    }

    static int num(Map<String, Object> body, String key) {
        Object v = body.get(key);
        if (!(v instanceof Double d) || d != Math.floor(d) || Math.abs(d) > Integer.MAX_VALUE)
            throw new ApiError(400, key + " must be an integer");
        return d.intValue();
    }

    // ---- Tiny JSON writer and reader ----------------------------------------------------------

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String toJson(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String s) {
            sb.append('"');
            for (char ch : s.toCharArray()) {
                switch (ch) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    default -> {
                        if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                        else sb.append(ch);
                    }
                }
            }
            sb.append('"');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List<?> l) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, l.get(i));
            }
            sb.append(']');
        } else {
            throw new IllegalArgumentException("not JSON: " + v.getClass());
        }
    }

    /** Objects become Map, arrays List, numbers Double; anything malformed throws. */
    static class JsonReader {
        final String s;
        int i;

        JsonReader(String s) { this.s = s; }

        void skipSpace() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        char peek() {
            skipSpace();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            return s.charAt(i);
        }

        void expect(char c) {
            if (peek() != c) throw new IllegalArgumentException("expected " + c + " at " + i);
            i++;
        }

        Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek() == '}') { i++; return m; }
                while (true) {
                    String k = string();
                    expect(':');
                    m.put(k, value());
                    if (peek() != ',') { expect('}'); return m; }
                    i++;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    if (peek() != ',') { expect(']'); return l; }
                    i++;
                }
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"})
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            return Double.valueOf(s.substring(start, i));
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> sb.append(e);
                }
            }
        }
    }
}
