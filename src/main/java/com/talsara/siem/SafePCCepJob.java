/*
 * Runs a Flink streaming job that reads security events from Kafka, converts them to one event
 * shape, checks them against detection rules, and posts alerts and every event to OpenSearch over
 * HTTP. Two Kafka sources feed two parsers: pipe-delimited CEF lines from five topics and JSON
 * authentication records from one. Records a parser cannot read become null and are filtered out
 * before the two streams are unioned. Count rules run as CEP patterns keyed by user id in
 * processing time, while single-event rules are plain filters. Each rule, and the raw event
 * stream, gets its own sink, which writes one document per record to a daily index.
 */
package com.talsara.siem;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.api.common.restartstrategy.RestartStrategies;
import org.apache.flink.api.common.serialization.SimpleStringSchema;
import org.apache.flink.api.common.time.Time;
import org.apache.flink.cep.CEP;
import org.apache.flink.cep.PatternSelectFunction;
import org.apache.flink.cep.PatternStream;
import org.apache.flink.cep.nfa.aftermatch.AfterMatchSkipStrategy;
import org.apache.flink.cep.pattern.Pattern;
import org.apache.flink.cep.pattern.conditions.SimpleCondition;
import org.apache.flink.connector.kafka.source.KafkaSource;
import org.apache.flink.connector.kafka.source.enumerator.initializer.OffsetsInitializer;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;

public class SafePCCepJob {

    /**
     * Both addresses come from environment variables, read in each JVM when this class loads, so
     * task managers need the same variables for the sinks to reach the same OpenSearch.
     */
    private static final String KAFKA_BOOTSTRAP = System.getenv().getOrDefault("KAFKA_BOOTSTRAP", "203.0.113.10:44105");
    private static final String OPENSEARCH_URL = System.getenv().getOrDefault("OPENSEARCH_URL", "http://opensearch:9200");
    private static final String GROUP_ID = "siem-flink-cep-group";

