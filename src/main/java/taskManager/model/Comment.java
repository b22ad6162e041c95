/*
 * Holds one comment: its id, text, author id, photo URL, author name and date, all as strings set
 * only in the constructor. The date is kept as given and never parsed, and toString prints every
 * field.
 */
package taskManager.model;

public class Comment {

    private String id, comment, agentId, agentPhotoUrl, agentName, date;


    /**
     * All six parameters are strings, so a swapped argument goes unnoticed; the order is id,
     * comment, agentId, agentPhotoUrl, agentName, date.
     */
    public Comment(String id, String comment, String agentId, String agentPhotoUrl, String agentName, String date) {
        this.id = id;
        this.comment = comment;
        this.agentId = agentId;
        this.agentPhotoUrl = agentPhotoUrl;
        this.agentName = agentName;
        this.date = date;

    }

    public String getId() {
        return id;
    }

    public String getComment() {
        return comment;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getAgentPhotoUrl() {
        return agentPhotoUrl;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "Comment{" +
                "id='" + id + '\'' +
                ", comment='" + comment + '\'' +
                ", agentId='" + agentId + '\'' +
                ", agentPhotoUrl='" + agentPhotoUrl + '\'' +
                ", agentName='" + agentName + '\'' +
                ", date='" + date + '\'' +
                '}';
    }
}
