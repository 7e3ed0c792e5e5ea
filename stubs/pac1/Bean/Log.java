/*
 * Stand-in for the platform's log class, which is not available outside the platform. Each call
 * writes one line to standard error naming the level, class, method and message.
 */
package pac1.Bean;

public class Log
{
  public static void debugLogAlways(String className, String methodName, String unused1, String unused2, String message)
  {
    writeLine("DEBUG", className, methodName, message);
  }

  public static void debugLog(String className, String methodName, String unused1, String unused2, String message)
  {
    writeLine("DEBUG", className, methodName, message);
  }

  public static void errorLog(String className, String methodName, String unused1, String unused2, String message)
  {
    writeLine("ERROR", className, methodName, message);
  }

  /**
   * Writes the line like errorLog, followed by the exception's stack trace.
   */
  public static void stackTraceLog(String className, String methodName, String unused1, String unused2, String message, Exception ex)
  {
    writeLine("ERROR", className, methodName, message);
    ex.printStackTrace();
  }

  private static void writeLine(String level, String className, String methodName, String message)
  {
    System.err.println(level + " " + className + "." + methodName + ": " + message);
  }
}
