package com.quatator.threading;

import com.quatator.utils.AppProperties;

/**
 * Renders a stack trace as text.
 */
public final class StackElementParser {

    private StackElementParser() {
    }

    /**
     * @param stackTrace the frames, innermost first
     * @param framesToSkip how many innermost frames to leave out
     * @return one frame a line
     */
    public static String parseCurrentStackTrace(final StackTraceElement[] stackTrace, final int framesToSkip) {
        StringBuilder text = new StringBuilder();
        // A negative skip counts as 0. A skip of the array length or more gives an empty text.
        // Every line, the last included, ends with LINE_BREAK.
        for (int ix = Math.max(framesToSkip, 0); ix < stackTrace.length; ix++) {
            text.append("\tat ").append(stackTrace[ix]).append(AppProperties.LINE_BREAK);
        }
        return text.toString();
    }
}
