/*
 * Loads one named topology into a tier → server → instance hierarchy, and can also list topology
 * directories and copy a topology into a new directory. getTopologyInformation drives the load: it
 * records the name, builds the three conf file paths, checks they exist, fills the flat lists
 * through TopologyUtils, then nests them into tierMap. getTierMap calls getServerHashMap for each
 * tier, which calls the instance and DB-instance lookups for each server. The lists and tierMap
 * are instance state, so the lists must be filled before getTierMap runs, and the map keeps
 * entries across calls.
 */
package com.dorrerio.topology.bean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import pac1.Bean.Config;
import pac1.Bean.Log;
import pac1.Bean.rptUtilsBean;

public class TopologyFileParser implements Serializable
{
  private static final long serialVersionUID = 5573196326257451905L;

  private String className = "TopologyFileParser";

  /**
   * Keyed by tier id in first-seen order; it is never cleared, so a second load on the same parser
   * adds to it, and an id already present is skipped rather than replaced.
   */
  private LinkedHashMap<Integer, Tier> tierMap = new LinkedHashMap<Integer, Tier>();

  /**
   * Evaluated once per object, at construction; every topology, copy target and path check is
   * resolved under this root.
   */
  private String topologyDirPath = Config.getWorkPath() + "/" + "topology";
  private String topologyNameDirPath = "";
  private String tierFilePath = "";
  private String serverFilePath = "";
  private String instanceFilePath = "";

  private String topologyName = "";

  ArrayList<Tier> arrTierList = new ArrayList<Tier>();
  ArrayList<Server> arrServerList = new ArrayList<Server>();
  ArrayList<Instance> arrInstanceList = new ArrayList<Instance>();
  ArrayList<DBInstance> arrDBInstanceList = new ArrayList<DBInstance>();
  ArrayList<Integer> arrTierId = new ArrayList<Integer>();
  ArrayList<String> arrTierIdServerId = new ArrayList<String>();

  private int debugLevel = 0;

  public TopologyFileParser(int debugLevel)
  {
    // Any value above zero turns on the debug lines; error lines are written regardless.
    this.debugLevel = debugLevel;
  }

  public LinkedHashMap<Integer, Tier> getTierHashMap()
  {
    return tierMap;
  }

  /**
   * topologyName must be set first; it is assigned only in getTopologyInformation, so before that
   * the directory path ends in "/" and validateFiles rejects it.
   */
  public void init()
  {
    if (debugLevel > 0) Log.debugLogAlways(className, "init", "", "", "Method Started for topology" + topologyName);

    topologyNameDirPath = topologyDirPath + '/' + topologyName;
    tierFilePath = topologyNameDirPath + "/Tier.conf";
    serverFilePath = topologyNameDirPath + "/Server.conf";
    instanceFilePath = topologyNameDirPath + "/Instance.conf";

    if (debugLevel > 0) Log.debugLogAlways(className, "init", "", "", "topologyNameDirPath" + topologyNameDirPath);
  }

  /**
   * Scans the whole instance list on each call, so building the full tree costs one pass per
   * server. An empty list gives null, which getServerHashMap then skips. Example: for tier 1,
   * server 2 with entries (id 5, 1, 2), (id 5, 1, 2), (id 6, 1, 3), the result is {5} holding the
   * first entry, since the second shares its id and the third is on another server.
   */
  public LinkedHashMap<Integer, Instance> getInstanceHashMap(int tierId, int serverId, StringBuffer errMsg)
  {
    LinkedHashMap<Integer, Instance> instanceMap = new LinkedHashMap<Integer, Instance>();
    if (debugLevel > 0) Log.debugLogAlways(className, "getInstanceHashMap", "", "", "Method Started for topology " + topologyName);

    if (arrInstanceList.size() == 0)
    {
      Log.errorLog(className, "getInstanceHashMap", "", "", "Instance list is empty for topology " + topologyName);
      return null;
    }

    for (int i = 0; i < arrInstanceList.size(); i++)
    {
      Instance instance = arrInstanceList.get(i);

      if (!instanceMap.containsKey(instance.getInstanceId()))
      {
        if (instance.getTierId() == tierId && instance.getServerId() == serverId )
        {
          instanceMap.put(instance.getInstanceId(), instance);
          if(debugLevel > 0) Log.debugLogAlways(className, "getInstanceHashMap", "", "", "Value added in Instance HashMap" + instance.getInstanceId());
        }
      }
    }
    return instanceMap;
  }
  
