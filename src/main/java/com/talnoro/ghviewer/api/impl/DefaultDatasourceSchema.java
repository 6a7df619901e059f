package com.talnoro.ghviewer.api.impl;

import com.talnoro.a3.a3core.Message;
import com.talnoro.a3.a3core.MessageField;
import com.talnoro.ghviewer.Counter;
import com.talnoro.ghviewer.SubCoreDetail;
import com.talnoro.ghviewer.api.DatasourceSchemaException;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.api.IDatasourceSchema;
import com.talnoro.ghviewer.api.unit.Unit;
import com.talnoro.ghviewer.api.unit.UnitConstants;
import com.talnoro.ghviewer.utils.MessageFactory;
import com.talnoro.type.NativeTypes;

/**
 * Each instance of this class represents the schema for a single datasource.
 * <p>
 * The schema holds one field per subsource. Every subsource automatically
 * contains a 'time' counter so that the user does not have to explicitly add it.
 * <p>
 * 
 * <pre>
 * +--Subsource_1
 * |  |
 * |  +--time
 * |  +--counter_1
 * |  +--counter_2
 * |
 * +--Subsource_2
 *    |
 *    +--time
 *    +--counter_1
 *    +--counter_2
 *    +--counter_3
 * </pre>
 * 
 * The following constraints exist:
 * <ul>
 * <li>The id of the counter should be unique within its subsource</li>
 * <li>The name of the counter need not be unique and is the text presented to
 * the end user when capturing counter data.</li>
 * <li>The 'time' counter is especially protected by this schema; no counter
 * with the id 'time' may be added by the user.</li>
 * </ul>
 */
public final class DefaultDatasourceSchema implements IDatasourceSchema
{

    /**
     * Use this field to access the time as the builder will automatically add
     * this to each subsource. The id of the time counter.
     */
    final static String TIME_ID = "time";

    /**
     * A single time counter instance is added to every subsource of this schema.
     */
    private final ICounter TIME;

    /**
     * Primary subsource id from the constructor. setSchema does not change it.
     */
    private final String m_parentSource;

    /**
     * One field per subsource id. Each field value is a SubCoreDetail whose getMessage holds that
     * subsource's counter fields.
     */
    private Message m_schema = MessageFactory.newMessage();

    /**
     * The schema begins with a single subsource (representing the primary
     * subsource for the parent datasource itself) containing ONLY a time
     * counter.
     * 
     * @param ssId The ID of the parent subsource id. The field type of
     *            this field is guaranteed to be equal to
     *            NativeTypes.OBJECT.getType.
     */
    public DefaultDatasourceSchema(final String ssId, final String friendlyId, final String desc)
            throws DatasourceSchemaException
    {
        this.m_parentSource = ssId;
        // type 2, no size limit, attributes 6
        this.TIME = new Counter(TIME_ID, "Time", "Time", 2, -1, 6, UnitConstants.UNIT_DATE);
        // Adding the primary subsource also adds the time counter, so a new schema already holds
        // one subsource with one counter. Null arguments or a duplicate id make the constructor
        // throw.
        addSubSource(ssId, friendlyId, desc);
    }

    @Override
    public void addSubSource(String ssId, final String friendlyId, final String desc) throws DatasourceSchemaException
    {
        if (ssId == null || friendlyId == null || desc == null)
        {
            throw new DatasourceSchemaException("All input parameters to addSubSource method must be non-null");
        }
        // Checked before anything is added, so a rejected id leaves the schema unchanged.
        if (m_schema.getChild(ssId) != null)
        {
            throw new DatasourceSchemaException("Subsource already exists with id: " + ssId);
        }

        final Message subSource = MessageFactory.newMessage();
        final SubCoreDetail scd = new SubCoreDetail(ssId, null, friendlyId, desc, null);
        // The subsource's counters live in this message. X_addCounter reads it back through the
        // SubCoreDetail.
        scd.message = subSource;

        m_schema.add(new MessageField(ssId, scd, NativeTypes.OBJECT.getType()));

        // The time counter goes through X_addCounter, which skips the check in addCounter that
        // refuses the id time.
        X_addCounter(ssId, TIME);

    }
    
    /**
     * Shared insertion path with no reserved-id check, so callers apply that rule themselves.
     * Throws for an unknown subsource or for a counter id already present in it. Each field value
     * must be a SubCoreDetail, as addSubSource stores it; a schema set through setSchema must
     * follow the same layout or the cast fails.
     */
    private void X_addCounter(final String ssId, final ICounter ctr) throws DatasourceSchemaException
    {
    	final MessageField fld = m_schema.get(ssId);
        if (fld == null)
        {
            throw new DatasourceSchemaException(ssId + ": Subsource doesn't exist");
        }

        final SubCoreDetail scd = (SubCoreDetail) fld.getValue();

        final Message subSource = scd.message;
        // Uniqueness is per subsource, so the same counter id may appear in several subsources.
        if (subSource.getChild(ctr.getId()) != null)
        {
            throw new DatasourceSchemaException(ctr + " : " + "failed to add - already present in subsource " + ssId);
        }
        else
        {
            subSource.add(new MessageField(ctr.getId(), ctr, NativeTypes.OBJECT.getType()));
        }
    }

