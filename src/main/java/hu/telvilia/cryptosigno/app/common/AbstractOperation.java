package hu.telvilia.cryptosigno.app.common;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.app.common.gui.DialogModalWait;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Defines the structure of arbitrary complex operations that required some kind of info display (such as error handling, wait dialog, resluts, etc.).
 *<BR>&nbsp;<BR>
 */
public abstract class AbstractOperation
{
	/**
	 * A template for one operation: checkParameters, begin, perform, then end. end runs cleanUp,
	 * hides the dialog, stores the result and calls the callback.
	 */
	protected static Log LOGGER = LogFactory.getLog(AbstractOperation.class.getName());
    protected static final String getClass_getName = AbstractOperation.class.getName();
	
	protected static boolean WAIT_LOG = true;
	/**
	 * This cap is shared by every operation, because it is static and changed through
	 * SetMaxBufferSize.
	 */
	protected static int MAX_BUFFER_SIZE = 64 * 1024 * 1024;
	public static int WITH_GUI_SLEEP_MILLIS = 2;
	
	protected DialogModalWait ModalDialog = null;

	protected Exception ResultException = null;
	protected Object ResultObject = null;
	protected boolean ReadyFlag = false;

	private Object Lock = new Object();

	protected OperationCallback Callback = null;
	protected boolean OnNewThread = false;

	/**
	 * The callback is mandatory, because end always invokes it.
	 */
	protected AbstractOperation(OperationCallback callback) throws NullPointerException{
		if( callback == null ){
			throw new NullPointerException("null callback");
		}
		Callback = callback;
		OnNewThread = false;
	}

	public OperationCallback getOperationCallback(){ return Callback; }

	public void setModalDialog(DialogModalWait modaldialog)
	{
		ModalDialog = modaldialog;
		if( modaldialog != null ) modaldialog.setProgressBarVisible(true);
	}
	
	public void setModalDialog(DialogModalWait modaldialog, boolean progressbarvisible)
	{
		ModalDialog = modaldialog;
		if( modaldialog != null ) modaldialog.setProgressBarVisible(progressbarvisible);
	}
	
	public DialogModalWait getModalDialog() { return ModalDialog; }
	
	public boolean withGUI() { return (ModalDialog != null); }
	protected void beforeShowGUI() {
		// The dialog's title and message are cleared both before and after showIt.
		if (withGUI()) {
			ModalDialog.setTitle(null);
			ModalDialog.setMessage(null);
		}
	}

	public abstract void checkParameters() throws BadApiUsageException;
	
	public void performOperation() throws BadApiUsageException
	{
		// Parameters are checked on the caller's thread before any thread starts, so
		// BadApiUsageException reaches the caller directly.
		checkParameters();
		Runnable r = new Runnable() {
			public void run()
			{
				Object resultobject = null;
				boolean ok = false;
				try {
					// Every failure becomes the result object. A non-Exception Throwable is
					// wrapped in RuntimeException, so a failed result is always an Exception, and
					// end is always reached.
					resultobject = perform();
					ok = true;
				}  catch (Exception e) {
					resultobject = e;
				} catch( Throwable t ){
					resultobject = new RuntimeException(t);
				}
				end(resultobject);
			}
		};
		begin(r);
	}

	public Object performOperationOnThisThread() throws BadApiUsageException{

		checkParameters();
		
		Object resultobject = null;
		boolean ok = false;
		try {
			// A null runnable makes begin only reset state and show the dialog. A thread started
			// for it has no target and ends at once; perform runs right here.
			begin((Runnable)null);
			resultobject = perform();
			ok = true;
		}  catch (Exception e) {
			resultobject = e;
		} catch( Throwable t ){
			resultobject = new RuntimeException(t);
		}
		end(resultobject);
		// Returns either perform's result or the failure exception, so callers must test with
		// instanceof.
		return resultobject;
	}

	public void performOperationOnNewThread() throws BadApiUsageException
	{
		// The flag is never cleared, so later performOperation calls on this instance also use a
		// new thread.
		OnNewThread = true;
		performOperation();
	}
	
	protected abstract Object perform() throws Exception;
	
	public Object getResult(){ return ResultObject; }
	public Exception getException(){ return ResultException; }

	protected final Object getLock(){ return Lock; }
	
