/*
 * Rejects saving a purchase invoice whose entryentity1 invoice detail collection has no rows,
 * adding one error for each such invoice in the batch.
 */
package kd.scm.pur.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 采购发票保存校验
 *
 */
public class PurInvoiceSaveValidator extends AbstractValidator{

	@Override
	public void validate() {
		ExtendedDataEntity[] datas =this.dataEntities;
		for(ExtendedDataEntity dataEntity : datas){
			DynamicObject info = dataEntity.getDataEntity();
			DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity1");
			// Only the row count is checked; the content of the rows is not inspected here.
			if(entrys.size()==0){
				this.addErrorMessage(dataEntity, ResManager.loadKDString("请至少保留一条“开票明细”分录行数据。", "PurInvoiceSaveValidator_0",
						"scm-pur-opplugin", new Object[0]));
			}

		}
	}
}
