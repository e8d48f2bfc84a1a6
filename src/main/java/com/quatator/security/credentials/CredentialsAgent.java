package com.quatator.security.credentials;

import com.quatator.factory.GenericFactory;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.security.encryption.EncryptionHelper;
import com.quatator.security.encryption.IEncryptionAgent;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.shared.APException;
import com.quatator.utils.text.StringUtilities;

import java.util.Map;

/**
 * Credential handling.  Provides an enum for allowable encodings so that
 * the exact encodings can be changed without affecting other parts of the framework.
 *
 */
public class CredentialsAgent {


  /**
   * Supported encodings.
   */
  public enum EncodingType {

    /** Base 64 encoding. */
    BASE64,
    /** Base 16 encoding. */
    HEX
  };

  /** Key for a password credential. */
  public static final String PASSWORD_CREDENTIAL_KEY = "epassword";

  /** Key for a new password credential. */
  public static final String NEW_PASSWORD_CREDENTIAL_KEY = "new_epassword";

  /** Singleton instance. */
  private static final CredentialsAgent SINGLETON = createSingleton();

  /** The encryption agent that helps us manage encryption. */
  protected final IEncryptionAgent encryptionAgent;

  /** private helper to create and instantiate the single instance of this class. */
  private static CredentialsAgent createSingleton() {
    // The class named by "security.credentials_agent_classname" replaces this one, defaulting to
    // CredentialsAgent itself; a replacement must subclass it.
    try {
      return (CredentialsAgent)GenericFactory.create("security.credentials_agent_classname",
        CredentialsAgent.class.getName());
    } catch (APException apEx) {
      // Failure surfaces as an initialization error of this class, so every later call to get
      // fails too.
      throw new IllegalStateException(apEx);
    }
  }

  /**
   * Retrieves the access point to the single instance of this class.
   * @return the credentials agent
   */
  public static CredentialsAgent get() {
    return SINGLETON;
  }

  /**
   * Non-singleton construction of the agent, using the default encryption agent.
   */
  public CredentialsAgent() {
    // Uses whichever encryption agent EncryptionHelper currently provides, fixed for the life of
    // this instance.
    this(getDefaultEncryptionAgent());
  }

  /**
   * Get the encryption agent defined by the {@link EncryptionHelper} class.
   * @return the default agent
   */
  private static IEncryptionAgent getDefaultEncryptionAgent() {
    return EncryptionHelper.get().getEncryptionAgent();
  }

  /**
   * Non-singleton construction of the agent with the given encryption agent.
   * @param agent the encryption agent to use
   */
  public CredentialsAgent(IEncryptionAgent agent) {
    encryptionAgent = agent;
  }

  /**
   * Set a credential value for the subject, encrypting the credential first using
   * the subject's login id as the salt.
   *
   * @param subject The subject.
   * @param credentialKey the credential key
   * @param unencryptedCredentialValue The unencrypted credential value
   * @throws SecurityException a security exception
   */
  public void setCredentialValue(ISubject subject, String credentialKey,
      String unencryptedCredentialValue) throws SecurityException {
    // Store in an encrypted format.
    setEncryptedCredentialValue(subject, credentialKey, encrypt(unencryptedCredentialValue, subject.getLoginId()));
  }

  /**
   * Will set the credential of the given key with an encrypted value we get passed.
   *
   * @param subject to set.
   * @param credentialKey The key under which to store the value
   * @param encryptedCredentialValue credential value in an encrypted form.
   */
  public void setEncryptedCredentialValue(ISubject subject, String credentialKey,
      String encryptedCredentialValue) {

    Map<Object, Object> credentials = subject.getCredentials();
    // Writes straight into the subject's own credential map, replacing any earlier value under the
    // same key.
    credentials.put(credentialKey, encryptedCredentialValue);
  }

  /**
   * Get a credential value stored for the provided credential key and return the
   * stored encrypted value as it is.
   *
   * @param subject The subject to get the value for.
   * @param credentialKey The credential key for which to get the value for.
   * @return The found value
   */
  public String getEncryptedCredentialValue(ISubject subject, String credentialKey) {
    // Returns null when no value is stored; a non-string value under the key throws
    // ClassCastException.
    return (String)subject.getCredentials().get(credentialKey);
  }

