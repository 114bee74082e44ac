package com.rallaria.easycamsdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the native EasyCam SDK library and for what stands behind it: the devices, the LAN
 * search and the push server.
 *
 * Its world is a folder, given by the system property "easycam.world" (by default easycam-world
 * under the temp dir), with one subfolder per device UID; a UID without a folder is offline. A
 * device paired with a station is a subfolder of the station's folder, named by its MAC. Each
 * device keeps its settings in settings.json, starting from the factory defaults below; its SD card
 * is the folder sd/, whose files are its recordings (H.264 Annex-B), named yyyyMMdd_HHmmss... so
 * that the name tells the day. Push subscriptions are kept per device in push.json.
 */
public class EasyCamApi {
    public static final String WORLD_PROPERTY = "easycam.world";

    private static final int RECORD_PAGE_SIZE = 20;

    /** Factory settings, by group; a device's settings.json holds what differs from them. */
    private static final String FACTORY_SETTINGS = "{"
            + "\"password\":\"admin\",\"eventChannel\":1,"
            + "\"info\":{\"fwVerName\":\"1.0.0\",\"fwVerCode\":100,\"productName\":\"LinkBell\",\"modelName\":\"A6\","
            + "\"pwrFreq\":1,\"batPercent\":80,\"timeZone\":0,\"timeDst\":0,\"langCode\":0,\"recordMode\":0,"
            + "\"talkVol\":60,\"removeAlarmEnable\":0,\"batType\":0,\"disableChargingBlink\":0,\"indicatorEnable\":1,"
            + "\"ringVolume\":60,\"micVolume\":60,\"supportCW2015\":0,\"sdTotalMB\":16384},"
            + "\"video\":{\"flip\":0,\"mirror\":0},"
            + "\"led\":{\"enable\":0,\"lightOnTime\":30},"
            + "\"pir\":{\"enable\":1,\"sensitivity\":1,\"weekBitmap\":127,"
            + "\"detectTimeSun\":0,\"detectTimeMon\":0,\"detectTimeTue\":0,\"detectTimeWed\":0,"
            + "\"detectTimeThu\":0,\"detectTimeFri\":0,\"detectTimeSat\":0,"
            + "\"recordDuration\":10,\"area\":7,\"pirSettingVersion\":1,\"loiteringTime\":0}"
            + "}";

    /** The settings group that each read command answers with. */
    private static final Map<Integer, String> GET_GROUPS = new ConcurrentHashMap<>();

    /** The settings group that each write command changes, with the keys of its read command. */
    private static final Map<Integer, String> SET_GROUPS = new ConcurrentHashMap<>();

    static {
        GET_GROUPS.put(522, "led");
        GET_GROUPS.put(517, "pir");
        SET_GROUPS.put(523, "led");
        SET_GROUPS.put(518, "pir");
    }

    /** Live audio and video of a session opened with avFlag 1. */
    public interface EasyCamAVStreamCallback {
        void receiveVideoStream(int handle, byte[] buffer, int size, int frameIndex, long timestamp, int isIFrame,
                                int width, int height, int codec);

        void receiveAudioStream(int handle, byte[] buffer, int size, int codec, long timestamp);
    }

    /** Recordings played from the SD card; sessionNo is the send number of the start command. */
    public interface EasyCamPlaybackStreamCallback {
        void receiveVideoStream(int handle, byte[] buffer, int size, int frameIndex, long timestamp, int frameType,
                                int width, int height, int sessionNo);

        void receiveAudioStream(int handle, byte[] buffer, int size, int frameIndex, long timestamp, int sessionNo);

        void playRecordEnd(int handle, int sessionNo);
    }

    public static final int CODEC_H264 = 0x4E;
    private static final int FRAME_INTERVAL_MS = 66;

    private static EasyCamApi sInstance;

    private static class Session {
        final File dir;
        volatile boolean open = true;
        final Map<Integer, String> replies = new ConcurrentHashMap<>();
        /** send number of the recording playing, 0 for none */
        volatile int playingSeq;
        /** send number of the last reply the app has taken */
        volatile int takenSeq;

        Session(File dir) {
            this.dir = dir;
        }
    }

