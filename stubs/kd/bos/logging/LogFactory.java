// Stand-in for the platform's log factory: loggers that print "{}"-style messages to the console
// (info to stdout, warn and error to stderr); debug is silent.
package kd.bos.logging;

import java.io.PrintStream;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new ConsoleLog(clazz.getSimpleName());
    }

    private static final class ConsoleLog implements Log {

        private final String name;

        ConsoleLog(String name) {
            this.name = name;
        }

        /**
         * Prints nothing, whereas the platform logger writes debug messages when its debug level
         * is enabled.
         */
        @Override
        public void debug(String format, Object... args) {
            // debug is silent
        }

        @Override
        public void info(String message) {
            print("INFO", message, null);
        }

        @Override
        public void info(String format, Object... args) {
            print("INFO", format, args);
        }

        @Override
        public void info(String message, Throwable t) {
            print("INFO", message, new Object[]{t});
        }

        @Override
        public void warn(String message) {
            print("WARN", message, null);
        }

        @Override
        public void warn(String format, Object... args) {
            print("WARN", format, args);
        }

        @Override
        public void warn(String message, Throwable t) {
            print("WARN", message, new Object[]{t});
        }

        @Override
        public void error(String message) {
            print("ERROR", message, null);
        }

        @Override
        public void error(String format, Object... args) {
            print("ERROR", format, args);
        }

        @Override
        public void error(String message, Throwable t) {
            print("ERROR", message, new Object[]{t});
        }

        @Override
        public void error(Throwable t) {
            print("ERROR", String.valueOf(t), new Object[]{t});
        }

        /**
         * This and isWarnEnabled always return true in this stub, whereas the platform logger
         * answers from its configured level.
         */
        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        /**
         * Replaces each "{}" with the next argument; a Throwable left over after the placeholders
         * is printed with its stack trace.
         */
        private void print(String level, String format, Object[] args) {
            StringBuilder text = new StringBuilder();
            int used = 0;
            String rest = String.valueOf(format);
            int at;
            while (args != null && used < args.length && (at = rest.indexOf("{}")) >= 0) {
                text.append(rest, 0, at).append(args[used++]);
                rest = rest.substring(at + 2);
            }
            text.append(rest);
            Throwable thrown = null;
            if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
            }
            PrintStream out = "INFO".equals(level) ? System.out : System.err;
            synchronized (LogFactory.class) {
                out.println("[" + level + "] " + name + " - " + text);
                if (thrown != null) {
                    thrown.printStackTrace(out);
                }
            }
        }
    }
}
