/*
 * Holds every value needed to create one task as fifteen strings and one boolean, all fixed in the
 * constructor and read through getters. The id-like fields for reservation, group, client, sales
 * opportunity, marketing effort and vendor coop are plain strings, and any of them may be null.
 * toString prints the fields in declaration order, which differs from the constructor's parameter
 * order.
 */
package taskManager.model;

public class TaskOffline {

    private String name, description, type, priority, classification, travelType, dueDate, assignedAgent, agentId, reservationId,
            groupId, clientId, salesOpId, marketingEffId, vendorCoopId;
    /**
     * The only field that is not a string; it is a primitive, so it is never null and is false
     * unless passed as true.
     */
    private boolean pinned;


    /**
     * The parameter order differs from the field order. description is fourth after priority,
     * agentId and pinned come next, classification follows dueDate, and assignedAgent is last.
     * With fifteen string parameters, a misplaced argument still compiles, so a call must be
     * checked position by position.
     */
    public TaskOffline(String name, String type, String priority, String description, String agentId, boolean pinned,
                       String dueDate, String classification, String clientId, String travelType, String reservationId,
                       String groupId, String salesOpId, String marketingEffId, String vendorCoopId, String assignedAgent ) {

        this.name = name;
        this.description = description;
        this.type = type;
        this.priority = priority;
        this.classification = classification;
        this.travelType = travelType;
        this.dueDate = dueDate;
        this.assignedAgent = assignedAgent;
        this.agentId = agentId;
        this.reservationId = reservationId;
        this.groupId = groupId;
        this.clientId = clientId;
        this.salesOpId = salesOpId;
        this.marketingEffId = marketingEffId;
        this.vendorCoopId = vendorCoopId;
        this.pinned = pinned;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getPriority() {
        return priority;
    }

    public String getClassification() {
        return classification;
    }

    public String getTravelType() {
        return travelType;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getAssignedAgent() {
        return assignedAgent;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getReservationId() {
        return reservationId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getSalesOpId() {
        return salesOpId;
    }

    public String getMarketingEffId() {
        return marketingEffId;
    }

    public String getVendorCoopId() {
        return vendorCoopId;
    }

    public boolean isPinned() {
        return pinned;
    }

    @Override
    public String toString() {
        // Prints the fields in declaration order, starting with name and description and ending
        // with pinned.
        return "TaskOffline{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", type='" + type + '\'' +
                ", priority='" + priority + '\'' +
                ", classification='" + classification + '\'' +
                ", travelType='" + travelType + '\'' +
                ", dueDate='" + dueDate + '\'' +
                ", assignedAgent='" + assignedAgent + '\'' +
                ", agentId='" + agentId + '\'' +
                ", reservationId='" + reservationId + '\'' +
                ", groupId='" + groupId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", salesOpId='" + salesOpId + '\'' +
                ", marketingEffId='" + marketingEffId + '\'' +
                ", vendorCoopId='" + vendorCoopId + '\'' +
                ", pinned=" + pinned +
                '}';
    }
}
