// Stand-in for the host platform's class: ContextUtil. The host cannot be had here.
package com.matrixone.apps.domain.util;

import matrix.db.Context;

/**
 * Session helpers.
 */
public class ContextUtil {

    /**
     * Makes the session act as another user until {@link #popContext}.
     *
     * @param context  the session
     * @param user     the user the session acts as
     * @param password the user's password, not checked here
     * @param vault    the vault, one only here
     */
    public static void pushContext(Context context, String user, String password, String vault) {
        context.pushUser(user);
    }

    /**
     * Makes the session act again as the user it acted as before the last push.
     *
     * @param context the session
     * @throws Exception if nothing was pushed
     */
    public static void popContext(Context context) throws Exception {
        context.popUser();
    }
}
