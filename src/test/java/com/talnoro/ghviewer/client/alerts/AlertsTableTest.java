/*
 * Seeds a fresh schema with one rule trigger (id 7) and two alerts. Alert 1 belongs to that
 * trigger and is linked to group "ops". Alert 2 has no trigger. The test then checks the table
 * built by AlertComponentSource, the counts that AlertFilter settings produce, acknowledgement
 * through the Read column, and clearing through AlertModifier. Every step acts on the same rows,
 * so the order matters: the acknowledgement comes before the must-be-unread count, and the
 * clearing comes before the must-be-active count.
 */
package com.talnoro.ghviewer.client.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnoro.ghviewer.TestDB;
import com.talnoro.ghviewer.ViewerDbConnectionPool;
import com.talnoro.ghviewer.client.ComponentWithHeader;
import com.talnoro.ghviewer.client.alerts.filter.AlertFilter;
import com.talnoro.ghviewer.client.alerts.filter.AlertGroupModifier;

import java.awt.Component;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The alerts table over a rule alert (in group "ops") and a plug-in alert.
 */
public class AlertsTableTest
{
    /**
     * Counts the alerts that AlertModel reads with the filter's current settings.
     */
    private static int X_count(ViewerDbConnectionPool pool, AlertFilter filter)
    {
        // Must run after each settings change so that getTableFilter reflects the change.
        filter.generateFilter();
        return AlertModel.createModel(pool, filter.getTableFilter()).getCount();
    }

    @Test
    public void testAlertRowIsFilteredAcknowledgedAndCleared() throws Exception
    {
        TestDB.freshSchema();
        ViewerDbConnectionPool pool = TestDB.pool("alertsTest");
        // Alert 1 is stamped now - 1000 and alert 2 is stamped now, so the start interval of now -
        // 500 used below keeps only alert 2.
        long now = System.currentTimeMillis();
        try (Connection cn = TestDB.connect(); Statement st = cn.createStatement())
        {
            st.execute("insert into rulestriggerstatus (triggerid, rulename, identifier, initialtrigger, lasttrigger, status)"
                + " values (7, 'HighCpu', 'host1', " + now + ", " + now + ", 'active')");
            st.execute("insert into rulesalertstatus (alertid, alerttime, triggerid, message, alert_level, acknowledged)"
                + " values (1, " + (now - 1000) + ", 7, 'cpu high', 'high', 'N')");
            // A null trigger id: the table shows "N/A" as this alert's rule, and hiding plug-in
            // alerts leaves only alert 1.
            st.execute("insert into rulesalertstatus (alertid, alerttime, triggerid, message, alert_level, acknowledged)"
                + " values (2, " + now + ", null, 'plug-in says low', 'low', 'N')");
        }
        // The group's id is assigned when the group is created, so the link row below finds that
        // id by the group's name.
        new AlertGroupModifier(pool).createGroup("ops");
        try (Connection cn = TestDB.connect(); Statement st = cn.createStatement())
        {
            st.execute("insert into rulesalertgrouplink (alertid, groupid) select 1, groupid from rulesalertgroup where name = 'ops'");
        }

        // The table from the wizard's source shows both alerts.
        AlertComponentSource source = new AlertComponentSource("Alerts1", pool);
        // The component is a ComponentWithHeader that wraps the AlertPanel. It is handed back to
        // the source in the finally block.
        Component comp = source.createObject(AlertComponentSource.ALERTS_TABLE_COMPONENT, null);
        try
        {
            AlertPanel panel = (AlertPanel)((ComponentWithHeader)comp).getUnderlyingComponent();
            panel.refreshAlertTable();
            // Waits for queued events so the table shows the refreshed rows before it is read.
            SwingUtilities.invokeAndWait(() -> { });
            JTable table = panel.getAlertTable();
            assertEquals(2, table.getRowCount());
            assertEquals("HighCpu", table.getValueAt(0, AlertTableModel.COLUMN_RULE));
            assertEquals("N/A", table.getValueAt(1, AlertTableModel.COLUMN_RULE));
            // Column -1 returns the Alert itself. Its group string is each quoted group name
            // followed by a space.
            assertEquals("'ops' ", ((Alert)table.getValueAt(0, -1)).getGroups());

            AlertFilter filter = new AlertFilter();
            // Each setting is undone before the next one, so each count tests one condition.
            // Hiding plug-in alerts drops alert 2, excluding high drops alert 1, the "ops" group
            // keeps alert 1, and a start at now - 500 keeps alert 2.
            assertEquals(2, X_count(pool, filter));
            filter.setHidePluginAlerts(true);
            assertEquals(1, X_count(pool, filter));
            filter.setHidePluginAlerts(false);
            filter.setIncludeHIGH(false);
            assertEquals(1, X_count(pool, filter));
            filter.setIncludeHIGH(true);
            filter.setUseGroupFilter(true);
            filter.setGroupsSelected("'ops'");
            assertEquals(1, X_count(pool, filter));
            filter.setUseGroupFilter(false);
            filter.setUseIntervalStart(true);
            filter.setStartInterval(now - 500);
            assertEquals(1, X_count(pool, filter));
            filter.setUseIntervalStart(false);

            // Read column: the plug-in alert is acknowledged.
            table.setValueAt(Boolean.TRUE, 1, AlertTableModel.COLUMN_READ);
            filter.setMustBeUnread(true);
            // Alert 2 was acknowledged through the Read column, so only alert 1 is still unread.
            assertEquals(1, X_count(pool, filter));
            filter.setMustBeUnread(false);

            AlertModifier modifier = new AlertModifier();
            modifier.initialise(pool);
            // Both alerts are cleared. Clearing alert 1 also sets trigger 7's status to "cleared",
            // which the query below checks.
            modifier.clearAlert((Alert)table.getValueAt(0, -1));
            modifier.clearAlert((Alert)table.getValueAt(1, -1));
            modifier.uninitialise();
            filter.setMustBeActive(true);
            // No alert is active once both are cleared.
            assertEquals(0, X_count(pool, filter));
            try (Connection cn = TestDB.connect(); Statement st = cn.createStatement();
                ResultSet rs = st.executeQuery("select status from rulestriggerstatus where triggerid = 7"))
            {
                assertTrue(rs.next());
                assertEquals("cleared", rs.getString(1));
            }
            panel.refreshAlertTable();
            SwingUtilities.invokeAndWait(() -> { });
            // After the refresh, the Cleared column has a value for both alerts, the plug-in alert
            // as well as the rule alert.
            assertTrue(table.getValueAt(0, AlertTableModel.COLUMN_CLEARED) != null);
            assertTrue(table.getValueAt(1, AlertTableModel.COLUMN_CLEARED) != null);
        }
        finally
        {
            source.returnObject(AlertComponentSource.ALERTS_TABLE_COMPONENT, comp);
        }
    }
}
