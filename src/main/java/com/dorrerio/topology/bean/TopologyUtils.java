package com.dorrerio.topology.bean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.function.BiPredicate;
import java.util.function.ObjIntConsumer;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

import pac1.Bean.Config;
import pac1.Bean.Log;

/**
 * Reads and writes the record files of one topology in <work path>/topology/<topology name>/:
 * Tier.conf, Server.conf, Instance.conf and DBInstance.conf, one record a line, and Id.properties,
 * which keeps the highest id given out of each kind so that a deleted id is never given out again.
 * Each change is logged with the login name.
 */
public class TopologyUtils
{
  private static String className = "TopologyUtils";

  /**
   * One kind of record: its name, which is also the name of its file without ".conf", its key in
   * Id.properties, and how a record of it is made, read and numbered.
   */
  private static class RecordKind<T>
  {
    private String kindName;
    private String idKey;
    private Supplier<T> creator;
    private BiPredicate<T, String> reader;
    private ToIntFunction<T> idGetter;
    private ObjIntConsumer<T> idSetter;

    private RecordKind(String kindName, String idKey, Supplier<T> creator, BiPredicate<T, String> reader, ToIntFunction<T> idGetter, ObjIntConsumer<T> idSetter)
    {
      this.kindName = kindName;
      this.idKey = idKey;
      this.creator = creator;
      this.reader = reader;
      this.idGetter = idGetter;
      this.idSetter = idSetter;
    }
  }

  private static final RecordKind<Tier> TIER = new RecordKind<Tier>("Tier", "tierId", Tier::new, Tier::setData, Tier::getTierId, Tier::setTierId);
  private static final RecordKind<Server> SERVER = new RecordKind<Server>("Server", "serverId", () -> new Server(false), Server::setData, Server::getServerId, Server::setServerId);
  private static final RecordKind<Instance> INSTANCE = new RecordKind<Instance>("Instance", "instanceId", () -> new Instance(false), Instance::setData, Instance::getInstanceId, Instance::setInstanceId);
  private static final RecordKind<DBInstance> DBINSTANCE = new RecordKind<DBInstance>("DBInstance", "dbInstanceId", () -> new DBInstance(false), DBInstance::setData, DBInstance::getInstanceId, DBInstance::setInstanceId);

  private String topologyName = "";
  private int debugLevel = 0;
  private String loginName = "";
  private String topologyDirPath = Config.getWorkPath() + "/topology";
  private String topologyNameDirPath = "";
  private Properties idProperties = new Properties();

  /**
   * The lists read last, from which initIdPropertyFile takes the highest ids.
   */
  private ArrayList<Tier> arrTierList = new ArrayList<Tier>();
  private ArrayList<Server> arrServerList = new ArrayList<Server>();
  private ArrayList<Instance> arrInstanceList = new ArrayList<Instance>();
  private ArrayList<DBInstance> arrDBInstanceList = new ArrayList<DBInstance>();

  public TopologyUtils(String topologyName, int debugLevel)
  {
    this(topologyName, debugLevel, "");
  }

  public TopologyUtils(String topologyName, int debugLevel, String loginName)
  {
    this.topologyName = topologyName;
    this.debugLevel = debugLevel;
    this.loginName = loginName;
    topologyNameDirPath = topologyDirPath + "/" + topologyName;
  }

  public ArrayList<Tier> createTierDataArrayList(StringBuffer errMsg)
  {
    arrTierList = readDataFile(TIER, true, errMsg);
    return arrTierList;
  }

  public ArrayList<Server> createServerDataArrayList(StringBuffer errMsg)
  {
    arrServerList = readDataFile(SERVER, true, errMsg);
    return arrServerList;
  }

  public ArrayList<Instance> createInstanceDataArrayList(StringBuffer errMsg)
  {
    arrInstanceList = readDataFile(INSTANCE, true, errMsg);
    return arrInstanceList;
  }

  /**
   * Older topologies have no DBInstance.conf, and validateFiles does not ask for it, so a missing
   * file gives an empty list without a message.
   */
  public ArrayList<DBInstance> createDBInstanceDataArrayList(StringBuffer errMsg)
  {
    arrDBInstanceList = readDataFile(DBINSTANCE, false, errMsg);
    return arrDBInstanceList;
  }

  private File getDataFile(RecordKind<?> kind)
  {
    return new File(topologyNameDirPath + "/" + kind.kindName + ".conf");
  }

