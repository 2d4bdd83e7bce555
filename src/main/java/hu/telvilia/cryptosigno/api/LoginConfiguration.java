package hu.telvilia.cryptosigno.api;

import javax.security.auth.login.Configuration;

/**
 * The CrYpTosIgNO API's login/authentication configuration abstract class.
 * It extends the JAAS {@link Configuration} and provides the API model
 * the login configuration applies to.
 */
public abstract class LoginConfiguration extends Configuration
{

   /**
    * Returns the currently set PKI service types and modes that a particular
    * API model applies to.
    */
   public abstract ApiModel getApiModel();

   /**
    * Constant definition that identifies the template MODEL.
    */
   public static final String KEY_MODEL = "MODEL";

}
