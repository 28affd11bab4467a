package kd.scm.bid.business.bill;

/**
 * 标书编制服务
 */
public interface IBidDocumentService {
}
