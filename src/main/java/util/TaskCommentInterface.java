package util;

public interface TaskCommentInterface {
    /**
     * Identifies the comment to delete by entity id, not list position.
     */
    void deleteComment(int entityId);
}
