// Stand-in for the host platform's class: StringList. The host cannot be had here.
package matrix.util;

import java.util.ArrayList;

/**
 * A list of strings.
 */
public class StringList extends ArrayList<String> {
}
