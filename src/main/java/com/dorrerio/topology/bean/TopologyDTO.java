/*
 * Holds one topology request and its results, and carries them out on the topology directories
 * under the work path from Config. A caller sets the topology name, operation name and any target
 * tier, server, instance or DB instance, then calls getTopologyObject. That method validates or
 * creates the directories and then hands this object to TopologyFileParser, TopologyUtils or
 * TopologyFileInfo. The read-only lookups walk the nested maps in tierHashMap: tiers, then each
 * tier's server map, then each server's instance map. Delete operations cascade from a tier down
 * to its servers and instances, and every step appends its messages to the shared errMsg buffer.
 */
package com.dorrerio.topology.bean;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import pac1.Bean.Config;
import pac1.Bean.Log;
import pac1.Bean.rptUtilsBean;

public class TopologyDTO implements Serializable
{
  private static final long serialVersionUID = 3069306424726619204L;
  private static String className = "TopologyDTO";
  /**
   * Maps a topology name to that topology's tier map. Only TOPOLOGY_STRUCTURE_ALL fills it, and it
   * puts into the existing map without creating one, so a caller must set a non-null map before
   * that operation, as main does.
   */
  private LinkedHashMap<String, LinkedHashMap<Integer, Tier>> topologyHashMap = null;
  /**
   * Tier map of the current topology, keyed by Integer and kept in insertion order. Every lookup
   * helper reads it. While it is null, the list lookups return empty lists and the single-item
   * lookups return null.
   */
  private LinkedHashMap<Integer, Tier> tierHashMap = null;
  private String topologyName = "";
  /**
   * getTopologyObject compares this with case-sensitive equals against a fixed set of strings. The
   * default empty string matches none of them, so the request only records an invalid-operation
   * message.
   */
  private String operationName = ""; // store the operation name like list of server structure
  
  /**
   * Set to true in this class only when TOPOLOGY_STRUCTURE loads a non-null tier map.
   */
  private boolean status = false;
  private boolean dataFromServersFile = false;
  
  /**
   * Collects error and warning text across every step of a request. Nothing here clears it, so
   * messages from earlier calls on the same object stay in it. The empty-length test in
   * COPY_TOPOLOGY depends on this.
   */
  private StringBuffer errMsg = new StringBuffer();
  /**
   * Filled by LIST_OF_TOPOLOGY and TOPOLOGY_STRUCTURE_ALL from the parser's directory listing.
   */
  private ArrayList<String> topologyNameList;
  /**
   * Passed unchanged to getListOfTopologyDirs whenever topology directories are listed.
   */
  private boolean isFilteredEmptyTSI = false;
  
  /**
   * Target of tier add, modify and delete. DELETE_ALL_TIER overwrites it with each tier in turn.
   * DELETE_ALL_SERVER needs it non-null because it reads its tier id.
   */
  private Tier tier;
  /**
   * Target of server operations. The cascading deletes overwrite it per server, and afterwards it
   * holds the last server processed. DELETE_ALL_INSTANCE and DELETE_ALL_DBINSTANCE read its tier
   * and server ids.
   */
  private Server server;
  /**
   * Target of instance operations. The cascading deletes overwrite it per instance before each
   * delete call.
   */
  private Instance instance;
  /**
   * Target of DB instance operations. It is overwritten the same way as the instance field during
   * cascading deletes.
   */
  private DBInstance dbInstance;
  // Selectors for the lookup helpers: return the objects themselves or only their names
  private static int GET_OBJECTS = 1;
  /**
   * Any value other than GET_OBJECTS makes the helpers return names, so passing these two
   * constants is the only way to get a defined result.
   */
  private static int GET_NAMES = 2;
  /**
   * Values above 0 enable debug logs, and deleteTier's start log needs more than 1.
   * getTopologyObject reloads this from Config before anything else, so a value given to
   * setDebugLevel does not survive into that call.
   */
  private int debugLevel = 0;
  /**
   * Only stored and returned in this class.
   */
  private boolean isToUpdateInMirrorFile = false;
  /**
   * deleteTier and deleteServer read this before cascading to child entries. While it is true,
   * children are removed before their parent.
   */
  private boolean isToDeleteAllRelatedEntries = true; // while deleting a tier/server/instance, delete its related entries also
  /**
   * Destination name for COPY_TOPOLOGY. It is checked with isInsideTopologyDir before any copying,
   * and on success it becomes the current topology name.
   */
  private String copyTopologyName = "";
  /**
   * Passed to TopologyUtils together with the topology name and debug level.
   */
  private String loginName = "root";
  /**
   * New name for RENAME_TOPOLOGY, checked with isInsideTopologyDir before the rename is requested.
   */
  private String renameTopologyName;
  /**
   * READ makes validateDirectory fail when a directory is missing; WRITE creates the missing
   * directory instead.
   */
  private enum Mode{
		  READ, WRITE
  }

  /**
   * Parses the configured "debuglevel" value as an int. If the lookup or the parse throws, for
   * example on a non-numeric value, the exception is logged, a message is appended to errMsg, and
   * debugLevel keeps its previous value.
   */
  public void calculateDebugLevel()
  {    
    try
    {
      debugLevel = Integer.parseInt(Config.getValue("debuglevel"));
      Log.debugLogAlways(className,"calculateDebugLevel", "" , "", "debugLevel - " + debugLevel );
    } catch (Exception ex)
    {
      Log.stackTraceLog(className, "createTierDataArrayList", "", "", "Exception in debug level:", ex);
      errMsg.append("Exception in debug level in Config.ini"); 
    }
  }
  public void setTopologyName(String topologyName)
  {
    this.topologyName = topologyName;
  }
  
  public String getCopyTopologyName()
  {
    return copyTopologyName;
  }

  public void setCopyTopologyName(String copyTopologyName)
  {
    this.copyTopologyName = copyTopologyName;
  }

  public void setRenameTopologyName(String renameTopologyName)
  {
	  this.renameTopologyName = renameTopologyName;
  }
  
  public String getRenameTopologyName()
  {
    return this.renameTopologyName;
  }
  
  public void setOperationName(String operationName)
  {
    this.operationName = operationName;
  }

  public void setFilteredEmptyTSI(boolean isFilteredEmptyTSI)
  {
    this.isFilteredEmptyTSI = isFilteredEmptyTSI;
  }

  public boolean isFilteredEmptyTSI()
  {
    return isFilteredEmptyTSI;
  }
  
  public int getDebugLevel()
  {
    return debugLevel;
  }

  public void setDebugLevel(int debugLevel)
  {
    this.debugLevel = debugLevel;
  }
  
  public LinkedHashMap<String, LinkedHashMap<Integer, Tier>> getTopologyHashMap()
  {
    return topologyHashMap;
  }

  public void setTopologyHashMap(LinkedHashMap<String, LinkedHashMap<Integer, Tier>> topologyHashMap)
  {
    this.topologyHashMap = topologyHashMap;
  }

  public String getTopologyName()
  {
    return topologyName;
  }

  public LinkedHashMap<Integer, Tier> getTierHashMap()
  {
    return tierHashMap;
  }

  public void setTierHashMap(LinkedHashMap<Integer, Tier> tierHashMap)
  {
    this.tierHashMap = tierHashMap;
  }

  public String getOperationName()
  {
    return operationName;
  }

  public boolean isStatus()
  {
    return status;
  }

  public void setStatus(boolean status)
  {
    this.status = status;
  }

