/*
 * Adapts a Debezium MySQL connector to the extractor base class. It supplies the connector
 * settings, reports streaming state from the binlog metrics MBean, and turns each change record
 * into an Avro record that wraps the row with an operation code. Schemas come from the Connect
 * schema of the after image, or from column names alone for infer-only use. Both paths finish by
 * reading the latest table definition from the shared in-memory schema history and parsing its DDL
 * with the MySQL grammar, which recovers column types, collations, key columns and table options
 * as schema properties. Signals are sent by writing a row into a signal table over a short-lived
 * JDBC connection, and the schema history is appended to the cookie data so it can be restored
 * later.
 */
package com.alnetro.extractor.debezium;

import com.google.gson.Gson;
import com.alnetro.config.PartitionInfo;

import io.confluent.connect.avro.AvroData;
import io.debezium.antlr.CaseChangingCharStream;
import io.debezium.config.Configuration;
import io.debezium.config.Field;
import io.debezium.connector.binlog.BinlogConnectorConfig;
import io.debezium.connector.binlog.metrics.BinlogStreamingChangeEventSourceMetricsMXBean;
import io.debezium.connector.mysql.MySqlConnector;
import io.debezium.connector.mysql.MySqlConnectorConfig;
import io.debezium.ddl.parser.mysql.generated.MySqlLexer;
import io.debezium.ddl.parser.mysql.generated.MySqlParser;
import io.debezium.ddl.parser.mysql.generated.MySqlParserBaseListener;
import io.debezium.document.Array;
import io.debezium.document.Document;
import io.debezium.embedded.EmbeddedEngineConfig;
import io.debezium.jdbc.JdbcConfiguration;
import io.debezium.jdbc.JdbcConnection;
import io.debezium.jdbc.TemporalPrecisionMode;
import io.debezium.relational.HistorizedRelationalDatabaseConnectorConfig;
import io.debezium.relational.RelationalDatabaseConnectorConfig;
import io.debezium.relational.history.SchemaHistory;
import io.debezium.schema.SchemaNameAdjuster;
import io.debezium.util.Strings;

import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CodePointCharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;

public class MySqlExtractor extends DebeziumExtractor {
  /**
   * Converts Connect schemas and values to Avro; the argument is its schema cache size. One
   * instance serves both schema generation and record conversion, so rows are converted against
   * the same after-image schema the Avro schema was built from.
   */
  protected final AvroData avroConverter = new AvroData(100);
  /**
   * Schema history read by the schema builders and written into the cookie. Its record list is
   * static, so this instance sees the same records as the one the connector creates from the class
   * named in addConnectorConfig.
   */
  protected final SerializableMemoryDatabaseHistory history = new SerializableMemoryDatabaseHistory();

  /**
   * Looked up on the first isStreamingActive call and reused afterwards.
   */
  private BinlogStreamingChangeEventSourceMetricsMXBean streamBean = null;

  @Override
  protected String getMBeanConnectorType() {
    return "mysql";
  }

  @Override
  protected String getMBeanTags() {
    return "";
  }

  @Override
  protected boolean isStreamingActive() {
    if (streamBean == null) {
      streamBean = getMBean("streaming", BinlogStreamingChangeEventSourceMetricsMXBean.class);
    }

    // Streaming counts as active only when the connector reports a connection and has a non-empty
    // binlog file name; false is the fallback value passed to safeMetricsAccess.
    return safeMetricsAccess(
        () -> streamBean.isConnected() && !Strings.isNullOrEmpty(streamBean.getBinlogFilename()),
        false);
  }

  /**
   * Opens a new connection with the host, port, user and password from the Debezium config and a
   * fixed database name. Callers own the connection and close it through try-with-resources.
   */
  private JdbcConnection getConnection() throws SQLException {
    var conn =
        new JdbcConnection(
            JdbcConfiguration.create()
                .with("characterEncoding", "utf8")
                .with(
                    JdbcConfiguration.HOSTNAME,
                    debeziumConfig.getString(MySqlConnectorConfig.HOSTNAME))
                .with(JdbcConfiguration.PORT, debeziumConfig.getLong(MySqlConnectorConfig.PORT))
                .with(JdbcConfiguration.USER, debeziumConfig.getString(MySqlConnectorConfig.USER))
                .with(
                    JdbcConfiguration.PASSWORD,
                    debeziumConfig.getString(MySqlConnectorConfig.PASSWORD))
                .with(JdbcConfiguration.DATABASE, "singlestore")
                .build(),
            JdbcConnection.patternBasedFactory("jdbc:mysql://${hostname}:${port}/${dbname}"),
            null,
            null);
    conn.connect();
    return conn;
  }

