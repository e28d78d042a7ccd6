/*
 * Reads the key=value file at conf/settings.conf into a list of [name, value] pairs and serves
 * single values from it by name. getSettingsFromConfFile requires thirteen fixed keys to be
 * non-empty and ends the process at the first one that is not. getAppConfiguration reloads the
 * file on every lookup, so later edits to the file show up in later lookups. It ends the process
 * when nothing could be read or the name is unknown. getClassMethodLine supplies the caller prefix
 * for each printed message.
 */
package utils;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

public class Props {

    /**
     * Only the result of the latest lookup's file read; each call replaces it, so it never serves
     * as a cache.
     */
    private transient List<String[]> settingsList;

    /**
     * Getting parameter value from an array using key
     *
     * @param Setting
     * @return
     */
    public String getAppConfiguration(String Setting) {
        /**
         * Getting value in settings array
         */
        String SettingValue = null;
        // Always reads the fixed path, so every lookup costs a file read and parse.
        settingsList = getSettingsFromConfFile("conf/settings.conf");
        // An empty list means that opening or loading the file failed, because the loader either
        // adds every key or exits first.
        if (settingsList == null || settingsList.isEmpty()) {
            System.out.println(getClassMethodLine() + "no settings fetched from file");
            System.exit(1);
        }
        // Takes the first row whose name matches exactly and case-sensitively. Names outside the
        // thirteen loaded keys never match.
        for (String[] row : settingsList) {
            if (row[0].equals(Setting)) {
                SettingValue = row[1];
                break;
            }
        }
        if (SettingValue == null) {
            /**
             * Value not found, report
             */
            System.out.println(getClassMethodLine() + "No value found for " + Setting);
            System.exit(1);
        }
        return SettingValue;
    }

