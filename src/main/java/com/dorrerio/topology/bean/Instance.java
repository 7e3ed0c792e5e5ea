/*
 * Holds one instance record of the topology, linked to a server and a tier through serverId and
 * tierId, and converts it to and from a single pipe-delimited line. setData fills the fields by
 * position, and toString writes them back in the same order, so the two stay in step only while
 * their index orders match. A flag, set by the constructor or by setDateMStoDate, makes toString
 * show the two connection times as formatted dates instead of raw millisecond strings.
 * changeMillisecTODateTime does that conversion, and changeDateTimeToMillisec goes the other way.
 */
package com.dorrerio.topology.bean;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pac1.Bean.Log;

public class Instance implements Serializable
{
  /**
   * When true, toString passes lastConTime and lastDisConTime through changeMillisecTODateTime.
   * The flag is not part of the pipe-delimited text, so setData never changes it.
   */
  boolean isDateConverttoDate = false; 
  public Instance(boolean isDateConverttoDate)
  {
    this.isDateConverttoDate = isDateConverttoDate;
  }
  
  private static final long serialVersionUID = 5504126992127865082L;
  
  /**
   * Name and display name start as null, not "NA" like the other text fields, so toString prints
   * the word null for them until they are set.
   */
  private String instanceName = null;
  private String instanceDisplayName = null;
  private String instanceDescription = "NA";
  private String instanceType = "NA";
  /**
   * The ids stay -1 until setData or a setter fills them, and setData needs integer text at their
   * positions.
   */
  private int instanceId = -1;
  private int serverId = -1;
  private int tierId = -1;
  private String userName = "NA";
  private String password = "NA";
  private String appName = "NA";
  private String bciPort = "NA";
  private String jmxPort = "NA";
  private String javaVersion = "NA";
  private String jvmType = "NA";
  private String searchPattern = "NA";
  private String gcFileName = "NA";
  
  /**
   * setData reads the five fields from here on only when the line has more than 16 fields, so
   * shorter lines leave them unchanged.
   */
  private String discoveryTime = "NA";
  private String lastConTime = "NA";
  private String lastDisConTime = "NA";
  private String inactive = "NA";
  private String instUsedBy = "NA";
  
  public String getInstUsedBy()
  {
    return instUsedBy;
  }