  /**
   * Writes one signal as a row with a fixed empty id, so replace into overwrites any leftover row
   * with that id, then deletes every row, leaving the table empty after each signal. handleSignal
   * below reads type and data from a change's after image, the same columns written here.
   */
  private void insertSignal(String signalType, String signalPayload) throws Exception {
    try (JdbcConnection conn = getConnection()) {
      // Runs only when assertions are enabled, and checks that a UUID string fits the 42-character
      // id column.
      assert UUID.randomUUID().toString().length() < 42;
      conn.execute(
          String.format(
              "create table if not exists %s"
                  +
                  // We set the max length of ID to 42 to account for a UUID random suffix.
                  "(id varchar(42) primary key, type text not null, data text)",
              signalTable));
      // Parameters bind by position as id, type, data, matching the column order of the create
      // table statement above.
      PreparedStatement stmt =
          conn.connection().prepareStatement(String.format("replace into %s values (?, ?, ?)", signalTable));
      stmt.setString(1, "");
      stmt.setString(2, signalType);
      stmt.setString(3, signalPayload);
      stmt.executeUpdate();
      conn.execute(String.format("delete from %s", signalTable));
    }
  }

  @Override
  protected void serializeAdditionalCookieData(ByteArrayOutputStream stream) {
    history.serialize(stream);
  }

  @Override
  protected void sendSignal(String type, Map<String, Object> data) throws Exception {
    // The data map is sent as its Gson JSON text; for example, a map from x to 1 becomes {"x":1}.
    var payload = new Gson().toJson(data);
    insertSignal(type, payload);
  }

  @Override
  protected void prepareSignalTable() throws Exception {
    // Uses the same table definition as insertSignal, so either method can run first.
    try (JdbcConnection conn = getConnection()) {
      conn.execute(
          String.format(
              "create table if not exists %s"
                  +
                  // We set the max length of ID to 42 to account for a UUID random suffix.
                  "(id varchar(42) primary key, type text not null, data text)",
              signalTable));
    }
  }

  @Override
  protected String getIncrementalSnapshotSubstitution() {
    // Supplies the config value of the schema-only snapshot mode.
    return BinlogConnectorConfig.SnapshotMode.SCHEMA_ONLY.getValue();
  }

  /**
   * Collects column collations while a parsed CREATE TABLE is walked. The walker enters each
   * column declaration before the data type or constraint nodes nested under it, so ongoingColumn
   * names the column the collation belongs to. Keys are the column name text as written in the
   * DDL, quotes included. A later collation for the same column replaces an earlier one, and a
   * collation met before any column declaration fails the null check.
   */
  static class CollationListener extends MySqlParserBaseListener {
    public Map<String, String> columnCollations = new HashMap<>();
    private String ongoingColumn = null;

    @Override
    public void enterCollateColumnConstraint(MySqlParser.CollateColumnConstraintContext ctx) {
      var collation = ctx.collationName();
      if (collation != null) {
        columnCollations.put(Objects.requireNonNull(ongoingColumn), collation.getText());
      }
    }

    @Override
    public void enterLongVarcharDataType(MySqlParser.LongVarcharDataTypeContext ctx) {
      var collation = ctx.collationName();
      if (collation != null) {
        columnCollations.put(Objects.requireNonNull(ongoingColumn), collation.getText());
      }
    }

    @Override
    public void enterStringDataType(MySqlParser.StringDataTypeContext ctx) {
      var collation = ctx.collationName();
      if (collation != null) {
        columnCollations.put(Objects.requireNonNull(ongoingColumn), collation.getText());
      }
    }

    @Override
    public void enterColumnDeclaration(MySqlParser.ColumnDeclarationContext ctx) {
      ongoingColumn = ctx.fullColumnName().getText();
    }
  }

  /**
   * Lexes and parses the whole DDL string with the Debezium MySQL grammar, then walks the tree,
   * calling the listener callbacks in tree order. The case-changing stream upper-cases what the
   * lexer sees, so keywords match in whatever case the DDL uses.
   */
  private void parseDdl(String ddl, ParseTreeListener listener) {
    CodePointCharStream inputStream = CharStreams.fromString(ddl);
    MySqlLexer lexer = new MySqlLexer(new CaseChangingCharStream(inputStream, true));
    MySqlParser parser = new MySqlParser(new CommonTokenStream(lexer));

    MySqlParser.RootContext root = parser.root();
    ParseTreeWalker.DEFAULT.walk(listener, root);
  }

