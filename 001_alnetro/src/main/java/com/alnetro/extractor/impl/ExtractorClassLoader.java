/*
 * Creates an Extractor by reflection through its declared no-argument constructor; any Throwable,
 * including a class that isn't an Extractor subtype, goes to ExtractorDriver.exitOnException with
 * the class name.
 */
package com.alnetro.extractor.impl;

import com.alnetro.extractor.exposed.Extractor;

/**
 * Loads the Extractor named on the command line. A class that can't be loaded or made ends the
 * process.
 */
public class ExtractorClassLoader
{
    public Extractor getExtractor(String className)
    {
        try {
            Class<? extends Extractor> extractorClass = Class.forName(className).asSubclass(Extractor.class);
            return extractorClass.getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            ExtractorDriver.exitOnException("loading extractor " + className, e);
            return null;
        }
    }
}