	protected void begin(Runnable runnable)
	{
		StringBuffer sb = new StringBuffer();

		// Reset under the lock so getReadyFlag does not report the previous run as finished.
		synchronized( getLock() ){
			ReadyFlag		= false;
			ResultException	= null;
			ResultObject	= null;
		}
		
		// With a dialog or OnNewThread, perform runs on a new thread named after the operation,
		// for example "X.perform". The caller returns at once, and the result arrives through the
		// callback.
		if( OnNewThread || ModalDialog != null ){
			if( ModalDialog != null ){
				beforeShowGUI();
				ModalDialog.showIt();
				beforeShowGUI();
			}
			
			sb.setLength(0);
            sb.append(getOperationName());
            sb.append(".");
            sb.append("perform");
			Thread t = new Thread(runnable,sb.toString());
			if (WAIT_LOG) {
				sb.setLength(0);
				sb.append("--- BEGIN: ");
				sb.append(getClass_getName);
				sb.append(" on thread ");
				sb.append(t.getName());
				LOGGER.debug(sb.toString());
			}
			t.start();
			
		}else if( runnable != null ){

			if( ModalDialog != null ){
				beforeShowGUI();
				ModalDialog.showIt();
				beforeShowGUI();
			}
			
			if (WAIT_LOG) {
				sb.setLength(0);
				sb.append("--- BEGIN: ");
                sb.append(getClass_getName);
				sb.append(" on thread ");
				sb.append(Thread.currentThread().getName());
				LOGGER.debug(sb.toString());
			}
			
			// Without a dialog or new thread, perform runs synchronously, so the callback fires
			// before performOperation returns.
			runnable.run();
		}
	}
	
	protected void end(Object resultobject){
		if (WAIT_LOG) {
			StringBuffer sb = new StringBuffer();
			sb.setLength(0);
			sb.append("--- END: ");
			sb.append(getClass_getName);
			sb.append(" on thread ");
			sb.append(Thread.currentThread().getName());
			LOGGER.debug(sb.toString());
		}
		
		boolean ok = true;
		// Success means the result is not an Exception; a null result counts as success.
		if( resultobject instanceof Exception ) ok = false;
		
		// cleanUp runs before the dialog is hidden and before the result is published.
		cleanUp(ok);
		
		if( ModalDialog != null ){
			ModalDialog.setTitle(null);
			ModalDialog.setMessage(null);
			ModalDialog.hideIt();
		}
		
		// The result is published under the lock before the callback, so the callback can read
		// getResult and getException.
		synchronized( getLock() ){
			ReadyFlag		= true;
			ResultObject	= resultobject;
			// ResultObject also holds the exception; ResultException is set only on failure.
			if( (resultobject instanceof Exception) ) ResultException = (Exception)resultobject;
		}

		Callback.callback(this);
	}

	protected boolean getReadyFlag(){
		boolean readyflag = false;
		synchronized( getLock() ){
			readyflag = ReadyFlag;
		}
		return readyflag;
	}

	public abstract void cleanUp(boolean success);
	public abstract String getOperationName();

	public static void SetMaxBufferSize(int maxbuffersize){ MAX_BUFFER_SIZE = maxbuffersize; }
	public static int GetMaxBufferSize() { return MAX_BUFFER_SIZE; }
	
	/**
	 * quota must be nonzero, or the division throws ArithmeticException. Example: 100 MiB free
	 * with quota 4 gives 25 MiB. If maximum is 10 MiB, the size becomes 1 MiB (maximum / 10). The
	 * result is finally capped at MAX_BUFFER_SIZE.
	 */
	public static int BufferSize(long maximum, int	quota) {
		int buffersize = 64 * 1024;
		long freememory = Runtime.getRuntime().freeMemory();
		int actual = (int) Math.min(freememory / (long) quota, (long) Integer.MAX_VALUE);
		if (actual > buffersize) {
			buffersize = actual;
		}
		if (buffersize > maximum) {
			buffersize = (int) (maximum / 10);
		}
		if (buffersize == 0) {
			buffersize = 64 * 1024 / 10;
		}
		if (buffersize > MAX_BUFFER_SIZE) {
			buffersize = MAX_BUFFER_SIZE;
		}
		return buffersize;
	}

	/**
	 * Like BufferSize, but it divides maximum by 3 and has no MAX_BUFFER_SIZE cap. A maximum of 0
	 * to 2 yields 21845 bytes.
	 */
	private static int BufferSizeOnClientSide_(long maximum, int quota)
	{
		int buffersize = 64 * 1024;
		long freememory = Runtime.getRuntime().freeMemory();
		int actual = (int) Math.min(freememory / (long) quota, (long) Integer.MAX_VALUE);
		if (actual > buffersize) {
			buffersize = actual;
		}
		if (buffersize > maximum) {
			buffersize = (int) (maximum / 3);
		}
		if (buffersize == 0) {
			buffersize = 64 * 1024 / 3;
		}
		return buffersize;
	}
	
