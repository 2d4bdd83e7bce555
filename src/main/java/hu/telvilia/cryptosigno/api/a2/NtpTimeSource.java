/*
 * Supplies the current time from an NTP server and falls back to the local clock when no server
 * works. connect tries the listed servers in order and keeps the first connection that opens. The
 * connection and the connected flag are guarded by the object's lock and read through
 * getConnection. getDate2 and getTimeServer2 query that connection outside the lock. On any
 * failure they pass the connection they used to disconnect, so the source stays disconnected until
 * connect is called again.
 */
package hu.telvilia.cryptosigno.api.a2;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.tsp.time.ntp.NtpConnection;

class NtpTimeSource
{
    static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2TimeSource");


    private A2ApiControlImpl apiControl;

    private String[] timeServers;
    private int timeoutMillis;

    /**
     * Held as Object and cast to NtpConnection at each use; it is non-null only while connected is
     * true, because connect and setConnected always change both together.
     */
    private Object connection; // an NtpConnection while connected

    private boolean connected = false;

    private SimpleDateFormat timestampFormat;
    private SimpleDateFormat utcFormat;


    NtpTimeSource(A2ApiControl apiControl2)
    {
        super();
        // The cast throws ClassCastException if any other A2ApiControl implementation is passed
        // in.
        this.apiControl = (A2ApiControlImpl)apiControl2;
        timeServers = new String[]{};
        // Default request timeout in milliseconds, used until connect is given a positive value.
        timeoutMillis = 1000;
        connection = null;
        connected = false;

        timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS zzz");
        // The 'Z' is a quoted literal, so the UTC marker is plain text and the actual UTC
        // rendering comes from setting this formatter's zone to offset zero on the next line.
        utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'Z'");
        utcFormat.setTimeZone(new SimpleTimeZone(0,"UTC"));
    }


    synchronized void connect(String[] timeServers, int timeoutMillis)
    {
        this.timeServers = timeServers;
        // A zero or negative timeout leaves the previous value in place, so connect(servers, 0) on
        // a fresh instance keeps 1000 ms.
        if (timeoutMillis > 0)
        {
            this.timeoutMillis = timeoutMillis;
        }
        // Only the local parameter is replaced here, so a null list makes the loop run zero times
        // and ends in the disconnected state.
        if (timeServers == null)
        {
            timeServers = new String[]{};
        }

        NtpConnection actConn = null;
        // Servers are tried in list order, and the first one whose connection is created without
        // an exception wins; exceptions from the others are discarded.
        for (int i = 0; i < timeServers.length; i++)
        {
            try
            {
                if (log.isDebugEnabled()) log.debug("Connecting to time server: " + timeServers[i] + "...");
                NtpConnection newConn = new NtpConnection(InetAddress.getByName(timeServers[i]));
                newConn.setTimeout(this.timeoutMillis);
                if (log.isDebugEnabled()) log.debug("Connection to time server  " + timeServers[i] + " OK.");
                if (log.isDebugEnabled()) log.debug("A2TimeSource will use this server: " + newConn.getNtpServerAddress());
                actConn = newConn;
                break;
            }
            catch (Exception e)
            {
                // try the next server
            }
        }
        // The previous connection is closed only after the new attempt, so a failed reconnect
        // still drops it and leaves the source disconnected rather than keeping the old one.
        if (connection != null)
        {
            ((NtpConnection)connection).close();
            connection = null;
        }

        if (actConn != null)
        {
            connection = actConn;
            setConnected(true);
        }
        else
        {
            setConnected(false);
        }
    }


    private synchronized void setConnected(boolean connected)
    {
        this.connected = connected;
        if (! connected)
        {
            if (connection != null)
            {
                ((NtpConnection)connection).close();
            }
            connection = null;
        }
    }


    synchronized boolean isConnected()
    {
        return connected;
    }


    private synchronized NtpConnection getConnection()
    {
        return connected ? (NtpConnection)connection : null;
    }


    /**
     * Compares by identity, so a caller holding an old connection cannot tear down a newer one
     * that connect installed in the meantime.
     */
    private synchronized void disconnect(Object failed)
    {
        if (connection == failed)
        {
            setConnected(false);
        }
    }


    InetAddress getTimeServer2()
    {

        InetAddress rv = null;
        // The connection is fetched under the lock but queried without it, so this query does not
        // hold the lock while it runs.
        NtpConnection conn = getConnection();
        if (conn != null)
        {
            try
            {
                rv = conn.getNtpServerAddress();
            }
            catch (Exception e)
            {
                log.debug("Lost connection in getTimeServer() method", e);
                disconnect(conn);
            }
        }

        // Null when not connected or when the query failed.
        return rv;
    }


    Date getDate2()
    {
        Date rv = null;

        NtpConnection conn = getConnection();
        if (conn != null)
        {
            try
            {
                // Local time is read before the request, so the logged difference includes the
                // request's round trip.
                Date now = new Date();
                rv = conn.getTime();
                if (log.isDebugEnabled())
                {
                    StringBuffer sb = new StringBuffer();
                    sb.append("*** Time from timeserver: ");
                    sb.append(formatDate(rv));
                    sb.append(", difference is ");
                    // Both branches yield local time minus server time: local 12:00:00.500 and
                    // server 12:00:00.200 log 300, and the reverse logs -300.
                    if (now.after(rv))
                    {
                        sb.append(now.getTime() - rv.getTime());
                    }
                    else
                    {
                        sb.append(-1L * (rv.getTime() - now.getTime()));
                    }
                    sb.append(" millis.");
                    log.debug(sb.toString());
                }
            }
            catch (Exception e)
            {
                disconnect(conn);
                log.debug("Lost connection in getDate() method", e);
            }
        }
        // Without a working connection the local clock is used, so callers always receive a
        // non-null Date.
        if (rv == null)
        {
            rv = new Date();
        }

        return rv;
    }


    /**
     * Gives the local-zone timestamp followed by the same instant in UTC in parentheses; for
     * example, 14:05:00.000 CET is followed by 13:05:00.000 Z.
     */
    String formatDate(Date date)
    {
        StringBuffer rv = new StringBuffer();

        rv.append(timestampFormat.format(date));
        rv.append(" (");
        rv.append(utcFormat.format(date));
        rv.append(")");
        return rv.toString();
    }


}
