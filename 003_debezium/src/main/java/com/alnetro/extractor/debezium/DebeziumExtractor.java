/*
 * Embeds a Kafka Connect source connector and its single task in-process and serves their change
 * records to a client that makes metadata requests and then data requests. On the first request,
 * lazyInit restores state from the client's cookie, builds the connector configuration, starts the
 * connector and task, and waits until signals can be sent. Each metadata request checks and
 * commits the offsets the client echoes back. It then polls one batch, routes records by topic and
 * advertises a start, end and future offset together with a new cookie. The following data request
 * streams that held batch as an Avro container file through a pipe, written by a single background
 * thread. The cookie carries the committed offset, the ingest and signal table names, and the
 * serialized in-memory offset store. Subclasses supply the database-specific schemas, signals,
 * configuration keys and MBean names.
 */
package com.alnetro.extractor.debezium;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.extractor.impl.Protocol;
import com.alnetro.utils.StdHelper;
import com.mongodb.MongoCommandException;

import io.debezium.DebeziumException;
import io.debezium.config.CommonConnectorConfig;
import io.debezium.config.Configuration;
import io.debezium.config.EnumeratedValue;
import io.debezium.config.Field;
import io.debezium.config.Instantiator;
import io.debezium.embedded.EmbeddedEngineConfig;
import io.debezium.heartbeat.Heartbeat;
import io.debezium.pipeline.metrics.traits.SchemaMetricsMXBean;
import io.debezium.pipeline.signal.actions.AbstractSnapshotSignal;
import io.debezium.relational.RelationalDatabaseConnectorConfig;
import io.debezium.text.MultipleParsingExceptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.UndeclaredThrowableException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.management.InstanceNotFoundException;
import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.common.config.Config;
import org.apache.kafka.connect.connector.ConnectorContext;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.runtime.AbstractHerder;
import org.apache.kafka.connect.runtime.rest.entities.ConfigInfos;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.source.SourceConnectorContext;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base that drives the connector lifecycle, the offset and cookie bookkeeping, and the
 * sync-signal handshake; concrete subclasses fill in the per-database hooks declared abstract
 * below.
 */
public abstract class DebeziumExtractor implements Extractor {
    /**
     * Initialized when the class loads, before any constructor switches the JVM default to UTC, so
     * it keeps the zone the process started with.
     */
    protected static final TimeZone systemTimeZone = TimeZone.getDefault();

    protected static final Logger LOGGER = LoggerFactory.getLogger(DebeziumExtractor.class);
    /**
     * Used both when a non-empty batch was advertised but its Avro stream never finished before
     * commit, and when a data request arrives on a fresh process without a cookie.
     */
    private final static String ERR_DATA_INCONSISTENT = "Possible data inconsistency due to uncommited pipeline cookie. Please recreate pipeline and clear destination table.";
    public static final String CONFIG_SNAPSHOT_MODE = "snapshot.mode";
    /**
     * Written as the first int of every non-empty cookie and checked by an assertion when a cookie
     * is read back.
     */
    private static final int COOKIE_VERSION = 0;
    /**
     * Prefix that marks the signal table entry in the cookie's table list, so it can be told apart
     * from the ingest table entry.
     */
    private static final String SIGNAL_TABLE_MARKER = "$SIGNAL$:";
    /**
     * Database part of the default signal collection, which setSignalCollection builds as this
     * name plus ".signals_" plus the partition handle.
     */
    private static final String DEFAULT_SIGNAL_DB = "singlestore";

    // Data related to signaling
    protected static final String SYNC_SIGNAL_TYPE = "singlestore-sync";
    /**
     * Payload keys of signals: sync signals carry the sync id and table, and snapshot signals
     * carry the data collections and snapshot type.
     */
    protected static final String SIGNAL_FIELD_SYNC_ID = "sync-id";
    protected static final String SIGNAL_FIELD_TABLE = "table";
    protected static final String SIGNAL_FIELD_TYPE = "type";
    protected static final String SIGNAL_FIELD_DATA_COLLECTIONS = "data-collections";

    /*
     * Set when state is restored from a cookie; stays null on a fresh start.
     */
    public static ByteArrayInputStream initialRestartLSNStream = null;

    /**
     * Obtained after the connector starts; its snapshotActive latch and snapshotRunning flag drive
     * readiness, the infer wait and the keep-alive answer.
     */
    private DebeziumEventListener eventListener;

    // immutable after lazyInit
    protected Configuration debeziumConfig;
    /**
     * One thread, so Avro producers for successive data requests run one at a time and off the
     * request thread that returns the pipe's reading end.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Chosen once in setSignalCollection (cookie first, then user config, then default) and
     * written back into every cookie.
     */
    protected String signalTable;
    /**
     * Taken from the first table entry of a cookie, or from the connection string when the cookie
     * is empty.
     */
    protected String ingestTable;
    /**
     * Records on this topic are data; the name is the topic prefix plus a dot plus ingestTable.
     */
    protected String ingestTopicName;
    /**
     * Records on this topic are signal events and are passed to handleSignal rather than returned
     * as data.
     */
    protected String signalTopicName;
    /**
     * Holds the configured topic prefix; records on a topic with exactly this name are skipped
     * without a warning.
     */
    protected String schemaTopic;
    protected String ingestTopicPrefix;
    protected String heartbeatTopicPrefix;
    /**
     * Built from the first accepted data record and then reused; the producer thread reads it
     * through the converter lambda, hence volatile.
     */
    private volatile Schema avroSchema = null;

    /*
     * Data which should be committed together
     */
    long committedOffset = 0;
    /**
     * The committed offset and committedDebeziumState always advance together in commitOffsets; a
     * null state means nothing has been committed yet, and generateCookie then returns an empty
     * cookie.
     */
    byte[] committedDebeziumState = null;

    /**
     * Pending counterparts of the committed pair: handleGetMetadata bumps nextOffset and
     * handleBatch refreshes nextDebeziumState, and they become committed only when the client
     * echoes the cookie advertised for them.
     */
    long nextOffset = 0;
    byte[] nextDebeziumState = null;

    /*
     * Cookie last advertised to clients
     */
    byte[] advertisedCookie = null;

    /*
     * Whether non-existent data (in wrong table) is allowed
     */
    private boolean allowFakeData = false;

    /*
     * Whether snapshot type is "incremental"
     */
    private boolean incrementalSnapshot = false;

    /*
     * Sync state object. All sync info is here
     */
    class SyncState {
        /**
         * A sync id of 0 means the client asks for no sync, so no signal is sent for it.
         */
        private final static long EMPTY_SYNC_ID = 0;

        // Sync state
        private long currentSyncId = EMPTY_SYNC_ID;
        /**
         * True from the moment a sync signal is sent until an acknowledgement with the same id is
         * handled.
         */
        private boolean awaitingSync = false;

        /**
         * Acks that do not match the current id are ignored. For example, with current id 42, an
         * ack "41" leaves awaitingSync true. A non-numeric id throws here, and handleSignal
         * catches and logs it.
         */
        public void onSyncSignalAck(String signalId) {
            long syncId = Long.parseLong(signalId);
            LOGGER.debug("SYNC ack {}", signalId);
            if (currentSyncId == syncId) {
                LOGGER.info("SYNC awaiting = false");
                awaitingSync = false;
            }
        }

