package com.alnetro.extractor.debezium;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.debezium.output.AvroOutputter;
import com.alnetro.extractor.debezium.output.JsonOutputter;
import com.alnetro.extractor.debezium.output.Outputter;
import com.alnetro.extractor.debezium.output.SingleValueOutputter;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.extractor.impl.Protocol;
import com.alnetro.utils.ThrowingInputStream;
import com.alnetro.utils.ThrowingOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.connect.connector.Connector;
import org.apache.kafka.connect.connector.ConnectorContext;
import org.apache.kafka.connect.connector.Task;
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
 * The extractor for converting different data sources to the output format for `ALNETRO LOAD`
 * Uses Kafka Connect for interacting with data sources.
 *
 * The extend api for managing Kafka Connectors, Tasks and Offsets, AlneTro extractor api for
 * streaming the data and the `Outputter` abstraction for converting Connect's generated `SourceRecord`s
 * to the output format.
 */
public class KafkaConnectExtractor implements Extractor {
    /**
     * Upper bound passed to connector.taskConfigs() when tasks.max is absent. The connector may
     * return fewer configs, and the partition count follows the returned list.
     */
    private static final int DEFAULT_TASK_NUMBER = 4;
    private static final String CONFIG_TASKS_MAX = "tasks.max";
    private static final String PIPELINE_DATA_FORMAT = "data_format";

    /**
     * Applies only while pollRecords waits for the first data: 20000 ms, or 20 s. The check runs
     * between polls, so a poll that blocks can push the total past it.
     */
    private static final int MAX_INITIAL_POLL_MS = 20000;

    /**
     * Wraps the connect's `SourceTask` and handles the task-specific interaction with offsets and batches.
     * The actual `SourceTask` is instantiated lazily.
     */
    class ManagedTask {
        private final Class<? extends Task> taskClass;
        private final SourceTaskContext taskContext;
        private final Map<String, String> config;
        public boolean running = false;
        /**
         * Stays true once any poll returns records. initInstance does not reset it.
         */
        public boolean gotData = false;
        private SourceTask task = null;
        /**
         * Records handed out in an earlier GET-DATA that are not yet acknowledged to the task.
         */
        private final List<SourceRecord> uncommitted = new ArrayList<>();
        /**
         * Serialized offsets this task started from. taskRestartNeeded compares them with the
         * pipeline offsets until a frame has been sent.
         */
        public String initialOffsets;
        public ManagedTask(Class<? extends Task> taskClass, SourceTaskContext taskContext, Map<String, String> conf,
                           String initialOffsets) {

            this.taskClass = taskClass;
            this.taskContext = taskContext;
            this.config = conf;
            this.initialOffsets = initialOffsets;
        }
        /**
         * Each call replaces the task instance. The old one is stopped first, and pending records
         * are dropped so the new instance never acknowledges records it did not produce.
         * initialize() must precede start().
         */
        public void initInstance() {
            if (task != null) {
                task.stop();
            }
            try {
                task = (SourceTask)taskClass.getDeclaredConstructor().newInstance();
            }
            catch (Exception e) {
                exitOnException(new RuntimeException("Failed to instantiate "+ taskClass.getName(), e));
            }
            assert task != null;
            uncommitted.clear();
            task.initialize(taskContext);
            task.start(config);
            running = true;
        }

        /**
         * The task is started lazily on the first poll. A non-empty batch sets gotData, which ends
         * the wait in pollRecords.
         */
        public List<SourceRecord> poll() throws InterruptedException {
            if (!running) {
                initInstance();
            }
            // SourceTask.poll() may return null when no data is ready: an empty batch.
            List<SourceRecord> batch = Objects.requireNonNullElse(task.poll(), List.of());
            if (!batch.isEmpty()) {
                gotData = true;
            }
            return batch;
        }

        /**
         * Each record is acknowledged before the single task.commit(). The list is cleared, so a
         * second call without new records does nothing.
         */
        public void commitRecords() throws InterruptedException {
            if (running && !uncommitted.isEmpty()) {
                for (SourceRecord record : uncommitted) {
                    task.commitRecord(record, null);
                }
                LOGGER.info("Commited {} records", uncommitted.size());
                uncommitted.clear();
                task.commit();
            }
        }

