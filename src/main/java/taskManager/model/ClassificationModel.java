/*
 * Carries classification entries through four constructors, each filling a different subset of
 * fields. Any field a constructor does not take stays null, so a getter may return null depending
 * on how the object was built. The values are read-only strings plus one Integer.
 */
package taskManager.model;

public class ClassificationModel {

    private String id, title, name, startDate, endDate, clientName, vendorName, groupNumber;
    private Integer amount;


    /**
     * Fills id, title, name, vendorName and groupNumber; the dates, clientName and amount stay
     * null.
     */
    public ClassificationModel(String id, String title, String name, String vendorName, String groupNumber) {
        this.id = id;
        this.title = title;
        this.name = name;
        this.vendorName = vendorName;
        this.groupNumber = groupNumber;
    }

    /**
     * Tells apart from the five-string constructor only by argument count; here the third and
     * fourth arguments are the start and end dates, and id stays null.
     */
    public ClassificationModel(String title, String name, String startDate, String endDate){
        this.title = title;
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Sets only title, name and clientName; every other getter returns null.
     */
    public ClassificationModel(String title, String name, String clientName){
        this.title = title;
        this.name = name;
        this.clientName = clientName;
    }

    /**
     * Here vendorName is the third argument, whereas the five-string constructor takes name there.
     * The amount is a boxed Integer, so it may be null.
     */
    public ClassificationModel(String id, String title, String vendorName, String startDate, String endDate, Integer amount){
        this.id = id;
        this.title = title;
        this.vendorName = vendorName;
        this.startDate = startDate;
        this.endDate = endDate;
        this.amount = amount;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getClientName() {
        return clientName;
    }

    public Integer getAmount() {
        return amount;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getVendorName(){return vendorName; }

    public String getGroupNumber(){return groupNumber;}

}
