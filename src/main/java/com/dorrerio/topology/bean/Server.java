/*
 * Holds one server record of the topology, together with maps of the instances and database
 * instances on it, and converts its scalar fields to and from one pipe-delimited line. setData
 * reads the fields by position, and toString writes them in the same order. The two instance maps
 * are carried only as objects and never appear in the text. A flag, set by the constructor or by
 * setDateMStoDate, makes toString show the connection and disconnection times as formatted dates
 * instead of millisecond strings.
 */
package com.dorrerio.topology.bean;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import pac1.Bean.Log;

public class Server implements Serializable
{
  /**
   * Affects only how toString writes lastConTime and disConTime, and setData neither reads nor
   * changes it.
   */
  boolean isDateConverttoDate = false;
  
  public Server(boolean isDateConverttoDate)
  {
    this.isDateConverttoDate = isDateConverttoDate;
  }
  
  /**
   * Most text fields here start as null, and toString prints them as the word null until they are
   * set.
   */
  private String serverName = null;
  private String serverDisplayName = null;
  private int serverId = -1;
  private int tierId = -1;
  /**
   * setData parses this with Byte.valueOf, so only text from -128 to 127 is accepted, and anything
   * else makes setData return false.
   */
  private byte useCmon = -1;
  private String sshEnable = null;
  private String username = null;
  private String password = null;
  private String javaHome = null;
  private String cavMonHome = null;
  private String isAgentless = null;
  private String machineType = null;
  /**
   * setData reads autoScale and the four fields after it only from lines with more than 12 fields,
   * and all five start as "NA".
   */
  private String autoScale = "NA";
  private String discoveryTime = "NA";
  private String lastConTime = "NA";
  private String disConTime = "NA";
  private String inactive = "NA";
  
  /**
   * Both maps start null and change only through their setters, so the getters return null until
   * then. LinkedHashMap iterates in insertion order.
   */
  private LinkedHashMap<Integer,Instance> instanceMap = null;
  private LinkedHashMap<Integer,DBInstance> dbInstanceMap = null;
  
  
  public String getDiscoveryTime()
  {
    return discoveryTime;
  }

  public void setDiscoveryTime(String discoveryTime)
  {
    this.discoveryTime = discoveryTime;
  }

  public String getLastConTime()
  {
    return lastConTime;
  }

  public void setLastConTime(String lastConTime)
  {
    Log.debugLogAlways("Server", "setLastConTime", "", "", "lastConTime = "+ lastConTime);
    
    this.lastConTime = lastConTime;
  }

  public String getDisConTime()
  {
    return disConTime;
  }

  public void setDisConTime(String disConTime)
  {
    Log.debugLogAlways("Server", "setDisConTime", "", "", "disConTime = "+ disConTime);
    
    this.disConTime = disConTime;
  }

  public String getInactive()
  {
    return inactive;
  }

  public void setInactive(String inactive)
  {
    this.inactive = inactive;
  }

  public String getAutoScale()
  {
    return autoScale;
  }

  public void setAutoScale(String autoScale)
  {
    this.autoScale = autoScale;
  }
  
  public String getServerName()
  {
    return serverName;
  }
  
  public void setServerName(String serverName)
  {
    this.serverName = serverName;
  }
  
  public String getServerDisplayName()
  {
    return serverDisplayName;
  }
  
  public void setServerDisplayName(String serverDisplayName)
  {
    this.serverDisplayName = serverDisplayName;
  }
  
  public int getServerId()
  {
    return serverId;
  }
  
  public void setServerId(int serverId)
  {
    this.serverId = serverId;
  }
  
  public int getTierId()
  {
    return tierId;
  }
  
  public void setTierId(int tierId)
  {
    this.tierId = tierId;
  }
  
  public byte getUseCmon()
  {
    return useCmon;
  }
  
  public void setUseCmon(byte useCmon)
  {
    this.useCmon = useCmon;
  }
  
  public String isSshEnable()
  {
    return sshEnable;
  }
  
  public void setSshEnable(String sshEnable)
  {
    this.sshEnable = sshEnable;
  }
  
  public String getUsername()
  {
    return username;
  }
  
  public void setUsername(String username)
  {
    this.username = username;
  }
  
  public String getPassword()
  {
    return password;
  }
  
  public void setPassword(String password)
  {
    this.password = password;
  }
  
  public String getJavaHome()
  {
    return javaHome;
  }
  
  public void setJavaHome(String javaHome)
  {
    this.javaHome = javaHome;
  }
  
  public String getCavMonHome()
  {
    return cavMonHome;
  }
  
  public void setCavMonHome(String cavMonHome)
  {
    this.cavMonHome = cavMonHome;
  }
  
  public String isIsAgentless()
  {
    return isAgentless;
  }
  
  public void setIsAgentless(String isAgentless)
  {
    this.isAgentless = isAgentless;
  }
  
  public String getMachineType()
  {
    return machineType;
  }
  
  public void setMachineType(String machineType)
  {
    this.machineType = machineType;
  }
  
  public LinkedHashMap<Integer,Instance> getInstanceMap()
  {
    return instanceMap;
  }
  
  public LinkedHashMap<Integer,DBInstance> getDBInstanceMap()
  {
    return dbInstanceMap;
  }
  
  public void setInstanceMap(LinkedHashMap<Integer,Instance> instanceMap)
  {
    this.instanceMap = instanceMap;
  }
  
  public void setDBInstanceMap(LinkedHashMap<Integer,DBInstance> dbInstanceMap)
  {
    this.dbInstanceMap = dbInstanceMap;
  }
  