        /**
         * Records added here are acknowledged at the next GET-DATA for this task, or discarded if
         * that call restarts the task.
         */
        public void setWaitingForCommit( List<SourceRecord> ongoingBatch) {
            uncommitted.addAll(ongoingBatch);
        }

    }
    /**
     * Connector state holder.
     */
    class ConnectorData {
        public List<ManagedTask> tasks;

        public ConnectorOffsetStore offsetStore;
        /**
         * Indexed by task id, in the same order as tasks. There is one accessor per task.
         */
        public List<TaskOffsetAccessor> offsetStorageWriters;
        ConnectorData(List<ManagedTask> tasks,
                      ConnectorOffsetStore os,
                      List<TaskOffsetAccessor> offsetStorageWriters) {
            this.tasks = tasks;
            this.offsetStore = os;
            this.offsetStorageWriters = offsetStorageWriters;
        }
    }
    /**
     * Set only in handleGetMetadata, by commands 2 and 3. The value then applies to every later
     * GET-DATA.
     */
    private boolean requireFirstDataBatch = false;
    private boolean allowGeneratedSample = false;

    protected static final Logger LOGGER = LoggerFactory.getLogger(KafkaConnectExtractor.class);

    // the connector config map from the pipeline
    protected Map<String,String> connectorConfig;

    // The executor for generating file on GET-DATA
    private final ExecutorService executor  = Executors.newFixedThreadPool( 1);
    /**
     * One outputter shared by all tasks, built once in lazyInit.
     */
    private Outputter commonOutputter;

    // Connector instances data, indexed by handle
    private final Map<String, ConnectorData> connectorsData = new HashMap<>();

    /**
     * Supports extracting a string representation of a record.
     * To be overridden in a specific extractor impl class if the default toString() is not the best option
     * @param record Debezium Record
     * @return string representation of the record
     */
    protected String recordValueToString(SourceRecord record) {
        return record.value().toString();
    }

    @Override
    public void close() {
        LOGGER.info("Terminating engine upon request");
        executor.shutdown();
        for (ConnectorData cd : connectorsData.values()) {
            for (ManagedTask task : cd.tasks) {
                if (task.running) {
                    task.task.stop();
                }
            }
        }
    }

    /**
     * Walks through the causes exception list and aggregates the messages.
     * Then shows the message to the user and finishes the process.
     * @param error - the exception
     */
    void exitOnException(Throwable error) {
        // A ConnectException that has a cause is skipped, and other messages are joined. A null
        // message falls back to the class name. For example, RuntimeException("Failed to
        // instantiate T") -> ConnectException("x") -> NoSuchMethodException(null) gives "Failed to
        // instantiate T, caused by [java.lang.NoSuchMethodException]".
        LOGGER.error("Exit called with:", error);
        assert error != null;
        StringBuilder messageBuilder = new StringBuilder();
        //  aggregate messages
        Throwable cur = error;
        boolean firstPrinted = false;
        while (true) {
            Throwable next = cur.getCause();
            boolean skipCurrent = cur instanceof ConnectException && next != null;
            if (!skipCurrent) {
                String msg = cur.getMessage();
                if (msg == null) {
                    msg = cur.getClass().getName();
                }
                if (firstPrinted) {
                    messageBuilder.append(", caused by [").append(msg).append(']');
                } else {
                    messageBuilder.append(msg);
                    firstPrinted = true;
                }
            }
            // Only a direct self-reference is detected.
            if (next == null || next == cur) {
                // end of the chain, or a self-referencing cause
                break;
            } else {
                cur = next;
            }
        }
        ExtractorDriver.exitOnError(messageBuilder.toString());
    }

    // read key-value pairs from JSON and put them into config
    private void applyFromJson(Map<String,String> currConfig, String jsonStr) {
        // An empty string adds nothing. Otherwise the top level must be an object, and every value
        // goes through getAsString(), so nested objects or arrays throw. Existing keys are
        // overwritten.
        var cfgDocument = jsonStr.isEmpty() ? new JsonObject() : JsonParser.parseString(jsonStr);
        cfgDocument.getAsJsonObject().entrySet().forEach((entry-> {
                    String key = entry.getKey();
                    currConfig.put(key, entry.getValue().getAsString());
                }
        ));
    }
    /**
     * Read connector configuration from protocol metadata object.
     * @param bpi metadata object providing access to the the configs and credentials JSON
     */
    private Map<String,String> makeConfig(PartitionInfo bpi) {
        var result = new HashMap<String, String>();
        applyFromJson(result, bpi.getConfig());
        // Applied after the config, so a credential key replaces a config key of the same name.
        applyFromJson(result, bpi.getCredentials());
        return result;
    }