  /**
   * Same filter as getInstanceHashMap over the DB-instance list, except an empty or null list
   * gives an empty map, and the empty-list message is logged only in debug mode.
   */
  public LinkedHashMap<Integer, DBInstance> getDBInstanceHashMap(int tierId, int serverId, StringBuffer errMsg)
  {
    LinkedHashMap<Integer, DBInstance> dbInstanceMap = new LinkedHashMap<Integer, DBInstance>();
    if (debugLevel > 0) Log.debugLogAlways(className, "getDBInstanceHashMap", "", "", "Method Started for topology " + topologyName);
    if (arrDBInstanceList == null || arrDBInstanceList.size() == 0) { 
      if(debugLevel > 0)  Log.errorLog(className, "getDBInstanceHashMap", "", "", "DBInstance list is empty for topology " + topologyName);
      return dbInstanceMap;
    }
    for (int i = 0; i < arrDBInstanceList.size(); i++)
    {
      DBInstance dbinstance = arrDBInstanceList.get(i);

      if (!dbInstanceMap.containsKey(dbinstance.getInstanceId()))
      {
        if (dbinstance.getTierId() == tierId && dbinstance.getServerId() == serverId )
        {
          dbInstanceMap.put(dbinstance.getInstanceId(), dbinstance);
          if(debugLevel > 0) Log.debugLogAlways(className, "getDBInstanceHashMap", "", "", "Value added in Instance HashMap" + dbinstance.getInstanceId());
        }
      }
    }
    return dbInstanceMap;
  }

  /**
   * Attaches the instance and DB-instance maps to the Server objects held in arrServerList itself,
   * so those list entries are changed too. Returns null only when the server list is empty; a tier
   * with no servers gets an empty map.
   */
  public LinkedHashMap<Integer, Server> getServerHashMap(int tierId, StringBuffer errMsg)
  {
    LinkedHashMap<Integer, Server> serverMap = new LinkedHashMap<Integer, Server>();
    if(debugLevel > 0) Log.debugLogAlways(className, "getServerHashMap", "", "", "Method Started for topology" + topologyName);

    if (arrServerList.size() == 0)
    {
      Log.errorLog(className, "getServerHashMap", "", "", "Server list is empty for topology" + topologyName);
      return null;
    }

    for (int i = 0; i < arrServerList.size(); i++)
    {
      Server server = arrServerList.get(i);
      if (!serverMap.containsKey(server.getServerId()))
      {
        if (server.getTierId() == tierId )
        {
          // Passes the server's own tier id, which equals tierId because of the check above.
          LinkedHashMap<Integer, Instance> instanceMap = getInstanceHashMap(server.getTierId(),server.getServerId(), errMsg);
          LinkedHashMap<Integer,DBInstance> dbInstanceMap = getDBInstanceHashMap(server.getTierId(), server.getServerId(), errMsg);

          if (instanceMap != null)
            server.setInstanceMap(instanceMap);
          if (dbInstanceMap != null) 
            server.setDBInstanceMap(dbInstanceMap);
          serverMap.put(server.getServerId(), server);
          if(debugLevel > 0) Log.debugLogAlways(className, "getServerHashMap", "", "", "Value added in server hashMap" + server.getServerId());
        }
      }
    }
    return serverMap;
  }

  /**
   * Returns false only when the tier list is empty; tiers whose server lookup returns null are
   * still added, just without a server map.
   */
  public boolean getTierMap(StringBuffer errMsg)
  {

    if(debugLevel > 0) Log.debugLogAlways(className, "getTierMap", "", "", "Method Started for topology" + topologyName);

    if (arrTierList.size() == 0)
    {
      Log.errorLog(className, "getTierMap", "", "", "Tier list is empty for topology" + topologyName);
      return false;
    }

    for (int i = 0; i < arrTierList.size(); i++)
    {
      Tier tier = arrTierList.get(i);

      if (!tierMap.containsKey(tier.getTierId()))
      {
        LinkedHashMap<Integer, Server> serverMap = getServerHashMap(tier.getTierId(), errMsg);

        if (serverMap != null)
          tier.setServerMap(serverMap);
        if(debugLevel > 0) Log.debugLogAlways(className, "getTierMap", "", "", "Put value in tier map" + tier.getTierId());
        tierMap.put(tier.getTierId(), tier);
      }
    }
    return true;
  }

