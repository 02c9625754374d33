/*
 * Runs the inventory program the way the host does, constructing it and then calling mxMain on a
 * session loaded from a tab-separated data file. Afterwards it checks which type each type is
 * derived from, the trigger switch and the session user. Each test builds its own Context through
 * connect, so tests share no database state. The refusal tests go through assertRefused.
 */
package jpo.CfgDictionaryMigration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program on stubs/inventory.tsv as the host does: constructs it, then calls mxMain.
 */
public class xModelTypeDataInventoryOnPremise_mxJPOTest {

    /**
     * The same empty array is handed to both the constructor and mxMain.
     */
    private static final String[] ARGS = new String[0];

    /**
     * Gives each test a fresh directory for data files derived from the shared inventory file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context connect(String user) throws Exception {
        return connect(user, "stubs/inventory.tsv");
    }

    /**
     * The user is set before connect, so the connected session acts as that person from the start.
     */
    private Context connect(String user, String dataFile) throws Exception {
        Context context = new Context(dataFile);
        context.setUser(user);
        context.connect();
        return context;
    }

    private int run(Context context) throws Exception {
        return new xModelTypeDataInventoryOnPremise_mxJPO(context, ARGS).mxMain(context, ARGS);
    }

    @Test
    public void rederivesEachSubtypeByTheSelectionTypeOfItsFirstRevisions() throws Exception {
        Context context = connect("creator");
        assertEquals(0, run(context));

        // Derived-from values are read back after mxMain has re-derived them, and the types in the
        // loop must still derive from Configuration Feature.
        Map<String, String> types = context.getTypes();
        assertEquals("Variant", types.get("Single Feature"));
        assertEquals("Variability Group", types.get("Multiple Feature"));
        assertEquals("Variant", types.get("Empty Feature"));
        assertEquals("Variant", types.get("Revised Feature"));
        for (String unchanged : new String[]{"Mix Feature", "Variant", "Variability Group", "Variant Parameter", "CGR Configuration Feature"}) {
            assertEquals(unchanged, "Configuration Feature", types.get(unchanged));
        }
        // Triggers must be switched back on, and the session must act again as its own user.
        assertTrue(context.isTriggerOn());
        assertEquals("creator", context.getUser());
    }

    @Test
    public void failedInventoryIsThrownWithTriggersOnAndTheUserRestored() throws Exception {
        File dataFile = folder.newFile("no-options.tsv");
        List<String> lines = Files.readAllLines(Paths.get("stubs/inventory.tsv"));
        // Dropping every line that mentions Option removes the Configuration Option type, so
        // mxMain must fail when it looks that type up.
        lines.removeIf(line -> line.contains("Option"));
        Files.write(dataFile.toPath(), lines);
        Context context = connect("creator", dataFile.getPath());
        try {
            run(context);
            fail("mxMain returned");
        } catch (Exception ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("'Configuration Option' does not exist"));
        }
        // Triggers and the user must be restored even when mxMain throws.
        assertTrue(context.isTriggerOn());
        assertEquals("creator", context.getUser());
    }

    @Test
    public void refusesADesktopSession() throws Exception {
        // There is no connect call, so mxMain sees an unconnected session.
        Context context = new Context("stubs/inventory.tsv");
        context.setUser("creator");
        assertRefused(context, "not supported on desktop client");
    }

    @Test
    public void refusesAUserWithoutAdminPrivileges() throws Exception {
        Context context = connect("Test Everything");
        // The copy is needed because getTypes returns a live view, and comparing it afterwards
        // proves no type was re-derived.
        Map<String, String> before = new HashMap<>(context.getTypes());
        assertRefused(context, "User does not have Admin Privileges");
        assertEquals(before, context.getTypes());
    }

    /**
     * Passes only if mxMain throws with exactly this message; a normal return fails the test.
     */
    private void assertRefused(Context context, String message) throws Exception {
        try {
            run(context);
            fail("mxMain ran");
        } catch (Exception ex) {
            assertEquals(message, ex.getMessage());
        }
    }
}
