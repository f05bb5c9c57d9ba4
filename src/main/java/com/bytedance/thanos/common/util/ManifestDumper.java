/*
 * Converts the binary AndroidManifest.xml inside an APK into indented, readable XML text in a
 * target file. dumpManifest checks the paths, opens the APK as a zip, feeds the manifest entry to
 * AxmlParser and turns each parser event into output lines through writeFormatted. attributeValue
 * renders typed attribute data, using complexToFloat and the unit tables for dimensions and
 * fractions. Each failure returns false and, when a StringBuilder is supplied, appends a reason to
 * it through appendLog.
 */
package com.bytedance.thanos.common.util;

import android.text.TextUtils;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.util.xml.binary.res.parser.AxmlParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

public class ManifestDumper {

  /**
   * Convenience method to convert a resource entry's flags as ints into a single float value.
   *
   * @param data The flags as given in an XML resource.
   * @return The float value of the packed bytes.
   */
  public static float complexToFloat(int data) {
    // The top 24 bits are the mantissa, left in place, and bits 4–5 choose the multiplier that
    // scales them back; e.g. data 0x00000101 gives mantissa 0x100 = 256 and radix 0, so 256 ×
    // 0.00390625 = 1.0, and its low 4 bits (1) later pick the unit.
    return (data & (0xffffff00)) * RADIX_MULTS[(data >> 4) & 3];
  }

  /**
   * Indexed by the two radix bits of a complex value; the first entry, 0.00390625, is exactly
   * 1/256.
   */
  private static final float RADIX_MULTS[] =
      {
          0.00390625F, 3.051758E-005F, 1.192093E-007F, 4.656613E-010F
      };
  /**
   * Indexed by the unit bits of a TYPE_DIMENSION value, so unit 1 renders as "dip", giving
   * "1.0dip" for the example in complexToFloat.
   */
  private static final String DIMENSION_UNITS[] =
      {
          "px", "dip", "sp", "pt", "in", "mm", "", ""
      };
  /**
   * Same indexing as DIMENSION_UNITS but for TYPE_FRACTION values: unit 0 is "%" and unit 1 is
   * "%p".
   */
  private static final String FRACTION_UNITS[] =
      {
          "%", "%p", "", "", "", "", "", ""
      };