	public static byte[] CreateMaxSizeBuffer(long maximum)
	{
		return CreateMaxSizeBuffer(maximum,3);
	}
	
	/**
	 * Tries smaller and smaller sizes, catching allocation failures such as OutOfMemoryError. Only
	 * the final 64 KiB attempt is unguarded, so its failure propagates.
	 */
	public static byte[] CreateMaxSizeBuffer(long maximum,int quota)
	{
		byte[] buffer = null;
		int buffersize = 0;
		boolean ok = false;
		if (!ok) {
			try {
				buffersize = BufferSizeOnClientSide_(maximum,quota);
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if (!ok) {
			try {
				buffersize = MAX_BUFFER_SIZE;
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if (!ok) {
			try {
				buffersize = 16 * 1024 * 1024;
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if (!ok) {
			try {
				buffersize = 4 * 1024 * 1024;
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if (!ok) {
			try {
				buffersize = 1024 * 1024;
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if (!ok) {
			buffersize = 64 * 1024;
			buffer = new byte[buffersize];
			ok = true;
		}
		return buffer;
	}

	/**
	 * There is no maximum here. The size is bounded only by free memory divided by quota, with 64
	 * KiB as the floor.
	 */
	private static int BufferSizeOnServerSide_(int quota) {
		int buffersize = 64 * 1024;
		long freememory = Runtime.getRuntime().freeMemory();
		int actual = (int) Math.min(freememory / (long) quota, (long) Integer.MAX_VALUE);
		if (actual > buffersize) {
			buffersize = actual;
		}
		if (buffersize == 0) {
			buffersize = 64 * 1024 / 10;
		}
		return buffersize;
	}
	
	/**
	 * Tries a half, then a third, then a quarter of free memory, before falling back to fixed
	 * sizes.
	 */
	public static byte[] CreateMaxSizeBuffer()
	{
		byte[] buffer = null;
		int buffersize = 0;
		boolean ok = false;
		if( !ok ){
			try {
				buffersize = BufferSizeOnServerSide_(2);
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if( !ok ){
			try {
				buffersize = BufferSizeOnServerSide_(3);
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if( !ok ){
			try {
				buffersize = BufferSizeOnServerSide_(4);
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if( !ok ){
			try {
				buffersize = MAX_BUFFER_SIZE;
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if( !ok ){
			try {
				buffersize = 16 * 1024 * 1024;
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if( !ok ){
			try {
				buffersize = 4 * 1024 * 1024;
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if( !ok ){
			try {
				buffersize = 1024 * 1024;
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if( !ok ){
			buffersize = 64 * 1024;
			buffer = new byte[buffersize];
			ok = true;
		}
		return buffer;
	}
	
	/**
	 * quota picks the first fraction tried. Quota 3 skips the half; quota 5 to 8 starts at an
	 * eighth, then a twelfth and a twentieth. Above 8, only the fixed sizes are tried.
	 */
	public static byte[] CreateMaxSizeBuffer(int quota)
	{
		byte[] buffer = null;
		int buffersize = 0;
		boolean ok = false;
		if( !ok && quota <=2 ){
			try {
				buffersize = BufferSizeOnServerSide_(2);
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if( !ok && quota <=3 ){
			try {
				buffersize = BufferSizeOnServerSide_(3);
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if( !ok && quota <=4 ){
			try {
				buffersize = BufferSizeOnServerSide_(4);
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if( !ok && quota <=8 ){
			try {
				buffersize = BufferSizeOnServerSide_(8);
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if( !ok && quota <=8 ){
			try {
				buffersize = BufferSizeOnServerSide_(12);
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if( !ok && quota <=8 ){
			try {
				buffersize = BufferSizeOnServerSide_(20);
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if( !ok ){
			try {
				buffersize = MAX_BUFFER_SIZE;
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if( !ok ){
			try {
				buffersize = 16 * 1024 * 1024;
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if( !ok ){
			try {
				buffersize = 4 * 1024 * 1024;
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if( !ok ){
			try {
				buffersize = 1024 * 1024;
				buffer = new byte[buffersize];
				ok = true;
			} catch (Throwable t) {
			}
		}
		if( !ok ){
			buffersize = 64 * 1024;
			buffer = new byte[buffersize];
			ok = true;
		}
		return buffer;
	}
}
