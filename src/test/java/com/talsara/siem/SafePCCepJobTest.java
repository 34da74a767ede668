/*
 * Drives SafePCCepJob.main end to end. The job runs on a daemon thread inside the test JVM, and
 * the tests write CEF syslog lines and JSON authentication records to its Kafka topics through one
 * shared producer. They then poll OpenSearch for the log and alert documents the job writes. Each
 * test builds its user ids from RUN, so its queries match only its own documents. startJob must
 * finish first, because it waits until the job has consumed every topic before any test sends
 * data.
 */
package com.talsara.siem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Runs SafePCCepJob.main against the Kafka and OpenSearch that services/start.sh started.
class SafePCCepJobTest {

    /**
     * These are wildcard patterns, so searches cover every dated index; the refusal test builds
     * one dated alerts index, such as safepc-alerts-yyyy.MM.dd, from the Seoul date.
     */
    private static final String ALERTS = "safepc-alerts-*";
    private static final String LOGS = "safepc-logs-*";
    /**
     * Used both as the topic name for the JSON records built by auth and as the last entry of the
     * probed topics.
     */
    private static final String AUTH = "logging-authentication";
    // Every user id starts with this, so reruns against the same OpenSearch don't collide.
    private static final String RUN = "r" + Long.toString(System.currentTimeMillis(), 36);
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Set once in startJob and used by send for every record of every test.
     */
    private static KafkaProducer<String, String> producer;

