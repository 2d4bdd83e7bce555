package telvilia.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import telvilia.sql.SqlColumn;
import telvilia.sql.SqlError;
import telvilia.sql.SqlException;

/**
 * Makes the value of a column (of the named Java class) from what an input field or a database
 * gave: a value of that class, another number or date, or its text.
 */
public class UTIL_O
{
  private UTIL_O() {}

  /** The value for the column's class (see CreateObject(String, Object)). */
  public static Object CreateObject(SqlColumn column, Object value) throws SqlException
  {
    return CreateObject(column.ColumnClassName, value);
  }

  /**
   * A new object of the class from value. A null value, or empty text for a class other than
   * String, gives null. An empty class name or java.lang.Object gives the value itself.
   * @throws SqlException if the value does not convert to the class
   */
  public static Object CreateObject(String classname, Object value) throws SqlException
  {
    if (value == null) return null;
    if (classname == null || classname.length() == 0 || classname.equals("java.lang.Object")) return value;
    if (classname.equals("java.lang.String")) return value.toString();
    String text = (value instanceof String) ? ((String) value).trim() : null;
    if (text != null && text.length() == 0) return null;
    try
    {
      if (classname.equals("java.lang.Integer"))
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(text(value));
      if (classname.equals("java.lang.Long"))
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(text(value));
      if (classname.equals("java.lang.Short"))
        return value instanceof Number ? Short.valueOf(((Number) value).shortValue()) : Short.valueOf(text(value));
      if (classname.equals("java.lang.Float"))
        return value instanceof Number ? Float.valueOf(((Number) value).floatValue()) : Float.valueOf(text(value).replace(',', '.'));
      if (classname.equals("java.lang.Double"))
        return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(text(value).replace(',', '.'));
      if (classname.equals("java.math.BigDecimal"))
        return value instanceof Number ? new BigDecimal(value.toString()) : new BigDecimal(text(value).replace(',', '.'));
      if (classname.equals("java.lang.Boolean"))
      {
        if (value instanceof Boolean) return value;
        String t = text(value).toLowerCase();
        if (t.equals("true") || t.equals("1") || t.equals("i") || t.equals("igen") || t.equals("y") || t.equals("yes")) return Boolean.TRUE;
        if (t.equals("false") || t.equals("0") || t.equals("n") || t.equals("nem") || t.equals("no")) return Boolean.FALSE;
        throw new IllegalArgumentException("not a logical value: " + t);
      }
      if (classname.equals("java.sql.Timestamp"))
      {
        if (value instanceof Date) return new Timestamp(((Date) value).getTime());
        return Timestamp.valueOf(text(value));
      }
      if (classname.equals("java.util.Date") || classname.equals("java.sql.Date"))
      {
        Date d;
        if (value instanceof Date) d = new Date(((Date) value).getTime());
        else d = ParseDate(text(value));
        return classname.equals("java.sql.Date") ? new java.sql.Date(d.getTime()) : d;
      }
      Class clazz = Class.forName(classname);
      if (clazz.isInstance(value)) return value;
      throw new IllegalArgumentException(value.getClass().getName() + " is not a " + classname);
    }
    catch (Exception e)
    {
      throw new SqlException(new SqlError("UTIL_O.CreateObject", "Cannot create " + classname + " from '" + value + "': " + e), e);
    }
  }

  private static String text(Object value)
  {
    return value.toString().trim();
  }

  /** yyyy-MM-dd HH:mm:ss, yyyy-MM-dd, or yyyy.MM.dd (the Hungarian form) */
  private static Date ParseDate(String s) throws ParseException
  {
    String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy.MM.dd HH:mm:ss", "yyyy.MM.dd" };
    ParseException last = null;
    for (int i = 0; i < patterns.length; i++)
    {
      SimpleDateFormat f = new SimpleDateFormat(patterns[i]);
      f.setLenient(false);
      try
      {
        return f.parse(s);
      }
      catch (ParseException e)
      {
        last = e;
      }
    }
    throw last;
  }
}
