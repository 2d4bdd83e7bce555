/*
 * Marks a type cloneable and makes clone public for its callers.
 */
package telvilia.sql;

public interface CloneableObject extends Cloneable
{
    public Object clone();
};
