// Stand-in for the host platform's class: Context. The host cannot be had here.
package matrix.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A session and the in-memory database behind it: types and relationships, each with the one
 * it is derived from, persons with their system flag, business objects and the trigger switch.
 * The database is filled from a tab-separated data file; '#' comments and blank lines are skipped:
 * <pre>
 * type   NAME [DERIVED-FROM]
 * rel    NAME [DERIVED-FROM]
 * person NAME TRUE|FALSE
 * bus    TYPE NAME REVISION SELECTION-TYPE
 * </pre>
 * Revisions of one TYPE and NAME are listed in order; the first listed is the first revision.
 */
public class Context {

    /** One comparison of a where clause: type or revision, == or !=, and a value. */
    private static final Pattern COMPARISON = Pattern.compile("\\s*(type|revision)\\s*(==|!=)\\s*\"?([^\"]*?)\"?\\s*");

    private final Map<String, String> types = new LinkedHashMap<>();
    private final Map<String, String> relationships = new LinkedHashMap<>();
    private final Map<String, Boolean> persons = new HashMap<>();
    private final List<BusinessObjectWithSelect> objects = new ArrayList<>();
    private boolean triggerOn = true;
    private boolean connected = false;
    private String user;
    private final Deque<String> pushedUsers = new LinkedList<>();

    /**
     * Loads the database from a data file; the session is not connected yet.
     *
     * @param dataFile the data file
     * @throws IOException if the file cannot be read or holds an unknown line
     */
    public Context(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            if ("type".equals(f[0]) || "rel".equals(f[0])) {
                ("type".equals(f[0]) ? types : relationships).put(f[1], f.length > 2 ? f[2] : null);
            } else if ("person".equals(f[0]) && f.length == 3) {
                persons.put(f[1], "TRUE".equalsIgnoreCase(f[2]));
            } else if ("bus".equals(f[0]) && f.length == 5) {
                boolean first = objects.stream().noneMatch(o -> o.type.equals(f[1]) && o.name.equals(f[2]));
                String physicalId = String.format("%032X", objects.size() + 1);
                objects.add(new BusinessObjectWithSelect(f[1], f[2], f[3], physicalId, f[4], first));
            } else {
                throw new IOException("unknown line in " + dataFile + ": " + line);
            }
        }
    }

    /**
     * Sets the user the session acts as.
     *
     * @param user the person's name
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Makes the session act as another user until {@link #popUser()}.
     *
     * @param user the person's name
     */
    public void pushUser(String user) {
        pushedUsers.push(this.user);
        this.user = user;
    }

    /**
     * Makes the session act again as the user it acted as before the last {@link #pushUser}.
     *
     * @throws Exception if no user was pushed
     */
    public void popUser() throws Exception {
        if (pushedUsers.isEmpty()) {
            throw new Exception("no context to pop");
        }
        user = pushedUsers.pop();
    }

    /**
     * Connects the session.
     */
    public void connect() {
        connected = true;
    }

    /**
     * @return whether the session is connected
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * @return the user the session acts as
     */
    public String getUser() {
        return user;
    }

    /**
     * @param person the person's name
     * @return the person's system (admin) flag
     * @throws Exception if there is no such person
     */
    public boolean isSystem(String person) throws Exception {
        if (!persons.containsKey(person)) {
            throw new Exception("person '" + person + "' does not exist");
        }
        return persons.get(person);
    }

    /**
     * @return whether triggers are on
     */
    public boolean isTriggerOn() {
        return triggerOn;
    }

    /**
     * @param on whether triggers are on from now on
     */
    public void setTriggerOn(boolean on) {
        triggerOn = on;
    }

    /**
     * @return each type, in load order, with the type it is derived from (null for none)
     */
    public Map<String, String> getTypes() {
        return Collections.unmodifiableMap(types);
    }

    /**
     * Makes a type derived from another.
     *
     * @param type        the type
     * @param derivedFrom the type it is derived from from now on
     * @throws Exception if there is no such type
     */
    public void setDerivedFrom(String type, String derivedFrom) throws Exception {
        if (!types.containsKey(type)) {
            throw new Exception("type '" + type + "' does not exist");
        }
        types.put(type, derivedFrom);
    }

    /**
     * Returns every type, or relationship, derived from the named one, directly or through others.
     *
     * @param isType true for types, false for relationships
     * @param name   the type or relationship
     * @return the derivatives in load order
     * @throws Exception if there is no such type or relationship
     */
    public List<String> getDerivatives(boolean isType, String name) throws Exception {
        Map<String, String> kinds = isType ? types : relationships;
        if (!kinds.containsKey(name)) {
            throw new Exception((isType ? "type '" : "relationship '") + name + "' does not exist");
        }
        List<String> derivatives = new ArrayList<>();
        for (String kind : kinds.keySet()) {
            if (!kind.equals(name) && isKindOf(kinds, kind, name)) {
                derivatives.add(kind);
            }
        }
        return derivatives;
    }

    /**
     * Finds the business objects of a type whose name and revision match ('*' matches all) and
     * that meet a where clause: comparisons joined by &&, each <code>type == NAME</code>,
     * <code>type != NAME</code> or <code>revision == first</code>, with quotes and spaces optional.
     *
     * @param type       the type
     * @param expandType whether objects of types derived from it are found too
     * @param name       the name pattern
     * @param revision   the revision pattern
     * @param where      the where clause, or null for none
     * @return the objects found, in load order
     * @throws Exception if the where clause holds another form
     */
    public List<BusinessObjectWithSelect> find(String type, boolean expandType, String name, String revision, String where) throws Exception {
        List<Matcher> comparisons = new ArrayList<>();
        for (String term : where == null ? new String[0] : where.split("&&")) {
            Matcher m = COMPARISON.matcher(term);
            if (!m.matches() || "revision".equals(m.group(1)) && !"first".equals(m.group(3))) {
                throw new Exception("unsupported where clause: " + term);
            }
            comparisons.add(m);
        }
        List<BusinessObjectWithSelect> found = new ArrayList<>();
        for (BusinessObjectWithSelect bus : objects) {
            boolean meets = (expandType ? isKindOf(types, bus.type, type) : bus.type.equals(type))
                    && ("*".equals(name) || bus.name.equals(name))
                    && ("*".equals(revision) || bus.revision.equals(revision));
            for (Matcher m : comparisons) {
                boolean same = "type".equals(m.group(1)) ? bus.type.equals(m.group(3)) : bus.first;
                meets = meets && same == "==".equals(m.group(2));
            }
            if (meets) {
                found.add(bus);
            }
        }
        return found;
    }

    /**
     * @return whether kind is base or derived from it, directly or through others
     */
    private static boolean isKindOf(Map<String, String> kinds, String kind, String base) {
        for (String k = kind; k != null; k = kinds.get(k)) {
            if (k.equals(base)) {
                return true;
            }
        }
        return false;
    }
}
