/*
 * Writes one tab-separated text catalog per API version, excluding the "NA" and "v100" external
 * ids. Each catalog lists that version's error-code enum constants whose severity target is one of
 * five user or support severities, followed by the matching Log.Message constants. The constructor
 * pairs versions with enum classes by position. main takes the output directory and file prefix
 * from its first argument, then calls generateUiMessageCatalog for each version, which builds the
 * text and writes it to a file.
 */
package com.pelvemex.util;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.dto.SeverityType;
import com.pelvemex.log.MessageBaseApiErrorCodeAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogDocGenerator {

    /**
     * Order matters: the i-th version left after filtering is paired with the i-th class here, so
     * the versions' order and count must line up with this array.
     */
    private Class<?>[] errorCodeEnums = { ErrorCodes.class, com.pelvemex.api.rest.v300.ErrorCodes.class,
            com.pelvemex.api.rest.v310.ErrorCodes.class };

    private Map<RestApi.Version, Class<?>> versionToErrorCodeEnumMap = new HashMap<RestApi.Version, Class<?>>();

    private static final String VERSION_AGNOSTIC_IDENTIFIER = "NA";

    /**
     * Versions whose external id is listed here get neither a catalog nor an enum class.
     */
    private static final List<String> excludeVersions = Arrays.asList(VERSION_AGNOSTIC_IDENTIFIER,
            "v100");

    /**
     * Not final because main replaces it with the directory part of its argument;
     * getOutputFilePath reads it, so it has to be set before any paths are built.
     */
    private static String PARENT_DIR = "./";

    private static final String MESSAGE_CATALOG_FILE_PREFIX = "uiMessageCatalog";

    private static final String WORD_SEPARATOR = "_";

    private static final String MESSAGE_CATALOG_FILE_EXTENSION = ".txt";

    public CatalogDocGenerator() {
        initVersionErrorCodeMap();
    }

    private void initVersionErrorCodeMap() {
        List<RestApi.Version> apiVersions = getAllApiVersions();
        int index = 0;
        for (RestApi.Version apiVersion : apiVersions) {
            // For example, if three versions survive filtering, the first gets ErrorCodes, the
            // second the v300 class and the third the v310 class.
            versionToErrorCodeEnumMap.put(apiVersion, errorCodeEnums[index++]);
        }
    }

    public static void main(String[] args) {
        CatalogDocGenerator docGen = new CatalogDocGenerator();

        String outputFilePrefix = MESSAGE_CATALOG_FILE_PREFIX;
        // Where the separator is "/", an argument "/tmp/out/cat" gives directory "/tmp/out/" and
        // prefix "cat"; an argument without a separator only replaces the prefix and keeps "./".
        if (args != null && args.length != 0) {
            String filepath = args[0].trim();
            if (filepath.contains(File.separator)) {
                PARENT_DIR = filepath.substring(0, filepath.lastIndexOf(File.separator) + 1);
                outputFilePrefix = filepath.substring(filepath.lastIndexOf(File.separator) + 1);
            } else {
                outputFilePrefix = filepath;
            }
        }

        List<RestApi.Version> allApiVersions = getAllApiVersions();
        for (RestApi.Version apiVersion : allApiVersions) {
            System.out.println("Generating UI message catalog for API Version: " + apiVersion.getExternalId());
            String outputFilePath = getOutputFilePath(outputFilePrefix, apiVersion);
            File outputFile = new File(outputFilePath);
            docGen.generateUiMessageCatalog(outputFile, apiVersion);
            System.out.println("Successfully Generated UI message catalog for API Version: "
                    + apiVersion.getExternalId());
        }
    }

    static List<RestApi.Version> getAllApiVersions() {
        List<RestApi.Version> allApiVersions = new ArrayList<RestApi.Version>();
        RestApi.Version[] unfilteredVersions = RestApi.Version.values();
        for (RestApi.Version ver : unfilteredVersions) {
            // Filtering uses the external id string, not the enum constant itself.
            if (!excludeVersions.contains(ver.getExternalId())) {
                allApiVersions.add(ver);
            }
        }
        return allApiVersions;
    }

    static String getOutputFilePath(String fileNamePrefix, RestApi.Version apiVersion) {
        // With no argument given, the result is "./uiMessageCatalog_" plus the version's external
        // id plus ".txt".
        StringBuilder sb = new StringBuilder("");
        sb.append(PARENT_DIR);
        sb.append(fileNamePrefix);
        sb.append(WORD_SEPARATOR);
        sb.append(apiVersion.getExternalId());
        sb.append(MESSAGE_CATALOG_FILE_EXTENSION);
        return sb.toString();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    void generateUiMessageCatalog(File outputFile, RestApi.Version apiVersion) {

        StringBuilder output = new StringBuilder();

        // The map is filled in the constructor; the version is looked up here to get its enum
        // class, whose constants are read by reflection.
        Class<?> errorCodeEnum = versionToErrorCodeEnumMap.get(apiVersion);
        List<?> errorCodeVals = Arrays.asList(errorCodeEnum.getEnumConstants());
        for (int index = 0; index < errorCodeVals.size(); index++) {
            Object errorCode = errorCodeVals.get(index);

            // An empty string comes back when reflection fails, so that code matches none of the
            // five targets and is skipped.
            String severityTarget = getSeverityTarget(errorCode);

            if (severityTarget.equals(SeverityType.USER_ALERT.severityTarget)
                    || severityTarget.equals(SeverityType.USER_AUDIT.severityTarget)
                    || severityTarget.equals(SeverityType.USER_NOTICE.severityTarget)
                    || severityTarget.equals(SeverityType.SUPPORT_ALERT.severityTarget)
                    || severityTarget.equals(SeverityType.SUPPORT_NOTICE.severityTarget)) {

                extractCatalogText(output, new MessageBaseApiErrorCodeAdapter(errorCode));
            }
        }

        // The same Log.Message constants are appended to every version's catalog, filtered by
        // their base severity type rather than by getSeverityType.
        Log.Message[] messageVals = Log.Message.values();
        for (Log.Message errorCode : messageVals) {
            String baseSeverityTarget = errorCode.getBaseSeverityType().severityTarget;
            if (baseSeverityTarget.equals(SeverityType.USER_ALERT.severityTarget)
                    || baseSeverityTarget.equals(SeverityType.USER_AUDIT.severityTarget)
                    || baseSeverityTarget.equals(SeverityType.USER_NOTICE.severityTarget)
                    || baseSeverityTarget.equals(SeverityType.SUPPORT_ALERT.severityTarget)
                    || baseSeverityTarget.equals(SeverityType.SUPPORT_NOTICE.severityTarget)) {

                extractCatalogText(output, new MessageBaseApiErrorCodeAdapter(errorCode));
            }
        }

        writeMessageCatalog(outputFile, output.toString());
    }

    private String getSeverityTarget(Object errorCode) {
        String severityTarget = null;
        try {
            // Calls a public no-argument getSeverityType and reads its public severityTarget
            // field; any exception along the way, including a null result, yields "".
            Object severityType = errorCode.getClass().getMethod("getSeverityType").invoke(errorCode);

            Field severityTargetField = severityType.getClass().getField("severityTarget");
            severityTargetField.setAccessible(true);
            severityTarget = severityTargetField.get(severityType).toString();
        } catch (Exception e) {
            severityTarget = "";
        }
        return severityTarget;
    }

    private void writeMessageCatalog(File outputFile, String messageCatalog) {
        FileWriter fileWriter = null;
        try {
            // The file is overwritten. A write failure is rethrown as a RuntimeException, which
            // ends main's loop over the remaining versions; a failure when closing is only
            // printed.
            fileWriter = new FileWriter(outputFile);
            fileWriter.write(messageCatalog);
        } catch (Throwable t) {
            System.out.println("Error writing file: " + outputFile.getName());
            throw new RuntimeException("Error writing file: " + outputFile.getPath(), t);
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    System.out.println("Error closing writer: " + e.getMessage());
                }
            }
        }
    }

    private void extractCatalogText(StringBuilder output, MessageBaseApiErrorCodeAdapter errorCode) {
        // Each entry is severity target, severity level, an empty column, code and runtime message
        // template, separated by tabs and ended with a newline.
        String line = String.format("%s\t%s\t\t%s\t%s\n", errorCode.getSeverityType().severityTarget,
                errorCode.getSeverityType().severityLevel, errorCode.getCode(), errorCode.getRuntimeMessageTemplate());
        output.append(line);
    }
}
