package com.pelvemex.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose name starts with the prefix.
 */
public class FileNamePrefixFilter implements FilenameFilter {
    private final String prefix;

    public FileNamePrefixFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith(prefix);
    }
}
