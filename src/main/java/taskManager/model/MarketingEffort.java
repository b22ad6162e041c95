package taskManager.model;

/**
 * The dates are stored as plain text and are not parsed or compared.
 */
public class MarketingEffort {

    private String id, name, startDate, endDate;

    /**
     * agentId is taken in the order the server sends it, but nothing reads it, so it is not kept.
     */
    public MarketingEffort(String id, String agentId, String name, String startDate, String endDate) {
        this.id = id;
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