  public ArrayList getTopologyNameList()
  {
    return topologyNameList;
  }

  /**
   * Returns the live buffer, not a copy, so text a caller appends shows up in later checks on this
   * object.
   */
  public StringBuffer getErrMsg()
  {
    return errMsg;
  }

  /**
   * Replaces the shared buffer. The MODIFY_TIER and MODIFY_SERVER branches use this to carry
   * messages over onto the DTO they return.
   */
  public void setErrMsg(StringBuffer errMsg)
  {
    this.errMsg = errMsg;
  }
  
  public boolean isDataFromServersFile()
  {
    return dataFromServersFile;
  }

  public void setDataFromServersFile(boolean dataFromServersFile)
  {
    this.dataFromServersFile = dataFromServersFile;
  }
  
  public void setTopologyNameList(ArrayList<String> topologyNameList)
  {
    this.topologyNameList = topologyNameList;
  }

  public Tier getTier()
  {
    return tier;
  }

  public void setTier(Tier tier)
  {
    this.tier = tier;
  }

  public Server getServer()
  {
    return server;
  }

  public void setServer(Server server)
  {
    this.server = server;
  }

  public Instance getInstance()
  {
    return instance;
  }

  public void setInstance(Instance instance)
  {
    this.instance = instance;
  }
  
  public void setDBInstance(DBInstance dbInstance)
  {
    this.dbInstance = dbInstance;
  }

