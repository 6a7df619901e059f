package com.talnoro.ghviewer.api;

import com.talnoro.ghviewer.api.unit.Unit;

/** Counters define the black hole of properties' naming
 *  and limits structures. A Counter is a property
 *  which has its fixed value or an alias for some physical
 *  column in the database it refers to. A Counter has an
 *  unique ID and a user-friendly name.
 */
public interface ICounter
{
	/** Add attribute to the attributes of this Counter.
	 *  This method does not validate if the Attribute is
	 *  correct - this is up to caller. Just the flag is
	 *  added.
	 */
	void addAttribute (int p_attribute);

	/** Remove the Attribute from the attributes of this
	 *  Counter. If this attribute does not exist, this
	 *  method does nothing.
	 */
	void removeAttribute (int p_attribute);

	/** Obtain flags of attributes of this Counter.
	 */
	int getAttributes ();

	/** Test if this Counter has the attribute.
	 *  @return true if and only if p_attribute will
	 *  become a part of getAttributes value if the
	 *  addAttribute is called.
	 *  False otherwise (the Counter does not have this
	 *  attribute, regardless if it was defined or not).
	 *
	 *  Examples:
	 *  Counter.testAttribute (PRIMARY) = Counter.getAttributes() & PRIMARY
	 *  Counter.testAttribute (0xaffff00d) = false (as long 0xaffff00d is
	 *  not defined as constant in CounterAttributes class).
	 */
	boolean testAttribute(int p_attribute);

	/** Returns the size of this this Counter. Makes
		sense only if this Counter is of type STRING.
	 */
	int getSize ();

	/** Returns the ID of this Counter.
	 */
	String getId ();

	/** Returns the user-defined human-friendly name
	 *  of this Counter.
	 */
	String getName ();

	/** Returns the type of this counter (this is
	 *  one of the CounterTypes constants).
	 */
	int getType ();

	/** Returns the description of the Counter (for humans).
	 *  Description must be defined explicitly, if not
	 *  default getName() value is returned.
	 */
	String getDescription ();

	/** Returns the unit of measurement or null if it is unknown
	 */
	Unit getUnit();

	/** Returns SQL statement to which something should be
	 *  appended or butted against to obtain a result. Two
	 *  cases exist - Subsource and Counter is not virtual. In
	 *  this case, the physical column name is returned.
	 *  Second one is Subsource and Counter are virtual -
	 *  in this case, the SQL expression is returned.
	 */
	String getVirtualSQLExpr (String p_referenceSubsource, boolean p_useSubsourcePrefixes);
}
