package kd.scm.bid.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Attachments of bills. An attachment on the attachment panel of a bill is a bos_attachment entry:
 * entitynum (the bill's entity), interid (the bill's id, as text), attachmentpanel (the panel key),
 * with the file's name, url and size.
 */
public class BidFileHelper {

    private static final String ATTACHMENT = "bos_attachment";

    /**
     * Puts the given files (attachment base data: name, url, size) on the panel of the bill.
     */
    public static void entryToPanelAttachment(List<DynamicObject> files, String entityNum, Object billId, String panel) {
        List<DynamicObject> attachments = new ArrayList<>();
        for (DynamicObject file : files) {
            attachments.add(newAttachment(entityNum, billId, panel, file));
        }
        // With no files, an empty set is saved.
        SaveServiceHelper.save(attachments.toArray(new DynamicObject[0]));
    }

    /**
     * Makes the panel of bill B hold the same attachments as the panel of bill A (B's own ones are
     * replaced).
     */
    public static void synFileFromAToB(String entityA, Object billIdA, String panelA, String entityB, Object billIdB, String panelB) {
        // The sources are read before B's panel is cleared. So when A and B are the same panel,
        // its files are remade instead of lost.
        DynamicObject[] sources = BusinessDataServiceHelper.load(ATTACHMENT, "name,url,size", panelFilter(entityA, billIdA, panelA));
        DeleteServiceHelper.delete(ATTACHMENT, panelFilter(entityB, billIdB, panelB));
        List<DynamicObject> attachments = new ArrayList<>();
        for (DynamicObject source : sources) {
            attachments.add(newAttachment(entityB, billIdB, panelB, source));
        }
        SaveServiceHelper.save(attachments.toArray(new DynamicObject[0]));
    }

    /**
     * Adds to the panel of bill B a copy of every attachment on the panel of bill A (B's own ones stay).
     */
    public static void copyFileFromAToB(String entityA, Object billIdA, String panelA, String entityB, Object billIdB, String panelB) {
        List<DynamicObject> attachments = new ArrayList<>();
        // B's attachments are not compared, so copying twice gives each file twice.
        for (DynamicObject source : BusinessDataServiceHelper.load(ATTACHMENT, "name,url,size", panelFilter(entityA, billIdA, panelA))) {
            attachments.add(newAttachment(entityB, billIdB, panelB, source));
        }
        SaveServiceHelper.save(attachments.toArray(new DynamicObject[0]));
    }

    private static QFilter[] panelFilter(String entityNum, Object billId, String panel) {
        // "interid" holds the bill id as text, so the id is compared through String.valueOf, e.g.
        // 42L as "42".
        return new QFilter[] { new QFilter("entitynum", "=", entityNum), new QFilter("interid", "=", String.valueOf(billId)),
                new QFilter("attachmentpanel", "=", panel) };
    }

    private static DynamicObject newAttachment(String entityNum, Object billId, String panel, DynamicObject file) {
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT);
        attachment.set("entitynum", entityNum);
        attachment.set("interid", String.valueOf(billId));
        attachment.set("attachmentpanel", panel);
        attachment.set("name", file.get("name"));
        attachment.set("url", file.get("url"));
        attachment.set("size", file.get("size"));
        // The copy gets its own creation time, not the source's.
        attachment.set("createtime", new Date());
        return attachment;
    }
}