    public static void main(String[] args) throws Exception {
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // With Integer.MAX_VALUE attempts and a ten second delay, a failing job keeps being
        // restarted, ten seconds apart.
        env.setRestartStrategy(RestartStrategies.fixedDelayRestart(Integer.MAX_VALUE, Time.seconds(10)));

        // Kafka Sources
        KafkaSource<String> cefSource = KafkaSource.<String>builder()
            .setBootstrapServers(KAFKA_BOOTSTRAP)
            .setTopics("MESSAGE_AGENT", "MESSAGE_DEVICE", "MESSAGE_NETWORK", "MESSAGE_PROCESS", "MESSAGE_SCREENBLOCKER")
            .setGroupId(GROUP_ID)
            .setStartingOffsets(OffsetsInitializer.latest())
            .setValueOnlyDeserializer(new SimpleStringSchema())
            .build();

        // The auth source uses its own consumer group, GROUP_ID plus -auth; like the CEF source it
        // starts at the latest offsets, so on a fresh start records already in the topics are not
        // read.
        KafkaSource<String> authSource = KafkaSource.<String>builder()
            .setBootstrapServers(KAFKA_BOOTSTRAP)
            .setTopics("logging-authentication")
            .setGroupId(GROUP_ID + "-auth")
            .setStartingOffsets(OffsetsInitializer.latest())
            .setValueOnlyDeserializer(new SimpleStringSchema())
            .build();

        // No watermarks are generated, and every time-based step below runs in processing time, so
        // times inside the records play no part in matching.
        DataStream<String> cefStream = env.fromSource(cefSource, WatermarkStrategy.noWatermarks(), "CEF Source");
        DataStream<String> authStream = env.fromSource(authSource, WatermarkStrategy.noWatermarks(), "Auth Source");

        // The parsers return null for any record they cannot read, and this filter keeps null from
        // reaching the patterns and sinks.
        DataStream<CefEvent> cefEvents = cefStream
            .map(SafePCCepJob::parseCef)
            .filter((CefEvent e) -> e != null);

        DataStream<CefEvent> authEvents = authStream
            .map(SafePCCepJob::parseAuth)
            .filter((CefEvent e) -> e != null);

        // After the union, auth records are told apart only by the msgId AUTHENTICATION that
        // parseAuth sets.
        DataStream<CefEvent> events = cefEvents.union(authEvents);

        // AU-001: Login Failure Brute Force
        Pattern<CefEvent, ?> loginFailurePattern = Pattern.<CefEvent>begin("first", AfterMatchSkipStrategy.skipPastLastEvent())
            .where(new SimpleCondition<CefEvent>() {
                @Override
                public boolean filter(CefEvent e) {
                    // Only parseAuth events can match, since parseCef sets msgId only from a token
                    // starting with MESSAGE_; the outcome is compared ignoring case, so FAILURE
                    // and failure both count.
                    return "AUTHENTICATION".equals(e.msgId) && "FAILURE".equalsIgnoreCase(e.outcome);
                }
            })
            .timesOrMore(5)
            .within(org.apache.flink.streaming.api.windowing.time.Time.minutes(5));

        // Keying by userId means five failures must come from the same account to match. Failures
        // from different accounts never combine.
        // Events without an account are keyed together, under an empty id.
        PatternStream<CefEvent> loginFailureStream = CEP.pattern(
            events.keyBy((CefEvent e) -> java.util.Objects.toString(e.userId, "")), loginFailurePattern).inProcessingTime();

        // select runs once per match and builds one alert from the first matched event's user,
        // host and address, with the match size in the description.
        loginFailureStream.select(new PatternSelectFunction<CefEvent, Alert>() {
            @Override
            public Alert select(Map<String, List<CefEvent>> pattern) {
                // The list holds five events, so get(0) is always present. A match skips past its
                // last event, so one burst of failures gives one alert per five.
                List<CefEvent> matches = pattern.get("first");
                CefEvent first = matches.get(0);
                return new Alert("AU-001", "로그인 실패 반복", "high",
                    "5분 내 로그인 " + matches.size() + "회 실패",
                    first.userId, first.hostname, first.userIp);
            }
        }).addSink(new OpenSearchAlertSink());

        // AU-002: Off Hours Access
        DataStream<Alert> offHoursAlerts = events
            .filter((CefEvent e) -> "AUTHENTICATION".equals(e.msgId) && "LOGIN".equalsIgnoreCase(e.action) && "SUCCESS".equalsIgnoreCase(e.outcome))
            .filter((CefEvent e) -> {
                // The hour is read from the current Asia/Seoul clock when the event is processed,
                // not from the record; hours 0 to 6 and 19 to 23 pass, so a login processed at
                // 18:59 raises nothing and one at 19:00 raises an alert.
                int hour = java.time.LocalDateTime.now(java.time.ZoneId.of("Asia/Seoul")).getHour();
                return hour < 7 || hour >= 19;
            })
            .map((CefEvent e) -> new Alert("AU-002", "비업무시간 접속", "medium", "비업무시간에 로그인", e.userId, e.hostname, e.userIp));

        offHoursAlerts.addSink(new OpenSearchAlertSink());

        // AU-003: Weekend Access
        DataStream<Alert> weekendAlerts = events
            .filter((CefEvent e) -> "AUTHENTICATION".equals(e.msgId) && "LOGIN".equalsIgnoreCase(e.action) && "SUCCESS".equalsIgnoreCase(e.outcome))
            .filter((CefEvent e) -> {
                // This uses the same processing-time clock as AU-002 and filters the same events
                // independently, so one weekend login at night raises both AU-002 and AU-003.
                java.time.DayOfWeek day = java.time.LocalDateTime.now(java.time.ZoneId.of("Asia/Seoul")).getDayOfWeek();
                return day == java.time.DayOfWeek.SATURDAY || day == java.time.DayOfWeek.SUNDAY;
            })
            .map((CefEvent e) -> new Alert("AU-003", "주말 접속", "medium", "주말에 로그인", e.userId, e.hostname, e.userIp));

        weekendAlerts.addSink(new OpenSearchAlertSink());

        // DV-001: USB Mass Copy
        Pattern<CefEvent, ?> usbPattern = Pattern.<CefEvent>begin("first", AfterMatchSkipStrategy.skipPastLastEvent())
            .where(new SimpleCondition<CefEvent>() {
                @Override
                public boolean filter(CefEvent e) {
                    // action is compared case-sensitively here, unlike the auth rules, so only the
                    // exact value write from the CEF act key counts.
                    return "MESSAGE_DEVICE_USAGE".equals(e.msgId) && "write".equals(e.action);
                }
            })
            .timesOrMore(5)
            .within(org.apache.flink.streaming.api.windowing.time.Time.minutes(5));

        // Each CEP.pattern call keys the stream on its own, so USB writes and login failures are
        // counted in separate pattern states; the five-minute window is measured in arrival time.
        PatternStream<CefEvent> usbStream = CEP.pattern(
            events.keyBy((CefEvent e) -> java.util.Objects.toString(e.userId, "")), usbPattern).inProcessingTime();

        usbStream.select(new PatternSelectFunction<CefEvent, Alert>() {
            @Override
            public Alert select(Map<String, List<CefEvent>> pattern) {
                List<CefEvent> matches = pattern.get("first");
                CefEvent first = matches.get(0);
                return new Alert("DV-001", "USB 대량 복사", "high",
                    "5분 내 USB " + matches.size() + "회 복사",
                    first.userId, first.hostname, first.userIp);
            }
        }).addSink(new OpenSearchAlertSink());

        // NW-001: Large File Transfer
        DataStream<Alert> largeFileAlerts = events
            .filter((CefEvent e) -> "MESSAGE_NETWORK_SHAREDFOLDERACCESS".equals(e.msgId) && e.fileSize > 104_857_600L)
            .map((CefEvent e) -> new Alert("NW-001", "대용량 파일 전송", "high",
                e.fileSize / 1048576 + "MB 파일 전송", e.userId, e.hostname, e.userIp));

        // The filter above needs more than 104_857_600 bytes (100 MiB), so exactly 100 MiB raises
        // nothing; the description uses integer division, so 157286400 bytes shows as 150MB and
        // 104857601 as 100MB.
        largeFileAlerts.addSink(new OpenSearchAlertSink());

        // PR-001: Malicious Process Execution
        DataStream<Alert> maliciousAlerts = events
            .filter((CefEvent e) -> "MESSAGE_PROCESS_CONTROL".equals(e.msgId) && "blocked".equals(e.outcome) && e.isMalicious)
            .map((CefEvent e) -> new Alert("PR-001", "악성 프로그램 실행", "critical",
                "악성 프로그램 실행 시도", e.userId, e.hostname, e.userIp));

        // PR-001 needs the exact msgId, outcome exactly lowercase blocked, and cn1 equal to 1; an
        // event without cn1 keeps isMalicious false.
        maliciousAlerts.addSink(new OpenSearchAlertSink());

        // SC-001: Illegal Capture Attempt
        DataStream<Alert> captureAlerts = events
            .filter((CefEvent e) -> "MESSAGE_SCREENBLOCKER_EVENT".equals(e.msgId) && "photo".equals(e.eventType))
            .map((CefEvent e) -> new Alert("SC-001", "불법촬영 시도", "critical",
                "불법촬영 감지", e.userId, e.hostname, e.userIp));

        // eventType is set only by parseCef from its eventType key, so auth events never reach
        // this rule.
        captureAlerts.addSink(new OpenSearchAlertSink());

        // All Events to OpenSearch
        events.addSink(new OpenSearchLogSink());

        // Nothing runs until execute builds and submits the graph defined above; the call blocks
        // while the job runs.
        env.execute("SafePC CEP Job");
    }

