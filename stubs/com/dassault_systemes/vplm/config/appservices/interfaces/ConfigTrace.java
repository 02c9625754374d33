// Stand-in for the host platform's class: ConfigTrace. The host cannot be had here.
package com.dassault_systemes.vplm.config.appservices.interfaces;

/**
 * Trace output of the configuration programs: messages go to standard output.
 */
public class ConfigTrace {

    /**
     * Marks the entry into a method; prints nothing.
     *
     * @param key    the trace key
     * @param method the method entered
     */
    public static void TraceIn(String key, String method) {
    }

    /**
     * Prints a message on standard output.
     *
     * @param key     the trace key
     * @param message the message
     */
    public static void Trace(String key, String message) {
        System.out.println(message);
    }

    /**
     * Marks the exit from a method; prints nothing.
     *
     * @param key the trace key
     */
    public static void TraceOut(String key) {
    }
}
