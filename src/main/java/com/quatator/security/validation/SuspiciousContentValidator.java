package com.quatator.security.validation;

import com.quatator.logging.LoggingManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Scans a region of text and returns true / false if a malicious pattern
 * (usually SQL or JavaScript content) is found.
 */
public abstract class SuspiciousContentValidator implements IInputValidator 
{
	private static final Logger LOGGER = LoggingManager.getLogger (SuspiciousContentValidator.class.getPackage().getName());

	private final List <Pattern> guardingPatterns;
	
	/**
	 * @param propertyName
	 * that identifies the application property holding the string token-ized regular 
	 * expressions to be used to find illegal content.  Pattern format per Java
	 * regular expression format.
	 */
	protected SuspiciousContentValidator (final String propertyName)
	{
		// The list is wrapped read-only because the patterns are compiled once here and then
		// shared by every call on this instance.
		guardingPatterns = Collections.unmodifiableList (getPatterns (propertyName));
	}

	/**
	 * Combines a collection of regular expression patterns stored under the 
	 * provided default application property name into a list of {@link Pattern}.
	 * 
	 * @param configurationPropertyName
	 * default application property name that stores a tokenized list containing the
	 * regular expressions that identify content to look for and later strip.
	 * 
	 * @return
	 * the list of patterns to filter with; empty list if no patterns found.
	 */
	private static List <Pattern> getPatterns (final String configurationPropertyName)
	{
        final AppProperties props = AppProperties.getAppProperties();
        final List <Pattern> patterns = new ArrayList<> ();

		// Patterns are read only when the property has a non-empty value; otherwise the list stays
		// empty and every value passes validation.
		if (!StringUtilities.isEmpty (props.getStringProperty (configurationPropertyName, null)))
		{
			List <String> configuredPatterns = props.getPropertyAsTokens (configurationPropertyName);

			for (String configuredPattern: configuredPatterns)
			{
				//	Properties file coercion strips out the CR/LF.  
				//	We still have to honor "\r\n" escaping as a CR/LF...
				//
				configuredPattern = configuredPattern.replace ("\\r\\n", "\r\n");

				//	Dot Matches All | Multiline | Case Insensitivity
				//
				Pattern pattern = Pattern.compile (configuredPattern, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

				patterns.add (pattern);

				LOGGER.info (String.format ("Registering ==> %s <== as a content pattern to guard against under application property %s.",
                                                                      pattern.toString(), configurationPropertyName));
			}
		}
		else
		{
			LOGGER.warning (String.format ("No regular expressions registered application '%s' to validate content against.",
                                                                       configurationPropertyName));
		}

		return patterns;
	}

	/**
	 * Removes NUL characters and every match of the guarding patterns from the value.
	 */
	public final String stripSuspiciousContent (final String value)
	{
		String cleansedValue = value;

		if (!StringUtilities.isEmpty (cleansedValue))
		{	
			// Removing NUL characters first means a NUL placed inside a keyword cannot split it
			// and keep a pattern from matching.
			cleansedValue = cleansedValue.replaceAll (Character.valueOf ((char) 0).toString(), "");

			// Removing one match can join the text around it into a new match, so the patterns
			// run again until a pass leaves the value as it was.
			String previousValue;
			do
			{
				previousValue = cleansedValue;
				for (final Pattern scriptPattern : guardingPatterns)
				{
					final Matcher matcher = scriptPattern.matcher (cleansedValue);

					if (matcher.find()) 
					{
						// The log shows the original value as received, not the partially stripped
						// one.
						LOGGER.severe (String.format ("Incoming request contains questionable content with SQL injection or XSS intent: " +
                                                                              "parameter value=%s", value));
					}

					// Each pattern runs on the output of the previous one.
					cleansedValue = matcher.replaceAll ("");
				}
			}
			while (!cleansedValue.equals (previousValue));
		}

		return cleansedValue;
	}

	/**
	 * @return
	 * true if any of the guarding patterns is found in the value.
	 */
	public final boolean containsSuspiciousContent (final String value)
	{
		// Null or empty values are never reported as suspicious.
		if (!StringUtilities.isEmpty (value)) 
		{
			for (final Pattern scriptPattern : guardingPatterns)
			{
				if (scriptPattern.matcher (value).find()) 
				{ 
					return true; 
				}
			}
		}

		return false;
	}

	/**
	 * Acts as an input validator checking if the incoming parameter value 
	 * looks like malicious script...
	 * 
	 * @param parameterName
	 * of the request parameter whose value is being tested.
	 * 
	 * @param parameterValue
	 * value being tested.
	 * 
	 * @param httpServletRequest
	 * the current request.
	 * 
	 * @return
	 * true indicating no suspicious content found; false if it does (and calling code
	 * will report a validation error).
	 */
	@Override
	public final boolean isValid (final String parameterName, final String parameterValue, final HttpServletRequest httpServletRequest)
	{
		// Returns false as soon as any one pattern is found anywhere in the value, even as a
		// substring.
		return (!containsSuspiciousContent (parameterValue));
	}

	@Override
	public String toString()
	{
		return String.format ("%s configured with a regular expression collection of %s", super.toString (), guardingPatterns);
	}
}