  /**
   * Checks run in order and stop at the first failure, appending one message to errMsg. The
   * directory check comes first so that a name resolving outside the topology root is rejected
   * before any of its files are probed.
   */
  private boolean validateFiles(StringBuffer errMsg)
  {
    if(debugLevel > 0) Log.debugLogAlways(className, "validateFiles", "", "", "Method Started");

    if (!isInsideTopologyDir(new File(topologyNameDirPath)))
    {
      Log.errorLog(className, "validateFiles", "", "", "Invalid topology name " + topologyName);
      errMsg.append("Invalid topology name " + topologyName);
      return false;
    }

    File tierFile = new File(tierFilePath);
    if (!tierFile.exists())
    {
      Log.errorLog(className, "validateFiles", "", "", "Tier.conf does not exist for topology " + topologyName);
      errMsg.append("Tier.conf does not exist for topology " + topologyName);
      return false;
    }

    File serverFile = new File(serverFilePath);
    if (!serverFile.exists())
    {
      Log.errorLog(className, "validateFiles", "", "", "Server.conf does not exist for topology " + topologyName);
      errMsg.append("Server.conf does not exist for topology " + topologyName);
      return false;
    }

    File instanceFile = new File(instanceFilePath);
    if (!instanceFile.exists())
    {
      Log.errorLog(className, "validateFiles", "", "", "Instance.conf does not exist for topology " + topologyName);
      errMsg.append("Instance.conf does not exist for topology " + topologyName);
      return false;
    }

    return true;
  }

  /**
   * The four lists replace whatever the fields held before; how TopologyUtils fills them and what
   * its id property file holds is defined there.
   */
  private void createArrayListsForTopologyInformation(StringBuffer errMsg)
  {
    if(debugLevel > 0) Log.debugLogAlways(className, "createArrayListsForTopologyInformation", "", "", "Method Started for topology = " + topologyName);
    TopologyUtils topologyUtils = new TopologyUtils(topologyName, debugLevel);

    arrTierList = topologyUtils.createTierDataArrayList(errMsg);
    arrServerList = topologyUtils.createServerDataArrayList(errMsg);
    arrInstanceList = topologyUtils.createInstanceDataArrayList(errMsg);
    arrDBInstanceList = topologyUtils.createDBInstanceDataArrayList(errMsg);

    topologyUtils.initIdPropertyFile();
    topologyUtils.storePropertiesIntoFile();
  }

  /**
   * Unlike the load path, this skips validateFiles and uses the caller's TopologyUtils, and it
   * hands tierMap to the DTO even when getTierMap fails, leaving the map empty or holding earlier
   * entries.
   */
  public void createArrayListsForDelete(TopologyDTO topologyDTO, StringBuffer errMsg, TopologyUtils topologyUtils)
  {

    if(debugLevel > 0) Log.debugLogAlways(className, "createArrayListsForDelete", "", "", "Method Started for topology = " + topologyName);

    arrTierList = topologyUtils.createTierDataArrayList(errMsg);
    arrServerList = topologyUtils.createServerDataArrayList(errMsg);

    arrInstanceList = topologyUtils.createInstanceDataArrayList(errMsg);
    arrDBInstanceList = topologyUtils.createDBInstanceDataArrayList(errMsg);

    if (!getTierMap(errMsg))
    {
      Log.errorLog(className, "getTopologyInformation", "", "", "Processing of topology failed for topology" + topologyName);
    }
    topologyDTO.setTierHashMap(tierMap);

  }

