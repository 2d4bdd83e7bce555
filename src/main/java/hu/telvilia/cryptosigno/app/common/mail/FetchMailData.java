/*
 * Holds the connection settings shared by the mail operations, which validate them with check and
 * turn them into JavaMail session properties with createPropertiesForSession. Values come from
 * another instance, from a Properties object keyed by the field names, or from direct assignment
 * to the public fields; mail_debug defaults to the string false.
 */
package hu.telvilia.cryptosigno.app.common.mail;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.Util;

import java.util.Properties;

import telvilia.util.UTIL_;

public class FetchMailData {
	
	public String mail_debug = "false";
	public String mail_user;
	public String mail_host;
	public String mail_transport_protocol;
	public String mail_store_protocol;
	
	public FetchMailData () {
	}

	public FetchMailData ( FetchMailData other ) {
		this();
		// Only values that Util.Empty does not treat as empty are copied, so a skipped field keeps
		// its default: false for mail_debug and null for the rest.
		if ( ! Util.Empty( other.mail_debug ) ) {
			mail_debug = new String ( other.mail_debug );
		}		
		if ( ! Util.Empty( other.mail_user ) ) {
			mail_user = new String ( other.mail_user );
		}		
		if ( ! Util.Empty( other.mail_host ) ) {
			mail_host = new String ( other.mail_host );
		}		
		if ( ! Util.Empty( other.mail_transport_protocol ) ) {
			mail_transport_protocol = new String ( other.mail_transport_protocol );
		}		
		if ( ! Util.Empty( other.mail_store_protocol ) ) {
			mail_store_protocol = new String ( other.mail_store_protocol );
		}
	}
	
	public FetchMailData ( Properties props ) {
		this();
		// Keys use underscores, matching the field names, not the dotted JavaMail names that
		// createPropertiesForSession produces.
		if ( ! Util.Empty( props.getProperty( "mail_debug" ) ) ) {
			mail_debug = new String ( props.getProperty( "mail_debug" ) );
		}		
		if ( ! Util.Empty( props.getProperty( "mail_user" ) ) ) {
			mail_user = new String ( props.getProperty( "mail_user" ) );
		}		
		if ( ! Util.Empty( props.getProperty( "mail_host" ) ) ) {
			mail_host = new String ( props.getProperty( "mail_host" ) );
		}		
		if ( ! Util.Empty( props.getProperty( "mail_transport_protocol" ) ) ) {
			mail_transport_protocol = new String ( props.getProperty( "mail_transport_protocol" ) );
		}		
		if ( ! Util.Empty( props.getProperty( "mail_store_protocol" ) ) ) {
			mail_store_protocol = new String ( props.getProperty( "mail_store_protocol" ) );
		}
	}

    /**
     * Verify required fields or throw BadApiUsageException. 
     */
    public void check() throws BadApiUsageException {
        // All missing fields are collected before throwing, so a caller with neither user nor host
        // gets both listed, each on its own tab-indented line after the Missing data header;
        // mail_transport_protocol is optional here and in createPropertiesForSession.
        StringBuffer errors = new StringBuffer();
        if ( UTIL_.Empty( mail_user ) ) {
            _add_Error_( errors, "null mail_user ");
        }
        if ( UTIL_.Empty( mail_host ) ) {
            _add_Error_( errors, "null mail_host" );
        }
        if ( UTIL_.Empty( mail_store_protocol ) ) {
            _add_Error_( errors, "null mail_store_protocol" );
        }
        StringBuffer message = new StringBuffer();
        if ( errors.length() > 0 ) {
            message.append("Missing data: ");
            message.append(UTIL_.CRLF);
            message.append(errors);
        }
        if ( ! UTIL_.Empty( message ) ) {
            throw new BadApiUsageException( message.toString() );
        }
    }

    private void _add_Error_( StringBuffer sb, String error ) {
        if ( sb.length() > 0 ) {
            sb.append( UTIL_.CRLF );
        }
        sb.append( UTIL_.TAB );
        sb.append( error );
    }

    /**
     * return required Session properties.
     */
    public Properties createPropertiesForSession() {
        Properties props = new Properties();
        if ( ! UTIL_.Empty( mail_debug ) ) {
            props.put( "mail.debug", mail_debug );
        }
        if ( ! UTIL_.Empty( mail_user ) ) {
            props.put( "mail.user", mail_user );
        }
        // mail.host and mail.store.protocol are put without an empty test, and Properties rejects
        // null values with NullPointerException, so check must pass before this is called.
        props.put( "mail.host", mail_host );
        if ( ! UTIL_.Empty( mail_transport_protocol ) ) {
            props.put( "mail.transport.protocol", mail_transport_protocol );
        }
        props.put( "mail.store.protocol", mail_store_protocol );
        return props;
    }

}