  public DBInstance getDBInstance()
  {
    return this.dbInstance;
  }
  // Returns the names of all tiers of the topology
  public ArrayList<String> getAllTierNames()
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getAllTierNames", "", "", "Method Started for topology" + this.topologyName);
    }
    // The loop below only logs each name when debug is on; the list is returned unchanged.
    ArrayList<String> tierNameList = getAllTiers(GET_NAMES);
    if(tierNameList != null && tierNameList.size() > 0)
    {
      for (int i =0; i<tierNameList.size(); i++)
      {
        if (this.debugLevel > 0)
        {
          Log.debugLogAlways(className, "getAllTierNames", "", "", "List of all tiers = "+
                         tierNameList.get(i));
        }
      }
    }
    return tierNameList;
    
  }
  
  // Returns all tier objects of the topology
  public ArrayList<Tier> getAllTierObjects()
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getAllTierObjects", "", "", "Method Started for topology" + this.topologyName);
    }
    // As with names, the loop only logs tier ids; an empty list skips it.
    ArrayList<Tier> tierObjectList = getAllTiers(GET_OBJECTS);
    if(tierObjectList != null && tierObjectList.size() > 0)
    {
      for (int i =0; i<tierObjectList.size(); i++)
      {
        Tier tierObject = tierObjectList.get(i);
        if (this.debugLevel > 0)
        {
          Log.debugLogAlways(className, "getAllTierObjects", "", "", "List of all tiers = "+
                           tierObject.getTierId());
        }
      }
    }
    return tierObjectList;
    
  }
  
  /**
   * Builds a new list from tierHashMap in insertion order, holding either the Tier values or their
   * names depending on type. A null map gives an empty list, never null. The list is raw because
   * it holds different element types.
   */
  private ArrayList getAllTiers(int type)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getAllTiers", "", "", "Method Started for topology" + this.topologyName);
    }
    ArrayList tierList = new ArrayList();
    if(tierHashMap != null)
    {
      for (Map.Entry e : tierHashMap.entrySet())
      {
        if (type == GET_OBJECTS)
          tierList.add(e.getValue());
        else
          tierList.add(((Tier)e.getValue()).getTierName());
      }
    }
    return tierList;
  }
  
  // Returns the tier name for the given tier id
  public String getTierNameByTierId(int tierId)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getTierNameByTierId", "", "", "Method Started for topology" + this.topologyName);
    }
    // The helper returns Object, and with GET_NAMES the result is a String or null, so the cast
    // holds. Null means no tier has that id.
    String tierName=(String)getAllTiersByTierId(tierId, GET_NAMES);
    if(tierName != null)
    {
      if (this.debugLevel > 0)
      {
        Log.debugLogAlways(className, "getTierNameByTierId", "", "", "tierName" + tierName);
      }
    }
    return tierName;
    
  }
  
  // Returns the tier object for the given tier id
  public Tier getTierObjectByTierId(int tierId)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getTierObjectByTierId", "", "", "Method Started for topology" + this.topologyName);
    }
    Tier tierObject=(Tier)getAllTiersByTierId(tierId, GET_OBJECTS);
    if(tierObject != null)
    {
      if (this.debugLevel > 0)
      {
        Log.debugLogAlways(className, "getTierObjectByTierId", "", "", "tierId" + tierObject.getTierId());
      }
    }
    return tierObject;
    
  }
  
  /**
   * Matches on each Tier's own getTierId, not on the map key, and returns the first match in
   * insertion order. When nothing matches or the map is null, it logs an error and returns null.
   */
  private Object getAllTiersByTierId(int tierid, int type)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getAllTiersByTierId", "", "", "Method Started for topology" + this.topologyName);
    }
    if(tierHashMap != null)
    {
      for (Map.Entry e : tierHashMap.entrySet())
      {
        Tier tierObject = (Tier)e.getValue();
          if(tierObject.getTierId() == tierid)
          {
            if (type == GET_OBJECTS)
              return tierObject;
            else
              return tierObject.getTierName();
          }
     
      }
    }
    Log.errorLog(className, "getAllTiersByTierId", "", "", "No match for tier id =" + tierid  + "for topology" + this.topologyName);
    return null;
  }
  
  // Returns the names of all servers of the topology
  public ArrayList<String> getAllServerNames()
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getAllServerNames", "", "", "Method Started for topology" + this.topologyName);
    }
    ArrayList<String> serverNameList = getAllServers(GET_NAMES);
    if(serverNameList != null && serverNameList.size() > 0)
    {
      for (int i =0; i<serverNameList.size(); i++)
      {
        if (this.debugLevel > 0)
        {
          Log.debugLogAlways(className, "getAllServerNames", "", "", "List of all servers = "+
                         serverNameList.get(i));
        }
      }
    }
    return serverNameList;
    
  }
  
  // Returns all server objects of the topology
  public ArrayList<Server> getAllServerObjects()
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getAllServerObjects", "", "", "Method Started for topology" + this.topologyName);
    }
    ArrayList<Server> serverObjectList = getAllServers(GET_OBJECTS);
    if(serverObjectList != null && serverObjectList.size() > 0)
    {
      for (int i =0; i<serverObjectList.size(); i++)
      {
        Server serverObject = serverObjectList.get(i);
        if (this.debugLevel > 0)
        {
          Log.debugLogAlways(className, "getAllServerObjects", "", "", "List of all servers = "+
                           serverObject.getServerId());
        }
      }
    }
    return serverObjectList;
  }
  
  /**
   * Flattens servers across all tiers, in tier order and then server order within each tier. Tiers
   * whose server map is null are skipped. For example, tiers A{s1,s2} and B{s3} give s1, s2, s3.
   */
  private ArrayList getAllServers(int type)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getAllServer", "", "", "Method Started for topology" + this.topologyName);
    }
    ArrayList serverList = new ArrayList();
    // Without a loaded tier map the result is an empty list.
    if(tierHashMap != null)
    {
      for (Map.Entry e : tierHashMap.entrySet())
      {
        Tier tierObject = (Tier)e.getValue();
        LinkedHashMap serverMap =  tierObject.getServerMap();
        if(serverMap != null)
        { 
          for (Map.Entry s : (Set<Map.Entry>)serverMap.entrySet())
          {
            if (type == GET_OBJECTS)
              serverList.add(s.getValue());
            else
              serverList.add(((Server)s.getValue()).getServerName());
          }
        }
      }
    }
    return serverList;
  }
  
  /**
   * Returns server names for one tier id, or an empty list when no tier matches or the tier has no
   * servers.
   */
  public ArrayList<String> getServerNamesByTierId(int tierId)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getServerNamesByTierId", "", "", "Method Started for topology" + this.topologyName);
    }
    ArrayList<String> serverNameListByTierId = getAllServerByTierId(tierId, GET_NAMES);
    if(serverNameListByTierId != null && serverNameListByTierId.size() > 0)
    {
      for (int i =0; i<serverNameListByTierId.size(); i++)
      {
        if (this.debugLevel > 0)
        {
          Log.debugLogAlways(className, "getServerNamesByTierId", "", "", "List of all servers = "+
                           serverNameListByTierId.get(i));
        }
      }
    }
    return serverNameListByTierId;
    
  }
  // Returns the server objects of the given tier
  public ArrayList<Server> getServerObjectsByTierId(int tierId)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getServerObjectsByTierId", "", "", "Method Started for topology" + this.topologyName);
    }
    ArrayList<Server> serverObjectListByTierId = getAllServerByTierId(tierId, GET_OBJECTS);
    if(serverObjectListByTierId != null && serverObjectListByTierId.size() > 0)
    {
      for (int i =0; i<serverObjectListByTierId.size(); i++)
      {
        if (this.debugLevel > 0)
        {
          Log.debugLogAlways(className, "getServerObjectsByTierId", "", "", "List of all servers = "+
                           serverObjectListByTierId.get(i).getServerId());
        }
      }
    }
    return serverObjectListByTierId;
  }
  
  /**
   * Unlike the other tier filters, this one matches on the map key, not on Tier.getTierId. It
   * keeps scanning after a match, so every entry whose key equals tierid adds its servers.
   */
  private ArrayList getAllServerByTierId(int tierid, int type)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getAllServerByTierId", "", "", "Method Started for topology" + this.topologyName);
    }
    ArrayList serverList = new ArrayList();
    if(tierHashMap != null)
    {
      for (Map.Entry e : tierHashMap.entrySet())
      {
        Integer tierKey = (Integer)e.getKey();
        // The Integer key is unboxed to int here, so this compares values, not object identity. A
        // null key would throw NullPointerException.
        if(tierKey == tierid)
        {
          Tier tierObject = (Tier)e.getValue();
          LinkedHashMap serverMap =  tierObject.getServerMap();
          if(serverMap != null)
          { 
            for (Map.Entry s : (Set<Map.Entry>)serverMap.entrySet())
            {
              if (type == GET_OBJECTS)
                serverList.add(s.getValue());
              else
                serverList.add(((Server)s.getValue()).getServerName());
            }     
          }
        }
      }
    }
    return serverList;
  }
  
  /**
   * Returns the name of the first server with this id in any tier, or null when none has it.
   */
  public String getServerNameByServerId(int serverId)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getServerNameByServerId", "", "", "Method Started for topology" + this.topologyName);
    }
    String serverName=(String)getServerByServerId(serverId, GET_NAMES);
    if(serverName != null)
    {
      if (this.debugLevel > 0)
      {
        Log.debugLogAlways(className, "getServerNameByServerId", "", "", "server name" + serverName);
      }
    }
    return serverName;
    
  }
  
  /**
   * Returns the first Server whose id matches, searching every tier in order, or null.
   */
  public Server getServerObjectByServerId(int serverId)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getServerObjectByServerId", "", "", "Method Started for topology" + this.topologyName);
    }
    Server serverObject=(Server)getServerByServerId(serverId, GET_OBJECTS);
    if(serverObject!= null)
    {
      if (this.debugLevel > 0)
      {
        Log.debugLogAlways(className, "getServerObjectByServerId", "", "", "server id" + serverObject.getServerId());
      }
    }
    return serverObject;
  }
  /**
   * Searches every tier's servers in order and returns the first whose getServerId matches, as an
   * object or a name. A server id found under two tiers resolves to the earlier tier.
   */
  private Object getServerByServerId(int serverid, int type)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getServerByServerId", "", "", "Method Started for topology" + this.topologyName);
    }
    if(tierHashMap != null)
    {
      for (Map.Entry e : tierHashMap.entrySet())
      {
        Tier tierObject = (Tier)e.getValue();
        LinkedHashMap serverMap =  tierObject.getServerMap();
        if(serverMap != null)
        {
          Iterator serverIterator= serverMap.entrySet().iterator();
          while(serverIterator.hasNext())
          {
            Server serverObject = (Server)(((Map.Entry)serverIterator.next()).getValue());
            if(serverObject.getServerId() == serverid)
            {
              if (type == GET_OBJECTS)
                return serverObject;
              else
                return serverObject.getServerName();
            }    
          }
        }
      }
    }
    // On no match this lookup appends to errMsg, while the tier and instance lookups write to the
    // error log instead.
    errMsg.append("No match for this Server id");
    return null;
    
  }
  
  // Returns the names of all instances of the topology
  public ArrayList<String> getAllInstanceNames()
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getAllInstanceNames", "", "", "Method Started for topology" + this.topologyName);
    }
    ArrayList<String> instanceNameList = getAllInstances(GET_NAMES);
    if(instanceNameList != null && instanceNameList.size() > 0)
    {
      for (int i =0; i<instanceNameList.size(); i++)
      {
        if (this.debugLevel > 0)
        {
          Log.debugLogAlways(className, "getAllInstanceNames", "", "", "List of all instances = "+
                         instanceNameList.get(i));
        }
      }
    }
    return instanceNameList;
    
  }
  
  // Returns all instance objects of the topology
  public ArrayList getAllInstanceObjects()
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getAllInstanceObjects", "", "", "Method Started for topology" + this.topologyName);
    }
    ArrayList instanceObjectList = getAllInstances(GET_OBJECTS);
    if(instanceObjectList != null && instanceObjectList.size() > 0)
    {
      for (int i =0; i<instanceObjectList.size(); i++)
      {
        Instance instanceObject = (Instance)instanceObjectList.get(i);
        if (this.debugLevel > 0)
        {
          Log.debugLogAlways(className, "getAllInstanceObjects", "", "", "List of all instances = "+
                           instanceObject.getInstanceId());
        }
      }
    }
    return instanceObjectList;
  }
  
  /**
   * Three-level walk: tier, then server, then instance, in insertion order. A null server map or
   * instance map at any level is skipped rather than treated as an error.
   */
  private ArrayList getAllInstances(int type)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getAllInstances", "", "", "Method Started for topology" + this.topologyName);
    }
    ArrayList instanceList = new ArrayList();
    if(tierHashMap != null)
    {
      for (Map.Entry e : tierHashMap.entrySet())
      {
        Tier tierObject = (Tier)e.getValue();
        LinkedHashMap serverMap =  tierObject.getServerMap();
        if(serverMap != null)
        {
          Iterator serverIterator= serverMap.entrySet().iterator();
          while(serverIterator.hasNext())
          {
            Server serverObject = (Server)(((Map.Entry)serverIterator.next()).getValue());
            LinkedHashMap instanceMap =  serverObject.getInstanceMap();
            // This unbraced if guards the whole for loop below.
            if(instanceMap != null)
            for (Map.Entry i : (Set<Map.Entry>)instanceMap.entrySet())
            {
              Instance instanceObject= (Instance)i.getValue();
              if (type == GET_OBJECTS)
                instanceList.add(instanceObject);
              else
                instanceList.add(instanceObject.getInstanceName());
            }
          }
        }
      }
    }
    return instanceList;
  }
  
  /**
   * Names of every instance on every server of the tiers whose getTierId equals tierId.
   */
  public ArrayList getInstanceNamesByTierId(int tierId)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getInstanceNamesByTierId", "", "", "Method Started for topology" + this.topologyName);
    }
    ArrayList instanceNameList = getAllInstancesByTierId(tierId, GET_NAMES);
    if(instanceNameList != null && instanceNameList.size() > 0)
    {
      for (int i =0; i<instanceNameList.size(); i++)
      {
        if (this.debugLevel > 0)
        {
          Log.debugLogAlways(className, "getInstanceNamesByTierId", "", "", "List of all instances = "+
                         instanceNameList.get(i));
        }
      }
    }
    return instanceNameList;
  }
  
  /**
   * Instance objects for the tier. The debug loop casts each element to Instance, which holds
   * because GET_OBJECTS is passed.
   */
  public ArrayList getInstanceObjectsByTierId(int tierId)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getInstanceObjectsByTierId", "", "", "Method Started for topology" + this.topologyName);
    }
    ArrayList instanceListByTierId = getAllInstancesByTierId(tierId, GET_OBJECTS);
    if(instanceListByTierId != null && instanceListByTierId.size() > 0)
    {
      for (int i =0; i<instanceListByTierId.size(); i++)
      {
        if (this.debugLevel > 0)
        {
          Log.debugLogAlways(className, "getInstanceObjectsByTierId", "", "", "List of all instances = "+
                           ((Instance)instanceListByTierId.get(i)).getInstanceId());
        }
      }
    }
    return instanceListByTierId;
  }
  
  /**
   * Matches tiers on getTierId and gathers the instances of all their servers. The scan goes on
   * past the first match, so two tiers with the same id would both contribute.
   */
  private ArrayList getAllInstancesByTierId(int tierid, int type)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getAllInstancesByTierId", "", "", "Method Started for topology" + this.topologyName);
    }
    ArrayList instanceList = new ArrayList();
    if(tierHashMap != null)
    {
      for (Map.Entry e : tierHashMap.entrySet())
      {
        Tier tierObject = (Tier)e.getValue();
        if(tierObject.getTierId() == tierid)
        {
          LinkedHashMap serverMap =  tierObject.getServerMap();
          if(serverMap != null)
          { 
            for (Map.Entry s : (Set<Map.Entry>)serverMap.entrySet())
            {
              Server serverObject = (Server)s.getValue();
              LinkedHashMap instanceMap =  serverObject.getInstanceMap();
              if(instanceMap != null)
              { 
                for (Map.Entry inst : (Set<Map.Entry>)instanceMap.entrySet())
                {
                  Instance instanceObject= (Instance)inst.getValue();
                  if (type == GET_OBJECTS)
                    instanceList.add(instanceObject);
                  else
                    instanceList.add(instanceObject.getInstanceName());
                }
              }     
            }
          }
        }
      }
    }
    return instanceList;
  }
  
  /**
   * Instance names on the given server within the given tier, or an empty list when either id has
   * no match.
   */
  public ArrayList<String> getInstanceNamesByTierIdAndServerId(int tierId, int serverId)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getInstanceNamesByTierIdAndServerId", "", "", "Method Started for topology" + this.topologyName);
    }
    ArrayList<String> instanceNameListByTierIdAndServerId = getAllInstancesByTierIdAndServerId(tierId, serverId, GET_NAMES);
    if(instanceNameListByTierIdAndServerId != null && instanceNameListByTierIdAndServerId.size() > 0)
    {
      for (int i =0; i<instanceNameListByTierIdAndServerId.size(); i++)
      {
        if (this.debugLevel > 0)
        {
          Log.debugLogAlways(className, "getInstanceNamesByTierIdAndServerId", "", "", "List of all servers = "+
                         instanceNameListByTierIdAndServerId.get(i));
        }
      }
    }
    return instanceNameListByTierIdAndServerId;
    
  }
  // Returns the instance objects of the given tier and server
  public ArrayList<Instance> getInstancesObjectByTierIdAndServerId(int tierId, int serverId)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getInstancesObjectByTierIdAndServerId", "", "", "Method Started for topology" + this.topologyName);
    }
    ArrayList<Instance> instanceObjectListByTierIdAndServerId = getAllInstancesByTierIdAndServerId(tierId, serverId, GET_OBJECTS);
    if(instanceObjectListByTierIdAndServerId != null && instanceObjectListByTierIdAndServerId.size() > 0)
    {
      for (int i =0; i<instanceObjectListByTierIdAndServerId.size(); i++)
      {
        if (this.debugLevel > 0)
        {
          Log.debugLogAlways(className, "getInstancesObjectByTierIdAndServerId", "", "", "List of all servers = "+
                           instanceObjectListByTierIdAndServerId.get(i).getInstanceId());
        }
      }
    }
    return instanceObjectListByTierIdAndServerId;
  }
  
  /**
   * A server counts only when its tier's getTierId equals tierid and its own getServerId equals
   * serverid. The same server id under another tier is ignored.
   */
  private ArrayList getAllInstancesByTierIdAndServerId(int tierid, int serverid, int type)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getAllInstancesByTierIdAndServerId", "", "", "Method Started for topology" + this.topologyName);
    }
    ArrayList instanceList = new ArrayList();
    if(tierHashMap != null)
    {
      for (Map.Entry e : tierHashMap.entrySet())
      {
        Tier tierObject = (Tier)e.getValue();
        if(tierObject.getTierId() == tierid)
        {
          LinkedHashMap serverMap =  tierObject.getServerMap();
          if(serverMap != null)
          { 
            for (Map.Entry s : (Set<Map.Entry>)serverMap.entrySet())
            {
              Server serverObject = (Server)s.getValue();
              if(serverObject.getServerId() == serverid)
              {
                LinkedHashMap instanceMap =  serverObject.getInstanceMap();
                if(instanceMap != null)
                { 
                  for (Map.Entry inst : (Set<Map.Entry>)instanceMap.entrySet())
                  {
                    Instance instanceObject= (Instance)inst.getValue();
                    if (type == GET_OBJECTS)
                      instanceList.add(instanceObject);
                    else
                      instanceList.add(instanceObject.getInstanceName());
                  }     
                }
              }
            }
          }
        }
      }
    }
    return instanceList;
  }
  
  /**
   * Returns the instance name, or null when no instance in any tier or server has the id. The
   * debug log prints null in that case.
   */
  public String getInstanceNameByInstanceId(int instanceId)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getInstanceNameByInstanceId", "", "", "Method Started for topology" + this.topologyName);
    }
    String instanceName=(String)getInstanceByInstance(instanceId, GET_NAMES);
    if(this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getInstanceNameByInstanceId", "", "", "instanceName" + instanceName);
    }
    return instanceName;
    
  }
  
  /**
   * Returns the first instance with the id across all tiers and servers, or null.
   */
  public Instance getInstanceObjectByInstanceId(int instanceId)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getInstanceObjectByInstanceId", "", "", "Method Started for topology" + this.topologyName);
    }
    Instance instance=(Instance)getInstanceByInstance(instanceId, GET_OBJECTS);
    if(instance != null && this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getInstanceObjectByInstanceId", "", "", "instance" + instance.getInstanceId());
    }
    return instance;
  }
  
  /**
   * Searches tiers, then servers, then instances, and returns the first instance whose
   * getInstanceId equals instanceId. On no match it logs an error and returns null.
   */
  private Object getInstanceByInstance(int instanceId, int type)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getAllInstancesByInstance", "", "", "Method Started for topology" + this.topologyName);
    }
    if(tierHashMap != null)
    {
      for (Map.Entry e : tierHashMap.entrySet())
      {
        Tier tierObject = (Tier)e.getValue();
        LinkedHashMap serverMap =  tierObject.getServerMap();
        if(serverMap != null)
        { 
          for (Map.Entry s : (Set<Map.Entry>)serverMap.entrySet())
          {
            Server serverObject = (Server)s.getValue();
            LinkedHashMap instanceMap =  serverObject.getInstanceMap();
            if(instanceMap != null)
            { 
              for (Map.Entry inst : (Set<Map.Entry>)instanceMap.entrySet())
              {
                Instance instanceObject= (Instance)inst.getValue();
                if(instanceObject.getInstanceId() == instanceId)
                {
                 if(type == GET_OBJECTS)
                  return instanceObject;
                 else
                  return instanceObject.getInstanceName();
                }
              }     
            }
          }
        }
      }
    }
    Log.errorLog(className, "getAllInstancesByInstance", "", "", "No match for this instance id" + instanceId);
    return null;
  }

  /**
   * Only the topology name is included; the maps and target objects are left out.
   */
  @Override
  public String toString()
  {
    StringBuffer returnMsg = new StringBuffer();
    
    returnMsg.append("topology name =");
    returnMsg.append(topologyName);
    
    return returnMsg.toString();
  }
  
  /**
   * Checks the topology root, creating it in WRITE mode, and then checks the named topology
   * directory under it. For work path /w and name t1 the target is /w/topology/t1. In READ mode a
   * missing directory appends a message to errMsg and returns false. In WRITE mode a missing
   * directory is created, its permissions are set to 775, and the method returns true. A null name
   * returns false with a message.
   */
  private boolean validateDirectory(String topologyName, StringBuffer errMsg, Mode mode)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "validateDirectory", "", "", "Method Started");
    }
    String topologyDirPath = Config.getWorkPath()+"/topology";
    String topologyNamePath = "";
    File topologyDir;
    File topologyNameDir;
    
    topologyDir = new File(topologyDirPath);
    if(!(topologyDir.exists()))
    {
    	// In WRITE mode the missing root is created and the method goes on to check the named
    	// directory.
    	if(mode.equals(Mode.WRITE))
    	{	
    		if(this.debugLevel > 0)
    			Log.debugLogAlways(className, "validateDirectory", "", "", "New directory made."+topologyName);
    		topologyDir.mkdir(); 
    		rptUtilsBean.changeFilePerm(topologyDir.getAbsolutePath(), "netstorm", "netstorm", "775");
    	}
    	else
    	{
    		Log.errorLog(className, "validateDirectory", "", "", "Topology Directory does not exist");
    		errMsg.append("Topology Directory does not exist");
    		return false;
    	}   
    }
    
    if(topologyName != null)
    {
      // The name is checked before being joined to the path, so a name that resolves outside the
      // topology root is refused without touching the disk.
      if(!isInsideTopologyDir(topologyName))
      {
        Log.errorLog(className, "validateDirectory", "", "", "Invalid topology name");
        errMsg.append("Invalid topology name");
        return false;
      }
      topologyNamePath = topologyDirPath+"/"+topologyName;
      topologyNameDir = new File(topologyNamePath);
      if(!(topologyNameDir.exists()))
      {
    	  if(mode.equals(Mode.WRITE))
    	  {
    		  if(this.debugLevel > 0)
    			  Log.debugLogAlways(className, "validateDirectory", "", "", "New directory made."+topologyName);
    		  topologyNameDir.mkdir(); 
    		  rptUtilsBean.changeFilePerm(topologyNameDir.getAbsolutePath(), "netstorm", "netstorm", "775");
    		  return true;
    	  }
    	  else
    	  {
    		  Log.errorLog(className, "validateDirectory", "", "", "Topology Name Directory does not exist");
    		  errMsg.append("Topology Name Directory does not exist");
    		  return false;
    	  }
      }
      else
      {
        return true;
      }
    }
    else
      Log.errorLog(className, "validateDirectory", "", "", "Topology Name is not set");
    
    // Reached only when topologyName is null, since every non-null path returns earlier.
    errMsg.append("Topology Name is not set");
    return false;
  }

  /**
   * Resolves both the topology root and root-plus-name to canonical paths and accepts the name
   * only if the result lies strictly below the root. With root /w/topology, "a/../b" becomes
   * /w/topology/b and is accepted, while "../x" becomes /w/x and is refused. A null name or an
   * IOException returns false.
   */
  private boolean isInsideTopologyDir(String name)
  {
    if(name == null)
      return false;
    try
    {
      File topologyDir = new File(Config.getWorkPath()+"/topology");
      String basePath = topologyDir.getCanonicalPath();
      String targetPath = new File(topologyDir, name).getCanonicalPath();
      // The separator is appended so that a sibling such as /w/topology2 does not pass the prefix
      // test, and so that a name resolving to the root itself, such as ".", is refused.
      return targetPath.startsWith(basePath + File.separator);
    }
    catch(IOException ex)
    {
      Log.stackTraceLog(className, "isInsideTopologyDir", "", "", "Exception in ", ex);
      return false;
    }
  }
  
  /**
   * Carries out the request named by operationName and returns the resulting DTO: usually this,
   * but for some operations an object from the parser, the utils or the servers-file fallback.
   * When validation fails in the branches with an empty if block, control falls through to the
   * final return with the reason in errMsg.
   */
  public TopologyDTO getTopologyObject()
  {
    // Refreshes debugLevel from Config before any logging or helper construction, because the
    // parser and utils receive it as a constructor argument.
    calculateDebugLevel();
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "getTopologyObject", "", "", "Method Started");
    }
    
    // Both helpers are built for every operation, even the ones that never use them.
    TopologyFileParser topologyFileParser = new TopologyFileParser(debugLevel);
    TopologyUtils topologyUtils = new TopologyUtils(topologyName, debugLevel, loginName);
    if(operationName.equals("LIST_OF_TOPOLOGY"))
    {
      this.topologyNameList = topologyFileParser.getListOfTopologyDirs(isFilteredEmptyTSI);
    }
    else if(operationName.equals("TOPOLOGY_STRUCTURE"))
    {
      // If the topology directory cannot be read, the structure is taken from the servers file
      // instead of returning an error.
      if(!validateDirectory(topologyName, errMsg, Mode.READ))
      {
    	  return TopologyFileInfo.getTopologyDataFromServersFile(this);
      }
      
      // The null check below depends on the parser setting tierHashMap on this object. If it is
      // still null, the servers-file fallback is used; otherwise the request is marked successful
      // and the tree is logged.
      topologyFileParser.getTopologyInformation(this);
      if(this.tierHashMap == null)
      {
        return TopologyFileInfo.getTopologyDataFromServersFile(this);
      }
      else
      {
        this.status = true;
        logOfTierHashMap();
      }
    }
    else if(operationName.equals("TOPOLOGY_STRUCTURE_ALL"))
    {
      // Lists every topology directory and loads each one's structure into topologyHashMap under
      // its name.
      this.topologyNameList = topologyFileParser.getListOfTopologyDirs(isFilteredEmptyTSI);
      if(topologyNameList != null)
      {
        for(int i=0; i<topologyNameList.size(); i++)
        {
          // Each topology gets a fresh DTO run as TOPOLOGY_STRUCTURE, so its state and errMsg stay
          // separate. Only a null-map message is added to this object's errMsg.
          TopologyDTO structureDTO = new TopologyDTO();
          String topName = topologyNameList.get(i);
          structureDTO.setTopologyName(topName);
          structureDTO.setOperationName("TOPOLOGY_STRUCTURE");
          TopologyDTO topInfo= structureDTO.getTopologyObject();
          if(topInfo.getTierHashMap() != null)
          {
            // Put into the map the caller supplied; a null topologyHashMap would make this throw.
            topologyHashMap.put(topName,topInfo.getTierHashMap());
          }
          else
            this.errMsg.append("Tier HashMap is null for topology:"+topName);
          topInfo.logOfTierHashMap();
          
        }
        
      }
    }
    else if(operationName.equals("ADD_TIER"))
    {
      // On failure the branch does nothing here; the message is already in errMsg and the method
      // returns this.
      if(!validateDirectory(topologyName, errMsg, Mode.WRITE))
      {
      }
      else
      {
        return topologyUtils.addTierInTopology(this);
      }
    }
    else if(operationName.equals("ADD_SERVER"))
    {
      if(!validateDirectory(topologyName, errMsg, Mode.WRITE))
      {
      }
      else
      {
        return topologyUtils.addServerInTopology(this); 
      }
    }
    else if(operationName.equals("ADD_INSTANCE"))
    {
      if(!validateDirectory(topologyName, errMsg, Mode.WRITE))
      {
      }
      else
      {
        return topologyUtils.addInstanceInTopology(this); 
      }
    }
    else if(operationName.equals("ADD_DBINSTANCE"))
    {
      if(!validateDirectory(topologyName, errMsg, Mode.WRITE))
      {
      }
      else
      {
        return topologyUtils.addDBInstanceInTopology(this); 
      }
    }
    
    else if(operationName.equals("DELETE_TIER"))
    {
      if(!validateDirectory(topologyName, errMsg, Mode.READ))
      {
      }
      else
      {
        // The parser's delete lists are built before the cascading delete reads servers and
        // instances from it.
        topologyFileParser.createArrayListsForDelete(this, errMsg, topologyUtils);
        return deleteTier(topologyFileParser, topologyUtils);
      }
    }
    else if(operationName.equals("DELETE_ALL_TIER"))
    {
      if(!validateDirectory(topologyName, errMsg, Mode.READ))
      {
      }
      else
      {
        topologyFileParser.createArrayListsForDelete(this, errMsg, topologyUtils);
        Tier tierScopeObj = null;
        // If getTierMap reports failure, this empty map stays in place and the loop below deletes
        // nothing.
        LinkedHashMap tierMapScopeObj = new LinkedHashMap();
        if(topologyFileParser.getTierMap(errMsg))
          tierMapScopeObj = topologyFileParser.getTierHashMap();
          Iterator it = tierMapScopeObj.entrySet().iterator();
          while(it.hasNext())
          {
            Map.Entry entry = (Map.Entry)it.next();
            tierScopeObj = (Tier)entry.getValue();
            // Each tier becomes the current target because deleteTier reads the tier field. The
            // system-defined tier is skipped there with a warning while the loop continues.
            setTier(tierScopeObj);
            deleteTier(topologyFileParser, topologyUtils);
          }
        return this;
      }
    }
    
    else if(operationName.equals("DELETE_SERVER"))
    {
      if(!validateDirectory(topologyName, errMsg, Mode.READ))
      {
      }
      else
      {
        topologyFileParser.createArrayListsForDelete(this, errMsg, topologyUtils);
        return deleteServer(topologyFileParser, topologyUtils);
      }
    }
    else if(operationName.equals("DELETE_ALL_SERVER"))
    {
      if(!validateDirectory(topologyName, errMsg, Mode.READ))
      {
      }
      else
      {
        Server serverScopeObj = null;
        topologyFileParser.createArrayListsForDelete(this, errMsg, topologyUtils);
        Log.errorLog(className, "dd", "", "", "ddd" + tier);
        // Requires the tier field to be set before the call, since its id chooses which servers to
        // delete. Each server then goes through deleteServer, including the system-server check.
        LinkedHashMap serverMapScopeObj = topologyFileParser.getServerHashMap(tier.getTierId(), errMsg);
        if (serverMapScopeObj != null)
        {
          Iterator it = serverMapScopeObj.entrySet().iterator();
          while(it.hasNext())
          {
            Map.Entry entry = (Map.Entry)it.next();
            serverScopeObj = (Server)entry.getValue();
            setServer(serverScopeObj);
            deleteServer(topologyFileParser, topologyUtils);
          }
        }
        return this;
      }
    }
    
    else if(operationName.equals("DELETE_INSTANCE"))
    {
      // This branch builds the delete lists before validating the directory, unlike the tier and
      // server branches.
      topologyFileParser.createArrayListsForDelete(this, errMsg, topologyUtils);
      if(!validateDirectory(topologyName, errMsg, Mode.READ))
      {
      }
      else
      {
        return topologyUtils.updateInstanceInTopology(this, "DELETE");
      }
    }
    else if(operationName.equals("DELETE_DBINSTANCE"))
    {
      topologyFileParser.createArrayListsForDelete(this, errMsg, topologyUtils);
      if(!validateDirectory(topologyName, errMsg, Mode.READ))
      {
      }
      else
      {
        return topologyUtils.updateDBInstanceInTopology(this, "DELETE");
      }
    }
    else if(operationName.equals("DELETE_ALL_INSTANCE"))
    {
      if(!validateDirectory(topologyName, errMsg, Mode.READ))
      {
      }
      else
      {
        topologyFileParser.createArrayListsForDelete(this, errMsg, topologyUtils);
        Instance instScopeObj = null;
        // Requires the server field, whose tier id and server id select the instances. Each
        // instance becomes the current target before its delete call.
        LinkedHashMap instanceMapScopeObj = topologyFileParser.getInstanceHashMap(server.getTierId(), server.getServerId(), errMsg);
        if (instanceMapScopeObj != null)
        {
          Iterator it = instanceMapScopeObj.entrySet().iterator();
          while(it.hasNext())
          {
            Map.Entry entry = (Map.Entry)it.next();
            instScopeObj = (Instance)entry.getValue();
            setInstance(instScopeObj);
            topologyUtils.updateInstanceInTopology(this, "DELETE");
          }    
        }
        return this;
      }
    }
   else if(operationName.equals("DELETE_ALL_DBINSTANCE"))
    {
      if(!validateDirectory(topologyName, errMsg, Mode.READ))
      {
      }
      else
      {
        topologyFileParser.createArrayListsForDelete(this, errMsg, topologyUtils);
        DBInstance dbInstanceScopeObj = null;
        // Same pattern as the instance branch, using the parser's DB instance map for the current
        // server.
        LinkedHashMap dbInstanceMapScopeObj = topologyFileParser.getDBInstanceHashMap(server.getTierId(), server.getServerId(), errMsg);
        if (dbInstanceMapScopeObj != null)
        {
          Iterator it = dbInstanceMapScopeObj.entrySet().iterator();
          while(it.hasNext())
          {
            Map.Entry entry = (Map.Entry)it.next();
            dbInstanceScopeObj = (DBInstance)entry.getValue();
            setDBInstance(dbInstanceScopeObj);
            topologyUtils.updateDBInstanceInTopology(this, "DELETE");
          }    
        }
        return this;
      }
    }
    else if(operationName.equals("MODIFY_TIER"))
    {
      if(!validateDirectory(topologyName, errMsg, Mode.READ))
      {
      }
      else
      {
    	// Applies the change, then re-reads the topology so the caller gets the updated structure.
    	// errMsg is captured first and set on the returned DTO so the update's messages are not
    	// lost.
    	topologyUtils.updateTierInTopology(this, "MODIFY");
        StringBuffer errorMsg = getErrMsg();
        TopologyDTO tpInfo = topologyFileParser.getTopologyInformation(this);
        tpInfo.setErrMsg(errorMsg);
        return tpInfo;
      }
    }
    else if(operationName.equals("MODIFY_SERVER"))
    {
      if(!validateDirectory(topologyName, errMsg, Mode.READ))
      {
      }
      else
      {
    	// Same update-then-reload pattern as MODIFY_TIER, applied to the current server.
    	topologyUtils.updateServerInTopology(this, "MODIFY");
        StringBuffer errorMsg = getErrMsg();
        TopologyDTO tpInfo = topologyFileParser.getTopologyInformation(this);
        tpInfo.setErrMsg(errorMsg);
        return tpInfo;
      }
    }
    else if(operationName.equals("MODIFY_INSTANCE"))
    {
      if(!validateDirectory(topologyName, errMsg, Mode.READ))
      {
      }
      else
      {
        return topologyUtils.updateInstanceInTopology(this, "MODIFY");
      }
    }
    else if(operationName.equals("MODIFY_DBINSTANCE"))
    {
      if(!validateDirectory(topologyName, errMsg, Mode.READ))
      {
      }
      else
      {
        return topologyUtils.updateDBInstanceInTopology(this, "MODIFY");
      }
    }
    else if(operationName.equals("ADD_TOPOLOGY"))
    {
      if(!validateDirectory(topologyName, errMsg, Mode.WRITE))
      {
      }
      else
      {
        // Creates the new topology's files in the directory that WRITE-mode validation has just
        // ensured exists.
        topologyUtils.createFilesForTopology(this.errMsg);
      }
    }
    else if(operationName.equals("DELETE_TOPOLOGY"))
    {
      if(!validateDirectory(topologyName, errMsg, Mode.READ))
      {
      }
      else
      {
    	topologyUtils.deleteTopology(this.errMsg);
      }
    }
    else if(operationName.equals("DELETE_ALL_TOPOLOGY"))
    {
      // Runs without directory validation and needs no topology name.
      topologyUtils.deleteAllTopologies(this.errMsg);
    }
    else if(operationName.equals("COPY_TOPOLOGY"))
    {
      if(!validateDirectory(topologyName, errMsg, Mode.READ))
      {
      }
      else
      {
        	// The destination name is confined to the topology root just as the source is.
        	if(!isInsideTopologyDir(getCopyTopologyName()))
        	{
        		this.errMsg.append("Invalid topology name");
        		return this;
        	}
        	topologyFileParser.copyTopology(this, getCopyTopologyName(), this.errMsg);
        	// Success is judged only by errMsg being empty. Any message appended earlier in this
        	// call, for example by calculateDebugLevel, also leads to the final return of this.
        	if(this.errMsg.length() == 0)
        	{
        		// Switches this request to the copy's name so the reload returns the new
        		// topology's structure.
        		setTopologyName(getCopyTopologyName());
        		return topologyFileParser.getTopologyInformation(this);
        	}	
      }
    }
    else if(operationName.equals("RENAME_TOPOLOGY"))
    {
      if(!validateDirectory(topologyName, errMsg, Mode.READ))
      {
      }
      else
      {
            
    	// The new name must resolve inside the topology root before TopologyUtils is asked to
    	// rename.
    	if(!isInsideTopologyDir(this.getRenameTopologyName()))
    	{
    	  this.errMsg.append("Invalid topology name");
    	  return this;
    	}
    	topologyUtils.renameTopology(this.errMsg, this.getRenameTopologyName());
      }
    }
    else
    {
      // Any operation name not matched above only gets this message, and this is returned
      // unchanged.
      errMsg.append("Invalid operation name for topology");
    }
    return this;
  }
  
  /**
   * Deletes the current server unless the system check refuses it. When
   * isToDeleteAllRelatedEntries is set, its instances and DB instances are deleted first. An
   * exception in those steps is logged and the server delete still runs.
   */
  private TopologyDTO deleteServer(TopologyFileParser topologyFileParser, TopologyUtils topologyUtils)
  {
    Log.debugLog(className, "deleteServer", "", "", "Method started");
        
    try
    {
      int tId = this.server.getTierId();
      
      // The tier name comes from tierHashMap; when that map is null or lacks the id, the name is
      // null and the check returns false.
      if (checkForServerOfDorrerioTier(tId, server.getServerId(), getTierNameByTierId(tId)))
        return this;
      
      if (isToDeleteAllRelatedEntries)
        deleteEntriesOfParticularServer(topologyFileParser, topologyUtils, server.getTierId(), server.getServerId(), this.errMsg);
    }
    catch(Exception ex)
    {
      Log.stackTraceLog(className, "deleteServer", "", "", "Exception in ",ex);
    }
    
    return topologyUtils.updateServerInTopology(this, "DELETE");
  }
  
  /**
   * Returns true, and appends a warning, only when tierName equals the system tier name and both
   * tId and the current server field's id are 0. For example, a matching name with tId 0 and
   * server id 0 gives true; server id 3 gives false. An exception, such as a null server field, is
   * logged and gives false.
   */
  public boolean checkForServerOfDorrerioTier(int tId, int sId, String tierName)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "checkForServerOfDorrerioTier", "", "", "Method started");
    }
    
    try
    {
      if (!("Dorrerio".equals(tierName)) || (server.getServerId() != 0 || tId != 0))
        return false;
      
      errMsg.append("Warning: Server ('" + server.getServerName() + "') of Dorrerio Tier cannot be deleted, as it is System Defined.");
      return true; 
    }
    catch(Exception ex)
    {
      Log.stackTraceLog(className, "checkForServerOfDorrerioTier", "", "", "Exception in ",ex);
    }
    
    return false;
  }
  
  /**
   * Case-sensitive match against the system tier name; a null tierName returns false. On a match a
   * warning is appended to errMsg and the caller is expected to skip the delete.
   */
  public boolean checkForDorrerioTier(String tierName)
  {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "checkForDorrerioTier", "", "", "Method started");
    }
    
    try
    {
      if (!("Dorrerio".equals(tierName)))
        return false;
      
      errMsg.append("Warning: Tier 'Dorrerio' can not be deleted, as it is System Defined.");
      return true;
    }
    catch(Exception ex)
    {
      Log.stackTraceLog(className, "checkForDorrerioTier", "", "", "Exception in ",ex);
    }
    
    return false;
  }
  
  /**
   * Refuses the system-defined tier, returning this with a warning. Otherwise it cascades through
   * the tier's servers and instances when isToDeleteAllRelatedEntries is set, then deletes the
   * tier itself. Any exception is logged and this is returned.
   */
  private TopologyDTO deleteTier(TopologyFileParser topologyFileParser, TopologyUtils topologyUtils)
  {
    if (this.debugLevel > 1)
      Log.debugLogAlways(className, "deleteTier", "", "", "Method started");
    
    try
    {
      if (checkForDorrerioTier(tier.getTierName()))
        return this;
      
      if (isToDeleteAllRelatedEntries)
        deleteEntriesOfParticularTier(topologyFileParser, topologyUtils, tier.getTierId(), this.errMsg);
      
      return topologyUtils.updateTierInTopology(this, "DELETE");
    }
    catch(Exception ex)
    {
      Log.stackTraceLog(className, "deleteTier", "", "", "Exception in ",ex);
    }
    
    return this;
  }
  
  /**
   * Deletes each server of the tier together with its instances and DB instances. The server field
   * is overwritten on each pass and afterwards holds the last server. An exception stops the
   * remaining servers.
   */
  private void deleteEntriesOfParticularTier(TopologyFileParser topologyFileParser,TopologyUtils topologyUtils, int tierId, StringBuffer errMessage)
  { 
    Log.debugLog(className, "deleteEntriesOfParticularTier", "", "", "Method started");

    Server serverScopeObj = null;
    LinkedHashMap serverMap = new LinkedHashMap();
    try
    {
      // The server map comes from the parser's data for this tier, which createArrayListsForDelete
      // is called to prepare before this point.
      serverMap = topologyFileParser.getServerHashMap(tierId, errMessage);
      if (serverMap != null)
      {
        Iterator serverIterator = serverMap.entrySet().iterator();
        while(serverIterator.hasNext())
        {
          Map.Entry entry = (Map.Entry)serverIterator.next();

          serverScopeObj = (Server)entry.getValue();
          // updateServerInTopology reads the server field, so it is set before each server's
          // children and the server itself are deleted.
          setServer(serverScopeObj);

          deleteEntriesOfParticularServer(topologyFileParser, topologyUtils, tierId, serverScopeObj.getServerId(), errMessage);
          
          // Servers here are deleted directly, without the system-server check that deleteServer
          // applies.
          topologyUtils.updateServerInTopology(this, "DELETE");
        }
      }
    }
    catch(Exception ex)
    {
      Log.stackTraceLog(className, "deleteEntriesOfParticularTier", "", "", "Exception in ",ex);
    }
    
  }
  
  /**
   * Fetches both the instance and DB instance maps for one server, then deletes every instance and
   * then every DB instance. Each item is set as the current target before its delete call. A null
   * map is skipped; an exception is logged and stops the rest.
   */
  private void deleteEntriesOfParticularServer(TopologyFileParser topologyFileParser,TopologyUtils topologyUtils, int tierId, int serverId, StringBuffer errMessage)
  {
    Log.debugLog(className, "deleteInstancesOftheServer", "", "", "Method started");
    
    Instance instanceScopeObj = null;
    DBInstance dbInstanceScopeObj = null;
    
    LinkedHashMap instanceMap = new LinkedHashMap(); 
    LinkedHashMap dbInstanceMap = new LinkedHashMap(); 
    
    try
    {
      // Both maps are read before any deletion starts, so the deletes below do not change which
      // entries are visited.
      instanceMap = topologyFileParser.getInstanceHashMap(tierId, serverId, errMessage);
      dbInstanceMap = topologyFileParser.getDBInstanceHashMap(tierId, serverId, errMessage);
      if (instanceMap != null)
      {
        Iterator instanceIterator = instanceMap.entrySet().iterator();
        while(instanceIterator.hasNext())
        {
          Map.Entry entry = (Map.Entry)instanceIterator.next();

          instanceScopeObj = (Instance)entry.getValue();
          setInstance(instanceScopeObj);

          topologyUtils.updateInstanceInTopology(this, "DELETE");                        
        }
      }
      if (dbInstanceMap != null)
      {
        Iterator dbInstanceIterator = dbInstanceMap.entrySet().iterator();
        while(dbInstanceIterator.hasNext())
        {
          Map.Entry entry = (Map.Entry)dbInstanceIterator.next();

          dbInstanceScopeObj = (DBInstance)entry.getValue();
          setDBInstance(dbInstanceScopeObj);

          topologyUtils.updateDBInstanceInTopology(this, "DELETE");
          
        }
      }
    }
    catch(Exception ex)
    {
      Log.stackTraceLog(className, "deleteInstancesOftheServer", "", "", "Exception in ",ex);
    }
    
  }
  
  
