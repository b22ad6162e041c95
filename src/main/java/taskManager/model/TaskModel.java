package taskManager.model;

import java.util.ArrayList;

/**
 * Plays two roles. A task, as parsed by DataManager and listed by TaskItemsActivity; or a
 * dashboard tile for TaskAdapter, which reads viewType (0 = task category, 1 = task filter), the
 * title, the count text, the colour or colour slot, and the tasks the tile opens.
 */
public class TaskModel {

    private String id, name, description, type, priority, classification, travelType, dueDate,
            completedDate, reference, assignedAgent;
    private boolean pinned;
    private ArrayList<Comment> comments;
    private ArrayList<Attachment> attachments;

    /**
     * Read directly by TaskAdapter. Only 0 and 1 are drawn.
     */
    public int viewType;
    private String title, numberOfTask, color;
    private int index;
    private ArrayList<TaskModel> taskItems;

    /**
     * A task. Every caller passes false for the flag after pinned and nothing reads it back, so it
     * is not kept. completedDate is null outside the completed list.
     */
    public TaskModel(String id, String name, String description, String type, String priority, String classification, String travelType, String dueDate, String completedDate, String reference, String assignedAgent, boolean pinned, boolean flag, ArrayList<Comment> comments, ArrayList<Attachment> attachments) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.priority = priority;
        this.classification = classification;
        this.travelType = travelType;
        this.dueDate = dueDate;
        this.completedDate = completedDate;
        this.reference = reference;
        this.assignedAgent = assignedAgent;
        this.pinned = pinned;
        this.comments = comments;
        this.attachments = attachments;
    }

    /**
     * A dashboard tile. numberOfTask is text because it goes straight to setText. A category tile
     * (viewType 0) is coloured by its index and has a null color; a filter tile (viewType 1) by
     * color, "#RRGGBB".
     */
    public TaskModel(int viewType, String title, String numberOfTask, String color, int index, ArrayList<TaskModel> taskItems) {
        this.viewType = viewType;
        this.title = title;
        this.numberOfTask = numberOfTask;
        this.color = color;
        this.index = index;
        this.taskItems = taskItems;
    }

    /**
     * Numeric text: callers pass it to Integer.parseInt.
     */
    public String getId() {
        return id;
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

    public String getCompletedDate() {
        return completedDate;
    }

    public String getReference() {
        return reference;
    }

    public String getAssignedAgent() {
        return assignedAgent;
    }

    public boolean isPinned() {
        return pinned;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public String getTitle() {
        return title;
    }

    public String getNumberOfTask() {
        return numberOfTask;
    }

    public String getColor() {
        return color;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the list itself, not a copy.
     */
    public ArrayList<TaskModel> getTaskItems() {
        return taskItems;
    }
}
