/*
 * Checks the material rows of each bill and adds an error for every row whose production date is
 * later than its due date. A row missing either date is skipped, and equal dates pass.
 */
package kd.scm.pur.opplugin.validator;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PurDuedateValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] rowDataEntity = getDataEntities();
        for(ExtendedDataEntity dataEntity : rowDataEntity){
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("materialentry");
            // A 1-based position in the collection, not the seq field; it counts every row, so the
            // third entry is reported as row 3 even when the first two pass.
            int i = 1;
            for(DynamicObject entry: entrys){
            	if(entry.getDate("proddate")!=null&&entry.getDate("duedate")!=null&&entry.getDate("proddate").after(entry.getDate("duedate"))){
            		// loadKDString gets no arguments, so the {0} placeholder survives until
            		// MessageFormat fills it with i.
            		addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("第{0}行，“生产日期”应早于或等于“到期日期”。", "PurDuedateValidator_0", "scm-pur-opplugin", new Object[0]),i));
            	}
            	i++;
            }
    	}
    }
}
