/*
 * Packs the edited values of one existing task into final fields that are set once in the
 * constructor. It has no getters, so within the shown code the values come back out only through
 * toString. The snake_case names task_id, agent_id and due_date are used as they stand.
 */
package taskManager.model;

public class TaskUpdate {

    private final String name;
    private final String type;
    private final String priority;
    private final String task_id;
    private final String description;
    private final String agent_id;
    private final boolean pinned;
    private final String due_date;
    private final String classification;


    /**
     * task_id comes fourth, after priority. pinned is a primitive boolean, while every other
     * argument is a string that may be null.
     */
    public TaskUpdate(String name, String type, String priority, String task_id,
                      String description, String agent_id, boolean pinned, String due_date,
                      String classification) {
        this.name = name;
        this.type = type;
        this.priority = priority;
        this.task_id = task_id;
        this.description = description;
        this.agent_id = agent_id;
        this.pinned = pinned;
        this.due_date = due_date;
        this.classification = classification;
    }

    @Override
    public String toString() {
        return "TaskUpdate{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", priority='" + priority + '\'' +
                ", task_id='" + task_id + '\'' +
                ", description='" + description + '\'' +
                ", agent_id='" + agent_id + '\'' +
                ", pinned=" + pinned +
                ", due_date='" + due_date + '\'' +
                ", classification='" + classification + '\'' +
                '}';
    }

}
