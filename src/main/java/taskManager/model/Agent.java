package taskManager.model;

/**
 * An agent a task can be assigned to, as sent by TasksMobile/assignedAgents.
 */
public class Agent {

    private int agentId;
    private String agentName;

    public Agent(int agentId, String agentName) {
        this.agentId = agentId;
        this.agentName = agentName;
    }

    public int getAgentId() {
        return agentId;
    }

    public String getAgentName() {
        return agentName;
    }
}
