package org.apache.sqoop;

/**
 * Build details held as compile-time constants; toString joins them into a three-line banner.
 */
public class SqoopVersion{
    // version
    public static final String VERSION = "1.4.7";
    // git hash
    public static final String GIT_HASH = "bcbb0fcab596518e9c51f62767346e15b394e58b";
    // compile user
    public static final String COMPILE_USER = "";
    // compile time
    public static final String COMPILE_DATE = "Thu Dec 14 12:05:40 UTC 2023";

    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();
        info.append("Sqoop " + VERSION).append("\n");
        info.append("git commit id ").append(GIT_HASH).append("\n");
        // Every line ends with a newline, so the returned text always ends with one.
        info.append("Compiled by ").append(COMPILE_USER).append(" on ").append(COMPILE_DATE).append("\n");

        return info.toString();
    }
}
