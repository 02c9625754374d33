// Stand-in for the host platform's class: MqlUtil. The host cannot be had here.
package com.matrixone.apps.domain.util;

import matrix.db.Context;

/**
 * Runs the MQL commands the program sends on the session's in-memory database; $1..$n in a
 * command stand for args.
 */
public class MqlUtil {

    /**
     * Runs a command.
     *
     * @param context the session
     * @param command the command, with $1..$n for args
     * @param args    the values of $1..$n
     * @return what the command dumps, or an empty string
     * @throws Exception if the command is of another form or names an unknown object
     */
    public static String mqlCommand(Context context, String command, String[] args) throws Exception {
        switch (command) {
            case "print person $1 select $2 dump":
                expect(command, args[1], "system");
                return context.isSystem(args[0]) ? "TRUE" : "FALSE";
            case "trigger $1":
                expect(command, args[0], "on", "off");
                context.setTriggerOn("on".equals(args[0]));
                return "";
            case "print type $1 select $2 dump":
            case "print rel $1 select $2 dump":
                expect(command, args[1], "derivative");
                return String.join(",", context.getDerivatives(command.startsWith("print type"), args[0]));
            case "evaluate expression $1 on temp query bus $2 $3 $4 dump":
            case "evaluate expression $1 on temp query bus $2 $3 $4 where $5 dump":
                expect(command, args[0], "count TRUE");
                String where = args.length > 4 ? args[4] : null;
                return String.valueOf(context.find(args[1], true, args[2], args[3], where).size());
            case "mod type $1 derived $2":
                context.setDerivedFrom(args[0], args[1]);
                return "";
            default:
                throw new Exception("unsupported command: " + command);
        }
    }

    /**
     * Throws unless value is one of the supported ones.
     */
    private static void expect(String command, String value, String... supported) throws Exception {
        for (String s : supported) {
            if (s.equals(value)) {
                return;
            }
        }
        throw new Exception("unsupported " + value + " in command: " + command);
    }
}
