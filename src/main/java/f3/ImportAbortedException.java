package f3;

/**
 * Unchecked exception that AppUtils.insertProgramme throws to abort a guide import when the thread
 * is interrupted or the progress listener fails.
 */
public class ImportAbortedException extends RuntimeException {
}
