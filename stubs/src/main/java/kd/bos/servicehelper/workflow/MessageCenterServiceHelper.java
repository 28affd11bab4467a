package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Stand-in for the host platform: the message center. It sends nothing anywhere; each message is
 * kept in a list that a test can read (getSentMessages) and clear (clearSentMessages).
 */
public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = new ArrayList<>();

    public static synchronized void sendMessage(MessageInfo message) {
        SENT.add(message);
    }

    public static synchronized List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }

    public static synchronized void clearSentMessages() {
        SENT.clear();
    }
}
