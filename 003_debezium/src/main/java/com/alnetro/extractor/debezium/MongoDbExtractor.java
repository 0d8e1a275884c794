/*
 * Adapts the shared Debezium extraction flow to MongoDB change streams. Connector setup builds a
 * connection string, discovering a replica set name when only hosts are given, fixes the capture
 * mode and narrows the collection filter to one partition's collection. Each change record becomes
 * an Avro record holding the document key and the full document as raw BSON, with deletes flagged
 * and given an empty document. Signals are written as documents into the configured signal
 * collection through a separate lazily created client, and signal records read back from the
 * stream are decoded from their BSON.
 */
package com.alnetro.extractor.debezium;

import com.google.gson.Gson;
import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.mongodb.MongoNotPrimaryException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.connection.ServerDescription;

import io.debezium.config.CommonConnectorConfig;
import io.debezium.config.Configuration;
import io.debezium.config.Field;
import io.debezium.connector.mongodb.MongoDbConnector;
import io.debezium.connector.mongodb.MongoDbConnectorConfig;
import io.debezium.connector.mongodb.connection.client.DefaultMongoDbClientFactory;
import io.debezium.connector.mongodb.metrics.MongoDbStreamingChangeEventSourceMetricsMXBean;
import io.debezium.embedded.EmbeddedEngineConfig;
import io.debezium.function.Callable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.bson.Document;
import org.bson.RawBsonDocument;

public class MongoDbExtractor extends DebeziumExtractor {
    private static final int INSERT_RETRIES = 5;
    private MongoClient primaryClient = null;

    private MongoDbStreamingChangeEventSourceMetricsMXBean streamBean = null;

    /**
     * Inserts one document into the collection named by signalTable, given as
     * "database.collection". primaryClient is built on first use and reused; on a not-primary or
     * timeout error it is closed and cleared so the recursive retry builds a fresh client. With
     * INSERT_RETRIES of 5 the calls run with 5, 4, 3, 2, 1 and 0 retries left, so up to six
     * attempts before the last error is rethrown; any other exception propagates at once.
     */
    private void insertSignal(Document signalPayload, int retriesLeft) {
        // The limit of 2 splits at the first dot only, so "app.signals.v2" gives database "app"
        // and collection "signals.v2".
        String[] splitName = signalTable.split("\\.", 2);
        if (splitName.length != 2) {
            ExtractorDriver.exitOnError("%s value of %s is not fully-qualified.", CommonConnectorConfig.SIGNAL_DATA_COLLECTION, signalTable);
        }

        if (primaryClient == null) {
            DefaultMongoDbClientFactory factory = new DefaultMongoDbClientFactory(debeziumConfig);
            primaryClient = factory.getMongoClient();
        }
        Callable retryFn = () -> {
            primaryClient.close();
            primaryClient = null;
            insertSignal(signalPayload, retriesLeft-1);
        };

        try {
            MongoDatabase ssDb = primaryClient.getDatabase(splitName[0]);
            MongoCollection<Document> signalsColl = ssDb.getCollection(splitName[1]);
            signalsColl.insertOne(signalPayload);
        } catch (MongoNotPrimaryException e) {
            LOGGER.error("Non-primary connection detected, retry...", e);
            if (retriesLeft <= 0) {
                throw e;
            }
            retryFn.call();
        } catch (MongoTimeoutException e) {
            LOGGER.error("Timed out. Primary node may be down, retry...", e);
            if (retriesLeft <= 0) {
                throw e;
            }
            retryFn.call();
        }
    }

    @Override
    protected String getMBeanConnectorType() { return "mongodb"; }
    @Override
    protected String getMBeanTags() {
        return "task=0";
    }

    @Override
    protected boolean isStreamingActive() {
        if (streamBean == null) {
            streamBean = getMBean("streaming", MongoDbStreamingChangeEventSourceMetricsMXBean.class);
        }
        // Streaming counts as started once either the last event poll time or the last empty poll
        // time is positive; false is passed as the fallback for the metrics call.
        return safeMetricsAccess(() -> (streamBean.getLastSourceEventPollTime() > 0 || streamBean.getLastEmptyPollTime() > 0), false);
    }

    //------------------- recordValueToString ------------------
    @Override
    protected String recordValueToString(SourceRecord record) {
        Struct struct = (Struct)record.value();
        // Records whose schema has no op field are printed with their plain toString.
        if (struct.schema().field("op") != null) {
            char op = struct.getString("op").charAt(0);
            // A delete prints the empty BSON document in place of its row, and an update without
            // an after document prints as "u | null".
            byte[] rowBson = (op == 'd') ? getEmptyBsonBytes() : struct.getBytes("after");
            if (rowBson == null)
                return String.format("%c | null", op);
            RawBsonDocument rawBsonDocument = new RawBsonDocument(rowBson);
            return String.format("%c | %s", op, rawBsonDocument);
        }
        return record.value().toString();
    }

