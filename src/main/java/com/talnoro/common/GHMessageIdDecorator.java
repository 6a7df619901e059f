/*
 * Rewrites the public static String fields of a message class in place, prefixing each one with
 * the id found under the field's name. The ids come from a resource bundle loaded with the default
 * locale through the class's own loader. It reads each field's current text and writes back the
 * combined string, so it must run after the texts are set.
 */
package com.talnoro.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Puts message ids in front of the texts of an NLS message class. The id bundle maps a field name
 * to its id (for example AlertFilterDialog_configureError=GHV0107); each field with an id then
 * reads "GHV0107: text". Fields without an id, and all fields when the id bundle is absent, keep
 * their texts.
 */
public final class GHMessageIdDecorator
{
    private GHMessageIdDecorator()
    {
    }

    /**
     * Runs in the static initialiser of the message class, after NLS has filled the fields, so it
     * throws nothing: a missing id bundle leaves the class as it is.
     */
    public static void decorate(String bundleName, Class<?> clazz)
    {
        ResourceBundle ids;
        try
        {
            ids = ResourceBundle.getBundle(bundleName, Locale.getDefault(), clazz.getClassLoader());
        }
        catch (MissingResourceException e)
        {
            return;
        }

        for (Field field : clazz.getFields())
        {
            int modifiers = field.getModifiers();
            // Instance fields have no value without an object and final statics cannot be set, so
            // only non-final static String fields whose name is a bundle key are changed.
            if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.getType() != String.class
                    || !ids.containsKey(field.getName()))
            {
                continue;
            }
            try
            {
                field.set(null, ids.getString(field.getName()) + ": " + field.get(null));
            }
            catch (IllegalAccessException e)
            {
                // getFields returns public fields only, so this does not happen.
            }
        }
    }
}
