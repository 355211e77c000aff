/*
 * Rejects purchase orders whose linked JD order is no longer valid on the JD platform. validate
 * returns without checking anything when MalOrderUtil.getDefaultMalVersion() is true. Otherwise,
 * for each order whose srctype is the JD source value and whose jdorderid is not blank, it calls
 * JDOrderUtil.checkJdOrderStatus with a tenant access token. When that check fails, it records an
 * error on the order.
 */
package kd.scm.pur.opplugin.validator;

import java.text.MessageFormat;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.ecapi.jd.JDAccessTokenUtil;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.util.JDOrderUtil;
import kd.scm.common.util.MalOrderUtil;

/**
 * 检验非法订单校验器
 */
public class PurOrderValidator extends AbstractValidator {

    private static Log log = LogFactory.getLog(PurOrderValidator.class);
    /**
     * Shared buffer for the current bill's message; it is cleared at the start of each bill so
     * errors do not carry over between bills.
     */
    private StringBuffer errorMsg = new StringBuffer();

    @Override
    public void validate() {
        log.info("@@@kd.scm.pur.opplugin.validator.PurOrderValidator.validate");
        String token = null;
        //判断商城版本，满足时直接返回
        if (MalOrderUtil.getDefaultMalVersion()) {
            return;
        }
        //采购订单数据级检验逻辑
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //每张单据只报告自身的错误
            errorMsg.setLength(0);
            DynamicObject dyo = dataEntity.getDataEntity();//采购订单
            String srctype = dyo.getString("srctype");
            String jdOrderId = dyo.getString("jdorderid");
            //京东平台
            if (srctype.equalsIgnoreCase(ProductSourceEnum.PRODUCTSOURCE_JD.getVal()) && StringUtils.isNotBlank(jdOrderId)) {
                // The token is fetched once, on the first JD order, and reused for the rest of the
                // batch.
                if (token == null) {
                    token = JDAccessTokenUtil.getAccessTokenByKD(RequestContext.get().getTenantId());
                }
                boolean isValid = JDOrderUtil.checkJdOrderStatus(token, jdOrderId);
                if (!isValid) {
                    errorMsg.append(MessageFormat.format(ResManager.loadKDString("单据对应的京东订单{0}已经失效，请联系管理员。",
                            "PurOrderValidator_0", "scm-pur-opplugin", new Object[0]), jdOrderId));
                }
            }
            if (errorMsg.length() > 0) {
                this.addErrorMessage(dataEntity, errorMsg.toString());
            }
        }
        if (log.isInfoEnabled()) {
        }
    }
}
