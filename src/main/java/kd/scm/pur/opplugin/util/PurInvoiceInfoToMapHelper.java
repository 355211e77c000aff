/*
 * Turns purchase invoice objects into a list of plain maps, one per invoice, holding the buyer,
 * delivery, address, amount and order-line fields of an e-commerce invoice request.
 * getPurInvoiceMap first gathers every invoice type number and platform so a single
 * pbd_invoicetype query can map them to platform invoice types. It then fills each map through
 * private helpers. These read the entryentity1 rows for order numbers and totals, query
 * bd_admindivision for the area full name, and split platform area codes and area names into
 * province, city, county and town keys.
 */
package kd.scm.pur.opplugin.util;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.util.AddressUtil;

public class PurInvoiceInfoToMapHelper {
    private final Log log = LogFactory.getLog(this.getClass().getName());

    /**
     * Builds the maps in input order. Both lists must be complete before the second loop, because
     * invoiceType is read from the lookup keyed "type number_platform". A pair with no row in
     * pbd_invoicetype leaves invoiceType null. Every invoice needs a non-null invtypeid and invorg
     * and at least one entryentity1 row, otherwise the calls on them throw.
     */
    public List<Map<String, Object>> getPurInvoiceMap(DynamicObject[] pur_invoices) {
        List<String> invTypeList = new ArrayList<>(pur_invoices.length*2);
        List<String> platformList = new ArrayList<>(pur_invoices.length*2);
        for (DynamicObject pur_invoice : pur_invoices) {
            invTypeList.add(pur_invoice.getDynamicObject("invtypeid").getString("number"));
            platformList.add(pur_invoice.getString("platform"));
        }
        Map<String,String> platform_typeAndEcTypeMap = ierpMapEcInvType(invTypeList, platformList);
        List<Map<String, Object>> invoiceInfoMapList = new ArrayList<>(pur_invoices.length*2);
        for (DynamicObject pur_invoice : pur_invoices) {
            Map<String, Object> purInvoiceInfoMap = new HashMap<>(64);
            purInvoiceInfoMap.put("sourceDataId", pur_invoice.getString("id"));
            purInvoiceInfoMap.put("platform", pur_invoice.getString("platform"));
            purInvoiceInfoMap.put("supplierOrders", getEcChildOrderIdStr(pur_invoice));
            // markId comes from the first entry row's order number only, and settlementId reuses
            // the same value, so both keys always match within one map.
            purInvoiceInfoMap.put("markId", generateMarkId(pur_invoice.getDynamicObjectCollection("entryentity1").get(0).getString("ecorderno1")));
            purInvoiceInfoMap.put("settlementId", purInvoiceInfoMap.get("markId"));
            purInvoiceInfoMap.put("invoiceType", platform_typeAndEcTypeMap.get(pur_invoice.getDynamicObject("invtypeid").getString("number") + "_" + pur_invoice.getString("platform")));
            purInvoiceInfoMap.put("bizInvoiceContent", pur_invoice.getString("invdetail"));
            // The invorg text fields are trimmed, so each must be present; title, companyName and
            // billToParty all carry the same trimmed firm name.
            purInvoiceInfoMap.put("title", pur_invoice.getDynamicObject("invorg").getString("ffirmname").trim());
            purInvoiceInfoMap.put("titleId", pur_invoice.getDynamicObject("invorg").getString("id"));
            purInvoiceInfoMap.put("enterpriseTaxpayer", pur_invoice.getDynamicObject("invorg").getString("ftaxregnum").trim());
            purInvoiceInfoMap.put("enterpriseRegAddress", pur_invoice.getDynamicObject("invorg").getString("faddress").trim());
            purInvoiceInfoMap.put("enterpriseRegPhone", pur_invoice.getDynamicObject("invorg").getString("phone").trim());
            purInvoiceInfoMap.put("enterpriseBankName", pur_invoice.getDynamicObject("invorg").getString("depositbank").trim());
            purInvoiceInfoMap.put("enterpriseBankAccount", pur_invoice.getDynamicObject("invorg").getString("bankaccount").trim());
            purInvoiceInfoMap.put("companyName", pur_invoice.getDynamicObject("invorg").getString("ffirmname").trim());
            purInvoiceInfoMap.put("remark", pur_invoice.getString("remark"));
            purInvoiceInfoMap.put("billToer", pur_invoice.getString("revname"));
            purInvoiceInfoMap.put("billToContact", pur_invoice.getString("revphone"));
            purInvoiceInfoMap.put("billToParty", pur_invoice.getDynamicObject("invorg").getString("ffirmname").trim());
            // fullName joins the area levels with underscores, or is an empty string when no area
            // is set. For billToAddress the underscores are removed, so levels "A_B_C" and
            // revaddress "D" give "ABCD".
            String fullName = getAreaFullName(pur_invoice.getLong("admindivision"));
            purInvoiceInfoMap.put("ecInvoiceAddress", getEcInvoiceAddress(pur_invoice.getLong("admindivision"), fullName, (String) purInvoiceInfoMap.get("platform")));
            purInvoiceInfoMap.put("billToAddress", (fullName.replace("_", "") + pur_invoice.getString("revaddress")));
            purInvoiceInfoMap.put("email", pur_invoice.getString("email"));
            purInvoiceInfoMap.put("invoiceDate", pur_invoice.getDate("wishinvdate"));
            // invoicePrice and totalBatchInvoiceAmount are both the tax-inclusive sum over the
            // entry rows, while amount and tax sum the untaxed and tax columns; the invoice is
            // always sent as batch 1 of 1.
            purInvoiceInfoMap.put("invoicePrice", getInvoiceAmount(pur_invoice));
            purInvoiceInfoMap.put("amount", getAmount(pur_invoice));
            purInvoiceInfoMap.put("tax", getTax(pur_invoice));
            purInvoiceInfoMap.put("invoiceNum", pur_invoice.getInt("ecorderqty"));
            purInvoiceInfoMap.put("currentBatch", 1);
            purInvoiceInfoMap.put("totalBatch", 1);
            purInvoiceInfoMap.put("totalBatchInvoiceAmount", getInvoiceAmount(pur_invoice));
            purInvoiceInfoMap.put("malInvoiceOrderInfoList", getOrderInfoList(pur_invoice));
            invoiceInfoMapList.add(purInvoiceInfoMap);
        }
        return invoiceInfoMapList;
    }