    /**
     * Add the specified counter to the specified sub source.
     * 
     * @param ssId the subsource id
     * @param ctr the counter to add.
     * @throws DatasourceSchemaException if the counter failed to be added to the
     *             message, likely because the counter is already present in the
     *             message, or if the subsource id or counter is null
     * @see ICounter
     */
    @Override
    public void addCounter(String ssId, ICounter ctr) throws DatasourceSchemaException
    {
        if (ssId == null || ctr == null)
        {
            throw new DatasourceSchemaException("All input parameters to addCounter method must be non-null");
        }
        // Case is ignored, so TIME or Time is also refused. A counter with a null id throws
        // NullPointerException here.
        if (ctr.getId().equalsIgnoreCase(TIME_ID))
        {
            throw new DatasourceSchemaException(ctr + ": " + "Counter id of '" + TIME_ID + "' not permitted");
        }
        
        X_addCounter(ssId, ctr);
    }

    /**
     * Returns the backing Message that represent this schema. Each 'real'
     * message field represents a single subsource on the schema
     * 
     * @return
     */
    public Message getSchema()
    {
        // Returned without copying, so changes through the returned message alter this schema.
        return m_schema;
    }

    /**
     * Allow manual override of the backing message.
     * 
     * @param schema the new schema to use
     */
    public void setSchema(final Message schema)
    {
        // The replacement must keep the subsource-field layout described above. getParentId still
        // reports the id given to the constructor.
        this.m_schema = schema;
    }

    public String getParentId()
    {
        return this.m_parentSource;
    }
    
    	/**
    	 * Each addCounter overload builds the counter with the matching createCounter overload and
    	 * then adds it, so the null, reserved-id and duplicate checks of addCounter apply. If
    	 * adding throws, the created counter is not kept.
    	 */
    	@Override
	public ICounter addCounter(String ssId, String id, String name, String description, int type) throws DatasourceSchemaException
	{
		ICounter counter = createCounter(id, name, description, type);
		addCounter(ssId, counter);
		return counter;
	}

	@Override
	public ICounter addCounter(String ssId, String id, String name, String description, int type, int size) throws DatasourceSchemaException
	{
		ICounter counter = createCounter(id, name, description, type, size);
		addCounter(ssId, counter);
		return counter;
	}

	@Override
	public ICounter addCounter(String ssId, String id, String name, String description, int type, int size, int attributes) throws DatasourceSchemaException
	{
		ICounter counter = createCounter(id, name, description, type, size, attributes);
		addCounter(ssId, counter);
		return counter;
	}

	@Override
	public ICounter createCounter(String id, String name, String description, int type) throws DatasourceSchemaException
	{
		
		// Overloads without a unit use UNIT_NULL. When size or attributes are omitted, they take
		// whatever the shorter Counter constructors supply.
		return new Counter(id, name, description, type, UnitConstants.UNIT_NULL);
	}

	@Override
	public ICounter createCounter(String id, String name, String description, int type, int size) throws DatasourceSchemaException
	{
		return new Counter(id, name, description, type, size, UnitConstants.UNIT_NULL);
	}

	@Override
	public ICounter createCounter(String id, String name, String description, int type, int size, int attributes) throws DatasourceSchemaException
	{
		
		return new Counter(id, name, description, type, size, attributes, UnitConstants.UNIT_NULL);
	}

	@Override
	public ICounter addCounter(String ssId, String id, String name, String description, int type, Unit unit) throws DatasourceSchemaException 
	{
		ICounter counter = createCounter(id, name, description, type, unit);
		addCounter(ssId, counter);
		return counter;
	}

	@Override
	public ICounter addCounter(String ssId, String id, String name, String description, int type, int size, Unit unit) throws DatasourceSchemaException 
	{
		ICounter counter = createCounter(id, name, description, type, size, unit);
		addCounter(ssId, counter);
		return counter;
	}

	@Override
	public ICounter addCounter(String ssId, String id, String name, String description, int type, int size, int attributes, Unit unit) throws DatasourceSchemaException 
	{
		ICounter counter = createCounter(id, name, description, type, size, attributes, unit);
		addCounter(ssId, counter);
		return counter;
	}

	@Override
	public ICounter createCounter(String id, String name, String description, int type, Unit unit) throws DatasourceSchemaException 
	{
		// The unit is passed through as given, with no null check here.
		return new Counter(id, name, description, type, unit);
	}

	@Override
	public ICounter createCounter(String id, String name, String description, int type, int size, Unit unit) throws DatasourceSchemaException 
	{
		return new Counter(id, name, description, type, size, unit);
	}

	@Override
	public ICounter createCounter(String id, String name, String description, int type, int size, int attributes, Unit unit) throws DatasourceSchemaException 
	{
		return new Counter(id, name, description, type, size, attributes, unit);
	}
    
}
