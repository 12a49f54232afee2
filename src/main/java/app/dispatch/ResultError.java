/*
 * An error result for a request, by code; -4 means the controller may not issue the command.
 */
package app.dispatch;

public final class ResultError {
    public final int code;

    public ResultError(int code) { this.code = code; }
}
