package com.talnoro.ghviewer;

import com.talnoro.config.Config;
import com.talnoro.ghviewer.api.ICounter;
import com.talnoro.ghviewer.api.unit.Unit;
import com.talnoro.ghviewer.api.unit.UnitConstants;
import com.talnoro.ghviewer.exception.InvalidDataFieldType;
import com.talnoro.ghviewer.nls.GHMessages;
import com.talnoro.ghviewer.utils.expr.SQLExpressionParser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The basic element of a data record.
 * The 'name' field is what the counter is called by users, 
 * and the id is the internal id mapped to the database field name.
 */
public final class Counter implements ICounter 
{

    /**
     * The virtual counter pattern.
     */
    private static final Pattern VIRT_CTR_PATT = Pattern.compile(".*?%%(.*?)%%.*?");

    /**
     * The id of the counter.
     */
    private final String m_id;
        
    /**
     * The name of the counter.
     */
    private final String m_name;
    
    /**
     * The localised counter description.
     */
    private final String m_description;

    /**
     * The sql expression that defines the virtual counter
     */
    private String m_virtualSQLExpression;
    
    /**
     * If virtual counter, the null value to use for divide by zero errors etc.
     */
    private Double m_vcNullValue;
    
    /**
     * Counter id: LIST of Strings, recalculated on setVirtualSQLExpr, used
     * for building the SQL expression from the %%%% based SQL string
     */
    private List m_referencedCounters;
    
    /**
     * The type of the counter.
     */
    private final int m_type;
    
    /**
     * The attributes for the counter.
     */
    private int m_attributes;

    /**
     * The size of the field.
     */
    private int m_size;
    
    /**
     * The units for the counter.
     */
    private Unit m_unit;
    
    /**
     * @param p_id the id.
     * @param p_name the name.
     * @param p_description the description.
     * @param p_type the type.
     */
    public Counter(String p_id, String p_name, String p_description, int p_type)
    {
        // A size of -1 lets the integer branch of the main constructor apply its default size of
        // 10.
        this(p_id, p_name, p_description, p_type, -1, UnitConstants.UNIT_NULL);
    }

    
    /**
     * @param p_id the id.
     * @param p_name the name.
     * @param p_description the description.
     * @param p_type the type.
     * @param p_size the size.
     */
    public Counter(String p_id, String p_name, String p_description, int p_type, int p_size)
    {
        this(p_id, p_name, p_description, p_type, p_size, 0, UnitConstants.UNIT_NULL);
    }

    /**
     * @param p_id the id.
     * @param p_name the name.
     * @param p_description the description.
     * @param p_type the type.
     * @param p_size the size.
     * @param p_attributes the attributes.
     */
    public Counter(String p_id, String p_name, String p_description, int p_type, int p_size, int p_attributes)
    {
        this(p_id, p_name, p_description, p_type, p_size, p_attributes, UnitConstants.UNIT_NULL);
    }

    /**
     * @param p_id the id.
     * @param p_name the name.
     * @param p_description the description.
     * @param p_type the type.
     * @param p_unit the unit
     */
    public Counter(String p_id, String p_name, String p_description, int p_type, Unit p_unit)
    {
        this(p_id, p_name, p_description, p_type, -1, p_unit);
    }
    
    /**
     * @param p_id the id.
     * @param p_name the name.
     * @param p_description the description.
     * @param p_type the type.
     * @param p_size the size.
     * @param p_unit the unit.
     */
    public Counter(String p_id, String p_name, String p_description, int p_type, int p_size, Unit p_unit)
    {
        this(p_id, p_name, p_description, p_type, p_size, 0, p_unit);
    }

