/*
 * Converts a saved workspace document from older layouts to the current one. The raw bytes are
 * parsed into a Node tree. Each top-level query element is then restructured according to its
 * class attribute, and in legacy mode component window bounds are also rewritten, before the tree
 * is printed back to text. In legacy mode the printed text then passes through ordered string
 * rewrites that rename values and class names and splice in missing elements, some of them per
 * RestorableWorkspaceComponent chunk. The counter field is state reset at the start of each
 * conversion and incremented only by the forecast-flight conversion.
 */
package selveria.cfmu.chmi.workspace.impl;

import selveria.cfmu.chmi.model.BoundsAndStates;
import selveria.cfmu.chmi.workspace.WorkspaceConversionService;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.Vector;

public class WorkspaceConversionServiceImpl implements WorkspaceConversionService {

    /**
     * Counts __includeForecastFlights values switched to Y during the current call. It is reset to
     * zero at the start of each convertWorkspaces call and printed once the query loop ends.
     */
    private int includeForecastFlightsChangeCount;

    /**
     * Order matters: the tree edits (legacy removals, per-query conversions, bounds rewrite) run
     * before printing and the text rewrites run afterwards, so the string steps see queries that
     * are already restructured.
     */
    @Override
    public String convertWorkspaces(InputStream aInputStream,
                                    boolean aHmi3Version,
                                    String aFileId,
                                    Set<String> aForecastFileIds)
            throws IOException
    {
        // Reset per call so the printed count covers only this document.
        includeForecastFlightsChangeCount = 0;

        byte[] content;
        // The whole stream is read into memory first; it is not closed here, so the caller keeps
        // ownership of it.
        content = getBytes(aInputStream);

        Node rootNode = XMLTools.getTreeFromDocument(content);

        boolean changed = false;

        if (aHmi3Version)
        {
            // remove all discriminator values in the save file
            if (rootNode != null)
            {
                // Removes every element with this name at any depth, together with its subtree.
                removeAllOccurrencies(rootNode, "discriminator");
            }

            // remove all __costModifiers values in the save file
            if (rootNode != null)
            {
                removeAllOccurrencies(rootNode, "__costModifiers");
            }
        }

        // The legacy removals above test for null themselves because this check comes after them.
        // A document with no parsable root is reported with its file id in the IOException.
        if (rootNode == null)
        {
            throw new IOException("No workspace XML in " + aFileId);
        }
        // Only direct children of the root named query are converted; query elements nested deeper
        // are left as they are.
        Vector<Node> queries = rootNode.getChildrenByName("query");
        for (Node nextQuery : queries)
        {
            Node newQuery = null;
            // A Java string switch throws NullPointerException when its selector is null, so every
            // query is expected to carry a class attribute.
            switch (nextQuery.getAttribute("class"))
            {
                // DbqFlightGeneral and DbqCountGeneral must
                // set __includeForecastFlights from ihm's chromosome
                case "selveria.cfmu.cua.domain.atfcm.DbqFlightGeneral":
                case "selveria.cfmu.cua.domain.atfcm.DbqExtraInfo":
                case "selveria.cfmu.cua.domain.atfcm.DbqCountGeneral":
                    // The |= keeps changed true once any query has been converted.
                    changed |= convertIncludeForecastFlights(nextQuery,
                                                             aFileId,
                                                             aForecastFileIds);
                    break;
                case "selveria.cfmu.cua.domain.atfcm.DbqTvActivation":
                    changed |= convertDbqTvActivationTvIds(nextQuery);
                    break;
                case "selveria.cfmu.cua.domain.atfcm.DbqModTvActivation":
                    changed |= convertDbqModTvActivationTvIds(nextQuery);
                    break;
                case "selveria.cfmu.cua.domain.atfcm.DbqLocationCapacity":
                    changed |= convertDbqLocationCapacityLocations(nextQuery);
                    break;
                case "selveria.cfmu.cua.domain.atfcm.DbqModLocationCapacity":
                    changed |= convertDbqModLocationCapacityLocations(nextQuery);
                    break;
                case "selveria.cfmu.cua.domain.atfcm.DbqTvOtmv":
                    changed |= convertDbqTvOtmv(nextQuery);
                    break;
                case "selveria.cfmu.cua.domain.atfcm.DbqModTvOtmv":
                    changed |= convertDbqModTvOtmv(nextQuery);
                    break;
                // DbqRgData and DbqCasaMonitoring are replaced only in legacy mode; otherwise
                // newQuery stays null and the query is kept untouched.
                case "selveria.cfmu.cua.domain.atfcm.DbqRgData":
                    // legacy query, replaced by DbqRetrieveMeasure
                    if (aHmi3Version) newQuery = convertDbqRgDataToDbqRetrieveMeasure(nextQuery);
                    break;
                case "selveria.cfmu.cua.domain.atfcm.DbqCasaMonitoring":
                    // legacy query, replaced by DbqRetrieveMeasure
                    if (aHmi3Version) newQuery = convertDbqCasaMonitoringToDbqRetrieveMeasure(nextQuery);
                    break;
                default:
                    break;
            }
            // The replacement is done through the old query's parent. newQuery was built with no
            // parent and holds nodes taken from the old query.
            if (newQuery != null) {
                // query replaced
                nextQuery.getParent().replaceNode(newQuery);
            }
        }
        // Counts only switches of existing values to Y, not __includeForecastFlights elements
        // created from scratch.
        System.out.println("Number changed: " + includeForecastFlightsChangeCount);

        if (aHmi3Version)
        {
           // Runs on the tree before printing so that the new boundsAndStates elements appear in
           // the output XML.
           updateBoundsAndStates(rootNode);
        }

        // From here on the legacy steps work on the printed text, not on the tree.
        String xml = XMLTools.printoutXml(rootNode, 0);

        if (aHmi3Version)
        {
            // rename DIVERTED_ADES to FILED_ADES
            if (xml.indexOf("DIVERTED_ADES") != -1)
            {
                // Plain text replacement, so every occurrence anywhere in the document changes,
                // including occurrences inside longer names or values.
                xml = xml.replace("DIVERTED_ADES", "FILED_ADES");
            }

            // replace the 'Shift' setting with 'Auto Shift'
            if (xml.indexOf("<string>Shift</string>") != -1)
            {
                xml = xml.replace("<string>Shift</string>", "<string>Auto Shift</string>");
            }

            // migrate each single AO id to a list of AO ids
            while (xml.indexOf("<__aoId>") != -1)
            {
                // Each pass rewrites the first remaining single-id pair. The new <__aoIds> tag
                // does not contain the substring <__aoId> because the next character is 's', not
                // '>', so the loop ends once all single tags are gone. Example:
                // <__aoId>ABC</__aoId> becomes <__aoIds><string>ABC</string></__aoIds>.
                int tagStart = xml.indexOf("<__aoId>");
                // Assumes the first closing tag belongs to the first opening tag. Without a
                // closing tag tagEnd is -1, and substring throws StringIndexOutOfBoundsException.
                int tagEnd = xml.indexOf("</__aoId>");

                String body = xml.substring(tagStart + "<__aoId>".length(), tagEnd);

                xml = xml.substring(0, tagStart)
                    + "<__aoIds><string>" + body + "</string></__aoIds>"
                    + xml.substring(tagEnd + "</__aoId>".length())
                    ;
            }

            // add missing AO ids to flight list queries
            if (xml.indexOf("DbqFlightGeneral") != -1)
            {
                // Runs after the single-id migration, so a component whose id was just converted
                // already contains __aoIds and gets no extra empty element.
                xml = addAoIdsToFlightListQueries(xml);
            }

            // Migration of renamed classes
            if (xml.indexOf("selveria.cfmu.cua.domain.atfcm.AuaTvMonitoringList") != -1)
            {
                xml = xml.replace("selveria.cfmu.cua.domain.atfcm.AuaTvMonitoringList",
                                  "selveria.cfmu.cua.domain.atfcm.ConfigurableAirspaceTvMonitoringList");
            }
            if (xml.indexOf("selveria.cfmu.cua.domain.atfcm.MonitoredAuaTV") != -1)
            {
                xml = xml.replace("selveria.cfmu.cua.domain.atfcm.MonitoredAuaTV",
                                  "selveria.cfmu.cua.domain.atfcm.MonitoredConfigurableAirspaceTV");
            }

            // Remove ENTRY_FLIGHT_LEVEL
            // Add LOCATION_FLIGHT_LEVEL
            xml = xml.replace("ENTRY_FLIGHT_LEVEL", "LOCATION_FLIGHT_LEVEL");

            // Add CURRENTLY_USED_TAXI_TIME and YOYO_FLIGHT_FOR_LOCATION
            // to flight query fields where missing
            xml = addFlightQueryFields(xml, "CURRENTLY_USED_TAXI_TIME");
            // Both fields are added after ENTRY_FLIGHT_LEVEL has been renamed. Each field is
            // checked and inserted independently for each flight-list component.
            xml = addFlightQueryFields(xml, "YOYO_FLIGHT_FOR_LOCATION");
        }

        return xml;
    }