  @Override
  protected Schema generateAvroSchema(SourceRecord record) {
    var s = record.valueSchema();
    var rowSchema = s.field("after").schema();

    // Drops the fixed topic prefix to get the table identifier used as the history key; substring
    // does not check the prefix, so every topic is expected to start with it.
    var tableName = record.topic().substring("singlestore.".length());
    // The after field is optional in the change envelope; nonOptional removes that, so the payload
    // becomes a plain Avro record rather than a union with null.
    Schema avroValueSchema = avroConverter.fromConnectSchema(AvroData.nonOptional(rowSchema));

    Document ddl = history.getLatestTableDef(tableName);
    return finishSchema(avroValueSchema, ddl);
  }

  private static final Map<String, String> adjustedFieldNames = new HashMap<>();

  /**
   * Memoizes the Avro unicode field-name adjustment for each raw name, so repeated schema builds
   * reuse the earlier result; the static cache is never cleared.
   */
  public static String adjustAvroUnicodeField(String fieldName) {
    String res = adjustedFieldNames.get(fieldName);
    if (res == null) {
      res = SchemaNameAdjuster.AVRO_UNICODE_FIELD_NAMER.adjust(fieldName);
      adjustedFieldNames.put(fieldName, res);
    }
    return res;
  }

  @Override
  protected Schema generateInferOnlyAvroSchema(String tableName) {
    // Builds the schema from column names alone. Every column becomes a field of Avro type null,
    // named through the same adjuster, so the field order follows the history's column order but
    // carries no type information.
    Document ddl = history.getLatestTableDef(tableName);

    ArrayList<Schema.Field> fields = new ArrayList<>();
    Array columns = ddl.getArray("columns");
    for (Array.Entry e : columns) {
      String fieldName = e.getValue().asDocument().getString("name");
      fieldName = adjustAvroUnicodeField(fieldName);
      fields.add(new Schema.Field(fieldName, Schema.create(Schema.Type.NULL), null, null));
    }

    Schema valueSchema = Schema.createRecord("payload", null, null, false, fields);
    return finishSchema(valueSchema, ddl);
  }

  /**
   * Wraps the row schema in a record named change with __operation, an int defaulting to 0, and
   * payload; generateAvroRecord fills __operation with 1 for deletes and 0 otherwise.
   */
  private Schema finishSchema(Schema avroValueSchema, Document ddl) {
    ArrayList<Schema.Field> fields = new ArrayList<>();
    fields.add(new Schema.Field("__operation", Schema.create(Schema.Type.INT), null, 0));
    fields.add(new Schema.Field("payload", avroValueSchema, null, null));

    Schema wrapperSchema = Schema.createRecord("change", null, null, false, fields);

    addOrigColumnMetadata(wrapperSchema, ddl);
    return wrapperSchema;
  }

  /**
   * Attaches the rebuilt column definitions, the primary key column list and the table options as
   * schema properties, plus a marker naming the field-name encoding applied by
   * adjustAvroUnicodeField.
   */
  private void addOrigColumnMetadata(Schema wrapperSchema, Document ddl) {
    wrapperSchema.addProp("singlestore_column_types", getTableColDef(ddl));
    wrapperSchema.addProp("singlestore_primary_key", getTablePkCols(ddl));
    wrapperSchema.addProp("singlestore_table_options", getTableOptions(ddl));
    wrapperSchema.addProp("fieldname_encoder", "unicode_codepoint");
  }

  private List<String> getTablePkCols(Document ddl) {
    // Returns the key column names in history order; an empty key array gives an empty list.
    Array pkCols = ddl.getArray("primaryKeyColumnNames");
    ArrayList<String> keyCols = new ArrayList<>();
    for (var e : pkCols) {
      keyCols.add(e.getValue().asString());
    }
    return keyCols;
  }

