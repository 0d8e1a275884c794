/*
 * Exercises MongoDbExtractor in three ways: the full driver in a child process against a closed
 * port, the sync signal round trip against an in-memory mongo-java-server, and Avro schema and
 * record building from hand-made SourceRecords. record() and bson() build those inputs as Kafka
 * structs whose id and after fields hold raw BSON bytes.
 */
package com.alnetro.extractor.debezium;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnetro.engine.EngineStandIn;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import io.debezium.config.Configuration;
import io.debezium.connector.mongodb.MongoDbConnectorConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.bson.ByteBuf;
import org.bson.Document;
import org.bson.RawBsonDocument;
import org.bson.codecs.DocumentCodec;
import org.junit.jupiter.api.Test;

/**
 * MongoDbExtractor where it can run here: no MongoDB server can be had, so the driver is checked
 * against a port where nothing listens, the signals against mongo-java-server, and the record
 * handling on records of the shape the code reads.
 */
public class MongoDbExtractorTest {
    /**
     * Key and value schemas shaped like the fields the extractor reads: an id of bytes, an op
     * string and optional after bytes.
     */
    static final org.apache.kafka.connect.data.Schema KEY = SchemaBuilder.struct().field("id", org.apache.kafka.connect.data.Schema.BYTES_SCHEMA).build();
    static final org.apache.kafka.connect.data.Schema VALUE = SchemaBuilder.struct()
            .field("op", org.apache.kafka.connect.data.Schema.STRING_SCHEMA)
            .field("after", org.apache.kafka.connect.data.Schema.OPTIONAL_BYTES_SCHEMA).build();

    static SourceRecord record(String op, byte[] id, byte[] after) {
        return new SourceRecord(null, null, "singlestore.inventory.customers", null,
                KEY, new Struct(KEY).put("id", id), VALUE, new Struct(VALUE).put("op", op).put("after", after));
    }

    static byte[] bson(Document document) {
        // Encodes the document to BSON and copies the bytes left in the buffer.
        ByteBuf buffer = new RawBsonDocument(document, new DocumentCodec()).getByteBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    @Test
    void metadataAgainstAnUnreachableHostEndsWithTheServerError() throws Exception {
        int port;
        // Binding to port 0 then closing yields a free port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        EngineStandIn engine = new EngineStandIn(new PrintStream(new ByteArrayOutputStream()));
        engine.connectionString = "inventory.customers";
        engine.config = "{\"mongodb.hosts\":\"127.0.0.1:" + port + "\"}";
        engine.handle = "3a";
        engine.start(List.of("java", "-cp", System.getProperty("java.class.path"), ExtractorDriver.class.getName(),
                "--get-data", "--extractor-interface-class", MongoDbExtractor.class.getName()));
        // The driver ends without replying, so metadata throws; stderr must hold ERROR_PREFIX with
        // Timed out and the host and port tried.
        assertThrows(IOException.class, () -> engine.metadata(0));
        assertEquals(1, engine.finish());
        assertTrue(engine.stderr().contains(ExtractorDriver.ERROR_PREFIX + "Timed out"), engine.stderr());
        assertTrue(engine.stderr().contains("127.0.0.1:" + port), engine.stderr());
    }

    @Test
    void syncSignalIsInsertedAndItsAcknowledgementEndsTheWait() throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 0);
        String connection = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort() + "/";
        try (MongoClient client = MongoClients.create(connection)) {
            MongoDbExtractor extractor = new MongoDbExtractor();
            // Fields are set directly rather than through the driver, giving the signal collection
            // singlestore.signals_3a and the table the signal names.
            extractor.debeziumConfig = Configuration.create().with(MongoDbConnectorConfig.CONNECTION_STRING, connection).build();
            extractor.signalTable = "singlestore.signals_3a";
            extractor.ingestTable = "inventory.customers";

            // A client request with id 42 is expected to insert a signal document and leave the
            // state awaiting.
            extractor.syncState.onClientRequest(42);
            assertTrue(extractor.syncState.isAwaiting());
            Document signal = client.getDatabase("singlestore").getCollection("signals_3a").find().first();
            assertEquals("singlestore-sync", signal.getString("type"));
            // data holds a JSON string, compared after parsing so key order doesn't matter; the
            // sync id appears as the string 42.
            assertEquals(Document.parse("{\"sync-id\":\"42\",\"table\":\"inventory.customers\"}"),
                    Document.parse(signal.getString("data")));

            // Feeding that same document back as an insert, with its BSON in after, acknowledges
            // the request and ends the wait.
            extractor.handleSignal(new Struct(VALUE).put("op", "c").put("after", bson(signal)));
            assertFalse(extractor.syncState.isAwaiting());
        } finally {
            server.shutdownNow();
        }
    }

    @Test
    void recordsBecomeChangeRecordsWithBsonPayload() {
        MongoDbExtractor extractor = new MongoDbExtractor();
        byte[] id = bson(new Document("id", 7));
        byte[] row = bson(new Document("_id", 7).append("name", "ann"));

        SourceRecord insert = record("c", id, row);
        Schema schema = extractor.generateAvroSchema(insert);
        // The schema marks _id as the primary key through a custom property.
        assertEquals(List.of("_id"), schema.getObjectProp("singlestore_primary_key"));
        GenericRecord inserted = extractor.generateAvroRecord(schema, insert);
        // Inserts map to __operation 0 and deletes to 1; the payload keeps the key bytes under _id
        // and the row bytes under _more.
        assertEquals(0, inserted.get("__operation"));
        assertEquals(ByteBuffer.wrap(id), ((GenericRecord) inserted.get("payload")).get("_id"));
        assertEquals(ByteBuffer.wrap(row), ((GenericRecord) inserted.get("payload")).get("_more"));

        GenericRecord deleted = extractor.generateAvroRecord(schema, record("d", id, null));
        assertEquals(1, deleted.get("__operation"));
        // A delete has no after, so _more is expected to be the fixed five-byte array shown rather
        // than null.
        assertArrayEquals(new byte[] {5, 0, 0, 0, 0}, ((ByteBuffer) ((GenericRecord) deleted.get("payload")).get("_more")).array());

        // An update without after is ignored, while one with after and a delete without after are
        // kept.
        assertTrue(extractor.isIgnored(record("u", id, null)));
        assertFalse(extractor.isIgnored(record("u", id, row)));
        assertFalse(extractor.isIgnored(record("d", id, null)));
    }
}
