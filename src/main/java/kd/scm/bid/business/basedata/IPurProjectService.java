package kd.scm.bid.business.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 采购项目服务
 */
public interface IPurProjectService {

    /**
     * 采购项目所在整棵项目树（根节点及其全部下级）的id
     */
    List<Long> getAllPurProjectTree(DynamicObject purProject);

    /**
     * 采购项目修改后，更新其同步的项目主数据的编码和名称
     */
    void updateBdProjectByPurProject(DynamicObject purProject);

    /**
     * 将采购项目同步到项目主数据
     *
     * @param source 项目主数据的来源
     */
    void exportPurProjectToSysProject(DynamicObject purProject, String source);
}
