/*
 * Pairs a counter with a sub-source for display in wizard lists. Two items are equal when both the
 * counter id and the sub-source unique id match, and hashCode concatenates the same two values, so
 * equal items hash alike.
 */
package com.talnoro.ghviewer.client.wizard;

import com.talnoro.ghviewer.SubSourceId;
import com.talnoro.ghviewer.api.ICounter;

public class CounterItem {
	public ICounter ctr;
	public SubSourceId ss;

	public CounterItem(ICounter counter, SubSourceId ss) {
		this.ctr = counter;
		this.ss = ss;
	}

	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		else {
			CounterItem ci = (CounterItem)obj;

			if (ctr.getId().equals(ci.ctr.getId())
				&& ss.getUniqueId().equals(ci.ss.getUniqueId())) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	public int hashCode() {
		return (String.valueOf(ctr.getId()) + ss.getUniqueId()).hashCode();
	}

	public String toString() {
		// counters with attribute 1 set are marked with a trailing star
		if (ctr.testAttribute(1)) {
			return ctr.getName() + " *";
		}
		else {
			return ctr.getName();
		}
	}
}