    @BeforeAll
    static void startJob() throws Exception {
        // The bootstrap servers come from KAFKA_BOOTSTRAP; if it is unset, Map.of rejects the null
        // value and startJob fails.
        producer = new KafkaProducer<>(Map.of("bootstrap.servers", System.getenv("KAFKA_BOOTSTRAP")),
            new StringSerializer(), new StringSerializer());
        // main is expected to keep running; any exception it throws is only printed, so a crashed
        // job shows up as a probe timeout.
        Thread job = new Thread(() -> {
            try {
                SafePCCepJob.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // A daemon thread lets the JVM exit when the tests end even though the job never returns.
        job.setDaemon(true);
        job.start();
        // The sources start at the latest offsets: a probe is sent to each topic until it is logged.
        String[] topics = {"MESSAGE_AGENT", "MESSAGE_DEVICE", "MESSAGE_NETWORK", "MESSAGE_PROCESS", "MESSAGE_SCREENBLOCKER", AUTH};
        for (int i = 0; i < topics.length; i++) {
            String user = RUN + "probe" + i;
            // Indexes 0 to 4 are the CEF topics and get a MESSAGE_PROBE line; index 5 is AUTH and
            // gets a failed login instead.
            String line = i < 5 ? cef("MESSAGE_PROBE", "suid=" + user) : auth(user, "pc", "10.0.0.1", "FAILURE");
            // 180_000_000_000 ns is a three-minute limit for each topic.
            long end = System.nanoTime() + 180_000_000_000L;
            while (search(LOGS, "userId:" + user).isEmpty()) {
                assertTrue(System.nanoTime() < end, "the job never read " + topics[i]);
                // The probe is resent every two seconds until one is logged, so a topic may log
                // several probes from one run.
                send(topics[i], line);
                Thread.sleep(2000);
            }
        }
    }

    @Test
    void au001FiveFailuresOfOneAccount() throws Exception {
        String a = RUN + "au1a", b = RUN + "au1b", c = RUN + "au1c";
        // Three and two failures of two other accounts, sent first, must not combine.
        String fb = auth(b, "pcb", "10.1.0.1", "FAILURE"), fc = auth(c, "pcc", "10.1.0.2", "FAILURE");
        // b gets three failures and c gets two, so neither account reaches five.
        send(AUTH, fb, fb, fb, fc, fc);
        // Ten failures are two bursts of five: one alert each, from its first failure.
        for (int i = 0; i < 10; i++) send(AUTH, auth(a, "pc" + i, "10.1.1." + i, "FAILURE"));
        assertAlert(await(ALERTS, "userId:" + a + " AND hostname:pc5"), "AU-001", "5분 내 로그인 5회 실패", a, "pc5", "10.1.1.5");
        // This is searched without waiting, once the second burst's alert exists; the only other
        // alert must be the first burst's, from pc0.
        assertAlert(search(ALERTS, "userId:" + a + " AND NOT hostname:pc5"), "AU-001", "5분 내 로그인 5회 실패", a, "pc0", "10.1.1.0");
        assertEquals(List.of(), search(ALERTS, "userId:" + b + " OR userId:" + c));
    }

    @Test
    void au002LoginOffHours() throws Exception {
        assertLoginRule("AU-002", "비업무시간에 로그인", () -> {
            // Off hours are measured in Seoul time: 18:59 is inside working hours, and 19:00 or
            // 06:59 is outside.
            int hour = LocalDateTime.now(ZoneId.of("Asia/Seoul")).getHour();
            return hour < 7 || hour >= 19;
        });
    }

    @Test
    void au003LoginOnWeekend() throws Exception {
        assertLoginRule("AU-003", "주말에 로그인", () -> {
            DayOfWeek day = LocalDateTime.now(ZoneId.of("Asia/Seoul")).getDayOfWeek();
            return day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY;
        });
    }

    @Test
    void dv001FiveUsbWritesOfOneUser() throws Exception {
        // Five reads and then five writes are sent; only the writes may add up to an alert.
        assertOnlyPositivesAlert("MESSAGE_DEVICE", "MESSAGE_DEVICE_USAGE", 5, "act=read", "act=write", "DV-001", "5분 내 USB 5회 복사");
    }

    @Test
    void nw001TransferOver100MB() throws Exception {
        // 104857600 is exactly 100 × 1048576 and must not alert; 209715200, twice that, must.
        assertOnlyPositivesAlert("MESSAGE_NETWORK", "MESSAGE_NETWORK_SHAREDFOLDERACCESS", 1, "fsize=104857600", "fsize=209715200", "NW-001", "200MB 파일 전송");
    }

    @Test
    void pr001BlockedMaliciousProcess() throws Exception {
        // Both lines are blocked; only cn1=1 is expected to alert.
        assertOnlyPositivesAlert("MESSAGE_PROCESS", "MESSAGE_PROCESS_CONTROL", 1, "outcome=blocked cn1=0", "outcome=blocked cn1=1", "PR-001", "악성 프로그램 실행 시도");
    }

    @Test
    void sc001PhotoCapture() throws Exception {
        // A video event is the negative case, and a photo event is the positive one.
        assertOnlyPositivesAlert("MESSAGE_SCREENBLOCKER", "MESSAGE_SCREENBLOCKER_EVENT", 1, "eventType=video", "eventType=photo", "SC-001", "불법촬영 감지");
    }

    @Test
    void eventLogKeepsParsedEventsAndDropsTheRest() throws Exception {
        String u = RUN + "log";
        // What the parsers drop is sent first, each with a token of its own.
        send("MESSAGE_AGENT", "<134>Dec 17 12:00:00 pc MESSAGE_AGENT_STATUS suid=" + u + "x1",
            "<134>Dec 17 12:00:00 pc MESSAGE_AGENT_STATUS CEF:0|Talsara|SafePC|1.0|100|suid=" + u + "x2",
            cef("MESSAGE_AGENT_STATUS", "suid=" + u + "x3 fsize=abc"),
            cef("MESSAGE_AGENT_STATUS", "suid=" + u + " shost=pc5 src=10.5.0.1 act=start outcome=ok fsize=42 cn1=1 eventType=boot"));
        // A non-JSON line and a null accountId must both be dropped, while a record with no
        // accountId at all is still logged.
        send(AUTH, "not json " + u + "x4", "{\"accountId\":null,\"userName\":\"" + u + "x5\"}",
            "{\"userName\":\"" + u + "anon\"}", auth(u, "pc6", "10.5.0.2", "FAILURE"));
        // The full mapped document: suid becomes userId, shost becomes hostname, src becomes
        // userIp, fsize becomes the number fileSize, and cn1=1 becomes isMalicious true.
        assertLogged(await(LOGS, "userId:" + u + " AND hostname:pc5"), "{'msgId':'MESSAGE_AGENT_STATUS','userId':'%s','hostname':'pc5',"
            + "'userIp':'10.5.0.1','action':'start','outcome':'ok','eventType':'boot','fileSize':42,'isMalicious':true}", u);
        // For an authentication record, accountId becomes userId, userName becomes hostname,
        // remoteIp becomes userIp and state becomes outcome; fileSize 0 and isMalicious false fill
        // the fields it lacks, and no eventType key appears.
        assertLogged(await(LOGS, "userId:" + u + " AND hostname:pc6"), "{'msgId':'AUTHENTICATION','userId':'%s','hostname':'pc6',"
            + "'userIp':'10.5.0.2','action':'LOGIN','outcome':'FAILURE','fileSize':0,'isMalicious':false}", u);
        // Each dropped line's token is searched as free text without waiting, only after later
        // lines on the same topics have been logged.
        for (int i = 1; i <= 5; i++) assertEquals(List.of(), search(LOGS, u + "x" + i));
        // The record without accountId is found by its userName, which was logged as the hostname.
        assertEquals(1, search(LOGS, "hostname:" + u + "anon").size());
    }

    @Test
    void alertRefusedByOpenSearchIsNotReportedAsSent() throws Exception {
        // The date separators are changed to dots, so a Seoul date of 2024-05-01 gives
        // safepc-alerts-2024.05.01.
        String index = "safepc-alerts-" + LocalDate.now(ZoneId.of("Asia/Seoul")).toString().replace("-", ".");
        // The job shares this JVM, so its console output is captured by replacing both standard
        // streams.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream both = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setOut(both);
        System.setErr(both);
        try {
            // An empty PUT creates the index if it is missing; if the index already exists, the
            // error response is discarded.
            put(index, "");
            // With the write block set, the job's attempt to index the alert fails with
            // cluster_block_exception.
            put(index + "/_settings", "{\"index.blocks.write\":true}");
            send("MESSAGE_SCREENBLOCKER", cef("MESSAGE_SCREENBLOCKER_EVENT", "suid=" + RUN + "refused eventType=photo"));
            long end = System.nanoTime() + 180_000_000_000L;
            // The wait ends as soon as the output mentions either the rule or the block error;
            // (?s) lets .* span newlines.
            while (!printed.toString(StandardCharsets.UTF_8).matches("(?s).*(SC-001|cluster_block_exception).*")) {
                assertTrue(System.nanoTime() < end, "the alert was neither sent nor refused");
                Thread.sleep(500);
            }
            // If the Seoul day rolled over, the job may have written to an unblocked index, so the
            // test is skipped rather than failed.
            assumeTrue(index.endsWith(LocalDate.now(ZoneId.of("Asia/Seoul")).toString().replace("-", ".")), "the Seoul day changed");
            // The captured output is the failure message, so the job's own log explains a failure.
            assertFalse(printed.toString(StandardCharsets.UTF_8).contains("[ALERT] SC-001"), printed.toString(StandardCharsets.UTF_8));
        } finally {
            // The block is lifted even on failure, so later alert tests can still write to today's
            // index.
            put(index + "/_settings", "{\"index.blocks.write\":false}");
            System.setOut(out);
            System.setErr(err);
        }
    }

    // Sends a failure, a success and a last failure for one user; once the last is logged, the
    // success has passed the rule, which alerts on it exactly when `due` holds.
    private static void assertLoginRule(String rule, String description, BooleanSupplier due) throws Exception {
        // The user suffix comes from the rule id, so AU-002 gives RUN + "au002".
        String u = RUN + rule.replace("-", "").toLowerCase();
        // The condition is read before sending and again after the last line is logged; if it
        // changed, the assumption at 176 skips the test.
        boolean expected = due.getAsBoolean();
        send(AUTH, auth(u, "pc1", "10.4.0.1", "FAILURE"), auth(u, "pc2", "10.4.0.2", "SUCCESS"), auth(u, "pc3", "10.4.0.3", "FAILURE"));
        await(LOGS, "userId:" + u + " AND hostname:pc3");
        assumeTrue(expected == due.getAsBoolean(), "the Seoul hour or day changed during the test");
        // The quotes make the query match the hyphenated rule id as one phrase.
        List<JsonObject> alerts = search(ALERTS, "userId:" + u + " AND ruleId:\"" + rule + "\"");
        if (expected) {
            assertAlert(alerts, rule, description, u, "pc2", "10.4.0.2");
        } else {
            assertEquals(List.of(), alerts);
        }
    }

    // Sends n negative lines, then n positive ones, for one user: the only alert is the positives'.
    private static void assertOnlyPositivesAlert(String topic, String msgId, int n, String negative, String positive,
                                                 String rule, String description) throws Exception {
        String u = RUN + rule.replace("-", "").toLowerCase();
        // Negatives come from pc1 and positives from pc2, so an alert naming pc2 proves it came
        // from the positives.
        for (int i = 0; i < n; i++) send(topic, cef(msgId, "suid=" + u + " shost=pc1 src=10.0.0.1 " + negative));
        for (int i = 0; i < n; i++) send(topic, cef(msgId, "suid=" + u + " shost=pc2 src=10.0.0.2 " + positive));
        assertAlert(await(ALERTS, "userId:" + u), rule, description, u, "pc2", "10.0.0.2");
    }

    /**
     * Exactly one alert must exist, and expected lists its ruleId, description, userId, hostname
     * and userIp in that order.
     */
    private static void assertAlert(List<JsonObject> alerts, String... expected) {
        assertEquals(1, alerts.size(), alerts.toString());
        assertEquals(List.of(expected), Stream.of("ruleId", "description", "userId", "hostname", "userIp")
            .map(k -> alerts.get(0).get(k).getAsString()).toList());
    }

    private static void assertLogged(List<JsonObject> logs, String expected, String user) {
        assertEquals(1, logs.size(), logs.toString());
        JsonObject doc = logs.get(0);
        // The timestamp changes from run to run, so it is only checked to parse as an ISO-8601
        // instant and then removed before the exact comparison.
        Instant.parse(doc.remove("@timestamp").getAsString());
        // Single quotes are turned into double quotes, so expected values cannot contain an
        // apostrophe.
        assertEquals(JsonParser.parseString(String.format(expected, user).replace('\'', '"')), doc);
    }

    private static String cef(String msgId, String extension) {
        // A syslog line with priority 134, a fixed date and host pc, then the message id and a
        // seven-field CEF header followed by the extension.
        return "<134>Dec 17 12:00:00 pc " + msgId + " CEF:0|Talsara|SafePC|1.0|100|Event|5|" + extension;
    }

    private static String auth(String user, String host, String ip, String state) {
        // The host argument is written as userName, which the job logs as hostname.
        return String.format("{'accountId':'%s','userName':'%s','remoteIp':'%s','action':'LOGIN','state':'%s'}", user, host, ip, state)
            .replace('\'', '"');
    }

    private static void put(String path, String json) throws Exception {
        // The response is discarded, so a refused PUT does not fail the test by itself.
        HTTP.send(HttpRequest.newBuilder(URI.create(System.getenv("OPENSEARCH_URL") + "/" + path)).header("Content-Type", "application/json")
            .PUT(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.discarding());
    }

    private static void send(String topic, String... lines) throws Exception {
        // get() blocks until the broker acknowledges each record, so the lines of one call reach
        // the topic in the given order.
        for (String line : lines) producer.send(new ProducerRecord<>(topic, line)).get();
    }

    // The _source of each document in the index that the query string finds, after a refresh.
    private static List<JsonObject> search(String index, String query) throws Exception {
        String url = System.getenv("OPENSEARCH_URL") + "/" + index;
        // The refresh makes recently indexed documents visible to the search that follows.
        HTTP.send(HttpRequest.newBuilder(URI.create(url + "/_refresh")).POST(HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.discarding());
        // At most 100 hits are returned, and the query is URL-encoded into the q parameter.
        String body = HTTP.send(HttpRequest.newBuilder(URI.create(url + "/_search?size=100&q=" + URLEncoder.encode(query, StandardCharsets.UTF_8))).build(),
            HttpResponse.BodyHandlers.ofString()).body();
        List<JsonObject> sources = new ArrayList<>();
        for (JsonElement hit : JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("hits").getAsJsonArray("hits")) {
            sources.add(hit.getAsJsonObject().getAsJsonObject("_source"));
        }
        return sources;
    }

    // Waits, three minutes at most, until the query finds something, and returns what it finds.
    private static List<JsonObject> await(String index, String query) throws Exception {
        long end = System.nanoTime() + 180_000_000_000L;
        List<JsonObject> found;
        // The search is repeated every 500 ms until it finds at least one document.
        while ((found = search(index, query)).isEmpty()) {
            assertTrue(System.nanoTime() < end, "nothing in " + index + " for " + query);
            Thread.sleep(500);
        }
        return found;
    }
}
