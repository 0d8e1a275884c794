// Stand-in for Confluent's AvroData, which no registry reachable here serves. It keeps only the
// members this project calls and hands each of them on to Apicurio's fork of the same converter,
// io.apicurio.registry.utils.converter.avro.AvroData.
package io.confluent.connect.avro;

import io.confluent.kafka.serializers.NonRecordContainer;

import org.apache.avro.Schema;

public class AvroData {
    private final io.apicurio.registry.utils.converter.avro.AvroData converter;

    public AvroData(int cacheSize) {
        converter = new io.apicurio.registry.utils.converter.avro.AvroData(cacheSize);
    }

    public Schema fromConnectSchema(org.apache.kafka.connect.data.Schema schema) {
        return converter.fromConnectSchema(schema);
    }

    /**
     * A value that is not an Avro record comes back wrapped in a NonRecordContainer.
     */
    public Object fromConnectData(org.apache.kafka.connect.data.Schema schema, Object value) {
        Object result = converter.fromConnectData(schema, value);
        if (result instanceof io.apicurio.registry.serde.avro.NonRecordContainer) {
            var container = (io.apicurio.registry.serde.avro.NonRecordContainer<?>) result;
            return new NonRecordContainer(container.getSchema(), container.getValue());
        }
        return result;
    }

    public static org.apache.kafka.connect.data.Schema nonOptional(org.apache.kafka.connect.data.Schema schema) {
        return io.apicurio.registry.utils.converter.avro.AvroData.nonOptional(schema);
    }
}
