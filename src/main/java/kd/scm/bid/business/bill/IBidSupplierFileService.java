package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应商投标文件服务：bid_supplier_file 每条记录是一个供应商在一个标段上的一类文件
 * （type：techFile、comFile、tenFile、otherFile），附件在它的附件面板上
 */
public interface IBidSupplierFileService {

    /**
     * 供应商在标段上该类文件的记录（只取给定字段），没有时为null
     */
    DynamicObject getOneFileRecordByIds(Long supplierId, Long sectionId, String type, String fields);
}