    /**
     * Recursion stops at a node whose children are null. A matching child is dropped with its
     * whole subtree and is not searched further; any other child is searched recursively.
     */
    private void removeAllOccurrencies(Node current, String tagName)
    {
        if (current.getChildren() != null)
        {
            // have to use index in reverse order:
            // at index i: if element is to be removed, the one previously at (i + 1)
            // is now at i (and the one at (i + 1) now is some nextItem, which should
            // be checked in the next loop step)
            for (int i = current.getChildren().size() - 1;
                 current.getChildren() != null && i >= 0; i--)
            {
                // Matching uses the exact element name, so 'discriminator' matches but
                // 'discriminatorType' does not.
                if (current.getChildren().elementAt(i).getName().equals(tagName))
                {
                    current.getChildren().removeElementAt(i);
                }
                else
                {
                    removeAllOccurrencies(
                        current.getChildren().elementAt(i), tagName);
                }
            }
        }
    }

    /**
     * Converts query's __includeForecastFlights value
     * based on (parent) chromosome's destination value.
     *
     * @param query
     * @param aFlightFileId
     * @param aFilesWithFlightsChanged
     */
    private boolean convertIncludeForecastFlights(Node query, String aFlightFileId,
                                               Set<String> aFilesWithFlightsChanged) {
        boolean changed = false;
        // The destination comes from the first destination child of the query's parent. When there
        // is none, destination stays null and isPredict is false.
        String destination = null;
        Vector<Node> destinations = query.getParent().getChildrenByName("destination");
        if (!destinations.isEmpty()) {
            destination = destinations.get(0).getText();
        }
        Vector<Node> values = query.getChildrenByName("__includeForecastFlights");
        boolean isPredict = "PREDICT".equals(destination);
        if (!values.isEmpty())
        {
            // aready set - test if the value needs to be changed
            Node includeForecastFlights = values.get(0);
            // Only a switch to Y happens here. Example: a PREDICT destination with stored N
            // becomes Y, increments the counter and records the file id. A non-PREDICT query keeps
            // whatever value is stored and reports no change.
            if (isPredict && !includeForecastFlights.getText().equals("Y"))
            {
                // ihm with destination predict having flights not including
                // forecast flights - change it here
                includeForecastFlights.setText("Y");
                includeForecastFlightsChangeCount++;
                // A null set is allowed; the counter is still incremented.
                if (aFilesWithFlightsChanged != null)
                {
                    aFilesWithFlightsChanged.add(aFlightFileId);
                }
                changed = true;            }
        } else {
            // not set yet
            Node includeForecastFlights = new Node(query, "__includeForecastFlights", null);
            if (isPredict)
                includeForecastFlights.addText("Y");
            else includeForecastFlights.addText("N");
            changed = true;
        }
        return changed;
    }

