package kd.scm.bid.business.bill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 立项转办服务
 */
public interface IBidTransferService {

    /**
     * 按id加载立项
     */
    DynamicObject[] getBidProjectByIdsAndFields(List<Object> bidProjectIds, String selectProperties);

    /**
     * 立项的领导小组用户（键"leaderUser"+立项id）和经办人用户（键"user"+立项id）
     */
    Map<String, List<Object>> getBidProjectMemberEntryUserMap(DynamicObject[] bidProjects);

    /**
     * 把立项领导小组和经办人中的转办前人员换成转办后人员并保存
     */
    void updateBidProjectMemberEntityUser(DynamicObject[] bidProjects, Object oldMember, Object newMember);
}