  @Override
  public String toString()
  {
    // Writes 17 fields separated by "|" in the index order that setData reads, from serverName at
    // 0 through inactive at 16. Neither instance map is written.
    StringBuffer sb = new StringBuffer();
    
    sb.append(serverName);
    sb.append("|");
    sb.append(serverDisplayName);
    sb.append("|");
    sb.append(serverId);
    sb.append("|");
    sb.append(tierId);
    sb.append("|");
    sb.append(useCmon);
    sb.append("|");
    sb.append(sshEnable);
    sb.append("|");
    sb.append(username);
    sb.append("|");
    sb.append(password);
    
    sb.append("|");
    sb.append(javaHome);
    sb.append("|");
    sb.append(cavMonHome);
    sb.append("|");
    sb.append(isAgentless);
    sb.append("|");
    sb.append(machineType);
    sb.append("|");
    sb.append(autoScale);
    sb.append("|");
    sb.append(discoveryTime);
    
    sb.append("|");
    // Only these two times are converted when the flag is set, and discoveryTime is always written
    // as stored.
    if(isDateConverttoDate == true)
      sb.append(changeMillisecTODateTime(lastConTime));
    else
      sb.append(lastConTime);
    
    sb.append("|");
    if(isDateConverttoDate == true)
      sb.append(changeMillisecTODateTime(disConTime));
    else
      sb.append(disConTime);
  
    sb.append("|");
    sb.append(inactive);
    
    return sb.toString();
  }
  
  /**
   * Parses MM/dd/yy HH:mm:ss in the default time zone into an epoch-millisecond string. "NA" is
   * passed through, a parse failure gives "NA", and the argument must not be null because equals
   * is called on it first.
   */
  public String changeDateTimeToMillisec(String dateTime)
  {
    Log.debugLogAlways("Server", "changeDateTimeToMillisecond", "", "", "Flag = " + isDateConverttoDate);
    Log.debugLogAlways("Server", "changeDateTimeToMillisecond", "", "", "Date time value = " + dateTime);
    String dateInMillisec = "NA";
    
    if(!dateTime.equals("NA"))
    {
      SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
      try 
      {
        Date dateTemp = dateFormat.parse(dateTime);
        dateInMillisec = String.valueOf(dateTemp.getTime());
        return dateInMillisec;
      } 
      catch (ParseException e) 
      {
        Log.errorLog("Server", "changeDateTimeToMillisecond", "", "", "Exception in converting date to millisecond  = " + e);
        return "NA";
      }  
    }
    else
    {
      return dateTime;
    }
  }

   /**
    * Formats an epoch-millisecond string as MM/dd/yy HH:mm:ss in the default time zone. "0" and
    * "NA" are returned unchanged, and non-numeric text gives "NA". For example, "60000" in a UTC
    * zone gives "01/01/70 00:01:00".
    */
   public String changeMillisecTODateTime(String millisec)
   {
      Log.debugLogAlways("Server", "changeMillisecTODateTime", "", "", "Flag = " + isDateConverttoDate);
      Log.debugLogAlways("Server", "changeMillisecTODateTime", "", "", "Date value in millisecond = " + millisec);
      
      if(!millisec.equals("0") && !millisec.equals(0))
      {
        if(!millisec.equals("NA"))
        {
          try
          {
            Date date = new Date(Long.parseLong(millisec));   
            SimpleDateFormat formater = new SimpleDateFormat("MM/dd/yy HH:mm:ss");     // formatting date
            String dateFormatted = formater.format(date);
      
            Log.debugLogAlways("Server", "changeMillisecTODateTime", "", "", "DateFormatted = " + dateFormatted);
            return dateFormatted;
          }
          catch(NumberFormatException n)
          {
            Log.errorLog("Server", "changeMillisecTODateTime", "", "", "Exception in converting millisecond to date = " + n);
            return "NA";
          }
        }
        else
        {
          return millisec;
        }
      }
      else
      {
        return millisec;
      }
    } 
   
   /**
    * Turns on formatted-date output for later toString calls, and nothing in this class turns it
    * off.
    */
   public void setDateMStoDate()
  {
    this.isDateConverttoDate = true;
  }
  
  /**
   * Returns false on null data, fewer than 12 fields, non-integer ids, a useCmon value outside the
   * byte range, or more than 12 but fewer than 17 fields. Fields assigned before the failing index
   * keep their new values.
   */
  public boolean setData(String data)
  {
    try
    {
      // the raw record carries the credentials, so it is not logged
      Log.debugLogAlways("server", "setData", "", "", "Splitting server data");
      // split drops trailing empty fields, so a 17-field line whose inactive field is empty has 16
      // elements. Index 16 then fails, and the call returns false.
      String[] splitData = data.split("\\|");
      this.serverName = splitData[0];
      this.serverDisplayName = splitData[1];
      this.serverId = Integer.parseInt(splitData[2]);
      this.tierId = Integer.parseInt(splitData[3]);
      this.useCmon = Byte.valueOf(splitData[4]);
      this.sshEnable = splitData[5];
      this.username = splitData[6];
      this.password = splitData[7];
      this.javaHome = splitData[8];
      this.cavMonHome = splitData[9];
      this.isAgentless = splitData[10];
      this.machineType = splitData[11];
      // A line of exactly 12 fields is accepted and leaves autoScale and the time fields as they
      // were.
      if(splitData.length > 12)
      {
        this.autoScale = splitData[12];
        this.discoveryTime = splitData[13];
        this.lastConTime = splitData[14];
        this.disConTime = splitData[15];
        this.inactive = splitData[16];
      }
      return true;
    }
    catch(Exception ex)
    {
     return false;
    }
  }
}
