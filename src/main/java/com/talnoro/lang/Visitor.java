/*
 * Declares one callback that receives each visited item of type T.
 */
package com.talnoro.lang;

/**
 * Called once for each item visited.
 */
public interface Visitor<T>
{
    void visit(T visited);
}