  /**
   * Dump AndroidManifest.xml from an apk file.
   *
   * @param apkFilePath apk来源文件地址。
   * @param targetDirPath 输出到哪个文件夹下。
   * @param manifestFileName dump出的manifest文件存成什么名字。
   * @param errorBuilder 用于填充失败时的log.
   * @return 是否成功dump。
   */
  public static boolean dumpManifest(@NonNull String apkFilePath, @NonNull String targetDirPath,
      @Nullable String manifestFileName,
      @Nullable StringBuilder errorBuilder) {
    final File apkFile = new File(apkFilePath);
    final File targetDir = new File(targetDirPath);

    final File targetFile;
    // A null or empty name falls back to the default file name.
    if (TextUtils.isEmpty(manifestFileName)) {
      targetFile = new File(targetDir, "AndroidManifest.xml");
    } else {
      targetFile = new File(targetDir, manifestFileName);
    }

    // These checks run before the APK is opened, so the early returns leave nothing to close.
    if (!apkFile.isFile()) {
      appendLog(errorBuilder, "dumpApkManifestToDir: !apkFile.isFile()");
      return false;
    }
    // A missing directory is created along with its parents; an existing plain file at that path
    // is refused.
    if (!targetDir.exists()) {
      if (!targetDir.mkdirs()) {
        appendLog(errorBuilder, "targetDir not exist & mkdirs failed.");
        return false;
      }
    } else {
      if (targetDir.isFile()) {
        appendLog(errorBuilder, "targetDir is a File but not directory.");
        return false;
      }
    }

    ZipFile zipFile = null;
    BufferedWriter bufferedWriter = null;

    try {
      zipFile = new ZipFile(apkFile);
      // 先找到目标Apk中的AndroidManifest.xml文件的InputStream
      InputStream manifestInputStream = zipFile.getInputStream(
          zipFile.getEntry("AndroidManifest.xml"));

      // A null stream ends the dump as a failure; the finally block still closes the zip.
      if (manifestInputStream == null) {
        appendLog(errorBuilder, "manifestInputStream == null");
        return false;
      }
      if (!targetFile.exists()) {
        if (!targetFile.createNewFile()) {
          appendLog(errorBuilder, "create target File failed.");
          return false;
        }
      } else {
        if (targetFile.isDirectory()) {
          appendLog(errorBuilder, "targetFile is a Directory but not file");
          return false;
        }
      }

      // Opening with append set to false truncates any earlier dump in the same file.
      FileWriter fileWriter = new FileWriter(targetFile, false);
      bufferedWriter = new BufferedWriter(fileWriter);

      AxmlParser xmlParser = new AxmlParser();
      xmlParser.setInput(manifestInputStream);
      // Grows by one tab per open element and shrinks by one at its end tag, so each line is
      // indented by its depth.
      StringBuilder indent = new StringBuilder(10);
      int type;
      // 1: end of document
      while ((type = xmlParser.next()) != 1) {
        switch (type) {
          case 2: // start tag
            writeFormatted(bufferedWriter, "%s<%s%s", indent,
                prefixWithColon(xmlParser.getPrefix()),
                xmlParser.getName());
            indent.append("\t");

            // Namespace counts are cumulative by depth, so the declarations new at this element
            // lie between the parent depth's count and this depth's count; e.g. counts 0 and 1 on
            // the root element emit its single xmlns line.
            int namespaceCountBefore = xmlParser.getNamespaceCount(xmlParser.getDepth() - 1);
            int namespaceCount = xmlParser.getNamespaceCount(xmlParser.getDepth());
            for (int i = namespaceCountBefore; i != namespaceCount; ++i) {
              writeFormatted(bufferedWriter, "%sxmlns:%s=\"%s\"",
                  indent,
                  xmlParser.getNamespacePrefix(i),
                  xmlParser.getNamespaceUri(i));
            }
            // Each attribute goes on its own line, one tab deeper than its tag.
            for (int i = 0; i != xmlParser.getAttributeCount(); ++i) {
              writeFormatted(bufferedWriter, "%s%s%s=\"%s\"", indent,
                  prefixWithColon(
                      xmlParser.getAttributePrefix(i)),
                  xmlParser.getAttributeName(i),
                  attributeValue(xmlParser, i)
              );
            }
            writeFormatted(bufferedWriter, "%s>", indent);
            break;
          case 3: // end tag
            // The tab is removed before writing so the closing tag lines up with its start tag.
            indent.setLength(indent.length() - "\t".length());
            writeFormatted(bufferedWriter, "%s</%s%s>", indent,
                prefixWithColon(xmlParser.getPrefix()), xmlParser.getName());
            break;
          case 4: // text
            writeFormatted(bufferedWriter, "%s%s", indent, xmlParser.getText());
            break;
          case 0: // start of document
            writeFormatted(bufferedWriter, "<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            break;
          default:
            break;
        }
      }
      // Closing here, inside the try, flushes the buffered text, so a failed flush returns false
      // rather than true; the later close in finally then has no effect on the already closed
      // writer.
      try {
        bufferedWriter.close();
      } catch (Throwable ignore) {
        appendLog(errorBuilder, "close target file failed!");
        return false;
      }
      return true;
    } catch (Throwable e) {
      e.printStackTrace();
      appendLog(errorBuilder, e.toString());
    } finally {
      if (bufferedWriter != null) {
        try {
          bufferedWriter.close();
        } catch (Throwable ignore) {
        }
      }

      if (zipFile != null) {
        try {
          zipFile.close();
        } catch (Throwable ignore) {
        }
      }
    }
    return false;
  }

  /**
   * Empty messages and a null builder are ignored; each entry gets a tag prefix and ends with
   * ";\n", so several failures can accumulate in one builder.
   */
  private static void appendLog(@Nullable StringBuilder errorBuilder, @Nullable String log) {
    if (TextUtils.isEmpty(log) || errorBuilder == null) {
      return;
    }
    errorBuilder.append("AndroidManifestDumper: ");
    errorBuilder.append(log);
    errorBuilder.append(";\n");
  }

  /**
   * Returns "" for a null or empty prefix, otherwise e.g. "android:" for "android".
   */
  private static String prefixWithColon(String prefix) {
    return (prefix == null || prefix.length() == 0) ? "" : (prefix + ":");
  }

  /**
   * Renders an attribute from its type and raw 32-bit data: strings come from the parser,
   * references and attributes print as hex resource ids, numbers print in their own form, and any
   * other type prints as a raw hex pair.
   */
  private static String attributeValue(AxmlParser parser, int i) {
    int type = parser.getAttributeType(i);
    int data = parser.getAttributeData(i);
    if (type == TypedValue.TYPE_STRING) {
      return parser.getAttributeValue(i);
    }
    if (type == TypedValue.TYPE_ATTRIBUTE) {
      // Ids whose top byte is 1 get the android: prefix, so data 0x01010003 renders as
      // "?android:01010003" while 0x7F010000 renders as "?7F010000".
      return String.format("?%s%08X", androidNamespacePrefix(data), data);
    }
    if (type == TypedValue.TYPE_REFERENCE) {
      return String.format("@%s%08X", androidNamespacePrefix(data), data);
    }
    if (type == TypedValue.TYPE_FLOAT) {
      // The data holds IEEE 754 float bits, so it is reinterpreted rather than converted from an
      // integer.
      return String.valueOf(Float.intBitsToFloat(data));
    }
    if (type == TypedValue.TYPE_INT_HEX) {
      return String.format("0x%08X", data);
    }
    if (type == TypedValue.TYPE_INT_BOOLEAN) {
      return data != 0 ? "true" : "false";
    }
    if (type == TypedValue.TYPE_DIMENSION) {
      return Float.toString(complexToFloat(data)) +
          DIMENSION_UNITS[data & TypedValue.COMPLEX_UNIT_MASK];
    }
    if (type == TypedValue.TYPE_FRACTION) {
      return Float.toString(complexToFloat(data)) +
          FRACTION_UNITS[data & TypedValue.COMPLEX_UNIT_MASK];
    }
    // Every colour format prints as the full 32-bit value in eight hex digits.
    if (type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT) {
      return String.format("#%08X", data);
    }
    if (type >= TypedValue.TYPE_FIRST_INT && type <= TypedValue.TYPE_LAST_INT) {
      return String.valueOf(data);
    }
    // Fallback for types not handled above, so no attribute is dropped from the dump.
    return String.format("<0x%X, type 0x%02X>", data, type);
  }

  private static void writeFormatted(@NonNull BufferedWriter writer, String format,
      Object... args) throws IOException {
    // Every call writes exactly one line; text reaches the file when the buffer fills or the
    // writer is closed.
    writer.write(String.format(format, args));
    writer.write('\n');
  }

  private static String androidNamespacePrefix(int typeValue) {
    // The unsigned shift isolates the top byte of a resource id, so ids with the high bit set
    // still compare correctly.
    return ((typeValue >>> 24) == 1) ? "android:" : "";
  }
}
