package com.talnoro.ghviewer.api;

import com.talnoro.ghviewer.api.unit.Unit;

/**
 * @see com.talnoro.ghviewer.api.impl.DefaultDatasourceSchema
 */
public interface IDatasourceSchema
{
    /**
     * Define and add a subsource to the schema.
     * 
     * @param ssId The subsource id
     * @param friendlyId The friendly name of this subsource
     * @param desc The description of this subsource
     * @throws DatasourceSchemaException if the subsource id already exists on
     *             this schema.
     */
    public void addSubSource(String ssId, String friendlyId, String desc) throws DatasourceSchemaException;
    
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
    public void addCounter(String ssId, ICounter ctr) throws DatasourceSchemaException;

    /**
     * Create and add a counter to the specified subsource. The counter will be
     * initialised using default values. 
     * 
     * @param ssId The id of the subsource where the counter should be added
     * @param id The unique Id of the counter
     * @param name The Friendly name of the counter as it should appear on the 
     *             GHviewer control panel
     * @param description                 
     * @param type The counter type, see NativeTypes for a list of valid types.
     * @return
     * @throws DatasourceSchemaException
     */
    public ICounter addCounter(String ssId, String id, String name, String description, int type) throws DatasourceSchemaException;

    /**
     * Create and add a counter to the specified subsource. The counter will be
     * initialised using default values. 
     * 
     * @param ssId The id of the subsource where the counter should be added
     * @param id The unique Id of the counter
     * @param name The Friendly name of the counter as it should appear on the 
     *             GHviewer control panel
     * @param description                 
     * @param type The counter type, see NativeTypes for a list of valid types.
     * @param size The size the counter should be allowed to grow if it is of a string type.
     *
     * @return
     * @throws DatasourceSchemaException
     */
    public ICounter addCounter(String ssId, String id, String name, String description, int type, int size) throws DatasourceSchemaException;

    /**
     * Create and add a counter to the specified subsource. 
     * @param ssId The id of the subsource where the counter should be added
     * @param id The unique Id of the counter
     * @param name The Friendly name of the counter as it should appear on the 
     *             GHviewer control panel
     * @param description                 
     * @param type The counter type, see NativeTypes for a list of valid types.
     * @param size The size the counter should be allowed to grow if it is of a string type.
     * @param attributes Use the ICounter.A_XXXX constants to specify any 
     *                    particular counter attributes
     *
     * @return
     * @throws DatasourceSchemaException
     */
    public ICounter addCounter(String ssId, String id, String name, String description, int type, int size, int attributes) throws DatasourceSchemaException;
    
    /**
     * Create a counter. The counter will be
     * initialised using default values. 
     * 
     * @param id The unique Id of the counter
     * @param name The Friendly name of the counter as it should appear on the 
     *             GHviewer control panel
     * @param description                 
     * @param type The counter type, see NativeTypes for a list of valid types.
     * @return an initialised Counter object
     * @throws DatasourceSchemaException
     */
    public ICounter createCounter(String id, String name, String description, int type) throws DatasourceSchemaException;

    /**
     * Create a counter. The counter will be
     * initialised using default values. 
     
     * @param id The unique Id of the counter
     * @param name The Friendly name of the counter as it should appear on the 
     *             GHviewer control panel
     * @param description                 
     * @param type The counter type, see NativeTypes for a list of valid types.
     * @param size The size the counter should be allowed to grow if it is of a string type.
     * 
     * @return
     * @throws DatasourceSchemaException
     */
    public ICounter createCounter(String id, String name, String description, int type, int size) throws DatasourceSchemaException;

    /**
     * Create a counter. 
     * @param id The unique Id of the counter
     * @param name The Friendly name of the counter as it should appear on the 
     *             GHviewer control panel
     * @param description                 
     * @param type The counter type, see NativeTypes for a list of valid types.
     * @param size The size the counter should be allowed to grow if it is of a string type.
     * @param attributes Use the ICounter.A_XXXX constants to specify any 
     *                    particular counter attributes
     *
     * @return an initialised Counter object
     * @throws DatasourceSchemaException
     */
    public ICounter createCounter(String id, String name, String description, int type, int size, int attributes) throws DatasourceSchemaException;

