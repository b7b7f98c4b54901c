package com.seltatix.client.distribution.main.config;

import com.seltatix.client.distribution.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The {@link IniFileLoader} provides methods to load ini format configuration files. Lines starting with
 * <code>#</code> are skipped.
 */
public final class IniFileLoader
{
  private static final Pattern EOL_SPLITTER = Pattern.compile("(\\r\\n|\\n)");

  /**
   * {@link IniFileLoader} should not get instantiated.
   */
  private IniFileLoader()
  {
    // is util class
  }

  /**
   * Loads an ini format configuration file and converts it into a simple string list for further
   * processing.
   * @param aFilePath the ini file to load
   * @return the prepared command line arguments as string list
   */
  public static List<String> load(Path aFilePath)
  {
    return load(aFilePath.toFile());
  }

  /**
   * Loads an ini format configuration file and converts it into a simple string list for further
   * processing.
   * @param aFile the ini file to load
   * @return the prepared command line arguments as string list
   */
  public static List<String> load(File aFile)
  {
    try
    {
      String content = new String(FileUtils.load(aFile), StandardCharsets.UTF_8);
      return Arrays.stream(EOL_SPLITTER.split(content)).filter(aLine -> !aLine.startsWith("#")).collect(Collectors
          .toList());
    }
    catch(IOException exc)
    {
      throw new IllegalStateException("Could not load ini file '" + aFile.getName() + "'!", exc);
    }
  }
}