    private boolean initialized = false;

    private void lazyInit(PartitionInfo bpi) {
        // Only the first call configures the extractor. Later calls return here whatever handle
        // they carry.
        if (initialized) {
            return;
        }
        org.apache.log4j.Logger.getLogger("org.apache.kafka.connect.json").setLevel(Level.WARN);
        String sourceOffsets = bpi.getSourceOffsets();
        // Must precede createOutputter and createAndStartConnector, which both read this map, and
        // the latter also writes connector.class into it.
        connectorConfig = makeConfig(bpi);
        commonOutputter = createOutputter(bpi);
        // A first start requires both an empty cookie and empty source offsets. Only then is the
        // connector config validated.
        boolean firstStart = bpi.getCookie().length == 0 && sourceOffsets.isEmpty();
        connectorsData.put(
                bpi.getHandle(),
                createAndStartConnector(
                        firstStart,
                        sourceOffsets,
                        bpi.getConnectionString())
        );
        LOGGER.info("Started connector for {}", bpi.getHandle());

        initialized = true;
    }

    // Builds an `Outputter` instance according to the `data_format` option
    private Outputter  createOutputter (PartitionInfo pi) {
        // output.value.field takes precedence over the pipeline data_format.
        if (connectorConfig.containsKey("output.value.field")) {
            return new SingleValueOutputter(connectorConfig);
        } else  {
            String pipeJson = pi.getPipelineJson();
            LOGGER.debug("Pipeline json: {}", pipeJson);
            if (!pipeJson.isEmpty()) {
                JsonReader reader = new JsonReader(new StringReader(pipeJson));
                try {
                    JsonObject parsed = new Gson().getAdapter(JsonElement.class).read(reader).getAsJsonObject();
                    if (parsed.has(PIPELINE_DATA_FORMAT)) {
                        String format = parsed.get(PIPELINE_DATA_FORMAT).getAsString();
                        // Only "avro", in any letter case, selects Avro. Any other format, a
                        // missing key or empty pipeline JSON falls through to JSON.
                        if (format.equalsIgnoreCase("avro")) {
                            return new AvroOutputter(connectorConfig);

                        }
                    }
                }
                catch (IOException e) {
                    throw new RuntimeException("Internal error, failed to process pipeline json", e);
                }

            }
            // default
            return  new JsonOutputter(connectorConfig);
        }
    }

    /**
     * The actual metadata handling
     */
    @Override
    public Iterable<Partition> makeListPartitionsIterator(PartitionInfo bpi) {
        try {
            return handleGetMetadata(bpi);
        } catch (Throwable e) {
            exitOnException(e);
            // Reached only if exitOnException returns.
            return null;
        }
    }