  private String getTableColDef(Document ddl) {
    // Rebuilds a comma-separated list of column definitions from the history's column documents,
    // for example `id` INT(11) NOT NULL,`price` DECIMAL(10, 2). Collations come from parsing the
    // stored DDL.
    String stmt = ddl.getString("ddl");
    CollationListener parseListener = new CollationListener();
    parseDdl(stmt, parseListener);

    StringBuilder output = new StringBuilder();
    Array columns = ddl.getArray("columns");
    int i = 0;
    for (var e : columns) {
      Document colDoc = e.getValue().asDocument();
      String typeName = colDoc.getString("typeName");
      // The backtick-quoted name is both written out and used as the key for the collation lookup,
      // so a collation is found only when the DDL named the column with backticks.
      var name = '`' + colDoc.getString("name") + '`';

      // The type name may contain an UNSIGNED keyword; strip it here and append it after the
      // length and enum values instead.
      boolean unsigned = false;
      // For example, INT UNSIGNED becomes INT followed by a space, and UNSIGNED is written after
      // any length.
      if (typeName.contains("UNSIGNED")) {
        typeName = typeName.replace("UNSIGNED", "");
        unsigned = true;
      }

      // The counter only distinguishes the first column, so commas go between columns and never
      // before the first one.
      if (i++ > 0) {
        output.append(',');
      }
      output.append(name);
      output.append(" ");
      output.append(typeName);

      // SET and ENUM columns get their value list below instead of a length. Other types with a
      // length get it in parentheses, followed by a comma and the scale when a scale is present.
      if (colDoc.has("length") && !typeName.equals("SET") && !typeName.equals("ENUM")) {
        int length = colDoc.getInteger("length");
        // Fractional precision on temporal types other than 0 or 6 is widened to 6; for example,
        // DATETIME with length 3 is written as DATETIME(6).
        if ((typeName.equals("DATETIME") || typeName.equals("TIMESTAMP") || typeName.equals("TIME"))
            && (length != 0 && length != 6)) {
          length = 6;
        }
        output.append("(");
        output.append(length);

        if (colDoc.has("scale")) {
          int scale = colDoc.getInteger("scale");
          output.append(", ");
          output.append(scale);
        }
        output.append(")");
      }

      Array enumValues = colDoc.getArray("enumValues");
      // Values are written as stored in the history, joined by a comma and a space, so any quoting
      // comes from the stored strings themselves.
      if (enumValues != null && !enumValues.isEmpty()) {
        output.append("(");
        boolean empty = true;
        for (var val : colDoc.getArray("enumValues")) {
          if (!empty) {
            output.append(", ");
          }
          output.append(val.getValue().asString());
          empty = false;
        }
        output.append(")");
      }

      if (unsigned) {
        output.append(" UNSIGNED");
      }

      // The character set is written only when the history has one, and NOT NULL only for columns
      // the history marks as not optional.
      if (colDoc.getString("charsetName") != null) {
        output.append(" CHARACTER SET ").append(colDoc.getString("charsetName"));
      }

      if (parseListener.columnCollations.containsKey(name)) {
        output.append(" COLLATE `").append(parseListener.columnCollations.get(name)).append("`");
      }

      if (!colDoc.getBoolean("optional")) {
        output.append(" NOT NULL");
      }
    }
    return output.toString();
  }

  private String getTableOptions(Document ddl) {
    // Writes the table's default character set, then scans the DDL split on single spaces for
    // tokens starting with COLLATE=. For example, COLLATE=utf8mb4_bin becomes COLLATE
    // `utf8mb4_bin`, while tokens separated by other whitespace, or written with spaces around the
    // equals sign, are not matched.
    StringBuilder output = new StringBuilder();

    if (ddl.getString("defaultCharsetName") != null) {
      output.append(" CHARACTER SET ");
      output.append(ddl.getString("defaultCharsetName"));
    }

    // For each table option we support, add it to the generated output.
    for (String s : ddl.getString("ddl").split(" ", 0)) {
      if (s.startsWith("COLLATE=")) {
        output.append(" ");
        output.append(s.replace("=", " `")).append("`");
      }
    }

    return output.toString();
  }

  @Override
  protected GenericRecord generateAvroRecord(Schema avroSchema, SourceRecord r) {
    Struct v = (Struct) r.value();
    var s = r.valueSchema();
    var rowSchema = s.field("after").schema();

    // Deletes carry the row only in the before image, so that image is used with operation 1;
    // every other op uses the after image with operation 0. Both images share the after schema
    // used for the conversion.
    boolean isDelete = v.getString("op").charAt(0) == 'd';
    Struct rowVal = isDelete ? v.getStruct("before") : v.getStruct("after");

    GenericRecord avroRecord = new GenericData.Record(avroSchema);
    avroRecord.put("payload", avroConverter.fromConnectData(rowSchema, rowVal));
    avroRecord.put("__operation", isDelete ? 1 : 0);
    return avroRecord;
  }

