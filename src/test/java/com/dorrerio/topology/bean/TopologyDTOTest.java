/*
 * Tests the topology jobs end to end through TopologyDTO.getTopologyObject. Before each test the
 * work.path property points at a fresh temporary directory that gets Config.ini and the four
 * record files of T1, so every test starts from the same data and none sees another's changes. A
 * test builds a DTO with a topology name, an operation name and an optional target object, runs
 * it, then checks the returned DTO and the lines of the files. Most modify and delete tests first
 * load T1 and pass objects from that tree back as targets, so their ids and fields match the
 * records on disk.
 */
package com.dorrerio.topology.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each job through getTopologyObject on a work path made for the test. Topology T1 holds the
 * system tier Dorrerio (tier 0, server 0 "ctl", instance "agent") and tier 1 "Web" with servers 1
 * and 2, their instances and DB instances.
 */
class TopologyDTOTest
{
  @TempDir
  Path workPath;

  @BeforeEach
  void createWorkPath() throws IOException
  {
    // Set before any DTO runs, since TopologyUtils takes its topology folder from
    // Config.getWorkPath() when it is constructed.
    System.setProperty("work.path", workPath.toString());
    Files.writeString(workPath.resolve("Config.ini"), "debuglevel=0\n");
    // A tier record starts with its name and id; Dorrerio, tier 0, is the system tier that the
    // delete tests expect to survive.
    write("T1", "Tier.conf", "Dorrerio|0|System|1|NA", "Web|1|Web tier|1|NA");
    write("T1", "Server.conf", server("ctl", 0, 0), server("web1", 1, 1), server("web2", 2, 1));
    // Instance ids run 1 to 4; shop and basket sit on server 1, cart on server 2, and agent on the
    // system server 0.
    write("T1", "Instance.conf", instance("agent", 1, 0, 0), instance("shop", 2, 1, 1), instance("cart", 3, 2, 1), instance("basket", 4, 1, 1));
    // DB instances are numbered on their own, so ids 1 to 3 repeat instance ids; orders and ledger
    // belong to server 1, stock to server 2.
    write("T1", "DBInstance.conf", instance("orders", 1, 1, 1), instance("stock", 2, 2, 1), instance("ledger", 3, 1, 1));
  }

  private static String server(String name, int serverId, int tierId)
  {
    // The name fills both name fields, then come server id and tier id; every other field is
    // fixed, so records differ only in name and ids.
    return name + "|" + name + "|" + serverId + "|" + tierId + "|-1|NA|user|pw|/java|/cmon|NA|Linux";
  }

  private static String instance(String name, int instanceId, int serverId, int tierId)
  {
    // After the two names and two fixed fields come instance id, server id and tier id, then fixed
    // NA values; DB instance records use this same layout.
    return name + "|" + name + "|NA|Java|" + instanceId + "|" + serverId + "|" + tierId + "|NA|NA|NA|NA|NA|NA|NA|NA|NA";
  }

  private void write(String topology, String fileName, String... records) throws IOException
  {
    Files.createDirectories(workPath.resolve("topology/" + topology));
    // Replaces the whole file, so a test can overwrite a record file of T1 after setup.
    Files.write(workPath.resolve("topology/" + topology + "/" + fileName), List.of(records));
  }

  private List<String> lines(String topology, String fileName) throws IOException
  {
    return Files.readAllLines(workPath.resolve("topology/" + topology + "/" + fileName));
  }

  private static TopologyDTO dto(String topology, String operationName)
  {
    TopologyDTO dto = new TopologyDTO();
    dto.setTopologyName(topology);
    dto.setOperationName(operationName);
    return dto;
  }

  /**
   * Sets the target as a front end does, by its kind, and runs the operation.
   */
  private static TopologyDTO run(String topology, String operationName, Object target)
  {
    TopologyDTO dto = dto(topology, operationName);
    // DBInstance extends Instance, so it must be tested first; otherwise a DB instance would be
    // set as a plain instance.
    if (target instanceof Tier)
      dto.setTier((Tier)target);
    else if (target instanceof Server)
      dto.setServer((Server)target);
    else if (target instanceof DBInstance)
      dto.setDBInstance((DBInstance)target);
    else if (target instanceof Instance)
      dto.setInstance((Instance)target);
    return dto.getTopologyObject();
  }

