/*
 * Holds the key values of one row, together with the mapper that produced them and the parent
 * row's foreign key, all set once at construction.
 */
package com.talnoro.ghviewer.client.dbkeys;

/**
 * The key values of one MRV row, as loaded by a DBKeyMapper, with the foreign key of the
 * parent datasource's row.
 */
public class DBKey
{
    private final DBKeyMapper m_keyMapper;
    private final long m_mrvFK;
    private final String[] m_keyValues;

    /**
     * @param keyMapper the mapper that loaded this key
     * @param idx the database index of the MRV row (the mapper's cache key; not kept)
     * @param mrvFK the foreign key of the parent datasource's MRV row
     * @param keyValues the key column values, in the mapper's key counter order
     */
    public DBKey(DBKeyMapper keyMapper, long idx, long mrvFK, String[] keyValues)
    {
        m_keyMapper = keyMapper;
        m_mrvFK = mrvFK;
        m_keyValues = keyValues;
    }

    public DBKeyMapper getKeyMapper()
    {
        return m_keyMapper;
    }

    public long getMRVFK()
    {
        return m_mrvFK;
    }

    public String[] getKeyValues()
    {
        // Returns the array itself, so a caller that changes its elements changes this key.
        return m_keyValues;
    }
}
