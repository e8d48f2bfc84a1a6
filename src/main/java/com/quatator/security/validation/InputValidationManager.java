package com.quatator.security.validation;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.visitor.IAPDataCollectionVisitor;
import com.quatator.factory.GenericFactory;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.LoggingManager;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.exception.SuspiciousRequestException;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * This class manages a map of parameter names to {@link IInputValidator input validators}.
 * 
 * In order to register validator against a given parameter or parameters, 
 * the <b>security.input_validation_map</b> application property must be configured.
 * 
 * For example,
 * 
 * <pre>
 * security.input_validation_map=action,com.quatator.security.validation.ActionValidator,login~logout 
 * security.input_validation_map=forwarduri,com.quatator.security.validation.OneOfValidator,index.jsp
 * security.input_validation_map=callbackfunction,com.quatator.security.validation.OneOfValidator,honeyPotA
 * security.input_validation_map=id,com.quatator.security.validation.RegExValidator,[^0-9]~true 
 * </pre>
 *
 * <b>Note:</b> Special request wide validation for all parameters is supported via entry of "*",
 * {@code <parameterName> } is the parameter name that is specified and this input validator
 * will apply to that parameter name only.
 * 
 * In order to hook into a request wide global validator use this:
 * 
 * <pre>
 * security.input_validation_map=*,com.quatator.security.validation.MyGlobalValidator,options
 * </pre>
 * 
 * Notice that an optional third comma separated part denotes the value (or options) for the validator. 
 * If no options are needed, it may not be specified.
 *
 */
public final class InputValidationManager {

    private static final String SECURITY_INPUT_VALIDATION_MAP = "security.input_validation_map";
    private static final Logger LOGGER = LoggingManager.getLogger(InputValidationManager.class.getPackage().getName());
    /**
     * Built once at class load; a bad configuration entry throws here and class initialization
     * fails.
     */
    private static final InputValidationManager SINGLETON = createInstance();
 
    private final Map<String, IInputValidator> validatorMap;
    private final List<IInputValidator> requestWideValidatorList;

    /**
     * Parses one "name,class[,options]" entry; an options part is passed as the single String
     * constructor argument.
     */
    private static void registerInputValidator(String inputValidatorNameAndClass, Map<String, IInputValidator> validatorMap) {
        
        // The entry is split at its first two commas only, so the options may contain commas.
        String[] inputValidatorNameAndClassPair = inputValidatorNameAndClass.split(",", 3);
        if (inputValidatorNameAndClassPair.length < 2) {
            String errMsg = String.format("Invalid configuration on %s on entry: %s", SECURITY_INPUT_VALIDATION_MAP, inputValidatorNameAndClass);
            LOGGER.severe(errMsg);
            throw new IllegalArgumentException(errMsg);
        }

        try {
            IInputValidator validator = null;
            if (inputValidatorNameAndClassPair.length == 3) {
                Object[] values = new Object[1];
                values[0] = inputValidatorNameAndClassPair[2];
                validator = GenericFactory.create(inputValidatorNameAndClassPair[1], true, values);
            }
            else {
                validator = GenericFactory.create(inputValidatorNameAndClassPair[1], true);
            }
            // A repeated parameter name replaces the earlier validator for that name. A "*" entry is
            // kept under its whole text, which no parameter name of an entry can equal, so request-wide
            // validators do not replace one another.
            boolean isRequestWide = "*".equals(inputValidatorNameAndClassPair[0]);
            validatorMap.put(isRequestWide ? inputValidatorNameAndClass : inputValidatorNameAndClassPair[0], validator);
            
            LOGGER.info(String.format("Registering HTTP request validator %s for parameter named %s", validator.getClass().getName(), inputValidatorNameAndClassPair[0]));
        } catch (APException apException) {
            String errMsg = String.format("Invalid configuration on %s on entry: %s", SECURITY_INPUT_VALIDATION_MAP, inputValidatorNameAndClass);
            throw new IllegalStateException(errMsg, apException);
        }
    }
    
    private static InputValidationManager createInstance() {

        AppProperties props = AppProperties.getAppProperties();
        String inputValidationMap = props.getStringProperty(SECURITY_INPUT_VALIDATION_MAP, null);
        
        // No configuration yields an empty manager, under which both validate methods return at
        // once.
        if (StringUtilities.isEmpty(inputValidationMap)) {
            // input validation not configured; allow all messages through
            LOGGER.warning("No security input validation map defined in application properties. Running application without basic input validation.");
            return new InputValidationManager();
        }

        List<String> inputValidationList = props.getPropertyAsTokens(SECURITY_INPUT_VALIDATION_MAP);

        Map<String, IInputValidator> validatorMap = new HashMap<String, IInputValidator>();
        for (String inputValidatorNameAndClass : inputValidationList) {
            registerInputValidator(inputValidatorNameAndClass, validatorMap);
        }

        return new InputValidationManager(validatorMap);
    }

