package com.quatator.security.exception;

import com.quatator.id.Id;

/**
 *	Exception thrown whenever data access fails.
 */
public class DataAccessDeniedException extends AuthorizationFailedException {

	/**
	 * May be null; the filter builds its own audit link from the request's data item, not from
	 * this field.
	 */
	private final Id dataItem;
	/**
	 * Both constructors take the item id so it can be read back with getDataItem for logging.
	 */
	private static final long serialVersionUID = -3065111079130819124L;
		
	/**
	 *	Constructor.
	 *	@param message secure message.
	 *	@param dataItem any data item to identify details logged.
	 */
	public DataAccessDeniedException(final String message, final Id dataItem) {
		super( message );
		this.dataItem = dataItem;
	}

	/**
	 *	Constructor.
	 *	@param message secure message.
	 *  @param cause nested exception.
	 *	@param dataItem any data item to identify details logged.
	 */
	public DataAccessDeniedException(final String message, final Throwable cause, final Id dataItem) {
		super( message, cause );
		this.dataItem = dataItem;
	}

	/**
	 *	Gets the Data Item assocated with the excepion.
	 *	@return item id
	 */
	public Id getDataItem() {
		return dataItem;
	}
	
}
