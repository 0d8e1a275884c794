package com.alnetro.extractor.debezium;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.storage.Converter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A store for tracking the data in a `SourceRecord`'s `sourceOffset` field */
public class ConnectorOffsetStore {
  private static final Logger LOGGER = LoggerFactory.getLogger(ConnectorOffsetStore.class);
  /**
   * The converter is used to convert the sourceOffset into bytes which can be persisted. We don't
   * use schemas at all so we can just use Json.
   */
  private final Converter converter = new JsonConverter();
  /** Maps each sourcePartition to its sourceOffset. */
  private final Map<Map<String, Object>, Map<String, Object>> data = new HashMap<>();

  public ConnectorOffsetStore(String offsets) {
    Map<String, ?> internalConverterConfig =
        Collections.singletonMap("schemas.enable", "false");
    // The second argument configures this as a key converter; with schemas off it reads plain JSON
    // with no schema envelope.
    converter.configure(internalConverterConfig, true);

    deserializeSourceOffsets(offsets);
  }

  /**
   * Get a task accessor for this store.
   *
   * @return A TaskOffsetAccessor.
   */
  public TaskOffsetAccessor getAccessor() {
    return new TaskOffsetAccessor(this, converter);
  }

  /**
   * Get map of sourceOffsets. Will return null for any keys which are not in the store.
   *
   * @param keys sourceOffset keys.
   * @return An equal-sized map of sourceOffsets.
   */
  public Map<Map<String, Object>, Map<String, Object>> get(Collection<Map<String, Object>> keys) {
    HashMap<Map<String, Object>, Map<String, Object>> result = new HashMap<>();
    synchronized (data) {
      for (Map<String, Object> key : keys) {
        // Absent keys map to null; duplicate keys collapse into one entry.
        result.put(key, data.get(key));
      }
    }
    return result;
  }

  /**
   * Set new values in the store.
   *
   * @param values New values.
   */
  public void set(Map<Map<String, Object>, Map<String, Object>> values) {
    synchronized (data) {
      data.putAll(values);
    }
  }

  private static String unescapeAndTrimQuotes(String input) {
    if (input == null || input.isEmpty()) return null;
    String result = StringEscapeUtils.unescapeJava(input);
    if (result.startsWith("\"") && result.endsWith("\"")) {
      result = result.substring(1, result.length() - 1);
    }

    return result;
  }

  /**
   * Replace the store's contents with the offsets in a JSON string. The JSON is an array of
   * two-element [key, value] arrays; each pair is converted with the converter and stored.
   *
   * @param offsets JSON string.
   */
  public void deserializeSourceOffsets(String offsets) {
    // Cleared before parsing, so a parse failure leaves the store empty rather than holding the
    // previous offsets.
    data.clear();
    if (offsets == null || offsets.trim().isEmpty()) {
      LOGGER.info("Offsets string is empty");
      return;
    }

    try {
      ObjectMapper objectMapper = new ObjectMapper();
      // This is a JSON array!
      JsonNode arrayNode = objectMapper.readTree(offsets);
      // A top-level value that is not an array is ignored and leaves the store empty.
      if (arrayNode.isArray()) {
        for (JsonNode kvArrayNode : arrayNode) {
          // This check runs only when the JVM enables assertions; otherwise elements that are not
          // two-element arrays are not rejected here.
          assert kvArrayNode.isArray() && kvArrayNode.size() == 2;

          String keyJson = objectMapper.writeValueAsString(kvArrayNode.get(0));
          String valueJson = objectMapper.writeValueAsString(kvArrayNode.get(1));
          // Each half is re-serialized and passed through the schemaless converter, so keys become
          // plain maps and get() can match them by map equality.
          Map<String, Object> k =
              (Map<String, Object>)
                  converter.toConnectData("", keyJson.getBytes(StandardCharsets.UTF_8)).value();
          Map<String, Object> v =
              (Map<String, Object>)
                  converter.toConnectData("", valueJson.getBytes(StandardCharsets.UTF_8)).value();
          data.put(k, v);
        }
      }
    } catch (Exception e) {
      LOGGER.error("Error parsing offsets JSON: {} for input `{}`", e.getMessage(), offsets);
      // Malformed JSON and pairs that do not convert to maps both end here as ConnectException.
      throw new ConnectException(e);
    }
  }

  /**
   * Keeps the raw JSON text instead of converting it: [[{"a":1},{"b":2}]] gives key "{"a":1}" and
   * value "{"b":2}". A repeated key keeps its last value.
   */
  public static Map<String, String> deserializeToStrings(String offsets) {
    HashMap<String, String> result = new HashMap<>();
    if (offsets == null || offsets.trim().isEmpty()) {
      return result;
    }

    try {
      ObjectMapper objectMapper = new ObjectMapper();
      // This is a JSON array!
      JsonNode arrayNode = objectMapper.readTree(offsets);
      if (arrayNode.isArray()) {
        for (JsonNode kvArrayNode : arrayNode) {
          assert kvArrayNode.isArray() && kvArrayNode.size() == 2;

          String keyJson = objectMapper.writeValueAsString(kvArrayNode.get(0));
          String valueJson = objectMapper.writeValueAsString(kvArrayNode.get(1));
          result.put(keyJson, valueJson);
        }
      }

      return result;
    } catch (Exception e) {
      LOGGER.error("Error parsing offsets JSON: {} for input `{}`", e.getMessage(), offsets);
      throw new ConnectException(e);
    }
  }
}
