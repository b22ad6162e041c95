/*
 * Holds a sales opportunity as seven strings fixed in the constructor and read through getters. It
 * keeps the client's id and display name side by side, so callers can show the name without a
 * second lookup. The estimated dates stay unparsed strings.
 */
package taskManager.model;

public class SalesOpportunity {


    private String id;
    private String agentId;
    private String clientId;
    private String name;
    private String estimatedTravelDate;
    private String estimatedCloseDate;
    private String clientName;


    /**
     * The order is id, agentId, clientId, name, estimatedTravelDate, estimatedCloseDate,
     * clientName; all seven are strings, so positions must match.
     */
    public SalesOpportunity(String id, String agentId, String clientId, String name, String estimatedTravelDate, String estimatedCloseDate, String clientName) {
        this.id = id;
        this.agentId = agentId;
        this.clientId = clientId;
        this.name = name;
        this.estimatedTravelDate = estimatedTravelDate;
        this.estimatedCloseDate = estimatedCloseDate;
        this.clientName = clientName;
    }

    public String getId() {
        return id;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getName() {
        return name;
    }

    public String getEstimatedTravelDate() {
        return estimatedTravelDate;
    }

    public String getEstimatedCloseDate() {
        return estimatedCloseDate;
    }

    public String getClientName() {
        return clientName;
    }

}
