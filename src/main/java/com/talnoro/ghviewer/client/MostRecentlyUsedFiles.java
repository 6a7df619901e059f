/*
 * Keeps a list of file names with the newest at index 0, trimmed to m_maxItems. Each add or remove
 * sets m_changed, which is never reset here, while setMRUList leaves it untouched.
 */
package com.talnoro.ghviewer.client;

import java.util.ArrayList;
import java.util.Collection;

public class MostRecentlyUsedFiles {

	protected boolean m_changed = false;
	protected ArrayList m_mruList = new ArrayList();
	protected int m_maxItems = 1;

    public MostRecentlyUsedFiles() {
        this(1);
    }

	public MostRecentlyUsedFiles(int maxItems) {
		m_maxItems = maxItems;
	}

	/**
	 * A name already listed moves to the front instead of appearing twice. With a maximum of 3 and
	 * the list [a,b,c], adding d gives [d,a,b] and adding b gives [b,a,c]. Only one entry is
	 * dropped per call, so a list already over the limit stays over until getMRUList trims it.
	 */
	public void addToMRUList(String fileName) {

		m_changed = true;

		int idx = m_mruList.indexOf(fileName);

		if (idx != -1) m_mruList.remove(idx);

		m_mruList.add(0, fileName);

		// make sure we don't exceed capacity
		if (m_mruList.size() > m_maxItems) {
			m_mruList.remove(m_mruList.size() - 1);
		}

	}

	/**
	 * Drops the newest entry, the one getMRUFile returns.
	 */
	public void removeMRUFile() {
		m_changed = true;
		if (!m_mruList.isEmpty()) {
			m_mruList.remove(0);
		}
	}

	/**
	 * Drops the entry of the file, if listed; the list is marked changed either way.
	 */
	public void removeMRUFile(String fileName) {
		m_changed = true;
		m_mruList.remove(fileName);
	}

	public String getMRUFile() {
		String file = null;
		if (!m_mruList.isEmpty()) {
			file = (String)m_mruList.get(0);
		}
		return file;
	}

    public boolean isChanged() {
        return m_changed;
    }

	public void setMaxItems(int maxItems) {
		m_maxItems = maxItems;
	}

    public int getMaxItems() {
        return m_maxItems;
    }

	/**
	 * Replaces the contents as given, without trimming them or marking the list changed.
	 */
	public void setMRUList(Collection list) {
		m_mruList.clear();
		m_mruList.addAll(list);
	}

	/**
	 * Trims the oldest entries down to m_maxItems in place, then returns the live list, so edits
	 * to the result change this object.
	 */
	public ArrayList getMRUList() {
		if (m_maxItems < m_mruList.size()) {
			int count = m_mruList.size() - m_maxItems;
			for(int i = 0; i < count; i++) {
				m_mruList.remove(m_mruList.size() - 1);
			}
		}
		return m_mruList;
	}

}
