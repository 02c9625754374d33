/*
 * Changes which type each 'Configuration Feature' subtype derives from, based on the selection
 * types its instances carry. mxMain checks the user's system privilege, then runs
 * processDataInventory as 'User Agent' with triggers off, restoring triggers and context
 * afterwards. processDataInventory collects subtype names through getDerivatives, reads
 * first-revision instances of the subtypes, and groups their physical ids and 'Configuration
 * Selection Type' values by type. Each type is classed as Variant, Variability Group or mixed and
 * reported to the trace. updateDerivedFromType re-derives the first two classes and any listed
 * subtype without instances, while mixed types are only reported.
 */
package jpo.CfgDictionaryMigration;

import com.dassault_systemes.vplm.config.appservices.interfaces.ConfigTrace;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jpo.CfgDictionaryMdl.ConfigurationMdlCommon_mxJPO;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.StringList;

/**
 * xModelTypeDataInventoryOnPremise program takes an inventory of the 'Configuration Feature' subtypes
 * and changes the type each subtype is derived from according to the selection type of its instances:
 * subtypes with only Single instances are derived from 'Variant', subtypes with only Multiple
 * instances are derived from 'Variability Group', and subtypes without instances are derived
 * from 'Variant'.
 */

public class xModelTypeDataInventoryOnPremise_mxJPO extends ConfigurationMdlCommon_mxJPO {

    /**
     * Key passed to every ConfigTrace call in this class, so all of its trace output is grouped
     * under one name.
     */
    private static final String TRACEKEY = "jpo.CfgDictionaryMigration.xModelTypeDataInventoryOnPremise";
    private boolean _bODT_MIGRATION_TEST = false;

    private boolean _bDataInventory = false;

    private boolean _dataMigration = false;
    private boolean _pathMigration = false;


    /**
     * Type names used as MQL arguments and as exclusion lists for getDerivatives; the where clause
     * in processDataInventory repeats five of them as literals, so renaming one means changing
     * both places.
     */
    private final String TYPE_CONFIGURATION_FEATURE = "Configuration Feature";
    private final String TYPE_VARIANT = "Variant";
    private final String TYPE_VARIANT_VALUE = "Variant Value";
    private final String TYPE_VARIABILITY_GROUP = "Variability Group";
    private final String TYPE_VARIABILITY_OPTION = "Variability Option";
    private final String TYPE_VARIANT_PARAMETER = "Variant Parameter";
    private final String TYPE_CGR_CONFIGURATION_FEATURE = "CGR Configuration Feature";

    private final String RELATIONSHIP_CONFIGURATION_OPTIONS = "Configuration Options";
    private final String RELATIONSHIP_VARIANT_VALUES = "Variant Values";
    private final String RELATIONSHIP_GROUPED_VARIABILITY_CRITERIA = "Grouped Variability Criteria";

    /**
     * Constructor.
     *
     * @param context the eMatrix <code>Context</code> object
     * @param args    holds no arguments
     * @throws Exception if the operation fails
     */
    public xModelTypeDataInventoryOnPremise_mxJPO(Context context, String[] args) throws Exception {
        super(context, args);
    }

    /**
     * Sets the context to 'User Agent', turns triggers off, runs the data inventory,
     * turns triggers on again and pops the context.
     *
     * @param context the eMatrix <code>Context</code> object
     * @param args    holds arguments
     * @return int denotes the status
     * @throws Exception if the operation fails
     */
    public int mxMain(Context context, String[] args) throws Exception {
        ConfigTrace.TraceIn(TRACEKEY, "mxMain");
        // A run needs a live server connection; a disconnected context fails here, before the
        // privilege check or any change.
        if (!context.isConnected()) {
            throw new Exception("not supported on desktop client");
        }

        //check admin privileges
        String sResult = null;
        try {
            String strUserName = context.getUser();
            // Prints the current person's 'system' select in dump form, which gives a bare
            // true/false string for the comparison below.
            sResult = MqlUtil.mqlCommand(context, "print person $1 select $2 dump", new String[]{strUserName, "system"});

        } catch (Exception mqlEx) {
            mqlEx.printStackTrace();
        }
        // The run is refused only when the returned value equals 'false', ignoring case.
        if ("false".equalsIgnoreCase(sResult)) {
            throw new Exception("User does not have Admin Privileges");
        }

        try {
            //For On-Prem
            ContextUtil.pushContext(context, "User Agent", null, null);
            // The context was pushed to 'User Agent' just before this block, so the trigger
            // commands and type changes run under that user; the finally below pops it.
            try {

                // Triggers are switched off only while the type changes are made, then switched on
                // again and the context popped, however the run ends.
                //turn off trigger
                MqlUtil.mqlCommand(context, "trigger $1", new String[]{"off"});

                ConfigTrace.Trace(TRACEKEY, "RUNNING IN DATA INVENTORY MODE....!!!!");
                // All inventory and type changes happen inside processDataInventory, whose
                // exceptions arrive wrapped in a plain Exception.
                processDataInventory(context);
                ConfigTrace.Trace(TRACEKEY, "RUNNING IN DATA INVENTORY MODE COMPLETE!!!!");

            } catch (Exception ex) {
                // A failure inside the inventory is printed and rethrown, so mxMain does not
                // return 0.
                ex.printStackTrace();
                throw ex;
            } finally {
                //turn on trigger
                MqlUtil.mqlCommand(context, "trigger $1", new String[]{"on"});
                // Popped after triggers are switched back on, so the 'trigger on' command still
                // runs under the pushed 'User Agent' context.
                ContextUtil.popContext(context);
            }

        } catch (Throwable th) {
            throw th;
        }

        ConfigTrace.Trace(TRACEKEY, "xModelTypeDataInventoryOnPremise Complete");
        ConfigTrace.TraceOut(TRACEKEY);

        // Reached only when the inventory finished without an exception; failures propagate
        // instead of returning a non-zero status.
        return 0;
    }