    /**
     * Moves the "*" entries out of the map into the request-wide list, so they never match a
     * parameter by name.
     */
    private InputValidationManager(Map<String, IInputValidator> validatorMap) {

        List<IInputValidator> allParametersValidatorList = new ArrayList<IInputValidator>();
        for (Iterator<Map.Entry<String, IInputValidator>> iterator = validatorMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, IInputValidator> entry = iterator.next();
            if (entry.getKey().startsWith("*,")) {
                allParametersValidatorList.add(entry.getValue());
                iterator.remove();
            }
        }
        this.requestWideValidatorList = Collections.unmodifiableList(allParametersValidatorList);
        this.validatorMap = Collections.unmodifiableMap(validatorMap);
    }

    private InputValidationManager() {
        this.validatorMap = Collections.emptyMap();
        this.requestWideValidatorList = Collections.emptyList();
    }
    
    public static InputValidationManager getValidationManager() {
        return SINGLETON;
    }

    /**
     * Goes through the incoming request parameters and validates the request (via {@link IInputValidator validator} instances)
     *
     * @param request  the original request object
     * @param response the response object which may need to be updated if a security event occurs
     *
     * @throws SecurityException
     */

    public void validateRequest(final HttpServletRequest request, HttpServletResponse response) throws SecurityException {

        // Returns at once only when no validator at all is configured.
        if (validatorMap.isEmpty() && requestWideValidatorList.isEmpty()) {
            return;
        }
        
        PerfObject perfObject = PerfObjectCollector.startNew( String.format("%s.validateRequest", InputValidationManager.class.getName() ) );
        try {
            Map<String, String[]> parameterMap = request.getParameterMap();
            // Each parameter may get its named validator and every request-wide one; the first
            // failure throws and stops the loop.
            for (Map.Entry<String, String[]> param : parameterMap.entrySet()) {
                String parameterName = param.getKey();

                // see if a validator exists for this parameter
                IInputValidator validator = validatorMap.get(parameterName);
                if (validator != null) {
                    validateParameter(param, validator, request, response);
                }
                
                // go through all request wide validators
                for (IInputValidator requestWideValidator : requestWideValidatorList) {
                    validateParameter(param, requestWideValidator, request, response);
                }
            }
        } finally {
            perfObject.stop();
        }
    }
    
    /**
     * Visitor that applies the same checks to XML element text and attributes, recording the first
     * failure since visit cannot throw.
     */
    private static final class XMLDocumentValidator implements IAPDataCollectionVisitor {

        private final Map<String, IInputValidator> validatorMap;
        private final List<IInputValidator> requestWideValidatorList;
        private final HttpServletRequest request;
        private final HttpServletResponse response;
        private SecurityException securityException;
        
        private XMLDocumentValidator(Map<String, IInputValidator> validatorMap, List<IInputValidator> requestWideValidatorList, HttpServletRequest request,
                HttpServletResponse response) {
            this.requestWideValidatorList = requestWideValidatorList;
            this.validatorMap = validatorMap;
            this.request = request;
            this.response = response;
        }
        
        private void validateAttributes(Element element) throws SecurityException{

            for (Attribute attr : element.getAttributes()) {
                String paramName = attr.getName();
                IInputValidator validator = validatorMap.get(paramName);
                String paramValue = attr.getValue();
                
                // perform XSS and SQL injection checks on all values; exit if it fails
                InputValidationManager.validateParameter(paramName, paramValue, XSSContentValidator.get(), request, response);
                InputValidationManager.validateParameter(paramName, paramValue, SQLInjectionContentValidator.get(), request, response);

                // next see if a validator exists for this parameter
                if (validator != null) {
                    InputValidationManager.validateParameter(paramName, paramValue, validator, request, response);
                }

                // go through all request wide validators
                for (IInputValidator requestWideValidator : requestWideValidatorList) {
                    InputValidationManager.validateParameter(paramName, paramValue, requestWideValidator, request, response);
                }
            }
        }

