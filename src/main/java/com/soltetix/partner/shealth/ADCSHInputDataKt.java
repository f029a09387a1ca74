/*
 * Turns request JSON strings into request objects with Gson, and turns response and custom data
 * objects back into JSON. Each parse method treats Gson's syntax exception and any other exception
 * alike: it logs the raw input and then the parser message to the error logger, when one is
 * registered. On failure the connection and write parsers return an object whose fields are all
 * null, while the read parser returns a null list, so callers must check for null on that path.
 */
package com.soltetix.partner.shealth;

import com.google.gson.Gson;

import java.util.List;

import com.google.gson.JsonSyntaxException;

import v1.LoggerHolder;
import v1.Logger;

public final class ADCSHInputDataKt {
    /**
     * Gson returns null rather than throwing for null or empty input, so this method can return
     * null even though its failure path builds an object with two null fields. For malformed JSON
     * such as "{" the catch produces that placeholder instead.
     */
    public static final ConnectionRequestData convertJsonToConnectionRequestData(String connRequestData) {
        ConnectionRequestData connRequestObject;
        try {
            connRequestObject = new Gson().fromJson(connRequestData, ConnectionRequestData.class);
        } catch (JsonSyntaxException e) {
            connRequestObject = new ConnectionRequestData(null, null);
            // The error logger is fetched again before each message and may be absent, in which
            // case the failure is silent but the placeholder is still returned.
            Logger logger = LoggerHolder.Companion.getErrorLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToConnectionRequestData(): Parsing the Json failed. Input Json = " + connRequestData);
            }

            logger = LoggerHolder.Companion.getErrorLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToConnectionRequestData(): Json Parser Error: " + e.getMessage());
            }
        } catch (Exception e) {
            connRequestObject = new ConnectionRequestData(null, null);
            Logger logger = LoggerHolder.Companion.getErrorLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToConnectionRequestData(): Parsing the Json failed. Input Json = " + connRequestData);
            }

            Logger errorLogger = LoggerHolder.Companion.getErrorLogger();
            if (errorLogger != null) {
                errorLogger.log("SamsungHealthProvider", "convertJsonToConnectionRequestData(): Json Parser Error: " + e.getMessage());
            }
        }

        return connRequestObject;
    }

    /**
     * Unwraps the list held in the parsed object's read field, so the caller receives only the
     * requests. For null or empty input Gson yields no object and the getRead call throws a
     * NullPointerException, which the generic catch turns into a null return like any other parse
     * failure.
     */
    public static final List<ReadRequest> convertJsonToReadRequestDataList(String readRequestData) {
        // Starts as null so that every failure branch returns null without assigning it.
        List<ReadRequest> readRequestList = null;
        try {
            ReadRequestData readRequestObject = new Gson().fromJson(readRequestData, ReadRequestData.class);
            readRequestList = readRequestObject.getRead();
        } catch (JsonSyntaxException e) {
            Logger logger = LoggerHolder.Companion.getErrorLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToReadRequestDataList(): Parsing the Json failed. Input Json = " + readRequestData);
            }

            logger = LoggerHolder.Companion.getErrorLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToReadRequestDataList(): Json Parser Error: " + e.getMessage());
            }
        } catch (Exception e) {
            Logger logger = LoggerHolder.Companion.getErrorLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToReadRequestDataList(): Parsing the Json failed. Input Json = " + readRequestData);
            }

            Logger errorLogger = LoggerHolder.Companion.getErrorLogger();
            if (errorLogger != null) {
                errorLogger.log("SamsungHealthProvider", "convertJsonToReadRequestDataList(): Json Parser Error: " + e.getMessage());
            }
        }

        return readRequestList;
    }

    /**
     * Same pattern as the connection parser, but the placeholder has three null fields, and null
     * or empty input again gives null from Gson instead of the placeholder.
     */
    public static final WriteRequestData convertJsonToWriteRequestData(String writeRequestData) {
        WriteRequestData writeRequestObject;
        try {
            writeRequestObject = new Gson().fromJson(writeRequestData, WriteRequestData.class);
        } catch (JsonSyntaxException e) {
            writeRequestObject = new WriteRequestData(null, null, null);
            Logger logger = LoggerHolder.Companion.getErrorLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToWriteRequestData(): Parsing the Json failed. Input Json = " + writeRequestData);
            }

            logger = LoggerHolder.Companion.getErrorLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToWriteRequestData(): Json Parser Error: " + e.getMessage());
            }
        } catch (Exception e) {
            writeRequestObject = new WriteRequestData(null, null, null);
            Logger logger = LoggerHolder.Companion.getErrorLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider", "convertJsonToWriteRequestData(): Parsing the Json failed. Input Json = " + writeRequestData);
            }

            Logger errorLogger = LoggerHolder.Companion.getErrorLogger();
            if (errorLogger != null) {
                errorLogger.log("SamsungHealthProvider", "convertJsonToWriteRequestData(): Json Parser Error: " + e.getMessage());
            }
        }

        return writeRequestObject;
    }

    /**
     * Serialises with a fresh Gson on each call; a null argument yields the JSON text null rather
     * than an exception.
     */
    public static final String convertResponseDataToJsonStr(ReadResponseData responseData) {
        return new Gson().toJson(responseData);
    }

    public static final String convertCustomDataToJsonStr(CustomData customData) {
        return new Gson().toJson(customData);
    }
}
