package com.quatator.security.credentials;

import com.quatator.factory.GenericFactory;
import com.quatator.id.Id;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handle cookies for the security subsystem.  Used to persist data when a session needs to be established
 * for a user.
 *
 */
public class CookieAgent {

  /** The singleton instance. */
  private static final CookieAgent SINGLETON = createSingleton();

  /** Cookie for the subject id. */
  private static final String SUBJECT_ID_COOKIE_NAME = "apButterCookie";

  /** Cookie for the LoginId.  Could be used for username comparison. */
  private static final String LOGIN_ID_COOKIE_NAME = "apChocalateChipCookie";

  /** Default maximum age, in seconds, of security tokens. */
  private static final int DEFAULT_SECURITY_TOKEN_AGE = 60;

  /** Special value for an empty cookie value during cookie removal. */
  private static final String EMPTY_VALUE = "_";

  /**
   * Singleton creation.
   *
   * @return The singleton.
   */
  private static CookieAgent createSingleton() {
    try {
      // The class named by the "security.cookie_agent_classname" property is created instead,
      // falling back to this class; a replacement must be a CookieAgent subclass or the cast fails
      // during class initialization.
      return (CookieAgent)GenericFactory.create("security.cookie_agent_classname",
        CookieAgent.class.getName());
    } catch (APException apEx) {
      // A factory failure here aborts class initialization, so every later use of CookieAgent
      // fails as well.
      throw new IllegalArgumentException(apEx);
    }
  }

  /**
   * Get the singleton instance.
   *
   * @return The instance.
   */
  public static CookieAgent get() {
    return SINGLETON;
  }


  /**
   * Get the cookie age, in seconds, to use for the cookie to be persisted for.
   * Provides access point from subclasses to change the cookie age
   * when the default implementation is no suitable.
   *
   * @return The maximum cookie age, in seconds.
   */
  protected int getCookieAge() {
    // The "security.token_age" property overrides the 60 second default, so cookies expire a
    // minute after being written unless configured otherwise.
    return AppProperties.getAppProperties().getIntProperty("security.token_age", DEFAULT_SECURITY_TOKEN_AGE);
  }


  /**
   * Creates an HTTP-only cookie with the configured age.
   *
   * @param name the desired cookie name.
   * @param value the cookie value.
   * @param isSecure whether the cookie is marked secure.
   * @return The created cookie.
   */
  protected Cookie create(String name, String value, boolean isSecure) {
    Cookie cookie = new Cookie(name, value);
    cookie.setMaxAge(getCookieAge());
    // Secure is only set when the request arrived over https, so plain http cookies are still sent
    // back by the browser.
    if (isSecure) {
      cookie.setSecure(isSecure);
    }

    // Keeps the cookies out of reach of page scripts.
    cookie.setHttpOnly(true);

    return cookie;
  }


  /**
   * Attach encrypted subject id and login id cookies to the subject, after removing
   * any existing security cookies from the request.
   *
   * @param subject the subject
   * @param request the request
   * @param response the response
   * @throws SecurityException on error
   */
  public void persist(ISubject subject, HttpServletRequest request, HttpServletResponse response) throws SecurityException {

    // ensure any old cookies do not remain around from a previous session.
    removeCookies(request, response);

    Id subjectId = subject.getId();
    // The scheme is compared exactly, so only lowercase "https" marks the cookies secure.
    boolean isSecure = "https".equals(request.getScheme());
    String subjectIdAsString = subjectId.toString();

    // create array of cookies.
    Cookie[] cookies = new Cookie[2];

    // the subject id is encrypted into a HEX format suitable for cookie storage.
    CredentialsAgent credentialAgent = CredentialsAgent.get();
    // The subject id is encrypted with no salt, so build can decrypt it without knowing the user;
    // HEX keeps the value within cookie-safe characters.
    cookies[0] = create(SUBJECT_ID_COOKIE_NAME,
      credentialAgent.encrypt(subjectIdAsString, null, CredentialsAgent.EncodingType.HEX),
      isSecure);

    // save an encrypted user name.  This can be used as an extra security check, to ensure that
    // the subject id matches the user name in question.
    cookies[1] = create(LOGIN_ID_COOKIE_NAME,
      credentialAgent.encrypt(subject.getPrincipal().getLoginId(), null, CredentialsAgent.EncodingType.HEX),
      isSecure);
    // The cookies are only attached to the subject; writing them to the response is left to the
    // caller.
    subject.setCookies(cookies);

  }