    	/**
	 * Create and add a counter to the specified subsource. The counter will be
	 * initialised using default values. 
	 * 
	 * @param ssId The id of the subsource where the counter should be added
	 * @param id The unique Id of the counter
	 * @param name The Friendly name of the counter as it should appear on the 
	 *             GHviewer control panel
	 * @param description                 
	 * @param type The counter type, see NativeTypes for a list of valid types.
	 * @param unit The unit associated with the counter 
	 * @return
	 * @throws DatasourceSchemaException
	 */
	public ICounter addCounter(String ssId, String id, String name, String description, int type, Unit unit) throws DatasourceSchemaException;
	
	/**
	 * Create and add a counter to the specified subsource. The counter will be
	 * initialised using default values. 
	 * 
	 * @param ssId The id of the subsource where the counter should be added
	 * @param id The unique Id of the counter
	 * @param name The Friendly name of the counter as it should appear on the 
	 *             GHviewer control panel
	 * @param description                 
	 * @param type The counter type, see NativeTypes for a list of valid types.
	 * @param size The size the counter should be allowed to grow if it is of a string type.
	 * @param unit The unit associated with the counter
	 *
	 * @return
	 * @throws DatasourceSchemaException
	 */
	public ICounter addCounter(String ssId, String id, String name, String description, int type, int size, Unit unit) throws DatasourceSchemaException;
	
	/**
	 * Create and add a counter to the specified subsource. 
	 * @param ssId The id of the subsource where the counter should be added
	 * @param id The unique Id of the counter
	 * @param name The Friendly name of the counter as it should appear on the 
	 *             GHviewer control panel
	 * @param description                 
	 * @param type The counter type, see NativeTypes for a list of valid types.
	 * @param size The size the counter should be allowed to grow if it is of a string type.
	 * @param attributes Use the ICounter.A_XXXX constants to specify any 
	 *                    particular counter attributes
	 * @param unit The unit associated with the counter
	 *
	 * @return
	 * @throws DatasourceSchemaException
	 */
	public ICounter addCounter(String ssId, String id, String name, String description, int type, int size, int attributes, Unit unit) throws DatasourceSchemaException;

	/**
	 * Create a counter. The counter will be
	 * initialised using default values. 
	 * 
	 * @param id The unique Id of the counter
	 * @param name The Friendly name of the counter as it should appear on the 
	 *             GHviewer control panel
	 * @param description                 
	 * @param type The counter type, see NativeTypes for a list of valid types.
	 * @param unit The unit associated with the counter
	 * @return an initialised Counter object
	 * @throws DatasourceSchemaException
	 */
	public ICounter createCounter(String id, String name, String description, int type, Unit unit) throws DatasourceSchemaException;

	/**
	 * Create a counter. The counter will be
	 * initialised using default values. 
	
	 * @param id The unique Id of the counter
	 * @param name The Friendly name of the counter as it should appear on the 
	 *             GHviewer control panel
	 * @param description                 
	 * @param type The counter type, see NativeTypes for a list of valid types.
	 * @param size The size the counter should be allowed to grow if it is of a string type.
	 * @param unit The unit associated with the counter
	 * 
	 * @return
	 * @throws DatasourceSchemaException
	 */
	public ICounter createCounter(String id, String name, String description, int type, int size, Unit unit) throws DatasourceSchemaException;

	/**
	 * Create a counter. 
	 * @param id The unique Id of the counter
	 * @param name The Friendly name of the counter as it should appear on the 
	 *             GHviewer control panel
	 * @param description                 
	 * @param type The counter type, see NativeTypes for a list of valid types.
	 * @param size The size the counter should be allowed to grow if it is of a string type.
	 * @param attributes Use the ICounter.A_XXXX constants to specify any 
	 *                    particular counter attributes
	 * @param unit The unit associated with the counter
	 *
	 * @return an initialised Counter object
	 * @throws DatasourceSchemaException
	 */
	public ICounter createCounter(String id, String name, String description, int type, int size, int attributes, Unit unit) throws DatasourceSchemaException;

    
   
}
