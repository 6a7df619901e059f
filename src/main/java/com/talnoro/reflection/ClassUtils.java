/*
 * Resolves class names by checking a fixed table of primitive type names first and only then
 * asking Class.forName.
 */
package com.talnoro.reflection;

import java.util.HashMap;
import java.util.Map;

/**
 * Class lookup that also accepts primitive type names.
 */
public final class ClassUtils
{
    /**
     * Primitive names map to wrapper classes, so forName("int") gives Integer.class, not
     * int.class, and "void" gives Void.class.
     */
    private static final Map<String, Class<?>> s_primitives = new HashMap<String, Class<?>>();

    static
    {
        s_primitives.put("boolean", Boolean.class);
        s_primitives.put("byte", Byte.class);
        s_primitives.put("char", Character.class);
        s_primitives.put("short", Short.class);
        s_primitives.put("int", Integer.class);
        s_primitives.put("long", Long.class);
        s_primitives.put("float", Float.class);
        s_primitives.put("double", Double.class);
        s_primitives.put("void", Void.class);
    }

    private ClassUtils()
    {
    }

    /**
     * @return the wrapper class for a primitive name such as "long", otherwise the named class.
     */
    public static Class<?> forName(String name) throws ClassNotFoundException
    {
        Class<?> wrapper = s_primitives.get(name);
        // Any name not in the table goes to Class.forName, which throws ClassNotFoundException if
        // it cannot load the class.
        return wrapper != null ? wrapper : Class.forName(name);
    }
}
