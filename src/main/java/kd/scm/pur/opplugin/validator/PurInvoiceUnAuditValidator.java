/*
 * Warns before unauditing an invoice whose source invoicing type is "1" or "4" and whose
 * e-commerce invoicing state is "4" or "6". preparePropertys adds these two fields so they are
 * loaded for validate. The message is a warning, not an error.
 */
package kd.scm.pur.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PurInvoiceUnAuditValidator extends AbstractValidator {
	
	@Override
	public Set<String> preparePropertys() {
		Set<String> filds = super.preparePropertys();
		filds.add("srcinvtype");
		filds.add("ecinvoicestate");
		return filds;
	}
	
	@Override
	public void validate() {
		ExtendedDataEntity[] datas = this.dataEntities;
		for( ExtendedDataEntity dataEntity : datas) {
			DynamicObject info = dataEntity.getDataEntity();
			// 来源开票类型为1或4，且电商开票状态为4或6时给出警告
			String srcinvtype = info.getString("srcinvtype");
			// Both type values must match exactly; any other value, or null, skips the state
			// check.
			if(null != srcinvtype && ("1".equals(srcinvtype) || "4".equals(srcinvtype))) {
				String ecinvoicestate = info.getString("ecinvoicestate");
				// Comparing from the literals means a null state gives no warning rather than an
				// exception.
				if(("4".equals(ecinvoicestate))||("6".equals(ecinvoicestate))){
					this.addWarningMessage(dataEntity,ResManager.loadKDString("电商已开票成功的开票单若未经电商协商同意，反审核后将无法重新开票，请谨慎操作。","PurInvoiceUnAuditValidator_0",
							"scm-pur-opplugin", new Object[0]));
				}
			}
		}
	}
}
