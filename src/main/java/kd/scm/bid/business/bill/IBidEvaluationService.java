package kd.scm.bid.business.bill;

/**
 * 评标服务
 */
public interface IBidEvaluationService {
}