    private final AtomicInteger mNextHandle = new AtomicInteger(1);
    private final Map<Integer, Session> mSessions = new ConcurrentHashMap<>();
    private final Object mSearchLock = new Object();
    private volatile boolean mSearching;
    private volatile DevListInfo[] mDevList;
    private volatile EasyCamAVStreamCallback mAVStreamCallback;
    private volatile EasyCamPlaybackStreamCallback mPBAVStreamCallback;
    private final java.util.Set<String> mDeliveredEvents = new java.util.HashSet<>();

    public static synchronized EasyCamApi getInstance() {
        if (sInstance == null) {
            sInstance = new EasyCamApi();
        }

        return sInstance;
    }

    public static File getWorldDir() {
        return new File(System.getProperty(WORLD_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "easycam-world").getPath()));
    }

    public int newHandle() {
        return mNextHandle.getAndIncrement();
    }

    // ---------------------------------------------------------------- sessions

    /** A connect takes this long, as the handshake with a device does. */
    private static final int CONNECT_LATENCY_MS = 100;

    private static void handshake() {
        try {
            Thread.sleep(CONNECT_LATENCY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int connectDevice(int handle, int mode, String uid, String password, String lanAddr,
                             int timeoutMs, int avFlag, int reserved, int[] info) {
        handshake();
        File dir = new File(getWorldDir(), String.valueOf(uid));
        int ret = checkPassword(dir, password);
        return ret != 0 ? ret : openSession(handle, dir, avFlag, info);
    }

    /** mac "" (or null) connects to the station itself, else to the device paired with it. */
    public int connectStation(int handle, int mode, String uid, String mac, String password,
                              int timeoutMs, int avFlag, int reserved, int[] info) {
        handshake();
        File station = new File(getWorldDir(), String.valueOf(uid));
        int ret = checkPassword(station, password);
        if (ret != 0) {
            return ret;
        }
        File dir = (mac == null || mac.isEmpty()) ? station : new File(station, mac);
        return dir.isDirectory() ? openSession(handle, dir, avFlag, info) : -1;
    }

    /** info: its third value is the device's event channel. avFlag 1 starts the live stream. */
    private int openSession(int handle, File dir, int avFlag, int[] info) {
        Session session = new Session(dir);
        mSessions.put(handle, session);
        info[2] = loadSettings(dir).optInt("eventChannel");
        if (avFlag == 1) {
            startLiveStream(handle, session);
        }
        return 0;
    }

    public void setAVStreamCallback(EasyCamAVStreamCallback callback) {
        mAVStreamCallback = callback;
    }

    public void setPBAVStreamCallback(EasyCamPlaybackStreamCallback callback) {
        mPBAVStreamCallback = callback;
    }

    /**
     * The device's camera: it sends the access units of live.h264 in its folder, over and over,
     * turned as its flip and mirror settings say, until the session closes.
     */
    private void startLiveStream(final int handle, final Session session) {
        final File file = new File(session.dir, "live.h264");
        if (!file.isFile()) {
            return;
        }
        new Thread(() -> {
            try {
                List<H264Clip.Frame> frames = H264Clip.read(file);
                H264Clip.Turner turner = new H264Clip.Turner();
                for (int index = 0; session.open && !frames.isEmpty(); index++) {
                    JSONObject video = loadSettings(session.dir).getJSONObject("video");
                    H264Clip.Frame frame = turner.turn(frames.get(index % frames.size()),
                            video.optInt("flip") == 1, video.optInt("mirror") == 1);
                    EasyCamAVStreamCallback callback = mAVStreamCallback;
                    if (callback != null) {
                        callback.receiveVideoStream(handle, frame.data, frame.data.length, index,
                                (long) index * FRAME_INTERVAL_MS, frame.idr ? 1 : 0, frame.width, frame.height, CODEC_H264);
                    }
                    Thread.sleep(FRAME_INTERVAL_MS);
                }
            } catch (IOException | JSONException | InterruptedException e) {
                System.err.println("Live stream of " + session.dir + " ended: " + e);
            }
        }, "Live-" + handle).start();
    }

    /**
     * Network setup: a device of the world in setup mode takes the home Wi-Fi (none for a station)
     * and its new password. -1: no such device answered.
     */
    public int startNetConfig(String uid, String wifiSsid, String wifiPwd, String password) {
        File dir = new File(getWorldDir(), String.valueOf(uid));
        if (!dir.isDirectory()) {
            return -1;
        }
        try {
            JSONObject settings = loadSettings(dir);
            settings.put("password", password);
            if (wifiSsid != null) {
                settings.put("wifiSsid", wifiSsid);
                settings.put("wifiPwd", wifiPwd);
            }
            saveSettings(dir, settings);
        } catch (JSONException e) {
            return -1;
        }
        return 0;
    }

    /** 0: right password; -1: no such device; -2: wrong password. */
    private static int checkPassword(File dir, String password) {
        if (!dir.isDirectory()) {
            return -1;
        }
        return loadSettings(dir).optString("password").equals(password) ? 0 : -2;
    }

    public int logOut(int handle) {
        Session session = mSessions.remove(handle);
        if (session == null) {
            return -1;
        }
        session.open = false;
        synchronized (session) {
            session.notifyAll();
        }
        return 0;
    }

    public int logoutStation(int handle) {
        return logOut(handle);
    }

    // ---------------------------------------------------------------- commands

    public int sendCommand(int handle, int seq, String json) {
        Session session = mSessions.get(handle);
        if (session == null || !session.open || json == null) {
            return -1;
        }

        String reply;
        try {
            reply = answer(handle, seq, session, new JSONObject(json)).toString();
        } catch (JSONException e) {
            return -3;
        }
        session.replies.put(seq, reply);
        synchronized (session) {
            session.notifyAll();
        }
        return 0;
    }

    public String waitCommandReply(int handle, int seq, int timeoutMs) {
        Session session = mSessions.get(handle);
        if (session == null) {
            return null;
        }
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (session) {
            while (session.open && !session.replies.containsKey(seq)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    session.wait(left);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
        String reply = session.replies.remove(seq);
        session.takenSeq = seq;
        return reply;
    }

    /**
     * Computes a device's reply to one command from its folder and settings. A command that names a
     * MAC goes through the station to that device.
     */
    private JSONObject answer(int handle, int seq, Session session, JSONObject request) throws JSONException {
        int cmdId = request.getInt("cmdId");
        File dir = request.optString("mac").isEmpty() ? session.dir : new File(session.dir, request.getString("mac"));
        JSONObject settings = loadSettings(dir);
        JSONObject reply = new JSONObject();
        reply.put("cmdId", cmdId);

        String group = GET_GROUPS.get(cmdId);
        if (group != null) {
            JSONObject values = settings.getJSONObject(group);
            for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                String key = it.next();
                reply.put(key, values.get(key));
            }
            return reply;
        }

        group = SET_GROUPS.get(cmdId);
        if (group != null) {
            JSONObject values = settings.getJSONObject(group);
            for (Iterator<String> it = request.keys(); it.hasNext(); ) {
                String key = it.next();
                if (values.has(key)) {
                    values.put(key, request.get(key));
                }
            }
            saveSettings(dir, settings);
            return reply.put("result", 0);
        }

        switch (cmdId) {
            case 512:
                JSONObject info = settings.getJSONObject("info");
                File sd = new File(dir, "sd");
                int totalMB = sd.isDirectory() ? info.getInt("sdTotalMB") : 0;
                int freeMB = Math.max(0, totalMB - (int) ((usedBytes(sd) + (1 << 20) - 1) >> 20));
                info.put("sdTotalMB", totalMB);
                info.put("sdFreeMB", freeMB);
                info.put("estimateRecordDays", freeMB / 512);
                info.put("utcTimeSec", (int) (System.currentTimeMillis() / 1000));
                return info.put("cmdId", cmdId);

            case 513:
                JSONObject current = settings.getJSONObject("info");
                for (String key : new String[]{"pwrFreq", "timeZone", "timeDst", "recordMode", "talkVol",
                        "removeAlarmEnable", "batType", "disableChargingBlink", "indicatorEnable", "ringVolume",
                        "micVolume"}) {
                    if (request.has(key)) {
                        current.put(key, request.getInt(key));
                    }
                }
                saveSettings(dir, settings);
                return reply.put("result", 0);

            case 514:
                if (!settings.optString("password").equals(request.optString("oldPassword"))) {
                    return reply.put("changeResult", -1);
                }
                // A new password moves the device to a new event channel.
                settings.put("password", request.getString("newPassword"));
                settings.put("eventChannel", settings.optInt("eventChannel") + 1);
                saveSettings(dir, settings);
                return reply.put("changeResult", 0).put("eventChannel", settings.getInt("eventChannel"));

            case 515:
                upgrade(dir, request.getString("url"));
                return reply.put("result", 0);

            case 516:
                new File(dir, "settings.json").delete();
                return reply.put("result", 0);

            case 769:
                return answerRecordList(dir, request, reply);

            case 770:
                return reply.put("bitmap", recordBitmap(dir, request.getInt("year"), request.getInt("month")));

            case 771:
            case 773:
                return answerStartPlay(handle, seq, session, dir, request, reply);

            case 772:
                session.playingSeq = 0;
                return reply.put("result", 0);

            case 774:
                File card = new File(dir, "sd");
                if (!card.isDirectory()) {
                    return reply.put("formatRet", -1).put("sdTotalMB", 0).put("sdFreeMB", 0).put("estimateRecordDays", 0);
                }
                File[] files = card.listFiles();
                for (File file : files == null ? new File[0] : files) {
                    file.delete();
                }
                int total = settings.getJSONObject("info").getInt("sdTotalMB");
                return reply.put("formatRet", 0).put("sdTotalMB", total).put("sdFreeMB", total)
                        .put("estimateRecordDays", total / 512);

            case 528:
            case 529:
                JSONObject video = settings.getJSONObject("video");
                String key = cmdId == 528 ? "flip" : "mirror";
                video.put(key, 1 - video.optInt(key));
                saveSettings(dir, settings);
                return reply.put("result", 0);

            case 1281:
                reply.put("devList", stationDevices(dir, true));
                reply.put("newDevList", stationDevices(dir, false));
                return reply;

            case 1282:
                return answerPairDevice(dir, request, reply);

            default:
                reply.put("result", -1);
                return reply;
        }
    }

    private JSONObject answerRecordList(File dir, JSONObject request, JSONObject reply) throws JSONException {
        File sd = new File(dir, "sd");
        if (!sd.isDirectory()) {
            reply.put("getRecordListRet", -1);
            reply.put("recordList", new JSONArray());
            return reply;
        }

        String day = String.format("%04d%02d%02d", request.getInt("year"), request.getInt("month"),
                request.getInt("day"));
        List<String> names = new ArrayList<>();
        for (String name : listRecordings(sd)) {
            if (name.startsWith(day)) {
                names.add(0, name);
            }
        }

        int from = 0;
        int to = names.size();
        if (request.has("page")) {
            from = Math.min(names.size(), (request.getInt("page") - 1) * RECORD_PAGE_SIZE);
            to = Math.min(names.size(), from + RECORD_PAGE_SIZE);
        }
        reply.put("getRecordListRet", 0);
        reply.put("recordTotalNums", names.size());
        reply.put("recordList", new JSONArray(names.subList(Math.max(0, from), to)));
        return reply;
    }

    /**
     * A station's devices are its subfolders, named by MAC; their settings say their serial number
     * (sn), type and whether they are paired.
     */
    private static List<File> stationChildren(File station) {
        List<File> children = new ArrayList<>();
        File[] files = station.listFiles(File::isDirectory);
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (!file.getName().equals("sd")) {
                    children.add(file);
                }
            }
        }
        return children;
    }

    private static JSONArray stationDevices(File station, boolean paired) throws JSONException {
        JSONArray devices = new JSONArray();
        for (File child : stationChildren(station)) {
            JSONObject settings = loadSettings(child);
            if (settings.optBoolean("paired") == paired) {
                devices.put(new JSONObject().put("sn", settings.optString("sn", child.getName()))
                        .put("mac", child.getName()).put("type", settings.optInt("type", 768))
                        .put("name", settings.optString("name")));
            }
        }
        return devices;
    }

    private static JSONObject answerPairDevice(File station, JSONObject request, JSONObject reply) throws JSONException {
        for (File child : stationChildren(station)) {
            JSONObject settings = loadSettings(child);
            if (settings.optString("sn", child.getName()).equals(request.optString("sn"))) {
                settings.put("paired", true);
                settings.put("name", request.optString("name"));
                saveSettings(child, settings);
                return reply.put("result", 0).put("mac", child.getName()).put("type", settings.optInt("type", 768));
            }
        }
        return reply.put("result", -1);
    }

    /**
     * The device fetches the firmware and runs it: the file is a properties text whose versionCode
     * and versionName the device reports from then on.
     */
    private static void upgrade(final File dir, final String url) {
        new Thread(() -> {
            try (java.io.InputStream in = new java.net.URL(url).openStream()) {
                java.util.Properties firmware = new java.util.Properties();
                firmware.load(in);
                JSONObject settings = loadSettings(dir);
                JSONObject info = settings.getJSONObject("info");
                info.put("fwVerCode", Integer.parseInt(firmware.getProperty("versionCode").trim()));
                info.put("fwVerName", firmware.getProperty("versionName").trim());
                saveSettings(dir, settings);
            } catch (IOException | JSONException | RuntimeException e) {
                System.err.println("Firmware upgrade of " + dir + " failed: " + e);
            }
        }, "Upgrade-" + dir.getName()).start();
    }

    private static long usedBytes(File sd) {
        long used = 0;
        File[] files = sd.listFiles();
        for (File file : files == null ? new File[0] : files) {
            used += file.length();
        }
        return used;
    }

    /** Bit (day - 1) for each day of the month that has a recording; -1 without an SD card. */
    private static int recordBitmap(File dir, int year, int month) {
        File sd = new File(dir, "sd");
        if (!sd.isDirectory()) {
            return -1;
        }
        int bitmap = 0;
        String prefix = String.format("%04d%02d", year, month);
        for (String name : listRecordings(sd)) {
            if (name.startsWith(prefix)) {
                bitmap |= 1 << (Integer.parseInt(name.substring(6, 8)) - 1);
            }
        }
        return bitmap;
    }

    /**
     * Start-play (771, a named recording) and event-play (773, the recording whose time span holds
     * the event; names give the local start time, the timeZone setting the offset): the frames are
     * sent through the playback callback, tagged with the start command's send number, then
     * playRecordEnd.
     */
    private JSONObject answerStartPlay(final int handle, final int seq, final Session session, File dir,
                                       JSONObject request, JSONObject reply) throws JSONException {
        File sd = new File(dir, "sd");
        if (!sd.isDirectory()) {
            return reply.put("result", -1);
        }
        if (session.playingSeq != 0) {
            return reply.put("result", -2);
        }
        List<H264Clip.Frame> frames = null;
        if (request.getInt("cmdId") == 771) {
            File file = new File(sd, request.getString("fileName"));
            frames = file.isFile() ? readClip(file) : null;
            if (frames == null) {
                return reply.put("result", -3);
            }
        } else {
            long eventMs = request.getLong("eventTime") * 1000L;
            long offsetMs = loadSettings(dir).getJSONObject("info").getInt("timeZone") * 1000L;
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US);
            format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            for (String name : listRecordings(sd)) {
                List<H264Clip.Frame> clip = readClip(new File(sd, name));
                try {
                    long start = format.parse(name.substring(0, 15)).getTime() - offsetMs;
                    if (clip != null && eventMs >= start && eventMs < start + (long) clip.size() * FRAME_INTERVAL_MS) {
                        frames = clip;
                        break;
                    }
                } catch (java.text.ParseException | IndexOutOfBoundsException e) {
                    // not a recording's name
                }
            }
            if (frames == null) {
                return reply.put("result", -6);
            }
        }

        session.playingSeq = seq;
        final List<H264Clip.Frame> clip = frames;
        new Thread(() -> {
            try {
                // The device answers the command first and streams after that.
                while (session.open && session.takenSeq < seq) {
                    Thread.sleep(10);
                }
                for (int index = 0; index < clip.size(); index++) {
                    Thread.sleep(FRAME_INTERVAL_MS);
                    if (!session.open || session.playingSeq != seq) {
                        return;
                    }
                    H264Clip.Frame frame = clip.get(index);
                    EasyCamPlaybackStreamCallback callback = mPBAVStreamCallback;
                    if (callback != null) {
                        callback.receiveVideoStream(handle, frame.data, frame.data.length, index,
                                (long) index * FRAME_INTERVAL_MS, frame.idr ? 1 : 0, frame.width, frame.height, seq);
                    }
                }
                EasyCamPlaybackStreamCallback callback = mPBAVStreamCallback;
                if (callback != null && session.open) {
                    callback.playRecordEnd(handle, seq);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                if (session.playingSeq == seq) {
                    session.playingSeq = 0;
                }
            }
        }, "Playback-" + handle + "-" + seq).start();

        H264Clip.Frame first = frames.get(0);
        return reply.put("result", 0).put("totalTime", frames.size() * FRAME_INTERVAL_MS)
                .put("videoWidth", first.width).put("videoHeight", first.height).put("supportSessionNo", 1);
    }

    private static List<H264Clip.Frame> readClip(File file) {
        try {
            List<H264Clip.Frame> frames = H264Clip.read(file);
            return frames.isEmpty() ? null : frames;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static List<String> listRecordings(File sd) {
        String[] names = sd.list();
        List<String> list = new ArrayList<>();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (name.matches("\\d{8}.*") && new File(sd, name).isFile()) {
                    list.add(name);
                }
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- device settings

    static JSONObject loadSettings(File dir) {
        try {
            JSONObject settings = new JSONObject(FACTORY_SETTINGS);
            File file = new File(dir, "settings.json");
            if (file.isFile()) {
                JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (Iterator<String> it = saved.keys(); it.hasNext(); ) {
                    String key = it.next();
                    Object value = saved.get(key);
                    if (value instanceof JSONObject && settings.opt(key) instanceof JSONObject) {
                        JSONObject group = settings.getJSONObject(key);
                        for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                            String groupKey = keys.next();
                            group.put(groupKey, ((JSONObject) value).get(groupKey));
                        }
                    } else {
                        settings.put(key, value);
                    }
                }
            }
            return settings;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Bad settings in " + dir, e);
        }
    }

    static void saveSettings(File dir, JSONObject settings) {
        try {
            Files.write(new File(dir, "settings.json").toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save settings in " + dir, e);
        }
    }

    // ---------------------------------------------------------------- LAN search

    /** Blocks until timeoutMs has passed or stopSearchDev is called. */
    public int startSearchDev(int timeoutMs, String broadcastAddr) {
        List<DevListInfo> found = new ArrayList<>();
        String[] uids = getWorldDir().list();
        if (uids != null) {
            Arrays.sort(uids);
            for (String uid : uids) {
                if (new File(getWorldDir(), uid).isDirectory()) {
                    found.add(new DevListInfo(uid));
                }
            }
        }

        synchronized (mSearchLock) {
            mSearching = true;
            mDevList = found.toArray(new DevListInfo[0]);
            long end = System.currentTimeMillis() + timeoutMs;
            while (mSearching && System.currentTimeMillis() < end) {
                try {
                    mSearchLock.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
            mSearching = false;
        }
        return 0;
    }

    public void stopSearchDev() {
        mSearching = false;
        synchronized (mSearchLock) {
            mSearchLock.notifyAll();
        }
    }

    public DevListInfo[] getDevList() {
        return mDevList;
    }

    // ---------------------------------------------------------------- push server

    /** Issues a push token to an app (pushArg "FCM" or "DPS"). */
    public String registerPush(String pushArg, String appId) {
        return pushArg + "-" + UUID.randomUUID();
    }

    /**
     * The push messages for a token: each event that a device announces in its events folder (a
     * file named by the event's UTC time in ms and its id: 0 to 2 a ring, 3 motion) and that has
     * not been delivered to this token yet, when the device is subscribed with the token on its
     * event channel. Each message is JSON with uid, time and eventId.
     */
    public synchronized List<String> fetchPushMessages(String pushToken) {
        List<String> messages = new ArrayList<>();
        String[] uids = getWorldDir().list();
        if (pushToken == null || pushToken.isEmpty() || uids == null) {
            return messages;
        }
        Arrays.sort(uids);
        for (String uid : uids) {
            File dir = new File(getWorldDir(), uid);
            String[] events = new File(dir, "events").list();
            if (events == null || !isSubscribed(dir, pushToken)) {
                continue;
            }
            Arrays.sort(events);
            for (String event : events) {
                String[] parts = event.split("_");
                if (parts.length == 2 && mDeliveredEvents.add(pushToken + "/" + uid + "/" + event)) {
                    try {
                        messages.add(new JSONObject().put("uid", uid).put("time", Long.parseLong(parts[0]))
                                .put("eventId", Integer.parseInt(parts[1])).toString());
                    } catch (JSONException | NumberFormatException e) {
                        // not an event
                    }
                }
            }
        }
        return messages;
    }

    private static boolean isSubscribed(File dir, String pushToken) {
        int channel = loadSettings(dir).optInt("eventChannel");
        JSONArray subs = loadSubscriptions(dir);
        for (int i = 0; i < subs.length(); i++) {
            JSONObject sub = subs.optJSONObject(i);
            if (sub.optString("token").equals(pushToken) && sub.optInt("channel") == channel) {
                return true;
            }
        }
        return false;
    }

    /** 0: subscribed; -1: unknown device or no token. */
    public synchronized int subscribeMessage(String uid, String appName, String pushArg, String pushToken,
                                             String devName, int eventChannel) {
        File dir = uid == null ? null : new File(getWorldDir(), uid);
        if (dir == null || !dir.isDirectory() || pushToken == null || pushToken.isEmpty()) {
            return -1;
        }
        JSONArray subs = loadSubscriptions(dir);
        removeSubscription(subs, appName, pushToken, null);
        try {
            subs.put(new JSONObject().put("app", appName).put("arg", pushArg).put("token", pushToken)
                    .put("name", devName).put("channel", eventChannel));
        } catch (JSONException e) {
            return -1;
        }
        return saveSubscriptions(dir, subs);
    }

    public synchronized int unSubscribe(String uid, String appName, String pushArg, String pushToken, int eventChannel) {
        File dir = uid == null ? null : new File(getWorldDir(), uid);
        if (dir == null || !dir.isDirectory()) {
            return -1;
        }
        JSONArray subs = loadSubscriptions(dir);
        return removeSubscription(subs, appName, pushToken, eventChannel) ? saveSubscriptions(dir, subs) : -1;
    }

    /** 1: subscribed with this app, token and channel; 0: not. */
    public synchronized int checkSubscribe(String uid, String appName, String pushArg, String pushToken, int eventChannel) {
        File dir = uid == null ? null : new File(getWorldDir(), uid);
        if (dir == null || !dir.isDirectory()) {
            return 0;
        }
        JSONArray subs = loadSubscriptions(dir);
        for (int i = 0; i < subs.length(); i++) {
            JSONObject sub = subs.optJSONObject(i);
            if (matches(sub, appName, pushToken, eventChannel)) {
                return 1;
            }
        }
        return 0;
    }

    private static boolean matches(JSONObject sub, String appName, String pushToken, Integer eventChannel) {
        return sub.optString("app").equals(String.valueOf(appName)) && sub.optString("token").equals(pushToken)
                && (eventChannel == null || sub.optInt("channel") == eventChannel);
    }

    private static boolean removeSubscription(JSONArray subs, String appName, String pushToken, Integer eventChannel) {
        for (int i = subs.length() - 1; i >= 0; i--) {
            if (matches(subs.optJSONObject(i), appName, pushToken, eventChannel)) {
                subs.remove(i);
                return true;
            }
        }
        return false;
    }

    private static JSONArray loadSubscriptions(File dir) {
        File file = new File(dir, "push.json");
        try {
            return file.isFile() ? new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    : new JSONArray();
        } catch (IOException | JSONException e) {
            return new JSONArray();
        }
    }

    private static int saveSubscriptions(File dir, JSONArray subs) {
        try {
            Files.write(new File(dir, "push.json").toPath(), subs.toString().getBytes(StandardCharsets.UTF_8));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
