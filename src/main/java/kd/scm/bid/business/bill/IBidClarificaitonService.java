package kd.scm.bid.business.bill;

/**
 * 招标交底服务
 */
public interface IBidClarificaitonService {
}
