/*
 * Adapts an AlertModel to a six-column table and lets a refreshed AlertModel either replace the
 * held one or be merged into it row by row. The merge walks both models by index and compares
 * alert ids, then deletes, inserts or updates rows in the held model and fires matching narrow
 * events. This lets the table keep its selection instead of redrawing everything. Column -1
 * returns the Alert object itself.
 */
package com.talnoro.ghviewer.client.alerts;

import java.util.Date;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class AlertTableModel extends AbstractTableModel
{
	/**
	 * These are model column indexes, which AlertTable also uses to pick renderers, editors and
	 * widths.
	 */
	public static final int COLUMN_READ			= 0;
	public static final int COLUMN_CREATED		= 1;
	public static final int COLUMN_CLEARED		= 2;
	public static final int COLUMN_LEVEL		= 3;
	public static final int COLUMN_RULE			= 4;
	public static final int COLUMN_MESSAGE	   	= 5;

	// Stores all the alerts
	private AlertModel m_model;

	public AlertTableModel(AlertModel p_model)
	{
		X_setAlertModel(p_model);
	}

	public void setAlertModel(AlertModel p_newModel)
	{
		// A merge needs an existing model with an equal filter; the first model, or a changed
		// filter, replaces everything. p_newModel must be non-null because its filter is read.
		if( m_model != null && m_model.filterEquals(p_newModel.getFilter()))
		{
			X_mergeModel(p_newModel);
		}
		else
		{
			X_setAlertModel(p_newModel);
		}
	}

	public AlertModel getAlertModel()
	{
		return m_model;
	}
	/**
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount()
	{
		return 6;
	}

	public int getPreferredColumnWidth(int p_column)
	{
		// Preferred widths are in pixels, and the Message column gets the most room.
		switch (p_column)
		{
			case COLUMN_READ:		return 40;
			case COLUMN_CREATED:	return 115;
			case COLUMN_CLEARED:	return 115;
			case COLUMN_LEVEL:		return 50;
			case COLUMN_RULE:		return 80;
			case COLUMN_MESSAGE:	return 400;
			default:				return 20;
		}
	}


	/**
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	public String getColumnName(int p_column)
	{
		switch (p_column)
		{
			case COLUMN_READ:		return "Read";
			case COLUMN_CREATED:	return "Created";
			case COLUMN_CLEARED:	return "Cleared";
			case COLUMN_LEVEL:		return "Level";
			case COLUMN_RULE:		return "Rule";
			case COLUMN_MESSAGE:	return "Message";
			default:				return "";
		}
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnClass(int)
	 */
	public Class getColumnClass(int p_column)
	{
		switch (p_column)
		{
			case COLUMN_READ:		return Boolean.class;
			case COLUMN_CREATED:	return Date.class;
			case COLUMN_CLEARED:	return Date.class;
			case COLUMN_LEVEL:		return String.class;
			case COLUMN_RULE:		return String.class;
			case COLUMN_MESSAGE:	return String.class;
			default:				return null;
		}
	}

	/**
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount()
	{
		// No model yet when the first query found no free connection.
	 	return m_model == null ? 0 : m_model.getCount();
	}

	/**
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		// Only the Read column of a row that has an Alert is editable; columnIndex is a model
		// index.
		if( columnIndex == COLUMN_READ )
		{
			if( m_model.getAlert(rowIndex) != null )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{

		// aValue is the Boolean from the checkbox editor. A change event for this one cell is
		// fired even when no alert was found.
		Alert alert = m_model.getAlert(rowIndex);

		switch( columnIndex )
		{
			case COLUMN_READ:
			{
				if( alert != null )
				{
					alert.setAcknowledged(((Boolean)aValue).booleanValue());
				}
				break;
			}
		}

	    TableModelEvent event = new TableModelEvent( this, rowIndex, rowIndex, columnIndex );
	    fireTableChanged( event );
	}

	/**
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		Alert alert = m_model.getAlert(rowIndex);

		if (alert != null)
		{
			switch (columnIndex)
			{
				case -1:					return alert;
				case COLUMN_READ:			return new Boolean(alert.isAcknowledged());
				case COLUMN_CREATED:
					// A time of 0 means unset and becomes null, which DateRenderer shows as
					// active.
					if (alert.getAlertTime() == 0)
					{
						return null;
					}
					else
					{
						return new Date(alert.getAlertTime());
					}
				case COLUMN_CLEARED:
					if (alert.getClearedTime() == 0)
					{
						return null;
					}
					else
					{
						return new Date(alert.getClearedTime());
					}

				case COLUMN_LEVEL:		return alert.getLevel().toString();
				case COLUMN_RULE:		return alert.getRuleName();
				case COLUMN_MESSAGE:	return alert.getMessage();
			}
		}


		return null;
	}

	private void X_setAlertModel(AlertModel p_model)
	{
		// Replacing fires a full data-changed event. A null model is allowed and reports zero
		// rows.
		m_model = p_model;
		fireTableDataChanged();
		return;
	}

	private void X_mergeModel(AlertModel p_newModel)
	{
		// i moves forward only on a matching row or past an inserted block. After a deletion it
		// stays, so that the row now at i is compared again. When getAlert returns null past a
		// model's end, that row gets id -1.
		int newAlerts = p_newModel.getCount();
		int oldAlerts = m_model.getCount();
		int numRows   = Math.max(newAlerts, oldAlerts);

		for(int i=0;i<numRows;)
		{
			Alert newAlert = p_newModel.getAlert(i);
			int newID;
			if( newAlert == null )
				newID = -1;
			else
				newID = newAlert.getAlertId();

			Alert oldAlert = m_model.getAlert(i);
			int oldID;
			if( oldAlert == null )
				oldID = -1;
			else
				oldID = oldAlert.getAlertId();

			// Both models are taken to share one ascending id order. For example, old ids 1,2,3
			// against new ids 1,3 give newID 3 > oldID 2 at i=1. The scan finds old id 3 at j=2,
			// so only row 1 is deleted and the rows then match.
			if( newID != oldID )
			{
				if( oldID == -1 )
				{
					// Everything else from here on is an insert
					int startIndex	= i;
					int endIndex 	= newAlerts-1 ;

					do
					{
						m_model.insertAlertAt(i,newAlert);
						i++;
						newAlert = p_newModel.getAlert(i);
					} while( newAlert != null );

					fireTableRowsInserted(startIndex, endIndex);
					return;
				}
				else if( newID == -1 )
				{
					// Everything else from here on is a deletion
					m_model.deleteAlerts(i, oldAlerts-1);
					fireTableRowsDeleted(i,oldAlerts-1);
					return;
				}
				else if( newID > oldID )
				{
					// Some old alerts need to be deleted
					oldAlerts = m_model.getCount();
					// If no old row with newID or id -1 turns up, endIndex stays at the last old
					// row and everything from i onward is deleted; the next pass then sees id -1
					// and inserts the rest.
					int endIndex	= oldAlerts-1;
					for(int j=i+1;j<oldAlerts;j++)
					{
						Alert tmpAlert = m_model.getAlert(j);
						int indexID;
						if( tmpAlert == null )
							indexID = -1;
						else
							indexID = tmpAlert.getAlertId();

						if (indexID == -1 || newID == indexID)
						{
							endIndex = j-1;
							break;
						}
					}
					m_model.deleteAlerts(i, endIndex );
					fireTableRowsDeleted(i,endIndex);
				}
				else // newid < oldid
				{
					// For example, old ids 1,3 against new ids 1,2,3 give newID 2 < oldID 3 at
					// i=1. The scan finds 3 at j=2, so endIndex is 1, new row 1 is inserted and i
					// becomes 2.
					int endIndex	= newAlerts-1;
					for(int j=i+1;j<newAlerts;j++)
					{
						Alert tmpAlert = p_newModel.getAlert(j);
						int indexID;
						if( tmpAlert == null )
							indexID = -1;
						else
							indexID = tmpAlert.getAlertId();

						if (indexID == -1 || oldID == indexID)
						{
							endIndex = j-1;
							break;
						}
					}

					// Inserting from endIndex down to i, each at position i, leaves the block in
					// its original order.
					for(int j=endIndex;j >= i;j--)
					{
						Alert tmpAlert = p_newModel.getAlert(j);
						m_model.insertAlertAt(i, tmpAlert);
					}

					fireTableRowsInserted(i,endIndex);

					i = endIndex+1;
				}
			}
			else
			{
				// Check if we should update it
				int differences = newAlert.getDifferences(oldAlert);
				// getDifferences returns bit flags. If the alert id changed the row is left alone.
				// Otherwise a cleared time change refreshes the whole row and a read change only the
				// Read column. Other bits update the data without firing an event.
				if( differences > 0 && (differences & Alert.CHANGED_FLAG_ALERTID) == 0 )
				{
					m_model.updateAlertAt(i,newAlert);
					if( (differences & Alert.CHANGED_FLAG_CLEARED_TIME) > 0)
					{
						TableModelEvent event = new TableModelEvent( this, i );
						fireTableChanged( event );
					}
					else if( (differences & Alert.CHANGED_FLAG_READ) > 0 )
					{
						TableModelEvent event = new TableModelEvent( this, i, i, COLUMN_READ );
						fireTableChanged( event );
					}
				}
				i++;
			}

			// Inserts and deletes change the old model's size, so the loop bound is recomputed on
			// each pass.
			oldAlerts = m_model.getCount();
			numRows   = Math.max(newAlerts, oldAlerts);
		}
	}
}