  /**
   * A missing file gives an empty list, with a message in errMsg only when the file is required.
   */
  private <T> ArrayList<T> readDataFile(RecordKind<T> kind, boolean isRequired, StringBuffer errMsg)
  {
    if(debugLevel > 0) Log.debugLogAlways(className, "readDataFile", "", "", "Method Started for " + kind.kindName + ".conf of topology " + topologyName);

    File file = getDataFile(kind);
    if (!file.exists())
    {
      if (isRequired)
      {
        Log.errorLog(className, "readDataFile", "", "", file.getName() + " does not exist for topology " + topologyName);
        errMsg.append(file.getName() + " does not exist for topology " + topologyName);
      }
      return new ArrayList<T>();
    }
    return readRecords(file, kind.creator, kind.reader, errMsg);
  }

  /**
   * Reads one record a line, skipping blank lines. A line that setData rejects is skipped and
   * reported by its line number alone, because server records carry passwords.
   */
  static <T> ArrayList<T> readRecords(File file, Supplier<T> creator, BiPredicate<T, String> reader, StringBuffer errMsg)
  {
    ArrayList<T> records = new ArrayList<T>();
    try
    {
      List<String> lines = Files.readAllLines(file.toPath());
      for (int i = 0; i < lines.size(); i++)
      {
        if (lines.get(i).trim().isEmpty())
          continue;
        T record = creator.get();
        if (reader.test(record, lines.get(i)))
          records.add(record);
        else
        {
          Log.errorLog(className, "readRecords", "", "", "Invalid record at line " + (i + 1) + " of " + file.getName());
          errMsg.append("Invalid record at line " + (i + 1) + " of " + file.getName());
        }
      }
    }
    catch (IOException ex)
    {
      Log.stackTraceLog(className, "readRecords", "", "", "Exception in reading " + file, ex);
      errMsg.append("Exception in reading " + file.getName() + " due to " + ex);
    }
    return records;
  }

  /**
   * Loads Id.properties when present and raises the highest id of each kind to the highest id in
   * the list of that kind read so far. An id that is absent counts as -1.
   */
  public void initIdPropertyFile()
  {
    if(debugLevel > 0) Log.debugLogAlways(className, "initIdPropertyFile", "", "", "Method Started for topology " + topologyName);

    idProperties = new Properties();
    File idFile = new File(topologyNameDirPath + "/Id.properties");
    if (idFile.exists())
    {
      try (FileInputStream fis = new FileInputStream(idFile))
      {
        idProperties.load(fis);
      }
      catch (IOException ex)
      {
        Log.stackTraceLog(className, "initIdPropertyFile", "", "", "Exception in loading " + idFile, ex);
      }
    }
    raiseHighestId(TIER, arrTierList);
    raiseHighestId(SERVER, arrServerList);
    raiseHighestId(INSTANCE, arrInstanceList);
    raiseHighestId(DBINSTANCE, arrDBInstanceList);
  }

  private <T> void raiseHighestId(RecordKind<T> kind, ArrayList<T> records)
  {
    for (T record : records)
    {
      int id = kind.idGetter.applyAsInt(record);
      if (id > getHighestId(kind))
        idProperties.setProperty(kind.idKey, String.valueOf(id));
    }
  }

  private int getHighestId(RecordKind<?> kind)
  {
    return Integer.parseInt(idProperties.getProperty(kind.idKey, "-1"));
  }

  public void storePropertiesIntoFile()
  {
    if(debugLevel > 0) Log.debugLogAlways(className, "storePropertiesIntoFile", "", "", "Method Started for topology " + topologyName);

    File idFile = new File(topologyNameDirPath + "/Id.properties");
    createFileAndChangePermission(idFile);
    try (FileOutputStream fos = new FileOutputStream(idFile))
    {
      idProperties.store(fos, "Highest id given out of each kind");
    }
    catch (IOException ex)
    {
      Log.stackTraceLog(className, "storePropertiesIntoFile", "", "", "Exception in storing " + idFile, ex);
    }
  }

  /**
   * Creates the file when it is missing and sets its mode to rw-rw-r--. Returns true when the file
   * exists afterwards.
   */
  public static boolean createFileAndChangePermission(File file)
  {
    try
    {
      file.createNewFile();
      Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-rw-r--"));
    }
    catch (Exception ex)
    {
      Log.stackTraceLog(className, "createFileAndChangePermission", "", "", "Exception in creating " + file, ex);
    }
    return file.exists();
  }