    /**
     * Core of the data retrieval: having the records as returned by `SourceTask.poll()` call, outputs the batch
     * @param handle - connector handle
     * @param taskId  - task id
     * @param records - the batch
     * @throws InterruptedException from task.poll()
     */
    public void handleBatch(String handle, int taskId, List<SourceRecord> records) throws InterruptedException {

        // No offsets are flushed for an empty batch, so getFrameMetadata reports the map that
        // prepareBatchProcess just cleared.
        if (records.isEmpty()){
            LOGGER.debug("BATCH called with no records");
            return;
        }
        LOGGER.info("BATCH called with {} records", records.size());
        for (var r: records) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("BATCH {} | {} | {}", r.topic(), recordValueToString(r), r.key());
            }
            onRecordProcessed(handle, taskId, r);
        }
        // Offsets are recorded per record but flushed once per batch. For a repeated source
        // partition, the last record's offset wins.
        onBatchProcessed(handle, taskId);
    }

    /**
     * AlneTro Extractor API: metadata handling
     * @param bpi metadata object from the pipeline
     * @return one partition per connector task
     */
    public Iterable<Partition> handleGetMetadata(PartitionInfo bpi) {
        int commandId = bpi.commandId;


        LOGGER.info("GET-METADATA {} : table : {}, syncId : {}, sourceOffset : {}",
                commandId, bpi.getConnectionString(), bpi.m_syncId, bpi.getSourceOffsets());
        lazyInit(bpi);
        printMem();


        switch (commandId) {
            case Protocol.CMD_METADATA_NORMAL: // test config, no output needed
                break;
            case Protocol.CMD_METADATA_INFER: // infer pipeline
                allowGeneratedSample = commonOutputter.supportsSampleGeneration();
                requireFirstDataBatch = commonOutputter.requiresSampleForInfer();
                if (requireFirstDataBatch) {
                    LOGGER.info("GET-METADATA INFER waiting for batch...");
                }
                break;
            case Protocol.CMD_METADATA_SIMULATE: // create pipeline: no optimisations for now, require the initial batch
                LOGGER.info("GET-METADATA SIMULATE waiting for batch...");
                requireFirstDataBatch = true;
                break;
            // Commands other than 0, 2 and 3 end the process.
            default:
                ExtractorDriver.exitOnError("Received unknown protocol command: %d", commandId);
                break;
        }
        var result = new ArrayList<Partition>();
        var tasks = connectorsData.get(bpi.getHandle()).tasks;

        int tasksNumber = tasks.size();
        for (int i = 0; i < tasksNumber; ++i) {
            // Partition names are decimal task indexes. The GET-DATA handlers parse getFileName()
            // back to an int to index tasks and accessors.
            result.add(new Partition(String.valueOf(i), 0, 1, 1));
        }
        for(var p : result) {
            LOGGER.info("GET-METADATA return {} {}:{}:{}", p.name, p.lowestAvailableOffset, p.highestAvailableOffset, p.futureAvailableOffset);
        }
        return result;
    }

    private void printMem() {
        if (LOGGER.isDebugEnabled()) {

            // Values are in KiB. used counts only the currently allocated heap, and max is the
            // ceiling it may grow to.
            long total = Runtime.getRuntime().totalMemory() / 1024;
            long free = Runtime.getRuntime().freeMemory() / 1024;
            long max = Runtime.getRuntime().maxMemory() / 1024;
            long used = total - free;
            LOGGER.debug("MEM KiB used {} free {} total {} max {}", used, free, total, max);
        }
    }
    /**
     * Starts SQL-batch extraction from user-specified location.
     *
     * Data providers should implement extractFile and it won't be called until the previous
     * InputStream returned by this method is closed by the execution engine.
     *
     * Returned InputStream contains the batch data in the output format
     *
     * @param bpi metadata object from the pipeline
     * @return an input stream for the file to extract data from
     */
    public InputStream extractFile(PartitionInfo bpi) throws Exception {
        try {
            return handleGetData(bpi);
        } catch (Throwable e) {
            exitOnException(e);
            // Rethrown so the call still fails if exitOnException returns.
            throw e;
        }

    }

    /**
     * AlneTro Extractor API: batch sending handling
     * @param bpi metadata object from the pipeline
     * @return an inputstream with the file data
     */
    public InputStream handleGetData(PartitionInfo bpi) throws Exception {

        LOGGER.info("GET-DATA {} s:{} e:{} c:{}.", bpi.getFileName(), bpi.startOffset, bpi.endOffset, bpi.getSourceOffsets());
        printMem();

        lazyInit(bpi);
        int taskId = Integer.parseInt(bpi.getFileName());
        var cd = connectorsData.get(bpi.getHandle());
        // A task not yet running skips this check and starts from the store built at connector
        // creation. commitRecords then does nothing because running is false.
        if(cd.tasks.get(taskId).running && taskRestartNeeded(bpi) ) {
            // client wants to restart originating from the specific offsets
            lastSentOffsets.remove(taskId);
            // The store is reloaded before initInstance so that the new task reads the provided
            // offsets through its reader. lastSentOffsets is dropped and initialOffsets updated,
            // so repeating the same offsets does not restart the task again.
            cd.offsetStore.deserializeSourceOffsets(bpi.getSourceOffsets());
            cd.tasks.get(taskId).initialOffsets = bpi.getSourceOffsets();
            cd.tasks.get(taskId).initInstance();
        } else {
            // commit/ack the possible previous batch
            cd.tasks.get(taskId).commitRecords();
        }
        // Clears the offsets reported for the previous batch, so the frame metadata covers only
        // this batch.
        cd.offsetStorageWriters.get(taskId).prepareBatchProcess();
        // Polling happens after the previous batch is acknowledged or the task is restarted.
        List<SourceRecord> ongoingBatch = pollRecords(bpi.getHandle(),  taskId, requireFirstDataBatch);
        handleBatch(bpi.getHandle(), taskId, ongoingBatch);
        ThrowingInputStream is = new ThrowingInputStream();
        // Sample mode applies only when a wait was required, nothing arrived and the outputter can
        // generate a sample. The empty batch is not queued for commit.
        if (ongoingBatch.isEmpty() && requireFirstDataBatch && allowGeneratedSample) {
            LOGGER.info("GET-DATA generate sample");
            // sample generation mode
            ThrowingOutputStream output = new ThrowingOutputStream(is);
            // no commit to debezium, will redo on next attempt
            executor.execute(() ->
            {
                try {
                    commonOutputter.writeSampleBatch(output);
                    LOGGER.info("GET-DATA finished");
                } catch (IOException e) {
                    output.setException(new RuntimeException("Sample generator failure", e));
                } finally {
                    output.closeNoThrow();
                }
            });
        } else  {
            // Queued before output is written. The records are acknowledged at the next GET-DATA,
            // not when the file is finished.
            cd.tasks.get(taskId).setWaitingForCommit(ongoingBatch);
            // record-based output
            LOGGER.info("GET-DATA ongoingBach size {}", ongoingBatch.size());
            // The stream is returned at once and filled on the single executor thread, so
            // producers run one at a time in submission order.
            OutputFileProducer producer = new OutputFileProducer(is, ongoingBatch, commonOutputter, ()-> {});
            executor.execute(producer);
        }
        return is;
    }

    @Override
    public Iterable<String> makeListFilesIterator(PartitionInfo bpi) {
        return null;
    }


    /**
     * Keyed by task id. Only non-empty offset maps are stored, so an empty batch keeps the
     * previous entry.
     */
    private final Map<Integer, Map<String, String>> lastSentOffsets = new HashMap<>();
    /**
     * Obtain the frame metadata: source offsets from the latest processed batch.
     * The returned offsets will be sent to the server and are intended for resending the data on the errors.
     *
     * @param pi current partition
     * @return the updated offset map to be sent to the server
     */
    public Map<String, String> getFrameMetadata(PartitionInfo pi) {
         var taskId = Integer.parseInt(pi.getFileName());
         var offsets = connectorsData.get(pi.getHandle()).offsetStorageWriters.get(taskId).getUpdatedOffsets();
         // Empty offsets are still returned, but they do not replace the remembered ones.
         if (!offsets.isEmpty()) {
             lastSentOffsets.put(taskId, offsets);
         }
         return offsets;
    }

    /*
     * Determines if task restart is necessary
     * Returns `false` if partition offsets from pipeline matches the ones returned to server last time,
     * or match the task's initial offsets when nothing was sent yet
     */
    private boolean taskRestartNeeded(PartitionInfo pi) {
        int taskId = Integer.parseInt(pi.getFileName());
        Map<String, String> expected = lastSentOffsets.get(taskId);
        // Only keys in expected are checked, and extra provided keys are ignored. With expected
        // {a:1}: provided {a:1,b:2} gives no restart, while {a:2} or {} gives a restart.
        Map<String, String> provided = ConnectorOffsetStore.deserializeToStrings(pi.getSourceOffsets());
        if (expected == null) {
            var initial = connectorsData.get(pi.getHandle()).tasks.get(taskId).initialOffsets;
            // Plain string equality with the offsets the task started from.
            if (initial.equals(pi.getSourceOffsets())) {
                // offsets bootstrapped from connector
                return false;
            }
            // if we have no previous offsets, restart when any offsets are provided
            return !provided.isEmpty();
        } else {
            // verify if the expected offsets are specified
            boolean allGood = true;
            for (var key: expected.keySet()) {
                if (provided.containsKey(key)) {
                    if (!expected.get(key).equals(provided.get(key))) {
                        allGood = false;
                    }
                } else {
                    allGood = false;
                }
            }
            return !allGood;
        }
    }
    /**
     * This method finds a loader for Connector Plugins
     */
    public static ClassLoader getClassLoader() {
        // The context loader is preferred. The loader of the Extractor interface is the fallback.
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        if (classloader == null) {
            classloader = Extractor.class.getClassLoader();
        }
        return classloader;
    }

    // strip the trailing `Connector` token from the service name
    private static String prunedName(String simpleName) {
        // pos > 0 keeps a name that starts with "Connector". Everything from the last "Connector"
        // on is cut, so "PostgresConnectorV2" becomes "Postgres".
        int pos = simpleName.lastIndexOf("Connector");
        return pos > 0 ? simpleName.substring(0, pos) : simpleName;
    }
    /**
     * Loads the requested Connector plugin.
     * The function is lenient and tries few options loading the plugin class name:
     * - as fully-qualified name
     * - as simple class name (ServiceLoader can help us to find services like that)
     * - as simple class name without the `Connector` token: convert "RedisSinkConnector" -> "RedisSink"
     * @param connectorClassName the connector class name
     * @return the connector instance
     */
    private Connector instantiateConnector(String connectorClassName) {
        try {
            // A name with a dot bypasses ServiceLoader and needs a public no-arg constructor.
            if (connectorClassName.contains(".")) {
                // fully-qualified name? Instantiate directly
                ClassLoader classLoader = getClassLoader();
                Class<? extends SourceConnector> connectorClass =
                        (Class<? extends SourceConnector>) classLoader.loadClass(connectorClassName);
                return connectorClass.getDeclaredConstructor().newInstance();
            } else {
                // simple name: look up the services
                LOGGER.info("Instantiate connector '{}'", connectorClassName);

                ClassLoader classLoader = getClassLoader();
                return ServiceLoader
                        .load(SourceConnector.class, classLoader)
                        .stream()
                        .filter(
                                (p) -> {
                                    // A match on the simple name, the fully qualified name or the
                                    // pruned simple name is accepted. If several services match,
                                    // the first in ServiceLoader order wins.
                                    return p.type().getSimpleName().equals(connectorClassName)
                                                    || p.type().getName().equals(connectorClassName)
                                        || prunedName(p.type().getSimpleName()).equals(connectorClassName);
                                }
                        )
                        .findFirst()
                        .orElseThrow(() -> new RuntimeException("No SourceConnector service found for: " + connectorClassName))
                        .get();
            }
        } catch (Throwable t) {
            // Covers load failures, constructor failures and the no-service case alike.
            exitOnException(new RuntimeException("Unable to instantiate " + connectorClassName, t));
            return null;
        }
    }
    /*
     * Instantiates the connector named by the connection string, validates the config on the first start,
     * starts the connector to obtain the task configs and creates a managed task with its own offset
     * accessor for each of them.
     */
    ConnectorData createAndStartConnector(boolean firstStart, String sourceOffsets, String connectionString) {

        LOGGER.debug("CONNECTOR firstStart {}", firstStart);
        Connector connector = instantiateConnector(connectionString);

        assert connector != null;

        String connectorClassName = connector.getClass().getName();
        // Overwritten with the resolved class name, so validation and the tasks see the real class
        // even when a short name was given.
        connectorConfig.put("connector.class", connectorClassName);
        LOGGER.debug("Extend config with 'connector.class'='{}'", connectorClassName);

        if (firstStart) {
            validateConfig(connector);
        }
        var offsetStore = new ConnectorOffsetStore(sourceOffsets);
        // create the offset reader
        var offsetReader = offsetStore.getAccessor();

        // create the connector context
        ConnectorContext context = new SourceConnectorContext() {

            // Reconfiguration requests are ignored, so the task set stays fixed after creation.
            @Override
            public void requestTaskReconfiguration() {
                // NOOP for the extractor
            }

            @Override
            public void raiseError(Exception e) {
                KafkaConnectExtractor.this.exitOnException(e);
            }

            @Override
            public OffsetStorageReader offsetStorageReader() {
                return offsetReader;
            }
        };
        connector.initialize(context);
        // The connector runs only long enough to produce task configs and the task class. Tasks
        // then run with the connector stopped.
        connector.start(connectorConfig);
        int taskNumber = getTaskNumber();
        List<Map<String, String>> taskConfigs = connector.taskConfigs(taskNumber);
        Class<? extends Task> taskClass = connector.taskClass();
        connector.stop();
        // An empty list ends the process, since no partitions could be reported.
        if (taskConfigs.isEmpty()) {
            ExtractorDriver.exitOnError("Connector failed to create tasks");
        }
        // create the context for tasks
        var taskContext = new SourceTaskContext() {

            @Override
            public Map<String, String> configs() {
                return null;
            }

            @Override
            public OffsetStorageReader offsetStorageReader() {
                return offsetReader;
            }
        };
        var connectorTasks = new ArrayList<ManagedTask>();
        var offsetAccessors = new ArrayList<TaskOffsetAccessor>();
        for (Map<String, String> taskConfig : taskConfigs) {
            // Every task starts with the same serialized offsets string.
            connectorTasks.add(new ManagedTask(taskClass, taskContext, taskConfig, sourceOffsets));
            // each task gets its own accessor
            offsetAccessors.add(offsetStore.getAccessor());
        }
        return new ConnectorData(connectorTasks, offsetStore, offsetAccessors);
    }

    private int getTaskNumber() {
        int result = DEFAULT_TASK_NUMBER;
        final String tasksNum = connectorConfig.get(CONFIG_TASKS_MAX);
        if (tasksNum != null) {
            // Non-numeric values throw NumberFormatException.
            result = Integer.parseInt(tasksNum);
            LOGGER.info("Tasks number from config : {}", result);
        }
        return result;
    }

    private void validateConfig(Connector connector) {
        ConfigInfos configInfos;
        Config validatedConnectorConfig = connector.validate(connectorConfig);
        configInfos = AbstractHerder.generateResult("Connector",
                Collections.emptyMap(), validatedConnectorConfig.configValues(),
                connector.config().groups());

        // All field errors are joined with spaces into a single exit message.
        if (configInfos.errorCount() > 0) {
            String errors = configInfos.values().stream()
                    .flatMap((x) -> x.configValue().errors().stream())
                    .collect(Collectors.joining(" "));
            ExtractorDriver.exitOnError("Configuration is not valid. %s", errors);
        }
    }

    // use the connector's poll() method in a loop for 20 sec
    private List<SourceRecord> pollRecords(String handle, int taskId, boolean waitFirst) {
        try {
            var task = connectorsData.get(handle).tasks.get(taskId);
            // For simplicity - wait in maximum up to 20 seconds for any result before give up, or return right
            // immediately if the first result arrives
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < MAX_INITIAL_POLL_MS) {
                List<SourceRecord> batch = task.poll();
                if (!waitFirst || task.gotData) { // break the loop when first data is got.
                    return batch;
                }
                 // drop batch without real data and continue
            }
            return  List.of();
        } catch (InterruptedException e) {
            exitOnException(e);
            return Collections.emptyList();
        }
    }

    // update the offsets from the writer
    private void onRecordProcessed(String handle, int taskId, SourceRecord record) throws InterruptedException{
        // The offset is only kept in the accessor until onBatchProcessed flushes it.
        connectorsData.get(handle).offsetStorageWriters.get(taskId)
                .updateOffset(record.sourcePartition(), record.sourceOffset());
    }

    /**
     * The function must be called after each batch is processed: flushes the offsets to the offset store.
     * Then that data is sent to engine with the frame
     * @param handle - connector handle
     * @param taskId - task id
     */
    private void onBatchProcessed(final String handle, final int taskId) {
        var cd = connectorsData.get(handle);
        cd.offsetStorageWriters.get(taskId).flushToStore();
    }

    /**
     * generates a file and tries to report the remote error
     */
    static class OutputFileProducer implements Runnable {
        private final List<SourceRecord> records;
        private final ThrowingOutputStream outputStream;

        private final Outputter outputter;

        private final Runnable onFinish;

        /**
         * The output stream is attached to the input stream here, before run() starts, so the
         * reader is paired with this writer from the moment the producer exists.
         */
        public OutputFileProducer(ThrowingInputStream is, List<SourceRecord> records, Outputter outputter, Runnable onFinish)
                throws IOException {
            this.records = records;
            this.outputStream = new ThrowingOutputStream(is);
            this.outputter = outputter;
            this.onFinish = onFinish;
        }

        public void run() {
            // Failures while writing records are passed to the reader through the stream. Failures
            // opening or closing the batch end the process.
            try (Outputter.Batch batch = outputter.startBatch(this.outputStream)) {
                try {
                    for (SourceRecord r : this.records) {
                        batch.outputRecord(r);
                    }
                    batch.end();
                    // Runs only after batch.end() succeeds.
                    onFinish.run();
                    LOGGER.info("GET-DATA finished, {} records", records.size());
                } catch (Exception e) {
                    this.outputStream.setException(new RuntimeException("File writer failure", e));
                }
            } catch (Throwable e) {
                ExtractorDriver.exitOnException("writing output", e);
            }
        }
    }
}
