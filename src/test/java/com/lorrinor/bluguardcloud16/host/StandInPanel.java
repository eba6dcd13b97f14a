/*
 * Runs stubs/Panel.java in a separate JVM with "--port 0" followed by the caller's options, learns
 * the bound port from the first line it prints, and close ends that process.
 */
package com.lorrinor.bluguardcloud16.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The panel stand-in of stubs/, run as the README runs it, on a free port of 127.0.0.1.
 */
public class StandInPanel implements AutoCloseable {
    private final Process process;
    public final int port;

    public StandInPanel(String... options) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/Panel.java", "--port", "0"));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waiting after destroy means the child has ended before close returns.
        process.waitFor();
    }
}
