/*
 * Validates evaluation templates on submit: a validator registered by the plug-in walks each
 * template's entries and their scoring rows. It checks that every row has a category, an item and
 * a positive standard score or weight, depending on the score mode. It also totals those values by
 * technical and commercial category. When every row passes, the totals are checked against the
 * scoring scheme: 100 points or a weight of 1 for the whole template, or for each part separately
 * when the template is scored by part. Errors are attached to the failing data entity rather than
 * thrown, so every template in a batch gets its own messages.
 */
package kd.scm.bid.opplugin.bill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.EvalItemType;
import kd.scm.bid.common.enums.ScoreMode;
import kd.scm.bid.common.enums.ScoreType;

/**
 * @Description 评标模版操作插件
 */
public class BidEvalTemplateOperationServicePlugIn extends AbstractOperationServicePlugIn {

    /**
     * Declares the row fields and the evaluation type read by the validator, so that the operation
     * loads them together with the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("item");
        e.getFieldKeys().add("score");
        e.getFieldKeys().add("weight");
        e.getFieldKeys().add("evaltype");
    }

    /**
     * Registers the validator that holds all the template checks of this plug-in.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new Validator4BidEvalTemplate());
    }

    /**
     * Checks each template in the batch on its own: the sums and the correctness flag are created
     * anew for every template, so one bad template does not change the checks of another.
     */
    private static class Validator4BidEvalTemplate extends AbstractValidator {
        @Override
        public void validate() {
            /*获取操作标识*/
            final String key = this.getOperateKey();
            // The first test is implied by the second, so the checks run only for the submit
            // operation; save and every other operation pass without validation.
            if (!StringUtils.equals("save", key) && StringUtils.equals("submit", key)) {
                /*获取数据包*/
                final ExtendedDataEntity[] dataEntities = getDataEntities();
                for (int i = 0; i < dataEntities.length; i++) {
                    final DynamicObject data = dataEntities[i].getDataEntity();
                    final String evalType = (String) dataEntities[i].getValue("evaltype");
                    final DynamicObjectCollection entityColls = data.getDynamicObjectCollection("entryentity");
                    // The score mode decides whether rows are checked on their standard score or
                    // on their weight; a mode matching neither skips both the row value check and
                    // the sums.
                    String scoremode = data.get("scoremode").toString();
                    BigDecimal technicalSum = new BigDecimal(0);/*技术标部分*/
                    BigDecimal commercialSum = new BigDecimal(0);/*商务标部分*/

                    // Cleared by any row-level failure; when false, the total checks below are
                    // skipped, so a template with row errors gets no total errors as well.
                    boolean iscorrect = true;//评标项是否正确

                    String scoretype = (String) dataEntities[i].getValue("scoretype");
                    for (int j = 0; j < entityColls.size(); j++) {
                        DynamicObject entityData = entityColls.get(j);
                        // When scored by part, the first entry is taken as the technical part and
                        // every later entry as the commercial part. This label only names the part
                        // in the empty-entry message, while the sums below follow each row's own
                        // type field.
                        String entryType = EvalItemType.DEFAULT.getVal();
                        if (ScoreType.PART.getVal().equals(scoretype)) {
                            if (0 == j) {
                                entryType = EvalItemType.TECHNICAL.getVal();
                            } else {
                                entryType = EvalItemType.COMMERCIAL.getVal();
                            }
                        }
                        final DynamicObjectCollection colls = entityData.getDynamicObjectCollection("subentryentity");
                        // An entry with no rows stops the scan of this template: the break leaves
                        // the later entries unchecked and the flag false, so no total check
                        // follows. Under total scoring the message prefix stays empty.
                        if (0 == colls.size()) {
                            String msg = "";

                            if (entryType != null && ScoreType.PART.getVal().equals(scoretype)) {
                                if (EvalItemType.TECHNICAL.getVal().equals(entryType)) {
                                    msg = EvalItemType.TECHNICAL.getAlias();
                                } else {
                                    msg = EvalItemType.COMMERCIAL.getAlias();
                                }
                            }
                            addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("%s评标项为空，不允许提交。", "BidEvalTemplateOperationServicePlugIn_19", "scm-bid-opplugin",
                                    new Object[0]), msg));
                            iscorrect = false;
                            break;
                        }
                        // Every field of a row is checked before moving on, so one row can yield
                        // several messages; row numbers in the messages are one-based, so the
                        // first row is reported as 1.
                        for (int z = 0; z < colls.size(); z++) {
                            DynamicObject coll = colls.get(z);
                            if (StringUtils.isBlank(coll.getString("type"))) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("请填写评标项区域的第%s行“类别”字段。", "BidEvalTemplateOperationServicePlugIn_20", "scm-bid-opplugin",
                                        new Object[0]), z + 1));
                                iscorrect = false;
                            }
                            if (StringUtils.isBlank(coll.getString("item"))) {
                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("请填写评标项区域的第%s行“评分项”字段。", "BidEvalTemplateOperationServicePlugIn_21", "scm-bid-opplugin",
                                        new Object[0]), z + 1));
                                iscorrect = false;
                            }
                            BigDecimal obj;
                            // In standard mode the score must be above zero and is added to the
                            // technical or commercial sum by the row's type; a row of any other
                            // type passes this check but counts toward neither sum.
                            if (ScoreMode.STANDARD.getVal().equals(scoremode)) {
                                obj = coll.getBigDecimal("score");
                                if (obj.doubleValue() <= 0.0D) {
                                    addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("请填写评标项区域的第%s行“标准分”字段。", "BidEvalTemplateOperationServicePlugIn_22", "scm-bid-opplugin",
                                            new Object[0]), z + 1));
                                    iscorrect = false;
                                }
                                String type = coll.getString("type");
                                if (EvalItemType.TECHNICAL.getVal().equals(type)) {
                                    technicalSum = technicalSum.add(obj);
                                } else if (EvalItemType.COMMERCIAL.getVal().equals(type)) {
                                    commercialSum = commercialSum.add(obj);
                                }
                            } else if (ScoreMode.WEIGHT.getVal().equals(scoremode)) {
                                // Weight mode mirrors the score branch, but weights are fractions,
                                // so a full set must total 1 rather than 100.
                                obj = coll.getBigDecimal("weight");
                                if (obj.doubleValue() <= 0.0D) {
                                    addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("请填写评标项区域的第%s行“所占权重”字段。", "BidEvalTemplateOperationServicePlugIn_23", "scm-bid-opplugin",
                                            new Object[0]), z + 1));
                                    iscorrect = false;
                                }
                                String type = coll.getString("type");
                                if (EvalItemType.TECHNICAL.getVal().equals(type)) {
                                    technicalSum = technicalSum.add(obj);
                                } else if (EvalItemType.COMMERCIAL.getVal().equals(type)) {
                                    commercialSum = commercialSum.add(obj);
                                }
                            }
                        }
                    }

                    //如果所有评标项是对的继续校验总评分的逻辑
                    if (!iscorrect) {
                        continue;
                    }
                    // Total scoring: both sums together must make the full mark, e.g. technical 60
                    // plus commercial 40 gives 100 and passes, while 60 plus 30 fails.
                    // BigDecimal.compareTo ignores scale, so 100.00 also matches 100.
                    if (ScoreType.SUM.getVal().equals(scoretype)) {
                        if (ScoreMode.STANDARD.getVal().equals(scoremode)) {
                            BizLog.log(String.format(ResManager.loadKDString("评标模版提交分数校验:%s", "BidEvalTemplateOperationServicePlugIn_24", "scm-bid-opplugin", new Object[0]), technicalSum.add(commercialSum).doubleValue()));
                            if (technicalSum.add(commercialSum).compareTo(new BigDecimal(100)) != 0) {
                                addErrorMessage(dataEntities[i], ResManager.loadKDString("“标准分”合计行值必须等于100。", "BidEvalTemplateOperationServicePlugIn_25", "scm-bid-opplugin", new Object[0]));
                            } else {
                                //开评标类型为合并开标并评标、合并开标后分别评标的校验技术标部分评分项
                                if (BidOpenTypeEnum.MULTI.getValue().equals(evalType) && technicalSum.compareTo(BigDecimal.ZERO) == 0) {
                                    addErrorMessage(dataEntities[i], ResManager.loadKDString("评标项中必须存在技术标部分。", "BidEvalTemplateOperationServicePlugIn_26", "scm-bid-opplugin", new Object[0]));
                                }
                                // Unlike the technical part, a commercial part is required
                                // whatever the evaluation type.
                                if (commercialSum.compareTo(BigDecimal.ZERO) == 0) {
                                    addErrorMessage(dataEntities[i], ResManager.loadKDString("评标项中必须存在商务标部分。", "BidEvalTemplateOperationServicePlugIn_27", "scm-bid-opplugin", new Object[0]));
                                }
                            }
                        } else {
                            // Weight mode, e.g. 0.6 technical plus 0.4 commercial totals 1 and
                            // passes; the message states that total as 100%.
                            if (technicalSum.add(commercialSum).compareTo(BigDecimal.ONE) != 0) {
                                addErrorMessage(dataEntities[i], ResManager.loadKDString("“所占权重”合计行值必须等于100%。", "BidEvalTemplateOperationServicePlugIn_28", "scm-bid-opplugin", new Object[0]));
                            } else {
                                //开评标类型为合并开标并评标、合并开标后分别评标的校验技术标部分评分项
                                if (BidOpenTypeEnum.MULTI.getValue().equals(evalType) && technicalSum.compareTo(BigDecimal.ZERO) == 0) {
                                    addErrorMessage(dataEntities[i], ResManager.loadKDString("评标项中必须存在技术标部分。", "BidEvalTemplateOperationServicePlugIn_26", "scm-bid-opplugin", new Object[0]));
                                }
                                if (commercialSum.compareTo(BigDecimal.ZERO) == 0) {
                                    addErrorMessage(dataEntities[i], ResManager.loadKDString("评标项中必须存在商务标部分。", "BidEvalTemplateOperationServicePlugIn_27", "scm-bid-opplugin", new Object[0]));

                                }
                            }
                        }
                    } else if (ScoreType.PART.getVal().equals(scoretype)) {
                        // Part scoring: each part must reach the full mark on its own, e.g.
                        // technical 100 and commercial 100 in standard mode. The technical total
                        // is checked only for the multi evaluation type, so for other types it may
                        // hold any value.
                        if (ScoreMode.STANDARD.getVal().equals(scoremode)) {
                            //开评标类型为合并开标并评标、合并开标后分别评标的校验技术标部分评分项
                            if (BidOpenTypeEnum.MULTI.getValue().equals(evalType) && technicalSum.compareTo(new BigDecimal(100)) != 0) {
                                addErrorMessage(dataEntities[i], ResManager.loadKDString("技术标部分“标准分”合计行值必须等于100。", "BidEvalTemplateOperationServicePlugIn_29", "scm-bid-opplugin", new Object[0]));
                            }
                            if (commercialSum.compareTo(new BigDecimal(100)) != 0) {
                                addErrorMessage(dataEntities[i], ResManager.loadKDString("商务标部分“标准分”合计行值必须等于100。", "BidEvalTemplateOperationServicePlugIn_30", "scm-bid-opplugin", new Object[0]));
                            }
                        } else {
                            //开评标类型为合并开标并评标、合并开标后分别评标的校验技术标部分评分项
                            if (BidOpenTypeEnum.MULTI.getValue().equals(evalType) && technicalSum.compareTo(BigDecimal.ONE) != 0) {
                                addErrorMessage(dataEntities[i], ResManager.loadKDString("技术标部分“所占权重”合计行值必须等于100%。", "BidEvalTemplateOperationServicePlugIn_31", "scm-bid-opplugin", new Object[0]));
                            }
                            // Commercial weights must total 1 on their own, e.g. 0.5 plus 0.5
                            // passes, independently of the technical weights.
                            if (commercialSum.compareTo(BigDecimal.ONE) != 0) {
                                addErrorMessage(dataEntities[i], ResManager.loadKDString("商务标部分“所占权重”合计行值必须等于100%。", "BidEvalTemplateOperationServicePlugIn_32", "scm-bid-opplugin", new Object[0]));
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Returns true when no record of the given entity, other than the one with this id, carries
     * the same name; the entity type id filter limits the match to the given bill name.
     */
    private boolean queryDataIsUnique(String name, Object id, String billName) {
        // 判断评标模板名称是否重复QFilter
        QFilter qFilter = new QFilter("name", "=", name);
        qFilter.and(new QFilter("id", "!=", id));
        qFilter.and(new QFilter("entitytypeid", "=", billName));
        DynamicObjectCollection colls = QueryServiceHelper.query(billName, "id", new QFilter[]{qFilter});
        if (colls.size() > 0) {
            return false;
        }
        return true;
    }
}