    /**
     * One query covers all invoices: rows whose emaltype is among the platforms and whose basic
     * type number is among the collected numbers. Keys are "type number_platform", mapped to
     * emalinvoicenumber. On a duplicate key the first row read is kept, so duplicates never throw.
     * No matching rows give an empty map.
     */
    private Map<String, String> ierpMapEcInvType(List<String> invTypeList,List<String> platformList){
        QFilter emalTypeFilter = new QFilter("emaltype","in",platformList);
        QFilter bdinvoicetypeNoFilter = new QFilter("bdinvoicetype.number","in",invTypeList);
        DynamicObjectCollection invTypeDyn = QueryServiceHelper.query("pbd_invoicetype","emaltype,bdinvoicetype.number,emalinvoicenumber",
                new QFilter[]{emalTypeFilter,bdinvoicetypeNoFilter});
        Map<String, String> platform_typeAndEcTypeMap = invTypeDyn.stream()
                .collect(Collectors.toMap(e -> e.getString("bdinvoicetype.number")+"_"+e.getString("emaltype"),
                        e -> e.getString("emalinvoicenumber"),
                        (existing, replacement) -> existing));
        if(platform_typeAndEcTypeMap.isEmpty()){
            return new HashMap<>();
        }
        return platform_typeAndEcTypeMap;
    }
     /**
      * Joins the distinct order numbers of the entry rows with commas, with no trailing separator.
      * The HashSet drops duplicates but has no fixed order, so rows A, B, A yield "A,B" or "B,A";
      * no rows yield an empty string.
      */
     private String getEcChildOrderIdStr(DynamicObject pur_invoice){
         DynamicObjectCollection entryentity1 = pur_invoice.getDynamicObjectCollection("entryentity1");
         Set<String> ecOrderNoSet = new HashSet<>(entryentity1.size()*2);
         for (DynamicObject dynamicObject : entryentity1) {
             ecOrderNoSet.add(dynamicObject.getString("ecorderno1"));
         }
         StringBuilder sb = new StringBuilder();
         //内侧循环记录循环进度，区分订单编号中间的","分隔符，放在首尾不需要加","
         int index=0;
         for(String ecOrder:ecOrderNoSet){
             sb.append(ecOrder);
             index++;
             if(index<ecOrderNoSet.size()){
                 sb.append(",");
             }
         }
         return sb.toString();
     }
     /**
      * The id is a 14-digit second-precision timestamp, two random digits and a hyphen, 17
      * characters in all, followed by the order number and cut to 30 characters. Only the first 13
      * characters of the order number survive, so a 20-character number loses its last 7.
      */
     private String generateMarkId(String ecOrderId){
         Calendar calendar  = Calendar.getInstance();  // 日历对象
         StringBuilder markId = new StringBuilder();
         String d = new SimpleDateFormat("yyyyMMddHHmmss").format(calendar.getTime());
         SecureRandom random = new SecureRandom();
         markId.append(d).append(random.nextInt(10)).append(random.nextInt(10)).append('-').append(ecOrderId);
         return markId.length() > 30 ? markId.substring(0, 30) : markId.toString();
     }
     /**
      * Returns an empty string, never null, when the id is null or 0, the division is missing, or
      * its fullname is blank, so callers can split and concatenate the result directly.
      */
     private String getAreaFullName(Long admindivisionId){
         if(admindivisionId==null||admindivisionId == 0){
             return "";
         }else{
             QFilter idFilter = new QFilter("id", "=", admindivisionId);
             DynamicObject address = QueryServiceHelper.queryOne("bd_admindivision","id,fullname,name",new QFilter[] { idFilter });
             if(address!=null && !StringUtils.isBlank(address.getString("fullname"))){
                 return address.getString("fullname");
             }else{
                 return "";
             }
         }
     }
     /**
      * Codes come from the platform long number of the division, and names from the
      * underscore-separated full name. Each level key is set only when the split yields that many
      * parts, and parts past the fourth are dropped.
      */
     private Map<String,Object> getEcInvoiceAddress(Long admindivisionId, String fullName, String platform){
        Map<String,Object> ecInvoiceAddress = new HashMap<>(8);
        String ecAddressNum = AddressUtil.getLongNumber(admindivisionId, platform);
        // The long number is split on dots, so "p.c.x" sets provinceCode, cityCode and countyCode;
        // a null or empty long number yields null and no code keys.
        String[] ecAddress = getEcAddress(ecAddressNum);
        log.info("电商平台："+EcPlatformEnum.fromVal(platform)+"行政区划id："+admindivisionId+"获取电商地址："+ecAddress);
        if(ecAddress!=null){
            for (int i = 0; i < ecAddress.length; i++) {
                switch (i) {
                    case 0:
                        ecInvoiceAddress.put("provinceCode",ecAddress[i]);
                        break;
                    case 1:
                        ecInvoiceAddress.put("cityCode",ecAddress[i]);
                        break;
                    case 2:
                        ecInvoiceAddress.put("countyCode",ecAddress[i]);
                        break;
                    case 3:
                        ecInvoiceAddress.put("townCode",ecAddress[i]);
                        break;
                    default:
                        break;
                }
            }
        }
        String[] addr = fullName.split("_");
        String beijing = ResManager.loadKDString("北京","MalInvoiceServiceImpl_0","scm-pur-opplugin");
        String tianjin = ResManager.loadKDString("天津","MalInvoiceServiceImpl_1","scm-pur-opplugin");
        String shanghai = ResManager.loadKDString("上海","MalInvoiceServiceImpl_2","scm-pur-opplugin");
        String chongqing = ResManager.loadKDString("重庆","MalInvoiceServiceImpl_3","scm-pur-opplugin");
        // For the four municipalities, the first part of the full name is the city itself, so the
        // municipality name is put in front to serve as province. Parts [X, Y, Z], with X
        // containing 北京, become [北京, X, Y, Z], and X then lands in cityName. Only the first match
        // in this order applies.
        if(addr[0].contains(beijing)){
            addr = addrLoopDeal(addr, beijing);
        }else if(addr[0].contains(tianjin)){
            addr = addrLoopDeal(addr, tianjin);
        }else if(addr[0].contains(shanghai)){
            addr = addrLoopDeal(addr, shanghai);
        }else if(addr[0].contains(chongqing)){
            addr = addrLoopDeal(addr, chongqing);
        }
        for (int i = 0; i < addr.length; i++) {
            switch(i){
                case 0:
                    ecInvoiceAddress.put("provinceName",addr[i]);
                    break;
                case 1:
                    ecInvoiceAddress.put("cityName",addr[i]);
                    break;
                case 2:
                    ecInvoiceAddress.put("countyName",addr[i]);
                    break;
                case 3:
                    ecInvoiceAddress.put("townName",addr[i]);
                    break;
                default:break;
            }
        }
        return ecInvoiceAddress;
     }
     /**
      * Returns a new array one longer than addr, with address at index 0 and the original parts
      * shifted up by one; addr is left unchanged.
      */
     private String[] addrLoopDeal(String[] addr, String address){
        String[] newAddr = new String[addr.length+1];
        newAddr[0] = address;
        for (int i = 0; i < addr.length; i++) {
           newAddr[i+1] = addr[i];
        }
        return newAddr;
     }
     /**
      * Returns null rather than an empty array for a null or empty long number, and
      * getEcInvoiceAddress checks for that null.
      */
     private String[] getEcAddress(String ecAddressNum){
        String[] ecAddress = null;
        if(StringUtils.isNotEmpty(ecAddressNum)){
            ecAddress = ecAddressNum.split("\\.");
        }
        return ecAddress;
     }
     /**
      * Sums start from zero, so an invoice without entry rows yields 0; getTax and getAmount
      * repeat the same walk over their own columns.
      */
     private BigDecimal getInvoiceAmount(DynamicObject pur_invoice){
         DynamicObjectCollection entryentity1 = pur_invoice.getDynamicObjectCollection("entryentity1");
         BigDecimal invoiceAmount = BigDecimal.ZERO;
         for (DynamicObject dyo : entryentity1) {
             invoiceAmount  = invoiceAmount.add(dyo.getBigDecimal("actchecktaxamount"));
         }
         return invoiceAmount;
     }
     private BigDecimal getTax(DynamicObject pur_invoice){
         DynamicObjectCollection entryentity1 = pur_invoice.getDynamicObjectCollection("entryentity1");
         BigDecimal tax = BigDecimal.ZERO;
         for (DynamicObject dyo : entryentity1) {
             tax  = tax.add(dyo.getBigDecimal("actchecktax"));
         }
         return tax;
     }
     private BigDecimal getAmount(DynamicObject pur_invoice){
         DynamicObjectCollection entryentity1 = pur_invoice.getDynamicObjectCollection("entryentity1");
         BigDecimal amount = BigDecimal.ZERO;
         for (DynamicObject dyo : entryentity1) {
             amount  = amount.add(dyo.getBigDecimal("actcheckamount"));
         }
         return amount;
     }
     /**
      * One map per entry row in row order, keeping duplicates unlike supplierOrders; taxAmount is
      * read as a string.
      */
     private List<Map<String, Object>> getOrderInfoList(DynamicObject pur_invoice){
        DynamicObjectCollection entryentity1 = pur_invoice.getDynamicObjectCollection("entryentity1");
        List<Map<String,Object>> malInvoiceOrderInfos = new ArrayList<>(entryentity1.size());
        for (DynamicObject dynamicObject : entryentity1) {
            Map<String,Object> malInvoiceOrderInfo = new HashMap<>();
            malInvoiceOrderInfo.put("orderNo",dynamicObject.getString("ecorderno1"));
            malInvoiceOrderInfo.put("taxAmount",dynamicObject.getString("actchecktaxamount"));
            malInvoiceOrderInfos.add(malInvoiceOrderInfo);
        }
        return malInvoiceOrderInfos;
     }
}