    /**
     * When __tvids already exists nothing is touched and false is returned. Otherwise __tvids is
     * created with the query as parent and receives at most the text of the first __tvid as a
     * string child. Any further __tvid elements remain in the query. With no __tvid at all,
     * __tvids stays empty and the result is still true.
     */
    private static boolean convertDbqTvActivationTvIds(Node query)
    {
        boolean changed = false;

        if (query.getChildrenByName("__tvids").isEmpty())
        {
            Node tvids = new Node(query, "__tvids", null);
            Vector<Node> oldTvids = query.getChildrenByName("__tvid");
            if (!oldTvids.isEmpty())
            {
                // replace first occurence of tvid with string element in tvids
                Node oldTvid = oldTvids.get(0);
                Node tvid = new Node(tvids, "string", null);
                tvid.setText(oldTvid.getText());
                query.removeChild(oldTvid);
            }

            changed = true;
        }
        return changed;
    }

    /**
     * Skipped once __tvsWithTacticalTvActivations exists. Otherwise all __tvid elements and then
     * all __tacticalTvActivations elements are moved, in that order, into one
     * TvWithTacticalTvActivations entry, so the flat fields become a single-entry list.
     */
    private static boolean convertDbqModTvActivationTvIds(Node query)
    {
        boolean changed = false;

        if (query.getChildrenByName("__tvsWithTacticalTvActivations").isEmpty())
        {
            // replace the two occurences of tvids and tacticalTvsActivations
            // with single element
            Node tvsWithTacticalTvActivations =
                    new Node(query, "__tvsWithTacticalTvActivations", null);

            Node tvsWithTacticalTvActivation =
                    new Node(tvsWithTacticalTvActivations,
                             "selveria.cfmu.cua.domain.atfcm.TvWithTacticalTvActivations",
                             null);

            for (Node tvid : query.getChildrenByName("__tvid"))
            {
                // Each node is added to the new entry before it is removed from the query.
                tvsWithTacticalTvActivation.addChild(tvid);
                query.removeChild(tvid);
            }

            for (Node tactivalTvActivations : query.getChildrenByName("__tacticalTvActivations"))
            {
                tvsWithTacticalTvActivation.addChild(tactivalTvActivations);
                query.removeChild(tactivalTvActivations);
            }

            changed = true;
        }

        return changed;
    }