    /**
     * This method is to process inventory of all 'Configuration Feature' objects for each and every subtypes
     * Subtype # CFObjectCount Single/Multiple/Mix
     * For 'Configuration Feature' objects associated with more than one selection types
     * Single and Multiple selection types associated with 'Configuration Feature' subtype
     * It will be considered as 'Mix'
     * In that case:
     * This subtype is only reported and left for manual action
     * Subtypes without instance objects are migrated to 'Variant' by default
     *
     * @param context the eMatrix <code>Context</code> object
     * @throws Exception if operation fails
     */
    private void processDataInventory(Context context) throws Exception {
        ConfigTrace.TraceIn(TRACEKEY, "processDataInventory");

        String strDerivedFromType = null;
        String strSelectionType = null;

        try {
            //get the derived type from Configuration feature

            List<String> nonSubtypes = Arrays.asList(
                    TYPE_VARIANT,
                    TYPE_VARIABILITY_GROUP,
                    TYPE_VARIANT_PARAMETER,
                    TYPE_CGR_CONFIGURATION_FEATURE
            );

            // Names printed as derivatives of 'Configuration Feature', minus the four target or
            // excluded types; these are the subtypes that may be re-derived. getDerivatives
            // returns null when MQL prints nothing.
            List<String> featureDevList = this.getDerivatives(context, true, TYPE_CONFIGURATION_FEATURE, nonSubtypes);

            ConfigTrace.Trace(TRACEKEY, "featureDevList.contains - Variant = " + featureDevList.contains(TYPE_VARIANT));
            ConfigTrace.Trace(TRACEKEY, "featureDevList.contains - Variability Group= " + featureDevList.contains(TYPE_VARIABILITY_GROUP));
            ConfigTrace.Trace(TRACEKEY, "featureDevList.contains - Variant Parameter= " + featureDevList.contains(TYPE_VARIANT_PARAMETER));
            ConfigTrace.Trace(TRACEKEY, "featureDevList.contains - CGR Configuration Feature= " + featureDevList.contains(TYPE_CGR_CONFIGURATION_FEATURE));

            List<String> nonSubOptionsTypes = Arrays.asList(
                    TYPE_VARIANT_VALUE,
                    TYPE_VARIABILITY_OPTION
            );

            // The derivative lists of 'Configuration Option' and of the 'Configuration Options'
            // relationship are only written to the trace below; they do not affect which types are
            // changed.
            List<String> optionDevList = this.getDerivatives(context, true, "Configuration Option", nonSubOptionsTypes);

            List<String> nonSubOptionsRelTypes = Arrays.asList(
                    RELATIONSHIP_GROUPED_VARIABILITY_CRITERIA,
                    RELATIONSHIP_VARIANT_VALUES
            );

            List<String> optionsRelDevList = this.getDerivatives(context, false, RELATIONSHIP_CONFIGURATION_OPTIONS, nonSubOptionsRelTypes);

            ConfigTrace.Trace(TRACEKEY, "\n\nThe subtype list: " + featureDevList);
            ConfigTrace.Trace(TRACEKEY, "################################################################################################################################");
            ConfigTrace.Trace(TRACEKEY, "################################################################################################################################");
            ConfigTrace.Trace(TRACEKEY, "##\t");

            // Zero listed subtypes is only reported; the instance query below still runs, and
            // types it finds can still be re-derived.
            if (featureDevList == null || featureDevList.size() < 1) {

                ConfigTrace.Trace(TRACEKEY, "##\tThe number of feature subtypes is 0");

                ConfigTrace.Trace(TRACEKEY, "##\tNo further check is required and proceed with data migration step");
            } else {
                ConfigTrace.Trace(TRACEKEY, "##\tThe number of feature subtypes is " + featureDevList.size());
            }

            ConfigTrace.Trace(TRACEKEY, "##\tprocessDataInventory - optionDevList: " + (optionDevList != null ? (optionDevList.size() + "\t - \t" + optionDevList) : 0));
            ConfigTrace.Trace(TRACEKEY, "##\tprocessDataInventory - optionsRelDevList: " + (optionsRelDevList != null ? (optionsRelDevList.size() + "\t - \t" + optionsRelDevList) : 0));

            //get the total count of Configuration Feature objects
            String sTotalNumCFObjs = MqlUtil.mqlCommand(context, "evaluate expression $1 on temp query bus $2 $3 $4 dump", new String[]{"count TRUE", TYPE_CONFIGURATION_FEATURE, "*", "*"});
            ConfigTrace.Trace(TRACEKEY, "##\tprocessDataInventory - totalCFObjCount: " + sTotalNumCFObjs);
            // The dumped count is parsed as an int; an empty result counts as 0, while non-numeric
            // output throws NumberFormatException and ends the run. Both counts serve only the
            // trace summary.
            int iTotalNumCFObjs = 0;
            if (sTotalNumCFObjs != null && sTotalNumCFObjs.length() > 0) {
                iTotalNumCFObjs = Integer.parseInt(sTotalNumCFObjs);
            }

            // Keeps only instances of real subtypes: the base type and the four target or excluded
            // types are filtered out, and revision==first keeps only the first revision in each
            // revision sequence. Example: an object with revisions A and B is seen once, as A.
            String sWhere = "type != \"Configuration Feature\" " +
                    "&&  type != \"Variant\" " +
                    "&& type != \"Variability Group\" " +
                    "&& type != \"CGR Configuration Feature\" " +
                    "&& type != \"Variant Parameter\" && revision==first";


            // MQL count of the same filtered set, used only for the trace summary.
            String sTotalNumSubCFObjs = MqlUtil.mqlCommand(context, "evaluate expression $1 on temp query bus $2 $3 $4 where $5 dump"
                    , new String[]{"count TRUE", TYPE_CONFIGURATION_FEATURE, "*", "*", sWhere});

            ConfigTrace.Trace(TRACEKEY, "##\tprocessDataInventory - subCFObjCount: " + sTotalNumSubCFObjs);

            ConfigTrace.Trace(TRACEKEY, "##");
            int iTotalNumSubCFObjs = 0;
            if (sTotalNumSubCFObjs != null && sTotalNumSubCFObjs.length() > 0) {
                iTotalNumSubCFObjs = Integer.parseInt(sTotalNumSubCFObjs);
            }

            long startTime = System.currentTimeMillis();
            ConfigTrace.Trace(TRACEKEY, "createObjectIterator start at : " + startTime);
            // Iterates the same filtered set; setExpandType(true) lets objects of types below
            // 'Configuration Feature' match, and three selects are read per object in batches of
            // up to 1024.
            Query query = new Query();
            query.open(context);
            query.setBusinessObjectType(TYPE_CONFIGURATION_FEATURE);
            query.setVaultPattern("*");
            query.setExpandType(true);
            query.setWhereExpression(sWhere);
            StringList selectStmts = new StringList();
            selectStmts.add("physicalid");
            selectStmts.add("type");
            selectStmts.add("attribute[Configuration Selection Type]");
            short limit = 1024;
            QueryIterator objectIterator = query.getIterator(context, selectStmts, limit);


            // create cfObjectMap
            Map<String, Map<String, Set<String>>> cfObjectMap = new HashMap<String, Map<String, Set<String>>>();
            // Builds, per type name, a map whose key 'pid' holds the distinct physical ids and
            // whose key 'selType' holds the distinct selection values; the pid set size becomes
            // the reported object count and the selType set size decides the class.
            while (objectIterator.hasNext()) {
                BusinessObjectWithSelect bws = (BusinessObjectWithSelect) objectIterator.next();
                // Each select holds a single value for one object, so the first element is taken.
                String pID = (String) bws.getSelectDataList("physicalid").get(0);
                String type = (String) bws.getSelectDataList("type").get(0);
                String selType = (String) bws.getSelectDataList("attribute[Configuration Selection Type]").get(0);

                // The first object of a type creates both sets, and later objects add into the
                // same sets, so repeated values collapse. Example: three objects with Single,
                // Single, Multiple give a pid size of 3 and selType {Single, Multiple}.
                if (cfObjectMap.get(type) == null) {
                    Set<String> pidset = new HashSet<>();
                    pidset.add(pID);

                    Set<String> selTypeSet = new HashSet<>();
                    selTypeSet.add(selType);

                    Map<String, Set<String>> tmpMap = new HashMap<>();
                    tmpMap.put("pid", pidset);
                    tmpMap.put("selType", selTypeSet);
                    cfObjectMap.put(type, tmpMap);
                } else {
                    Map<String, Set<String>> tmpMap = cfObjectMap.get(type);
                    Set<String> pidset = tmpMap.get("pid");
                    pidset.add(pID);
                    tmpMap.put("pid", pidset);

                    Set<String> selTypeSet = tmpMap.get("selType");
                    selTypeSet.add(selType);
                    tmpMap.put("selType", selTypeSet);
                    cfObjectMap.put(type, tmpMap);
                }
            }// end of while loop

            // Both the query and its iterator are closed once every object has been read into the
            // map.
            query.close(context);
            if (objectIterator != null) {
                objectIterator.close();
            }

            ConfigTrace.Trace(TRACEKEY, "##");
            ConfigTrace.Trace(TRACEKEY, "##\tThe number of features (including subtypes): " + iTotalNumCFObjs);
            ConfigTrace.Trace(TRACEKEY, "##\tThe number of features (only subtypes): " + iTotalNumSubCFObjs);
            ConfigTrace.Trace(TRACEKEY, "##");
            ConfigTrace.Trace(TRACEKEY, "##\tSUBTYPE\t\t\t\t\t# of objects\tSEL TYPE \t\tSTATUS");
            ConfigTrace.Trace(TRACEKEY, "##\t\t\t\t\t\t\t\t(Single/Multiple/Mix)");
            ConfigTrace.Trace(TRACEKEY, "##");


            // Each type in the map lands in exactly one of these three sets, and the sets drive
            // the type changes after the report.
            Set<String> variantTypes = new HashSet<>();
            Set<String> groupTypes = new HashSet<>();
            Set<String> mixTypes = new HashSet<>();

            // print the cfObjectMap
            if (cfObjectMap.size() > 0) {
                StringBuffer sb = new StringBuffer(100);
                // derivedType and mixFlag carry one row's result and are reset at the end of each
                // iteration, so a mixed row prints this advice instead of a target type.
                String derivedType = "Please examine and take action accordingly";
                String msg = "has been migrated / derived from";
                boolean mixFlag = false;
                for (Map.Entry<String, Map<String, Set<String>>> entry : cfObjectMap.entrySet()) {
                    String type = entry.getKey();
                    Map<String, Set<String>> tmpMap = entry.getValue();

                    sb.append("##\t");
                    sb.append(type);
                    sb.append("\t\t");
                    sb.append(tmpMap.get("pid").size());
                    sb.append("\t");

                    // A single distinct selection value decides the target: 'Single' maps to
                    // Variant, and any other value, such as Multiple, maps to Variability Group.
                    // Two or more distinct values mark the type as Mix, which is reported but
                    // never re-derived.
                    if (tmpMap.get("selType").size() == 1) {
                        String selType = tmpMap.get("selType").iterator().next();
                        if ("Single".equals(selType)) {
                            variantTypes.add(type);
                            derivedType = "Variant";
                        } else {
                            groupTypes.add(type);
                            derivedType = "Variability Group";
                        }
                        sb.append(selType);
                    } else {
                        mixTypes.add(type);
                        sb.append("Mix");
                        mixFlag = true;
                    }
                    // Example row for a type with 4 Single objects: the type, 4, Single, then 'has
                    // been migrated / derived from "Variant"'. The line is traced before
                    // updateDerivedFromType actually runs.
                    if (!mixFlag) {
                        sb.append("\t\t" + msg + " \"" + derivedType + "\"");
                    } else {
                        sb.append("\t\t" + derivedType);
                    }
                    ConfigTrace.Trace(TRACEKEY, sb.toString());
                    // The buffer is emptied so the next row starts fresh.
                    sb.delete(0, sb.length());
                    mixFlag = false;
                    derivedType = "Please examine and take action accordingly";
                }
            }
            // Variant re-derivations run first, then Variability Group, then the instance-less
            // default; the first failing MQL command stops the remaining ones.
            if (variantTypes.size() > 0) {
                updateDerivedFromType(context, Arrays.asList(variantTypes.toArray(new String[0])), TYPE_VARIANT);
            }

            if (groupTypes.size() > 0) {
                //to derive from "Variability Group"
                updateDerivedFromType(context, Arrays.asList(groupTypes.toArray(new String[0])), TYPE_VARIABILITY_GROUP);
            }
            if (featureDevList != null && featureDevList.size() > 0) {
                // Subtypes from the derivative list with no instance in the query are those left
                // after removing all three classified sets. Example: list [A, B, C] with A Single
                // and B Mix leaves [C], which is re-derived from Variant.
                List<String> filteredList = featureDevList.stream().filter(e -> !variantTypes.contains(e)).collect(Collectors.toList());
                filteredList = filteredList.stream().filter(e -> !groupTypes.contains(e)).collect(Collectors.toList());
                filteredList = filteredList.stream().filter(e -> !mixTypes.contains(e)).collect(Collectors.toList());

                if (filteredList != null && filteredList.size() > 0) {
                    ConfigTrace.Trace(TRACEKEY, "##");
                    ConfigTrace.Trace(TRACEKEY, "##");
                    ConfigTrace.Trace(TRACEKEY, "##\tMigrating subtype(s) that does not have an instance object in the below list to Variant (default):");
                    ConfigTrace.Trace(TRACEKEY, "##");
                    //to migrate to "Variant" by default for the subtype if it does not have instance object
                    filteredList.forEach(e -> {
                        ConfigTrace.Trace(TRACEKEY, "##\t\t\t" + e);
                    });

                    updateDerivedFromType(context, filteredList, TYPE_VARIANT);
                }
            }

            ConfigTrace.Trace(TRACEKEY, "##");
            ConfigTrace.Trace(TRACEKEY, "################################################################################################################################");
            ConfigTrace.Trace(TRACEKEY, "################################################################################################################################");
            ConfigTrace.Trace(TRACEKEY, "\n\n");

            long endTime = System.currentTimeMillis();

            // The logged value is the elapsed time in milliseconds since the query started, not an
            // absolute end time.
            ConfigTrace.Trace(TRACEKEY, "createObjectIterator End at : " + (endTime - startTime));


        } catch (Exception ex) {
            // Any failure is wrapped in a new Exception that keeps the original as its cause.
            throw new Exception(ex);
        }
        ConfigTrace.TraceOut(TRACEKEY);
    }