  /**
   * Returns null, not an empty list, when the topology directory is missing or has no entries.
   * With getTierInfo set, every directory is parsed through a parser of its own, so no tier map
   * holds another topology's tiers. A directory is then listed only when its DTO ends up with a
   * tier map.
   */
  protected ArrayList<String> getListOfTopologyDirs(boolean getTierInfo)
  {
    if(debugLevel > 0) Log.debugLogAlways(className, "getListOfTopologyDirs", "", "", "Method Started for topology = " + topologyName);

    File topologyDir = new File(topologyDirPath);
    ArrayList<String> arrTopologyList = new ArrayList<String>();

    if (!topologyDir.exists())
    {
      Log.errorLog(className, "getListOfTopologyDirs", "", "", "Topology directory does not exist = " + topologyDirPath);
      return null;
    }
    File[] listOfTopologyDirFile = topologyDir.listFiles();

    if (listOfTopologyDirFile != null && listOfTopologyDirFile.length > 0)
    {
      for (int i = 0; i < listOfTopologyDirFile.length; i++)
      {
        File topologyLocalDir = listOfTopologyDirFile[i];
        // Plain files and hidden directories in the root are never listed.
        if (topologyLocalDir.isDirectory() && !topologyLocalDir.isHidden())
        {
          if(getTierInfo)
          {
            TopologyDTO topologyDTO = new TopologyDTO();
            topologyDTO.setTopologyName(topologyLocalDir.getName());
            if (new TopologyFileParser(debugLevel).getTopologyInformation(topologyDTO).getTierHashMap() != null)
              arrTopologyList.add(topologyLocalDir.getName());
          }
          else
            arrTopologyList.add(topologyLocalDir.getName());
        }
      }
      if(debugLevel > 0) Log.debugLogAlways(className, "getListOfTopologyDirs", "", "", "List of topology :" + arrTopologyList);
      return arrTopologyList;
    }
    Log.errorLog(className, "getListOfTopologyDirs", "", "", "No topology directories found in main topology directory = " + topologyDirPath);
    return null;
  }

  /**
   * Both names are checked against the root before anything is created, and an existing
   * destination stops the copy, so a copy never writes into a directory that already exists.
   * Problems are reported only through errMsg; the method returns nothing.
   */
  public void copyTopology(TopologyDTO topologyDTO, String destinationTopologyName, StringBuffer errMsg)
  {
    if(debugLevel > 0) Log.debugLogAlways(className, "copyTopology", "", "", "Method called, with parameters : TopologyDTO =" + topologyDTO + ", Destination Topology Name =" + destinationTopologyName + ",errMsg =" + errMsg);

    try
    {
      String destinationTopologyDirPath = topologyDirPath + '/' + destinationTopologyName;
      File destinationTopologyFile = new File(destinationTopologyDirPath);
      String srcTopologyName = topologyDTO.getTopologyName();
      String srcTopologyDirPath = topologyDirPath + '/' + srcTopologyName;

      if(debugLevel > 0) Log.debugLogAlways(className, "copyTopology", "", "", "Copy Topology path :" + destinationTopologyDirPath + ", Source Topology Name= " + srcTopologyName + ", TopologyDirPath=" + srcTopologyDirPath);

      if (!isInsideTopologyDir(destinationTopologyFile) || !isInsideTopologyDir(new File(srcTopologyDirPath)))
      {
        Log.errorLog(className, "copyTopology", "", "", "Unable to copy topology as topology name is invalid");
        errMsg.append("Invalid topology name");
        return;
      }

      if (destinationTopologyFile.exists())
      {
        Log.errorLog(className, "copyTopology", "", "", "Unable to copy topology as destination Topology is already exists");
        errMsg.append("destination Topology is already exists");
        return;
      }
      // The new directory is given mode 775 with owner and group netstorm through rptUtilsBean
      // before any file is copied into it.
      destinationTopologyFile.mkdir();
      rptUtilsBean.changeFilePerm(destinationTopologyFile.getAbsolutePath(),"netstorm","netstorm","775");
      File srcTopologyFile = new File(srcTopologyDirPath);
      File[] listOfFiles = srcTopologyFile.listFiles();
      // Only the top level of the source directory is copied; a subdirectory entry cannot be
      // opened as a file stream, so it ends in the copy helper's catch with a message instead of
      // being copied.
      for (int i = 0; i < listOfFiles.length; i++)
      {
        File currFile = listOfFiles[i];
        if(debugLevel > 0) Log.debugLogAlways(className, "copyTopology", "", "", "Source File =" + currFile + ", destTopologyDirPath=" + destinationTopologyDirPath + "errMsg =" + errMsg);
        copyFileContentToNewTopology(currFile, destinationTopologyFile, errMsg);
      }
    }
    catch (Exception ex)
    {
      Log.stackTraceLog(className, "copyFileContentToNewTopology", "", "", "Exception in ", ex);
      errMsg.append("Exception in copying topology due to" + ex);
    }
  }

