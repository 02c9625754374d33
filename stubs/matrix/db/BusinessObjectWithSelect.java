// Stand-in for the host platform's class: BusinessObjectWithSelect. The host cannot be had here.
package matrix.db;

import matrix.util.StringList;

/**
 * A business object of the in-memory database, answering the selects the program asks for.
 */
public class BusinessObjectWithSelect {

    final String type;
    final String name;
    final String revision;
    final String physicalId;
    final String selectionType;
    final boolean first;

    BusinessObjectWithSelect(String type, String name, String revision, String physicalId, String selectionType, boolean first) {
        this.type = type;
        this.name = name;
        this.revision = revision;
        this.physicalId = physicalId;
        this.selectionType = selectionType;
        this.first = first;
    }

    /**
     * @param select physicalid, type or attribute[Configuration Selection Type]
     * @return the object's value for the select, as a one-value list
     */
    public StringList getSelectDataList(String select) {
        StringList values = new StringList();
        switch (select) {
            case "physicalid":
                values.add(physicalId);
                break;
            case "type":
                values.add(type);
                break;
            case "attribute[Configuration Selection Type]":
                values.add(selectionType);
                break;
            default:
                throw new IllegalArgumentException("unsupported select: " + select);
        }
        return values;
    }
}