    @Override
    protected GenericRecord generateAvroRecord(Schema avroSchema, SourceRecord record) {
        Struct struct = (Struct)record.value();
        boolean isDelete = (struct.getString("op").charAt(0) == 'd');
        byte[] emptyBsonBytes = getEmptyBsonBytes();

        // Deletes carry an empty BSON document instead of the row
        byte[] rowBson = (isDelete) ? emptyBsonBytes : struct.getBytes("after");


        Schema payloadSchema = avroSchema.getField("payload").schema();

        // The key struct's id bytes become _id; for non-deletes _more holds the whole after
        // document, so a row is stored as key plus full BSON.
        byte[] rowKey = ((Struct)record.key()).getBytes("id");

        GenericRecord payloadRecord = new GenericData.Record(payloadSchema);
        payloadRecord.put("_id", ByteBuffer.wrap(rowKey));
        payloadRecord.put("_more", ByteBuffer.wrap(rowBson));

        // Attach the constructed payload record to the full change record
        GenericRecord avroRecord = new GenericData.Record(avroSchema);
        avroRecord.put("payload", payloadRecord);
        // Only deletes are flagged in __operation
        avroRecord.put("__operation", (isDelete) ? 1 : 0);
        return avroRecord;
    }

    // An empty BSON document: total length 5, then the terminating zero byte
    private byte[] getEmptyBsonBytes() {
        byte[] tc = new byte[5];
        tc[0] = 5;
        for (int i=1; i<tc.length; i++) {
            tc[i] = 0;
        }

        return tc;
    }

    /**
     * The key schema is unused, so every record and every infer-only call yields the same
     * two-level schema: a "change" record with __operation (int, default 0) wrapping a "row"
     * record of _id and _more bytes.
     */
    protected Schema generateAvroSchemaImpl(org.apache.kafka.connect.data.Schema ignoredKeySchema) {
        ArrayList<Schema.Field> payloadFields = new ArrayList<>();
        payloadFields.add(new Schema.Field("_id", Schema.create(Schema.Type.BYTES), null, null));
        payloadFields.add(new Schema.Field("_more", Schema.create(Schema.Type.BYTES), null, null));
        Schema payloadSchema = Schema.createRecord("row", null, null, false, payloadFields);

        ArrayList<Schema.Field> fields = new ArrayList<>();
        fields.add(new Schema.Field("__operation", Schema.create(Schema.Type.INT), null, 0));
        fields.add(new Schema.Field("payload", payloadSchema, null, null));
        Schema wrapperSchema = Schema.createRecord("change", null, null, false, fields);
        // Add the optional SingleStore config
        List<String> keyCols = new ArrayList<>();
        keyCols.add("_id");
        // These properties travel on the Avro schema: _id is the primary key, and both payload
        // fields get BSON column types under the same names used in payloadFields.
        wrapperSchema.addProp("singlestore_primary_key", keyCols);
        wrapperSchema.addProp("singlestore_column_types", "`_id` BSON NOT NULL, `_more` BSON NOT NULL COMMENT 'KAI_MORE'");
        wrapperSchema.addProp("singlestore_table_options", "");
        wrapperSchema.addProp("fieldname_encoder", "unicode_codepoint");
        return wrapperSchema;
    }

    @Override
    protected Schema generateAvroSchema(SourceRecord record) {
        return generateAvroSchemaImpl(record.keySchema());
    }

    @Override
    protected Schema generateInferOnlyAvroSchema(String tableName) {
        return generateAvroSchemaImpl(org.apache.kafka.connect.data.Schema.STRING_SCHEMA);
    }

    @Override
    protected boolean isIgnored(SourceRecord record) {
        Struct struct = (Struct)record.value();
        // Only 'u' operations are checked, so inserts, deletes and reads always pass;
        // generateAvroRecord needs the after bytes of any non-delete to fill _more.
        boolean isUpdate = struct.getString("op").charAt(0) == 'u';
        if (isUpdate) {
            // Updates without a full after document are skipped
            return struct.getBytes("after") == null;
        }
        return false;
    }

    //-------------- Signals ------------------
    @Override
    protected void sendSignal(String type, Map<String, Object> data) {
        Document doc = new Document();
        doc.put("type", type);
        // The data map travels as a JSON string, and handleSignal reads it back as a string from
        // the same "data" field.
        doc.put("data", new Gson().toJson(data));

        insertSignal(doc, INSERT_RETRIES);
    }

    @Override
    protected void handleSignal(Struct recordValue) {
        // The signal row arrives as raw BSON in the after field; the data string is read only if
        // the supplier passed to handleSignal is called.
        byte[] rowBytes = recordValue.getBytes("after");
        RawBsonDocument rawBsonDocument = new RawBsonDocument(rowBytes);
        String type = rawBsonDocument.getString("type").getValue();
        handleSignal(type, () -> rawBsonDocument.getString("data").getValue());
    }

    @Override
    protected String getIncrementalSnapshotSubstitution() {
        // Debezium's "never" snapshot mode string is returned as the substitution for incremental
        // snapshots.
        return MongoDbConnectorConfig.SnapshotMode.NEVER.getValue();
    }