  /**
   * Canonical paths resolve "..", "." and symbolic links before comparing. Appending the separator
   * means the root itself and sibling names are refused: with root /w/topology, "a" gives
   * /w/topology/a and passes, "../a" gives /w/a and fails, and "topology2" beside the root also
   * fails. A failure to resolve a path counts as outside.
   */
  private boolean isInsideTopologyDir(File file)
  {
    try
    {
      String basePath = new File(topologyDirPath).getCanonicalPath();
      String filePath = file.getCanonicalPath();
      return filePath.startsWith(basePath + File.separator);
    }
    catch (IOException ex)
    {
      Log.stackTraceLog(className, "isInsideTopologyDir", "", "", "Exception in ", ex);
      return false;
    }
  }

  /**
   * Each file has its own try, so one failed file adds a message to errMsg and the caller goes on
   * with the next. Nothing is written when createFileAndChangePermission returns false, and no
   * message is added in that case.
   */
  private void copyFileContentToNewTopology(File srcFile, File destTopologyDirPath, StringBuffer errMsg)
  {
    if(debugLevel > 0) Log.debugLogAlways(className, "copyFileContentToNewTopology", "", "", "Method called, SourceFile =" + srcFile + ",destTopologyDirPath=" + destTopologyDirPath + "errMsg =" + errMsg);

    try (FileInputStream fis = new FileInputStream(srcFile))
    {
      File file = new File(destTopologyDirPath + "/" + srcFile.getName());

      if (TopologyUtils.createFileAndChangePermission(file))
      {
        try (FileOutputStream fos = new FileOutputStream(file))
        {
          byte buff[] = new byte[1024];
          int k;
          while ((k = fis.read(buff)) != -1)
          {
            // Only k bytes are written because the last read usually fills part of the 1024-byte
            // buffer.
            fos.write(buff, 0, k);
          }
        }
      }
    }
    catch (Exception ex)
    {
      Log.stackTraceLog(className, "copyFileContentToNewTopology", "", "", "Exception in ", ex);
      errMsg.append("Error in copying file content for file" + srcFile + "due to Exception: " + ex);
    }
  }

  /**
   * Overwrites topologyName, so the same parser then reports and resolves paths for this topology.
   * The DTO always gets a fresh errMsg, but its tier map is set only when validation passes; on
   * failure the DTO's map is left as it was.
   */
  protected TopologyDTO getTopologyInformation(TopologyDTO tpDTO)
  {

    topologyName = tpDTO.getTopologyName();

    if(debugLevel > 0) Log.debugLogAlways(className, "getTopologyInformation", "", "", "Method Started for topology" + topologyName);

    StringBuffer errMsg = new StringBuffer();
    init();

    if (!validateFiles(errMsg))
    {
      Log.errorLog(className, "getTopologyInformation", "", "", "Validation failed for topology " + topologyName);
    }
    else
    {
      createArrayListsForTopologyInformation(errMsg);
      if (!getTierMap(errMsg))
      {
        Log.errorLog(className, "getTopologyInformation", "", "", "Processing of topology failed for topology" + topologyName);
      }
      tpDTO.setTierHashMap(tierMap);
     // Runs after the map is handed to the DTO; it only logs and does not change the map.
     logOfTierHashMap();
    }
    tpDTO.setErrMsg(errMsg);
    return tpDTO;
  }

  /**
   * Walks tier, server and instance maps in insertion order. Ids are logged only in debug mode,
   * while a null server or instance map is always logged as an error; DB-instance maps are not
   * walked.
   */
  public void logOfTierHashMap()
  {
    if(debugLevel > 0) Log.debugLogAlways(className, "logOfTierHashMap", "", "", "Method Started");
    
    if(tierMap != null)
    {
      for (Map.Entry<Integer, Tier> entry : tierMap.entrySet())
      {
        Tier tier = entry.getValue();
        if(debugLevel > 0) Log.debugLogAlways(className, "", "", "", "tier id" + tier.getTierId());
        
        LinkedHashMap<Integer, Server> serversMap = tier.getServerMap();
        if(serversMap != null)
        {
          for (Map.Entry<Integer, Server> serverEntry : serversMap.entrySet())
          {
            Server server = serverEntry.getValue();
            if(debugLevel > 0) Log.debugLogAlways(className, "", "", "", "**********server id" + server.getServerId());
            
            LinkedHashMap<Integer, Instance> instanceMap = server.getInstanceMap();
            if(instanceMap != null)
            {
              for (Map.Entry<Integer, Instance> instanceEntry : instanceMap.entrySet())
              {
                Instance instance = instanceEntry.getValue();
                if(debugLevel > 0) Log.debugLogAlways(className, "", "", "", "********************instance id" + instance.getInstanceId());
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
}