    /**
     * Skipped once __locations exists. Only the first __selection is converted: a new location
     * element named after its class attribute receives its children, and that __selection is
     * removed, while any further __selection elements stay. Returns true whenever __locations had
     * to be created, even if it ends up empty.
     */
    private static boolean convertDbqLocationCapacityLocations(Node query)
    {
        boolean changed = false;

        if (query.getChildrenByName("__locations").isEmpty())
        {
            // simply put selections to locations
            Node locations = new Node(query, "__locations", null);
            Vector<Node> selections = query.getChildrenByName("__selection");

            if (!selections.isEmpty())
            {
                Node selection = selections.get(0);
                // The element name is the selection's class attribute, so the location is written
                // out under that class name rather than as a __selection field.
                Node location = new Node(locations, selection.getAttribute("class"), null);
                for (Node selectionChild : selection.getChildren())
                {
                    location.addChild(selectionChild);
                }

                query.removeChild(selection);
            }

            changed = true;
        }

        return changed;
    }

    /**
     * Skipped once __locationsWithTacticalCapacities exists. Unlike the plain location conversion,
     * every __tacticalCapacities element and every __selection element is moved whole, in that
     * order, under one LocationWithTacticalCapacities entry.
     */
    private static boolean convertDbqModLocationCapacityLocations(Node query)
    {
        boolean changed = false;

        if (query.getChildrenByName("__locationsWithTacticalCapacities").isEmpty())
        {
            // put the elements together to locationWithTacticalCapacity

            Node locationsWithTacticalCapacities =
                    new Node(query, "__locationsWithTacticalCapacities", null);
            Node locationWithTacticalCapacity =
                    new Node(locationsWithTacticalCapacities,
                             "selveria.cfmu.cua.domain.atfcm.LocationWithTacticalCapacities",
                             null);

            // Both lists are fetched before any removal, so moving the tactical capacities first
            // does not change which selections are moved.
            Vector<Node> selections = query.getChildrenByName("__selection");
            Vector<Node> tacticalCapacities = query.getChildrenByName("__tacticalCapacities");
            for (Node tacticalCapacity : tacticalCapacities)
            {
                locationWithTacticalCapacity.addChild(tacticalCapacity);
                query.removeChild(tacticalCapacity);
            }
            for (Node selection : selections)
            {
                locationWithTacticalCapacity.addChild(selection);
                query.removeChild(selection);
            }

            changed = true;
        }

        return changed;
    }

