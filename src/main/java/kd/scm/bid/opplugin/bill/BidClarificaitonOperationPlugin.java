/*
 * Operation plugin for a clarification bill that checks and carries out save, modify, release,
 * unrelease, unaudit and delete. A validator rejects batches of more than one record, and it
 * rejects modify unless the status is SAVE or D. It also rejects unaudit and unrelease once the
 * project's newest bid-opening record has left DISBEGIN and SAVE. Inside the transaction the bill
 * status and release time are set according to the key. After the transaction the Clarificaiton
 * step is removed from, or put back into, the project's comma-separated currentstep text, and
 * release also sends a message through the service.
 */
package kd.scm.bid.opplugin.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidClarificaitonService;
import kd.scm.bid.business.bill.serviceImpl.BidClarificaitonServiceImpl;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 澄清发布控件
 */
public class BidClarificaitonOperationPlugin extends AbstractOperationServicePlugIn {
    private static final String UN_RELEASE = "unrelease";
    private static final String RELEASE = "release";
    /**
     * Service used after a delete to create the clarification bill again from the previous step,
     * and after release to send the message.
     */
    private IBidClarificaitonService bidClarificaitonService = new BidClarificaitonServiceImpl();

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Loads the fields that the validator and the transaction branches read or set, including
        // the release time that unrelease clears.
        e.getFieldKeys().add("bidproject");
        e.getFieldKeys().add("entryvideo");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("clarificaitonstatus");
        e.getFieldKeys().add("entryvideo.operatetime");
        e.getFieldKeys().add("releasetime");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        /**
         * @description 不允许多行操作
         */
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The count comes from the event arguments captured from onAddValidators, so a
                // single record passes and two or more fail.
                final DynamicObject[] dataList = e.getDataEntities();
                if (dataList != null && dataList.length > 1) {
                    // The error is attached to every record, so none of them is operated on.
                    for (ExtendedDataEntity dataEntity : getDataEntities()) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("不允许对多条记录进行操作", "BidClarificaitonOperationPlugin_0", "scm-bid-opplugin", new Object[0]));
                    }
                }
                String key = getOperateKey();
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    DynamicObject data = dataEntity.getDataEntity();
                    // The project is reloaded with only entitytypeid for every record and every
                    // key, and a null bidproject fails here before any key is checked.
                    DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(data.getDynamicObject("bidproject").getPkValue(), "bid_project", "entitytypeid");
                    // Modify passes only when billstatus equals the SAVE value or the literal D.
                    if ("modify".equals(key) && (!BillStatusEnum.SAVE.getVal().equals(data.getString("billstatus")) && !"D".equals(data.getString("billstatus")))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("仅允许对未开始或暂存的数据进行招标交底", "BidClarificaitonOperationPlugin_1", "scm-bid-opplugin", new Object[0]));
                    }
                    if ("unaudit".equals(key) || UN_RELEASE.equals(key)) {
                        String typeId = bidProject.getString("entitytypeid");
                        // An empty or null type, or one without an underscore, leaves the prefix
                        // empty, so the query then targets _bidopen.
                        String appId = "";
                        if (!StringUtils.isEmpty(typeId) && typeId.indexOf('_') != -1) {
                            appId = typeId.substring(0, typeId.indexOf('_'));
                        }
                        // Records in INVALIDXX are excluded and the rest are sorted newest first,
                        // so only the most recently created remaining bid-opening record decides
                        // the result.
                        DynamicObject[] bidOpenList = BusinessDataServiceHelper.load(appId + "_bidopen", "billstatus",
                                new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())}, "createtime desc");
                        if (bidOpenList != null && bidOpenList.length > 0) {
                            DynamicObject bidOpen = bidOpenList[0];
                            String billStatus = bidOpen.getString("billstatus");
                            if (!BillStatusEnum.DISBEGIN.getVal().equals(billStatus) && !BillStatusEnum.SAVE.getVal().equals(billStatus)) {
                                // The same status check serves both keys, and only the message
                                // differs.
                                if ("unaudit".equals(key)) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("您选择的记录已发生开标业务，不允许反审核", "BidClarificaitonOperationPlugin_2", "scm-bid-opplugin", new Object[0]));
                                } else {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("您选择的记录已发生开标业务，不允许撤销发布", "BidClarificaitonOperationPlugin_3", "scm-bid-opplugin", new Object[0]));
                                }
                            }
                        }
                    }
                }
            }
        });

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataList = e.getDataEntities();
        // Save only sets the status on the in-memory entity, with no separate update call, unlike
        // release and unrelease.
        if ("save".equals(key)) {
            for (DynamicObject data : dataList) {
                data.set("billstatus", BillStatusEnum.SAVE.getVal());
            }

        }
        if (RELEASE.equals(key)) {
            for (DynamicObject data : dataList) {
                // Release stamps the current time and moves the bill to COMPLETE, while unrelease
                // clears the time and returns the bill to AUDITED.
                data.set("releasetime", new Date());
                data.set("billstatus", BillStatusEnum.COMPLETE.getVal());
                SaveServiceHelper.update(data);
            }

        }
        if (UN_RELEASE.equals(key))
            for (DynamicObject data : dataList) {
                data.set("releasetime", null);
                data.set("billstatus", BillStatusEnum.AUDITED.getVal());
                SaveServiceHelper.update(data);
            }
        if ("delete".equals(key)) {
            for (DynamicObject data : dataList) {
                DynamicObject bidProject = data.getDynamicObject("bidproject");
                // The entity name here uses the app of the operation's own entity type rather than
                // the project's type prefix.
                DeleteServiceHelper.delete(this.billEntityType.getAppId() + "_clarificaiton", new QFilter[]{new QFilter("id", "=", data.getPkValue())});
                // After the delete, the service receives the project and the Clarificaiton step so
                // it can create a replacement bill.
                this.bidClarificaitonService.createByLastStep(bidProject, BidStepEnum.Clarificaiton);
            }
        }
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataList = e.getDataEntities();
        if (RELEASE.equals(key)) {
            for (DynamicObject data : dataList) {
                DynamicObject bidProject = data.getDynamicObject("bidproject");
                String currentStep = bidProject.getString("currentstep");
                if (StringUtils.isNotEmpty(currentStep)) {
                    // Removing the name together with its comma first keeps the list well formed:
                    // A,Clarificaiton,B becomes A,B, while A,Clarificaiton matches only the second
                    // replace and becomes A, with a trailing comma.
                    currentStep = currentStep.replace(BidStepEnum.Clarificaiton.name() + ",", "");
                    currentStep = currentStep.replace(BidStepEnum.Clarificaiton.name(), "");
                }

                // The edited text is written back through update even when currentstep was empty,
                // and then the service sends the message for this bill.
                bidProject.set("currentstep", currentStep);
                SaveServiceHelper.update(bidProject);
                this.bidClarificaitonService.sendMessage(bidProject, data.getPkValue());
            }
        } else if (UN_RELEASE.equals(key)) {
            for (DynamicObject data : dataList) {
                DynamicObject bidProject = data.getDynamicObject("bidproject");
                String currentStep = bidProject.getString("currentstep");
                // The step is added only when the text is non-empty and lacks the name, so an
                // empty currentstep stays empty and a repeated unrelease adds no duplicate.
                if (StringUtils.isNotEmpty(currentStep) && !currentStep.contains(BidStepEnum.Clarificaiton.name())) {
                    // When the text already ends with a comma, the name is appended with no
                    // separator; for example "A," becomes "A,Clarificaiton", while "A,B" becomes
                    // "A,B,Clarificaiton".
                    if (currentStep.endsWith(",")) {
                        currentStep = currentStep + BidStepEnum.Clarificaiton.name();
                    } else {
                        currentStep = currentStep + "," + BidStepEnum.Clarificaiton.name();
                    }

                }

                bidProject.set("currentstep", currentStep);
                SaveServiceHelper.update(bidProject);
            }
        }
    }

}
