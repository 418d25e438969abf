package com.pelvemex.util;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * PelvemexDebugLogger uses this factory to create the custom Pelvemex Debug Logger object
 */
public class PelvemexDebugLoggerFactory implements LoggerFactory {

    @Override
    public Logger makeNewLoggerInstance(String s) {
        return new PelvemexDebugLogger(s);
    }
}