    /**
     * Skipped once __tvsWithDuration exists. All __tvid, then __duration, then __durationNull
     * elements are moved, in that order, into one TvWithDuration entry of the new list.
     */
    private static boolean convertDbqTvOtmv(Node query)
    {
        boolean changed = false;

        if (query.getChildrenByName("__tvsWithDuration").isEmpty())
        {
            Node tvsWithDurations =
                new Node(query, "__tvsWithDuration", null);

            Node tvsWithDuration =
                new Node(tvsWithDurations,
                         "selveria.cfmu.cua.domain.atfcm.TvWithDuration",
                         null);

            for (Node tvid : query.getChildrenByName("__tvid"))
            {
                tvsWithDuration.addChild(tvid);
                query.removeChild(tvid);
            }

            for (Node duration : query.getChildrenByName("__duration"))
            {
                tvsWithDuration.addChild(duration);
                query.removeChild(duration);
            }

            for (Node durationNull : query.getChildrenByName("__durationNull"))
            {
                tvsWithDuration.addChild(durationNull);
                query.removeChild(durationNull);
            }

            changed = true;
        }

        return changed;
    }

    /**
     * Same grouping as convertDbqTvOtmv, but into a TvWithDurationAndTacticalOTVMVs entry, with
     * the tactical OTMV elements moved last.
     */
    private static boolean convertDbqModTvOtmv(Node query)
    {
        boolean changed = false;

        if (query.getChildrenByName("__tvsWithDurationAndTacticalOTVMVs").isEmpty())
        {
            Node tvsWithDurationAndTacticalOTVMVs =
                new Node(query, "__tvsWithDurationAndTacticalOTVMVs", null);

            Node tvsWithDurationAndTacticalOTVMV =
                new Node(tvsWithDurationAndTacticalOTVMVs,
                         "selveria.cfmu.cua.domain.atfcm.TvWithDurationAndTacticalOTVMVs",
                         null);

            for (Node tvid : query.getChildrenByName("__tvid"))
            {
                tvsWithDurationAndTacticalOTVMV.addChild(tvid);
                query.removeChild(tvid);
            }

            for (Node duration : query.getChildrenByName("__duration"))
            {
                tvsWithDurationAndTacticalOTVMV.addChild(duration);
                query.removeChild(duration);
            }

            for (Node durationNull : query.getChildrenByName("__durationNull"))
            {
                tvsWithDurationAndTacticalOTVMV.addChild(durationNull);
                query.removeChild(durationNull);
            }

            // move __tacticalOtmvs, renamed to __tacticalOTMVs
            for (Node tacticalOtmvs : query.getChildrenByName("__tacticalOtmvs"))
            {
                // Renamed before the move so the child is written under its new name.
                tacticalOtmvs.setName("__tacticalOTMVs");
                tvsWithDurationAndTacticalOTVMV.addChild(tacticalOtmvs);
                query.removeChild(tacticalOtmvs);
            }

            changed = true;
        }

        return changed;
    }

    /**
     * Requires __regulationId and __time children; Vector.get(0) throws
     * ArrayIndexOutOfBoundsException when either is missing. Builds a parentless
     * DbqRetrieveMeasure query. Its measure list holds one REGULATION_MEASURE entry with the old
     * regulation id. Its query period uses the old __time as the date, with wef and unt times of
     * 0. It sets __onlyActiveRegulations and __includeProposalMeasures to N and has an empty
     * __tvSets.
     */
    private static Node convertDbqRgDataToDbqRetrieveMeasure(Node query)
    {
        String regulationIdString =
            query.getChildrenByName("__regulationId").get(0).getText();

        Node timeNode = query.getChildrenByName("__time").get(0);

        Node result = new Node(null, "query", null);
        result.setAttribute("class", "selveria.cfmu.cua.domain.atfcm.DbqRetrieveMeasure");

        Node measureIds =
            new Node(result, "__measureIds", null);
        Node measureTypeAndId =
            new Node(measureIds, "selveria.cfmu.cua.domain.atfcm.MeasureTypeAndId", null);
        Node discriminant =
            new Node(measureTypeAndId, "__discriminant", null);
        discriminant.addText("REGULATION_MEASURE");
        Node regulationMeasure =
            new Node(measureTypeAndId, "__REGULATION__MEASURE", null);
        Node regulationId =
            new Node(regulationMeasure, "__regulationId", null);
        regulationId.addText(regulationIdString);

        Node queryPeriod =
            new Node(result, "__queryPeriod", null);
        Node date =
            new Node(queryPeriod, "__date", null);
        // The __time node object from the old query is passed to addChild instead of having its
        // text rebuilt.
        date.addChild(timeNode);
        Node dateTimeNullNode =
            new Node(date, "__timeNull", null);
        dateTimeNullNode.addText("false");
        Node wef =
            new Node(queryPeriod, "__wefTime", null);
        Node wefTime =
            new Node(wef, "__time", null);
        wefTime.addText("0");
        Node wefTimeNullNode =
            new Node(wef, "__timeNull", null);
        wefTimeNullNode.addText("false");
        Node unt =
            new Node(queryPeriod, "__untTime", null);
        Node untTime =
            new Node(unt, "__time", null);
        untTime.addText("0");
        Node untTimeNullNode =
            new Node(unt, "__timeNull", null);
        untTimeNullNode.addText("false");

        Node onlyActiveRegulations =
            new Node(result, "__onlyActiveRegulations", null);
        onlyActiveRegulations.addText("N");
        Node includeProposalMeasures =
            new Node(result, "__includeProposalMeasures", null);
        includeProposalMeasures.addText("N");
        new Node(result, "__tvSets", null);

        return result;
    }

