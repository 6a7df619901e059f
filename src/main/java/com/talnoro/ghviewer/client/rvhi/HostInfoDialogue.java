/*
 * Shows details of one host from the rvhi_mrv table in a Swing panel with a host combo box, a
 * group combo box and ten read-only text fields. A data event carrying a host IP, a group or both
 * supplies the statement pool and calls update. update queries the matching rows, puts the given
 * value alone in one combo and fills the other with the query results, then loads the fields for
 * the selected pair through itemStateChanged and updateFields. Changing either combo selection
 * reloads the fields the same way. Clicking the web page field opens or shows its URL.
 */
package com.talnoro.ghviewer.client.rvhi;

import com.talnoro.ghviewer.DateFormatFactory;
import com.talnoro.ghviewer.client.browser.SummaryComponent;
import com.talnoro.jdbc.DbPreparedStatementPool;
import com.talnoro.utils.ElapsedTimeCellRenderer;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.text.JTextComponent;

/**
 * A panel showing all the info about the rvds host.  Allows the user to browse by
 * group, and shows all the info I was able to find about the RVDS Host that
 * is currently selected by the user.
 */

public class HostInfoDialogue extends SummaryComponent
        implements ItemListener {

    /** Name of each field. */
    public static final int HOSTNAME        = 0,
                            CLASS           = 1,
                            HOSTADDR        = 2,
                            UPTIME          = 3,
                            NETWORK         = 4,
                            STARTTIME       = 5,
                            VERSION         = 6,
                            UPDATETIME      = 7,
                            GROUP_ID        = 8,
                            HTTP_URL        = 9;

    /**
     * Labels indexed by the field constants above; each index must match the order in which
     * X_createFields adds a text field, because m_fields.get uses the same constants.
     */
    public static String[] NAMES = {
                                "Host Name",
                                "Class",
                                "Host IP",
                                "Uptime",
                                "Network",
                                "Start Time",
                                "Version",
                                "Update Time",
                                "Group Id",
                                "Web Page",
                            };


    /**
     * One read-only JTextField per field constant, stored in constant order 0 to 9 by
     * X_createFields.
     */
    ArrayList m_fields;
    DateFormat dateFormat = DateFormatFactory.getFormatter();

    /**
     * Set on each onDataEvent call and used by update and updateFields; null until the first data
     * event arrives.
     */
    DbPreparedStatementPool m_pool;


    /**
     * Selecting an item in either combo box fires itemStateChanged, which reloads the fields for
     * the current host and group pair.
     */
    JComboBox m_hosts;
    JComboBox m_groups;



    public HostInfoDialogue() {
        X_buildUI();
    }

    private void X_createFields() {

        m_hosts = new JComboBox<>();
        m_hosts.addItemListener(this);

        m_groups = new JComboBox<>();
        m_groups.addItemListener(this);


        m_fields = new ArrayList<>();
        JTextComponent jtc = null;
        // Builds exactly ten fields so that index i lines up with the constant of value i; only
        // the web page field gets the hand cursor, blue text and click handler.
        for (int i = 0; i < 10; i++) {
            if (i == HTTP_URL) {

                jtc = new JTextField();
                jtc.setEditable(false);
                ((JTextField) jtc).setHorizontalAlignment(SwingConstants.LEFT);
                jtc.setCursor(new Cursor(Cursor.HAND_CURSOR));
                jtc.setForeground(Color.BLUE);
                jtc.addMouseListener( new WebPageAction() );
            }
            else {
                jtc = new JTextField();
                ((JTextField) jtc).setHorizontalAlignment(SwingConstants.LEFT);
                jtc.setEditable(false);
            }
            m_fields.add(jtc);
        }
    }

    private void X_buildUI() {

        X_createFields();

        double hg = 5;
        double vg = 4;
        // In TableLayout, -2.0 means preferred size and -1 fills the remaining space. Columns 1
        // and 5 hold labels at preferred width, and columns 3 and 7 hold the fields and combos,
        // which share the spare width. Row 3 is the filling row between the combos on row 1 and
        // the field rows 4 to 12.
        double[][] tableCells = { {hg,-2.0,hg,-1,hg,-2.0,hg,-1},
                                  {vg,-2.0,vg,-1,-2.0,
                                              vg,-2.0,
                                              vg,-2.0,
                                              vg,-2.0,
                                              vg,-2.0,
                                              vg} };

        JPanel mainPanel = new JPanel(new TableLayout(tableCells));
        mainPanel.add(new JLabel("Hosts"),"1,1");
        mainPanel.add(new JLabel("Groups"),"5,1");

        mainPanel.add(new JLabel(NAMES[HOSTNAME]),"1,4");
        mainPanel.add(new JLabel(NAMES[CLASS]),"5,4");

        mainPanel.add(new JLabel(NAMES[HOSTADDR]),"1,6");
        mainPanel.add(new JLabel(NAMES[UPTIME]),"5,6");

        mainPanel.add(new JLabel(NAMES[NETWORK]),"1,8");
        mainPanel.add(new JLabel(NAMES[STARTTIME]),"5,8");

        mainPanel.add(new JLabel(NAMES[VERSION]),"1,10");
        mainPanel.add(new JLabel(NAMES[UPDATETIME]),"5,10");

        mainPanel.add(new JLabel(NAMES[GROUP_ID]),"1,12");
        mainPanel.add(new JLabel(NAMES[HTTP_URL]),"5,12");

        mainPanel.add(m_hosts,"3,1");
        mainPanel.add(m_groups,"7,1");

        mainPanel.add((Component)m_fields.get(HOSTNAME),"3,4");
        mainPanel.add((Component)m_fields.get(CLASS),"7,4");

        mainPanel.add((Component)m_fields.get(HOSTADDR),"3,6");
        mainPanel.add((Component)m_fields.get(UPTIME),"7,6");

        mainPanel.add((Component)m_fields.get(NETWORK),"3,8");
        mainPanel.add((Component)m_fields.get(STARTTIME),"7,8");

        mainPanel.add((Component)m_fields.get(VERSION),"3,10");
        mainPanel.add((Component)m_fields.get(UPDATETIME),"7,10");

        mainPanel.add((Component)m_fields.get(GROUP_ID),"3,12");
        mainPanel.add((Component)m_fields.get(HTTP_URL),"7,12");

        setLayout(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));

        add(mainPanel);
    }

    protected void convert(Object obj, JTextField tf) {
        String s = null;

        // Uptime is matched by field identity, so its Long seconds value is rendered by
        // ElapsedTimeCellRenderer instead of toString; Date values in the other fields use the
        // shared formatter.
        if (tf == m_fields.get(UPTIME)) {
            s = ElapsedTimeCellRenderer.render(obj);
        }
        else if (obj instanceof Date) {
            s = dateFormat.format( (Date) obj);
        }
        else {
            // A null value is shown as empty text, so updateFields still fills the remaining
            // fields.
            s = obj == null ? "" : obj.toString();
        }

        tf.setText(s);
        // The tooltip repeats the text so that values wider than the field can still be read.
        tf.setToolTipText(s);
    }


    @Override
    public void onDataEvent(DbPreparedStatementPool dbPool, Map values) {
        // The pool must be stored before update runs, because update and any later combo events
        // both query through m_pool.
        m_pool = dbPool;

        String hostIP = (String)values.get("hostIP");
        String grp    = (String)values.get("grp");

        try {
            update(hostIP,grp);
        } catch (Exception e) {
        }
    }


    protected void update(String hostIP, String grp) throws SQLException {

        // The where clause is built from whichever of hostIP and grp is given; with neither there
        // is nothing to filter on, so the method returns and the combos stay as they are.
        String sql = "select hostIP, grp from rvhi_mrv";

        if (hostIP != null && grp != null) {
            sql += " where hostIP = ? and grp =?";
        }
        else if (hostIP != null) {
            sql += " where hostIP = ?";
        }
        else if (grp != null) {
            sql += " where grp = ?";
        }
        else {
            return;
        }
        sql += " order by grp, hostIP";

        PreparedStatement stmt  = null;
        try {
            stmt = m_pool.prepareStatement(sql);
            // Parameters are bound in the order the clause lists them, hostIP first, so the
            // counter gives grp index 2 only when hostIP is also bound.
            int param=1;
            if (hostIP != null) {
                stmt.setString(param++,hostIP);
            }
            if (grp != null) {
                stmt.setString(param++,grp);
            }
    		ResultSet rs = stmt.executeQuery();
            List values = new ArrayList();
            param = hostIP == null ? 1 : 2;
            while (rs.next()) {
                values.add(rs.getString(param));
            }

            // The statement is released and nulled before updateComboBoxes so the finally block
            // does not release it a second time, and so it is back in the pool before the field
            // reload runs its own query.
            m_pool.releaseStatement(stmt);
            stmt = null;
            updateComboBoxes(hostIP,grp,values);

        } catch (Exception e) {
        } finally {
        	if(stmt != null)
        		m_pool.releaseStatement(stmt);
        }
    }

    /**
    * Refills the comboboxes, clears the fields and reloads them
    * for the current selection.
    */

    protected void updateComboBoxes(String hostIP, String group, List values) {

        // The given value becomes the single entry of its combo and the query results fill the
        // other. Replacing items or models may fire item events; any fields those events load are
        // cleared below.
        if (hostIP != null) {
            m_hosts.removeAllItems();
            m_hosts.addItem(hostIP);
            m_groups.setModel(new DefaultComboBoxModel(values.toArray()));
        }
        else if (group != null) {
            m_groups.removeAllItems();
            m_groups.addItem(group);
            m_hosts.setModel(new DefaultComboBoxModel(values.toArray()));
        }
        else {
            m_hosts.removeAllItems();
            m_hosts.addItem(hostIP);

            m_groups.removeAllItems();
            m_groups.addItem(group);
        }

        // Clears every field so that values from the previous host do not remain if updateFields
        // finds no row.
        Iterator fieldIt = m_fields.iterator();
        while (fieldIt.hasNext()) {
            ((JTextComponent)fieldIt.next()).setText("");
        }
        // Passing null works because itemStateChanged ignores its event and reads both current
        // selections.
        itemStateChanged(null);
    }


    protected void updateFields(String group, String hostIP) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt =  m_pool.prepareStatement("select os, hostIP, up, ver, time, grp, httpaddr, httpport, hostname from rvhi_mrv where hostIP = ? and grp = ?");

            stmt.setString(1, hostIP);
            stmt.setString(2, group);

    		ResultSet rs = stmt.executeQuery();
            // If no row matches the pair, the fields keep the empty text set by updateComboBoxes.
            if (!rs.next()) {
                return;
            }

            JTextField tf = (JTextField)m_fields.get(CLASS);
            convert( rs.getString(1) , tf);

            String ip = rs.getString(2);
            tf = (JTextField)m_fields.get(HOSTADDR);
            convert( ip , tf);

            tf = (JTextField)m_fields.get(HOSTNAME);
            convert( rs.getString(9) , tf);

            tf = (JTextField)m_fields.get(NETWORK);
            convert( ip.substring(0,ip.lastIndexOf(".")) , tf);

            tf = (JTextField)m_fields.get(UPDATETIME);
            convert(new Date(rs.getLong(5)) , tf);

             // in seconds
            long up = rs.getLong(3);
            tf = (JTextField)m_fields.get(UPTIME);
            convert( new Long(up) , tf);

            tf = (JTextField)m_fields.get(STARTTIME);
            // Start time is the update time minus the uptime converted to milliseconds; e.g. time
            // 1,000,000 and up 60 give 940,000.
            convert( new Date(rs.getLong(5)-(up*1000)), tf);

            tf = (JTextField)m_fields.get(VERSION);
            convert( rs.getString(4) , tf);

            tf = (JTextField)m_fields.get(GROUP_ID);
            convert( rs.getString(6) , tf);

            tf = (JTextField)m_fields.get(HTTP_URL);
            convert( ("http://"+rs.getString(7)+":"+rs.getString(8)) , tf);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
    		if (stmt != null)
    			m_pool.releaseStatement(stmt);
        }
    }

    /**
     * Mouse handler on the web page field: a click either launches a browser for the field's URL
     * or shows the URL in a dialog.
     */
    class WebPageAction extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            JTextComponent tc = (JTextComponent)e.getSource();

            String url = tc.getText();
            String message = null;
            String title = null;
            // The literal text none gets an explanatory dialog instead of a launch attempt.
            if (url.equals("none")) {
                title = "Unknown URL";
                message = "That machine does not have any\n"+
                          "advertised settings.";
            }
            else {
                String target = browserTarget(url);
                // A launch is tried only where the file separator is not a slash and the URL
                // parsed into a target; the title then stays null, so no dialog follows.
                // Otherwise, including for an empty field, the URL is shown in a dialog.
                if (!System.getProperty("file.separator").equals("/") && target != null) {
                    try {
                        Runtime.getRuntime().exec(new String[] {"cmd", "/c", "start", "/I", "iexplore.exe", target});
                    } catch (IOException exc) {
                        System.err.println(exc);
                    }
                }
                else {
                    title = "URL";
                    message = "Here is the URL for the daemon\n"+url;
                }
            }

            if (title != null) {
                JOptionPane.showMessageDialog(null,message,title,JOptionPane.INFORMATION_MESSAGE);
            }
        }

        private String browserTarget(String url) {
            try {
                URI uri = new URI(url);
                if (uri.getScheme() == null || uri.getHost() == null) {
                    return null;
                }
                return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), null, null, null).toASCIIString();
            } catch (URISyntaxException exc) {
                return null;
            }
        }
    }


    @Override
    public void itemStateChanged(ItemEvent e) {
        // The event itself is ignored and both selections are read afresh. The group is passed
        // first, matching the parameter order of updateFields.
        String grp = (String) m_groups.getSelectedItem();
        String host = (String) m_hosts.getSelectedItem();
        try {
            updateFields(grp, host);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public String getTypeId() {
        return "com.talnoro.ghviewer.plugins.rvhi.RVDatasource.rvhi";
    }
}
