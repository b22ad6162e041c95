/*
 * Holds the id, agent id, file name and file type of an attachment as strings. They are set once
 * in the constructor and only read through getters, since no setters exist; toString prints all
 * four.
 */
package taskManager.model;

public class Attachment {

    private String id;
    private String agentId;
    private String fileName;
    private String fileType;


    /**
     * All four parameters are strings, so the call site must keep this order: id, agentId,
     * fileName, fileType.
     */
    public Attachment(String id, String agentId, String fileName, String fileType) {
        this.id = id;
        this.agentId = agentId;
        this.fileName = fileName;
        this.fileType = fileType;
    }

    public String getId() {
        return id;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    @Override
    public String toString() {
        return "Attachment{" +
                "id='" + id + '\'' +
                ", agentId='" + agentId + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileType='" + fileType + '\'' +
                '}';
    }

}
