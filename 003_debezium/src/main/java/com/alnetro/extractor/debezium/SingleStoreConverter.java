/*
 * Debezium custom converter that registers a string schema for TIMESTAMP columns and formats each
 * value as wall-clock text in target.time.zone; configure must run before converterFor.
 */
package com.alnetro.extractor.debezium;

import io.debezium.spi.converter.CustomConverter;
import io.debezium.spi.converter.RelationalColumn;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Properties;

import org.apache.kafka.connect.data.SchemaBuilder;

/**
 * Turns TIMESTAMP columns into the wall-clock text of their instant in target.time.zone, e.g.
 * "2024-05-01 12:30:00" or, for TIMESTAMP(6), "2024-05-01 12:30:00.123456". Other columns are left
 * to Debezium.
 */
public class SingleStoreConverter implements CustomConverter<SchemaBuilder, RelationalColumn> {
  private ZoneId targetZone;

  @Override
  public void configure(Properties props) {
    targetZone = ZoneId.of(props.getProperty("target.time.zone"));
  }

  @Override
  public void converterFor(RelationalColumn column, ConverterRegistration<SchemaBuilder> registration) {
    if (!"TIMESTAMP".equalsIgnoreCase(column.typeName())) {
      return;
    }

    // The column length gives the fraction digits; with none, output stops at whole seconds.
    int fractionDigits = column.length().orElse(0);
    DateTimeFormatterBuilder formatBuilder = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd HH:mm:ss");
    if (fractionDigits > 0) {
      // Equal minimum and maximum pin the width: with 6 digits an instant at .5 seconds prints
      // .500000.
      formatBuilder.appendFraction(ChronoField.NANO_OF_SECOND, fractionDigits, fractionDigits, true);
    }
    // withZone lets the formatter read date and time fields from an Instant, which has none of its
    // own.
    DateTimeFormatter formatter = formatBuilder.toFormatter().withZone(targetZone);

    SchemaBuilder schema = SchemaBuilder.string();
    // The schema is optional only when the column is, matching the null passthrough below.
    if (column.isOptional()) {
      schema.optional();
    }
    registration.register(schema, value -> value == null ? null : formatter.format(toInstant(value)));
  }

  /**
   * A LocalDateTime, which has no zone of its own, is taken as UTC, the zone the extractor runs in.
   */
  private static Instant toInstant(Object value) {
    if (value instanceof Date) {
      return ((Date) value).toInstant();
    } else if (value instanceof LocalDateTime) {
      return ((LocalDateTime) value).toInstant(ZoneOffset.UTC);
    }
    // Any other value must be a TemporalAccessor that can yield an Instant, such as an
    // OffsetDateTime, or this throws.
    return Instant.from((TemporalAccessor) value);
  }
}
