package kd.scm.common.checkmapping;

import java.util.HashSet;
import java.util.Set;

/**
 * 对账映射工具：扣款单据（冲抵发票金额的单据）
 */
public class PurCheckMappingUtils {
    /** 扣款单据的实体：采购索赔单、协同索赔单 */
    public static Set<String> getDeductBill() {
        Set<String> deductBills = new HashSet<>(4);
        deductBills.add("pur_claim");
        deductBills.add("scp_claim");
        return deductBills;
    }
}
