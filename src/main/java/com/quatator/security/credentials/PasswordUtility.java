package com.quatator.security.credentials;

import com.quatator.utils.ArrayHelper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Generate a password using a combination of numbers, lowercase, uppercase, and Special Characters.
 * No password should ever have only one type of character, at least two character types should always be present.
 *
 */
final class PasswordUtility {

  /** numbers.*/
  private static final char[] NUMBER_CHARS = "0123456789".toCharArray();

  /** lowercase character.*/
  private static final char[] LOWER_CHARS = "abcdefghijklmnopqrstuvwxyz".toCharArray();

  /** uppercase characters. */
  private static final char[] UPPER_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

  /** special characters  hyphen and underscore.*/
  private static final char[] OTHER_SPECIAL_CHARS = "-_".toCharArray();

  /** constant for the all characters a password may contain.*/
  private static final String ALL_POSSIBLE_CHARS = determineAllPossibleCharsArray();

  /** constant for length of password.*/
  private static final List<Integer>  LIST_FOR_LENGTH_OF_PASSWORD = loadLengthOfPasswordList();

  /** constant for the maximum password length.  Access through static getter. */
  private static final int PASSWORD_MAX_LENGTH = 12;

  /** constant for the minimum password length.  Access through static getter. */
  private static final int PASSWORD_MIN_LENGTH = 6;

  /** the random number generator.*/
  private static final Random RANDOM = new SecureRandom();

  /**
   * Not instantiable; static helpers only.
   */
  private PasswordUtility() {

  }

  /**
   * Load length of password parts.
   *
   * @return list of part lengths
   */
  private static List<Integer> loadLengthOfPasswordList() {
    // Part lengths add up to 8, so every generated password is 8 characters, within the 6 to 12
    // limits, and has all four character kinds.
    Integer[] lengthsOfPassword = new Integer[] {1, 2, 2, 3};
    return ArrayHelper.copyToList(lengthsOfPassword, 0, new ArrayList<>());
  }

  /**
   * Determine AllPossibleCharsArray.
   *
   * @return the string of the possible character (password) list
   */
  private static String determineAllPossibleCharsArray() {
    StringBuilder allPossiblePasswordChars = new StringBuilder();
    allPossiblePasswordChars.append(NUMBER_CHARS);
    allPossiblePasswordChars.append(LOWER_CHARS);
    allPossiblePasswordChars.append(UPPER_CHARS);
    allPossiblePasswordChars.append(OTHER_SPECIAL_CHARS);
    return allPossiblePasswordChars.toString();
  }

  /**
   * Get the password.
   *
   * @return the password
   */
  public static String getPassword() {
    // Shuffling a copy gives each character kind a random part length per password while keeping
    // the shared list unchanged.
    List<Integer> copy = new ArrayList<>(LIST_FOR_LENGTH_OF_PASSWORD);
    Collections.shuffle(copy, RANDOM);

    List<Character> finalpasswordList = new ArrayList<>();

    for (int kind = 0; kind < copy.size(); kind++) {
      int numberOfCharPerArray = copy.get(kind);

      for (int ix = 0; ix < numberOfCharPerArray; ix++) {
        // The loop index chooses the kind: 0 digits, 1 lowercase, 2 uppercase, 3 hyphen or
        // underscore; the shuffled lengths decide how many of each.
        if (kind == 0) {
          finalpasswordList.add(NUMBER_CHARS[RANDOM.nextInt(NUMBER_CHARS.length)]);
        } else if (kind == 1) {
          finalpasswordList.add(LOWER_CHARS[RANDOM.nextInt(LOWER_CHARS.length)]);
        } else if (kind == 2) {
          finalpasswordList.add(UPPER_CHARS[RANDOM.nextInt(UPPER_CHARS.length)]);
        } else if (kind == 3) {
          finalpasswordList.add(OTHER_SPECIAL_CHARS[RANDOM.nextInt(OTHER_SPECIAL_CHARS.length)]);
        }
      }
    }

    StringBuilder password = new StringBuilder();
    // A second shuffle spreads the characters out so kinds are not grouped in order, as in
    // "42abXYZ-".
    Collections.shuffle(finalpasswordList, RANDOM);

    for (int ix = 0; ix < finalpasswordList.size(); ix++) {
      password.append(finalpasswordList.get(ix));
    }
    return password.toString();
  }

  /**
   * Get the string of the possible password characters.
   * @return the possible password characters.
   */
  public static String getPossiblePasswordChars() {
    return ALL_POSSIBLE_CHARS;
  }

  /**
   * Get the allowed password characters that are neither digits nor letters.
   * @return Selected chars.
   */
  public static String getPossiblePasswordCharsOtherThanNumbersAndCharacters() {
    // Returns "-_", the set quoted in validation errors.
    return  new String(OTHER_SPECIAL_CHARS);
  }

  /**
   * Get the maximum password length.
   * @return PASSWORD_MAX_LENGTH the maximum length allowed for a password.
   */
  public static int getPasswordMaximumLength() {
    return PASSWORD_MAX_LENGTH;
  }

  /**
   * Get the minimum password length.
   * @return PASSWORD_MIN_LENGTH the minimum length allowed for a password
   */
  public static int getPasswordMinimumLength() {
    return PASSWORD_MIN_LENGTH;
  }

}
