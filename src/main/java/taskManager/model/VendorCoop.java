/*
 * Holds one vendor co-op record: ids, vendor name and start and end dates as strings, plus an
 * amount. All are set in the constructor and only read through getters. The amount is a boxed
 * Integer, so it can be null where a caller supplied none.
 */
package taskManager.model;

public class VendorCoop {

    private String id, agentId, vendorId, startDate, endDate, vendorName;
    private Integer amount;


    /**
     * The order is id, agentId, vendorId, startDate, endDate, vendorName, then the Integer amount;
     * the six strings must keep their positions.
     */
    public VendorCoop(String id, String agentId, String vendorId, String startDate, String endDate, String vendorName, Integer amount) {
        this.id = id;
        this.agentId = agentId;
        this.vendorId = vendorId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.vendorName = vendorName;
        this.amount = amount;
    }

    public String getId() {
        return id;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getVendorId() { return vendorId; }

    public String getStartDate() { return startDate; }

    public String getEndDate() {
        return endDate;
    }

    public String getVendorName(){return vendorName; }

    public Integer getAmount(){ return amount; }
}
