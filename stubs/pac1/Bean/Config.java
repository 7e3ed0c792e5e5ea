/*
 * Stand-in for the platform's configuration class, which is not available outside the platform.
 * The work path comes from the system property "work.path" and the values from
 * <work path>/Config.ini, both read again on every call.
 */
package pac1.Bean;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Config
{
  /**
   * The system property "work.path", or the current directory when it is unset.
   */
  public static String getWorkPath()
  {
    return System.getProperty("work.path", System.getProperty("user.dir"));
  }

  /**
   * Returns null when Config.ini or the key is missing.
   */
  public static String getValue(String key)
  {
    Properties properties = new Properties();
    try (FileInputStream fis = new FileInputStream(getWorkPath() + "/Config.ini"))
    {
      properties.load(fis);
    }
    catch (IOException ex)
    {
      return null;
    }
    return properties.getProperty(key);
  }
}