    // CEF Event Parser
    private static CefEvent parseCef(String raw) {
        try {
            // Lines without a CEF: marker are rejected before any splitting.
            if (!raw.contains("CEF:")) return null;
            
            CefEvent event = new CefEvent();
            
            // Extract msgId from tag
            String[] tagParts = raw.split(" ");
            // msgId is the first space-separated token beginning with MESSAGE_ anywhere in the
            // line; if none exists msgId stays null, and the event matches no rule but still
            // reaches the log sink.
            for (String part : tagParts) {
                if (part.startsWith("MESSAGE_")) {
                    event.msgId = part;
                    break;
                }
            }
            
            // Extract CEF extension
            String[] cefParts = raw.split("\\|");
            
            // Index 7 is the text after the seventh pipe, e.g. CEF:0|v|p|1|id|name|5|suid=u1
            // act=write gives suid=u1 act=write; with fewer than eight parts this throws and the
            // catch returns null.
            String extension = cefParts[7];
            // Pairs are split on single spaces, so a value holding a space keeps only its first
            // word, and the rest is ignored unless it contains an equals sign.
            String[] pairs = extension.split(" ");
            
            for (String pair : pairs) {
                // The limit of 2 keeps any further equals signs inside the value.
                String[] kv = pair.split("=", 2);
                if (kv.length < 2) continue;
                
                // Unknown keys fall through the switch and are ignored; a repeated key keeps its
                // last value.
                switch (kv[0]) {
                    case "suid":
                        event.userId = kv[1];
                        break;
                    case "shost":
                        event.hostname = kv[1];
                        break;
                    case "src":
                        event.userIp = kv[1];
                        break;
                    case "act":
                        event.action = kv[1];
                        break;
                    case "outcome":
                        event.outcome = kv[1];
                        break;
                    case "fsize":
                        // A non-numeric fsize throws NumberFormatException, which drops the whole
                        // event through the catch below.
                        event.fileSize = Long.parseLong(kv[1]);
                        break;
                    case "cn1":
                        // Only the exact string 1 marks the process malicious; any other value
                        // sets false.
                        event.isMalicious = "1".equals(kv[1]);
                        break;
                    case "eventType":
                        event.eventType = kv[1];
                        break;
                }
            }
            
            // The timestamp is the time of parsing, not a time taken from the record.
            event.timestamp = Instant.now().toString();
            return event;
            
        } catch (Exception e) {
            // Any failure yields null, which the filter in main discards.
            return null;
        }
    }

