/*
 * Carries the settings and content of one outgoing e-mail as public strings and turns the
 * connection part into JavaMail session properties. An instance is filled field by field, copied
 * from another instance, or read from a Properties object whose keys match the field names; in
 * those two constructors an empty source value leaves the default in place. check() should run
 * before createPropertiesForSession(), since it rejects an empty host, transport protocol and
 * Sender, which the latter puts into a Properties table that refuses null values.
 * getBodyTextByContentType() and RemakeTextToHTML() prepare the body for the declared content
 * type.
 */
package hu.telvilia.cryptosigno.app.common.mail;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import javax.mail.Authenticator;

import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public class SendMailData
{
	/**
	 * Handed on as the mail.debug property; because the default is non-empty, that property is set
	 * unless the field is cleared.
	 */
	public String mail_debug = "false";
	public String mail_user;
	public String mail_host;
	/**
	 * When set, it goes out as mail.port and, for the smtp protocol, also as mail.smtp.port.
	 */
	public String mail_port; // optional
	public String use_tls;	// optional
	public String mail_transport_protocol;
	public String mail_store_protocol; // optional
	
	public String Sender;	
	public String SenderName;	// optional
	public String Recipients;
	public String CCRecipients; // optional
	public String BCCRecipients; // optional
	
	public String Subject; // optional
	public String BodyText = "";
	/**
	 * Decides in getBodyTextByContentType() whether the body is rewritten as HTML; it must not be
	 * null there, since it is compared without a null test.
	 */
	public String ContentType = "text/plain";
	/**
	 * Appended as "; charset=..." to the body part's content type and used to encode the subject.
	 */
	public String CharSet; // optional
	public String XMailer; // optional
	
	public SendMailData()
	{
	}
	
	/**
	 * Copies each field that Util.Empty does not report as empty, so an empty field of other keeps
	 * this instance's default; mail_debug, for example, stays "false". ContentType is copied
	 * without that test, so other.ContentType must not be null, as new String(null) throws
	 * NullPointerException.
	 */
	public SendMailData(SendMailData other)
	{
		this();
		if (!Util.Empty(other.mail_debug))
		{
			this.mail_debug = new String(other.mail_debug);
		}
		if (!Util.Empty(other.mail_user))
		{
			this.mail_user = new String(other.mail_user);
		}
		if (!Util.Empty(other.mail_host))
		{
			this.mail_host = new String(other.mail_host);
		}
		if (!Util.Empty(other.mail_port))
		{
			this.mail_port = new String(other.mail_port);
		}
		if (!Util.Empty(other.use_tls))
		{
			this.use_tls = new String(other.use_tls);
		}
		if (!Util.Empty(other.mail_transport_protocol))
		{
			this.mail_transport_protocol = new String(other.mail_transport_protocol);
		}
		if (!Util.Empty(other.mail_store_protocol))
		{
			this.mail_store_protocol = new String(other.mail_store_protocol);
		}
		if (!Util.Empty(other.Sender))
		{
			this.Sender = new String(other.Sender);
		}
		if (!Util.Empty(other.SenderName))
		{
			this.SenderName = new String(other.SenderName);
		}
		if (!Util.Empty(other.Recipients))
		{
			this.Recipients = new String(other.Recipients);
		}
		if (!Util.Empty(other.CCRecipients))
		{
			this.CCRecipients = new String(other.CCRecipients);
		}
		if (!Util.Empty(other.BCCRecipients))
		{
			this.BCCRecipients = new String(other.BCCRecipients);
		}
		if (!Util.Empty(other.Subject))
		{
			this.Subject = new String(other.Subject);
		}
		this.ContentType = new String(other.ContentType);
		if (!Util.Empty(other.CharSet))
		{
			this.CharSet = new String(other.CharSet);
		}
		if (!Util.Empty(other.XMailer))
		{
			this.XMailer = new String(other.XMailer);
		}
	}
	
	/**
	 * Reads each field from the key of the same name, such as "mail_host" or "Sender"; a missing
	 * or empty key leaves the default, so ContentType stays "text/plain" when no ContentType key
	 * exists. BodyText has no key and stays empty.
	 */
	public SendMailData(Properties props)
	{
		this();
		if (!Util.Empty(props.getProperty("mail_debug")))
		{
			this.mail_debug = new String(props.getProperty("mail_debug"));
		}
		if (!Util.Empty(props.getProperty("mail_user")))
		{
			this.mail_user = new String(props.getProperty("mail_user"));
		}
		if (!Util.Empty(props.getProperty("mail_host")))
		{
			this.mail_host = new String(props.getProperty("mail_host"));
		}
		if (!Util.Empty(props.getProperty("mail_port")))
		{
			this.mail_port = new String(props.getProperty("mail_port"));
		}
		if (!Util.Empty(props.getProperty("use_tls")))
		{
			this.use_tls = new String(props.getProperty("use_tls"));
		}
		if (!Util.Empty(props.getProperty("mail_transport_protocol")))
		{
			this.mail_transport_protocol = new String(props.getProperty("mail_transport_protocol"));
		}
		if (!Util.Empty(props.getProperty("mail_store_protocol")))
		{
			this.mail_store_protocol = new String(props.getProperty("mail_store_protocol"));
		}
		
		if (!Util.Empty(props.getProperty("Sender")))
		{
			this.Sender = new String(props.getProperty("Sender"));
		}
		if (!Util.Empty(props.getProperty("SenderName")))
		{
			this.SenderName = new String(props.getProperty("SenderName"));
		}
		if (!Util.Empty(props.getProperty("Recipients")))
		{
			this.Recipients = new String(props.getProperty("Recipients"));
		}
		if (!Util.Empty(props.getProperty("CCRecipients")))
		{
			this.CCRecipients = new String(props.getProperty("CCRecipients"));
		}
		if (!Util.Empty(props.getProperty("BCCRecipients")))
		{
			this.BCCRecipients = new String(props.getProperty("BCCRecipients"));
		}
		
		if (!Util.Empty(props.getProperty("Subject")))
		{
			this.Subject = new String(props.getProperty("Subject"));
		}
		if (!Util.Empty(props.getProperty("ContentType")))
		{
			this.ContentType = new String(props.getProperty("ContentType"));
		}
		if (!Util.Empty(props.getProperty("CharSet")))
		{
			this.CharSet = new String(props.getProperty("CharSet"));
		}
		if (!Util.Empty(props.getProperty("XMailer")))
		{
			this.XMailer = new String(props.getProperty("XMailer"));
		}
	}
	
	/**
	 * Checks user, host, transport protocol, sender and recipients, and reports every missing one
	 * at once rather than stopping at the first. With mail_host and Sender empty, the text is
	 * "Missing data: ", UTIL_.CRLF, UTIL_.TAB plus "null mail_host", UTIL_.CRLF, then UTIL_.TAB
	 * plus "null Sender".
	 */
	public void check() throws BadApiUsageException
	{
		StringBuffer sb1 = new StringBuffer();

		if (UTIL_.Empty(this.mail_user))
		{
			this._addError(sb1, "null mail_user");
		}
		if (UTIL_.Empty(this.mail_host))
		{
			this._addError(sb1, "null mail_host");
		}
		if (UTIL_.Empty(this.mail_transport_protocol))
		{
			this._addError(sb1, "null mail_transport_protocol");
		}

		if (UTIL_.Empty(this.Sender))
		{
			this._addError(sb1, "null Sender");
		}
		if (UTIL_.Empty(this.Recipients))
		{
			this._addError(sb1, "null Recipients");
		}

		StringBuffer message = new StringBuffer();
		if (sb1.length() > 0)
		{
			message.append("Missing data: ");
			message.append(UTIL_.CRLF);
			message.append(sb1);
		}
		// message is non-empty only when sb1 gained an entry, so this throws exactly when a
		// required field is missing.
		if (!UTIL_.Empty(message))
		{
			throw new BadApiUsageException(message.toString());
		}
	}

	/**
	 * Puts UTIL_.CRLF before every entry but the first, so the entries form lines with no leading
	 * or trailing separator.
	 */
	private void _addError(StringBuffer sb, String error)
	{
		if (sb.length() > 0)
		{
			sb.append(UTIL_.CRLF);
		}
		sb.append(UTIL_.TAB);
		sb.append(error);
	}
	
	public Properties createPropertiesForSession()
	{
		return this.createPropertiesForSession((Authenticator)null);
	}

	/**
	 * Optional fields are put only when non-empty, while mail.host, mail.transport.protocol and
	 * mail.from are put unconditionally, so a null there makes Properties.put throw
	 * NullPointerException. For protocol "SMTP", port "587", use_tls "true" and an authenticator,
	 * the result also holds mail.smtp.auth=true, mail.port and mail.smtp.port 587, and
	 * mail.smtp.starttls.enable=true, because the protocol test ignores case.
	 */
	public Properties createPropertiesForSession(Authenticator authenticator)
	{

		Properties props = new Properties();
		{

			if (!UTIL_.Empty(mail_debug))
			{
				props.put("mail.debug", mail_debug);
			}
			if (!UTIL_.Empty(mail_user))
			{
				props.put("mail.user", mail_user);
			}
			props.put("mail.host", mail_host);
			if (!UTIL_.Empty(mail_port))
			{
				props.put("mail.port", mail_port);
			}
			props.put("mail.transport.protocol", mail_transport_protocol);
			if (!UTIL_.Empty(mail_store_protocol))
			{
				props.put("mail.store.protocol", mail_store_protocol);
			}
			props.put("mail.from", Sender);
			if ("smtp".equalsIgnoreCase(mail_transport_protocol) && authenticator != null)
			{
				props.put("mail.smtp.auth", "true");
			}
			if ("smtp".equalsIgnoreCase(mail_transport_protocol))
			{
				if (!UTIL_.Empty(mail_port))
				{
					props.put("mail.smtp.port", this.mail_port);
				}
				
				if (!UTIL_.Empty(use_tls))
				{
					props.put("mail.smtp.starttls.enable", this.use_tls);
				}
			}
		}
		
		return props;
	}
	
	/**
	 * An empty body is returned unchanged, a non-empty one is converted when ContentType equals
	 * "text/html" in any letter case, and returned as is for any other type.
	 */
	public String getBodyTextByContentType()
	{
		if (UTIL_.Empty(this.BodyText))
		{
			return this.BodyText;
		}
		
		if (this.ContentType.equalsIgnoreCase("text/html"))
		{
			return RemakeTextToHTML(this.BodyText);
		}
		
		return this.BodyText;
	}
	
	/**
	 * Replaces the listed accented letters with numeric character references and turns line ends
	 * into <br></br>. For example, "Á\nb" gives "&#193;<br></br>b". A trailing line end adds no
	 * break.
	 */
	public static String RemakeTextToHTML(String messagetext)
	{

		// The copy throws NullPointerException on a null argument, so callers must pass non-null
		// text.
		String message = new String(messagetext);
		message = UTIL_Text.Replace(message, "á", "&#225;");
		message = UTIL_Text.Replace(message, "Á", "&#193;");
		message = UTIL_Text.Replace(message, "é", "&#233;");
		message = UTIL_Text.Replace(message, "É", "&#201;");
		message = UTIL_Text.Replace(message, "í", "&#237;");
		message = UTIL_Text.Replace(message, "Í", "&#205;");
		message = UTIL_Text.Replace(message, "ó", "&#243;");
		message = UTIL_Text.Replace(message, "Ó", "&#211;");
		message = UTIL_Text.Replace(message, "ö", "&#246;");
		message = UTIL_Text.Replace(message, "Ö", "&#214;");
		message = UTIL_Text.Replace(message, "ő", "&#337;");
		message = UTIL_Text.Replace(message, "Ő", "&#336;");
		message = UTIL_Text.Replace(message, "ü", "&#252;");
		message = UTIL_Text.Replace(message, "Ü", "&#220;");
		message = UTIL_Text.Replace(message, "ű", "&#369;");
		message = UTIL_Text.Replace(message, "Ű", "&#368;");
		message = UTIL_Text.Replace(message, "ú", "&#250;");
		message = UTIL_Text.Replace(message, "Ú", "&#218;");

		StringBuffer text = new StringBuffer();
		try
		{
			BufferedReader reader = new BufferedReader(new StringReader(message));
			String line = null;
			boolean added = false;
			// readLine() treats \n, \r and \r\n alike, so "a\r\nb" and "a\nb" both give
			// "a<br></br>b"; an empty message reads no line and yields an empty result.
			while ((line = reader.readLine()) != null)
			{
				text.append(line);
				text.append("<br></br>");
				added = true;
			}
			reader.close();
			if (added)
			{
				// drop the trailing line break
				text.setLength(text.length() - "<br></br>".length());
			}
		}
		catch (IOException ioe)
		{
			// On a read failure the entity-replaced message is appended after whatever lines were
			// already collected.
			text.append(message);
		}
		
		return text.toString();
	}


}
