/*
 * Reverses a row close on the outbound bill. It loads the source, purchase-order and quantity
 * fields of the material entries and checks the bills with the same validator the row-close flow
 * uses. Before the transaction, it passes the valid bills to writeBackRelateOutStockQty with
 * FALSE, where PurSaloutstockRowcloseOp passes TRUE. When the transaction ends, it builds
 * purchase-order-entry basic-quantity maps, first for SAVE status and then for AUDIT status. Each
 * map is passed to updateSrcOrderData along with its own status.
 */
package kd.scm.pur.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pur.business.PurSalOutStockHelper;
import kd.scm.pur.opplugin.validator.PurSaloutstockRowcloseValidator;

/** 
 * <p>行关闭反操作<br>
 */
public class PurSaloutstockRowUncloseOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		// The loaded fields match those of PurSaloutstockRowcloseOp, plus seq.
		e.getFieldKeys().add("materialentry.srcbillid");
		e.getFieldKeys().add("materialentry.dsentryid");
		e.getFieldKeys().add("materialentry.srcentryid");
		e.getFieldKeys().add("materialentry.qty");
		e.getFieldKeys().add("materialentry.basicqty");
		e.getFieldKeys().add("materialentry.unit");
		e.getFieldKeys().add("materialentry.basicunit");
		// 物料信息
		e.getFieldKeys().add("materialentry.material");
		e.getFieldKeys().add("materialentry.dsentryid");

		e.getFieldKeys().add("materialentry.sumreceiptqty");
		e.getFieldKeys().add("materialentry.suminstockqty");
		e.getFieldKeys().add("materialentry.poentryid");
		e.getFieldKeys().add("materialentry.pobillid");

		e.getFieldKeys().add("materialentry.seq");
		// 销售出库单来源
		e.getFieldKeys().add("origin");
	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		// This operation uses the same validator class as row close.
		e.addValidator(new PurSaloutstockRowcloseValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
		final List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		// The extended entities are unwrapped into plain bill objects, because the write-back
		// helper takes a list of DynamicObject.
		final List<DynamicObject> rowList = new ArrayList<>(validExtDataEntities.size());
		validExtDataEntities.forEach((final ExtendedDataEntity row) -> rowList.add(row.getDataEntity()));

		// 行关闭反操作: 回写关联出库数量
		PurSalOutStockHelper.writeBackRelateOutStockQty(rowList, Boolean.FALSE);
	}

	@Override
	public void endOperationTransaction(final EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		// The bills are taken from the transaction-end arguments. The SAVE-status quantities are
		// gathered and applied first, and then the AUDIT-status quantities in a separate pass.
		final Map<String, BigDecimal> poEntryBasicQtyMapSave = PurSalOutStockHelper.getPoEntryIdBasicQtyMap(e.getDataEntities(), BillStatusEnum.SAVE);
		PurSalOutStockHelper.updateSrcOrderData(poEntryBasicQtyMapSave, BillStatusEnum.SAVE);

		final Map<String, BigDecimal> poEntryBasicQtyMap = PurSalOutStockHelper.getPoEntryIdBasicQtyMap(e.getDataEntities(), BillStatusEnum.AUDIT);
		PurSalOutStockHelper.updateSrcOrderData(poEntryBasicQtyMap, BillStatusEnum.AUDIT);

	}
}