        /**
         * Only a change of id does anything, so repeating the same id sends no second signal.
         * Changing to 0 stores 0 but leaves awaitingSync as it was. For example, 0→17 sends a
         * signal for 17 and sets awaiting, while 17→17 does nothing.
         */
        public void onClientRequest(long syncId) throws Exception {
            if (currentSyncId != syncId) {
                LOGGER.info("SYNC update state, old: {} new: {}", currentSyncId, syncId);
                currentSyncId = syncId;
                if (syncId != EMPTY_SYNC_ID) {
                    sendSyncSignal(String.valueOf(syncId), ingestTable);
                    LOGGER.info("SYNC awaiting = true");
                    awaitingSync = true;
                }
            }
        }

        public boolean isAwaiting() {
            return awaitingSync;
        }

        @Override
        public String toString() {
            return String.valueOf(awaitingSync);
        }
    }

    /**
     * Set once a batch yields at least one data record and never cleared; waitFirstDataBatch polls
     * until it is true.
     */
    private boolean firstDataBatch = false;
    /**
     * False from the moment a non-empty batch is advertised until its producer finishes writing;
     * commitOffsets exits if it is still false. Starts true because nothing is outstanding.
     */
    private AtomicBoolean batchSent = new AtomicBoolean(true);

    /**
     * Holds the client's sync id and whether its acknowledgement is still pending;
     * handleGetMetadata feeds it and handleSignal acknowledges it.
     */
    SyncState syncState = new SyncState();

    /*
     * Save offset store data and extra data from subclasses into output stream.
     */
    byte[] generateDebeziumStateBytes() throws IOException {
        // The offset store's serialized form comes first and the subclass's extra data follows;
        // together they form the state tail of the cookie. It is called after onBatchProcessed
        // flushes, so the batch's offsets are included.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        offsetStore.serialize(stream);
        serializeAdditionalCookieData(stream);
        return stream.toByteArray();
    }

    /**
     * Reads the layout written by generateCookie: the version, the offset, three reserved ints,
     * then strings up to an empty one, then raw state bytes to the end. The first string fills
     * ingestTable when it is still null; a marker-prefixed string fills signalTable.
     */
    public void setStateFromCookie(byte[] cookie) throws Exception {
        ByteArrayInputStream cookieStream = new ByteArrayInputStream(cookie);

        // Assertions run only when enabled in the JVM, so the emptiness and version checks are
        // skipped otherwise.
        assert(cookieStream.available() > 0);

        long cookieVersion = StdHelper.readInt(cookieStream);
        assert(cookieVersion == COOKIE_VERSION);
        // Read with readInt, matching the outputInt that generateCookie used to write the offset.
        committedOffset = StdHelper.readInt(cookieStream);
        // Restored state has nothing pending, so commitOffsets returns false until a new batch
        // changes the offset or state.
        nextOffset = committedOffset;
        StdHelper.readInt(cookieStream); // reserved
        StdHelper.readInt(cookieStream); // reserved
        StdHelper.readInt(cookieStream); // reserved

        for (;;) {
            String tableName = StdHelper.readString(cookieStream);

            if (tableName.isEmpty()) {
                break;
            }

            if (ingestTable == null) {
                ingestTable = tableName;
                continue;
            }

            // Only the first marker-prefixed entry is used; other names in the list are skipped.
            if (signalTable == null && tableName.startsWith(SIGNAL_TABLE_MARKER)) {
                signalTable = tableName.substring(SIGNAL_TABLE_MARKER.length());
            }
        }

        // Left positioned at the first state byte. waitExtractorReady treats a non-null value as a
        // restart and does not request a new incremental snapshot.
        initialRestartLSNStream = cookieStream;

        // available() on a byte array stream is the count of unread bytes, so the start index is
        // the total length minus that count. For example, a 100-byte cookie with 60 unread bytes
        // copies bytes 40 through 99.
        committedDebeziumState = Arrays.copyOfRange(cookie, cookie.length - initialRestartLSNStream.available(),
                cookie.length);

        nextDebeziumState = committedDebeziumState;

        LOGGER.info("INITIAL-COOKIE o:dbz {}:{}, table {}, signal {}", committedOffset,
                Arrays.hashCode(committedDebeziumState), ingestTable, signalTable);
    }

    /**
     * A data request must start exactly at the committed offset and may not end past the pending
     * one. For example, with committed 5 and next 6, 5..6 passes while 4..5 or 5..7 fails.
     */
    public boolean checkRequestedOffsets(PartitionInfo pi) {
        return pi.startOffset == committedOffset && pi.endOffset <= nextOffset;
    }

    /**
     * The client proves it stored the last advertised state by sending that cookie back, and a
     * mismatch ends the process. Returns false when neither the offset nor the state bytes
     * changed, so no new cookie is needed. Otherwise it promotes next to committed and then exits
     * if the batch being committed was never fully streamed.
     */
    public boolean commitOffsets(PartitionInfo pi) {
        if(!Arrays.equals(pi.getCookie(), advertisedCookie)) {
            ExtractorDriver.exitOnError("Request cookie doesn't match last advertised state. Possible reason: transaction failure in metadata table");
        }

        if (nextOffset == committedOffset &&
            Arrays.equals(committedDebeziumState, nextDebeziumState)) {
            return false;
        }

        committedOffset = nextOffset;
        committedDebeziumState = nextDebeziumState;

        if (!batchSent.get()) {
            ExtractorDriver.exitOnError(ERR_DATA_INCONSISTENT);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("GET-METADATA commit offset {} dbz hash {}",
                    committedOffset,
                    Arrays.hashCode(committedDebeziumState));
        }

        return true;
    }

