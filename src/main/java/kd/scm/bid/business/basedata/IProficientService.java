package kd.scm.bid.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 评标专家服务
 */
public interface IProficientService {

    /**
     * 专家是否被其他单据引用
     */
    boolean checkRefByBill(Long proficientId);

    /**
     * 同一业务单元下“手机号+专家姓名”是否唯一
     *
     * @return true-唯一;false-重复
     */
    boolean checkUniqueNameAndTelephone(String entityKey, Long id, String name, String telephone, Long orgId);

    /**
     * 更新使用该专业分类的专家上的专业分类名称
     */
    void updateProficientMajorTypeNames(long majorTypeId);

    /**
     * 把专家记入立项的项目专家（bid_proficientpro：proficient、bidproject），已记入的不重复
     */
    void insertProficientProByIds(Long proficientId, DynamicObject project);

    /**
     * 删除专家在立项上的项目专家记录
     */
    void deleteProficientProByField(Long proficientId, DynamicObject project);
}
