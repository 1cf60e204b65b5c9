/*
 * Parses a YAML document from a file, a stream or a string into the props map, with SnakeYAML's
 * SafeConstructor limiting construction to standard YAML types. An empty document leaves props
 * null.
 */
package com.privaza.ybvrlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 *******************************************************************************************************************
 * Base YBVR-specific config file class
 *******************************************************************************************************************
 */

public class YBVRConfigFile
{
    public Map<String, Object> props;

    public YBVRConfigFile(File inFile)
    {
        // Errors from opening or parsing the file are logged and swallowed, leaving props null;
        // the stream and string constructors let exceptions propagate instead.
        try (FileInputStream input = new FileInputStream(inFile))
        {
            Yaml yaml = new Yaml(new SafeConstructor());
            props = (Map<String, Object>) yaml.load(input);
        }
        catch (Exception e)
        {
            YBVRLog.logException("YBVRConfigFile", "LoadLocalFile(): Caught Exception: ", e);
        }
    }

    public YBVRConfigFile(InputStream inStream)
    {
        Yaml yaml = new Yaml(new SafeConstructor());
        props = (Map<String, Object>) yaml.load(inStream);
    }

    public YBVRConfigFile(String str)
    {
        Yaml yaml = new Yaml(new SafeConstructor());
        props = (Map<String, Object>) yaml.load(str);
    }
}
