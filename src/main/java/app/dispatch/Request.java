/*
 * One connected controller as the session's dispatch steps see it: the requests they check, run
 * and answer are made on its behalf. (The media session library that holds the real record is not
 * part of this build.)
 */
package app.dispatch;

public class Request {
}