    // Auth Event Parser
    private static CefEvent parseAuth(String raw) {
        try {
            // Input that is not a JSON object throws here and is dropped through the catch.
            JsonObject json = JsonParser.parseString(raw).getAsJsonObject();
            
            CefEvent event = new CefEvent();
            event.msgId = "AUTHENTICATION";
            // A missing key leaves the field null; a key present with a non-primitive value,
            // including JSON null, makes getAsString throw and drops the whole record.
            event.userId = json.has("accountId") ? json.get("accountId").getAsString() : null;
            // hostname is filled from userName, so for auth events the hostname shown in alerts
            // and logs is the user name.
            event.hostname = json.has("userName") ? json.get("userName").getAsString() : null;
            event.userIp = json.has("remoteIp") ? json.get("remoteIp").getAsString() : null;
            event.action = json.has("action") ? json.get("action").getAsString() : null;
            // outcome comes from state; the login rules compare it ignoring case with FAILURE and
            // SUCCESS.
            event.outcome = json.has("state") ? json.get("state").getAsString() : null;
            event.timestamp = Instant.now().toString();
            
            return event;
            
        } catch (Exception e) {
            return null;
        }
    }

    // CefEvent Class
    public static class CefEvent {
        /**
         * Public fields and the implicit no-argument constructor let Flink treat this class as a
         * POJO and let Gson write every field by name.
         */
        public String msgId;
        public String userId;
        public String hostname;
        public String userIp;
        public String action;
        public String outcome;
        public String eventType;
        public String timestamp;
        /**
         * Primitive fields default to 0 and false, so an event without fsize or cn1 never passes
         * the size or malicious filters.
         */
        public long fileSize;
        public boolean isMalicious;
    }

