/*
 * Runs an external command synchronously and returns its exit code, or -1 if starting, reading or
 * waiting throws. runProcess builds the process with optional extra environment variables and,
 * where supported, stdout redirected to a file. It then drains stdout on the caller's thread and
 * stderr on a helper thread via readStream, and copies either the text or any read error into the
 * caller's logs.
 */
package com.bytedance.thanos.common.util;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

public class ProcessRunner {
  /**
   * 同步执行
   */
  public static int runProcess(@NonNull List<String> commands, @Nullable Map<String, String> envMap,
      @Nullable File redirectOutputFile, @Nullable StringBuilder outputLog,
      @Nullable StringBuilder errorLog) {
    ProcessBuilder processBuilder = new ProcessBuilder(commands);
    if (envMap != null) {
      processBuilder.environment().putAll(envMap);
    }

    // File redirection is used only from API 26 up; on older versions the file argument is ignored
    // and stdout is captured into outputLog instead.
    if (redirectOutputFile != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      processBuilder.redirectOutput(redirectOutputFile);
    }
    try {
      Process process = processBuilder.start();

      InputStream inputStream = process.getInputStream();
      final InputStream errorStream = process.getErrorStream();

      // stderr is read on its own thread while stdout is read here, and both are read whether or
      // not a log is given, so the child never blocks on a full pipe.
      final StringBuilder stdErrBuilder = new StringBuilder();
      final String[] stdErr = new String[1];
      Thread stdErrReader = new Thread(new Runnable() {
        @Override
        public void run() {
          stdErr[0] = readStream(errorStream, stdErrBuilder);
        }
      });
      stdErrReader.start();

      StringBuilder stdOutBuilder = new StringBuilder();
      String stdOut = readStream(inputStream , stdOutBuilder);
      if (outputLog != null) {
        // readStream writes into the builder only when reading or closing throws, so non-empty
        // builder text means failure and is logged in place of the output, which may then be null.
        if (stdOutBuilder.length() > 0) {
          outputLog.append(stdOutBuilder);
        } else {
          outputLog.append(stdOut);
        }
      }

      // Joining before stdErr[0] is read makes the helper's result complete and visible to this
      // thread.
      stdErrReader.join();
      if (errorLog != null) {
        if (stdErrBuilder.length() > 0) {
          errorLog.append(stdErrBuilder);
        } else {
          errorLog.append(stdErr[0]);
        }
      }
      return process.waitFor();
    } catch (Throwable t) {
      t.printStackTrace();
      if (errorLog != null) {
        errorLog.append(t);
      }
      return -1;
    }
  }

  private static String readStream(@Nullable InputStream inputStream, @Nullable
      StringBuilder errorBuilder) {

    if (inputStream == null) {
      return "";
    }

    try {
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
      StringBuilder result = new StringBuilder();
      char[] buffer = new char[1024];

      int readChars;
      // read returns -1 at end of stream, which ends the loop; text arrives in chunks of up to
      // 1024 chars.
      while ((readChars = bufferedReader.read(buffer)) > 0) {
        result.append(buffer, 0, readChars);
      }
      return result.toString();
    } catch (Throwable t) {
      t.printStackTrace();
      if (errorBuilder != null) {
        errorBuilder.append(t);
      }
    } finally {
      try {
        inputStream.close();
      } catch (Throwable t) {
        t.printStackTrace();
        if (errorBuilder != null) {
          errorBuilder.append(t);
        }
      }
    }
    // Reached only after a read failure, so callers get null rather than partial text.
    return null;
  }
}
