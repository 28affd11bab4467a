/*
 * Holds one message's fields, set one by one; only the recipients, operation, template scene,
 * notify type and content URL have getters, so a test reading sent messages sees just those.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

/** Stand-in for the host platform: a message for the message center. */
public class MessageInfo {

    private String type;
    private Long senderId;
    private String senderName;
    private List<Long> userIds;
    private Long bizDataId;
    private String entityNumber;
    private String operation;
    private String title;
    private String content;
    private String tplScene;
    private String notifyType;
    private String contentUrl;
    private String tag;

    public void setType(String type) {
        this.type = type;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTplScene() {
        return tplScene;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