        @Override
        public boolean visit(APDataCollection apData, Element element, String elementPath, APDOMMetaInfo elementSchemaInfo) {
            
            String paramName = element.getName();
            IInputValidator validator = validatorMap.get(paramName);
            
            // A thrown SecurityException is stored and false returned, which aborts the visit.
            try {
                String paramValue = element.getText();
                
                // perform XSS and SQL injection checks on all values; exit if it fails
                InputValidationManager.validateParameter(paramName, paramValue, XSSContentValidator.get(), request, response);
                InputValidationManager.validateParameter(paramName, paramValue, SQLInjectionContentValidator.get(), request, response);

                // next see if a validator exists for this parameter
                if (validator != null) {
                    InputValidationManager.validateParameter(paramName, paramValue, validator, request, response);
                }

                // go through all request wide validators
                for (IInputValidator requestWideValidator : requestWideValidatorList) {
                    InputValidationManager.validateParameter(paramName, paramValue, requestWideValidator, request, response);
                }
                
                // validate each attribute of the element
                validateAttributes(element);
             
                return true;
            } catch (SecurityException secException) {
                // keep the exception so it can be rethrown once the visit is aborted
                this.securityException = secException;
                return false;
            }
        }

        private SecurityException getSecurityException() {
            return securityException;
        }
    }
    
    /**
     * Processes the http request entity through this validation manager. 
     * Using the same parameter validation logic, if any part of the xml content is invalid an exception is thrown.
     * This requires the content to be parsed as xml. If your xml content contains characters that are 
     * sanitized by the XML parser, the input validation manager may not be able to recognize some potential attacks.
     * 
     * Of note, the input XML document cannot be modified or sanitized per-se, so recognizing malicious content depends
     * on the XML parser rendition of the xml document. Removal of the threat is not possible.
     *     
     * @param xmlDocument
     * @param request
     * @param response
     * @throws SecurityException
     */
    public void validateXMLDocument (
            final APDataCollection xmlDocument,
            final HttpServletRequest request, 
            final HttpServletResponse response ) throws SecurityException {

        // The XML check, including its XSS and SQL checks, is skipped only when no validator at
        // all is configured.
        if (validatorMap.isEmpty() && requestWideValidatorList.isEmpty()) {
            return;
        }    
    
        PerfObject perfObject = PerfObjectCollector.startNew( String.format("%s.validateXMLDocument", InputValidationManager.class.getName() ) );
        try {
            
            XMLDocumentValidator xmlDocumentValidator = new XMLDocumentValidator(this.validatorMap, this.requestWideValidatorList, request, response);
            
            // A false result is taken to mean a stored exception exists; a false return without
            // one would throw null.
            if (!xmlDocument.accept(xmlDocumentValidator)) {
                // the document was recognized as suspicious.
                throw xmlDocumentValidator.getSecurityException();
            }
        } finally {
            perfObject.stop();
        }
    }
    

    /**
     * Only trims to 32 characters for logging; content itself is not escaped.
     */
    private static String sanitizeParameterValueForDisplay(String value) {
        String sanitizedValue = value;
        if (sanitizedValue.length() > 32) {
            sanitizedValue = sanitizedValue.substring(0, 32);
        }
        return sanitizedValue;
    }
    
    private static void validateParameter(Map.Entry<String, String[]> parameter, IInputValidator validator, HttpServletRequest request,
            HttpServletResponse response) throws SecurityException {
        String parameterName = parameter.getKey();
        for (String parameterValue : parameter.getValue()) {
            validateParameter(parameterName, parameterValue, validator, request, response);
        }
    }
    
    /**
     * Null, empty or whitespace-only values are never passed to validators, matching the
     * IInputValidator contract.
     */
    private static void validateParameter(String parameterName, String parameterValue, IInputValidator validator, HttpServletRequest request,
            HttpServletResponse response) throws SecurityException {
        // only validate non-null and non-empty parameters
        if (!StringUtilities.isEmptyOnTrim(parameterValue)) {

            // actually validate the parameter value
            if (!validator.isValid(parameterName, parameterValue, request)) {

                String errMsg = String.format(
                        "Validation by validator class of '%s' detected a suspicious parameter named '%s' with a value that starts with this sequence of characters: '%s'",
                        validator.getClass().getName(), parameterName, sanitizeParameterValueForDisplay(parameterValue));

                LOGGER.severe(errMsg);
                LOGGER.severe(String.format("%s responsible for previous suspicious content detection.", validator.toString()));
                String exceptionText = ResourceBundleManager.get().getExceptionText("message.Security.SuspiciousContentDetected");
                LOGGER.severe(exceptionText);

                // Status 400 is set before throwing so the caller's response reflects the
                // rejection.
                response.setStatus(Response.Status.BAD_REQUEST.getStatusCode()); // returns an HTTP 400

                throw new SuspiciousRequestException(exceptionText);
            }
        }
    }
}
