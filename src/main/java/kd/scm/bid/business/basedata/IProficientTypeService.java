package kd.scm.bid.business.basedata;

/**
 * 专业分类服务
 */
public interface IProficientTypeService {

    /**
     * 是否存在下级专业分类
     */
    boolean checkExistChildren(Object pk);

    /**
     * 是否被其他资料或单据引用
     */
    boolean checkRefrenced(Object pk);

    /**
     * 同一父节点下（根节点的父节点为0）是否已有其他同名的专业分类
     */
    boolean checkSameNameLevel(String name, Long parentId, Long id, String entityKey);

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
