package v1;

/**
 * Where the partner code writes its log lines.
 */
public interface Logger {
    void log(String tag, String message);
}
