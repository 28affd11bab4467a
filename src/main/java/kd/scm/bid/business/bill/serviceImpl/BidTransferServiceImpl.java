/*
 * Moves project member assignments from one user to another across several projects of one
 * application. appId is fixed when the service is built and prefixes the project form key.
 * getBidProjectMemberEntryUserMap lists the current leader users and member users of each project.
 * updateBidProjectMemberEntityUser replaces the old user in both member lists and saves every
 * project passed in.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidTransferService;

public class BidTransferServiceImpl implements IBidTransferService {

    private final String appId;

    public BidTransferServiceImpl(String appId) {
        this.appId = appId;
    }

    @Override
    public DynamicObject[] getBidProjectByIdsAndFields(List<Object> bidProjectIds, String selectProperties) {
        return BusinessDataServiceHelper.load(appId + "_project", selectProperties,
                new QFilter[] { new QFilter("id", "in", bidProjectIds) });
    }

    @Override
    public Map<String, List<Object>> getBidProjectMemberEntryUserMap(DynamicObject[] bidProjects) {
        // Keys join a prefix with the project pk, so each project has two entries. For example, pk
        // 100 gives "leaderUser100" and "user100".
        Map<String, List<Object>> userMap = new HashMap<>();
        for (DynamicObject bidProject : bidProjects) {
            Object pk = bidProject.getPkValue();
            userMap.put("leaderUser" + pk, listUserIds(bidProject, "memberleaderentity", "userleader"));
            userMap.put("user" + pk, listUserIds(bidProject, "memberentity", "user"));
        }
        return userMap;
    }

    @Override
    public void updateBidProjectMemberEntityUser(DynamicObject[] bidProjects, Object oldMember, Object newMember) {
        for (DynamicObject bidProject : bidProjects) {
            replaceUser(bidProject, "memberleaderentity", "userleader", oldMember, newMember);
            replaceUser(bidProject, "memberentity", "user", oldMember, newMember);
        }
        // All projects are saved, including those where no member matched.
        SaveServiceHelper.save(bidProjects);
    }

    private List<Object> listUserIds(DynamicObject bidProject, String entryKey, String userKey) {
        List<Object> userIds = new ArrayList<>();
        for (DynamicObject member : bidProject.getDynamicObjectCollection(entryKey)) {
            DynamicObject user = member.getDynamicObject(userKey);
            // Member rows without a user are skipped, so the lists hold only real user ids.
            if (user != null) {
                userIds.add(user.getPkValue());
            }
        }
        return userIds;
    }

    private void replaceUser(DynamicObject bidProject, String entryKey, String userKey, Object oldMember, Object newMember) {
        for (DynamicObject member : bidProject.getDynamicObjectCollection(entryKey)) {
            DynamicObject user = member.getDynamicObject(userKey);
            // The match uses equals against the user's pk, so oldMember must have the same type as
            // that pk; for example, a Long pk never equals a String. newMember is written as
            // given.
            if (user != null && oldMember.equals(user.getPkValue())) {
                member.set(userKey, newMember);
            }
        }
    }
}