    /**
     * @param p_id the id.
     * @param p_name the name.
     * @param p_description the description.
     * @param p_type the type.
     * @param p_size the size.
     * @param p_attributes the attributes.
     * @param p_unit the unit.
     */
    public Counter(String p_id, String p_name, String p_description, int p_type, int p_size, int p_attributes, Unit p_unit)
    {
        m_id = p_id;
        m_name = p_name;
        m_description = p_description;
        m_type = p_type;
        m_size = p_size;
        m_attributes = p_attributes;
        m_unit = p_unit;
        
        if (p_unit == null)
        {
            m_unit = UnitConstants.UNIT_NULL;
        }

        // Type-specific defaults apply only in this constructor. The Config constructor takes size
        // and attributes as stored. Integer keeps a positive given size and otherwise uses 10.
        // Datetime and boolean always override any given size, with 20 and 1.
        switch (p_type)
        { // .. minimuns
            case 0: // integer
            {
                if (m_size <= 0) // if already not defined..
                {
                    m_size = 10;
                }
                // Integer and real both get attribute bit 32, and string gets 1024. These are ORed
                // into any attributes passed in.
                addAttribute(32); 
                break;
            }
            case 1: // real
            {
                addAttribute(32);
                break;
            }
            case 2: // datetime
            {
                m_size = 20;
                break;
            }
            case 4: // string
            {
                addAttribute(1024);
                break;
            }
            case 8: // boolean
            {
                m_size = 1;
                break;
            }
            default: 
            {
                break;
            }
        }
        
    }
    
    /**
     * This constructor accepts a Config containing
     * the data required to construct an IDataField
     * @param p_config the config
     */
    public Counter (Config p_config)
    {
        m_id=p_config.getString("id"); //$NON-NLS-1$
        m_name=p_config.getString("name"); //$NON-NLS-1$
        m_description=p_config.getString("description"); //$NON-NLS-1$
        
        m_size=p_config.getInt("size",-1);
        m_type=p_config.getInt("type",0); 
        m_attributes=p_config.getInt("attributes",0);
        m_unit=UnitConstants.UNIT_NULL;
        
        // null value used by a virtual counter
        if (p_config.isDouble("vcNull"))
        {
            // The null value is set only when the stored entry is a double. Otherwise it stays
            // null and no coalesce wrapping is added.
            m_vcNullValue=new Double(p_config.getDouble("vcNull",0.0));
        }
        
        // sets the virtual expression and collects the referenced counters
        setVirtualSQLExpr(p_config.getString("virtualName"));
    }

    /**
     * @param p_type string type.
     * @return int IDataField ctr type
     * @throws InvalidDataFieldType on error.
     */
    protected static int decodeStringType(String p_type) throws InvalidDataFieldType
    {
        // Names match case-insensitively. Numeric strings are accepted only for the values 0, 1,
        // 2, 4 and 8. A null, any other number such as "3", or any other text all end in
        // InvalidDataFieldType.
        if (p_type != null)
        {
            if (p_type.equalsIgnoreCase("int")) //$NON-NLS-1$
            {
                return 0;
            }
            if (p_type.equalsIgnoreCase("real")) //$NON-NLS-1$
            {
                return 1;
            }
            if (p_type.equalsIgnoreCase("datetime")) //$NON-NLS-1$
            {
                return 2;
            }
            if(p_type.equalsIgnoreCase(("string"))) //$NON-NLS-1$
            {
                return 4;
            }
            if(p_type.equalsIgnoreCase(("boolean"))) //$NON-NLS-1$
            {
                return 8;
            }

            // sometimes we get an int type, check for that
            try 
            {
                int t = Integer.parseInt(p_type);
                switch (t)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 8:
                    {
                        return t;
                    }
                }
            } 
            catch (NumberFormatException e)
            {
                // let it throw
            }
        }
 
