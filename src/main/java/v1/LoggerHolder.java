package v1;

/**
 * The partner code's loggers, set by the app: one for its log, one for its errors. Unset, the
 * partner code logs nothing.
 */
public final class LoggerHolder {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        /**
         * Both loggers start null and stay null until the app sets them, so callers must check
         * before logging.
         */
        private Logger logger;
        private Logger errorLogger;

        public Logger getLogger() {
            return logger;
        }

        public void setLogger(Logger logger) {
            this.logger = logger;
        }

        public Logger getErrorLogger() {
            return errorLogger;
        }

        public void setErrorLogger(Logger errorLogger) {
            this.errorLogger = errorLogger;
        }
    }
}
