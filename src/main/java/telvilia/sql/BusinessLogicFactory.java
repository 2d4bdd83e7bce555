/*
 * Turns a list of logic descriptors into live objects. Each descriptor's SwModule names a class,
 * which is loaded, created through its no-argument constructor and kept only if it implements the
 * wanted interface. ProduceHandlers collects handlers and ProduceCheckers collects checkers from
 * the same kind of list, so a class that implements both is returned by each call as a separate
 * instance.
 */
package telvilia.sql;

import java.util.Vector;

public class BusinessLogicFactory
{
    public static Vector ProduceHandlers(BusinessLogicInfos infos) throws SqlException
    {
        Vector v=new Vector();
        int n=infos.Elements.size();
        // Classes resolve through the loader that loaded BusinessLogicInfos, not the thread
        // context loader.
        ClassLoader cl=infos.getClass().getClassLoader();
        // Holds the name being processed so that each catch can report which class failed; the
        // first failure aborts the whole list.
        String classname="";
        try
        {
            for (int i=0;i<n;i++)
            {
                BusinessLogicInfo info=infos.elementAt(i);
                
                classname=info.SwModule;
                Class clazz=cl.loadClass(info.SwModule);
                Object o=clazz.newInstance();
                
                // Objects of other types are dropped without error, so the result can be shorter
                // than the list while keeping its order.
                if (o instanceof BusinessLogicHandler)
                {
                    v.addElement((BusinessLogicHandler)o);
                }
            }
            return v;
        }
        catch (java.lang.ClassNotFoundException e)
        {
            throw new SqlException("BusinessLogicFactory","Unable to load class: "+classname);
        }
        catch (InstantiationException e)
        {
            throw new SqlException("BusinessLogicFactory","Unable to instantiate object: "+classname);
        }
        catch (IllegalAccessException e)
        {
            throw new SqlException("BusinessLogicFactory","Unable to create BusinessLogicHandler: "+classname);
        }
    }
    public static Vector ProduceCheckers(BusinessLogicInfos infos) throws SqlException
    {
        Vector v=new Vector();
        int n=infos.Elements.size();
        ClassLoader cl=infos.getClass().getClassLoader();
        String classname="";
        try
        {
            for (int i=0;i<n;i++)
            {
                BusinessLogicInfo info=infos.elementAt(i);
                
                classname=info.SwModule;
                Class clazz=cl.loadClass(info.SwModule);
                Object o=clazz.newInstance();
                
                if (o instanceof BusinessLogicChecker)
                {
                    v.addElement((BusinessLogicChecker)o);
                }
            }
            return v;
        }
        catch (java.lang.ClassNotFoundException e)
        {
            throw new SqlException("BusinessLogicFactory","Unable to load class: "+classname);
        }
        catch (InstantiationException e)
        {
            throw new SqlException("BusinessLogicFactory","Unable to instantiate object: "+classname);
        }
        catch (IllegalAccessException e)
        {
            throw new SqlException("BusinessLogicFactory","Unable to create BusinessLogicChecker: "+classname);
        }
    }
};
