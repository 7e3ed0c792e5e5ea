/*
 * Stand-in for the platform's utility class, which is not available outside the platform. Only
 * changeFilePerm is called; it runs chown and chmod on this machine.
 */
package pac1.Bean;

import java.io.IOException;

public class rptUtilsBean
{
  /**
   * Runs "chown owner:group path" and "chmod perm path". Returns true only when both succeed; a
   * failure, such as an owner this machine does not have, is logged.
   */
  public static boolean changeFilePerm(String path, String owner, String group, String perm)
  {
    boolean isOwnerChanged = runCommand("chown", owner + ":" + group, path);
    boolean isPermChanged = runCommand("chmod", perm, path);
    return isOwnerChanged && isPermChanged;
  }

  private static boolean runCommand(String... command)
  {
    try
    {
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes()).trim();
      if (process.waitFor() == 0)
        return true;
      Log.errorLog("rptUtilsBean", "changeFilePerm", "", "", String.join(" ", command) + " failed: " + output);
    }
    catch (IOException | InterruptedException ex)
    {
      Log.stackTraceLog("rptUtilsBean", "changeFilePerm", "", "", "Exception in running " + String.join(" ", command), ex);
    }
    return false;
  }
}