    /**
     * Requires __queryPeriod, __onlyActiveRegulations and __tvSets children, each taken from the
     * first match; a missing one makes get(0) throw. Those three are carried over, proposals are
     * set to N, the type is REGULATION_MEASURE, and __measureIds is left empty.
     */
    private static Node convertDbqCasaMonitoringToDbqRetrieveMeasure(Node query)
    {
        Node result = new Node(null, "query", null);
        result.setAttribute("class", "selveria.cfmu.cua.domain.atfcm.DbqRetrieveMeasure");

        // result.__queryPeriod = query.__queryPeriod
        result.addChild(query.getChildrenByName("__queryPeriod").get(0));

        // result.__onlyActiveRegulations = query.__onlyActiveRegulations
        result.addChild(query.getChildrenByName("__onlyActiveRegulations").get(0));

        // result.__tvSets = query.__tvSets
        result.addChild(query.getChildrenByName("__tvSets").get(0));

        Node includeProposalMeasures =
            new Node(result, "__includeProposalMeasures", null);
        includeProposalMeasures.addText("N");

        Node type =
            new Node(result, "__type", null);
        type.addText("REGULATION_MEASURE");

        // for the measureIds, empty element is added
        new Node(result, "__measureIds", null);

        return result;
    }

    /**
     * Src is the whole workspace XML content; for each
     * DbqFlightGeneral that does not have __aoIds,
     * the node is added.
     *
     * @param src
     * @return String with added nodes
     */
    private static String addAoIdsToFlightListQueries(String src)
    {
        // Splits the text into chunks that each end just after a closing
        // RestorableWorkspaceComponent tag, with the last chunk taking whatever remains. The
        // presence checks therefore apply to each component rather than to the whole document.
        String dest = "";
        int parsed = 0;
        while (parsed < src.length())
        {
            int occEnd = src.substring(parsed).indexOf("</selveria.cfmu.chmi.desktop.RestorableWorkspaceComponent>");
            String buffer;
            if (occEnd == -1)
                buffer = src.substring(parsed);
            else buffer = src.substring(parsed, parsed + occEnd + "</selveria.cfmu.chmi.desktop.RestorableWorkspaceComponent>".length());

            boolean isADbqFlightGeneral = buffer.indexOf(
                "<query class=\"selveria.cfmu.cua.domain.atfcm.DbqFlightGeneral\">") != -1;
            // Any occurrence of the text __aoIds in the chunk counts, including the <__aoIds>
            // produced by the earlier single-id migration.
            boolean isAoIdsPresent = buffer.indexOf("__aoIds") != -1;
            // Advanced by the original chunk length before the replacement, so the inserted text
            // does not shift the read position in src.
            parsed += buffer.length();
            // Puts an empty <__aoIds/> before every <__flightQueryFields> in the chunk. A chunk
            // without that tag comes back unchanged.
            if (isADbqFlightGeneral && !isAoIdsPresent)
            {
                // patch on
                buffer = buffer.replace("<__flightQueryFields>",
                                        "<__aoIds/>\n" +
                                        "<__flightQueryFields>");
            }
            dest += buffer;
        }
        return dest;
    }