  @Override
  protected boolean isIgnored(SourceRecord r) {
    // No record is filtered out for this connector.
    return false;
  }

  private int genRandomServerId() {
    Random random = new Random();
    int min = 5400;
    int max = 6400;
    // Returns a value from 5400 to 6399, since nextInt excludes its bound.
    return random.nextInt(max - min) + min;
  }

  private long genServerId(PartitionInfo pi) {
    // Use the partition handle as the server ID so that it is unique among all nodes replicating.
    long minID = 2;
    long maxID = 4294967295L;
    // Parses the partition handle as hexadecimal, so handle 1f gives 31. Values below 2 or above
    // 4294967295 fall back to a random ID. A handle that is not valid hexadecimal, or that exceeds
    // the long range, makes parseLong throw NumberFormatException.
    long res = Long.parseLong(pi.getHandle(), 16);
    if (minID > res || res > maxID) {
      // Fall back to a random server ID if the partition ID is outside the valid range.
      res = genRandomServerId();
    }
    return res;
  }

  @Override
  protected void addConnectorConfig(
      Configuration.Builder builder, PartitionInfo pi, Configuration userConfig) {
    // Values set with "with" are fixed here, while withDefault sets its key only when the builder
    // has no value for it yet, which applies to the server ID, SSL mode and snapshot mode. The
    // schema history class is the in-memory one that is restored from the cookie.
    builder
        .with(EmbeddedEngineConfig.CONNECTOR_CLASS, MySqlConnector.class)
        .with(HistorizedRelationalDatabaseConnectorConfig.SCHEMA_HISTORY, SerializableMemoryDatabaseHistory.class)
        .with(SchemaHistory.STORE_ONLY_CAPTURED_TABLES_DDL, true)
        .with(MySqlConnectorConfig.SNAPSHOT_LOCKING_MODE, MySqlConnectorConfig.SnapshotLockingMode.NONE)
        .with("database.enableEscapeProcessing", "false")
        .with("database.processEscapeCodesForPrepStmts", "false")
        .with("database.connectionTimeZone", "LOCAL")
        .with("database.forceConnectionTimeZoneToSession", "true")

        // Derive the server ID from the partition by default.
        .withDefault(MySqlConnectorConfig.SERVER_ID, genServerId(pi))

        // Add the SingleStore type converter.
        .with(RelationalDatabaseConnectorConfig.CUSTOM_CONVERTERS, "ss")
        .with("ss.type", SingleStoreConverter.class)
        .with("ss.target.time.zone", systemTimeZone.getID())

        // Make numbers round trip values exactly
        .with(MySqlConnectorConfig.BIGINT_UNSIGNED_HANDLING_MODE, BinlogConnectorConfig.BigIntUnsignedHandlingMode.PRECISE)
        .with(MySqlConnectorConfig.DECIMAL_HANDLING_MODE, RelationalDatabaseConnectorConfig.DecimalHandlingMode.PRECISE)

        // Use the MariaDB JDBC driver with a matching protocol.
        .with(MySqlConnectorConfig.JDBC_DRIVER, "org.mariadb.jdbc.Driver")
        .with(MySqlConnectorConfig.JDBC_PROTOCOL, "jdbc:mariadb")

        // Support custom precision time
        .with(
            RelationalDatabaseConnectorConfig.TIME_PRECISION_MODE,
            TemporalPrecisionMode.ADAPTIVE_TIME_MICROSECONDS)

        // Use the default SSL mode that doesn't require any special
        // trust stores by default.
        .withDefault(
            MySqlConnectorConfig.SSL_MODE, MySqlConnectorConfig.MySqlSecureConnectionMode.DISABLED)

        // Execute the snapshot phase on initial startup by default.
        .withDefault(MySqlConnectorConfig.SNAPSHOT_MODE, BinlogConnectorConfig.SnapshotMode.INITIAL);
  }

  @Override
  protected void handleSignal(Struct recordValue) {
    // Reads the signal type from the after image right away, but passes the data column as a
    // supplier, so it is read only if the base handler asks for it.
    Struct row = recordValue.getStruct("after");
    String type = row.getString("type");
    handleSignal(type, () -> row.getString("data"));
  }

  @Override
  protected Field.Set connectorConfigFields() {
    return MySqlConnectorConfig.ALL_FIELDS;
  }
}