  private static TopologyDTO loaded()
  {
    return run("T1", "TOPOLOGY_STRUCTURE", null);
  }

  @Test
  void listOfTopologyFiltersDirectoriesWithoutRecordFiles() throws IOException
  {
    Files.createDirectories(workPath.resolve("topology/Partial"));
    // Partial has no record files but is still listed when unfiltered; a set is compared because
    // the order of that listing is not checked.
    assertEquals(Set.of("T1", "Partial"), new HashSet<Object>(run("", "LIST_OF_TOPOLOGY", null).getTopologyNameList()));
    TopologyDTO dto = dto("", "LIST_OF_TOPOLOGY");
    dto.setFilteredEmptyTSI(true);
    assertEquals(List.of("T1"), dto.getTopologyObject().getTopologyNameList());
  }

  @Test
  void topologyStructureAnswersLookupsFromTheTree()
  {
    TopologyDTO dto = loaded();
    assertTrue(dto.isStatus());
    assertFalse(dto.isDataFromServersFile());
    assertEquals("", dto.getErrMsg().toString());
    assertEquals(List.of("Dorrerio", "Web"), dto.getAllTierNames());
    assertEquals("Web", dto.getTierNameByTierId(1));
    assertEquals(List.of("web1", "web2"), dto.getServerNamesByTierId(1));
    assertEquals("web2", dto.getServerNameByServerId(2));
    // Instances come grouped by server, not in file order: server 1 gives shop and basket, then
    // server 2 gives cart, though cart's record comes before basket's.
    assertEquals(List.of("shop", "basket", "cart"), dto.getInstanceNamesByTierId(1));
    assertEquals(List.of("shop", "basket"), dto.getInstanceNamesByTierIdAndServerId(1, 1));
    assertEquals("cart", dto.getInstanceNameByInstanceId(3));
    // DB instances hang off their server: server 2 holds only stock, DB instance 2.
    assertEquals(List.of(2), List.copyOf(dto.getServerObjectByServerId(2).getDBInstanceMap().keySet()));
  }

  @Test
  void rejectedRecordsAreSkippedByLineNumberAndDBInstanceFileIsOptional() throws IOException
  {
    write("T1", "Server.conf", server("ctl", 0, 0), "web1|web1|x|1|-1|NA|user|secret|/java|/cmon|NA|Linux", "", server("web2", 2, 1));
    Files.delete(workPath.resolve("topology/T1/DBInstance.conf"));
    TopologyDTO dto = loaded();
    assertEquals(List.of("ctl", "web2"), dto.getAllServerNames());
    assertEquals("Invalid record at line 2 of Server.conf", dto.getErrMsg().toString());
  }

  @Test
  void topologyStructureFallsBackToServersFile() throws IOException
  {
    // None has no directory and the work path has no Servers.conf yet, so the fallback fails; only
    // the end of errMsg is checked.
    TopologyDTO missing = run("None", "TOPOLOGY_STRUCTURE", null);
    assertFalse(missing.isStatus());
    assertTrue(missing.getErrMsg().toString().endsWith("Servers.conf does not exist"));

    Files.write(workPath.resolve("Servers.conf"), List.of(server("a", 0, 0), "secret|text", server("b", 1, 1), server("copy", 1, 1)));
    TopologyDTO dto = run("None", "TOPOLOGY_STRUCTURE", null);
    assertTrue(dto.isStatus());
    assertTrue(dto.isDataFromServersFile());
    assertEquals(List.of("0", "1"), dto.getAllTierNames());
    assertEquals(List.of("a", "b"), dto.getAllServerNames());
    assertEquals(List.of(), dto.getAllInstanceNames());
    assertTrue(dto.getErrMsg().toString().endsWith("Invalid record at line 2 of Servers.conf"));
  }

