/*
 * Holds the settings for one partition or file that the driver hands to an Extractor: connection
 * string, raw JSON config text, credentials, cookie bytes, pipeline JSON, extra arguments, handle
 * and file name, plus public sync, command and offset fields. Most state is reached through plain
 * getters and setters. The config text is parsed lazily by parseConfig into a cached JsonElement,
 * and setConfig drops that cache.
 */
package com.alnetro.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class PartitionInfo
{
    String m_connectionString;
    String m_config;
    JsonElement m_parsedConfig;
    String m_credentials;
    String m_sourceOffsets;
    boolean m_hasExpandedConfig;
    boolean m_hasExpandedCredentials;
    String m_handle;
    String m_fileName;
    /**
     * Stored and returned as the same array reference, so a caller that changes the returned array
     * changes the state held here.
     */
    byte[] m_cookie;
    String m_pipelineJson;
    String m_extraArgs;

    /**
     * Apart from m_syncId, which also has setSyncId, these public fields have no accessors and are
     * read and written directly.
     */
    public long m_syncId;
    public int commandId;
    public boolean m_willCommitMetadata;
    public long startOffset;
    public long endOffset;

    public String getConnectionString() { return m_connectionString; }
    public String getConfig() { return m_config; }
    public String getCredentials() { return m_credentials; }
    public boolean getHasExpandedConfig() { return m_hasExpandedConfig; }
    public boolean getHasExpandedCredentials() { return m_hasExpandedCredentials; }
    public byte[] getCookie() { return m_cookie; }
    public String getPipelineJson() { return m_pipelineJson; }
    public String getExtraArgs() { return m_extraArgs; }
    public String getHandle() { return m_handle; }
    public String getFileName() { return m_fileName; }

    public void setConnectionString(String connectionString) { m_connectionString = connectionString; }
    /**
     * Clearing the cached tree first makes the next parseConfig parse the new text instead of
     * returning the tree for the old config.
     */
    public void setConfig(String config) { m_parsedConfig = null; m_config = config; }
    /**
     * Returns true at once if a parsed tree is cached. Otherwise it parses m_config and returns
     * false on any exception, leaving the cache null so the next call tries again.
     */
    public boolean parseConfig() {
        if (m_parsedConfig != null) {
            return true;
        }

        try {
            m_parsedConfig = JsonParser.parseString(m_config);
        } catch(Exception e) {
            return false;
        }
        return true;
    }
    /**
     * Null until parseConfig has succeeded since the most recent setConfig.
     */
    public JsonElement getParsedConfig() { return m_parsedConfig; }
    public void setCredentials(String credentials) { m_credentials = credentials; }
    public void setHasExpandedConfig(boolean hasExpandedConfig) { m_hasExpandedConfig = hasExpandedConfig; }
    public void setHasExpandedCredentials(boolean hasExpandedCredentials) { m_hasExpandedCredentials = hasExpandedCredentials; }
    public void setCookie(byte[] cookie) { m_cookie = cookie; }
    public void setPipelineJson(String pipelineJson) { m_pipelineJson = pipelineJson; }
    public void setExtraArgs(String extraArgs) { m_extraArgs = extraArgs; }

    public void setSyncId(long id) { m_syncId = id; }
    public void setHandle(String handle) { m_handle = handle; }
    public void setFileName(String fileName) { m_fileName = fileName; }
    public void setSourceOffsets(String sourceOffsets) { m_sourceOffsets = sourceOffsets; }
    public String getSourceOffsets() { return m_sourceOffsets; }
}
