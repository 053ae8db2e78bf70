/*
 * Builds small legacy workspace documents as strings, runs them through convertWorkspaces and
 * reads the output back with XMLTools to check the converted tree. workspace() wraps each
 * component fragment, preceded by an ATFCM owner, in one RestorableWorkspace under a list root.
 * convert() passes the text as UTF-8 bytes with true, the id "file-1" and a set that collects
 * forecast file ids, or null. The Node lookups by name also search nested elements, so the checks
 * can reach components and queries straight from the root.
 */
package selveria.cfmu.chmi.workspace.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

/**
 * WorkspaceConversionServiceImpl converting small legacy (HMI3) workspaces.
 */
public class WorkspaceConversionServiceImplTest {

    private static final String WS = "selveria.cfmu.chmi.desktop.RestorableWorkspace";

    private static final String COMPONENT = "selveria.cfmu.chmi.desktop.RestorableWorkspaceComponent";

    private static final String ATFCM = "selveria.cfmu.cua.domain.atfcm.";

    /**
     * Each fragment must be complete, indented XML; it is placed after the owner element of its
     * component.
     */
    private static String workspace(String name, String... components) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<list>\n  <" + WS + ">\n"
                + "    <name>" + name + "</name>\n    <components>\n");
        for (String component : components) {
            xml.append("      <" + COMPONENT + ">\n        <owner>ATFCM</owner>\n" + component + "      </" + COMPONENT + ">\n");
        }
        return xml.append("    </components>\n  </" + WS + ">\n</list>\n").toString();
    }

    /**
     * The set may be null, as in the bounds test, when no forecast ids are expected.
     */
    private static String convert(String legacy, Set<String> forecastFileIds) throws Exception {
        return new WorkspaceConversionServiceImpl().convertWorkspaces(
                new ByteArrayInputStream(legacy.getBytes(StandardCharsets.UTF_8)), true, "file-1", forecastFileIds);
    }

    @Test
    public void legacyBoundsBecomeBoundsAndStates() throws Exception {
        // The escaped ampersand in the legacy name must read back as a single "&".
        String legacy = workspace("Flows &amp; more", "        <externalized>true</externalized>\n"
                + "        <boundsOnScreen><x>10</x><y>20</y><width>300</width><height>200</height></boundsOnScreen>\n");

        Node converted = XMLTools.getTreeFromDocument(convert(legacy, null).getBytes(StandardCharsets.UTF_8));

        assertEquals("Flows & more", converted.getChildrenByName("name").get(0).getText());
        Node component = converted.getChildrenByName(COMPONENT).get(0);
        // The externalized flag and boundsOnScreen are gone, replaced by one boundsAndStates
        // element after the owner.
        assertEquals("[owner, boundsAndStates]", names(component.getChildren()));
        Node boundsAndStates = component.getChildren().get(1);
        // Six children in this fixed order.
        assertEquals("[bounds, stateExternalization, stateMaximization, stateIconification, validationStateMinWidth, "
                + "validationStateMinHeight]", names(boundsAndStates.getChildren()));
        Node bounds = boundsAndStates.getChildren().get(0);
        assertEquals("[x, y, width, height]", names(bounds.getChildren()));
        // The legacy values 10, 20, 300 and 200 are copied in order into x, y, width and height.
        assertEquals("10 20 300 200", bounds.getChildren().get(0).getText() + " " + bounds.getChildren().get(1).getText()
                + " " + bounds.getChildren().get(2).getText() + " " + bounds.getChildren().get(3).getText());
        // Child 1 is stateExternalization, which takes the legacy externalized value.
        assertEquals("true", boundsAndStates.getChildren().get(1).getText());
    }

    /**
     * Gives the names in list order in List.toString form, such as "[owner, boundsAndStates]".
     */
    private static String names(List<Node> nodes) {
        List<String> names = new ArrayList<>();
        for (Node node : nodes) {
            names.add(node.getName());
        }
        return names.toString();
    }

    @Test
    public void legacyQueriesAreConverted() throws Exception {
        // Five components: a flight query with a discriminator and forecast flag N, a traffic
        // volume query with one id, a monitoring query, and two flight queries with one AO id
        // each.
        String legacy = workspace("W",
                "        <parameters class=\"Chromosome\">\n          <destination>PREDICT</destination>\n"
                        + "          <query class=\"" + ATFCM + "DbqFlightGeneral\">\n"
                        + "            <discriminator>7</discriminator>\n"
                        + "            <__includeForecastFlights>N</__includeForecastFlights>\n"
                        + "          </query>\n        </parameters>\n",
                "        <parameters class=\"Chromosome\">\n"
                        + "          <query class=\"" + ATFCM + "DbqTvActivation\"><__tvid>EGLLARR</__tvid></query>\n"
                        + "        </parameters>\n",
                "        <parameters class=\"Chromosome\">\n"
                        + "          <query class=\"" + ATFCM + "DbqCasaMonitoring\">\n"
                        + "            <__queryPeriod><x>1</x></__queryPeriod>\n"
                        + "            <__onlyActiveRegulations>Y</__onlyActiveRegulations>\n"
                        + "            <__tvSets/>\n          </query>\n        </parameters>\n",
                aoIdQuery("AO1"), aoIdQuery("AO2"));
        Set<String> forecastFileIds = new HashSet<>();

        Node converted = XMLTools.getTreeFromDocument(convert(legacy, forecastFileIds).getBytes(StandardCharsets.UTF_8));

        // The discriminator is dropped wherever it appears.
        assertTrue(converted.getChildrenByName("discriminator").isEmpty());
        List<Node> queries = converted.getChildrenByName("query");
        // The five queries come back in document order, which the indexes below rely on.
        assertEquals(5, queries.size());
        assertEquals("Y", queries.get(0).getChildrenByName("__includeForecastFlights").get(0).getText());
        // The N forecast flag becomes Y and the file id is recorded once, the only query carrying
        // that flag being the first.
        assertEquals("[file-1]", forecastFileIds.toString());
        assertTrue(queries.get(1).getChildrenByName("__tvid").isEmpty());
        // The single __tvid becomes a __tvids list holding one string.
        assertEquals("EGLLARR", queries.get(1).getChildrenByName("__tvids").get(0).getChildrenByName("string").get(0).getText());
        Node measure = queries.get(2);
        // The monitoring query becomes a measure query directly under parameters, keeps its period
        // and active-regulations flag, and gains the REGULATION_MEASURE type.
        assertEquals(ATFCM + "DbqRetrieveMeasure", measure.getAttribute("class"));
        assertEquals("parameters", measure.getParent().getName());
        assertEquals("1", measure.getChildrenByName("__queryPeriod").get(0).getChildrenByName("x").get(0).getText());
        assertEquals("Y", measure.getChildrenByName("__onlyActiveRegulations").get(0).getText());
        assertEquals("REGULATION_MEASURE", measure.getChildrenByName("__type").get(0).getText());
        // __tvSets is kept.
        assertFalse(converted.getChildrenByName("__tvSets").isEmpty());
        // each single AO id becomes a list of one
        assertTrue(converted.getChildrenByName("__aoId").isEmpty());
        // Queries 3 and 4 hold AO1 and AO2, hence "AO" + (i - 2).
        for (int i = 3; i < 5; i++) {
            List<Node> aoIds = queries.get(i).getChildrenByName("__aoIds");
            assertEquals(1, aoIds.size());
            assertEquals("AO" + (i - 2), aoIds.get(0).getChildrenByName("string").get(0).getText());
        }
    }

    /**
     * The fragment also carries an empty __flightQueryFields element next to the AO id.
     */
    private static String aoIdQuery(String aoId) {
        return "        <parameters class=\"Chromosome\">\n          <query class=\"" + ATFCM + "DbqFlightGeneral\">\n"
                + "            <__aoId>" + aoId + "</__aoId>\n            <__flightQueryFields></__flightQueryFields>\n"
                + "          </query>\n        </parameters>\n";
    }
}
