package jpo.CfgDictionaryMdl;

import matrix.db.Context;

/**
 * ConfigurationMdlCommon program is the common base of the configuration dictionary
 * migration programs.
 */

public class ConfigurationMdlCommon_mxJPO {

    /**
     * Constructor.
     *
     * @param context the eMatrix <code>Context</code> object
     * @param args    holds no arguments
     * @throws Exception if the operation fails
     */
    public ConfigurationMdlCommon_mxJPO(Context context, String[] args) throws Exception {
    }
}