    // Alert Class
    public static class Alert {
        /**
         * Alert has no no-argument constructor, so Flink treats it as a generic type rather than a
         * POJO when sending it between operators.
         */
        public String ruleId;
        public String ruleName;
        public String severity;
        public String description;
        public String userId;
        public String hostname;
        public String userIp;
        public String timestamp;
        public String alertId;

        public Alert(String ruleId, String ruleName, String severity, String description, String userId, String hostname, String userIp) {
            this.ruleId = ruleId;
            this.ruleName = ruleName;
            this.severity = severity;
            this.description = description;
            this.userId = userId;
            this.hostname = hostname;
            this.userIp = userIp;
            this.timestamp = Instant.now().toString();
            // A UUID string has groups of 8-4-4-4-12 characters, so the first 12 characters are
            // eight hex digits, a hyphen and three more hex digits.
            this.alertId = "alert-" + java.util.UUID.randomUUID().toString().substring(0, 12);
        }
    }

    // OpenSearch Alert Sink
    public static class OpenSearchAlertSink implements SinkFunction<Alert> {
        @Override
        public void invoke(Alert alert, Context context) {
            try {
                // The index is picked from the Asia/Seoul date at write time, with yyyy-MM-dd
                // turned into yyyy.MM.dd, so alerts land in one index per day.
                String index = "safepc-alerts-" + java.time.LocalDate.now(java.time.ZoneId.of("Asia/Seoul")).toString().replace("-", ".");
                Gson gson = new Gson();
                // Gson leaves out null fields by default, so a missing user, host or address is
                // absent from the document rather than null.
                String json = gson.toJson(alert);
                // The rename is a plain text replacement of every "timestamp": key, and Alert has
                // one such field.
                json = json.replace("\"timestamp\":", "\"@timestamp\":");
                
                // A new client is built for each alert, and send blocks the task thread until
                // OpenSearch replies.
                java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();
                java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder()
                    .uri(java.net.URI.create(OPENSEARCH_URL + "/" + index + "/_doc"))
                    .header("Content-Type", "application/json")
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString(json))
                    .build();
                
                // A non-2xx reply fails like a lost connection, and is not reported as sent.
                java.net.http.HttpResponse<String> response = client.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() / 100 != 2) throw new java.io.IOException("OpenSearch answered " + response.statusCode() + ": " + response.body());
                System.out.println("[ALERT] " + alert.ruleId + ": " + alert.description);
                
            } catch (Exception e) {
                // The exception never leaves invoke, so the restart strategy set in main does not
                // apply and the alert is not written.
                e.printStackTrace();
            }
        }
    }

    // OpenSearch Log Sink (all events)
    public static class OpenSearchLogSink implements SinkFunction<CefEvent> {
        @Override
        public void invoke(CefEvent event, Context context) {
            try {
                // Events go to their own daily index, using the same date format as the alerts.
                String index = "safepc-logs-" + java.time.LocalDate.now(java.time.ZoneId.of("Asia/Seoul")).toString().replace("-", ".");
                Gson gson = new Gson();
                String json = gson.toJson(event);
                // CefEvent's timestamp is set at parse time, so @timestamp records when the job
                // read the record.
                json = json.replace("\"timestamp\":", "\"@timestamp\":");
                
                // As in the alert sink, each event gets its own client and one blocking request.
                java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();
                java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder()
                    .uri(java.net.URI.create(OPENSEARCH_URL + "/" + index + "/_doc"))
                    .header("Content-Type", "application/json")
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString(json))
                    .build();
                
                // A failed write, or a non-2xx reply, is printed below; the event is not retried.
                java.net.http.HttpResponse<String> response = client.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() / 100 != 2) throw new java.io.IOException("OpenSearch answered " + response.statusCode() + ": " + response.body());
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