    /**
     * Returns the thirteen pairs in a fixed order, or an empty list when the file cannot be opened
     * or parsed. Exits the process on the first required key whose value is empty.
     */
    public static List<String[]> getSettingsFromConfFile(String confFile) {
        List<String[]> fileSettings = new ArrayList<>();
        String InfoLogFile;
        String ErrorLogFile;
        String FatalLogFile;
        String ussd_host;
        String UssdPort;
        String UssdUsername;
        String UssdPassword;
        String UssdSystemType;
        String ThreadSleep;
        String InfoLogLevel;
        String ErrorLogLevel;
        String FatalLogLevel;
        // An empty argument falls back to the default path. A null argument throws
        // NullPointerException here, outside the try.
        String propsFile = confFile.length() > 0 ? confFile : "conf/settings.conf";
        String ussd_interface_url;
        try {
            // A missing key reads as empty, so that it gets the same message as an empty one.
            Properties props = new Properties() {
                @Override
                public String getProperty(String key) {
                    return Objects.requireNonNullElse(super.getProperty(key), "");
                }
            };
            // Try-with-resources closes the stream even when load throws. The try's catch then
            // handles the error.
            try (FileInputStream propsStream = new FileInputStream(propsFile)) {
                props.load(propsStream);
            }
            //load setting from conf file
            InfoLogFile = props.getProperty("InfoLogFile");
            // Keys are checked in the order written, and the first empty one exits. A file missing
            // several keys therefore reports only one per run.
            if (InfoLogFile.isEmpty()) {
                System.out.println(getClassMethodLine() + "Please define InfoLogFile in " + propsFile);
                System.exit(1);
            }
            fileSettings.add(new String[]{"InfoLogFile", InfoLogFile});
            ErrorLogFile = props.getProperty("ErrorLogFile");
            if (ErrorLogFile.isEmpty()) {
                System.out.println(getClassMethodLine() + "Please define ErrorLogFile in " + propsFile);
                System.exit(1);
            }
            fileSettings.add(new String[]{"ErrorLogFile", ErrorLogFile});
            FatalLogFile = props.getProperty("FatalLogFile");
            if (FatalLogFile.isEmpty()) {
                System.out.println(getClassMethodLine() + "Please define FatalLogFile in " + propsFile);
                System.exit(1);
            }
            fileSettings.add(new String[]{"FatalLogFile", FatalLogFile});

            InfoLogLevel = props.getProperty("InfoLogLevel");
            if (InfoLogLevel.isEmpty()) {
                System.out.println(getClassMethodLine() + "Please define InfoLogLevel in " + propsFile);
                System.exit(1);
            }
            fileSettings.add(new String[]{"InfoLogLevel", InfoLogLevel});
            ErrorLogLevel = props.getProperty("ErrorLogLevel");
            if (ErrorLogLevel.isEmpty()) {
                System.out.println(getClassMethodLine() + "Please define ErrorLogLevel in " + propsFile);
                System.exit(1);
            }
            fileSettings.add(new String[]{"ErrorLogLevel", ErrorLogLevel});
            FatalLogLevel = props.getProperty("FatalLogLevel");
            if (FatalLogLevel.isEmpty()) {
                System.out.println(getClassMethodLine() + "Please define FatalLogLevel in " + propsFile);
                System.exit(1);
            }
            fileSettings.add(new String[]{"FatalLogLevel", FatalLogLevel});

            // Only emptiness is checked. ZainConnect later parses this value as milliseconds with
            // Long.parseLong, and the port with Integer.parseInt.
            ThreadSleep = props.getProperty("ThreadSleep");
            if (ThreadSleep.isEmpty()) {
                System.out.println(getClassMethodLine() + "Please define ThreadSleep in " + propsFile);
                System.exit(1);
            }
            fileSettings.add(new String[]{"ThreadSleep", ThreadSleep});

            ussd_host = props.getProperty("ussd_host");
            if (ussd_host.isEmpty()) {
                System.out.println(getClassMethodLine() + "Please define ussd_host in " + propsFile);
                System.exit(1);
            }
            fileSettings.add(new String[]{"ussd_host", ussd_host});
            UssdPort = props.getProperty("ussd_port");
            if (UssdPort.isEmpty()) {
                System.out.println(getClassMethodLine() + "Please define ussd_port in " + propsFile);
                System.exit(1);
            }
            fileSettings.add(new String[]{"ussd_port", UssdPort});
            UssdUsername = props.getProperty("ussd_username");
            if (UssdUsername.isEmpty()) {
                System.out.println(getClassMethodLine() + "Please define ussd_username in " + propsFile);
                System.exit(1);
            }
            fileSettings.add(new String[]{"ussd_username", UssdUsername});
            UssdPassword = props.getProperty("ussd_password");
            if (UssdPassword.isEmpty()) {
                System.out.println(getClassMethodLine() + "Please define ussd_password in " + propsFile);
                System.exit(1);
            }
            fileSettings.add(new String[]{"ussd_password", UssdPassword});
            UssdSystemType = props.getProperty("ussd_system_type");
            if (UssdSystemType.isEmpty()) {
                System.out.println(getClassMethodLine() + "Please define ussd_system_type in " + propsFile);
                System.exit(1);
            }
            fileSettings.add(new String[]{"ussd_system_type", UssdSystemType});
            ussd_interface_url = props.getProperty("ussd_interface_url");
            if (ussd_interface_url.isEmpty()) {
                System.out.println(getClassMethodLine() + "Please define ussd_interface_url in " + propsFile);
                System.exit(1);
            }
            fileSettings.add(new String[]{"ussd_interface_url", ussd_interface_url});

        } catch (Exception ex) {
            // Reached only when opening or loading the file fails, since every add comes after the
            // load. The list returned is then empty, which getAppConfiguration turns into an exit.
            System.out.println(getClassMethodLine() + "Exception::" + ex.toString());
        }
        return fileSettings;
    }

    public static String getClassMethodLine() {
        /**
         * prepend logged message with class and method name
         */
        String fullClassName = Thread.currentThread().getStackTrace()[2].getClassName();
        // For a class in the default package, lastIndexOf gives -1, so the substring starts at 0
        // and keeps the whole name.
        String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        int lineNumber = Thread.currentThread().getStackTrace()[2].getLineNumber();
        return className + "." + methodName + "():" + lineNumber + "::";
    }
}