  @Test
  void topologyStructureAllLoadsEveryTopology()
  {
    TopologyDTO dto = dto("", "TOPOLOGY_STRUCTURE_ALL");
    // The test supplies the map that the job fills, keyed by topology name, with each topology's
    // tiers by id.
    dto.setTopologyHashMap(new LinkedHashMap<String, LinkedHashMap<Integer, Tier>>());
    dto.getTopologyObject();
    assertEquals(Set.of("T1"), dto.getTopologyHashMap().keySet());
    assertEquals("Web", dto.getTopologyHashMap().get("T1").get(1).getTierName());
    // Runs main with no arguments; this passes as long as it returns without an exception.
    TopologyDTO.main(new String[0]);
  }

  @Test
  void addTopologyCreatesRecordFilesAndKeepsExistingOnes() throws IOException
  {
    run("T2", "ADD_TOPOLOGY", null);
    for (String fileName : List.of("Tier.conf", "Server.conf", "Instance.conf", "DBInstance.conf"))
      assertEquals(List.of(), lines("T2", fileName));
    assertEquals("rw-rw-r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(workPath.resolve("topology/T2/Tier.conf"))));
    // Adding T1 again keeps its existing files: Tier.conf still has both tiers.
    run("T1", "ADD_TOPOLOGY", null);
    assertEquals(2, lines("T1", "Tier.conf").size());
  }

  @Test
  void addTierGivesTheNextIdAndNeverADeletedOne() throws IOException
  {
    Tier first = new Tier();
    first.setTierName("App");
    // T2 was never added first; the add still reports success, and App gets id 0.
    assertTrue(run("T2", "ADD_TIER", first).isStatus());
    Tier second = new Tier();
    run("T2", "ADD_TIER", second);
    run("T2", "DELETE_TIER", second);
    Tier third = new Tier();
    third.setTierName("Cache");
    // Tier 1 was deleted but Id.properties still holds 1 as the highest tier id, so Cache gets 2,
    // not 1.
    run("T2", "ADD_TIER", third);
    assertEquals(List.of("App|0||1|NA", "Cache|2||1|NA"), lines("T2", "Tier.conf"));
  }

  @Test
  void addServerToNewTopologyKeepsItsTierId()
  {
    run("T2", "ADD_TOPOLOGY", null);
    run("T2", "ADD_TIER", new Tier());
    Server server = new Server(false);
    server.setServerName("app1");
    // Tier 0 is the id that the unnamed tier got just before in the new topology.
    server.setTierId(0);
    assertTrue(run("T2", "ADD_SERVER", server).isStatus());
    // The add wrote the new id, 0, onto the object that was passed in.
    assertEquals(0, server.getServerId());
    TopologyDTO dto = run("T2", "TOPOLOGY_STRUCTURE", null);
    assertEquals(List.of("app1"), dto.getServerNamesByTierId(0));
    assertEquals(List.of(), dto.getAllInstanceNames());
  }

  @Test
  void addInstanceKeepsItsTierAndServerIds()
  {
    Instance instance = new Instance(false);
    instance.setInstanceName("api");
    instance.setTierId(1);
    instance.setServerId(2);
    run("T1", "ADD_INSTANCE", instance);
    // The highest instance id in T1 is 4, so the new one gets 5.
    assertEquals(5, instance.getInstanceId());
    // The kept tier and server ids put api on server 2, after cart.
    assertEquals(List.of("cart", "api"), loaded().getInstanceNamesByTierIdAndServerId(1, 2));
  }

  @Test
  void addDBInstanceNumbersDBInstancesApartFromInstances() throws IOException
  {
    // Loading stores the highest instance id, 4, and the highest DB instance id, 3, in Id.properties.
    loaded();
    DBInstance dbInstance = new DBInstance(false);
    dbInstance.setInstanceName("audit");
    dbInstance.setTierId(1);
    dbInstance.setServerId(2);
    run("T1", "ADD_DBINSTANCE", dbInstance);
    // 3 plus one: DB instances are numbered apart from instances, whose next id would be 5.
    assertEquals(4, dbInstance.getInstanceId());
    assertEquals(dbInstance.toString(), lines("T1", "DBInstance.conf").get(3));
    assertEquals(4, lines("T1", "Instance.conf").size());
  }

  @Test
  void modifyTierRewritesItsRecordAndReloads() throws IOException
  {
    Tier tier = loaded().getTierObjectByTierId(1);
    tier.setTierName("Front");
    // The returned DTO is already reloaded with the new name.
    assertEquals("Front", run("T1", "MODIFY_TIER", tier).getTierNameByTierId(1));
    assertEquals(List.of("Dorrerio|0|System|1|NA", "Front|1|Web tier|1|NA"), lines("T1", "Tier.conf"));
  }

  @Test
  void modifyServerRewritesOnlyItsRecord() throws IOException
  {
    Server server = loaded().getServerObjectByServerId(2);
    server.setServerDisplayName("Second");
    assertTrue(run("T1", "MODIFY_SERVER", server).isStatus());
    // Only the third line changes; the other two match what setup wrote.
    assertEquals(List.of(server("ctl", 0, 0), server("web1", 1, 1), server.toString()), lines("T1", "Server.conf"));
  }

  @Test
  void modifyInstanceOfUnknownIdLeavesTheFile() throws IOException
  {
    Instance instance = loaded().getInstanceObjectByInstanceId(2);
    instance.setJmxPort("9999");
    assertTrue(run("T1", "MODIFY_INSTANCE", instance).isStatus());
    assertEquals(instance.toString(), lines("T1", "Instance.conf").get(1));

    List<String> before = lines("T1", "Instance.conf");
    Instance unknown = new Instance(false);
    unknown.setInstanceId(42);
    // No record has id 42, so nothing is written and status is false.
    TopologyDTO dto = run("T1", "MODIFY_INSTANCE", unknown);
    assertFalse(dto.isStatus());
    assertEquals("Instance with id 42 does not exist in topology T1", dto.getErrMsg().toString());
    assertEquals(before, lines("T1", "Instance.conf"));
  }

  @Test
  void modifyDBInstanceRewritesItsRecord() throws IOException
  {
    // Taken from server 2's DB instance map by id 2, which is stock.
    DBInstance dbInstance = loaded().getServerObjectByServerId(2).getDBInstanceMap().get(2);
    dbInstance.setInstanceDisplayName("Stock DB");
    run("T1", "MODIFY_DBINSTANCE", dbInstance);
    assertEquals(List.of(instance("orders", 1, 1, 1), dbInstance.toString(), instance("ledger", 3, 1, 1)), lines("T1", "DBInstance.conf"));
  }

  @Test
  void deleteTierTakesItsServersAndInstancesButNotTheSystemTier() throws IOException
  {
    TopologyDTO tree = loaded();
    // Deleting tier 1 cascades: its servers go along with their instances and DB instances, which
    // here leaves DBInstance.conf empty.
    assertTrue(run("T1", "DELETE_TIER", tree.getTierObjectByTierId(1)).isStatus());
    assertEquals(List.of("Dorrerio|0|System|1|NA"), lines("T1", "Tier.conf"));
    assertEquals(List.of(server("ctl", 0, 0)), lines("T1", "Server.conf"));
    assertEquals(List.of(instance("agent", 1, 0, 0)), lines("T1", "Instance.conf"));
    assertEquals(List.of(), lines("T1", "DBInstance.conf"));

    // The tier 0 object comes from the tree read before the delete; the system tier is refused
    // with a warning and Tier.conf keeps its line.
    TopologyDTO dto = run("T1", "DELETE_TIER", tree.getTierObjectByTierId(0));
    assertTrue(dto.getErrMsg().toString().contains("Warning: Tier 'Dorrerio' can not be deleted"));
    assertEquals(1, lines("T1", "Tier.conf").size());
  }

  @Test
  void deleteServerTakesItsInstancesButNotTheSystemServer() throws IOException
  {
    TopologyDTO tree = loaded();
    // Server 1 takes shop, basket, orders and ledger with it; server 2 and its records stay.
    run("T1", "DELETE_SERVER", tree.getServerObjectByServerId(1));
    assertEquals(List.of(server("ctl", 0, 0), server("web2", 2, 1)), lines("T1", "Server.conf"));
    assertEquals(List.of(instance("agent", 1, 0, 0), instance("cart", 3, 2, 1)), lines("T1", "Instance.conf"));
    assertEquals(List.of(instance("stock", 2, 2, 1)), lines("T1", "DBInstance.conf"));

    TopologyDTO dto = run("T1", "DELETE_SERVER", tree.getServerObjectByServerId(0));
    assertTrue(dto.getErrMsg().toString().contains("Warning: Server ('ctl') of Dorrerio Tier cannot be deleted"));
    assertEquals(2, lines("T1", "Server.conf").size());
  }

  @Test
  void deleteInstanceDropsItsRecord() throws IOException
  {
    assertTrue(run("T1", "DELETE_INSTANCE", loaded().getInstanceObjectByInstanceId(3)).isStatus());
    assertEquals(List.of(instance("agent", 1, 0, 0), instance("shop", 2, 1, 1), instance("basket", 4, 1, 1)), lines("T1", "Instance.conf"));
  }

  @Test
  void deleteDBInstanceDropsItsRecord() throws IOException
  {
    run("T1", "DELETE_DBINSTANCE", loaded().getServerObjectByServerId(1).getDBInstanceMap().get(1));
    assertEquals(List.of(instance("stock", 2, 2, 1), instance("ledger", 3, 1, 1)), lines("T1", "DBInstance.conf"));
  }

  @Test
  void deleteAllTierKeepsOnlyTheSystemTier() throws IOException
  {
    // With no target, every tier but Dorrerio goes, along with their servers and instances, and
    // the refusal of Dorrerio still adds a warning.
    TopologyDTO dto = run("T1", "DELETE_ALL_TIER", null);
    assertTrue(dto.getErrMsg().toString().contains("Warning: Tier 'Dorrerio'"));
    assertEquals(List.of("Dorrerio|0|System|1|NA"), lines("T1", "Tier.conf"));
    assertEquals(List.of(server("ctl", 0, 0)), lines("T1", "Server.conf"));
    assertEquals(List.of(instance("agent", 1, 0, 0)), lines("T1", "Instance.conf"));
  }

  @Test
  void deleteAllServerEmptiesTheTier() throws IOException
  {
    // Given tier 1, its servers and their instances and DB instances go, while the tier itself
    // stays, so Tier.conf still has 2 lines.
    run("T1", "DELETE_ALL_SERVER", loaded().getTierObjectByTierId(1));
    assertEquals(List.of(server("ctl", 0, 0)), lines("T1", "Server.conf"));
    assertEquals(2, lines("T1", "Tier.conf").size());
    assertEquals(List.of(instance("agent", 1, 0, 0)), lines("T1", "Instance.conf"));
    assertEquals(List.of(), lines("T1", "DBInstance.conf"));
  }

  @Test
  void deleteAllInstanceEmptiesTheServer() throws IOException
  {
    // Removes shop and basket, the instances of server 1; agent and cart remain.
    run("T1", "DELETE_ALL_INSTANCE", loaded().getServerObjectByServerId(1));
    assertEquals(List.of(instance("agent", 1, 0, 0), instance("cart", 3, 2, 1)), lines("T1", "Instance.conf"));
  }

  @Test
  void deleteAllDBInstanceEmptiesTheServer() throws IOException
  {
    // Removes orders and ledger, the DB instances of server 1.
    run("T1", "DELETE_ALL_DBINSTANCE", loaded().getServerObjectByServerId(1));
    assertEquals(List.of(instance("stock", 2, 2, 1)), lines("T1", "DBInstance.conf"));
  }

  @Test
  void deleteTopologyRemovesItsDirectory()
  {
    run("T1", "DELETE_TOPOLOGY", null);
    assertFalse(Files.exists(workPath.resolve("topology/T1")));
    // A second delete finds no directory and reports only that message.
    assertEquals("Topology Name Directory does not exist", run("T1", "DELETE_TOPOLOGY", null).getErrMsg().toString());
  }

  @Test
  void deleteAllTopologyKeepsOnlyTheTopologyFolder() throws IOException
  {
    run("T2", "ADD_TOPOLOGY", null);
    // Deletes T1 and T2; the topology folder itself remains, empty.
    run("", "DELETE_ALL_TOPOLOGY", null);
    try (var entries = Files.list(workPath.resolve("topology")))
    {
      assertEquals(0, entries.count());
    }
    // With the folder gone, the job reports it missing instead of deleting anything.
    Files.delete(workPath.resolve("topology"));
    assertEquals("Topology Directory does not exist", run("", "DELETE_ALL_TOPOLOGY", null).getErrMsg().toString());
  }

  /**
   * Copies or renames source to target.
   */
  private static TopologyDTO runTo(String operationName, String source, String target)
  {
    TopologyDTO dto = dto(source, operationName);
    // Both names are set so that one helper serves both operations.
    dto.setCopyTopologyName(target);
    dto.setRenameTopologyName(target);
    return dto.getTopologyObject();
  }

  @Test
  void copyTopologyLoadsTheCopyAndRefusesAnExistingOrOutsideTarget() throws IOException
  {
    TopologyDTO copy = runTo("COPY_TOPOLOGY", "T1", "T2");
    // The returned DTO is switched to T2 and loaded from the copy.
    assertEquals("T2", copy.getTopologyName());
    assertEquals(List.of("Dorrerio", "Web"), copy.getAllTierNames());
    assertEquals(lines("T1", "DBInstance.conf"), lines("T2", "DBInstance.conf"));
    assertEquals("destination Topology is already exists", runTo("COPY_TOPOLOGY", "T1", "T2").getErrMsg().toString());
    // A name that leads out of the topology folder is refused.
    assertEquals("Invalid topology name", runTo("COPY_TOPOLOGY", "T1", "../x").getErrMsg().toString());
  }

  @Test
  void renameTopologyRefusesAnExistingOrOutsideTarget() throws IOException
  {
    runTo("RENAME_TOPOLOGY", "T1", "T2");
    assertFalse(Files.exists(workPath.resolve("topology/T1")));
    assertEquals(3, lines("T2", "Server.conf").size());
    run("T3", "ADD_TOPOLOGY", null);
    // T3 exists, so renaming T2 onto it is refused and T2 stays where it is.
    assertEquals("Topology T3 already exists", runTo("RENAME_TOPOLOGY", "T2", "T3").getErrMsg().toString());
    assertEquals("Invalid topology name", runTo("RENAME_TOPOLOGY", "T2", "../x").getErrMsg().toString());
    assertTrue(Files.exists(workPath.resolve("topology/T2")));
  }

  @Test
  void unknownOperationAndNameOutsideTheTopologyFolderAreRefused()
  {
    assertEquals("Invalid operation name for topology", run("T1", "ADD_ZONE", null).getErrMsg().toString());
    // The name is refused, and nothing named x is created in the work path.
    assertEquals("Invalid topology name", run("../x", "ADD_TIER", new Tier()).getErrMsg().toString());
    assertFalse(Files.exists(workPath.resolve("x")));
  }

  @Test
  void timesShowAsDatesAndConvertBack()
  {
    // 60000 ms formatted in the default time zone, the form that setDateMStoDate writes.
    String date = new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(new Date(60000));
    Instance instance = new Instance(false);
    instance.setLastConTime("60000");
    instance.setLastDisConTime("0");
    instance.setDateMStoDate();
    // Connection time 60000 shows as a date, while disconnection time 0 stays 0.
    assertTrue(instance.toString().endsWith("|NA|" + date + "|0|NA|NA"));
    assertEquals("60000", instance.changeDateTimeToMillisec(date));

    Server server = new Server(false);
    server.setLastConTime("60000");
    server.setDateMStoDate();
    assertTrue(server.toString().endsWith("|NA|" + date + "|NA|NA"));
    assertEquals("60000", server.changeDateTimeToMillisec(date));
    // Text that is not a date converts to NA.
    assertEquals("NA", server.changeDateTimeToMillisec("yesterday"));
  }
}