  /**
   * Find the named cookie.
   *
   * @param request The request with the associated cookie.
   * @param searchName The searchName to looking for.
   * @return The named cookie.
   */
  protected Cookie findCookie(HttpServletRequest request, String searchName) {
    Cookie[] cookies = request.getCookies();
    if (cookies == null) {
      return null;
    }

    for (int ix = 0; ix < cookies.length; ix++) {
      Cookie cookie = cookies[ix];
      String name = cookie.getName();
      if (name.equals(searchName)) {
        // A cookie holding the removal marker counts as absent, so a browser still sending an
        // expired cookie is treated as logged out.
        if (EMPTY_VALUE.equals(cookie.getValue())) {
          continue;
        }

        return cookie;
      }
    }

    return null;
  }


  /**
   * Rebuild the subject from the subject id and login id cookies of an HTTP request.
   * Returns null when either cookie is absent.
   *
   * @param request the servlet request
   * @return ISubject the subject
   * @throws SecurityException on error
   *
   */
  public ISubject build(HttpServletRequest request) throws SecurityException {
    Cookie subjectIdCookie = findCookie(request, SUBJECT_ID_COOKIE_NAME);
    if (subjectIdCookie == null) {
      return null;
    }

    Cookie loginCookie = findCookie(request, LOGIN_ID_COOKIE_NAME);
    if (loginCookie == null) {
      return null;
    }

    // decrypt the subject id and the username from the cookie values.
    String subjectIdAsString = CredentialsAgent.get().decrypt(subjectIdCookie.getValue(),
      CredentialsAgent.EncodingType.HEX);
    String loginId = CredentialsAgent.get().decrypt(loginCookie.getValue(), CredentialsAgent.EncodingType.HEX);

    SecurityModelFactory factory = SecurityModelFactory.get();
    // The decrypted subject id must be a decimal integer; any other text throws
    // NumberFormatException rather than a SecurityException.
    IUserPrincipal user = factory.createUserPrincipal(new Id(Integer.parseInt(subjectIdAsString)), loginId);
    ISubject subject = factory.createSubject(user);
    // Marks that this subject was rebuilt only from cookies, holding just an id and login id.
    subject.setRecoveredFromRequest(true);
    return subject;
  }


  /**
   * Expire the named cookie.
   *
   * @param request The request
   * @param name the name of the cookie
   * @return The handled cookie.
   */
  protected Cookie removeCookie(HttpServletRequest request, String name) {
    Cookie cookie = findCookie(request, name);
    if (cookie != null) {
      // A max age of zero tells the browser to delete the cookie once it is sent back in the
      // response.
      cookie.setMaxAge(0);

      // overwrite the value as well so that it is reset.
      cookie.setValue(EMPTY_VALUE);
    }
    return cookie;
  }


  /**
   * Add expired versions of the security cookies to the response.
   *
   * @param request the request
   * @param response the response
   *
   */
  public void removeCookies(HttpServletRequest request, HttpServletResponse response) {

    Cookie cookie = removeCookie(request, SUBJECT_ID_COOKIE_NAME);
    // A null response is allowed: the cookies are then only marked expired on the request and
    // nothing is sent.
    if (cookie != null && response != null) {
      response.addCookie(cookie);
    }

    cookie = removeCookie(request, LOGIN_ID_COOKIE_NAME);
    if (cookie != null && response != null) {
      response.addCookie(cookie);
    }

  }
}
