package util;

public interface TaskCommentInterface {
    /**
     * Identifies the comment to delete by its list position.
     */
    void deleteComment(int position);
}
