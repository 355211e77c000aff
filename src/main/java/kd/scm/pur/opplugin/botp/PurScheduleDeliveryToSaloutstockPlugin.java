/*
 * Reworks the target bills of a BOTP conversion into "scp_saloutstock" bills, driven by operation
 * variables that link source entries to "pur_order" entries. The variable "srcOrderEntryIds" holds
 * a JSON set of order entry ids, and each source entry id, as a string key, can hold a JSON list
 * of parameter maps. afterBuildQueryParemeter adds the source fields that afterGetSourceData
 * reads, and afterGetSourceData copies the business type and tax type of the linked order entries
 * onto the source rows. afterConvert then makes three passes over the target bills. The first
 * splits or keeps rows and copies order data, the second fills material inventory info, and the
 * third recalculates amounts.
 */
package kd.scm.pur.opplugin.botp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

/**
 * Holds no per-conversion fields, so each hook reads the operation variables again. The order
 * entry lookup therefore runs once in afterGetSourceData and again in afterConvert.
 */
public final class PurScheduleDeliveryToSaloutstockPlugin extends AbstractConvertPlugIn {
    private static final Log logger = LogFactory.getLog(PurScheduleDeliveryToSaloutstockPlugin.class);

    @Override
    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
        super.beforeBuildGroupMode(e);
    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // These entry fields are added to the source query so that afterGetSourceData can find
        // "materialentry.id", "materialentry.businesstype_in" and "materialentry.taxtype" in
        // getFldProperties and read or write them on each source row.
        e.addSrcField("materialentry.id");
        e.addSrcField("materialentry.pobillno");
        e.addSrcField("materialentry.pobillid");
        e.addSrcField("materialentry.poentryid");
        e.addSrcField("materialentry.entryrcvorg");
        e.addSrcField("materialentry.warehouse");
        e.addSrcField("materialentry.businesstype_in");
        e.addSrcField("materialentry.taxtype");
    }

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);

        // The cast to OperateOptionPrivate gives access to getVariables, a string map shared by
        // both hooks. It holds the JSON id set under "srcOrderEntryIds" and the JSON parameter
        // lists under source entry ids.
        OperateOptionPrivate operation = (OperateOptionPrivate) getOption();
        Map<String, String> paramMap = operation.getVariables();

        String srcOrderEntryIdsString = paramMap.get("srcOrderEntryIds");

        // The capacity of 1024 only sizes the map. When the variable is missing or empty, the map
        // stays empty, getSrcOrderInfo returns null for every row and no source row is changed.
        Map<Long, DynamicObject> srcOrderEntryInfoMap = new HashMap<Long, DynamicObject>(1024);
        if (srcOrderEntryIdsString != null && !srcOrderEntryIdsString.isEmpty()) {
            srcOrderEntryInfoMap.putAll(getErpPoEntryInfoMap(srcOrderEntryIdsString));
        }

        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        DynamicProperty entryid = fldProperties.get("materialentry.id");
        DynamicProperty businesstype_in = fldProperties.get("materialentry.businesstype_in");
        DynamicProperty taxtype_in = fldProperties.get("materialentry.taxtype");
        List<DynamicObject> sourceRows = e.getSourceRows();
        for (DynamicObject source : sourceRows) {
            Object entryId = entryid.getValue(source);

            // The source entry id is used as the variable key. For example, entry id 1001 reads
            // the variable "1001", which must be a JSON list of string maps.
            String entryParamStr = paramMap.get(String.valueOf(entryId));
            if (entryParamStr != null && !entryParamStr.isEmpty()) {
                List<Map<String, String>> entryParamList = (List<Map<String, String>>) SerializationUtils.fromJsonString(entryParamStr, List.class);
                // Every map in the list writes to the same source row. When several maps resolve
                // to order entries, the last one's business type and tax type are what remain.
                for (Map<String, String> map : entryParamList) {
                    DynamicObject srcorderInfo = getSrcOrderInfo(entryId.toString(), map, srcOrderEntryInfoMap);
                    if (srcorderInfo != null) {
                        Object businesstype = srcorderInfo.get("businesstype");
                        businesstype_in.setValue(source, businesstype);

                        Object taxtype = srcorderInfo.get("taxtype");
                        taxtype_in.setValue(source, taxtype);
                    }
                }
            }
        }

    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // Runs once the target bills exist. The three loops below must keep their order, because
        // inventory info and amount recalculation work on the rows that the first loop produces.
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        OperateOptionPrivate operation = (OperateOptionPrivate) getOption();
        Map<String, String> paramMap = operation.getVariables();

        String srcOrderEntryIdsString = paramMap.get("srcOrderEntryIds");

        // The order entry map is built again here, with the same rule as in afterGetSourceData: no
        // variable means an empty map.
        Map<Long, DynamicObject> srcOrderEntryInfoMap = new HashMap<Long, DynamicObject>(1024);
        if (srcOrderEntryIdsString != null && !srcOrderEntryIdsString.isEmpty()) {
            srcOrderEntryInfoMap.putAll(getErpPoEntryInfoMap(srcOrderEntryIdsString));
        }
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("scp_saloutstock");
        // The contacter is looked up once and shared by every bill that lacks one.
        Object currentContacter = getCurrentContacter();

        for (ExtendedDataEntity extendedDataEntity : entitys) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            setDefaultValue(bill, currentContacter);
            Long settleOrg = bill.getLong("settleorg_id");
            // The total starts from the bill's current sumqty and has each original row's quantity
            // added to it.
            BigDecimal sumQty = bill.getBigDecimal("sumqty");
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            DynamicObjectType rowDynamicObjectType = rows.getDynamicObjectType();
            DynamicObjectCollection splitBillEntrys = new DynamicObjectCollection();
            // Numbering restarts for every bill. Split copies and kept rows share one counter, so
            // a bill whose first row splits in two and whose second row is kept gets seq 1, 2 and
            // 3.
            long seq = 1;
            // Declared outside the row loop, so after the loop it holds the order info of the last
            // row processed. That value may be null and is what setBillPro uses for the bill
            // header.
            DynamicObject srcorderInfo = null;
            for (DynamicObject row : rows) {
                String entryId = row.getString("srcentryid");
                String entryParamStr = paramMap.get(entryId);
                if (entryParamStr != null && !entryParamStr.isEmpty()) {
                    List<Map<String, String>> entryParamList = (List<Map<String, String>>) SerializationUtils.fromJsonString(entryParamStr, List.class);
                    for (Map<String, String> map : entryParamList) {
                        // Each parameter map yields a fresh copy of the original row. A row with
                        // three maps becomes three rows, and the original row itself is not added
                        // to the new collection.
                        DynamicObject splitEntry = (DynamicObject) OrmUtils.clone(row, Boolean.FALSE, Boolean.TRUE);
                        // The copy is given the original row's parent so that it belongs to the
                        // same bill.
                        splitEntry.setParent(row.getParent());
                        // The linked order entry comes from the map's "entryid_<srcentryid>" key,
                        // so different maps of one row can point to different order entries.
                        srcorderInfo = getSrcOrderInfo(entryId, map, srcOrderEntryInfoMap);
                        setRowPro(map, rowDynamicObjectType, splitEntry, srcorderInfo);
                        // Numbering restarts at 1 for each bill and counts the split and the kept rows.
                        splitEntry.set("seq", seq);
                        splitBillEntrys.add(splitEntry);
                        seq++;
                    }
                } else {
                    // Without parameters, the row's own srcentryid is read as an order entry id.
                    // It must therefore be a numeric string here, and if no order entry was loaded
                    // for it, nothing is copied.
                    srcorderInfo = srcOrderEntryInfoMap.get(Long.parseLong(entryId));
                    setRowProSrcOrder(rowDynamicObjectType, row, srcorderInfo);
                    // A row without split parameters is kept as it is, in its place.
                    row.set("seq", seq);
                    splitBillEntrys.add(row);
                    seq++;
                }
                // 若结算组织存在 则设置到单据体结算组织上
                if (null != settleOrg && settleOrg != 0L) {
                    row.set("entrysettleorg", settleOrg);
                }
                // The quantity comes from the original row even when that row was replaced by
                // split copies, and a null quantity counts as zero. For example, a sumqty of 0 and
                // rows with quantities 5 and null give 5.
                BigDecimal qty = row.getBigDecimal("qty");
                if (qty == null) {
                    qty = BigDecimal.ZERO;
                }
                sumQty = sumQty.add(qty);
            }
            // The split rows and the kept rows replace the whole entry collection.
            if (!splitBillEntrys.isEmpty()) bill.set("materialentry", splitBillEntrys);

            // Uses the order info of the last row only. If that row had no linked order entry, the
            // bill's business type is left as it is.
            setBillPro(bill, srcorderInfo);
            bill.set("sumqty", sumQty);
        }

        for (ExtendedDataEntity extendedDataEntity : entitys) {
            Set<Long> materialIds = new HashSet<Long>(16);
            DynamicObject bill = extendedDataEntity.getDataEntity();
            Object businessTypeId = bill.get("businesstype_id");

            // Inventory info is filled only when ApiConfigUtil.hasCQScmConfig() returns true.
            // Otherwise this loop changes nothing.
            if (ApiConfigUtil.hasCQScmConfig()) {

                //特殊业务类型不处理
                if (businessTypeId instanceof Long) {
                    // Business type codes "112", "113" and "140" are checked against the id
                    // through BussinessTypeUtils, and a match skips the whole bill.
                    boolean checkBizTypeId112 = BussinessTypeUtils.checkBizTypeId((Long) businessTypeId, "112");
                    boolean checkBizTypeId113 = BussinessTypeUtils.checkBizTypeId((Long) businessTypeId, "113");
                    boolean checkBizTypeId140 = BussinessTypeUtils.checkBizTypeId((Long) businessTypeId, "140");
                    if (checkBizTypeId112 || checkBizTypeId113 || checkBizTypeId140) {
                        continue;
                    }
                } else {
                    // When the id is not a Long, including when it is null, the bill's business
                    // type number is compared instead. A missing or empty number also skips the
                    // bill.
                    String businesstype = bill.getString("businesstype.number");
                    if (businesstype == null || businesstype.isEmpty() || ("113").equals(businesstype) || ("112").equals(businesstype) || ("140").equals(businesstype)) {
                        continue;
                    }
                }

                long org = bill.getLong("org.id");
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                // Collects distinct material ids and leaves out rows whose material id is 0, so
                // the lookup below is one batch per bill.
                for (DynamicObject row : rows) {
                    if (row.getLong("material.id") == 0) {
                        continue;
                    }
                    materialIds.add(row.getLong("material.id"));
                }
                String selecor = "materialid,id,enablelot";
                // One call per bill, scoped to the bill's org. It returns inventory records keyed
                // by material id, each carrying the "materialid", "id" and "enablelot" fields.
                Map<Object, DynamicObject> materialMap = MaterialUtil.getMaterialInventoryinfo(materialIds, org, selecor);
                for (DynamicObject row : rows) {
                    long materialId = row.getLong("material.id");
                    if (materialId == 0) {
                        continue;
                    }
                    // The boxed long is used as the map key. Rows whose material has no inventory
                    // record keep their current materialinventory value.
                    DynamicObject materialInventoryDyn = materialMap.get(materialId);
                    if (materialInventoryDyn != null) {
                        row.set("materialinventory_id", materialInventoryDyn.getLong("id"));
                    }
                }
            }
        }

        // 更新拆单后的单据体金额字段
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        // Each row index is passed to proChanged as a change of "qty", so the amounts that depend
        // on quantity are worked out again from the quantities and prices set in the first loop.
        // calSum then runs over the whole entry collection.
        for (ExtendedDataEntity extendedDataEntity : entitys) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (int i = 0; i < rows.size(); i++) {
                iCalDynamic.proChanged(bill, "materialentry", "qty", i);
            }
            iCalDynamic.calSum(bill, "materialentry");
        }
    }

    /**
     * Fills only empty values. The org comes from the request context's current org id, and the
     * contacter id may be 0L when getCurrentContacter finds no match.
     */
    private void setDefaultValue(DynamicObject dynamicObject, Object currentContacter) {
        if (dynamicObject.get("org") == null) {
            dynamicObject.set("org", RequestContext.get().getOrgId());
        }
        if (dynamicObject.get("contacter") == null) {
            dynamicObject.set("contacter_id", currentContacter);
        }
    }

    /**
     * Searches "scp_bizperson" for records whose user is the current user and whose status is "C",
     * and returns the first key of the cached result map. If several records match, the map's
     * iteration order decides which one is returned. If none match, 0L is returned.
     */
    private Object getCurrentContacter() {
        // 查询当前用户对应的已审核业务员
        QFilter qFilter = new QFilter("user", "=", UserServiceHelper.getCurrentUserId()).and(new QFilter("status", "=", "C"));
        Map<Object, DynamicObject> operators = BusinessDataServiceHelper.loadFromCache("scp_bizperson", "masterid,name,number", new QFilter[]{qFilter});
        if (!CollectionUtils.isEmpty(operators)) {
            return operators.keySet().iterator().next();
        }
        return 0L;
    }

    /**
     * Sets the header business type from the order info's "businesstype" value. Nothing changes
     * when the order info is null or the bill type has no "businesstype_id" property.
     */
    private void setBillPro(DynamicObject bill, DynamicObject srcOrderInfo) {
        DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
        DynamicProperty businessTypePro = dynamicObjectType.getProperty("businesstype_id");
        if (srcOrderInfo != null) {
            Long businessTypeId = srcOrderInfo.getLong("businesstype");
            if (businessTypePro != null) businessTypePro.setValue(bill, businessTypeId);
        }
    }

    /**
     * Applies one parameter map to a split copy. Its keys carry the row's srcentryid as a suffix,
     * so srcentryid 1001 reads "matchorderbasicqty_1001", "unit_1001" and "billno_1001".
     * srcentryid is read before setRowProSrcOrder overwrites it with the order entry id.
     */
    private void setRowPro(Map<String, String> paramMap, DynamicObjectType dynamicObjectType, DynamicObject row, DynamicObject srcOrderInfo) {
        String srcentryid = row.getString("srcentryid");

        DynamicObject material = row.getDynamicObject("material");
        DynamicObject basicunit = row.getDynamicObject("basicunit");

        DynamicProperty qtyPro = dynamicObjectType.getProperty("qty");
        DynamicProperty basicqtyPro = dynamicObjectType.getProperty("basicqty");

        DynamicProperty unitPro = dynamicObjectType.getProperty("unit_id");
        DynamicProperty pobillidPro = dynamicObjectType.getProperty("pobillid");
        DynamicProperty poentryidPro = dynamicObjectType.getProperty("poentryid");
        DynamicProperty pobillnoPro = dynamicObjectType.getProperty("pobillno");
        DynamicProperty jointdatachannelidpro = dynamicObjectType.getProperty("jointdatachannelid");

        String matchOrderBasicQtyString = paramMap.get("matchorderbasicqty_" + srcentryid);
        String unitId = paramMap.get("unit_" + srcentryid);
        BigDecimal qty = BigDecimal.ZERO;
        // Quantity and unit are applied only when both keys are present. basicqty takes the given
        // basic quantity as it is, and qty is that basic quantity converted into the given unit
        // through CommonUtil.getDesQtyConv, using the row's material and basic unit.
        if (matchOrderBasicQtyString != null && unitId != null) {
            BigDecimal matchOrderBasicQty = new BigDecimal(matchOrderBasicQtyString);
            // The unit id must be numeric. The unit is loaded by id from "bd_measureunits" through
            // the cache.
            DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(unitId), "bd_measureunits");
            unitPro.setValue(row, unit.getLong("id"));
            qty = CommonUtil.getDesQtyConv(material, basicunit, matchOrderBasicQty, unit);
            qtyPro.setValue(row, qty);
            basicqtyPro.setValue(row, matchOrderBasicQty);
        }
        // The bill number from the parameters is a fallback. The block below overwrites pobillno
        // whenever order info was found.
        String srcOrderBillNo = paramMap.get("billno_" + srcentryid);
        if (srcOrderBillNo != null && !srcOrderBillNo.isEmpty()) {
            pobillnoPro.setValue(row, srcOrderBillNo);
        }

        if (srcOrderInfo != null) {
            pobillnoPro.setValue(row, srcOrderInfo.get("billno"));
            pobillidPro.setValue(row, srcOrderInfo.get("pobillid"));
            poentryidPro.setValue(row, srcOrderInfo.get("poentryid"));
            jointdatachannelidpro.setValue(row, srcOrderInfo.get("jointdatachannelid"));
        }
        setRowProSrcOrder(dynamicObjectType, row, srcOrderInfo);
    }

    /**
     * Resolves a parameter map to a loaded order entry. For example, srcEntryId "1001" with the
     * map {"entryid_1001": "2002"} returns the entry loaded under id 2002. It returns null when
     * the key is missing or empty, or when that id was not loaded.
     */
    private DynamicObject getSrcOrderInfo(String srcEntryId, Map<String, String> paramMap, Map<Long, DynamicObject> srcOrderMap) {
        String srcOrderEntryId = paramMap.get("entryid_" + srcEntryId);
        DynamicObject srcOrderInfo = null;
        if (srcOrderEntryId != null && !srcOrderEntryId.isEmpty()) {
            srcOrderInfo = srcOrderMap.get(Long.parseLong(srcOrderEntryId));
        }
        return srcOrderInfo;
    }

    /**
     * Copies prices, tax, project, receiving and manufacturing fields from the order info onto the
     * row, looking up each property by name on the entry type. When the order info is null, the
     * row is left untouched.
     */
    private void setRowProSrcOrder(DynamicObjectType dynamicObjectType, DynamicObject row, DynamicObject srcOrderInfo) {
        DynamicProperty linetypePro = dynamicObjectType.getProperty("linetype_id");
        DynamicProperty pricePro = dynamicObjectType.getProperty("price");
        DynamicProperty taxPricePro = dynamicObjectType.getProperty("taxprice");
        DynamicProperty discountTypePro = dynamicObjectType.getProperty("discounttype");
        DynamicProperty dctratePro = dynamicObjectType.getProperty("dctrate");
        DynamicProperty actpricePro = dynamicObjectType.getProperty("actprice");
        DynamicProperty acttaxpricePro = dynamicObjectType.getProperty("acttaxprice");

        DynamicProperty loctaxPro = dynamicObjectType.getProperty("loctax");
        DynamicProperty locamountPro = dynamicObjectType.getProperty("locamount");
        DynamicProperty loctaxamountPro = dynamicObjectType.getProperty("loctaxamount");
        DynamicProperty taxrateidPro = dynamicObjectType.getProperty("taxrateid_id");
        DynamicProperty taxPro = dynamicObjectType.getProperty("tax");
        DynamicProperty taxratePro = dynamicObjectType.getProperty("taxrate");
        DynamicProperty pcbillnoPro = dynamicObjectType.getProperty("pcbillno");
        DynamicProperty pcbillidPro = dynamicObjectType.getProperty("pcbillid");
        DynamicProperty pcentryidPro = dynamicObjectType.getProperty("pcentryid");
        DynamicProperty projectPro = dynamicObjectType.getProperty("project");
        DynamicProperty tracePro = dynamicObjectType.getProperty("trace");
        DynamicProperty rcvpersonnamePro = dynamicObjectType.getProperty("rcvpersonname");
        DynamicProperty rcvpersontelPro = dynamicObjectType.getProperty("rcvpersontel");
        DynamicProperty deliaddrPro = dynamicObjectType.getProperty("deliaddr");
        DynamicProperty mftdirectPro = dynamicObjectType.getProperty("mftdirect");
        DynamicProperty producttypePro = dynamicObjectType.getProperty("producttype");
        DynamicProperty mftsupplierPro = dynamicObjectType.getProperty("mftsupplier_id");
        DynamicProperty mftorderidPro = dynamicObjectType.getProperty("mftorderid");
        DynamicProperty mftordernumberPro = dynamicObjectType.getProperty("mftordernumber");
        DynamicProperty technoPro = dynamicObjectType.getProperty("techno");

        DynamicProperty oprentryseqPro = dynamicObjectType.getProperty("oprentryseq");
        DynamicProperty oproperationPro = dynamicObjectType.getProperty("oproperation");
        DynamicProperty oproperationnamePro = dynamicObjectType.getProperty("oproperationname");
        DynamicProperty oprdescriptionPro = dynamicObjectType.getProperty("oprdescription");
        DynamicProperty mftorderentryidPro = dynamicObjectType.getProperty("mftorderentryid");
        DynamicProperty mftorderentryseqPro = dynamicObjectType.getProperty("mftorderentryseq");

        DynamicProperty techidPro = dynamicObjectType.getProperty("techid");
        DynamicProperty oprentryidPro = dynamicObjectType.getProperty("oprentryid");
        DynamicProperty configuredcodePro = dynamicObjectType.getProperty("configuredcode_id");
        DynamicProperty processseqPro = dynamicObjectType.getProperty("processseq");
        DynamicProperty oproperationidPro = dynamicObjectType.getProperty("oproperationid");

        DynamicProperty srcbillid = dynamicObjectType.getProperty("srcbillid");
        DynamicProperty srcentryid = dynamicObjectType.getProperty("srcentryid");

        if (srcOrderInfo != null) {
            // Both ids are stored as strings. After this, srcbillid and srcentryid on the row
            // point to the order header id and the order entry id instead of the original source
            // entry.
            srcbillid.setValue(row, String.valueOf(srcOrderInfo.get("id")));
            srcentryid.setValue(row, String.valueOf(srcOrderInfo.get("entryid")));
            linetypePro.setValue(row, srcOrderInfo.get("linetype"));
            pricePro.setValue(row, srcOrderInfo.get("price"));
            taxPricePro.setValue(row, srcOrderInfo.get("taxprice"));
            discountTypePro.setValue(row, srcOrderInfo.get("discounttype"));
            dctratePro.setValue(row, srcOrderInfo.get("dctrate"));
            actpricePro.setValue(row, srcOrderInfo.get("actprice"));
            acttaxpricePro.setValue(row, srcOrderInfo.get("acttaxprice"));

            loctaxPro.setValue(row, srcOrderInfo.get("loctax"));
            locamountPro.setValue(row, srcOrderInfo.get("locamount"));
            loctaxamountPro.setValue(row, srcOrderInfo.get("loctaxamount"));
            taxrateidPro.setValue(row, srcOrderInfo.get("taxrateid"));
            taxPro.setValue(row, srcOrderInfo.get("tax"));
            taxratePro.setValue(row, srcOrderInfo.get("taxrate"));
            pcbillnoPro.setValue(row, srcOrderInfo.get("pcbillno"));
            pcbillidPro.setValue(row, srcOrderInfo.get("pcbillid"));
            pcentryidPro.setValue(row, srcOrderInfo.get("pcentryid"));
            projectPro.setValue(row, srcOrderInfo.get("project"));
            tracePro.setValue(row, srcOrderInfo.get("trace"));
            rcvpersonnamePro.setValue(row, srcOrderInfo.get("rcvpersonname"));
            rcvpersontelPro.setValue(row, srcOrderInfo.get("rcvpersontel"));
            deliaddrPro.setValue(row, srcOrderInfo.get("deliaddr"));
            mftdirectPro.setValue(row, srcOrderInfo.get("mftdirect"));
            producttypePro.setValue(row, srcOrderInfo.get("producttype"));
            mftsupplierPro.setValue(row, srcOrderInfo.get("mftsupplier"));
            mftorderidPro.setValue(row, srcOrderInfo.get("mftorderid"));
            mftordernumberPro.setValue(row, srcOrderInfo.get("mftordernumber"));
            technoPro.setValue(row, srcOrderInfo.get("techno"));
            oprentryseqPro.setValue(row, srcOrderInfo.get("oprentryseq"));
            oproperationPro.setValue(row, srcOrderInfo.get("oproperation"));
            oproperationnamePro.setValue(row, srcOrderInfo.get("oproperationname"));
            oprdescriptionPro.setValue(row, srcOrderInfo.get("oprdescription"));
            mftorderentryidPro.setValue(row, srcOrderInfo.get("mftorderentryid"));
            mftorderentryseqPro.setValue(row, srcOrderInfo.get("mftorderentryseq"));
            techidPro.setValue(row, srcOrderInfo.get("techid"));
            oprentryidPro.setValue(row, srcOrderInfo.get("oprentryid"));
            configuredcodePro.setValue(row, srcOrderInfo.get("configuredcode"));
            processseqPro.setValue(row, srcOrderInfo.get("processseq"));
            oproperationidPro.setValue(row, srcOrderInfo.get("oproperationid"));
        }

    }

    private Map<Long, DynamicObject> getErpPoEntryInfoMap(String srcOrderEntryIdsString) {
        // The JSON text is parsed into a new set that exists only for this call, so the clearing
        // done by the overload below affects no caller.
        Set<Long> srcOrderEntryIds = (Set<Long>) SerializationUtils.fromJsonString(srcOrderEntryIdsString, Set.class);
        return getErpPoEntryInfoMap(srcOrderEntryIds);
    }

    /**
     * Returns order entries keyed by entry id, and an empty map when the set is empty. The set
     * passed in is emptied after the query, so a caller must not use it again afterwards.
     */
    private Map<Long, DynamicObject> getErpPoEntryInfoMap(Set<Long> srcOrderEntryIds) {
        Map<Long, DynamicObject> srcOrderInfoMap = new HashMap<Long, DynamicObject>(srcOrderEntryIds.size());
        if (!srcOrderEntryIds.isEmpty()) {
            // Each alias is the name that the other methods read from the result, for example
            // "materialentry.price price" is read as get("price"). "id" is the order header id and
            // "entryid" is the key of the returned map.
            String propertieString = "id,billno,businesstype,taxtype"
                    + ",materialentry.id entryid"
                    + ",materialentry.linetype linetype"
                    + ",materialentry.ispresent ispresent"
                    + ",materialentry.taxrateid taxrateid"
                    + ",materialentry.price price"
                    + ",materialentry.taxprice taxprice"
                    + ",materialentry.actprice actprice"
                    + ",materialentry.acttaxprice acttaxprice"
                    + ",materialentry.discounttype discounttype"
                    + ",materialentry.dctrate dctrate"
                    + ",materialentry.pobillid pobillid"
                    + ",materialentry.poentryid poentryid"
                    + ",materialentry.jointdatachannelid jointdatachannelid"
                    + ",materialentry.loctax loctax"
                    + ",materialentry.locamount locamount"
                    + ",materialentry.loctaxamount loctaxamount"
                    + ",materialentry.tax tax"
                    + ",materialentry.taxrate taxrate"
                    + ",materialentry.rcvpersonname rcvpersonname"
                    + ",materialentry.rcvpersontel rcvpersontel"
                    + ",materialentry.deliaddr deliaddr"
                    + ",materialentry.pcbillno pcbillno"
                    + ",materialentry.pcbillid pcbillid"
                    + ",materialentry.pcentryid pcentryid"
                    + ",materialentry.project project"
                    + ",materialentry.trace trace"
                    + ",materialentry.producttype producttype"
                    + ",materialentry.mftdirect mftdirect"
                    + ",materialentry.mftsupplier mftsupplier"
                    + ",materialentry.mftorderid mftorderid"
                    + ",materialentry.mftordernumber mftordernumber"
                    + ",materialentry.techno techno"
                    + ",materialentry.oprentryseq oprentryseq"
                    + ",materialentry.oproperation oproperation"
                    + ",materialentry.oproperationname oproperationname"
                    + ",materialentry.oprdescription oprdescription"
                    + ",materialentry.mftorderentryid mftorderentryid"
                    + ",materialentry.mftorderentryseq mftorderentryseq"
                    + ",materialentry.techid techid"
                    + ",materialentry.oprentryid oprentryid"
                    + ",materialentry.configuredcode configuredcode"
                    + ",materialentry.processseq processseq"
                    + ",materialentry.oproperationid oproperationid";
            ORM orm = ORM.create();
            // The query filters "pur_order" by entry id, sorts by header id and returns one flat
            // record per matching entry with the header fields repeated. try-with-resources closes
            // the DataSet after it has been copied.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("getErpPoEntryInfo", "pur_order", propertieString, new QFilter[]{new QFilter("materialentry.id", "in", srcOrderEntryIds)}, "id")) {
                // The DataSet rows are copied into plain dynamic objects, so the map stays usable
                // after the DataSet is closed.
                DynamicObjectCollection dynamicObjects = orm.toPlainDynamicObjectCollection(dataSet);
                for (DynamicObject bill : dynamicObjects) {
                    srcOrderInfoMap.put(bill.getLong("entryid"), bill);
                }
            }
            srcOrderEntryIds.clear();
        }
        return srcOrderInfoMap;
    }

}
