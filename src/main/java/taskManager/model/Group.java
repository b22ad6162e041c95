/*
 * Holds one group as ten string fields set only in the constructor and read through getters. The
 * departure and return dates are kept as raw strings with no parsing or checks, and the class has
 * no toString.
 */
package taskManager.model;

public class Group {

    private String id;
    private String name;
    private String agentId;
    private String groupType;
    private String groupNumber;
    private String departureDate;
    private String returnDate;
    private String destination;
    private String shipName;
    private String vendorName;

    /**
     * Takes ten strings in the order id, name, agentId, groupType, groupNumber, departureDate,
     * returnDate, destination, shipName, vendorName. Since every parameter has the same type, a
     * misordered call still compiles.
     */
    public Group(String id, String name, String agentId, String groupType, String groupNumber, String departureDate, String returnDate, String destination, String shipName, String vendorName){
        this.id = id;
        this.name = name;
        this.agentId = agentId;
        this.groupType = groupType;
        this.groupNumber = groupNumber;
        this.departureDate = departureDate;
        this.returnDate = returnDate;
        this.destination = destination;
        this.shipName = shipName;
        this.vendorName = vendorName;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getGroupType() {
        return groupType;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public String getDepartureDate() {
        return departureDate;
    }

    public String getReturnDate() {
        return returnDate;
    }

    public String getDestination() {
        return destination;
    }

    public String getShipName() {
        return shipName;
    }

    public String getVendorName(){ return vendorName; }
}