        throw new InvalidDataFieldType("Invalid data type: "+p_type); //$NON-NLS-1$
    }
    
    /**
     * @return the raw virtual counter SQL expression, or null if the counter is not virtual.
     */
    public String getRawVirtualSQLExpr()
    {
    	// Bit 0x10 (16) marks a counter as virtual. The expression is returned only while that bit
    	// is set.
    	if ((m_attributes&0x10) == 0)
        {
            return null;
        }
        else
        {
            return m_virtualSQLExpression; 
        }
    }

    /**
     * The virtual counter SQL expression, legal only if the counter is virtual.
     * @param p_aliasName - the alias to prepend onto the data fields.
     * @param p_applyZeroDivFix - apply the zero divide fix.
     * @return the SQL expression with counter references resolved, or null if not virtual.
     */
    @Override
    public String getVirtualSQLExpr(String p_aliasName, boolean p_applyZeroDivFix)
    {
        if ((m_attributes&0x10) == 0)
        {
            return null;
        }
        
        // check if we have a . at the end of the alias..
        if ( ! p_aliasName.endsWith(".")) //$NON-NLS-1$
        {
            p_aliasName = p_aliasName + "."; //$NON-NLS-1$
        }
        
        // replace all references in the ctr sql expression to its
        // table.field(ctr id) expression
        String expr = m_virtualSQLExpression;
        Matcher match = VIRT_CTR_PATT.matcher(expr);
        while (match.find())
        {
            // The matcher walks the unchanged original expression, and each pass replaces every
            // occurrence of that id. For example, "%%a%%/%%b%%" with alias "t" becomes "t.a/t.b".
            // Repeated ids are fully replaced on their first pass.
            expr = expr.replaceAll("%%" + match.group(1) + "%%", p_aliasName + match.group(1)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        if (p_applyZeroDivFix)
        {
            // The zero-divide handling is applied after the references are resolved, so it sees
            // aliased field names.
            expr = SQLExpressionParser.parseSQLExpression(expr);
        }
        
        if (m_vcNullValue != null)
        {
            // The whole expression is wrapped. With a null value of 0.0, "t.a/t.b" becomes
            // "coalesce(t.a/t.b, 0.0)".
            expr = "coalesce("+expr        //$NON-NLS-1$  
                +", "+ m_vcNullValue.doubleValue()   //$NON-NLS-1$
                +")";                      //$NON-NLS-1$
        }
        
        return expr;
    }

    /**
     * Sets the virtual sql expression for the counter.
     * @param p_expr the virtual sql expression for the counter, if
     * null no virtual expression is used. 
     */
    public void setVirtualSQLExpr(String p_expr)
    {
        m_virtualSQLExpression = p_expr;
        // A null expression leaves the attributes and the referenced ids unchanged. It does not
        // clear the virtual bit.
        if (p_expr != null) 
        {
            m_attributes |= 0x10;
            X_checkCtrsInSQLExpression();
        }
    }

    /**
     * Sets the null value for the virtual counter. If set to null no null value is set.
     * @param p_nullValue the null value to use.
     */
    public void setVirtualCounterNullValue(Double p_nullValue)
    {
        m_vcNullValue = p_nullValue;
    }
    
    /**
     * @return the null value that will be used by the virtual counter or null if the 
     * value has not been set. 
     */
    public Double getVirtualCounterNullValue()
    {
        return m_vcNullValue;
    }
    
    /**
     * returns references to other counters, if this is a virtual counter
     * @return references to other counters, if this is a virtual counter
     */
    public List getReferencedCounterIds()
    {
        if (!testAttribute(16))
        {
            return null;
        }
        // Callers get a read-only view, and the list is replaced on each non-null
        // setVirtualSQLExpr.
        return Collections.unmodifiableList(m_referencedCounters);
    }

    /**
     * checks a sql expression for ctr ids in %%<ctrid>%%
     */
    private void X_checkCtrsInSQLExpression()
    {
        // The list is rebuilt from scratch, in order of appearance, with any duplicate ids kept.
        m_referencedCounters = new ArrayList();
        Matcher m = VIRT_CTR_PATT.matcher(m_virtualSQLExpression);
        while (m.find())
        {
            m_referencedCounters.add(m.group(1));
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getAttributes()
    {
        return m_attributes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addAttribute(int p_attribute)
    {
        m_attributes |= p_attribute;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAttribute(int p_attribute)
    {
        m_attributes &= ~p_attribute;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean testAttribute(int p_attribute)
    {
        boolean res = false;
        // This is true when any bit of p_attribute is set, not only when all of them are. For
        // example, 48 matches a counter that has only 16.
        if ((m_attributes&p_attribute) != 0)
        {
            res=true;
        }
        return res;
    }

    /**
     * @param p_atrribute the attribute.
     * @param p_ctrList the list of counters.
     * @return List the list of counters that match the attribute.
     */
    public static List<ICounter> getMatchingCounters(int p_atrribute, List<ICounter> p_ctrList)
    {
        // A negative attribute returns a copy of the whole list. Otherwise a counter is kept if it
        // shares any bit with the attribute.
        if (p_atrribute < 0)
        {
            return new ArrayList<ICounter>(p_ctrList);
        }
        List<ICounter> l = new ArrayList<ICounter>();
        Iterator<ICounter> it = p_ctrList.iterator();
        while (it.hasNext())
        {
            ICounter c = it.next();
            if (c.testAttribute(p_atrribute) )
            {
                l.add(c);
            }
        }
        return l;
    }

    /**
     * @param p_id the id.
     * @param p_ctrList the list of counters.
     * @return ICounter the counter who ids equal the id or null.
     */
    public static ICounter getMatchingCounter(String p_id, List p_ctrList)
    {
        Iterator it = p_ctrList.iterator();
        while (it.hasNext())
        {
            ICounter c = (ICounter)it.next();
            // The first counter with an equal id wins. A null p_id matches nothing and gives null.
            if (c.getId().equals(p_id))
            {
                return c;
            }
        }
        return null;
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize()
    {
        return m_size;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getId()
    {
        return m_id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return m_name;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return m_description;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getType()
    {
        return m_type;
    }
    
    /**
     * @return the Java class used to represent values of this counter's type.
     */
    public Class getClassType()
    {
        switch (m_type)
        {
            // The integer type is carried as Long, and any type not listed falls back to String.
            case 0:
                return Long.class;
            case 1:
                return Double.class;
            case 2:
                return Date.class;
            case 4:
                return String.class;
            case 8:
                return Boolean.class;
            default: 
                return String.class;
        }
    }
    
    /**
     * Saves the counter definition into the given config.
     * @param p_config the config to write to.
     */
    public void saveState(Config p_config)
    {
        p_config.set("id",getId()); //$NON-NLS-1$
        p_config.set("name",getName()); //$NON-NLS-1$
        p_config.set("description",getDescription()); //$NON-NLS-1$
        p_config.set("size",getSize()); //$NON-NLS-1$
        p_config.set("type",getType()); //$NON-NLS-1$
        // The attributes are written with the virtual bit, and the expression is written even when
        // null. The null value is written only when set, which matches how the Config constructor
        // reads it back.
        p_config.set("attributes",m_attributes); //$NON-NLS-1$
        p_config.set("virtualName",m_virtualSQLExpression); //$NON-NLS-1$
        if (m_vcNullValue != null)
        {
            p_config.set("vcNull",m_vcNullValue.doubleValue()); //$NON-NLS-1$
        }
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return MessageFormat.format(
                GHMessages.Counter_idNameDescType,
                m_id, getName(), getDescription(), getType());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) 
    {
        if (this == obj)
        {
            return true;
        }
        
        if (obj == null)
        {
            return false;
        }
        
        try
        {
            // A non-Counter argument ends in the ClassCastException branch and returns false.
            // Attributes, unit and null value are not compared, so two counters that differ only
            // in those are equal.
            Counter c = (Counter)obj;
            if ( ! m_name.equals(c.m_name))
            {
                return false;
            }
            if ( ! m_id.equals(c.m_id))
            {
                return false;
            }
            if ( ! m_description.equals(c.m_description))
            {
                return false;
            }
            if (m_type != c.m_type)
            {
                return false;
            }
            if (m_size != c.m_size)
            {
                return false;
            }
            if ( ! Objects.equals(m_virtualSQLExpression, c.m_virtualSQLExpression))
            {
                return false;
            }
            
            return true;
        }
        catch (ClassCastException e)
        {
            // not a Counter
        }
        
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(m_name, m_id, m_description, m_type, m_size, m_virtualSQLExpression);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Unit getUnit()
    {
        return m_unit;
    }
}