//Prints all the tiers

 public void logOfTierHashMap()
 {
    if (this.debugLevel > 0)
    {
      Log.debugLogAlways(className, "printTierHashMap", "", "", "Method Started");
    }
    // Logs the ids of the tier tree only at debug above 0. A null tier, server or instance map is
    // logged as an error regardless of the debug level.
    if(this.tierHashMap != null)
    {
    
  
     for (Map.Entry e : tierHashMap.entrySet())
    {
     Tier tierObject = (Tier)e.getValue();
     
     if (this.debugLevel > 0)
     {
      Log.debugLogAlways(className, "", "", "", "tier id"+ tierObject.getTierId());
     }
     
     LinkedHashMap serverMap =  tierObject.getServerMap();
     if(serverMap != null)
     { 
       for (Map.Entry s : (Set<Map.Entry>)serverMap.entrySet())
       {
        Server serverObject = (Server)s.getValue();
        
        if (this.debugLevel > 0)
        {
          Log.debugLogAlways(className, "", "", "", "**********server id"+ serverObject.getServerId());
        }
        
        LinkedHashMap instanceMap = serverObject.getInstanceMap();
       
        if(instanceMap != null)
        { 
          for (Map.Entry inst : (Set<Map.Entry>)instanceMap.entrySet())
          {
            Instance instanceObject= (Instance)inst.getValue();
            if (this.debugLevel > 0)
            {
              Log.debugLogAlways(className, "", "", "", "********************instance id"+ instanceObject.getInstanceId());
            }
          }
        }
        else
          Log.errorLog(className, "", "", "", "Instance map null");
      }
    }
     else
       Log.errorLog(className, "", "", "", "Server map null");
   }
 }
  else
    Log.errorLog(className, "", "", "", "Tier map null");
 }
 
  /**
   * Runs TOPOLOGY_STRUCTURE_ALL and first supplies the non-null topologyHashMap that branch puts
   * its results into.
   */
  public static void main(String[] args)
  {
    
    TopologyDTO obj = new TopologyDTO();
    obj.setOperationName("TOPOLOGY_STRUCTURE_ALL");
    obj.setTopologyHashMap(new LinkedHashMap());
    obj.getTopologyObject();
    }
  
 
  public boolean isToUpdateInMirrorFile()
  {
    return isToUpdateInMirrorFile;
  }

  public void setToUpdateInMirrorFile(boolean isToUpdateInMirrorFile)
  {
    this.isToUpdateInMirrorFile = isToUpdateInMirrorFile;
  }

/**
 * Login name passed to TopologyUtils; it defaults to "root" when never set.
 */
public String getLoginName() {
	return loginName;
}
public void setLoginName(String loginName) {
	this.loginName = loginName;
}
}
