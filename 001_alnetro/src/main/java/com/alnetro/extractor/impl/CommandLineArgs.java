/*
 * Turns the driver's command-line arguments into package-visible settings. Defaults are the
 * filesystem example extractor, 256 batches, log directory /tmp and instance "noid". A flag that
 * takes a value consumes the next argument, and if that argument is missing the constructor prints
 * a message and exits with status 1. An unknown argument exits through
 * ExtractorDriver.exitOnError. After the loop, exactly one of --get-data and --get-source-metadata
 * must have appeared, and test flags, which write straight into GlobalConfig statics, require
 * --enable-test-params.
 */
package com.alnetro.extractor.impl;

import com.alnetro.utils.GlobalConfig;

public class CommandLineArgs
{
    String m_interfaceName;
    boolean m_getData;
    int m_maxBatches;
    boolean m_debugLogging;
    boolean m_saveStreams;
    boolean m_saveLogs;
    String m_logDir;
    String m_instanceId;

    String getInterfaceName() { return m_interfaceName; }
    boolean isGetData() { return m_getData; }
    int getMaxBatches() { return m_maxBatches; }
    boolean getDebugLogging() { return m_debugLogging; }
    boolean getSaveStreams() { return m_saveStreams; }
    /**
     * Saving streams also turns on log saving, even when --log-dir is not given.
     */
    boolean getSaveLogs() { return m_saveStreams || m_saveLogs; }
    String getLogDir() { return m_logDir; }
    String getInstanceId() { return m_instanceId; }

    public CommandLineArgs(String args[])
    {
        m_interfaceName = "com.alnetro.extractor.example.ExampleFSExtractor";
        m_getData = false;
        boolean getMetadata = false;
        boolean testParamsEnabled = false;
        m_maxBatches = 256;
        m_logDir = "/tmp";
        m_saveLogs = false;
        m_instanceId = "noid";
        for (int i = 0; i < args.length; ++i) {
            if (args[i].equals("--get-data")) {
                m_getData = true;
            } else if (args[i].equals("--debug-logging")) {
                m_debugLogging = true;
            } else if (args[i].equals("--save-streams")) {
                m_saveStreams = true;
            } else if (args[i].equals("--get-source-metadata")) {
                getMetadata = true;
            } else if (args[i].equals("--extractor-interface-class")) {
                if (args.length <= i + 1) {
                    System.err.println("Internal error parsing extractor-interface-class");
                    System.exit(1);
                }
                // The pre-increment consumes the value so the loop does not read it as a flag;
                // ["--instance", "a7"] sets the id to "a7" and ends the loop at i = 2.
                m_interfaceName = args[++i];
            } else if (args[i].equals("--max-batches")) {
                if (args.length <= i + 1) {
                    System.err.println("Internal error parsing extractor-interface-class");
                    System.exit(1);
                }

                // A non-integer value throws NumberFormatException out of the constructor instead
                // of going through the print-and-exit path.
                m_maxBatches = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--log-dir")) {
                if (args.length <= i + 1) {
                    System.err.println("Internal error parsing log-dir");
                    System.exit(1);
                }
                m_logDir = args[++i];
                // Naming a log directory is enough to enable the log file.
                m_saveLogs = true;
            } else if (args[i].equals("--instance")) {
                if (args.length <= i + 1) {
                    System.err.println("Internal error parsing instance");
                    System.exit(1);
                }
                m_instanceId = args[++i];
            } else if (args[i].equals("--enable-test-params")) {
                testParamsEnabled = true;
            } else if (args[i].equals("--for-test-iceberg-file-sleep-ms")) {
                if (args.length <= i + 1) {
                    System.err.println("Internal error parsing for-test-iceberg-file-sleep-ms");
                    System.exit(1);
                }
                // Same consumption pattern; a non-integer value throws NumberFormatException.
                GlobalConfig.s_forTestIcebergFileSleepMs = Integer.parseInt(args[++i]);
            } else if (args[i].equals("-ea")) {
                // ignored
            } else if (args[i].equals("--force-iceberg-v2")) {
                GlobalConfig.s_forTestIcebergForceV2 = true;
            } else {
                ExtractorDriver.exitOnError("Got unexpected parameter %s", args[i]);
            }
        }

        // Both mode flags or neither give equal values and exit. getMetadata is used only here, so
        // metadata mode simply means m_getData is false.
        if (m_getData == getMetadata) {
            System.err.println("Internal error parsing mode flag");
            System.exit(1);
        }

        // This runs after every argument is parsed, so --enable-test-params may come before or
        // after the test flags it allows.
        if (!testParamsEnabled && GlobalConfig.hasTestParams()) {
            System.err.println("Test params are not enabled");
            System.exit(1);
        }
    }
}