    /**
     * Src is the whole workspace XML content; for each
     * DbqFlightGeneral that does not have corresponding flightQueryFieldId,
     * the node is added.
     *
     * @param src
     * @param fieldId
     * @return String with added nodes
     */
    private static String addFlightQueryFields(String src, String fieldId) {
        // Uses the same per-component chunking as addAoIdsToFlightListQueries. Example with
        // fieldId X: a flight-list chunk with <__flightQueryFields>A</__flightQueryFields> gets
        // <selveria.cfmu.cua.domain.atfcm.FieldId>X</selveria.cfmu.cua.domain.atfcm.FieldId>
        // appended just before the closing tag. A chunk that already names X inside that block is
        // kept as is.
        StringBuffer dest = new StringBuffer();
        int parsed = 0;
        while (parsed < src.length()) {
            // extract next RestorableWorkspaceComponent
            int occEnd = src.substring(parsed)
                    .indexOf("</selveria.cfmu.chmi.desktop.RestorableWorkspaceComponent>");
            StringBuffer buffer = new StringBuffer();
            if (occEnd == -1)
                buffer.append(src.substring(parsed));
            else buffer.append(src.substring(parsed, parsed + occEnd + "</selveria.cfmu.chmi.desktop.RestorableWorkspaceComponent>".length()));

            // test flag for differrent conditions
            boolean isADbqFlightGeneral = buffer.indexOf(
                "<query class=\"selveria.cfmu.cua.domain.atfcm.DbqFlightGeneral\">") != -1;
            // Only the first __flightQueryFields block of a chunk is examined and extended.
            int flightQueryFieldsStartIndex = buffer.indexOf("<__flightQueryFields>");
            int flightQueryFieldsEndIndex = buffer.indexOf("</__flightQueryFields>");
            // Advanced before the insertion, so the read position stays aligned with the text of
            // src.
            parsed += buffer.length();

            // if it is DbqFlightQueryGeneral
            if (isADbqFlightGeneral &&
                flightQueryFieldsStartIndex != -1 &&
                flightQueryFieldsEndIndex != -1) {
                // The search starts at the block start, and a hit counts only if it lies before
                // the block end, so the id appearing elsewhere in the component does not prevent
                // the insertion. The match is by substring, so a longer id containing fieldId also
                // counts.
                int flightQueryFieldIdIndex = buffer.indexOf(fieldId,
                                                             flightQueryFieldsStartIndex);
                boolean flightQueryFieldIdPresent = flightQueryFieldIdIndex != -1 &&
                                                 flightQueryFieldIdIndex < flightQueryFieldsEndIndex;

                // add fieldid
                if (!flightQueryFieldIdPresent) {
                    // Inserting at the end index makes the new FieldId the last entry inside the
                    // block.
                    buffer.insert(flightQueryFieldsEndIndex,
                                  "<selveria.cfmu.cua.domain.atfcm.FieldId>" +
                                  fieldId +
                                  "</selveria.cfmu.cua.domain.atfcm.FieldId>");
                }
            }
            dest.append(buffer);
        }
        return dest.toString();
    }

