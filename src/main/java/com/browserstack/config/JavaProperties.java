package com.browserstack.config;

/**
 * The facts of the running JVM that the config loading reads.
 */
public class JavaProperties {

    public static String getClassPath() {
        return System.getProperty("java.class.path", "");
    }

    public static String getUserDir() {
        return System.getProperty("user.dir");
    }

    /** The arguments of this process's command line, the executable first. */
    public static String[] getProcessCommandLine() {
        ProcessHandle.Info info = ProcessHandle.current().info();
        String[] args = info.arguments().orElse(new String[0]);
        String[] commandLine = new String[args.length + 1];
        commandLine[0] = info.command().orElse("");
        System.arraycopy(args, 0, commandLine, 1, args.length);
        return commandLine;
    }
}