    /**
     * Prints the 'derivative' select of a type when isTypePrint is true, or of a relationship when
     * it is false, then drops each name found in excludeTypes by exact match. Returns null, not an
     * empty list, when MQL prints nothing.
     */
    private List<String> getDerivatives(Context context, boolean isTypePrint, String typeName, List<String> excludeTypes) throws Exception {
        ConfigTrace.TraceIn(TRACEKEY, "getDerivatives");
        List<String> devList = null;
        try {
            String sDerivatives = MqlUtil.mqlCommand(context, "print " + (isTypePrint ? "type" : "rel") + " $1 select $2 dump", new String[]{typeName, "derivative"});

            if (sDerivatives != null && sDerivatives.length() > 0) {
                // The dumped value is comma-separated. Example: 'Variant,MyFeature,Variant
                // Parameter' with Variant and Variant Parameter excluded gives [MyFeature].
                String[] derivatives = sDerivatives.split(",");
                devList = Arrays.asList(derivatives).stream().filter(e -> !excludeTypes.contains(e)).collect(Collectors.toList());
            }
        } catch (Exception ex) {
            throw new Exception(ex);
        }

        ConfigTrace.TraceOut(TRACEKEY);
        return devList;
    }

    /**
     * Runs one 'mod type ... derived ...' MQL command per name, in list order, so each type
     * derives from derivedFromType. A failure stops the loop and is rethrown wrapped; commands
     * already run in the loop are not reversed by this method.
     */
    private void updateDerivedFromType(Context context, List<String> types, String derivedFromType) throws Exception {
        ConfigTrace.TraceIn(TRACEKEY, "updateDerivedFromType");
        try {
            for (String typeName : types) {
                MqlUtil.mqlCommand(context, "mod type $1 derived $2", new String[]{typeName, derivedFromType});
            }
        } catch (Exception ex) {
            throw new Exception(ex);
        }
        ConfigTrace.TraceOut(TRACEKEY);
    }
}
