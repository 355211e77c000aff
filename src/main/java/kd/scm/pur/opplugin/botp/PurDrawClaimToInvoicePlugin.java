/*
 * Adjusts the bills produced by a conversion by computing their deductions. afterConvert reads the
 * operation's variables and stops when there are none. Otherwise it loads the set of deduction
 * bill keys once and passes that set, together with each target bill, to
 * PurInvoiceDeductionCalHelper.calDeduction, which works out the deductions on that bill.
 */
package kd.scm.pur.opplugin.botp;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.invoice.PurInvoiceDeductionCalHelper;

/**
 * 索赔单下推发票
 */
public class PurDrawClaimToInvoicePlugin extends AbstractConvertPlugIn {


	/**
	 * Key of the deduction entry collection on the target bill.
	 */
	private static final String DEDUCTENTRY = "deductentry";

	/* (non-Javadoc)
	 * @see kd.bos.entity.botp.plugin.ConvertPlugIn#afterGetSourceData(kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs)
	 */
	@Override
	public void afterGetSourceData(AfterGetSourceDataEventArgs e)
	{
		super.afterGetSourceData(e);
		List<DynamicObject> sourceRows = e.getSourceRows();
		for (DynamicObject object : sourceRows)
		{
		}
	}

	/* (non-Javadoc)
	 * @see kd.bos.entity.botp.plugin.ConvertPlugIn#afterConvert(kd.bos.entity.botp.plugin.args.AfterConvertEventArgs)
	 */
	@Override
	public void afterConvert(AfterConvertEventArgs e)
	{
		super.afterConvert(e);
		// 获取目标单据数据包
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();

		// Target bills are looked up by the conversion's target main entity key, so the lookup
		// follows whatever bill type the rule converts to.
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
		
		OperateOptionPrivate operation = (OperateOptionPrivate) getOption();
		Map<String, String> paramMap = operation.getVariables();
		// When the operation option carries no variables, no deduction is calculated and the
		// converted bills are left as the conversion built them.
		if (paramMap.size() == 0)
		{
			return;
		}
		//获取冲抵单据
		Set<String> deductBills = PurCheckMappingUtils.getDeductBill();
		//计算冲抵
		for (ExtendedDataEntity entity : entitys)
		{
			DynamicObject bill = entity.getDataEntity();
			bill.getDynamicObjectCollection(DEDUCTENTRY);
			// The deduction entries are computed on the bill in place, so the changes travel with
			// the converted data.
			PurInvoiceDeductionCalHelper.calDeduction(bill, deductBills);
		}
	}

	private void setEntryProp(Map<String, String> paramMap, DynamicObject entry, String srcentryid,
			String sourcebillkey)
	{
		String curinvoicetaxamountStr = paramMap.get("curinvoicetaxamount_" + srcentryid);

		if (StringUtils.isNotBlank(curinvoicetaxamountStr))
		{
			BigDecimal curinvoicetaxamount = new BigDecimal(curinvoicetaxamountStr);

			if (srcentryid.equals("0") && ("scp_claim".equals(sourcebillkey) || "pur_claim".equals(sourcebillkey)))
			{
				// 源单分录行号：0
				String srcbillid = paramMap.get("sourcebillid_" + srcentryid);
				String srcbillno = paramMap.get("sourcebillno_" + srcentryid);
				String inbilldate = paramMap.get("sourcebilldate_" + srcentryid);
				entry.set("srcbillid1", srcbillid);// 源单ID
				entry.set("inbillno1", srcbillno);// 源单单据编码
				entry.set("inbilldate1", DateUtil.string2date(inbilldate,"yyyy-MM-dd HH:mm:ss"));// 源单日期
				entry.set("srcbilltype1", sourcebillkey);// 单据类型
				entry.set("sourcebill1", sourcebillkey);// 单据类型
				entry.set("actcheckamount",curinvoicetaxamount);
				entry.set("actcheckprice",curinvoicetaxamount);
				entry.set("actchecktaxprice",curinvoicetaxamount);
			}
		}
	}

}