  public TopologyDTO addTierInTopology(TopologyDTO topologyDTO)
  {
    arrTierList = readDataFile(TIER, false, topologyDTO.getErrMsg());
    return addRecord(topologyDTO, TIER, topologyDTO.getTier());
  }

  /**
   * The tier id that the caller set on the server is kept.
   */
  public TopologyDTO addServerInTopology(TopologyDTO topologyDTO)
  {
    arrServerList = readDataFile(SERVER, false, topologyDTO.getErrMsg());
    return addRecord(topologyDTO, SERVER, topologyDTO.getServer());
  }

  /**
   * The tier and server ids that the caller set on the instance are kept.
   */
  public TopologyDTO addInstanceInTopology(TopologyDTO topologyDTO)
  {
    arrInstanceList = readDataFile(INSTANCE, false, topologyDTO.getErrMsg());
    return addRecord(topologyDTO, INSTANCE, topologyDTO.getInstance());
  }

  public TopologyDTO addDBInstanceInTopology(TopologyDTO topologyDTO)
  {
    arrDBInstanceList = readDataFile(DBINSTANCE, false, topologyDTO.getErrMsg());
    return addRecord(topologyDTO, DBINSTANCE, topologyDTO.getDBInstance());
  }

  /**
   * Gives the object the next id of its kind, the highest given out plus one, appends its record
   * to its file, created when missing, and stores the id. The list of its kind must be read first.
   */
  private <T> TopologyDTO addRecord(TopologyDTO topologyDTO, RecordKind<T> kind, T object)
  {
    if(debugLevel > 0) Log.debugLogAlways(className, "addRecord", "", "", "Method Started for " + kind.kindName + " of topology " + topologyName);

    initIdPropertyFile();
    int id = getHighestId(kind) + 1;
    kind.idSetter.accept(object, id);
    File file = getDataFile(kind);
    try
    {
      createFileAndChangePermission(file);
      List<String> lines = Files.readAllLines(file.toPath());
      lines.add(object.toString());
      Files.write(file.toPath(), lines);
    }
    catch (IOException ex)
    {
      Log.stackTraceLog(className, "addRecord", "", "", "Exception in writing " + file, ex);
      topologyDTO.getErrMsg().append("Exception in adding " + kind.kindName + " due to " + ex);
      topologyDTO.setStatus(false);
      return topologyDTO;
    }
    idProperties.setProperty(kind.idKey, String.valueOf(id));
    storePropertiesIntoFile();
    logChange(kind.kindName + " " + id + " added to topology " + topologyName);
    topologyDTO.setStatus(true);
    return topologyDTO;
  }

  public TopologyDTO updateTierInTopology(TopologyDTO topologyDTO, String operation)
  {
    return updateRecord(topologyDTO, operation, TIER, topologyDTO.getTier());
  }

  public TopologyDTO updateServerInTopology(TopologyDTO topologyDTO, String operation)
  {
    return updateRecord(topologyDTO, operation, SERVER, topologyDTO.getServer());
  }

  public TopologyDTO updateInstanceInTopology(TopologyDTO topologyDTO, String operation)
  {
    return updateRecord(topologyDTO, operation, INSTANCE, topologyDTO.getInstance());
  }

  public TopologyDTO updateDBInstanceInTopology(TopologyDTO topologyDTO, String operation)
  {
    return updateRecord(topologyDTO, operation, DBINSTANCE, topologyDTO.getDBInstance());
  }

