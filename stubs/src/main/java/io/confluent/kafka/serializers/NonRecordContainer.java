// Stand-in for Confluent's NonRecordContainer, which no registry reachable here serves. The
// AvroData stand-in wraps each non-record value that Apicurio's converter
// (io.apicurio.registry.serde.avro.NonRecordContainer) hands back in one of these.
package io.confluent.kafka.serializers;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericContainer;

public class NonRecordContainer implements GenericContainer {
    private final Schema schema;
    private final Object value;

    /**
     * Accepts a null schema, unlike Confluent's class, which throws SerializationException.
     */
    public NonRecordContainer(Schema schema, Object value) {
        this.schema = schema;
        this.value = value;
    }

    @Override
    public Schema getSchema() {
        return schema;
    }

    public Object getValue() {
        return value;
    }
}