    /**
     * Updates all tags named boundsOnScreen and externalized of aNode's children.
     *
     * @param aNode
     */
    private void updateBoundsAndStates(Node aNode)
    {
        // Recursion descends only through list, RestorableWorkspace and components elements; any
        // other element, including a component's own children, is not searched.
        if ("list".equals(aNode.getName())
            || "selveria.cfmu.chmi.desktop.RestorableWorkspace".equals(aNode.getName())
            || "components".equals(aNode.getName()))
        {
            Vector<Node> children = aNode.getChildren();
            if (children != null)
            {
                for (int i = 0; i < children.size(); i++)
                {
                    updateBoundsAndStates(children.elementAt(i));
                }
            }
        }
        else if ("selveria.cfmu.chmi.desktop.RestorableWorkspaceComponent".equals(aNode.getName()))
        {
            // workspace component
            // delete occurences of 'externalized' and 'boundsOnScreen',
            // re-create a new tag 'boundsAndState' with new subtags
            BoundsAndStates boundsAndStates = new BoundsAndStates();

            Vector<Node> children = aNode.getChildren();
            if (children != null)
            {
                for(int i = 0; i < children.size(); i++)
                {
                    Node child = children.elementAt(i);
                    // Boolean.valueOf gives true only for the text 'true', ignoring case; anything
                    // else, null included, gives false.
                    if ("externalized".equals(child.getName()))
                    {
                        boundsAndStates.setStateExternalization(
                            Boolean.valueOf(child.getText()));
                        // The i-- makes the loop revisit the index that now holds the next child,
                        // which would otherwise be skipped.
                        children.remove(i--);
                    }
                    else if ("boundsOnScreen".equals(child.getName()))
                    {
                        // A missing x, y, width or height child leaves that field at the Rectangle
                        // default of 0; non-numeric text makes Integer.valueOf throw
                        // NumberFormatException.
                        Rectangle bounds = new Rectangle();
                        Vector<Node> childChildren = child.getChildren();
                        if (childChildren != null)
                        {
                            for(int j = 0; j < childChildren.size(); j++)
                            {
                                Node boundsChild = childChildren.elementAt(j);
                                if ("x".equals(boundsChild.getName()))
                                {
                                    bounds.x = Integer.valueOf(boundsChild.getText());
                                }
                                else if ("y".equals(boundsChild.getName()))
                                {
                                    bounds.y = Integer.valueOf(boundsChild.getText());
                                }
                                else if ("width".equals(boundsChild.getName()))
                                {
                                    bounds.width = Integer.valueOf(boundsChild.getText());
                                }
                                else if ("height".equals(boundsChild.getName()))
                                {
                                    bounds.height = Integer.valueOf(boundsChild.getText());
                                }
                            }
                        }
                        // setBounds is reached only through a boundsOnScreen child; when there are
                        // several, the last one wins, as with externalized.
                        boundsAndStates.setBounds(bounds);
                        children.remove(i--);
                    }
                }

                // test whether new nodes are to be added
                // - prevent duplicates in newly saved workspaces
                if (boundsAndStates.getBounds() != null)
                {
                    // Example: boundsOnScreen with x 10, y 20, width 300 and height 200 yields
                    // bounds with the same four values. It also gets maximization and
                    // iconification false and both minimum sizes 0.
                    StringBuffer boundsAndStatesXML = new StringBuffer();
                    boundsAndStatesXML.append("<boundsAndStates>");
                    boundsAndStatesXML.append("<bounds>");
                    boundsAndStatesXML.append("<x>");
                    boundsAndStatesXML.append(boundsAndStates.getBounds().x);
                    boundsAndStatesXML.append("</x>");
                    boundsAndStatesXML.append("<y>");
                    boundsAndStatesXML.append(boundsAndStates.getBounds().y);
                    boundsAndStatesXML.append("</y>");
                    boundsAndStatesXML.append("<width>");
                    boundsAndStatesXML.append(boundsAndStates.getBounds().width);
                    boundsAndStatesXML.append("</width>");
                    boundsAndStatesXML.append("<height>");
                    boundsAndStatesXML.append(boundsAndStates.getBounds().height);
                    boundsAndStatesXML.append("</height>");
                    boundsAndStatesXML.append("</bounds>");
                    boundsAndStatesXML.append("<stateExternalization>");
                    boundsAndStatesXML.append(boundsAndStates.isStateExternalization());
                    boundsAndStatesXML.append("</stateExternalization>");
                    boundsAndStatesXML.append("<stateMaximization>false</stateMaximization>");
                    boundsAndStatesXML.append("<stateIconification>false</stateIconification>");
                    boundsAndStatesXML.append("<validationStateMinWidth>0</validationStateMinWidth>");
                    boundsAndStatesXML.append("<validationStateMinHeight>0</validationStateMinHeight>");
                    boundsAndStatesXML.append("</boundsAndStates>");

                    // The element is built as text, parsed into a Node tree by XMLTools and
                    // appended after the component's remaining children.
                    children.add(
                        XMLTools.getTreeFromDocument(
                            boundsAndStatesXML.toString().getBytes()));
                }
            }
        }
    }

    /**
     * Reads until read returns -1, in chunks of up to 16384 bytes. An empty stream yields an empty
     * array, and an IOException from read propagates to convertWorkspaces.
     */
    private static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[16384];

        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
          buffer.write(data, 0, nRead);
        }

        buffer.flush();

        return buffer.toByteArray();
      }
}
