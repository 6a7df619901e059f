/*
 * Empty abstract base for dictionaries; it adds nothing to IDictionary.
 */
package com.talnoro.ghviewer.dictionary;

public abstract class AbstractDictionary implements IDictionary{

}
