/*
 * Fixed codes placed in front of messages logged through the three-argument error method.
 */
package whitesource.analysis.utils;

public enum MessageCode {
    EUA040,
    EUA110,
    EUA250,
    EUA560
}
