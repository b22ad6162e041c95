/*
 * Receives swipe-menu actions, each identified by its target list position.
 */
package util;

public interface SwipeMenuListener {

    void onClickPin(int position);

    void onClickComment(int position);

    void onClickAttachment(int position);

    void onClickManage(int position);
}
