/*
 * Adapts an ICounter from the viewer API into a dictionary counter bound to one subsource. Name,
 * id and type are read through to the wrapped counter on each call, while the attribute bits are
 * captured once in the constructor. Identity is the unique id alone, and a database key can be
 * attached afterwards with setPk and read back through getUserObject.
 */
package com.talnoro.ghviewer.dictionary.impl;

import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.api.unit.Unit;
import com.talnoro.ghviewer.dictionary.DatabaseDependantDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionaryCounter;
import com.talnoro.ghviewer.dictionary.IDictionaryCounterAttributes;
import com.talnoro.ghviewer.dictionary.IDictionarySubsource;
import com.talnoro.ghviewer.dictionary.IDictionaryUnit;
import com.talnoro.ghviewer.dictionary.SQLHandlerException;
import com.talnoro.ghviewer.dictionary.series.Series2D;

import java.sql.Connection;

public class DictionaryCounterImpl implements IDictionaryCounter, DatabaseDependantDictionaryCounter{

	private final ICounter m_counter;
	private final IDictionaryCounterAttributes m_attributes;
	private final IDictionaryUnit m_units;
	/**
	 * Null until setPk is called; it is not final because the key is attached after construction.
	 */
	private Object counterDbId;
	private final IDictionarySubsource m_subsource;

	private class CounterAttributesImpl implements IDictionaryCounterAttributes {

		private final int m_attributes;

		private CounterAttributesImpl(int attributes) {
			m_attributes = attributes;
		}

		public boolean isDisplayed() {
			// bit 0x800 marks a counter that is not displayed
			if ((m_attributes & 0x800) == 0) {
				return true;
			}
			
			return false;
		}
		
	}
	
	public class UnitImpl implements IDictionaryUnit {

		private final Unit m_unit;
		
		public UnitImpl(Unit unit) {
			m_unit = unit;
		}
		public String getShortText() {
			return m_unit.getShortDisplayName();
		}
	}

	public DictionaryCounterImpl(IDictionarySubsource subsource, ICounter counter) {
		m_subsource = subsource;
		m_counter = counter;
		// The attribute int is read once here, so isDisplayed reflects the counter's attributes at
		// construction time.
		m_attributes = new CounterAttributesImpl(m_counter.getAttributes());
		// getUnit therefore always returns a wrapper object, even when the counter's unit is null.
		m_units = new UnitImpl(m_counter.getUnit());
	}
	
	public IDictionarySubsource getSubsource() {
		return m_subsource;
	}
	
	@Override
	public boolean equals(Object o) {
		// Only the unique id is compared, so counters with the same id on different subsources are
		// equal; hashCode follows the same rule.
		if (o instanceof DictionaryCounterImpl) {
			DictionaryCounterImpl rhs = (DictionaryCounterImpl) o;
			return rhs.getUniqueName().equals(getUniqueName());
		} else {
			return false;
		}
	}

	public IDictionaryCounterAttributes getCounterAttributes() {
		return m_attributes;
	}
	
	public Object getUserObject() {
		return counterDbId;
	}
	
	public int getDataType() {
		return m_counter.getType();
	}

	public String getFriendlyName() {
		return m_counter.getName();
	}

	public String getUniqueName() {
		return m_counter.getId();
	}

	public IDictionaryUnit getUnit() {
		return m_units;
	}

	@Override
	public int hashCode() {
		return getUniqueName().hashCode();
	}

	public void setPk(Object counterDbId) {
		this.counterDbId = counterDbId;
	}

	public Series2D getAvailableSeries(Connection connection, long testInstanceId) throws SQLHandlerException {
		// Goes from the subsource to its dictionary datasource, then to the low-level Datasource,
		// passing this counter so the lookup is scoped to it.
		return m_subsource.getDatasource().getDatasource().getAvailableSeries(connection, this, testInstanceId);
	}
	
}
