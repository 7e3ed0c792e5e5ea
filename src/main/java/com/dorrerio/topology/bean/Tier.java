/*
 * Holds one tier of the topology with an insertion-ordered map of its servers, and converts its
 * name, id, description and depth to and from a pipe-delimited line.
 */
package com.dorrerio.topology.bean;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class Tier implements Serializable
{
  private String tierName = "";
  private int tierId = -1;
  private String tierDescription = "";
  /**
   * Defaults to 1 and changes only when setData parses a fourth field or setTierDepth is called.
   */
  private int tierDepth = 1;
  private LinkedHashMap<Integer,Server> serverMap = null;
  
  public String getTierName()
  {
    return tierName;
  }
  
  public void setTierName(String tierName)
  {
    this.tierName = tierName;
  }
  
  public int getTierId()
  {
    return tierId;
  }
  
  public void setTierId(int tierId)
  {
    this.tierId = tierId;
  }
  
  public String getTierDescription()
  {
    return tierDescription;
  }
  
  public void setTierDescription(String tierDescription)
  {
    this.tierDescription = tierDescription;
  }
  
  public LinkedHashMap<Integer,Server> getServerMap()
  {
    return serverMap;
  }
  
  public void setServerMap(LinkedHashMap<Integer,Server> serverMap)
  {
    this.serverMap = serverMap;
  }
  
  @Override
  public String toString()
  {
    // Writes five fields, and the last is always the literal "NA". setData reads only the first
    // four, so the fifth is ignored when read back, and the server map is never written.
    StringBuffer sb = new StringBuffer();
    
    sb.append(tierName);
    sb.append("|");
    sb.append(tierId);
    sb.append("|");
    sb.append(tierDescription);
    sb.append("|");
    sb.append(tierDepth);
    sb.append("|");
    sb.append("NA");
    
    return sb.toString();
  }
  
  public boolean setData(String data)
  {
    try 
    {
      // Needs at least four fields, with integer id and depth, or it returns false. If it fails
      // after the name or id is set, those fields stay changed.
      String[] splitData = data.split("\\|");
      this.tierName = splitData[0];
      this.tierId = Integer.parseInt(splitData[1]);
      this.tierDescription = splitData[2];
      this.tierDepth = Integer.parseInt(splitData[3]);
      return true;
    } 
    catch (Exception ex) 
    {
      return false;
    }
  }

  public int getTierDepth()
  {
    return tierDepth;
  }

  public void setTierDepth(int tierDepth)
  {
    this.tierDepth = tierDepth;
  }
}
