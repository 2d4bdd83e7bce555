package hu.telvilia.cryptosigno.api;

import javax.security.auth.callback.CallbackHandler;

/**
 * <p>
 *   Login GUI component interface.
 * </p>
 *
 * <p>
 *   This interface is the operator/user interface of the login abstraction layer.
 *   The user password of the smart-card or the key-store is managed with this
 *   interface.
 * </p>
 */
public interface LoginGUIComponent extends CallbackHandler
{

   /**
    * Returns {@code true} if the CallbackHandler can handle/return
    * to the user a ChoiceCallback.
    *
    * @return {@code true} if ChoiceCallback can be handled.
    */
   public boolean isChoiceCallbackSupported();

   /**
    * Notifies the GUI component whether the option to retain the IAA
    * should be shown.
    *
    * @param showRetainIAA {@code true} if the retain IAA check box is to be shown.
    */
   public void notifyShowRetainIAACheckBox(boolean showRetainIAA);

   /**
    * Using this method the GUI component is notified about whether
    * the IAA will be retained or not.
    *
    * @param retainIAA {@code true} if the IAA is to be retained.
    */
   public void notifyRetainIAAState(boolean retainIAA);

   /**
    * @param argAttempt authentication attempt count.
    * @param argFailedAttempts how many authentication attempts failed
    */
   public void notifyAuthAttemptNO(int argAttempt, int argFailedAttempts);

   /**
    * @param argOperationType type of ongoing operation
    */
   public void notifyOperType(int argOperationType);

   /**
    * Operator may select if IA attributes should be retained or not.
    *
    * @return {@code true} if IA attributes should be retained.
    */
   public boolean userMandateRetainIAA();

   /**
    * It notifies the user whether the PKCS#11 PROTECTED_AUTHENTICATION_PATH feature is used.
    *
    * @param argIsChecked holds the value of the PROTECTED_AUTHENTICATION_PATH feature's checkbox.
    */
   public void notifyPkcs11ProtectedAuthenticationPath(boolean argIsChecked);

}
