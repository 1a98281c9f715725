package io._2dots.apps.statusgrid.utils;

import java.util.UUID;

public class StringUtils {

    /**
     * A random UUID, used as the key of new rows.
     */
    public static String generateRandomUid() {
        // A random version 4 UUID of 36 characters, which fits the 50-character uid columns.
        return UUID.randomUUID().toString();
    }
}
