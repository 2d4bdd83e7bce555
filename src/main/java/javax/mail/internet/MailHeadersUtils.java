package javax.mail.internet;

import javax.mail.MessagingException;

/**
 * Lets telvilia.sig.smime.MimeUtils bring a body part's headers (Content-Type,
 * Content-Transfer-Encoding, ...) up to date with its content before the part is written out for
 * signing. MimeBodyPart.updateHeaders is protected, so this helper lives in its package.
 */
public class MailHeadersUtils
{
    public static void UpdateHeadersIn(MimeBodyPart mp) throws MessagingException
    {
        mp.updateHeaders();
    }
}