  /**
   * Encrypt using the {@link IEncryptionAgent} encryption.
   *
   * @param value the value to encrypt
   * @param salt the salt/key used during encryption
   * @return encrypted value, represented as a string
   * @throws SecurityException a security exception
   */
  public String encrypt(String value, String salt) throws SecurityException {
    // BASE64 is the default; values encrypted with it must be decrypted with the matching default,
    // as HEX output will not decode this way.
    return encrypt(value, salt, EncodingType.BASE64);
  }

  /**
   * Translate the local encoding type to the encoding type used by the encryption agent.
   * @param encodingType the local encoding type
   * @return The equivalent agent encoding type.
   */
  private static IEncryptionAgent.EncodingType translateEncodingType(EncodingType encodingType) {
    // Anything other than BASE64 maps to HEX, so a new local encoding added later would silently
    // become HEX.
    if (encodingType.equals(EncodingType.BASE64)) {
      return IEncryptionAgent.EncodingType.BASE64;
    } else {
      return IEncryptionAgent.EncodingType.HEX;
    }
  }

  /**
   * Encrypt using the {@link IEncryptionAgent} encryption, with the
   * provided encoding.
   *
   * @param value the value to encrypt
   * @param salt the salt/key used during encryption
   * @param encodingType the encoding type
   * @return encrypted value, represented as a string
   * @throws SecurityException a security exception
   */
  public String encrypt(String value, String salt, EncodingType encodingType) throws SecurityException {
    return encryptionAgent.encrypt(value, salt, translateEncodingType(encodingType));
  }

  /**
   * Decrypt using the {@link IEncryptionAgent} encryption.
   *
   * @param value the value to decrypt
   * @return decrypted value
   * @throws SecurityException a security exception
   */
  public String decrypt(String value) throws SecurityException {
    return decrypt(value, EncodingType.BASE64);
  }


  /**
   * Decrypt using the {@link IEncryptionAgent} encryption, with the
   * provided encoding.
   *
   * @param value the value to decrypt
   * @param encodingType the encoding type
   * @return decrypted value
   * @throws SecurityException a security exception
   */
  public String decrypt(String value, EncodingType encodingType) throws SecurityException {
    return encryptionAgent.decrypt(value, translateEncodingType(encodingType));
  }

  /**
   * Create a random password, using a combination of special characters, numeric values, uppercase, and lowercase.
   *
   * @return the password
   */
  public String generatePassword() {
    return PasswordUtility.getPassword();
  }

  /**
   * Validate that the valued password meets our standards for password construction.
   *
   * @param unencryptedPassword The password to check
   * @throws SecurityException a security exception
   */
  public void validatePassword(String unencryptedPassword) throws SecurityException {

    // An empty or null password fails with the minimum-length message, so a null never reaches the
    // length checks below.
    if (StringUtilities.isEmpty(unencryptedPassword)  ||  unencryptedPassword.length() < PasswordUtility.getPasswordMinimumLength()) {
      throw new SecurityException(ResourceBundleStringUtils.makeSubstitutions(
        ResourceBundleManager.get().getExceptionText(
          "message.Security.PasswordMinimumLength"), Integer.toString(PasswordUtility.getPasswordMinimumLength())));

    } else if (unencryptedPassword.length() > PasswordUtility.getPasswordMaximumLength()) {
      throw new SecurityException(ResourceBundleStringUtils.makeSubstitutions(
        ResourceBundleManager.get().getExceptionText(
          "message.Security.PasswordMaximumLength"), Integer.toString(PasswordUtility.getPasswordMaximumLength())));

    } else {
      // Every character must be a digit, an ASCII letter, a hyphen or an underscore; the first
      // other character fails.
      String allPossibleChars = PasswordUtility.getPossiblePasswordChars();
      for (int ix = 0; ix < unencryptedPassword.length(); ix++) {
        if (allPossibleChars.indexOf(unencryptedPassword.charAt(ix)) == -1) {
          throw new SecurityException(ResourceBundleStringUtils
              .makeSubstitutions(ResourceBundleManager
                  .get().getExceptionText("message.Security.PasswordAllowableCharacters"),
                  PasswordUtility.getPossiblePasswordCharsOtherThanNumbersAndCharacters()));
        }
      }
    }
  }

}
