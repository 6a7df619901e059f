package com.talnoro.ghviewer.api.impl;

import com.talnoro.a3.a3core.Message;
import com.talnoro.a3.a3core.MessageField;
import com.talnoro.ghviewer.api.DatasourceSchemaException;
import com.talnoro.ghviewer.api.IDatasourceData;
import com.talnoro.ghviewer.api.ISubsourceRow;
import com.talnoro.ghviewer.utils.MessageFactory;

import java.util.Date;

/**
 * This class wraps the backing Message and provides a convenience method for
 * adding subsource rows into the data.
 * 
 * @see IDatasourceData
 */
public class DefaultDatasourceData implements IDatasourceData
{

    /**
     * Id of the subsource that is limited to a single row.
     */
    private final String m_primarySS;

    private Message m_data = MessageFactory.newMessage();

    /**
     * A null time is replaced by the current time. The time field is added first, so it sits at
     * index 0.
     */
    public DefaultDatasourceData(final String primarySubsource, Date time)
    {
        if (time == null)
        {
            time = new Date();
        }

        this.m_data.add(MessageFactory.newMessageField(DefaultDatasourceSchema.TIME_ID, time));
        this.m_primarySS = primarySubsource;
    }

    /**
     * @return the m_data
     */
    public Message getMessage()
    {
        return m_data;
    }

    /**
     * @param p_data the m_data to set
     */
    public void setMessage(Message p_data)
    {
        m_data = p_data;
    }

    /**
     * This implementation may throw a DatasourceSchemaException. The primary subsource can only
     * have one row in it; its row is placed directly after the time field.
     * 
     * @see IDatasourceData#createSubsourceRow(String)
     * @throws DatasourceSchemaException if the id is the primary subsource id and the message
     * already contains a {@link MessageField} with that id
     */
    public ISubsourceRow createSubsourceRow(String subsourceId) throws DatasourceSchemaException
    {
        final boolean primary = subsourceId.equalsIgnoreCase(m_primarySS);
        
        // Only the primary subsource is limited to one row. Other subsources may be added
        // repeatedly, each as a new field.
        if(primary && m_data.getChild(subsourceId) != null)
        {
            throw new DatasourceSchemaException("The primary subsource can only contain one row.");
        }
        
        final Message rowMsg = MessageFactory.newMessage();
        final MessageField field = MessageFactory.newMessageField(subsourceId, rowMsg);

        if (primary)
        {
        	// Index 1 places the primary row straight after the time field at index 0, ahead of
        	// any rows added earlier. This holds only while the message is the one built in the
        	// constructor.
        	m_data.add(1, field);
        }
        else
        {
        	m_data.add(field);
        }
        
        // The row writes into rowMsg, which is already attached to the data message, so values
        // added later appear in it.
        return new DefaultSubsourceRow(rowMsg);
    }
}
