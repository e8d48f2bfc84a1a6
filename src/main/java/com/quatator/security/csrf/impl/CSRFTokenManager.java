package com.quatator.security.csrf.impl;

import com.quatator.domXML.RandomGUID;
import com.quatator.logging.LoggingManager;
import com.quatator.threading.StackElementParser;
import com.quatator.utils.AppProperties;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementation of a reusable CSRF token generator and circular 
 * dispatcher. 
 * 
 */
public final class CSRFTokenManager implements Serializable {
	private static final Logger LOGGER = LoggingManager.getLogger(CSRFTokenManager.class.getPackage().getName()); 
	
	private static final long serialVersionUID = -2524067980654064393L;
	/**
	 * At most this many tokens are valid at once; the oldest is evicted when a new one is issued
	 * past this count.
	 */
	private static final int DEFAULT_MAX_REPO_SIZE = 128;
	
	private final List<String> circularBuffer;
	/**
	 * Transient because it mirrors circularBuffer; readObject rebuilds it from the buffer.
	 */
	private transient Set<String> tokenLookupRepo = new HashSet<>();
	/** The buffer index of the latest token; -1 until the first token is issued. */
	private int position = -1;
	private final int maxRepoSize;
	private transient RandomGUID tokenGenerator;
	
	/**
	 * Default constructor. Creates a CSRF tokenManager using the 
	 * max size specified configuration. Size defaults to 128.
	 */
	public CSRFTokenManager() {
		this(AppProperties.getAppProperties().getIntProperty("security.csrf_token_repo_max_size", DEFAULT_MAX_REPO_SIZE));
	}
	
	/**
	 * Custom constructor. 
	 * @param maxRepoSize maximum number of permitted tokens.
	 */
	public CSRFTokenManager(int maxRepoSize) {
		this.maxRepoSize = maxRepoSize;
		this.circularBuffer = new ArrayList<>(maxRepoSize);
		this.tokenGenerator = createTokenGenerator();
		
		LOGGER.info(String.format("CSRF token manager configured with maximum token buffer size of %d and token generator %s", maxRepoSize, this.tokenGenerator.getClass().toString()));
	}
	
	private static RandomGUID createTokenGenerator() {
		return new RandomGUID(true,2);
	}
	
	/**
	 * Initializes a request by adding the current token to the request 
	 * to be used in the generation of the response. In addition, it moves
	 * an the internal circular dispatcher forward making sure that if multiple
	 * requests are out for verification, there won't be token collisions.
	 * 
	 * @param request the request to be initialized.
	 */
	public synchronized void initializeRequest(HttpServletRequest request) {
		// Advances the buffer, so each call can evict the oldest live token once the buffer is
		// full.
		String nextToken = getNextToken();
		request.setAttribute(CSRFConfigurationManager.get().getCSRFTokenTagName(), nextToken);
	}
		
	/**
	 * Returns the next available CSRF token. If there is an existing token being
	 * expired, it is removed. This method is also used to properly initialize
	 * a token manager.
	 * 
	 * @return the valid token that can be used in the next request. 
	 * @see #initializeRequest(HttpServletRequest)
	 */
	@SuppressWarnings("PMD.AvoidSynchronizedAtMethodLevel")
	public synchronized String getNextToken() {
		String newToken = this.tokenGenerator.getNextRandomGUID();

		
		// increment using buffer's modulus
		if (this.position + 1 >= this.maxRepoSize) {
			this.position = 0;
		} else {
			this.position++;
		}
		
		// The buffer grows until it reaches maxRepoSize and afterwards overwrites in place.
		if (this.position >= this.circularBuffer.size()) {
			this.circularBuffer.add(newToken);
		} else {
			String oldToken = this.circularBuffer.set(this.position, newToken);
			// The evicted token stops verifying immediately.
			this.tokenLookupRepo.remove(oldToken);
			logExpiredToken(oldToken, newToken);
		}
		
		this.tokenLookupRepo.add(newToken);
		
		return newToken;
	}
	
	private void logExpiredToken(String expiredToken, String newToken) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer(String.format("Expired CSRF token value '%s' being replaced by a new token.", expiredToken));
			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.finest(StackElementParser.parseCurrentStackTrace(Thread.currentThread().getStackTrace(),1));
			}
		}
		
	}
	
	/**
	 * Determines if the argument token is in the list of tokens available.
	 * 
	 * @param csrfToken the token to be verified. Null token values are not supported.
	 * @return True if the token is available, false otherwise.
	 */
	@SuppressWarnings("PMD.AvoidSynchronizedAtMethodLevel")
	public synchronized boolean isPresent(String csrfToken) {
		return this.tokenLookupRepo.contains(csrfToken);
	}
	
	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		is.defaultReadObject();
		
		// rebuild the transient lookup repository and token generator
		this.tokenLookupRepo = new HashSet<>(this.circularBuffer);
		// A fresh generator replaces the transient one lost in serialization.
		this.tokenGenerator = createTokenGenerator();
	}

	/**
	 * Returns the max number of tokens available for use at any given time.
	 * @return The maximum size for this token repository. 
	 */
	public int getMaxRepoSize() {
		return this.maxRepoSize;
	}
}
