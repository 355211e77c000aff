/*
 * Runs during the save of the simulated delivery note. Before the transaction, a batch whose first
 * bill has srctype "1" gets receiving warehouses from PurModuleReceiptHelper. At transaction
 * start, each bill with srctype other than "0" gets bizpartner and outbizpartner derived from
 * supplier and outsupplier. When the bills have a default xkcloud joint channel, the contact is
 * then filled from the partners' admin supplier users. At the end of the transaction, that same
 * xkcloud check decides whether quantities are written back with the "audit" action.
 */
package kd.scm.pur.opplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.PurModuleReceiptHelper;
import kd.scm.pur.business.PurJointChannelHelper;

/**
 * 模拟送货单-保存
 */
public final class PurModuleDeliverySaveOp extends AbstractOperationServicePlugIn {
  /**
   * Fields listed here are loaded with the bills; the warehouse, lot and joint-channel entry
   * fields are needed by the helpers called later.
   */
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    // 商务伙伴
    e.getFieldKeys().add("bizpartner");
    e.getFieldKeys().add("supplier");
    e.getFieldKeys().add("srctype");
    e.getFieldKeys().add("materialentry.recwarehouse");
    e.getFieldKeys().add("materialentry.reclocation");
    e.getFieldKeys().add("materialentry.recwarehouselocid");
    e.getFieldKeys().add("materialentry.suplot");
    e.getFieldKeys().add("materialentry.jointdatachannelid");
  }

  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    super.beforeExecuteOperationTransaction(e);
    DynamicObject[] dataEntities = e.getDataEntities();
    if (dataEntities == null || dataEntities.length == 0) {
      return;
    }
    List<DynamicObject> dys =
        Arrays.stream(dataEntities).collect(Collectors.toList());
    // 设置收货仓库
    String srctype = dys.get(0).getString("srctype");
    if (!"1".equals(srctype)) {
      return;
    }
    PurModuleReceiptHelper.setwarehousebysupplierid(dys);
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);

    DynamicObject[] dataEntities = e.getDataEntities();
    // Collects the partner ids derived below; setContacter looks up contacts only for these.
    Set<Long> bizpartnerIdSet = new HashSet<>(2);
    for (DynamicObject dyn : e.getDataEntities()) {
      String srctype = dyn.getString("srctype");
      // Bills with srctype "0" keep their existing partners and add nothing to the set. In
      // setContacter they still get a contact only if their bizpartner_id matches one collected
      // from another bill.
      if (!"0".equals(srctype)) {
        long supplierId = dyn.getLong("supplier_id");
        Long bizPartnerBySupplier = BizPartnerUtil.getBizPartnerBySupplier(supplierId);
        dyn.set("bizpartner", bizPartnerBySupplier);
        bizpartnerIdSet.add(bizPartnerBySupplier);

        long outSupplierId = dyn.getLong("outsupplier_id");
        Long outBizPartnerBySupplier = BizPartnerUtil.getBizPartnerBySupplier(outSupplierId);
        dyn.set("outbizpartner", outBizPartnerBySupplier);
      }
    }

    // Checked after the partners are set, so setContacter can read bizpartner_id from each bill.
    boolean xkConfig = PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "xkcloud"); // 是否配置了xkcloud对接渠道
    if (xkConfig) {
      // 填充联系人
      setContacter(dataEntities, bizpartnerIdSet);
    }
  }

  @Override
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    super.endOperationTransaction(e);
    DynamicObject[] dataEntities = e.getDataEntities();

    boolean xkConfig =
        PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "xkcloud");
    if (xkConfig) {
      // 配置了xkcloud对接渠道时回写数量
      PurModuleReceiptHelper.writeBackModuleDeliverySubQty("audit",
          dataEntities);
    }
  }

  /**
   * For each partner, the first enabled admin supplier user is chosen, and the scp_bizperson
   * records for those users are loaded. Each bill whose bizpartner_id has a chosen user then gets
   * the matching person as contacter.
   */
  private void setContacter(DynamicObject[] dataEntities, Set<Long> bizpartnerIdSet) {
    Map<Long, List<Long>> adminSupUserId =
        BizPartnerUtil.getEnableAdminSupplierUserIdsMapByBizPartner(bizpartnerIdSet);
    Map<Long, Long> supUserIdByBizPartner = new HashMap<>(8);
    for (Map.Entry<Long, List<Long>> entry : adminSupUserId.entrySet()) {
      List<Long> value = entry.getValue();
      if (CollectionUtils.isEmpty(value)) {
        continue;
      }
      // Only the first user in each list is used; partners with an empty list get no contact.
      supUserIdByBizPartner.put(entry.getKey(), value.get(0));
    }
    // With no usable user, the query below is skipped.
    if (CollectionUtils.isEmpty(supUserIdByBizPartner)) {
      return;
    }
    QFilter filter = new QFilter("scpuser", "in",
        supUserIdByBizPartner.values().toArray());
    DynamicObject[] supUsers = BusinessDataServiceHelper.load(
        "scp_bizperson", "id,name,number,scpuser", new QFilter[] {filter});

    if (supUsers == null) {
      return;
    }
    for (DynamicObject dataEntity : dataEntities) {
      long bizpartner = dataEntity.getLong("bizpartner_id");
      Long contactUserId = supUserIdByBizPartner.get(bizpartner);
      if (contactUserId == null) {
        continue;
      }
      // The loop does not stop at the first match, so if several persons point to the same user,
      // the last one wins.
      for (DynamicObject supUserPerson : supUsers) {
        DynamicObject supUser = supUserPerson.getDynamicObject("scpuser");
        // The cast assumes the user's primary key is a Long. The comparison uses equals, so
        // matching is by value and not by reference.
        Long supUserId = (Long) supUser.getPkValue();
        if (supUserId.equals(contactUserId)) {
          dataEntity.set("contacter_id", supUserPerson.getPkValue());
          dataEntity.set("contacter", supUserPerson);
        }
      }
    }
  }
}
