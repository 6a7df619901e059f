/*
 * Maps a type code back to its NativeTypes constant name by a linear search; a code outside the
 * enum gives fallback text that includes the number.
 */
package com.talnoro.type;

/**
 * Names of type codes, for log text.
 */
public final class TypeManager
{
    private TypeManager()
    {
    }

    public static String getTypeString(int type)
    {
        for (NativeTypes nativeType : NativeTypes.values())
        {
            if (nativeType.getType() == type)
            {
                return nativeType.name();
            }
        }
        return "unknown type " + type;
    }
}