    //-------------- Cookies ------------------
    @Override
    protected void serializeAdditionalCookieData(ByteArrayOutputStream stream) {
        // nothing for mongo
    }

    //------------------------------------------------------------------------------------------------
    // Connector config


    private static final String DEPRECATED_CONFIG_HOSTS = "mongodb.hosts";
    private static final String DEPRECATED_CONFIG_MEMBER_DISCOVER = "mongodb.members.auto.discover";

    @Override
    protected Field.Set connectorConfigFields() {
        // also accept the deprecated host settings
        return MongoDbConnectorConfig.ALL_FIELDS.with(Field.create(DEPRECATED_CONFIG_HOSTS), Field.create(DEPRECATED_CONFIG_MEMBER_DISCOVER));
    }

    private String buildConnString(Configuration conf) {
        // Assume a standalone unless we detect otherwise via hello
        String nonRsConnString = String.format("mongodb://%s/", conf.getString(DEPRECATED_CONFIG_HOSTS));

        DefaultMongoDbClientFactory factory = new DefaultMongoDbClientFactory(conf.edit().with(MongoDbConnectorConfig.CONNECTION_STRING, nonRsConnString).build());
        MongoClient client = factory.getMongoClient();

        Optional<String> rsName;
        try {
            // Run a command so the cluster description gets populated
            client.getDatabase("admin").runCommand(new Document("hello", 1));
            List<ServerDescription> servers = client.getClusterDescription().getServerDescriptions();
            rsName = servers.stream().map(sd -> sd.getSetName()).filter(Objects::nonNull).findFirst();
        } finally {
            // Closed in finally so the probe client is released even when hello fails; the
            // exception still propagates.
            client.close();
        }

        String connString = rsName.map((s) -> String.format("mongodb://%s/?replicaSet=%s", conf.getString(DEPRECATED_CONFIG_HOSTS), s)).orElse(nonRsConnString);
        LOGGER.info("Constructed connection string: {}", connString);
        return connString;
}

    @Override
    protected void addConnectorConfig(Configuration.Builder builder, PartitionInfo pi, Configuration userConfig) {
        // An explicit connection string wins; otherwise one is derived and the deprecated hosts
        // key is removed from the connector config.
        if (!userConfig.hasKey(MongoDbConnectorConfig.CONNECTION_STRING)) {
            String connStr = buildConnString(userConfig);
            builder.with(MongoDbConnectorConfig.CONNECTION_STRING, connStr)
                    .without(DEPRECATED_CONFIG_HOSTS);
        }

        // with overrides user values, so full-document update capture is always forced, while
        // withDefault keeps any snapshot mode and timeouts the user set.
        builder.with(EmbeddedEngineConfig.CONNECTOR_CLASS, MongoDbConnector.class)
                .with(MongoDbConnectorConfig.CAPTURE_MODE, MongoDbConnectorConfig.CaptureMode.CHANGE_STREAMS_UPDATE_FULL)
                .withDefault(MongoDbConnectorConfig.SNAPSHOT_MODE, MongoDbConnectorConfig.SnapshotMode.INITIAL)
                // Performance-based elements
                .withDefault(MongoDbConnectorConfig.CURSOR_MAX_AWAIT_TIME_MS, 2000)
                .withDefault(MongoDbConnectorConfig.SOCKET_TIMEOUT_MS, 120000)
        ;
    }


    @Override
    protected void setCollectionLists(Configuration.Builder builder, PartitionInfo pi) {
        // The partition's connection string names the target collection; "*" leaves the user's
        // filters untouched.
        String targetColl = pi.getConnectionString();
        if (targetColl.equals("*")) {
            return;
        }

        // The include list is comma-separated, so a name containing a comma is quoted with
        // Pattern.quote, e.g. "db.a,b" becomes "\Qdb.a,b\E", then passed through
        // quoteForRegExSplitter and matched in regex mode; other names match literally.
        boolean needEscapes = targetColl.contains(",");
        targetColl = (needEscapes) ? quoteForRegExSplitter(Pattern.quote(targetColl)) : targetColl;
        MongoDbConnectorConfig.FiltersMatchMode matchMode = (needEscapes) ? MongoDbConnectorConfig.FiltersMatchMode.REGEX : MongoDbConnectorConfig.FiltersMatchMode.LITERAL;
        logConfigSet(MongoDbConnectorConfig.FILTERS_MATCH_MODE, matchMode.getValue());
        logConfigSet(MongoDbConnectorConfig.COLLECTION_INCLUDE_LIST, targetColl);
        // Clearing the exclude and database lists leaves the single collection include entry as
        // the only filter.
        builder.with(MongoDbConnectorConfig.FILTERS_MATCH_MODE, matchMode)
                .with(MongoDbConnectorConfig.COLLECTION_INCLUDE_LIST, targetColl)
                .without(MongoDbConnectorConfig.COLLECTION_EXCLUDE_LIST.name())
                .without(MongoDbConnectorConfig.DATABASE_INCLUDE_LIST.name())
                .without(MongoDbConnectorConfig.DATABASE_EXCLUDE_LIST.name())
        ;
    }
}
