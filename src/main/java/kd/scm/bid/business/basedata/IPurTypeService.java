package kd.scm.bid.business.basedata;

/**
 * 采购类型服务
 */
public interface IPurTypeService {

    /**
     * 是否存在下级采购类型
     */
    boolean checkExistChildren(Object pk);

    /**
     * 启用
     */
    void saveEnable(Object pk);

    /**
     * 禁用
     */
    void saveDisable(Object pk);

    /**
     * 按是否存在下级，更新父节点的末级标识
     */
    void saveParentIsLeafStatus(Object parentPk);
}
