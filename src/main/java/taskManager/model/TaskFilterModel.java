/*
 * Holds a task filter's settings and its matching tasks. The flags onDashboard and
 * includeCompleted and the count tasksCount are kept as strings exactly as given, not parsed into
 * booleans or numbers. tasksCount is stored separately and nothing ties it to taskList's size.
 */
package taskManager.model;

import java.util.ArrayList;

public class TaskFilterModel {



    private String id, name, description, color, onDashboard, includeCompleted;
    private String tasksCount;
    /**
     * Stored by reference and returned as is by getTaskList, so changes a caller makes to the list
     * show through this object.
     */
    private ArrayList<TaskModel> taskList;


    /**
     * The seven strings come first in the order id, name, description, color, onDashboard,
     * includeCompleted, tasksCount, followed by the task list.
     */
    public TaskFilterModel(String id, String name, String description, String color, String onDashboard, String includeCompleted, String tasksCount, ArrayList<TaskModel> taskList) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.color = color;
        this.onDashboard = onDashboard;
        this.includeCompleted = includeCompleted;
        this.tasksCount = tasksCount;
        this.taskList = taskList;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getColor() {
        return color;
    }

    public String getOnDashboard() {
        return onDashboard;
    }

    public String getIncludeCompleted() {
        return includeCompleted;
    }

    public String getTasksCount() {
        return tasksCount;
    }

    public ArrayList<TaskModel> getTaskList() {
        return taskList;
    }

    @Override
    public String toString() {
        // The list is printed through ArrayList.toString, so each TaskModel appears through its
        // own toString, under the label tasksList.
        return "TaskFilterModel{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", color='" + color + '\'' +
                ", onDashboard='" + onDashboard + '\'' +
                ", includeCompleted='" + includeCompleted + '\'' +
                ", tasksCount='" + tasksCount + '\'' +
                ", tasksList='" + taskList + '\'' +
                '}';
    }
}
