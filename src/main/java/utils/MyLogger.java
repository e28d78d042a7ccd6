package utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Appends each message to every log file whose level it reaches: the info, error and fatal files
 * named in the settings, each with its own level. Levels rise DEBUG, INFO, ERROR, FATAL.
 */
public class MyLogger {

    private static final List<String> LEVELS = List.of("DEBUG", "INFO", "ERROR", "FATAL");
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    // {file, level} for the info, error and fatal logs
    private final String[][] logFiles;

    public MyLogger(Props props) {
        logFiles = new String[][]{
            {props.getAppConfiguration("InfoLogFile"), props.getAppConfiguration("InfoLogLevel")},
            {props.getAppConfiguration("ErrorLogFile"), props.getAppConfiguration("ErrorLogLevel")},
            {props.getAppConfiguration("FatalLogFile"), props.getAppConfiguration("FatalLogLevel")}};
    }

    /**
     * Writes one line: date and time, level, the caller's "Class.method():line::" prefix, message.
     */
    public synchronized void logThis(String level, String message) {
        // Stack index 0 is getStackTrace and 1 is this method, so 2 is the caller.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        String className = caller.getClassName().substring(caller.getClassName().lastIndexOf(".") + 1);
        String line = LocalDateTime.now().format(FORMAT) + " " + level + " " + className + "."
                + caller.getMethodName() + "():" + caller.getLineNumber() + "::" + message + System.lineSeparator();
        for (String[] logFile : logFiles) {
            if (LEVELS.indexOf(level) >= LEVELS.indexOf(logFile[1])) {
                try {
                    Files.writeString(Path.of(logFile[0]), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException ex) {
                    System.out.println(Props.getClassMethodLine() + "Exception::" + ex);
                }
            }
        }
    }
}
