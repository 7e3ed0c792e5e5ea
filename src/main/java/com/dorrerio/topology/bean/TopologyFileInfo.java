package com.dorrerio.topology.bean;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import pac1.Bean.Config;
import pac1.Bean.Log;

/**
 * Builds a topology's tiers from <work path>/Servers.conf, one server record a line, for a
 * topology whose own directory is missing or gives no tiers.
 */
public class TopologyFileInfo
{
  private static String className = "TopologyFileInfo";

  /**
   * Servers are grouped by tier id into tiers named by that id, in file order; the first server
   * with a given id in a tier wins. A missing file leaves the tier map as it is and status false.
   */
  public static TopologyDTO getTopologyDataFromServersFile(TopologyDTO topologyDTO)
  {
    if(topologyDTO.getDebugLevel() > 0) Log.debugLogAlways(className, "getTopologyDataFromServersFile", "", "", "Method Started for topology " + topologyDTO.getTopologyName());

    File serversFile = new File(Config.getWorkPath() + "/Servers.conf");
    if (!serversFile.exists())
    {
      Log.errorLog(className, "getTopologyDataFromServersFile", "", "", "Servers.conf does not exist");
      topologyDTO.getErrMsg().append("Servers.conf does not exist");
      topologyDTO.setStatus(false);
      return topologyDTO;
    }

    LinkedHashMap<Integer, Tier> tierMap = new LinkedHashMap<Integer, Tier>();
    ArrayList<Server> serverList = TopologyUtils.readRecords(serversFile, () -> new Server(false), Server::setData, topologyDTO.getErrMsg());
    for (Server server : serverList)
    {
      Tier tier = tierMap.get(server.getTierId());
      if (tier == null)
      {
        tier = new Tier();
        tier.setTierId(server.getTierId());
        tier.setTierName(String.valueOf(server.getTierId()));
        tier.setServerMap(new LinkedHashMap<Integer, Server>());
        tierMap.put(server.getTierId(), tier);
      }
      if (!tier.getServerMap().containsKey(server.getServerId()))
        tier.getServerMap().put(server.getServerId(), server);
    }
    topologyDTO.setTierHashMap(tierMap);
    topologyDTO.setDataFromServersFile(true);
    topologyDTO.setStatus(true);
    return topologyDTO;
  }
}
