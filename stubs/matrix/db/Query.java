// Stand-in for the host platform's class: Query. The host cannot be had here.
package matrix.db;

import matrix.util.StringList;

/**
 * A query for business objects of a type that meet a where clause.
 */
public class Query {

    private String type;
    private boolean expandType = false;
    private String where;

    /**
     * Opens the query on a session; the session is handed again to getIterator.
     *
     * @param context the session
     */
    public void open(Context context) {
    }

    /**
     * @param type the type of the objects
     */
    public void setBusinessObjectType(String type) {
        this.type = type;
    }

    /**
     * There is one vault here, so every pattern matches it.
     *
     * @param pattern the vault pattern
     */
    public void setVaultPattern(String pattern) {
    }

    /**
     * @param expandType whether objects of types derived from the type are found too
     */
    public void setExpandType(boolean expandType) {
        this.expandType = expandType;
    }

    /**
     * @param where the where clause
     */
    public void setWhereExpression(String where) {
        this.where = where;
    }

    /**
     * Runs the query.
     *
     * @param context  the session
     * @param selects  the selects the objects answer
     * @param pageSize the page size, all objects are in memory here
     * @return an iterator over the objects found
     * @throws Exception if the where clause is not supported
     */
    public QueryIterator getIterator(Context context, StringList selects, short pageSize) throws Exception {
        return new QueryIterator(context.find(type, expandType, "*", "*", where));
    }

    /**
     * Closes the query.
     *
     * @param context the session
     */
    public void close(Context context) {
    }
}
