/*
 * Receives an int code with text, optionally with an object. Status codes are 0 to 3 and 9999,
 * while CALLBACK_STEP_BY_STEP and CALLBACK_ON_END reuse 0 and 1, so a bare int does not show which
 * set it belongs to.
 */
package hu.telvilia.cryptosigno.api;

public interface Callback
{


    public static final int READY_NOERROR=0;



    public static final int ERROR=1;



    public static final int STEP_FINISHED=2;




    public static final int START_REQUEST=3;




    public static final int SPECIAL_COMMAND=9999;



    public static final int CALLBACK_STEP_BY_STEP=0;



    public static final int CALLBACK_ON_END=1;
























    public void
    callback(int code,
             String text);























    public void
    callback(int code,
             String text,
             Object object);
}
