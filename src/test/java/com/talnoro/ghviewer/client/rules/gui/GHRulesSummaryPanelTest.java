/*
 * Stores three rules in a fresh schema and builds the summary panel. Two header clicks on the Name
 * column sort the table in descending order. The test then disables the top row of the view and
 * checks that the disable reaches the rule shown in that row and not the rule at the same model
 * index.
 */
package com.talnoro.ghviewer.client.rules.gui;

import static com.talnoro.ghviewer.SwingTestUtils.button;
import static com.talnoro.ghviewer.SwingTestUtils.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.ghviewer.TestDB;
import com.talnoro.ghviewer.rules.GHRule;
import com.talnoro.ghviewer.rules.GHRuleConfigLoader;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.Test;

/**
 * The rules summary table once sorted.
 */
public class GHRulesSummaryPanelTest
{
    @Test
    public void testDisableActsOnTheSortedRow() throws Exception
    {
        TestDB.freshSchema();
        SimpleXMLConfig ruleSet = new SimpleXMLConfig("ruleSet");
        ruleSet.set("version", GHRuleConfigLoader.VERSION_2);
        // An empty version-2 rule set is loaded first, so the three rules stored next are the ones
        // the table shows.
        GHRuleConfigLoader.loadRulesFromConfig(ruleSet);
        GHRuleConfigLoader.storeRule(new GHRule("alpha", ""));
        GHRuleConfigLoader.storeRule(new GHRule("beta", ""));
        GHRuleConfigLoader.storeRule(new GHRule("gamma", ""));

        GHRulesSummaryPanel panel = new GHRulesSummaryPanel(TestDB.pool("summaryTest"));
        JTable table = find(panel, GHRulesTable.class);
        JTableHeader header = table.getTableHeader();
        // Column 1 is Name. Each click lands 2 pixels inside its header cell.
        Rectangle name = header.getHeaderRect(1);
        for (int i = 0; i < 2; i++)
        {
            // two clicks on Name: descending
            header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, name.x + 2, name.y + 2, 1, false));
        }
        assertEquals("gamma", table.getValueAt(0, 1));
        // the view row is not the model row
        assertFalse("gamma".equals(new GHRulesTableModel().getValueAt(0, 1)));

        // The Disable button acts on the selected view row, which now holds "gamma".
        table.setRowSelectionInterval(0, 0);
        button(panel, "Disable").doClick();

        assertTrue(GHRuleConfigLoader.getRule("gamma").isDisabled());
        assertFalse(GHRuleConfigLoader.getRule("alpha").isDisabled());
        assertFalse(GHRuleConfigLoader.getRule("beta").isDisabled());
    }
}
