/*
 * Builds a topology named Example one step at a time, each step a job run through
 * TopologyDTO.getTopologyObject. ADD_TOPOLOGY creates the topology's record files. Each later add
 * stores one object and gives it an id, and the next object takes that id as its parent id, so the
 * adds must run in this order. A fresh DTO then loads the structure and prints its names and any
 * messages.
 */
import com.dorrerio.topology.bean.Instance;
import com.dorrerio.topology.bean.Server;
import com.dorrerio.topology.bean.Tier;
import com.dorrerio.topology.bean.TopologyDTO;

/**
 * Adds a topology with one tier, server and instance, then loads it and prints their names.
 * Run: java -Dwork.path=DIR -cp target/classes examples/TopologyExample.java
 */
public class TopologyExample
{
  public static void main(String[] args)
  {
    TopologyDTO dto = run("ADD_TOPOLOGY");

    Tier tier = new Tier();
    tier.setTierName("Web");
    dto.setTier(tier);
    run(dto, "ADD_TIER");

    Server server = new Server(false);
    server.setServerName("web1.example.com");
    server.setServerDisplayName("web1");
    // Read only after ADD_TIER has run, because the add sets the new id on this same tier object.
    server.setTierId(tier.getTierId());
    dto.setServer(server);
    run(dto, "ADD_SERVER");

    Instance instance = new Instance(false);
    instance.setInstanceName("shop");
    instance.setInstanceDisplayName("Shop");
    instance.setTierId(tier.getTierId());
    // The server likewise got its id from ADD_SERVER just before.
    instance.setServerId(server.getServerId());
    dto.setInstance(instance);
    run(dto, "ADD_INSTANCE");

    TopologyDTO loaded = run("TOPOLOGY_STRUCTURE");
    System.out.println("Tiers: " + loaded.getAllTierNames());
    System.out.println("Servers: " + loaded.getAllServerNames());
    System.out.println("Instances: " + loaded.getAllInstanceNames());
    System.out.println("Messages: " + loaded.getErrMsg());
  }

  /**
   * A new DTO carries only the topology name, which is enough to add the topology or load its
   * structure.
   */
  private static TopologyDTO run(String operationName)
  {
    TopologyDTO dto = new TopologyDTO();
    dto.setTopologyName("Example");
    return run(dto, operationName);
  }

  private static TopologyDTO run(TopologyDTO dto, String operationName)
  {
    // The returned DTO holds the job's status and its messages in errMsg.
    dto.setOperationName(operationName);
    return dto.getTopologyObject();
  }
}