  public void setInstUsedBy(String instUsedBy)
  {
    this.instUsedBy = instUsedBy;
  }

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
    this.lastConTime = lastConTime;
  }

  public String getLastDisConTime()
  {
    return lastDisConTime;
  }

  public void setLastDisConTime(String lastDisConTime)
  {
    this.lastDisConTime = lastDisConTime;
  }

  public String getInactive()
  {
    return inactive;
  }

  public void setInactive(String inactive)
  {
    this.inactive = inactive;
  }

  public String getInstanceName()
  {
    return instanceName;
  }
  public void setInstanceName(String instanceName)
  {
    this.instanceName = instanceName;
  }
  
  public String getInstanceDisplayName()
  {
    return instanceDisplayName;
  }
  
  public void setInstanceDisplayName(String instanceDisplayName)
  {
    this.instanceDisplayName = instanceDisplayName;
  }
  
  public String getInstanceDescription()
  {
    return instanceDescription;
  }
  
  public void setInstanceDescription(String instanceDescription)
  {
    this.instanceDescription = instanceDescription;
  }
  
  public String getInstanceType()
  {
    return instanceType;
  }
  
  public void setInstanceType(String instanceType)
  {
    this.instanceType = instanceType;
  }
  
  public int getInstanceId()
  {
    return instanceId;
  }
  
  public void setInstanceId(int instanceId)
  {
    this.instanceId = instanceId;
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
  
  public String getUserName()
  {
    return userName;
  }
  
  public void setUserName(String userName)
  {
    this.userName = userName;
  }
  
  public String getPassword()
  {
    return password;
  }
  
  public void setPassword(String password)
  {
    this.password = password;
  }
  
  public String getAppName()
  {
    return appName;
  }
  
  public void setAppName(String appName)
  {
    this.appName = appName;
  }
  
  public String getBciPort()
  {
    return bciPort;
  }
  
  public void setBciPort(String bciPort)
  {
    this.bciPort = bciPort;
  }
  
  public String getJmxPort()
  {
    return jmxPort;
  }
  
  public void setJmxPort(String jmxPort)
  {
    this.jmxPort = jmxPort;
  }
  
  public String getJavaVersion()
  {
    return javaVersion;
  }
  
  public void setJavaVersion(String javaVersion)
  {
    this.javaVersion = javaVersion;
  }
  
  public String getJvmType()
  {
    return jvmType;
  }
  
  public void setJvmType(String jvmType)
  {
    this.jvmType = jvmType;
  }
  
  public String getSearchPattern()
  {
    return searchPattern;
  }
  
  public void setSearchPattern(String searchPattern)
  {
    this.searchPattern = searchPattern;
  }
  
  public String getGcFileName()
  {
    return gcFileName;
  }
  
  public void setGcFileName(String gcFileName)
  {
    this.gcFileName = gcFileName;
  }
  
  @Override
  public String toString()
  {
    // Writes 21 fields separated by "|" in the same index order that setData reads, from
    // instanceName at 0 to instUsedBy at 20. A value that itself contains "|" would shift every
    // later field when the line is read back.
    StringBuffer sb = new StringBuffer();
    
    sb.append(instanceName);
    sb.append("|");
    sb.append(instanceDisplayName);
    sb.append("|");
    sb.append(instanceDescription);
    sb.append("|");
    sb.append(instanceType);
    sb.append("|");
    sb.append(instanceId);
    sb.append("|");
    sb.append(serverId);
    sb.append("|");
    sb.append(tierId);
    sb.append("|");
    sb.append(userName);
    sb.append("|");
    sb.append(password);
    sb.append("|");
    sb.append(appName);
    sb.append("|");
    sb.append(bciPort);
    sb.append("|");
    sb.append(jmxPort);
    sb.append("|");
    sb.append(javaVersion);
    sb.append("|");
    sb.append(jvmType);
    sb.append("|");
    sb.append(searchPattern);
    sb.append("|");
    sb.append(gcFileName);
    sb.append("|");
    sb.append(discoveryTime);
    
    sb.append("|");
    // Only the connection and disconnection times are converted, and discoveryTime is always
    // written as stored. A stored "0" or "NA" comes out unchanged either way.
    if(isDateConverttoDate == true)
      sb.append(changeMillisecTODateTime(lastConTime));
    else
      sb.append(lastConTime);
    
    sb.append("|");
    if(isDateConverttoDate == true)
      sb.append(changeMillisecTODateTime(lastDisConTime));
    else
      sb.append(lastDisConTime);
    
    sb.append("|");
    sb.append(inactive);
    
    sb.append("|");
    sb.append(instUsedBy);
    
    return sb.toString();
  }
  
  /**
   * The flag can only be turned on here, and nothing in this class turns it off again.
   */
  public void setDateMStoDate()
  {
    this.isDateConverttoDate = true;
  }
  
  /**
   * Parses text of the form MM/dd/yy HH:mm:ss in the JVM's default time zone and returns the epoch
   * milliseconds as a string. "NA" is returned as is, and text that fails to parse gives "NA". The
   * argument must not be null, because equals is called on it before any other check.
   */
  public String changeDateTimeToMillisec(String dateTime)
  {
    Log.debugLogAlways("Instance", "changeDateTimeToMillisecond", "", "", "Flag = " + isDateConverttoDate);
    Log.debugLogAlways("Instance", "changeDateTimeToMillisecond", "", "", "Date time value = " + dateTime);
    String dateInMillisec = "NA";
    
    if(!dateTime.equals("NA"))
    {
      // A new formatter is built on each call, so no SimpleDateFormat instance, which holds
      // mutable parse state, is shared between callers.
      SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
      try 
      {
        Date dateTemp = dateFormat.parse(dateTime);
        dateInMillisec = String.valueOf(dateTemp.getTime());
        return dateInMillisec;
      } 
      catch (ParseException e) 
      {
        Log.errorLog("Instance", "changeDateTimeToMillisecond", "", "", "Exception in converting date to millisecond  = " + e);
        return "NA";
      }  
    }
    else
    {
      return dateTime;
    }
  }

   /**
    * Turns a string of epoch milliseconds into MM/dd/yy HH:mm:ss in the default time zone. "0" and
    * "NA" come back unchanged, non-numeric text such as "abc" gives "NA", and a null argument is
    * not handled. For example, "1000" in a UTC zone gives "01/01/70 00:00:01".
    */
   public String changeMillisecTODateTime(String millisec)
   {
      Log.debugLogAlways("Instance", "changeMillisecTODateTime", "", "", "Flag = " + isDateConverttoDate);
      Log.debugLogAlways("Instance", "changeMillisecTODateTime", "", "", "Date value in millisecond = " + millisec);
      
      // A stored "0" is returned as the text "0" rather than formatted as the epoch start.
      if(!millisec.equals("0") && !millisec.equals(0))
      {
        if(!millisec.equals("NA"))
        {
          try
          {
            Date date = new Date(Long.parseLong(millisec));   
            SimpleDateFormat formater = new SimpleDateFormat("MM/dd/yy HH:mm:ss");     // formatting date
            String dateFormatted = formater.format(date);
      
            Log.debugLogAlways("Instance", "changeMillisecTODateTime", "", "", "DateFormatted = " + dateFormatted);
            return dateFormatted;
          }
          catch(NumberFormatException n)
          {
            Log.errorLog("Instance", "changeMillisecTODateTime", "", "", "Exception in converting millisecond to date = " + n);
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
   * Fills the fields by position from a pipe-delimited line and returns false on any failure.
   * Failures include null data, fewer than 16 fields, non-integer ids, or more than 16 but fewer
   * than 21 fields. Fields assigned before the failing step keep their new values, so a false
   * result can leave the object partly updated.
   */
  public boolean setData(String data)
  {
    try 
    {
      // split drops trailing empty strings, so a line ending in empty fields yields fewer
      // elements. If the last of 21 fields is empty, only 20 elements remain, index 20 fails, and
      // the call returns false.
      String[] splitData = data.split("\\|");
      this.instanceName = splitData[0];
      this.instanceDisplayName = splitData[1];
      this.instanceDescription = splitData[2];
      this.instanceType = splitData[3];
      this.instanceId = Integer.parseInt(splitData[4]);
      this.serverId = Integer.parseInt(splitData[5]);
      this.tierId = Integer.parseInt(splitData[6]);
      this.userName = splitData[7];
      this.password = splitData[8];
      this.appName = splitData[9];
      this.bciPort = splitData[10];
      this.jmxPort = splitData[11];
      this.javaVersion = splitData[12];
      this.jvmType = splitData[13];
      this.searchPattern = splitData[14];
      this.gcFileName = splitData[15];
      
      // A line with only the 16 base fields is accepted, and the five later fields keep their
      // current values.
      if(splitData.length > 16  )
      {
        this.discoveryTime = splitData[16];
        this.lastConTime = splitData[17];
        this.lastDisConTime = splitData[18];
        this.inactive = splitData[19];
        this.instUsedBy = splitData[20];
      }
      return true;
    } 
    catch (Exception ex) 
    {
      return false;
    }
  }
}
