/*
 * Runs external commands through ProcessBuilder and captures their output in builders capped at 32
 * KiB. runCommand starts the process and reads standard error on a helper thread while the
 * caller's thread reads standard output. It then waits for the exit code. readStream does the
 * reading under the cap, and appendLimited adds a command summary under the same cap. execCommand
 * wraps runCommand for a string array, treats exit code zero as success and logs the outcome
 * through DeximageLog.
 */
package com.bytedance.common.profilesdk.util;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CommandRunner {

    /**
     * @param normalOutput receives the standard output and a summary of the command, if not null
     * @param errorOutput  receives the error output and any exception, if not null
     * @return process exit code, return -1 when encounter exception
     */
    public static int runCommand(@NonNull List<String> cmd,
                                 @Nullable Map<String, String> envMap,
                                 @Nullable File redirectOutputFile,
                                 @Nullable final StringBuilder normalOutput,
                                 @Nullable final StringBuilder errorOutput) {
        // Stays -1 unless waitFor returns, so both the summary written in finally and the value
        // returned from catch show -1 when an earlier step throws.
        int resultCode = -1;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            if (envMap != null) {
                processBuilder.environment().putAll(envMap);
            }
            // redirectOutput(File) is only used from API 26, so on older devices the file is
            // ignored and output comes back through the pipe. When output is redirected, the
            // process input stream is empty and normalOutput gets an empty string plus the
            // summary.
            if (redirectOutputFile != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                processBuilder.redirectOutput(redirectOutputFile);
            }
            Process process = processBuilder.start();
            InputStream normalIs = process.getInputStream();
            final InputStream errorIs = process.getErrorStream();
            // The error stream is read on its own thread while standard output is read here, and
            // both are read whether or not an output is given, so the process never blocks on a
            // full pipe.
            final StringBuilder errorSb = new StringBuilder();
            // The one-element array lets the anonymous Runnable hand back readStream's result,
            // because locals it captures must be final.
            final String[] errorLine = new String[1];
            Thread errorReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    errorLine[0] = readStream(errorIs, errorSb);
                }
            });
            errorReader.start();
            StringBuilder sb = new StringBuilder();
            // readStream returns the text it read and writes only exception text into its second
            // argument. On success sb stays empty and normalOutput gets readLine. On a read
            // failure sb holds the exception, and that is appended instead.
            String readLine = readStream(normalIs, sb);
            if (normalOutput != null) {
                if (sb.length() > 0) {
                    normalOutput.append(sb);
                } else {
                    normalOutput.append(readLine);
                }
            }
            // Joining before reading errorSb and errorLine ensures the reader thread has finished
            // writing them and that its writes are visible here.
            errorReader.join();
            if (errorOutput != null) {
                if (errorSb.length() > 0) {
                    errorOutput.append(errorSb);
                } else {
                    errorOutput.append(errorLine[0]);
                }
            }
            resultCode = process.waitFor();
            return resultCode;
        } catch (Throwable e) {
            e.printStackTrace();
            if (errorOutput != null) {
                errorOutput.append(e);
            }
            return resultCode;
        } finally {
            // Runs on success and on failure. After a full 32 KiB capture, appendLimited cuts the
            // summary short or drops it.
            appendLimited(normalOutput, "cmd: " + cmd + ", env: " + envMap + ", redirectOutputFile: " + redirectOutputFile
                    + ", result: " + resultCode);
        }
    }

    /**
     * Cap in chars (32768) for each captured stream and for every builder filled through
     * appendLimited.
     */
    public static final int MAX_BUFFER_SIZE = 32 * 1024;

    /**
     * Appends the string, prefixed with '#' if the builder is not empty, without exceeding MAX_BUFFER_SIZE.
     */
    public static void appendLimited(@Nullable final StringBuilder stringBuilder, @Nullable String str) {
        if (stringBuilder == null || TextUtils.isEmpty(str)) {
            return;
        }
        if (stringBuilder.length() > 0) {
            str = '#' + str;
        }
        // Room left before the cap. With 32760 chars present, '#' plus a 20-char string makes 21
        // chars and need is 8, so only the first 8 are appended. If the builder is already at or
        // past the cap, need is zero or negative and nothing is added.
        final int need = MAX_BUFFER_SIZE - stringBuilder.length();
        if (str.length() <= need) {
            stringBuilder.append(str);
        } else if (need > 0) {
            stringBuilder.append(str.substring(0, need));
        }
    }

    /**
     * Reads to end of stream in 1 KiB chunks and keeps at most MAX_BUFFER_SIZE chars. Chunks
     * beyond the cap are still read, so the writing process is not left blocked. The content is
     * the return value, or null if reading throws. The stream is closed in every case.
     */
    private static String readStream(@Nullable InputStream inputStream, @Nullable StringBuilder errorOutput) {
        if (inputStream == null) {
            return "";
        }
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            char[] buffer = new char[1024];
            int readCount;
            while ((readCount = bufferedReader.read(buffer)) > 0) {
                if (stringBuilder.length() + readCount <= MAX_BUFFER_SIZE) {
                    stringBuilder.append(buffer, 0, readCount);
                } else {
                    // Partial chunk: with 32000 chars kept and 1024 read, maxLen is 768. Once the
                    // builder is full, later chunks are read and dropped.
                    int maxLen = MAX_BUFFER_SIZE - stringBuilder.length();
                    if (maxLen > 0) { // Still some place
                        stringBuilder.append(buffer, 0, maxLen);
                    }
                }
            }
            return stringBuilder.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            if (errorOutput != null) {
                errorOutput.append(e);
            }
            return null;

        } finally {
            try {
                inputStream.close();
            } catch (Throwable e) {
                e.printStackTrace();
                if (errorOutput != null) {
                    errorOutput.append(e);
                }
                /* eat exception */
            }
        }
    }

    /**
     * Run shell command. <br/>
     * Exceptions are caught inside; their information is written to errorOutput.
     *
     * @param commandArray command array
     * @param normalOutput normal output, may be null
     * @param errorOutput  error output, may be null
     * @return if run success
     */
    public static boolean execCommand(String[] commandArray, @Nullable StringBuilder normalOutput,
                                      @Nullable StringBuilder errorOutput) {
        // An empty array returns false before anything is started or logged.
        if (commandArray.length <= 0) {
            return false;
        }
        int result = -1;
        final long startTime = SystemClock.uptimeMillis();
        final List<String> cmd = Arrays.asList(commandArray);
        try {
            // Local builders keep the output captured, so the final debug log can show it even
            // when the caller passes null.
            if (normalOutput == null) {
                normalOutput = new StringBuilder();
            }
            if (errorOutput == null) {
                errorOutput = new StringBuilder();
            }
            result = runCommand(cmd, null, null, normalOutput, errorOutput);
            if (result == 0) {
                return true;
            }
            DeximageLog.debug("Exec failed: " + cmd);
            return false;
        } finally {
            // Runs after every outcome, including the success return. It prints only when
            // DeximageLog debug output is enabled.
            final long takesTime = SystemClock.uptimeMillis() - startTime;
            DeximageLog.debug("Reture: " + result + " cmd: " + cmd + ", duration: " + takesTime
                    + "ms, normal output: " + normalOutput + ", errorOutput: " + errorOutput);
        }
    }
    
}
