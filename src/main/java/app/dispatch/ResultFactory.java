/*
 * Single-method factory that returns an object for a session, a request and an int code.
 */
package app.dispatch;

public abstract interface ResultFactory
  {
    public abstract Object provide(BufferSizeHolder session, Request request, int code);
  }
