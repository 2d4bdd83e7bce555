/*
 * Defines integer log levels and converts them to and from their names. Higher numbers mean more
 * severe: OFF is far above SEVERE, and DEBUG and CLASSLOAD sit below ALL.
 * DecodeLogLevelFromIntToString and DecodeLogLevelFromStringToInt undo each other for every
 * constant. GetLogLevelNames builds its list by passing each constant through the int-to-string
 * decoder, so the names run from OFF down to CLASSLOAD.
 */
package telvilia.bale.pkcs11.crypto;

import java.util.Vector;

/** Definition and utility constants
 * about log levels
 */
public class LogRecord
{
   
   /**
    * Levels are compared by numeric value; the gap between CONFIG (700) and FINE (500), and the
    * values between the other constants, have no name.
    */
   public static final int OFF     =100000;
   public static final int SEVERE  =1000;
   public static final int WARNING =900;
   public static final int INFO    =800;
   public static final int CONFIG  =700;
   public static final int FINE    =500;
   public static final int FINER   =400;
   public static final int FINEST  =300;
   public static final int ALL     =0;
   /**
    * DEBUG works out to -10000 and CLASSLOAD to -20000, so both rank below ALL (0).
    */
   public static final int DEBUG   =ALL-10000;
   /** like FINEST but for resolved classes */
   public static final int CLASSLOAD =ALL-20000;
   
   /**
    * Only the exact constant values have cases; any other int, such as 600, falls to the default
    * and yields "OFF", so an unknown level reads back as disabled.
    */
   public static String DecodeLogLevelFromIntToString(int logLevel)
   {

      String result = new String();
      switch(logLevel)
      {
         case CLASSLOAD:
         {
            result = "CLASSLOAD";
            break;
         }
         case DEBUG:
         {
            result = "DEBUG";
            break;
         }
         case FINEST:
         {
            result = "FINEST";
            break;
         }
         case FINER:
         {
            result = "FINER";
            break;
         }
         case FINE:
         {
            result = "FINE";
            break;
         }
         case CONFIG:
         {
            result = "CONFIG";
            break;
         }
         case INFO:
         {
            result = "INFO";
            break;
         }
         case WARNING:
         {
            result = "WARNING";
            break;
         }
         case SEVERE:
         {
            result = "SEVERE";
            break;
         }
         case OFF:
         {
            result = "OFF";
            break;
         }
         case ALL:
         {
            result = "ALL";
            break;
         }
         default:
         {
            result = "OFF";
         }
       }

       return result;
   }

   /**
    * Matching ignores case, so "info" gives 800. An unmatched name keeps the initial OFF, and a
    * null argument throws NullPointerException on the first equalsIgnoreCase call.
    */
   public static int DecodeLogLevelFromStringToInt(String logLevel)
   {
       int result = OFF;

       if(logLevel.equalsIgnoreCase("OFF"))
           result = OFF;
       else if(logLevel.equalsIgnoreCase("SEVERE"))
           result = SEVERE;
       else if(logLevel.equalsIgnoreCase("WARNING"))
           result = WARNING;
       else if(logLevel.equalsIgnoreCase("INFO"))
           result = INFO;
       else if(logLevel.equalsIgnoreCase("CONFIG"))
           result = CONFIG;
       else if(logLevel.equalsIgnoreCase("FINE"))
           result = FINE;
       else if(logLevel.equalsIgnoreCase("FINER"))
           result = FINER;
       else if(logLevel.equalsIgnoreCase("FINEST"))
           result = FINEST;
       else if(logLevel.equalsIgnoreCase("ALL"))
           result = ALL;
       else if(logLevel.equalsIgnoreCase("DEBUG"))
           result = DEBUG;
       else if(logLevel.equalsIgnoreCase("CLASSLOAD"))
           result = CLASSLOAD;

       return result;
   }

   /**
    * Returns a new Vector of eleven names, one per constant. Every constant has its own case in
    * the int-to-string switch, so each name maps back to its own value through
    * DecodeLogLevelFromStringToInt.
    */
   public static Vector GetLogLevelNames()
   {
       Vector result = new Vector();
       result.addElement(new String(DecodeLogLevelFromIntToString(OFF)));
       result.addElement(new String(DecodeLogLevelFromIntToString(SEVERE)));
       result.addElement(new String(DecodeLogLevelFromIntToString(WARNING)));
       result.addElement(new String(DecodeLogLevelFromIntToString(INFO)));
       result.addElement(new String(DecodeLogLevelFromIntToString(CONFIG)));
       result.addElement(new String(DecodeLogLevelFromIntToString(FINE)));
       result.addElement(new String(DecodeLogLevelFromIntToString(FINER)));
       result.addElement(new String(DecodeLogLevelFromIntToString(FINEST)));
       result.addElement(new String(DecodeLogLevelFromIntToString(ALL)));
       result.addElement(new String(DecodeLogLevelFromIntToString(DEBUG)));
       result.addElement(new String(DecodeLogLevelFromIntToString(CLASSLOAD)));
       return result;
   }

}
