// Plays the host platform's part, which cannot be had here: "execute program ... -method mxMain".
import java.util.Map;

import jpo.CfgDictionaryMigration.xModelTypeDataInventoryOnPremise_mxJPO;

import matrix.db.Context;

/**
 * Loads a data file into the stand-in database, connects a session as a user, constructs the
 * program and calls mxMain, then prints every type with the type it is derived from now.
 * Usage: <code>java -cp target/classes ExecuteProgram DATA-FILE USER</code>
 */
public class ExecuteProgram {

    /**
     * @param args the data file and the user
     * @throws Exception if the program fails
     */
    public static void main(String[] args) throws Exception {
        Context context = new Context(args[0]);
        context.setUser(args[1]);
        context.connect();
        String[] programArgs = new String[0];
        int status = new xModelTypeDataInventoryOnPremise_mxJPO(context, programArgs).mxMain(context, programArgs);
        System.out.println("mxMain returned " + status);
        for (Map.Entry<String, String> type : context.getTypes().entrySet()) {
            System.out.println("type\t" + type.getKey() + (type.getValue() == null ? "" : "\t" + type.getValue()));
        }
    }
}
