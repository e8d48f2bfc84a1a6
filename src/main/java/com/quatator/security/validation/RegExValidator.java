package com.quatator.security.validation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Parameter value is valid if:
 * 
 * -if the negation flag is {@link Boolean#TRUE true} --> it does not contain a certain pattern
 * -if the negation flag is {@link Boolean#FALSE false} --> it does contain a certain pattern
 *
 */
public class RegExValidator implements IInputValidator {

   private final Pattern regExpression;
   private final boolean negationOn;
   
   /**
    * A valid instance consists of a regular expression and a boolean flag that denotes 
    * the negation of the matching criteria. These two parts are tilda separated.
    * 
    * @param regExAndNegationFlag a tilda delimited instance of a valid regular expression and a boolean negation flag
    */
   public RegExValidator(String regExAndNegationFlag) {
       // last tilda is preferred, not first
       int tildaPosition = regExAndNegationFlag.lastIndexOf('~');
       // A tilde at position 0 means an empty expression, which is rejected too.
       if (tildaPosition > 0) {
           String regEx = regExAndNegationFlag.substring(0, tildaPosition);
           String negationBooleanFlag = regExAndNegationFlag.substring(tildaPosition + 1);
           
           regExpression = Pattern.compile(regEx);
           // Anything other than a case-insensitive "true" means negation is off.
           negationOn = Boolean.valueOf(negationBooleanFlag);
       }
       else {
           throw new IllegalArgumentException(String.format("%s unable to parse %s into regular expression~boolean negation flag", RegExValidator.class.getName(), regExAndNegationFlag));
       }
   }
   
    /**
     * @see com.quatator.security.validation.IInputValidator#isValid(java.lang.String, java.lang.String, javax.servlet.http.HttpServletRequest)
     */
    @Override
    public boolean isValid(String parameterName, String parameterValue, HttpServletRequest request) {
        Matcher matcher = regExpression.matcher(parameterValue);
        
        // if it does not to match and negation is on then valid
        // if it does match and negation is off then valid
        boolean patternFound = matcher.find();
        
        // With "[^0-9]~true" the value "123" is valid and "12a" is not.
        return (patternFound ^ negationOn);  // patternFound XOR negationOn (since negationOn is true when require to not match, but matcher is matching the pattern)
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format("%s configured with regular expression of %s with negation flag of %s", super.toString(), regExpression, Boolean.toString(negationOn));
    }

}