  /**
   * Rewrites the file of the object's kind: the record with the object's id is replaced by the
   * object's record for "MODIFY" and dropped for "DELETE", and every other line is written back as
   * it was. When no record has the id, the file stays as it was and status is false.
   */
  private <T> TopologyDTO updateRecord(TopologyDTO topologyDTO, String operation, RecordKind<T> kind, T object)
  {
    if(debugLevel > 0) Log.debugLogAlways(className, "updateRecord", "", "", "Method Started for " + operation + " of " + kind.kindName + " in topology " + topologyName);

    int id = kind.idGetter.applyAsInt(object);
    File file = getDataFile(kind);
    ArrayList<String> newLines = new ArrayList<String>();
    boolean isFound = false;
    try
    {
      if (file.exists())
      {
        for (String line : Files.readAllLines(file.toPath()))
        {
          T record = kind.creator.get();
          if (kind.reader.test(record, line) && kind.idGetter.applyAsInt(record) == id)
          {
            isFound = true;
            if (operation.equals("MODIFY"))
              newLines.add(object.toString());
          }
          else
            newLines.add(line);
        }
      }
      if (isFound)
        Files.write(file.toPath(), newLines);
    }
    catch (IOException ex)
    {
      Log.stackTraceLog(className, "updateRecord", "", "", "Exception in writing " + file, ex);
      topologyDTO.getErrMsg().append("Exception in updating " + kind.kindName + " due to " + ex);
      topologyDTO.setStatus(false);
      return topologyDTO;
    }
    if (!isFound)
    {
      Log.errorLog(className, "updateRecord", "", "", kind.kindName + " with id " + id + " does not exist in topology " + topologyName);
      topologyDTO.getErrMsg().append(kind.kindName + " with id " + id + " does not exist in topology " + topologyName);
      topologyDTO.setStatus(false);
      return topologyDTO;
    }
    logChange(operation + " of " + kind.kindName + " " + id + " in topology " + topologyName);
    topologyDTO.setStatus(true);
    return topologyDTO;
  }

  /**
   * Creates the four record files, keeping any that exist.
   */
  public void createFilesForTopology(StringBuffer errMsg)
  {
    for (RecordKind<?> kind : new RecordKind<?>[] {TIER, SERVER, INSTANCE, DBINSTANCE})
    {
      if (!createFileAndChangePermission(getDataFile(kind)))
      {
        Log.errorLog(className, "createFilesForTopology", "", "", "Unable to create " + kind.kindName + ".conf for topology " + topologyName);
        errMsg.append("Unable to create " + kind.kindName + ".conf for topology " + topologyName);
      }
    }
    logChange("Topology " + topologyName + " added");
  }

  public void deleteTopology(StringBuffer errMsg)
  {
    if (deleteDirectory(new File(topologyNameDirPath), errMsg))
      logChange("Topology " + topologyName + " deleted");
  }

  /**
   * Deletes every topology directory; the topology folder itself stays.
   */
  public void deleteAllTopologies(StringBuffer errMsg)
  {
    File[] topologyDirs = new File(topologyDirPath).listFiles(File::isDirectory);
    if (topologyDirs == null)
    {
      Log.errorLog(className, "deleteAllTopologies", "", "", "Topology directory does not exist = " + topologyDirPath);
      errMsg.append("Topology Directory does not exist");
      return;
    }
    for (File topologyDir : topologyDirs)
    {
      if (deleteDirectory(topologyDir, errMsg))
        logChange("Topology " + topologyDir.getName() + " deleted");
    }
  }

  /**
   * Deletes the directory with everything in it. Links inside are deleted, not followed.
   */
  private boolean deleteDirectory(File dir, StringBuffer errMsg)
  {
    try (Stream<Path> paths = Files.walk(dir.toPath()))
    {
      paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
    catch (IOException ex)
    {
      Log.stackTraceLog(className, "deleteDirectory", "", "", "Exception in deleting " + dir, ex);
    }
    if (dir.exists())
    {
      Log.errorLog(className, "deleteDirectory", "", "", "Unable to delete topology " + dir.getName());
      errMsg.append("Unable to delete topology " + dir.getName());
      return false;
    }
    return true;
  }

  /**
   * An existing target or a failed rename is reported in errMsg, and nothing changes.
   */
  public void renameTopology(StringBuffer errMsg, String newName)
  {
    File newDir = new File(topologyDirPath + "/" + newName);
    if (newDir.exists())
    {
      Log.errorLog(className, "renameTopology", "", "", "Topology " + newName + " already exists");
      errMsg.append("Topology " + newName + " already exists");
    }
    else if (!new File(topologyNameDirPath).renameTo(newDir))
    {
      Log.errorLog(className, "renameTopology", "", "", "Unable to rename topology " + topologyName + " to " + newName);
      errMsg.append("Unable to rename topology " + topologyName + " to " + newName);
    }
    else
      logChange("Topology " + topologyName + " renamed to " + newName);
  }

  private void logChange(String change)
  {
    Log.debugLogAlways(className, "logChange", "", "", change + " by " + loginName);
  }
}