    /**
     * Before the first commit the cookie is empty. After that, the offset written is nextOffset,
     * paired with the committed state bytes, and setStateFromCookie reads that offset back as both
     * committed and next.
     */
    private byte[] generateCookie() throws Exception {
        if (committedDebeziumState == null) {
            // Special case for first batch run with empty data common for Debezium connectors
            return new byte[0];
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Cookie format version
        StdHelper.outputInt(COOKIE_VERSION, stream);

        StdHelper.outputInt(nextOffset, stream);
        StdHelper.outputInt(0, stream); // reserved
        StdHelper.outputInt(0, stream); // reserved
        StdHelper.outputInt(0, stream); // reserved

        // The table list is the ingest table, the marker-prefixed signal table, and an empty
        // string that ends the reading loop in setStateFromCookie.
        StdHelper.outputString(ingestTable, stream);
        StdHelper.outputString(SIGNAL_TABLE_MARKER + signalTable, stream);
        StdHelper.outputString("", stream);

        // State bytes have no length prefix; the reader takes everything after the terminator.
        stream.write(committedDebeziumState, 0, committedDebeziumState.length);

        byte[] out = stream.toByteArray();

        LOGGER.info("COOKIE generated o:dbz {}:{}, cookie hash {}",
                nextOffset,
                Arrays.hashCode(committedDebeziumState),
                Arrays.hashCode(out));

        return out;
    }

    /**
     * An empty cookie means a fresh start: the ingest table comes from the connection string, and
     * the empty cookie becomes the advertised one that the first commit must see echoed back.
     */
    private void recoverFromCookie(PartitionInfo bpi) throws Exception {
        // State is not restored yet
        assert(initialRestartLSNStream == null);

        LOGGER.info("INITIAL-COOKIE cookie hash {}", Arrays.hashCode(bpi.getCookie()));

        advertisedCookie = bpi.getCookie();

        if (advertisedCookie.length == 0) {
            ingestTable = bpi.getConnectionString();
            return;
        }

        setStateFromCookie(advertisedCookie);
    }

    /**
     * The payload carries the sync id and table; the acknowledgement comes back through the signal
     * topic into handleSignal(String, Supplier).
     */
    protected void sendSyncSignal(String syncId, String tableName) throws Exception {
        LOGGER.info("Sending sync signal {} for {}", syncId, tableName);
        sendSignal(SYNC_SIGNAL_TYPE, Map.of(
                SIGNAL_FIELD_SYNC_ID, syncId,
                SIGNAL_FIELD_TABLE, tableName
        ));
    }

    /**
     * Requests an incremental snapshot whose data-collections list is built from ingestTable, with
     * the snapshot type taken from the incremental enum name.
     */
    protected void sendSnapshotSignal(String table) throws Exception {
        LOGGER.info("Sending snapshot signal for {}", table);
        sendSignal("execute-snapshot",
                Map.of(SIGNAL_FIELD_DATA_COLLECTIONS, List.of(ingestTable),
                       SIGNAL_FIELD_TYPE, AbstractSnapshotSignal.SnapshotType.INCREMENTAL.name()));
    }

    /**
     * Called once, for the first accepted data record; the result is cached in avroSchema and used
     * for every later batch.
     */
    protected abstract Schema generateAvroSchema(SourceRecord r);
    /**
     * Schema for structure-only responses in handleGetData, where a header-only Avro file is
     * returned for the named table.
     */
    protected abstract Schema generateInferOnlyAvroSchema(String tableName) throws InterruptedException;
    protected abstract GenericRecord generateAvroRecord(Schema schema, SourceRecord record);
    protected abstract void sendSignal(String type, Map<String, Object> additionalData) throws Exception;
    /**
     * Receives the stream right after the offset store has written into it; anything written here
     * becomes part of the cookie's state bytes.
     */
    protected abstract void serializeAdditionalCookieData(ByteArrayOutputStream stream);

    /**
     * Runs last in makeConfig, after the baseline snapshot, so any key it sets that the user
     * config or earlier steps already set ends the process.
     */
    protected abstract void addConnectorConfig(Configuration.Builder builder, PartitionInfo bpi, Configuration userConf);
    /**
     * Ingest-topic records for which this returns true are dropped from the batch, but their
     * offsets are still committed.
     */
    protected abstract boolean isIgnored(SourceRecord r);
    /**
     * Receives every signal-topic record except those whose op starts with 'd'.
     */
    protected abstract void handleSignal(Struct value);
    /**
     * Value that replaces the user's "incremental" snapshot mode before the configuration reaches
     * the connector.
     */
    protected abstract String getIncrementalSnapshotSubstitution();
    /**
     * Called in lazyInit before the connector starts, so no signal can be sent from here yet.
     */
    protected void prepareSignalTable() throws Exception {
        // Do nothing (optional)
    }

    /**
     * Connector type and extra tags used to build the JMX object name of the connector's metrics
     * MBean.
     */
    protected abstract String getMBeanConnectorType();
    protected abstract String getMBeanTags();

    /**
     * Changes the default time zone for the whole JVM; the static systemTimeZone was read before
     * this runs.
     */
    public DebeziumExtractor() {
        // Run with UTC as the default timezone
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Only logs; the connector task and executor are not stopped here.
     */
    public void close() {
        LOGGER.info("Terminating engine upon request");
    }

    /**
     * Walks the cause chain into one message and ends the process with it. Wrapper layers are
     * skipped: a ConnectException that has a cause, or a DebeziumException whose message starts
     * with its cause's class name. For example, a ConnectException wrapping an IOException "disk
     * full" yields "disk full"; two kept layers yield "a, caused by [b]".
     */
    void exitOnException(Throwable error) {
        LOGGER.error("Exit called with:", error);

        assert error != null;

        StringBuilder messageBuilder = new StringBuilder();

        Throwable cur = error;
        boolean firstPrinted = false;

        while(true) {
            Throwable next = cur.getCause();

            /*
             * If exception is a wrapper (known in debezium) and we have inner cause,
             * inner exception is our answer.
             */
            boolean skipCurrent = false;
            if (cur instanceof ConnectException && next != null) {
                skipCurrent = true;
            } else if (cur instanceof DebeziumException && next != null && cur.getMessage().startsWith(next.getClass().getName())) {
                skipCurrent = true;
            }

            if (!skipCurrent) {
                String msg = cur.getMessage();
                if (msg == null) {
                    // An exception without a message is shown by its class name so that no layer
                    // contributes an empty string.
                    msg = cur.getClass().getName();
                }

                /*
                 * MongoDB "known exceptions" are known, so we have to peel off the description.
                 * All other cases seems legit.
                 */
                String FULL_RESPONSE_MARKER = ". The full response is";
                // Cuts a MongoDB command error at the marker. For example, "Command failed. The
                // full response is {...}" becomes "Command failed".
                if (cur instanceof MongoCommandException && msg.contains(FULL_RESPONSE_MARKER)) {
                    msg = msg.substring(0, msg.indexOf(FULL_RESPONSE_MARKER));
                } else if (cur instanceof MultipleParsingExceptions) {
                    // Parsing exceptions contribute both their message and their toString form,
                    // joined by " : ".
                    msg = cur.getMessage() + " : " + cur.toString();
                }

                if (firstPrinted) {
                    messageBuilder.append(", caused by [").append(msg).append(']');
                } else {
                    messageBuilder.append(msg);
                    firstPrinted = true;
                }
            }

            // Stops at the end of the chain, and also when an exception names itself as its cause,
            // which would otherwise loop forever.
            if (next == null || next == cur) {
                break;
            }
            cur = next;
        }

        ExtractorDriver.exitOnError(messageBuilder.toString());
    }
    /**
     * An empty string adds nothing; otherwise the text must be a JSON object, and each value is
     * read as a string. Calls go through builder.with before any baseline exists, so a credentials
     * key simply overrides the same config key.
     */
    private void applyFromJson(ExtractorConfigBuilder builder, String jsonStr) {
        JsonElement jsonElement = jsonStr.isEmpty() ? new JsonObject() : JsonParser.parseString(jsonStr);
        jsonElement.getAsJsonObject().entrySet().forEach( entry -> builder.with(entry.getKey(), entry.getValue().getAsString()));
    }

    /**
     * Puts a backslash before every comma so that the list splitter keeps one name whole. For
     * example, "a,b" becomes "a\,b".
     */
    protected static String quoteForRegExSplitter(String input) {
        StringBuilder sb = new StringBuilder(input.length() * 2);
        for(char c : input.toCharArray()) {
            if(c == ',') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // No other database setups, to be overriden in connectors
    protected void setCollectionLists(Configuration.Builder builder, PartitionInfo pi) {
        // "*" leaves the table and database filters as the user set them; any other value selects
        // exactly that one table.
        String targetColl = pi.getConnectionString();

        if (targetColl.equals("*")) {
            return;
        }

        // Pattern.quote turns "db.t" into "\Qdb.t\E" so that the dot matches literally, and then
        // commas are escaped for the list splitter.
        targetColl = quoteForRegExSplitter(Pattern.quote(targetColl));

        logConfigSet(RelationalDatabaseConnectorConfig.TABLE_INCLUDE_LIST, targetColl);
        // The include list is set to the single table and the other three filters are removed, so
        // user-supplied database or exclude filters cannot narrow or widen it.
        builder.with(RelationalDatabaseConnectorConfig.TABLE_INCLUDE_LIST, targetColl)
                .without(RelationalDatabaseConnectorConfig.TABLE_EXCLUDE_LIST.name())
                .without(RelationalDatabaseConnectorConfig.DATABASE_INCLUDE_LIST.name())
                .without(RelationalDatabaseConnectorConfig.DATABASE_EXCLUDE_LIST.name());
    }

    /**
     * After emitErrorWhenAlreadySet takes a snapshot, every with overload ends the process for a
     * key present in that snapshot. Keys set after the snapshot are not added to it, so later with
     * calls do not collide with one another.
     */
    static class ExtractorConfigBuilder extends Configuration.Builder {
        private Configuration baseline = null;

        /**
         * Snapshots everything set so far, meaning user config, snapshot mode, signal collection
         * and table filters, as the set of keys that later with calls may not touch.
         */
        public Configuration.Builder emitErrorWhenAlreadySet() {
            baseline = build();
            return this;
        }

        private void checkBaseline(String key) {
            if (baseline != null && baseline.hasKey(key)) {
                ExtractorDriver.exitOnError("Config entry not allowed: %s", key);
            }
        }

        @Override
        public Configuration.Builder with(String key, Object value) {
            checkBaseline(key);
            return super.with(key, value);
        }

        @Override
        public Configuration.Builder with(String key, EnumeratedValue value) {
            checkBaseline(key);
            return super.with(key, value);
        }

        @Override
        public Configuration.Builder with(String key, int value) {
            checkBaseline(key);
            return super.with(key, value);
        }

        @Override
        public Configuration.Builder with(String key, float value) {
            checkBaseline(key);
            return super.with(key, value);
        }

        @Override
        public Configuration.Builder with(String key, double value) {
            checkBaseline(key);
            return super.with(key, value);
        }

        @Override
        public Configuration.Builder with(String key, long value) {
            checkBaseline(key);
            return super.with(key, value);
        }

        @Override
        public Configuration.Builder with(String key, boolean value) {
            checkBaseline(key);
            return super.with(key, value);
        }

        @Override
        public Configuration.Builder with(String key, Class<?> value) {
            checkBaseline(key);
            return super.with(key, value);
        }

        @Override
        public Configuration.Builder with(String key, String value) {
            checkBaseline(key);
            return super.with(key, value);
        }
    }

    protected void logConfigSet(Field key, String value) {
        LOGGER.info("CONFIG set {} = {}", key.name(), value);
    }

    /*
     * This method can be overriden by subclasses to allow escape hatch
     */
    protected Field.Set connectorConfigFields() {
        // An empty set turns the whitelist off, so checkProhibitedParams accepts every key.
        return Field.setOf();
    }

    /*
     * This method checks whether users passes parameter for debezium, which is not allowed (whitelisted list).
     */
    private void checkProhibitedParams(Configuration conf) {
        // Checks config and credential keys together and reports every offending name in one exit
        // message; it runs before any fixed keys are added.
        Set<String> whiteList = connectorConfigFields().allFieldNames();

        if (whiteList.isEmpty()) {
            // No whitelist, let user do anything
            return;
        }

        Set<String> badParams = conf.keys().stream().filter(name -> !whiteList.contains(name)).collect(Collectors.toSet());
        if (!badParams.isEmpty()) {
            ExtractorDriver.exitOnError("Config entries not allowed: %s", String.join(",", badParams));
        }
    }

    /**
     * Builds the configuration in this order: user config and credentials, whitelist check,
     * snapshot mode, signal collection, table filters, baseline snapshot, fixed keys, then
     * subclass keys. Each later step may override earlier values only until the baseline is taken.
     */
    private Configuration makeConfig(PartitionInfo bpi) {
        ExtractorConfigBuilder builder = new ExtractorConfigBuilder();
        applyFromJson(builder, bpi.getConfig());
        applyFromJson(builder, bpi.getCredentials());

        Configuration userConf = builder.build();
        checkProhibitedParams(userConf);

        // We run initial snapshot when we fetch metadata now
        if (bpi.commandId == Protocol.CMD_METADATA_INFER) {
            // Infer requests always use an initial snapshot, whatever mode the user asked for, and
            // clear incrementalSnapshot.
            LOGGER.info("Setting to initial snapshot due to CMD_METADATA_INFER");
            incrementalSnapshot = false;
            builder.with(CONFIG_SNAPSHOT_MODE, "initial");
        } else if (userConf.getString(CONFIG_SNAPSHOT_MODE, "").equals("incremental")) {
            // "incremental" is not handed to the connector; the subclass substitution is used, and
            // the flag makes waitExtractorReady send a snapshot signal on a first start.
            incrementalSnapshot = true;
            // This is to distinguish incremental snapshot from other "initial" runs
            builder.with(CONFIG_SNAPSHOT_MODE, getIncrementalSnapshotSubstitution());
        }

        // Runs before the baseline snapshot so that the chosen signal collection is also protected
        // from later overrides.
        setSignalCollection(bpi, builder, userConf);

        /*
         * Setting table list overrides any top-level filters (i.e. database.include.list)
         *
         * For example, user can set mydb, but then select tables in other schemas for replication.
         * As long as they are in different databases, it works fine.
         */
        setCollectionLists(builder, bpi);

        // Fixed configuration is below
        builder.emitErrorWhenAlreadySet()
                .with(CommonConnectorConfig.NOTIFICATION_ENABLED_CHANNELS, "s2listener,log")
                .with(CommonConnectorConfig.SCHEMA_NAME_ADJUSTMENT_MODE, CommonConnectorConfig.SchemaNameAdjustmentMode.AVRO_UNICODE)
                .with(CommonConnectorConfig.TOMBSTONES_ON_DELETE, false)
                .with(CommonConnectorConfig.TOPIC_PREFIX, "singlestore")
                .with(CommonConnectorConfig.TOPIC_NAMING_STRATEGY, NoOpTopicNamingStrategy.class)
                .with(CommonConnectorConfig.FIELD_NAME_ADJUSTMENT_MODE, CommonConnectorConfig.FieldNameAdjustmentMode.AVRO_UNICODE)
                .with(CommonConnectorConfig.SIGNAL_POLL_INTERVAL_MS, 250)
                .with("errors.max.retries", 0)

                // Excessive batch size might cause out of memory error
                .withDefault(CommonConnectorConfig.MAX_BATCH_SIZE, 4096)

                // Might be irrelevant because we forse small batch size. Left as is
                .withDefault(CommonConnectorConfig.POLL_INTERVAL_MS, 500)

                // 10 seconds
                .withDefault(Heartbeat.HEARTBEAT_INTERVAL, 10 * 1000)
                ;

        // Passed the user config so the subclass can read user values; keys it sets are checked
        // against the baseline.
        addConnectorConfig(builder, bpi, userConf);

        return builder.build();
    }

    /**
     * Order of precedence is the cookie value, then the user's setting, then the default "<default
     * db>.signals_<handle>". For infer requests the key is removed from the connector config, but
     * signalTable is still set for topic naming and the cookie.
     */
    private void setSignalCollection(PartitionInfo bpi, Configuration.Builder builder, Configuration userConfig) {
        String decision;

        if (signalTable != null) {
            // Take signal table from cookie. Should not be overriden by user.
            decision = signalTable;
        } else {
            String userSpecified = userConfig.getString(CommonConnectorConfig.SIGNAL_DATA_COLLECTION);
            decision = Objects.requireNonNullElseGet(userSpecified, () -> DEFAULT_SIGNAL_DB + ".signals_" + bpi.getHandle());
        }

        signalTable = decision;

        if (bpi.commandId == Protocol.CMD_METADATA_INFER) {
            // initial snapshot does not allow signaling.
            builder.without(CommonConnectorConfig.SIGNAL_DATA_COLLECTION.name());
        } else {
            logConfigSet(CommonConnectorConfig.SIGNAL_DATA_COLLECTION, decision);
            builder.with(CommonConnectorConfig.SIGNAL_DATA_COLLECTION, decision);
        }
    }

    /**
     * A non-null connectorTask marks initialization as done, so later calls return at once. The
     * steps must stay in order: the cookie fills the table names that the config and topic names
     * use, and the connector must be running before the listener and readiness wait.
     */
    private void lazyInit(PartitionInfo bpi) throws Exception {
        if (connectorTask != null) {
            return;
        }

        // Lowers two noisy loggers to WARN before the connector starts producing output.
        org.apache.log4j.Logger.getLogger("io.debezium.connector.base.ChangeEventQueue").setLevel(Level.WARN);
        org.apache.log4j.Logger.getLogger("org.apache.kafka.connect.json").setLevel(Level.WARN);

        recoverFromCookie(bpi);

        debeziumConfig = makeConfig(bpi);

        // The topic prefix is a fixed key set in makeConfig, so the data, signal and schema topic
        // names all share it.
        schemaTopic = debeziumConfig.getString(CommonConnectorConfig.TOPIC_PREFIX);
        ingestTopicPrefix = schemaTopic + '.';
        heartbeatTopicPrefix = debeziumConfig.getString(Heartbeat.HEARTBEAT_TOPICS_PREFIX);
        signalTopicName = ingestTopicPrefix + signalTable;

        /*
         * Real topic looks like <ingestTopicPrefix><ingestTable>, but
         * in case of variable route connector can adjust it at any time
         * to <ingestTopicPrefix><destination>
         */
        ingestTopicName = ingestTopicPrefix + ingestTable;

        // Maybe there are some protocol things to prepare signal table, but we cannot send actual signals this early
        prepareSignalTable();

        // Config validation happens only on an empty cookie, which is the first start.
        createAndStartConnector(bpi.getCookie().length == 0);

        eventListener = DebeziumEventListener.getInstance();

        // Blocks until a snapshot finishes or streaming begins, then sends the initial signals.
        waitExtractorReady();
    }

    /**
     * Records polled while waiting for readiness. getRecords hands them out once and then replaces
     * the list with an empty immutable one.
     */
    private List<SourceRecord> initialBatch = new ArrayList<>();

    /**
     * Polls the task in a loop until the predicate holds, keeping every record; it has no timeout.
     */
    private void waitAndCollect(BooleanSupplier predicate, List<SourceRecord> collector) {
        while(!predicate.getAsBoolean()) {
            List<SourceRecord> records = pollRecords();
            if (!records.isEmpty()) {
                collector.addAll(records);
            }
        }
    }

    /*
     * Main logic for debezium. Ensures debezium pools data until ready.
     * Otherwise it seems to fall into asynchronous processing for sync mode, which might lead to failures in
     * actual data extraction flow
     */
    private void waitExtractorReady() throws Exception {
        LOGGER.info("Waiting for extractor to be ready...");

        // Records gathered here are not lost; getRecords returns them before polling again.
        waitAndCollect(this::readyToSendSignal, initialBatch);

        assert debeziumConfig != null;
        // A null restore stream means no cookie was read, which is the only case where an
        // incremental snapshot is requested.
        boolean firstStart = (initialRestartLSNStream == null);

        if(incrementalSnapshot && firstStart) {
            // Only with first signaling happens we can run other signals.
            sendSnapshotSignal(ingestTable);
        }

        /**
         * For some reason extractor does not proceed (stops getting data, notifications) until streaming step starts
         */
        sendSyncSignal(Long.toString(Instant.now().getEpochSecond()), ingestTable);
    }

    /**
     * Any Throwable from the metadata flow is turned into a process exit with a condensed cause
     * chain.
     */
    public Iterable<Partition> makeListPartitionsIterator(PartitionInfo bpi) {
        try {
            return handleGetMetadata(bpi);
        } catch (Throwable e) {
            exitOnException(e);
            return null;
        }
    }

    private boolean readyToSendSignal() {
        // Ready once the snapshot latch has counted down to zero or the subclass reports
        // streaming.
        return eventListener.snapshotActive.getCount() == 0 || isStreamingActive();
    }

    protected abstract boolean isStreamingActive();

    /**
     * Copied from SyncState on each metadata request, before the batch is handled, so an
     * acknowledgement in that batch is seen only on the next request.
     */
    private boolean ongoingSync = false; // Whether there is ongoing sync
    /**
     * Set to true in handleGetMetadata when a sync is pending while a snapshot runs, and never
     * reset in this class.
     */
    private boolean syncDuringSnapshot = false; // Whether ongoing sync happened while data was copied

    /**
     * Returns 2 while the process should stay alive and 0 otherwise. A non-incremental snapshot in
     * progress, a pending sync, or a sync begun during a snapshot that is still running each give
     * 2. For example, an incremental snapshot running with no sync gives 0.
     */
    public Optional<Long> getExtraMetadata() {
        boolean snapshotRunning = eventListener.snapshotRunning.get();
        boolean initialSnapRunning = !incrementalSnapshot && snapshotRunning;
        boolean syncRunning = ongoingSync || syncDuringSnapshot && snapshotRunning;
        boolean doNotKill = initialSnapRunning || syncRunning;
        return Optional.of(doNotKill ? 2L : 0L);
    }

    /*
     * Clients send requests for wrong tables, so we have to check it just in case.
     */
    private void checkCorrectTable(String tableName) throws InterruptedException {
        // Strict mode accepts only the ingest table. After a "*" or infer request, any table
        // reported by the snapshot metrics is accepted; anything else ends the process.
        List<String> tables = getKnownTables();

        // During TRIM client may change the table, check it here
        boolean good = allowFakeData ? tables.contains(tableName) : tableName.equals(ingestTable);

        if (!good) {
            LOGGER.debug("allowFakeData: {}, ingestTable: {}, knownTables: {}", allowFakeData, ingestTable, tables);
            ExtractorDriver.exitOnError("Request for wrong table: %s", tableName);
        }
    }

    /**
     * Routes each record by topic and commits every record, kept or not, to the task and the
     * offset writer. After the loop it flushes, commits, and captures the new state bytes as
     * nextDebeziumState. An empty input returns early and leaves all state untouched.
     */
    public List<SourceRecord> handleBatch(List<SourceRecord> records) throws IOException, InterruptedException {
        if (records.isEmpty()) {
            LOGGER.debug("BATCH called with no records");
            return Collections.emptyList();
        }

        LOGGER.info("BATCH called with {} records", records.size());

        ArrayList<SourceRecord> res = new ArrayList<>();

        for (SourceRecord r : records) {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("BATCH {} | {} | {}", r.topic(), recordValueToString(r), r.key());
            }

            Struct v = (Struct) r.value();

            if (signalTopicName.equals(r.topic())) {
                /*
                 *  Sometimes signal gets deleted (snapshot ends and signal deletes its tombstone),
                 *  so don't react here.
                 *
                 *  Processor will ask if snapshot is ongoing (getExtraMetadata).
                 */
                if (v.getString("op").charAt(0) == 'd') {
                    // Delete events on the signal topic are skipped; callers learn whether a
                    // snapshot is ongoing from getExtraMetadata instead.
                    LOGGER.debug("BATCH IGNORE signal op");
                } else {
                    LOGGER.debug("BATCH SIGNAL {}", v);
                    handleSignal(v);
                }
            } else if (ingestTopicName.equals(r.topic())) {
                if (isIgnored(r)) {
                    LOGGER.debug("BATCH IGNORE DB-specific");
                } else {
                    // Cache the schema
                    if (avroSchema == null) {
                       // Only the first accepted record shapes the cached schema, so every later
                       // record is written with that schema.
                       avroSchema = generateAvroSchema(r);
                    }

                    res.add(r);
                }
                // Schema topic is just passed
            } else if (!schemaTopic.equals(r.topic())) {
                // Records on the schema topic fall through this branch silently; any other topic
                // is logged and dropped.
                LOGGER.warn("BATCH IGNORE unexpected topic: expected {}, got {}", ingestTopicName, r.topic());
            }

            // Even if we ignore the message, we have to report that we processed it
            onRecordProcessed(r);
        }

        // Flushes the collected offsets and commits the task once per batch, after every record
        // has been recorded.
        onBatchProcessed();

        // Captured after the flush so the serialized store holds this batch's offsets; it becomes
        // committed only on the next matching metadata request.
        nextDebeziumState = generateDebeziumStateBytes();
        LOGGER.info("BATCH collected {} records, new dbz hash: {}", res.size(), Arrays.hashCode(nextDebeziumState));

        // Empty batches never set the flag, so waitFirstDataBatch keeps polling until real data
        // appears.
        if (!res.isEmpty()) {
            firstDataBatch = true;
        }

        return res;
    }

    /**
     * Parses the payload only for sync signals and acknowledges it when the table matches
     * ingestTable. Bad JSON, missing fields or a non-numeric id are caught and logged, never
     * fatal.
     */
    protected void handleSignal(String type, Supplier<String> data)
    {
        switch (type) {
            case SYNC_SIGNAL_TYPE:
                try {
                    JsonObject parsed = JsonParser.parseString(data.get()).getAsJsonObject();

                    String table = parsed.get(SIGNAL_FIELD_TABLE).getAsString();
                    String syncId = parsed.get(SIGNAL_FIELD_SYNC_ID).getAsString();

                    if (table.equals(ingestTable)) {
                        syncState.onSyncSignalAck(syncId);
                    } else {
                        LOGGER.warn("Sync signal for wrong table: {}", table);
                    }

                } catch (Exception e) {
                    LOGGER.warn("Unexpected data in signal {}: {}", type, e.getMessage());
                }
                break;
            default:
                LOGGER.warn("Unknown signal: {}", type);
                break;
        }
    }

    /**
     * Initializes on first use, checks the table, then acts on the command, updates the sync
     * state, polls and handles one batch, and advertises offsets. A new cookie is generated when a
     * commit happened or data is pending.
     */
    public Iterable<Partition> handleGetMetadata(PartitionInfo bpi) throws Exception {
        LOGGER.info("GET-METADATA: {}, table: {}, syncId: {}", bpi.commandId, bpi.getConnectionString(), bpi.m_syncId);

        lazyInit(bpi);

        printMem();

        ArrayList<Partition> result = new ArrayList<>();
        String tableName = bpi.getConnectionString();
        boolean generateNewCookie = false;

        if (tableName.equals("*")) {
            allowFakeData = true;
            // Prefix up to and including the first dot of the signal table. For example,
            // "db.signals_7" gives "db.", so every table in that database is left out of the
            // listing.
            String signalDb = signalTable.substring(0, signalTable.indexOf('.') + 1);

            for(String t: getKnownTables()) {
                if (t.startsWith(signalDb)) {
                    continue;
                }

                LOGGER.info("GET-METADATA return {}", t);
                // Each listed table gets offsets 0 to 1, and the flag set above stays on for all
                // later requests.
                result.add(new Partition(t, 0, 1));
            }

            return result;
        }

        // Runs only after the "*" branch has returned, so wildcard listings skip it.
        checkCorrectTable(tableName);

        switch (bpi.commandId) {
            case Protocol.CMD_METADATA_NORMAL:
                // Only normal requests commit; infer and simulate requests leave the committed
                // pair as it is.
                generateNewCookie = commitOffsets(bpi);
                break;

            case Protocol.CMD_METADATA_INFER:
                // The metrics must already list the table, or the process ends before waiting on
                // the snapshot.
                if (!getKnownTables().contains(tableName)) {
                    ExtractorDriver.exitOnError(tableName + " not found in discovered table list");
                }

                // Wait til' data snapshot - otherwise we won't know metadata for sure
                eventListener.snapshotActive.await();
                // After the snapshot has finished, infer requests switch to structure-only
                // responses for any captured table.
                allowFakeData = true;
                LOGGER.info("GET-METADATA infer-only data allowed");
                break;

            case Protocol.CMD_METADATA_SIMULATE: // TRIM
                LOGGER.info("GET-METADATA waiting for batch...");
                // Simulate requests block until real data has been seen, so a later data request
                // has a batch to serve.
                waitFirstDataBatch();
                break;

            default:
                ExtractorDriver.exitOnError("Received unknown protocol command: %d", bpi.commandId);
        }

        syncState.onClientRequest(bpi.m_syncId);
        // Read before polling, so the answer reflects sync state as of this request's start.
        ongoingSync = syncState.isAwaiting();

        List<SourceRecord> batch = getRecords();

        // For empty batches we return empty list here
        ongoingBatch = handleBatch(batch);
        if (!ongoingBatch.isEmpty()) {
            // Cleared until the producer for this batch finishes, which commitOffsets checks on
            // the next request.
            batchSent.set(false);
        }

        // In structure-only mode one offset is always advertised, even without records.
        boolean dataPending = !ongoingBatch.isEmpty() || allowFakeData;
        boolean ongoingSnapshot = eventListener.snapshotRunning.get();

        if (ongoingSync && ongoingSnapshot) {
            syncDuringSnapshot = true;
        }

        LOGGER.debug("GET-METADATA state sync {} snapshot {} data {}", ongoingSync, ongoingSnapshot, dataPending);

        // For example, with committed 7 and data pending, the partition is 7 to 8, nextOffset
        // becomes 8, and the future offset is 9 if a sync or snapshot is ongoing. With no data and
        // nothing ongoing, it is 7..7 with future 7.
        long startOffset = committedOffset;
        long endOffset = startOffset;

        if (dataPending) {
            endOffset += 1;
            nextOffset = endOffset;
            generateNewCookie = true;
        }

        // Client should request later offsets, even if empty response returned at this point
        long futureOffset = endOffset;
        boolean moreInFuture = ongoingSync || ongoingSnapshot;
        if (moreInFuture) {
            futureOffset++;
        }

        result.add(new Partition(tableName, startOffset, endOffset, futureOffset));

        for(Partition p: result) {
            LOGGER.info("GET-METADATA return {} {}:{}:{}", p.name, p.lowestAvailableOffset, p.highestAvailableOffset, p.futureAvailableOffset);
        }

        // Without a commit or pending data, the previously advertised cookie stays current.
        if (generateNewCookie) {
            advertisedCookie = generateCookie();
        }

        return result;
    }

    private void printMem() {
        if (LOGGER.isDebugEnabled()) {
            // Heap figures are converted from bytes to KiB; used is total minus free.
            long total = Runtime.getRuntime().totalMemory() / 1024;
            long free = Runtime.getRuntime().freeMemory() / 1024;
            long max = Runtime.getRuntime().maxMemory() / 1024;
            long used = total - free;

            LOGGER.debug("MEM KiB used {} free {} total {} max {}", used, free, total, max);
        }
    }

    public byte[] getCookie() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("GET-COOKIE cookie hash {}", Arrays.hashCode(advertisedCookie));
        }
        // Null until lazyInit has run recoverFromCookie, which sets it from the request.
        return advertisedCookie;
    }

    /**
     * Ends the process with a condensed message and rethrows the original exception.
     */
    public InputStream extractFile(PartitionInfo bpi) throws Exception {
        try {
            return handleGetData(bpi);
        } catch (Throwable e) {
            exitOnException(e);
            throw e;
        }
    }

    /*
    * For some reason there is sometimes situation where client requests data
    * before metadata. In order to have known state we request the data right now.
    *
    * Amount of memory used shouldn't be considerably large compared to any other
    * operation
    */
    private void waitFirstDataBatch() throws IOException, InterruptedException {
        // Each pass replaces ongoingBatch, so earlier empty batches are dropped after their
        // offsets are committed into the store. Once a data batch has been seen, this returns at
        // once.
        while(!firstDataBatch) {
            List<SourceRecord> batch = getRecords();
            ongoingBatch = handleBatch(batch);
        }
    }

    /**
     * The batch last handled by handleGetMetadata or waitFirstDataBatch; null until one of them
     * has run.
     */
    private List<SourceRecord> ongoingBatch = null;

    /**
     * On a process that has not yet initialized, the request's cookie drives initialization and
     * committedOffset is aligned to the requested start; an empty cookie ends the process.
     * Structure-only mode returns a header-only file. Otherwise it waits for data, checks the
     * offsets and streams the held batch through a pipe.
     */
    public InputStream handleGetData(PartitionInfo bpi) throws Exception {
        LOGGER.info("GET-DATA {} s:{} e:{}.", bpi.getFileName(), bpi.startOffset, bpi.endOffset);
        printMem();

        // Must be read before lazyInit, which sets connectorTask.
        boolean restoreFromBpi = connectorTask == null;

        lazyInit(bpi);

        if (restoreFromBpi) {
            /*
             *  At this point previous state may be unknown because of uncommited
             *  session / image update.
             */
            if (bpi.getCookie().length == 0) {
                ExtractorDriver.exitOnError(ERR_DATA_INCONSISTENT);
            }

            committedOffset = bpi.startOffset;
            LOGGER.info("GET-DATA adjust to start offset {}", bpi.startOffset);
        }

        checkCorrectTable(bpi.getConnectionString());

        // In structure-only mode a header-only file is sent once a batch exists, or whenever the
        // requested file is not the ingest table.
        if (allowFakeData && (ongoingBatch != null || !bpi.getFileName().equals(ingestTable)) ) {
            /*
             * We are not interested in data at all, only in table structure.
             * Usually in TRIM
             */
            Schema inferOnlyAvroSchema = generateInferOnlyAvroSchema(bpi.getFileName());

            // create writes only the header, so the client receives the schema with no records.
            try (DataFileWriter<GenericRecord> avroFileWriter = new DataFileWriter<>(new GenericDatumWriter<>(inferOnlyAvroSchema))) {
                ByteArrayOutputStream writeStream = new ByteArrayOutputStream();
                avroFileWriter.create(inferOnlyAvroSchema, writeStream);
                avroFileWriter.flush();
                LOGGER.info("GET-DATA finished, sending fake");
                return new ByteArrayInputStream(writeStream.toByteArray());
            }
        }

        // Covers data requests that arrive before any data batch was seen.
        waitFirstDataBatch();

        // The offsets were possibly aligned above, so a restarted process is checked against the
        // request's own start.
        if (!checkRequestedOffsets(bpi)) {
            ExtractorDriver.exitOnError("Requested wrong offsets");
        }

        // Returned before the producer has written anything; the reader and the writer are on
        // different threads, so a full pipe buffer only pauses the writer.
        PipedInputStream is = new PipedInputStream();

        // The converter reads the avroSchema field when called; the finish callback marks the
        // batch as sent for commitOffsets.
        AvroFileProducer producer = new AvroFileProducer(
                is, ongoingBatch, avroSchema,
                (SourceRecord sr) -> generateAvroRecord(avroSchema, sr),
                () -> {batchSent.set(true);}
        );


        executor.execute(producer);

        return is;
    }

    public Iterable<String> makeListFilesIterator(PartitionInfo bpi) {
        return  null;
    }
    /**
     * Debezium/Connect-related code below
     */

    private SourceTask connectorTask = null;
    /**
     * Replaced on each connector start; its serialized form is the state tail of every cookie.
     */
    private SerializableMemoryOffsetBackingStore offsetStore = null;

    /**
     * Instantiate connector using reflection with Debezium-supplied class loader
     *
     * @return instantiated connector
     */
    private SourceConnector instantiateConnector() {
        // The class name comes from the connector.class key and is loaded through Debezium's class
        // loader rather than the context class loader.
        String connectorClassName = debeziumConfig.getString(EmbeddedEngineConfig.CONNECTOR_CLASS);

        try {
            ClassLoader classLoader = Instantiator.getClassLoader();
            Class<? extends SourceConnector> connectorClass = classLoader.loadClass(connectorClassName).asSubclass(SourceConnector.class);
            return connectorClass.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            exitOnException(new RuntimeException("Unable to instantiate" + connectorClassName, t));
            return null;
        }
    }

    /**
     * Validate connector config and exit with the collected errors if any are reported.
     *
     * @param connector instantiated connector
     */
    private void validateConfig(SourceConnector connector) {
        // The connector checks the whole flattened configuration; AbstractHerder.generateResult
        // then gathers per-key errors into ConfigInfos.
        Config validatedConnectorConfig = connector.validate(debeziumConfig.asMap());

        ConfigInfos configInfos = AbstractHerder.generateResult("Connector", Collections.emptyMap(),
                validatedConnectorConfig.configValues(), connector.config().groups());

        if (configInfos.errorCount() > 0) {
            // Every error message of every key is joined with spaces into one exit message.
            String errors = configInfos.values().stream().flatMap(v -> v.configValue().errors().stream()).collect(Collectors.joining(" "));
            ExtractorDriver.exitOnError("Configuration is not valid. %s", errors);
        }
    }

    /**
     * Setup tasks configuration, start tasks
     *
     * Config is validated only on first start.
     */
    void createAndStartConnector(boolean firstStart) {
        // Must supply Debezium class loader when loading class by name because
        // context class loader may have no information about plugin.
        SourceConnector connector = instantiateConnector();
        assert(connector != null);

        // The store must be started before its reader is taken and handed to the connector and
        // task contexts.
        offsetStore = new SerializableMemoryOffsetBackingStore();
        offsetStore.configure(null);
        offsetStore.start();

        if (firstStart) {
            validateConfig(connector);
        }

        OffsetStorageReader offsetReader = offsetStore.getOffsetStorageReader();

        ConnectorContext context = new SourceConnectorContext() {
            @Override
            public void requestTaskReconfiguration() {
                //nothing
            }

            @Override
            public void raiseError(Exception e) {
                // Errors the connector raises through its context end the process with a condensed
                // cause chain.
                DebeziumExtractor.this.exitOnException(e);
            }

            @Override
            public OffsetStorageReader offsetStorageReader() {
                return offsetReader;
            }
        };

        connector.initialize(context);
        // The connector runs only long enough to produce one task configuration and the task
        // class, and is then stopped; the task does all the polling.
        connector.start(debeziumConfig.asMap());

        /*
         * In our case we have only one task, so one config.
         */
        List<Map<String, String>> taskConfigs = connector.taskConfigs(1);
        Class<? extends Task> taskClass = connector.taskClass();
        connector.stop();

        // Without a task configuration nothing could be polled, so the process ends.
        if (taskConfigs.isEmpty()) {
            ExtractorDriver.exitOnError("Connector failed to create tasks");
        }

        try {
            connectorTask = (SourceTask) taskClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            exitOnException(new RuntimeException("Failed to instantiate " + taskClass.getName(), e));
        }

        SourceTaskContext taskContext = new SourceTaskContext() {
            @Override
            public Map<String, String> configs() {
                return null;
            }

            @Override
            public OffsetStorageReader offsetStorageReader() {
                return offsetReader;
            }
        };

        assert(connectorTask != null);
        connectorTask.initialize(taskContext);
        // Starts the task with the single configuration; offsets are read back through the shared
        // store reader.
        connectorTask.start(taskConfigs.get(0));
    }

    /**
     * An interrupted poll ends the process; the empty list is returned only if exiting returns.
     */
    private List<SourceRecord> pollRecords() {
        try {
            return connectorTask.poll();
        } catch (InterruptedException e) {
            exitOnException(e);
            return Collections.emptyList();
        }
    }

    /**
     * Records gathered during readiness are returned first and only once; after that, every call
     * polls the task.
     */
    private List<SourceRecord> getRecords() {
        if (!initialBatch.isEmpty()) {
            List<SourceRecord> retVal = initialBatch;
            initialBatch = List.of();
            return retVal;
        }
        return pollRecords();
    }

    /**
     * Each record's source offset is staged in the store's writer; onBatchProcessed flushes it.
     */
    private void onRecordProcessed(SourceRecord record) throws InterruptedException {
        connectorTask.commitRecord(record, null);
        offsetStore.getOffsetStorageWriter().offset(record.sourcePartition(), record.sourceOffset());
    }

    private void onBatchProcessed() {
        offsetStore.flush();
        try {
            connectorTask.commit();
        } catch (InterruptedException e) {
            exitOnException(e);
        }
    }

    protected String recordValueToString(SourceRecord r) {
        return r.value().toString();
    }

    /**
     * The MBean proxy is created once; until the connector registers its metrics, an empty list is
     * returned.
     */
    protected List<String> getKnownTables() throws InterruptedException {
        if (tablesBean == null) {
            tablesBean = getMBean("snapshot", SchemaMetricsMXBean.class);
        }
        return safeMetricsAccess(() -> Arrays.asList(tablesBean.getCapturedTables()), List.of());
    }

    private ObjectName getObjectName(String connector, String context, String extra) throws MalformedObjectNameException {
        // For example, connector "x", context "snapshot", prefix "p" and no extra tags give
        // "debezium.x:type=connector-metrics,context=snapshot,server=p".
        return new ObjectName(String.format("debezium.%s:type=connector-metrics,context=%s,server=%s%s", connector, context, debeziumConfig.getString(CommonConnectorConfig.TOPIC_PREFIX),
                extra.isEmpty() ? "" : ("," + extra)));
    }

    MBeanServerConnection mBeanServer = ManagementFactory.getPlatformMBeanServer();
    SchemaMetricsMXBean tablesBean = null;

    protected <T> T getMBean(String context, Class<T> c) {
        try {
            // The proxy is created with notification support and resolves the MBean only when an
            // attribute is read.
            return JMX.newMBeanProxy(mBeanServer, getObjectName(getMBeanConnectorType(), context, getMBeanTags()), c, true);
        } catch (MalformedObjectNameException e) {
            // Should not happen
            exitOnException(e);
            return null;
        }
    }

    /**
     * JMX proxies wrap checked errors in UndeclaredThrowableException; a missing MBean yields the
     * default value, and any other error ends the process.
     */
    protected <T> T safeMetricsAccess(Supplier<T> s, T defaultValue) {
        try {
            return s.get();
        } catch (UndeclaredThrowableException e) {
            if (e.getCause() instanceof InstanceNotFoundException) {
                return defaultValue;
            }

            exitOnException(e);
            return null;
        }
    }

    /**
     * Writes the records as one Avro container file into a pipe connected at construction. The
     * finish callback runs only after a successful flush. Closing the writer closes the pipe, so
     * the reader sees the end of the stream.
     */
    static class AvroFileProducer implements Runnable {
        private final List<SourceRecord> records;
        private final Schema avroSchema;
        private final OutputStream outputStream;
        private final Function<SourceRecord, GenericRecord> converter;
        private final Runnable onFinish;

        public AvroFileProducer(PipedInputStream is, List<SourceRecord> records, Schema avroSchema,
                                Function<SourceRecord, GenericRecord> converter,
                                Runnable onFinish
        ) throws IOException {
            this.records = records;
            this.avroSchema = avroSchema;
            this.converter = converter;
            // Connecting here ties the output to the caller's input stream before the task runs,
            // so the reader can start reading at once.
            this.outputStream = new PipedOutputStream(is);
            this.onFinish = onFinish;
        }

        @Override
        public void run() {
            try (DataFileWriter<GenericRecord> avroFileWriter = new DataFileWriter<>(new GenericDatumWriter<>(avroSchema))) {
                avroFileWriter.create(avroSchema, outputStream);

                for (SourceRecord r : records) {
                    GenericRecord avroRecord = converter.apply(r);
                    avroFileWriter.append(avroRecord);
                }

                avroFileWriter.flush();
                // Runs before the writer is closed, once every record has been appended and
                // flushed.
                onFinish.run();
                LOGGER.info("GET-DATA finished, {} records", records.size());

            } catch (Exception e) {
                // Any conversion or write failure ends the process rather than leaving a truncated
                // stream unreported.
                ExtractorDriver.exitOnException("Avro producer failed", e);
            }
        }
    }
}
